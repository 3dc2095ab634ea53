/*
 * Jira can hold the legacy SAML marker in two places under one key: a boolean in the user's
 * extended preferences and a Crowd user attribute. The check is true if the preference is set or
 * if the attribute exists with any value, and removal sets the preference to false and then
 * deletes the attribute. Users are resolved by name through the UserManager imported as
 * jiraUserManager, and the Crowd calls use that user's own username or directory user.
 */
package com.priritor.samlsso.toolbox.user.samluser;

import com.atlassian.core.AtlassianCoreException;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.UserWithAttributes;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.preferences.ExtendedPreferences;
import com.atlassian.jira.user.preferences.UserPreferencesManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import javax.annotation.Nonnull;
import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JiraComponent
public class JiraSamlUserMigrator extends AbstractSamlUserMigrator {

    private static final Logger logger = LoggerFactory.getLogger(JiraSamlUserMigrator.class);
    private static final String SAML_JIRA_LEGACY_ATTRIBUTE = "createdFromSAMLSingleSignOn";
    private final UserPreferencesManager userPreferencesManager;
    private final CrowdService crowdService;
    private final UserManager userManager;

    @Inject
    public JiraSamlUserMigrator(final AtlasUserAdapter atlasUserAdapter, @JiraImport UserPreferencesManager userPreferencesManager, @JiraImport CrowdService crowdService, @JiraImport("jiraUserManager") UserManager userManager) {
        super(atlasUserAdapter);
        this.userPreferencesManager = userPreferencesManager;
        this.crowdService = crowdService;
        this.userManager = userManager;
    }

    @Override
    public boolean isLegacySamlUser(@Nonnull final String username) {
        ApplicationUser appUser = userManager.getUserByName(username);
        ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);
        // The preference is read first, and a true value ends the check without any Crowd call.
        final boolean hasSAMLPref = pref.getBoolean(SAML_JIRA_LEGACY_ATTRIBUTE);

        if (hasSAMLPref) {
            return true;
        }

        // Stays null when Jira knows no user by that name, which leads to the warning and false
        // below.
        UserWithAttributes userWithAttributes = null;
        if (appUser != null) {
            userWithAttributes = crowdService.getUserWithAttributes(appUser.getUsername());
        }
        if (userWithAttributes == null) {
            logger.warn("CrowdService returned no user for username {}, just returning false", username);
            return false;
        }
        // Presence is enough: any non-null value, even "false", makes the user legacy.
        return userWithAttributes.getValue(SAML_JIRA_LEGACY_ATTRIBUTE) != null;
    }

    @Override
    public boolean removeLegacyAttribute(final String username) {
        ApplicationUser appUser = userManager.getUserByName(username);
        ExtendedPreferences pref = userPreferencesManager.getExtendedPreferences(appUser);
        try {
            // Setting the preference to false is enough here, because isLegacySamlUser only
            // returns early on a true preference.
            pref.setBoolean(SAML_JIRA_LEGACY_ATTRIBUTE, false);
            // The Crowd attribute is the second marker that isLegacySamlUser reads.
            if (appUser != null) {
                crowdService.removeUserAttribute(appUser.getDirectoryUser(), SAML_JIRA_LEGACY_ATTRIBUTE);
            }
            logger.debug("Removed legacy saml flag for user {}", username);
            return true;
        } catch (AtlassianCoreException | OperationNotPermittedException e) {
            logger.error("Removing legacy saml flag for user {} failed", username, e);
        }
        return false;
    }
}
