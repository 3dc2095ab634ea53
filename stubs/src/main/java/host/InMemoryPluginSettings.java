/*
 * Stand-in for the host product's plugin settings (SAL PluginSettingsFactory and PluginSettings):
 * one global settings map held in memory, filled from the host program's data file.
 */
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.HashMap;
import java.util.Map;

public class InMemoryPluginSettings implements PluginSettingsFactory, PluginSettings {

    private final Map<String, Object> settings = new HashMap<>();

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public synchronized Object get(String key) {
        return settings.get(key);
    }

    @Override
    public synchronized Object put(String key, Object value) {
        return settings.put(key, value);
    }

    @Override
    public synchronized Object remove(String key) {
        return settings.remove(key);
    }
}
