/*
 * Implements the user handler on top of the AtlasUser adapter, which every lookup and write here
 * reaches through an "ATTR_NAME" reference, and hands the SAML marker checks and changes to the
 * injected SamlUserMigrator. The annotations register it as a component in Jira, Confluence,
 * Bitbucket and Bamboo, each of which supplies its own migrator. allUsersWithState walks a
 * name-sorted search and, for each user, calls isSAMLUser and isAdminUser, and each of these does
 * its own reads. clearPassword uses the same two checks as a guard before it writes an empty
 * password credential.
 */
package com.priritor.samlsso.toolbox.user;

import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.priritor.samlsso.toolbox.Utils;
import com.priritor.samlsso.toolbox.user.samluser.SamlUserMigrator;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;
import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.atlasuser.api.user.AtlasUserReference;
import de.priritor.atlasuser.api.user.AtlasUserResult;
import de.priritor.atlasuser.api.user.SearchFilter;
import de.priritor.atlasuser.api.user.SortBy;
import de.priritor.atlasuser.api.user.UserSearchResult;
import de.priritor.atlasuser.impl.SimpleCancelHandle;
import de.priritor.atlasuser.impl.user.AtlasUserBuilder;
import de.priritor.commons.util.JSONUtil;

import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
@ConfluenceComponent
@BitbucketComponent
@BambooComponent
public class AtlasUserBasedUserHandler extends AbstractUserHandler {

    private final static Logger logger = LoggerFactory.getLogger(AtlasUserBasedUserHandler.class);
    private final SamlUserMigrator samlUserMigrator;
    protected final AtlasUserAdapter atlasUserAdapter;

    @Inject
    AtlasUserBasedUserHandler(final AtlasUserAdapter atlasUserAdapter, final SamlUserMigrator samlUserMigrator) {
        this.atlasUserAdapter = atlasUserAdapter;
        this.samlUserMigrator = samlUserMigrator;
    }

    /**
     * Looks the name up with directory id -1L rather than a caller-given directory, and answers
     * from the first unique match.
     */
    boolean isAdminUser(final String name) {
        final AtlasUserReference atlasUserReference = AtlasUserReference.create("ATTR_NAME", name, -1L);
        final AtlasUserResult atlasUserResult = atlasUserAdapter.readFirstUniqueUser(atlasUserReference);
        // A true answer needs both a successful read and a present user, so a failed read gives
        // false rather than an exception.
        if (atlasUserResult.isSuccess()) {
            final Optional<AtlasUser> resultingUser = atlasUserResult.getResultingUser();
            if (resultingUser.isPresent()) {
                final AtlasUser atlasUser = resultingUser.get();
                return atlasUser.isAdminOrSysAdmin();
            }
        }
        return false;
    }

    /**
     * The Crowd attribute is checked first, and because || short-circuits, the platform's legacy
     * marker is only read when that attribute is not "true".
     */
    boolean isSAMLUser(final String username) {
        return samlUserMigrator.isCrowdSamlUser(username) || samlUserMigrator.isLegacySamlUser(username);
    }

    /**
     * Only the Crowd attribute is set, so a legacy marker already on the user stays in place, and
     * isSAMLUser is true either way.
     */
    @Override
    public boolean convertToSamlUser(String username) {
        return samlUserMigrator.migrateToCrowdAttribute(username);
    }

    /**
     * Both markers have to go before the user stops counting as SAML, and with && the Crowd
     * attribute is left untouched and false is returned when removing the legacy marker fails.
     */
    @Override
    public boolean convertToNonSamlUser(String username) {
        return samlUserMigrator.removeLegacyAttribute(username) && samlUserMigrator.removeCrowdAttribute(username);
    }

