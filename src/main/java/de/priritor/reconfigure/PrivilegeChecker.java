package de.priritor.reconfigure;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.Predicate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Checks the privileges of a request's remote user through the host's user manager.
 */
@Component
public class PrivilegeChecker {

    public enum AccessMode {
        READ,
        WRITE
    }

    private final UserManager userManager;
    private final PrivilegeFactory privilegeFactory;

    @Autowired
    public PrivilegeChecker(@ComponentImport UserManager userManager) {
        this.userManager = userManager;
        this.privilegeFactory = new PrivilegeFactory();
    }

    public PrivilegeFactory getPrivilegeFactory() {
        return privilegeFactory;
    }

    /**
     * Returns the remote user when it has the privilege. An anonymous request never has it.
     */
    public UserProfile check(HttpServletRequest request, Predicate<UserProfile> privilege)
            throws InsufficientUserPrivilegeException {
        final UserProfile userProfile = userManager.getRemoteUser(request);
        if (userProfile == null || !privilege.test(userProfile)) {
            throw new InsufficientUserPrivilegeException("Insufficient privileges");
        }
        return userProfile;
    }

    public UserProfile checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        return check(request, userProfile -> userManager.isSystemAdmin(userProfile.getUserKey()));
    }

    /**
     * Makes the privileges a configuration service may require.
     */
    public class PrivilegeFactory {

        public Predicate<UserProfile> isAdmin() {
            return userProfile -> userManager.isAdmin(userProfile.getUserKey());
        }
    }
}
