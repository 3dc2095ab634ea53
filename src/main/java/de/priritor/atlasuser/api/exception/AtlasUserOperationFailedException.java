/*
 * Checked exception that holds only a message, with no cause.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserOperationFailedException extends Exception {

    public AtlasUserOperationFailedException(String message) {
        super(message);
    }
}
