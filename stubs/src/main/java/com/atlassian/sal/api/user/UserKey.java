/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.sal.api.user;

import java.util.Objects;

public final class UserKey {

    private final String userKey;

    public UserKey(String userKey) {
        this.userKey = Objects.requireNonNull(userKey);
    }

    public String getStringValue() {
        return userKey;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof UserKey && userKey.equals(((UserKey) o).userKey);
    }

    @Override
    public int hashCode() {
        return userKey.hashCode();
    }

    @Override
    public String toString() {
        return userKey;
    }
}
