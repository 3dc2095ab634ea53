/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.application.api;

import java.util.Map;
import java.util.Set;

public interface ApplicationRoleManager {

    /** For each application the host has, the groups whose members may use it. */
    Map<String, Set<String>> getGroupsByApplicationKey();
}
