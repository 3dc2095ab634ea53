/*
 * Adds pagination and user-property helpers on top of AbstractJob. The component provider supplies
 * both the result manager handed to the base class and the context for collecting properties,
 * while the Pagination object fixes which page and sort order a job uses.
 */
package de.priritor.userbrowser.rest.ui.job;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.userbrowser.UserPropertiesUtil;
import de.priritor.userbrowser.provider.ComponentProvider;
import de.priritor.userbrowser.rest.ui.endpoint.Pagination;

import java.util.Map;
import java.util.Optional;

/**
 * Base job providing helper methods for pagination and for collecting user properties.
 */
public abstract class UserPropertyAwareAbstractJob extends AbstractJob {
	private final ComponentProvider cp;
	private final Pagination pagination;

	protected UserPropertyAwareAbstractJob(final ComponentProvider componentProvider, Pagination pagination) {
		// The provider's result manager becomes the base class's result store, so stored results
		// go wherever this provider's manager keeps them.
		super(componentProvider.resultManager);
		this.cp = componentProvider;
		this.pagination = pagination;
	}

	protected int getOffset() {
		return pagination.getOffset();
	}

	protected int getLimit() {
		return pagination.getLimit();
	}

	protected boolean isSortAscending() {
		return pagination.isSortAscending();
	}

	protected Optional<Map<String, Object>> collectProperties(AtlasUser user) {
		return UserPropertiesUtil.collectProperties(user, cp);
	}

	/**
	 * Called for page entries that carry no user (an empty Optional), so that those entries can
	 * still yield a row.
	 */
	protected Optional<Map<String, Object>> collectPropertiesForNewDummyUser() {
		return UserPropertiesUtil.collectPropertiesForNewDummyUser();
	}

	protected ComponentProvider getComponentProvider() {
		return cp;
	}
}
