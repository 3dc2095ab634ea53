/*
 * Turns the host's Crowd directories into AtlasUserDirectory values, with one service lookup per
 * call and nothing cached, so each result shows the host's current directories and their
 * permissions.
 */
package de.priritor.atlasuser.impl.directory;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.OperationType;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.priritor.atlasuser.api.directory.AtlasUserDirectory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The host's user directories; one is writable when the host lets its users be updated.
 */
@Component
public class DefaultDirectoryAdapter implements DirectoryAdapter {

    private final CrowdDirectoryService directoryService;

    @Autowired
    public DefaultDirectoryAdapter(@ComponentImport CrowdDirectoryService directoryService) {
        this.directoryService = directoryService;
    }

    @Override
    public AtlasUserDirectory get(long directoryId) {
        // An unknown id gives null rather than an exception, as DirectoryAdapter requires.
        final Directory directory = directoryService.findDirectoryById(directoryId);
        return directory == null ? null : toAtlasUserDirectory(directory);
    }

    @Override
    public List<AtlasUserDirectory> getDirectories() {
        // Keeps the order findAllDirectories returns, which DirectoryAdapter promises as the
        // host's order.
        return directoryService.findAllDirectories().stream()
                .map(DefaultDirectoryAdapter::toAtlasUserDirectory)
                .collect(Collectors.toList());
    }

    private static AtlasUserDirectory toAtlasUserDirectory(Directory directory) {
        // Writable means the directory allows UPDATE_USER; other allowed operations, such as
        // deleting users, play no part.
        return new AtlasUserDirectory(directory.getId(), directory.getName(),
                directory.getAllowedOperations().contains(OperationType.UPDATE_USER));
    }
}
