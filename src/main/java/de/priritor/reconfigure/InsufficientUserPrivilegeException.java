package de.priritor.reconfigure;

/**
 * The user of a request lacks the privilege it needs: the request is answered with 403.
 */
public class InsufficientUserPrivilegeException extends Exception {

    public InsufficientUserPrivilegeException(String message) {
        super(message);
    }
}
