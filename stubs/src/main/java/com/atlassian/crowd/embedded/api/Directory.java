/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.crowd.embedded.api;

import java.util.Set;

public interface Directory {

    Long getId();

    String getName();

    Set<OperationType> getAllowedOperations();
}
