package de.priritor.atlasuser.api.directory;

/**
 * One of the host's user directories.
 */
public final class AtlasUserDirectory {

    private final long id;
    private final String name;
    private final boolean writable;

    public AtlasUserDirectory(long id, String name, boolean writable) {
        this.id = id;
        this.name = name;
        this.writable = writable;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Whether the host lets users be updated there. */
    public boolean isWritable() {
        return writable;
    }
}
