/*
 * Holds the platform-independent half of SamlUserMigrator: the Crowd attribute marker, read and
 * written through the AtlasUser adapter by name with directory id -1L. The platform subclasses add
 * the checks for their own legacy marker and its removal. A user counts as a Crowd SAML user only
 * when the attribute reads exactly "true", which is the value the migrate method writes, and the
 * remove method writes an empty set for the attribute.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;

import java.util.Collections;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.inject.Inject;

public abstract class AbstractSamlUserMigrator implements SamlUserMigrator {

    /**
     * Package-visible so that the platform migrators can read the same legacy key, and the
     * Confluence one does.
     */
    static final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";

    private final static String CREATED_BY_SAML_CROWD_ATTRIBUTE = "CREATED_BY_SAML";

    private final AtlasUserAdapter atlasUserAdapter;

    @Inject
    public AbstractSamlUserMigrator(final AtlasUserAdapter atlasUserAdapter) {
        this.atlasUserAdapter = atlasUserAdapter;
    }

    @Override
    public boolean removeCrowdAttribute(final String username) {
        // The marker is cleared by writing an empty set for the attribute, and the answer is the
        // update's isSuccess.
        final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, -1L);
        final AtlasUser atlasUser = AtlasUser.builder().findBy(reference)
                .with(CREATED_BY_SAML_CROWD_ATTRIBUTE, Collections.emptySet())
                .build();
        final AtlasUserResult update = atlasUserAdapter.update(atlasUser);
        return update.isSuccess();
    }

    @Override
    public boolean isCrowdSamlUser(@Nonnull final String username) {
        final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, -1L);
        final AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(reference);
        final Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();
        // A missing user or a missing attribute gives false, and so does any value other than the
        // exact, case-sensitive "true".
        if (resultingUser.isPresent()) {
            Optional<String> attributeValue = resultingUser.get().get(CREATED_BY_SAML_CROWD_ATTRIBUTE);
            if (attributeValue.isPresent()) {
                return attributeValue.get().equals("true");
            }
        }
        return false;
    }

    @Override
    public boolean migrateToCrowdAttribute(@Nonnull final String username) {
        // Writes the string "true", the exact value that isCrowdSamlUser compares against, and
        // reports only whether the update succeeded.
        final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, -1L);
        final AtlasUser atlasUser = AtlasUser.builder().findBy(reference)
                .with(CREATED_BY_SAML_CROWD_ATTRIBUTE, "true")
                .build();
        final AtlasUserResult update = atlasUserAdapter.update(atlasUser);
        return update.isSuccess();
    }
}