    /**
     * Returns the adapter's optional user as it comes, without the isSuccess check that
     * isAdminUser makes.
     */
    @Override
    public Optional<AtlasUser> getUser(final String username, final int directoryId) {
        final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);
        final AtlasUserResult result = atlasUserAdapter.readFirstUniqueUser(reference);
        return result.getResultingUser();
    }

    @Override
    public AtlasUserResult updateUserAttributes(final String username, final int directoryId, final Map<String, String> attributes) {
        final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);
        // Each map entry becomes one with call on a builder that only names the user by reference,
        // so the update carries just the given attributes, and an empty map adds none.
        AtlasUserBuilder builder = AtlasUser.builder().findBy(reference);
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            builder.with(attribute.getKey(), attribute.getValue());
        }
        final AtlasUser atlasUser = builder.build();
        logger.info("Updating user: {} ", Utils.asJson(atlasUser));
        // The adapter's result, failures included, is returned unchanged after both the request
        // and the result are logged as JSON at info level.
        final AtlasUserResult result = atlasUserAdapter.update(atlasUser);
        logger.info("Result: {} ", Utils.asJson(result));
        return result;
    }


    @Override
    public AtlasUserResult deleteUser(String username, int directoryId) {
        // Uses the same name-and-directory reference as getUser and updateUserAttributes, and the
        // adapter's result is returned as it is.
        final AtlasUserReference reference = AtlasUserReference.create("ATTR_NAME", username, directoryId);
        return atlasUserAdapter.delete(reference);
    }

    @Override
    public void allUsersWithState(Status status, Consumer<UserWithState> consumer) {
        // The filter sets only directory id -1L, and the search sorts by name, so users reach the
        // consumer in name order.
        final SearchFilter searchFilter = SearchFilter.builder().directoryId(-1L).build();
        try {
            final UserSearchResult search = atlasUserAdapter.search(searchFilter, SortBy.name(), new SimpleCancelHandle());
            for (Optional<AtlasUser> atlasUser : search) {
                // Cancellation is checked before each user, so a request stops the walk between
                // two consumer calls: status.cancel() is called and no further users are handed
                // over.
                if (status.isCancelling()) {
                    status.cancel();
                    return;
                }
                // An empty entry is logged and skipped, so the consumer can receive fewer users
                // than the search returns.
                if (atlasUser.isPresent()) {
                    final String username = atlasUser.get().getName();
                    // Each user costs more reads: up to two SAML marker checks through the
                    // migrator and one admin lookup.
                    consumer.accept(new UserWithState(username, isSAMLUser(username), isAdminUser(username)));
                } else {
                    logger.error("Optional AtlasUser was not present");
                }
            }
        } catch (InvalidSearchFilterException | AtlasUserOperationFailedException | DirectoryNotFoundException e) {
            logger.error("Error during fetching users", e);
            // Thrown on, so the caller does not take the users handed over so far as the whole list.
            throw new IllegalStateException("Error during fetching users", e);
        }
    }

    @Override
    public boolean clearPassword(String username) {
        // SAML users and admin users are both refused before any write, and false is returned for
        // both.
        if (isSAMLUser(username) || isAdminUser(username)) {
            logger.warn("{} is admin user, password reset not allowed", username);
            return false;
        }
        // The user is read again by name to learn its directory, so that the update targets the
        // directory of the first unique match.
        final AtlasUserReference userRef = AtlasUserReference.create("ATTR_NAME", username, -1L);
        final AtlasUserResult read = atlasUserAdapter.readFirstUniqueUser(userRef);
        final Optional<AtlasUser> resultingUserOptional = read.getResultingUser();
        if (read.isSuccess() && resultingUserOptional.isPresent()) {
            AtlasUser existingUser = resultingUserOptional.get();
            // The update names the user and that directory and carries only the password
            // attribute, set to PasswordCredential.NONE as a string.
            AtlasUser userToUpdate = AtlasUser.builder()
                    .findBy("ATTR_NAME", username)
                    .in(existingUser.getReference().getDirectoryId())
                    .with("ATTR_PASSWORD", PasswordCredential.NONE.toString())
                    .build();
            AtlasUserResult result = atlasUserAdapter.update(userToUpdate);
            // A failed update is logged with its JSON result and reported as false.
            if (!result.isSuccess()) {
                logger.error("Could not reset password: {}", JSONUtil.asJson(result));
            }
            return result.isSuccess();
        } else {
            // Also reached when the read succeeds but finds no user.
            logger.error("Could not load user {} to reset password", username);
        }
        return false;
    }
}
