/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.crowd.embedded.api;

public interface User {

    long getDirectoryId();

    /** The user's id in its directory. */
    String getExternalId();

    String getName();

    String getDisplayName();

    String getEmailAddress();

    boolean isActive();
}
