package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;

import java.util.List;
import java.util.Optional;

/**
 * The users a search found, in order. A page reads its users afresh: one that is gone since the
 * search is an empty entry.
 */
public interface UserSearchResult {

    int size();

    List<Optional<AtlasUser>> retrievePage(int offset, int limit) throws AtlasUserOperationFailedException;
}
