/*
 * Spring component that supplies one fixed REST base path, with version segment and trailing
 * slash, through the user browser context provider interface.
 */
package com.priritor.samlsso.toolbox;

import de.priritor.userbrowser.UserBrowserContextProvider;

import javax.annotation.Nonnull;

import org.springframework.stereotype.Component;

@Component
public class UserBrowserContextProviderImpl implements UserBrowserContextProvider {

    @Override
    @Nonnull
    public String getRestBasePath() {
        return "/rest/samlsso-toolbox/1.0/";
    }

}
