/*
 * Checked exception the user adapter throws for an unknown application access mode.
 */
package de.priritor.atlasuser.api.exception;

public class InvalidSearchFilterException extends Exception {

    public InvalidSearchFilterException(String message) {
        super(message);
    }
}
