/*
 * Abstract base for the Jira and Confluence handlers, holding the user operations they share. User
 * reads and attribute updates go through the AtlasUserAdapter, and SAML marking and unmarking go
 * through the SamlUserMigrator. Subclasses list users and clear passwords themselves, and call
 * isSAMLUser and isAdminUser once for each listed user.
 */
package com.priritor.samlsso.toolbox.user;

import com.priritor.samlsso.toolbox.Utils;
import com.priritor.samlsso.toolbox.user.samluser.SamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class AtlasUserHandler extends AbstractUserHandler {

	private static final Logger logger = LoggerFactory.getLogger(AtlasUserHandler.class);
	private final AtlasUserAdapter atlasUserAdapter;
	private final SamlUserMigrator samlUserMigrator;

	AtlasUserHandler(AtlasUserAdapter atlasUserAdapter, SamlUserMigrator samlUserMigrator) {
		this.atlasUserAdapter = atlasUserAdapter;
		this.samlUserMigrator = samlUserMigrator;
	}

	boolean isAdminUser(String name) {
		// Looks the user up by name with the fixed directory value -1L, while getUser takes its
		// directory id from the caller.
		final AtlasUserReference atlasUserReference = AtlasUserReference.create("ATTR_NAME", name, -1L);
		AtlasUserResult atlasUserResult = atlasUserAdapter.read(atlasUserReference);
		// A failed read or an absent user both fall through to false, so a user who can't be read
		// is treated as a non-admin.
		if (atlasUserResult.isSuccess()) {
			final Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();
			if (resultingUser.isPresent()) {
				final AtlasUser atlasUser = resultingUser.get();
				return atlasUser.isAdminOrSysAdmin();
			}
		}
		return false;
	}

	boolean isSAMLUser(String username) {
		// The check short-circuits, so the legacy check runs only when the Crowd attribute check
		// is false.
		return samlUserMigrator.isCrowdSamlUser(username) || samlUserMigrator.isLegacySamlUser(username);
	}

	@Override
	public boolean convertToSamlUser(String username) {
		return samlUserMigrator.migrateToCrowdAttribute(username);
	}

	@Override
	public boolean convertToNonSamlUser(String username) {
		// Because of && short-circuiting, the Crowd attribute is left untouched when removing the
		// legacy attribute returns false.
		return samlUserMigrator.removeLegacyAttribute(username) && samlUserMigrator.removeCrowdAttribute(username);
	}

	@Override
	public Optional<AtlasUser> getUser(String username, int directoryId) {
		AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);
		AtlasUserResult result = atlasUserAdapter.read(reference);
		// Success is not checked here; the caller gets whatever Optional the result holds.
		return result.getResultingUser();
	}

	@Override
	public AtlasUserResult updateUserAttributes(String username, int directoryId, Map<String, String> attributes) {
		AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);

		AtlasUserBuilder builder = AtlasUser.builder().findBy(reference);
		// Each value is wrapped as a one-element array, so {"a": "x"} becomes with("a", ["x"]).
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			builder.with(attribute.getKey(), new String[]{attribute.getValue()});
		}
		AtlasUser atlasUser = builder.build();
		// The built user and the adapter result are both logged as JSON, before and after the
		// update.
		logger.info("Updating user: {} ", Utils.asJson(atlasUser));
		AtlasUserResult result = atlasUserAdapter.update(atlasUser);
		logger.info("Result: {} ", Utils.asJson(result));
		return result;
	}

}
