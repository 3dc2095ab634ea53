package com.priritor.samlsso.toolbox.configuration;

/**
 * A global plugin setting with a string value.
 */
public class SettingsItem {

    private final String key;
    private final String value;

    public SettingsItem(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
