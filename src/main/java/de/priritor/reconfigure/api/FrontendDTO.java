package de.priritor.reconfigure.api;

/**
 * What a configuration page loads: its configuration and whatever else the page shows.
 */
public interface FrontendDTO<T> {

    T getConfiguration();
}
