/*
 * Confluence implementation of the shared handler, using Confluence's UserAccessor and
 * PermissionManager. It walks the user pager to report each user's SAML and admin state to a
 * consumer, and can be cancelled through Status. It clears a non-admin's password by setting it to
 * Credential.NONE's value.
 */
package com.priritor.samlsso.toolbox.user;

import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.component.ConfluenceComponent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.User;
import com.atlassian.user.search.page.Pager;
import com.atlassian.user.security.password.Credential;
import com.priritor.samlsso.toolbox.user.samluser.SamlUserMigrator;

import de.priritor.atlasuser.api.user.AtlasUserAdapter;

import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@ConfluenceComponent
public class ConfluenceUserHandler extends AtlasUserHandler {

	private static final Logger logger = LoggerFactory.getLogger(ConfluenceUserHandler.class);
	private final UserAccessor userAccessor;
	private final PermissionManager permissionManager;

	@Autowired
	public ConfluenceUserHandler(@ConfluenceImport UserAccessor userAccessor,
								 @ConfluenceImport PermissionManager permissionManager, AtlasUserAdapter atlasUserAdapter,
								 SamlUserMigrator samlUserMigrator) {
		super(atlasUserAdapter, samlUserMigrator);
		this.userAccessor = userAccessor;
		this.permissionManager = permissionManager;
	}

	@Override
	public void allUsersWithState(Status status, Consumer<UserWithState> consumer) {
		Pager<User> users = userAccessor.getUsers();
		for (User user : users) {
			// Cancellation is checked before each user, so the consumer has only seen the users
			// before the cancel, and status.cancel() is called on the way out.
			if (status.isCancelling()) {
				status.cancel();
				return;
			}
			// Each user costs two migrator checks plus one adapter read, all done by name.
			consumer.accept(new UserWithState(user.getName(), isSAMLUser(user.getName()), isAdminUser(user.getName())));
		}
	}

	@Override
	public boolean clearPassword(String username) {
		final ConfluenceUser user = userAccessor.getUserByName(username);
		// Admin status here comes from Confluence's PermissionManager, not from the adapter-based
		// isAdminUser that the listing reports.
		if (permissionManager.isConfluenceAdministrator(user) || permissionManager.isSystemAdministrator(user)) {
			return false;
		}
		try {
			// An EntityException from the change is logged and reported as false instead of being
			// thrown.
			userAccessor.alterPassword(user, Credential.NONE.getValue());
			return true;
		}
		catch (EntityException e) {
			logger.error("Clearing password failed", e);
			return false;
		}
	}


}
