/*
 * Converts the optional page, page size and sort direction of a request into a row offset, a limit
 * and an ascending flag, using defaults for missing or invalid input.
 */
package de.priritor.userbrowser.rest.ui.endpoint;

public class Pagination {

    public static final int DEFAULT_OFFSET = 0;
    public static final int DEFAULT_LIMIT = 25;

    private final int offset;
    private final int limit;
    private final boolean sortAscending;

    public Pagination(final Integer page, final Integer limit, final Boolean sortAscending) {
        super();

        // Offset is the page times the effective limit: page 2 with limit 10 gives 20, page 2 with
        // limit 0 gives 50, and a null or negative page gives 0.
        this.offset = page != null && page >= 0 ? page * (limit != null && limit > 0 ? limit : DEFAULT_LIMIT) : DEFAULT_OFFSET;
        this.limit = limit != null && limit > 0 ? limit : DEFAULT_LIMIT;
        // Null means ascending.
        this.sortAscending = sortAscending == null || sortAscending;
    }

    public int getOffset() {
        return offset;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

}
