/*
 * Spring component serving the UserBrowser configuration family: it gates access on admin
 * privilege and builds the frontend DTO from the directory list plus the REST base path. No
 * configuration is stored: getConfiguration and the DTO each start from a new
 * UserBrowserConfiguration, validate returns ValidationResult.create() without inspecting its
 * input, and update hands back its input unchanged. Both the directory adapter and the context
 * provider are read from the injected ComponentProvider, so those fields must be set before
 * getFrontendDTO is called.
 */
package de.priritor.userbrowser;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.LabelValue;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.api.ConfigurationService;
import de.priritor.reconfigure.api.FrontendDTO;
import de.priritor.userbrowser.provider.ComponentProvider;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserBrowserService implements ConfigurationService<UserBrowserConfiguration> {

    /**
     * Holder of the directory adapter and context provider, read directly as fields each time the
     * DTO is built.
     */
    private final ComponentProvider cp;

    @Autowired
    public UserBrowserService(ComponentProvider cp) {
        this.cp = cp;
    }

    @Override
    public String getPluginFamily() {
        return "UserBrowser";
    }

    @Override
    public Predicate<UserProfile> getRequiredPrivilege(
            PrivilegeChecker.PrivilegeFactory privilegeFactory,
            PrivilegeChecker.AccessMode accessMode,
            String key
    ) {
        // Access mode and key are ignored, so reading and writing both require admin.
        return privilegeFactory.isAdmin();
    }

    @Override
    public FrontendDTO<UserBrowserConfiguration> getFrontendDTO(
            HttpServletRequest httpServletRequest,
            UserProfile userProfile,
            String key
    ) {
        return new UserBrowserFrontendDTO(createDirectoryList(), cp.contextProvider.getRestBasePath(),
                new UserBrowserConfiguration());
    }

    @Override
    public ValidationResult validate(UserBrowserConfiguration userBrowserConfiguration, String key) {

        return ValidationResult.create();
    }

    @Override
    public UserBrowserConfiguration update(
            UserBrowserConfiguration userBrowserConfiguration,
            ValidationResult validationResult,
            String key,
            UserProfile userProfile) {

        return userBrowserConfiguration;
    }

    @Override
    public UserBrowserConfiguration getConfiguration(HttpServletRequest httpServletRequest, UserProfile userProfile,
            String key) {
        return new UserBrowserConfiguration();
    }

    private List<LabelValue<Long>> createDirectoryList() {
        // Maps each directory to a name and id pair in the adapter's order, then appends the
        // catch-all entry as the last element.
        List<LabelValue<Long>> directories = cp.directoryAdapter.getDirectories().stream()
                .map(dir -> new LabelValue<Long>(dir.getName(), dir.getId()))
                .collect(Collectors.toList());

        // -3 stands for "all directories"
        directories.add(new LabelValue<Long>("All", -3L, 0));
        return directories;
    }
}
