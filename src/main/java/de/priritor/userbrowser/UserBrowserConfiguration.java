package de.priritor.userbrowser;

/**
 * The user browser's configuration. It has no settings of its own yet: the page uses its defaults.
 */
public class UserBrowserConfiguration {

    public UserBrowserConfiguration() {
        super();
    }
}
