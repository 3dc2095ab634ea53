/*
 * Checks two rules of the endpoint layer without starting a host. Pagination turns page, limit and
 * sort flag into an offset, a limit and a direction. assembleBaseUrl builds the user browser root
 * URL from a base URL, a context path and a request path.
 */
package de.priritor.userbrowser.rest.ui.endpoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.priritor.userbrowser.rest.ui.endpoint.UserBrowserEndpoint.EndpointUtil;

import org.junit.jupiter.api.Test;

class EndpointRulesTest {

    @Test
    void paginationOffsetFollowsPageAndEffectiveLimit() {
        final Pagination defaults = new Pagination(null, null, null);
        assertEquals(0, defaults.getOffset());
        assertEquals(25, defaults.getLimit());
        assertTrue(defaults.isSortAscending());

        // With no limit the default of 25 applies, so page 2 gives 2 * 25 = 50, while page 3 with
        // limit 10 gives 30.
        assertEquals(50, new Pagination(2, null, null).getOffset());
        assertEquals(30, new Pagination(3, 10, null).getOffset());
        // A limit of 0 is expected to fall back to 25, so page 1 gives offset 25. A negative page
        // is expected to clamp to offset 0.
        assertEquals(25, new Pagination(1, 0, null).getOffset());
        assertEquals(0, new Pagination(-1, 10, null).getOffset());
        assertFalse(new Pagination(0, 10, false).isSortAscending());
    }

    @Test
    void baseUrlPointsAtTheUserBrowserRootOnce() {
        // In each case everything after the userbrowser segment (users or results) is dropped, and
        // the context path appears exactly once. This holds whether the base URL already ends with
        // the context, has a trailing slash, or the context is empty or null.
        assertEquals("http://host/rest/x/1.0/userbrowser/",
                EndpointUtil.assembleBaseUrl("http://host/", "", "/rest/x/1.0/userbrowser/users"));
        assertEquals("http://host/app/rest/x/1.0/userbrowser/",
                EndpointUtil.assembleBaseUrl("http://host/app", "/app", "/app/rest/x/1.0/userbrowser/users"));
        assertEquals("http://host/ctx/rest/x/1.0/userbrowser/",
                EndpointUtil.assembleBaseUrl("http://host", "/ctx", "/ctx/rest/x/1.0/userbrowser/results"));
        assertEquals("http://host/rest/userbrowser/1.0/userbrowser/",
                EndpointUtil.assembleBaseUrl("http://host", null, "/rest/userbrowser/1.0/userbrowser/users"));
    }
}
