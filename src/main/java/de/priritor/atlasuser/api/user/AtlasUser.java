package de.priritor.atlasuser.api.user;

import java.security.Principal;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * A user of one of the host's directories with its attributes. The reserved attributes are named
 * by the ATTR_ constants; any other name is the directory's own user attribute. getName() is the
 * username.
 */
public interface AtlasUser extends Principal {

    /** The user's id in its directory. */
    String ATTR_ID = "ATTR_ID";
    String ATTR_NAME = "ATTR_NAME";
    /** The host's key of the user. */
    String ATTR_USER_KEY = "ATTR_USER_KEY";
    String ATTR_EMAIL = "ATTR_EMAIL";
    String ATTR_FULLNAME = "ATTR_FULLNAME";
    /** One value a group. */
    String ATTR_GROUPS = "ATTR_GROUPS";

    /** The first value of the attribute. */
    Optional<String> get(String attributeName);

    /** All values of the attribute, empty when it has none. */
    Set<String> getAttributeValues(String attributeName);

    /** Every attribute by name. */
    Map<String, Set<String>> getAttributes();

    boolean isActive();

    /** ATTR_ID, the id and the user's directory. */
    AtlasUserReference getReference();
}
