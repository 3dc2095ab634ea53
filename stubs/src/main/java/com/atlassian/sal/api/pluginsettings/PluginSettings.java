/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.sal.api.pluginsettings;

public interface PluginSettings {

    /** Null when nothing is stored under the key. */
    Object get(String key);

    /** Returns the value stored before. */
    Object put(String key, Object value);

    /** Returns the value that was removed. */
    Object remove(String key);
}
