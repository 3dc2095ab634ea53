/*
 * Immutable holder the reconfigure endpoint writes as JSON for the user page; Jackson reads its
 * three getters, and the configuration, having no properties, is written as {}.
 */
package de.priritor.userbrowser;

import de.priritor.reconfigure.LabelValue;
import de.priritor.reconfigure.api.FrontendDTO;

import java.util.List;

/**
 * What the user page loads first: the directories to choose from and where the REST resources are.
 */
public class UserBrowserFrontendDTO implements FrontendDTO<UserBrowserConfiguration> {

    /**
     * Each option pairs a directory's label with its id as value.
     */
    private final List<LabelValue<Long>> directories;
    private final String restBasePath;
    private final UserBrowserConfiguration configuration;

    public UserBrowserFrontendDTO(List<LabelValue<Long>> directories, String restBasePath,
            UserBrowserConfiguration configuration) {
        this.directories = directories;
        this.restBasePath = restBasePath;
        this.configuration = configuration;
    }

    public List<LabelValue<Long>> getDirectories() {
        return directories;
    }

    public String getRestBasePath() {
        return restBasePath;
    }

    @Override
    public UserBrowserConfiguration getConfiguration() {
        return configuration;
    }
}
