package de.priritor.atlasuser.api.user;

/**
 * The attribute a search result is sorted by, ignoring case.
 */
public final class SortBy {

    private final String attributeName;

    private SortBy(String attributeName) {
        this.attributeName = attributeName;
    }

    public static SortBy name() {
        return new SortBy(AtlasUser.ATTR_NAME);
    }

    public String getAttributeName() {
        return attributeName;
    }
}
