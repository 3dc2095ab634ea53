/*
 * Bitbucket keeps the legacy SAML marker as membership in a group rather than as a user property.
 * Both methods run their group queries inside SecurityService.withPermission with SYS_ADMIN, so
 * the queries and the removal run under that permission rather than under the current caller's.
 * The Crowd attribute side is inherited from the parent class.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.UncheckedOperation;
import com.atlassian.plugin.spring.scanner.annotation.component.BitbucketComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BitbucketImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BitbucketComponent
public class BitbucketSamlUserMigrator extends AbstractSamlUserMigrator {

    private final static Logger logger = LoggerFactory.getLogger(BitbucketSamlUserMigrator.class);
    /**
     * A group name, not a property key: membership in this group is the legacy marker.
     */
    private static final String SAMLSSOGROUPNAME = "createdBySAMLSingleSignOn";
    private final SecurityService securityService;
    private final UserService userService;
    private final UserAdminService userAdminService;

    @Inject
    public BitbucketSamlUserMigrator(final AtlasUserAdapter atlasUserAdapter, @BitbucketImport SecurityService securityService, @BitbucketImport UserService userService, @BitbucketImport UserAdminService userAdminService) {
        super(atlasUserAdapter);
        this.securityService = securityService;
        this.userService = userService;
        this.userAdminService = userAdminService;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull final String username) {
        // The cast to UncheckedOperation sets which operation type call receives, so its Boolean
        // comes back directly with no checked exception to handle.
        return securityService.withPermission(Permission.SYS_ADMIN, "check user group").call((UncheckedOperation<Boolean>) () -> userService.isUserInGroup(username, SAMLSSOGROUPNAME));
    }

    @Override
    public boolean removeLegacyAttribute(final String username) {
        return securityService.withPermission(Permission.SYS_ADMIN, "remove user group").call((UncheckedOperation<Boolean>) () ->
        {
            ApplicationUser user = userService.getUserByName(username);
            // An unknown user is the only case that reports false.
            if (user == null) {
                logger.debug("ApplicationUser is null for username {}.", username);
                return false;
            }
            // A missing group, or a user outside it, counts as already removed and returns true,
            // so convertToNonSamlUser goes on to clear the Crowd attribute.
            if (!userService.existsGroup(SAMLSSOGROUPNAME)) {
                logger.debug("Legacy saml group does not exist");
                return true;
            }
            if (!userService.isUserInGroup(username, SAMLSSOGROUPNAME)) {
                logger.debug("user is not in legacy saml group");
                return true;
            }

            // Only reached when the group exists and holds the user.
            userAdminService.removeUserFromGroup(SAMLSSOGROUPNAME, username);
            logger.debug("Removed legacy saml group for user {}", username);
            return true;
        });
    }
}
