/*
 * Supplies the REST base path placed into the user browser's frontend DTO.
 */
package de.priritor.userbrowser;

import jakarta.annotation.Nonnull;

public interface UserBrowserContextProvider {

    @Nonnull
    String getRestBasePath();
}
