package com.priritor.samlsso.toolbox.configuration;

/**
 * One stored configuration of the single sign-on plug-in: the version of its storage format, the
 * settings key it is kept under, and which plug-in versions use it.
 */
public class Configuration {

    private final int version;
    private final String key;
    private final String description;
    private boolean stored;

    public Configuration(int version, String key, String description) {
        this.version = version;
        this.key = key;
        this.description = description;
    }

    public int getVersion() {
        return version;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    public boolean isStored() {
        return stored;
    }

    public void setStored(boolean stored) {
        this.stored = stored;
    }
}
