/*
 * Jira implementation of the shared handler, using Jira's UserUtil to list users and change
 * passwords. The listing reports each user's SAML and admin state to a consumer and stops early
 * when Status signals cancelling. clearPassword does not blank the password: for non-admins it
 * sets a freshly generated random password.
 */
package com.priritor.samlsso.toolbox.user;

import com.atlassian.crowd.exception.InvalidCredentialException;
import com.atlassian.crowd.exception.OperationNotPermittedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.jira.exception.PermissionException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.user.util.UserUtil;
import com.atlassian.plugin.spring.scanner.annotation.component.JiraComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.priritor.samlsso.toolbox.user.samluser.SamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.Collection;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@JiraComponent
public class JiraUserHandler extends AtlasUserHandler {

	private static final Logger logger = LoggerFactory.getLogger(JiraUserHandler.class);
	private final UserUtil userUtil;

	@Autowired
	public JiraUserHandler(@JiraImport UserUtil userUtil, AtlasUserAdapter atlasUserAdapter,
			SamlUserMigrator samlUserMigrator) {
		super(atlasUserAdapter, samlUserMigrator);
		this.userUtil = userUtil;
	}

	@Override
	public void allUsersWithState(Status status, Consumer<UserWithState> consumer) {
		Collection<ApplicationUser> allApplicationUsers = userUtil.getUsers();
		for (ApplicationUser applicationUser : allApplicationUsers) {
			// The check runs before each user; after a cancel the consumer has received only the
			// earlier users.
			if (status.isCancelling()) {
				status.cancel();
				return;
			}
			consumer.accept(new UserWithState(applicationUser.getName(), isSAMLUser(applicationUser.getName()),
					isAdminUser(applicationUser.getName())));
		}
	}

	@Override
	public boolean clearPassword(String username) {
		// The adapter-based check is used, so a user the adapter cannot read is not protected by
		// this guard.
		if (isAdminUser(username)) {
			return false;
		}
		// The UserManager is taken from the static UserUtils accessor rather than being injected
		// like userUtil.
		final UserManager userManager = UserUtils.getUserManager();
		final String randomPassword = userManager.generateRandomPassword();
		ApplicationUser applicationUser = userManager.getUserByName(username);
		try {
			// Any of the four caught exceptions is logged with the username and turned into false.
			userUtil.changePassword(applicationUser, randomPassword);
			return true;
		}
		catch (UserNotFoundException | InvalidCredentialException | OperationNotPermittedException
				| PermissionException e) {
			logger.error("Could not reset password for user {}", username, e);
			return false;
		}
	}


}
