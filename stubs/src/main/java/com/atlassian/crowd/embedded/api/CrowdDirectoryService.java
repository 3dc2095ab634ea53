/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.crowd.embedded.api;

import java.util.List;

public interface CrowdDirectoryService {

    /** In the host's order. */
    List<Directory> findAllDirectories();

    /** Null when no directory has this id. */
    Directory findDirectoryById(long directoryId);
}
