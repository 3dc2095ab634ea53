/*
 * Unchecked exception holding only a message; callers need not declare it.
 */
package de.priritor.atlasuser.api.exception;

public class AtlasUserRuntimeException extends RuntimeException {

    public AtlasUserRuntimeException(String message) {
        super(message);
    }
}
