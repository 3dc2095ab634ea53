/*
 * Each implementation serves one plugin family: the endpoint finds it by family name, tests the
 * predicate it builds from the given factory for an access mode and key against the remote user,
 * then loads its frontend DTO.
 */
package de.priritor.reconfigure.api;

import com.atlassian.sal.api.user.UserProfile;

import de.priritor.commons.validate.api.ValidationResult;
import de.priritor.reconfigure.PrivilegeChecker;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.Predicate;

/**
 * One family of a plug-in's configuration, as the reconfigure endpoint serves it.
 */
public interface ConfigurationService<T> {

    String getPluginFamily();

    /**
     * The key comes from the request and may be null.
     */
    Predicate<UserProfile> getRequiredPrivilege(PrivilegeChecker.PrivilegeFactory privilegeFactory,
            PrivilegeChecker.AccessMode accessMode, String key);

    FrontendDTO<T> getFrontendDTO(HttpServletRequest httpServletRequest, UserProfile userProfile, String key);

    ValidationResult validate(T configuration, String key);

    T update(T configuration, ValidationResult validationResult, String key, UserProfile userProfile);

    T getConfiguration(HttpServletRequest httpServletRequest, UserProfile userProfile, String key);
}
