package de.priritor.commons.license;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The plug-in's own properties, read once from the resource plugin.properties of the plug-in.
 */
public final class PluginProperties {

    private static final String RESOURCE = "/plugin.properties";

    private static final Properties properties = load();

    private PluginProperties() {
    }

    /**
     * Null when the property is not set.
     */
    public static String get(String name) {
        return properties.getProperty(name);
    }

    private static Properties load() {
        final Properties loaded = new Properties();
        try (InputStream in = PluginProperties.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing resource " + RESOURCE);
            }
            loaded.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return loaded;
    }
}
