package de.priritor.atlasuser.api.user;

/**
 * Points at the users whose attribute holds the value, in one directory or, with a negative
 * directory id, in every directory.
 */
public final class AtlasUserReference {

    private final String attributeName;
    private final String value;
    private final long directoryId;

    private AtlasUserReference(String attributeName, String value, long directoryId) {
        this.attributeName = attributeName;
        this.value = value;
        this.directoryId = directoryId;
    }

    public static AtlasUserReference create(String attributeName, String value, long directoryId) {
        return new AtlasUserReference(attributeName, value, directoryId);
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getValue() {
        return value;
    }

    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    public String toString() {
        return attributeName + "=" + value + " in directory " + directoryId;
    }
}
