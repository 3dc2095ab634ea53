package de.priritor.atlasuser.api.directory;

import java.util.List;

public interface DirectoryAdapter {

    /** Null when the host has no directory of that id. */
    AtlasUserDirectory get(long directoryId);

    /** In the host's order. */
    List<AtlasUserDirectory> getDirectories();
}
