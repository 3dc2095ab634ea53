/*
 * Confluence keeps the legacy SAML marker as a boolean in the user's property set, stored under
 * the parent's SAMLSSOATTRIBUTEKEY and reached through UserAccessor. Both methods first resolve
 * the user and then the property set, and they return false if either one is null. Clearing sets
 * the flag to false instead of deleting it, and isLegacySamlUser reads that value as not legacy.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ConfluenceComponent
public class ConfluenceSamlUserMigrator extends AbstractSamlUserMigrator {

    private static final Logger logger = LoggerFactory.getLogger(ConfluenceSamlUserMigrator.class);
    private final UserAccessor userAccessor;

    @Inject
    public ConfluenceSamlUserMigrator(final AtlasUserAdapter atlasUserAdapter, @ConfluenceImport final UserAccessor userAccessor) {
        super(atlasUserAdapter);
        this.userAccessor = userAccessor;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull final String username) {
        final ConfluenceUser user = userAccessor.getUserByName(username);
        if (user == null) {
            logger.debug("ConfluenceUser is null for username {}.", username);
            return false;
        }
        PropertySet userProperties = userAccessor.getPropertySet(user);
        if (userProperties == null) {
            logger.debug("UserProperties for user {} are null.", username);
            return false;
        }
        try {
            // The stored boolean is the answer, and a failed read is logged at debug level and
            // counted as not legacy.
            return userProperties.getBoolean(SAMLSSOATTRIBUTEKEY);
        } catch (PropertyException e) {
            logger.debug("Could not read property {} from user {}.", SAMLSSOATTRIBUTEKEY, username);
        }
        return false;
    }

    @Override
    public boolean removeLegacyAttribute(final String username) {
        // The same null guards as in the check apply: a missing user or a missing property set
        // means nothing changed, and false is returned.
        final ConfluenceUser user = userAccessor.getUserByName(username);
        if (user == null) {
            logger.debug("ConfluenceUser is null for username {}.", username);
            return false;
        }
        PropertySet userProperties = userAccessor.getPropertySet(user);
        if (userProperties == null) {
            logger.debug("UserProperties for user {} are null.", username);
            return false;
        }
        // A failed write is logged as an error together with its exception, unlike the debug-level
        // read failure, and yields false.
        try {
            userProperties.setBoolean(SAMLSSOATTRIBUTEKEY, false);
            logger.debug("Removed legacy saml flag for user {}", username);
            return true;
        } catch (PropertyException e) {
            logger.error("Removing legacy saml flag for user {} failed", username, e);
        }
        return false;
    }
}
