package de.priritor.reconfigure.api;

import java.util.List;

/**
 * One page of a table and the number of all its entries.
 */
public class RestfulTableResultEntity<T> {

    private final List<T> entries;
    private final long total;

    public RestfulTableResultEntity(List<T> entries, long total) {
        this.entries = entries;
        this.total = total;
    }

    public List<T> getEntries() {
        return entries;
    }

    public long getTotal() {
        return total;
    }
}
