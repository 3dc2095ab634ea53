/*
 * Stand-in for the host product's API, which no registry serves: only the members this plug-in
 * and the host program in stubs/ call.
 */
package com.atlassian.event.api;

public interface EventPublisher {

    /** Calls every registered listener's {@link EventListener} method whose parameter takes the event. */
    void publish(Object event);

    void register(Object listener);

    void unregister(Object listener);
}
