/*
 * Checked exception the user adapter throws for an unknown directory id.
 */
package de.priritor.atlasuser.api.exception;

public class DirectoryNotFoundException extends Exception {

    public DirectoryNotFoundException(String message) {
        super(message);
    }
}
