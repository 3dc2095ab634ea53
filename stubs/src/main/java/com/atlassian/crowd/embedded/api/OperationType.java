/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.crowd.embedded.api;

public enum OperationType {
    UPDATE_USER,
    DELETE_USER
}
