/*
 * A Spring component that gathers the plugin's own services and two services of the host
 * application into one object, so helpers such as UserPropertiesUtil take one parameter instead of
 * each dependency. Its fields are public and final, set once by constructor injection and read
 * directly by callers.
 */
package de.priritor.userbrowser.provider;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.user.UserManager;

import de.priritor.atlascompat.api.AtlasCompatApiFactory;
import de.priritor.atlasuser.api.directory.DirectoryAdapter;
import de.priritor.atlasuser.api.user.AtlasUserAdapter;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.userbrowser.UserBrowserContextProvider;
import de.priritor.userbrowser.rest.ui.ResultManager;
import de.priritor.userbrowser.scheduler.SchedulerManager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ComponentProvider {

    /**
     * Plugin components, reached by callers as plain fields, for example cp.directoryAdapter.
     */
    public final  ResultManager                resultManager;
    public final  SchedulerManager             schedulerManager;
    public final  UserBrowserContextProvider   contextProvider;
    public final  PrivilegeChecker             privilegeChecker;
    public final  AtlasUserAdapter             atlasUserAdapter;
    public final  DirectoryAdapter             directoryAdapter;
    public final  AtlasCompatApiFactory        atlasCompatApiFactory;

    /**
     * Services supplied by the host application rather than by this plugin.
     */
    public final  ApplicationProperties        applicationProperties;
    public final  UserManager                  userManager;

    /**
     * The two ComponentImport parameters are imported from the host by the Atlassian Spring
     * scanner, and the rest are local Spring beans; argument order differs from field order, so
     * each assignment matches by name.
     */
    @Autowired
    public ComponentProvider(final ResultManager resultManager,
                             final SchedulerManager schedulerManager,
                             final PrivilegeChecker privilegeChecker,
                             final AtlasUserAdapter atlasUserAdapter,
                             final DirectoryAdapter directoryAdapter,
                             final UserBrowserContextProvider contextProvider,
                             final AtlasCompatApiFactory atlasCompatApiFactory,
                             @ComponentImport final ApplicationProperties applicationProperties,
                             @ComponentImport final UserManager userManager) {

        this.resultManager = resultManager;
        this.schedulerManager = schedulerManager;
        this.atlasCompatApiFactory = atlasCompatApiFactory;
        this.applicationProperties = applicationProperties;
        this.privilegeChecker = privilegeChecker;
        this.atlasUserAdapter = atlasUserAdapter;
        this.directoryAdapter = directoryAdapter;
        this.contextProvider = contextProvider;
        this.userManager = userManager;
    }
}
