package de.priritor.atlasuser.api.user;

import de.priritor.atlasuser.api.CancelHandle;
import de.priritor.atlasuser.api.exception.AtlasUserOperationFailedException;
import de.priritor.atlasuser.api.exception.DirectoryNotFoundException;
import de.priritor.atlasuser.api.exception.InvalidSearchFilterException;

/**
 * Reads, changes, deletes and finds the users of the host's directories.
 */
public interface AtlasUserAdapter {

    /**
     * The first directory holding a match decides: one match is a success, several are not unique.
     */
    AtlasUserResult readFirstUniqueUser(AtlasUserReference reference);

    /**
     * Finds the user by its reference, validates it and writes its changeable attributes.
     */
    AtlasUserResult update(AtlasUser user);

    AtlasUserResult delete(AtlasUserReference reference);

    UserSearchResult search(SearchFilter filter, SortBy sortBy, CancelHandle cancelHandle)
            throws InvalidSearchFilterException, AtlasUserOperationFailedException, DirectoryNotFoundException;
}
