/*
 * Wraps the global plugin settings store, obtained once in the constructor, and reads, writes and
 * removes its entries as key and string value pairs. get rejects a stored value that is not a
 * String by throwing SettingsEditorException, and keyExists turns that failure into false. update
 * stores the item's key and value, while delete uses only the item's key.
 */
package com.priritor.samlsso.toolbox.configuration;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Exposes services to view and manipulate the global plugin settings as string items.
 */
@ExportAsService(SettingsEditor.class)
@Component(value = "settingsEditor")
public class SettingsEditor {

    private static final Logger logger = LoggerFactory.getLogger(SettingsEditor.class);

    private final PluginSettings pluginSettings;

    @Inject
    public SettingsEditor(@ComponentImport PluginSettingsFactory pluginSettingsFactory) {
        this.pluginSettings = pluginSettingsFactory.createGlobalSettings();
    }

    public SettingsItem get(String key) throws SettingsEditorException {
        Object valueObject = pluginSettings.get(key);
        // Stays null when the key is absent, so callers receive null rather than an empty item.
        SettingsItem settingsItem = null;

        if (valueObject != null) {
            if (valueObject instanceof String) {
                settingsItem = new SettingsItem(key, (String) valueObject);
            } else {
                throw new SettingsEditorException("Value is no String but a " + valueObject.getClass().getName());
            }
        }

        return settingsItem;
    }

    public boolean keyExists(String key) {
        try {
            SettingsItem ssoConfig = get(key);
            return ssoConfig != null;
        } catch (SettingsEditorException e) {
            // A key holding a non-string value is reported as absent here even though it is still
            // stored.
            logger.error("Checking for key existance failed", e);
            return false;
        }
    }

    public void update(SettingsItem item) {
        pluginSettings.put(item.getKey(), item.getValue());
    }

    public void delete(SettingsItem item) {
        pluginSettings.remove(item.getKey());
    }

}
