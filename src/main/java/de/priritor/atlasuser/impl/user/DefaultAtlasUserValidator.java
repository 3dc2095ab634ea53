package de.priritor.atlasuser.impl.user;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.commons.validate.api.ValidationResult;

/**
 * Checks a user before it is written: its email and full name, where it carries them, must not be
 * blank.
 */
public class DefaultAtlasUserValidator {

    public ValidationResult validate(AtlasUser user) {
        final ValidationResult result = ValidationResult.create();
        requireNotBlank(user, AtlasUser.ATTR_EMAIL, result);
        requireNotBlank(user, AtlasUser.ATTR_FULLNAME, result);
        return result;
    }

    private static void requireNotBlank(AtlasUser user, String attributeName, ValidationResult result) {
        if (user.getAttributes().containsKey(attributeName)
                && user.get(attributeName).map(String::trim).orElse("").isEmpty()) {
            result.addError(attributeName, attributeName + " must not be blank");
        }
    }
}
