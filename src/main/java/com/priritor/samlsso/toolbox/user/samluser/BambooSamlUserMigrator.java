/*
 * Reads and clears the legacy SAML marker that Bamboo keeps as a boolean in the user's property
 * set, which it reaches through BambooUserManager by name. Both methods return false when there is
 * no property set or when the property layer throws, and they log such cases only at debug level.
 * The Crowd attribute handling is inherited from AbstractSamlUserMigrator.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.bamboo.user.BambooUserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.BambooComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.user.User;
import com.opensymphony.module.propertyset.PropertyException;
import com.opensymphony.module.propertyset.PropertySet;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@BambooComponent
public class BambooSamlUserMigrator extends AbstractSamlUserMigrator {

    private static final Logger logger = LoggerFactory.getLogger(BambooSamlUserMigrator.class);

    /**
     * Has the same text as the parent's key, and this class reads its own private copy.
     */
    private static final String SAMLSSOATTRIBUTEKEY = "createdFromSAMLSingleSignOn";
    private final BambooUserManager bambooUserManager;

    @Inject
    public BambooSamlUserMigrator(final AtlasUserAdapter atlasUserAdapter, @BambooImport BambooUserManager bambooUserManager) {
        super(atlasUserAdapter);
        this.bambooUserManager = bambooUserManager;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull final String username) {
        final User user = bambooUserManager.getUser(username);
        // A null property set ends the check with false instead of a NullPointerException on the
        // getBoolean call.
        PropertySet userProperties = bambooUserManager.getPropertySet(user);
        if (userProperties == null) {
            logger.debug("UserProperties for user {} are null.", username);
            return false;
        }
        try {
            // A PropertyException from this read is logged at debug level and counted as not
            // legacy.
            return userProperties.getBoolean(SAMLSSOATTRIBUTEKEY);
        } catch (PropertyException e) {
            logger.debug("Could not read property {} from user {}.", SAMLSSOATTRIBUTEKEY, username);
        }
        return false;
    }

    @Override
    public boolean removeLegacyAttribute(final String username) {
        final User user = bambooUserManager.getUser(username);
        PropertySet userProperties = bambooUserManager.getPropertySet(user);
        if (userProperties == null) {
            logger.debug("UserProperties for user {} are null.", username);
            return false;
        }
        try {
            userProperties.remove(SAMLSSOATTRIBUTEKEY);
            return true;
        } catch (PropertyException e) {
            logger.debug("Could not remove property {} from user {}.", SAMLSSOATTRIBUTEKEY, username);
        }
        return false;
    }
}
