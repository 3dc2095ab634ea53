/*
 * Checked exception that holds only a message, with no cause.
 */
package com.priritor.samlsso.toolbox.configuration;

public class SettingsEditorException extends Exception {

    public SettingsEditorException(String message) {
        super(message);
    }
}
