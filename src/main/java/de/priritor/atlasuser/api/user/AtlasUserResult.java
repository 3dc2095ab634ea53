/*
 * Immutable outcome built only through the three factories: success leaves the error type null,
 * while failure and invalid leave the user null. Validation errors stay an empty map except on
 * invalid().
 */
package de.priritor.atlasuser.api.user;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

/**
 * The outcome of one operation on a user: success with the user as now stored, or an error type
 * with a message and, for a failed validation, the message for each attribute.
 */
public final class AtlasUserResult {

    /**
     * Only VALIDATION_FAILED comes with per-attribute messages; the other types carry just a
     * message.
     */
    public enum ErrorType {
        NOT_FOUND,
        NOT_UNIQUE,
        DIRECTORY_NOT_FOUND,
        DIRECTORY_READ_ONLY,
        VALIDATION_FAILED
    }

    private final AtlasUser resultingUser;
    private final ErrorType errorType;
    private final String message;
    private final Map<String, String> validationErrors;

    private AtlasUserResult(AtlasUser resultingUser, ErrorType errorType, String message,
            Map<String, String> validationErrors) {
        this.resultingUser = resultingUser;
        this.errorType = errorType;
        this.message = message;
        this.validationErrors = validationErrors;
    }

    /**
     * Error type and message stay null and the validation errors empty; isSuccess relies on that
     * null error type.
     */
    public static AtlasUserResult success(AtlasUser resultingUser) {
        return new AtlasUserResult(resultingUser, null, null, Collections.emptyMap());
    }

    public static AtlasUserResult failure(ErrorType errorType, String message) {
        return new AtlasUserResult(null, errorType, message, Collections.emptyMap());
    }

    /**
     * The message is fixed; the map, keyed by attribute name, is stored as passed in, not copied.
     */
    public static AtlasUserResult invalid(Map<String, String> validationErrors) {
        return new AtlasUserResult(null, ErrorType.VALIDATION_FAILED, "Validation failed", validationErrors);
    }

    /**
     * Success is the absence of an error type, not the presence of a user.
     */
    public boolean isSuccess() {
        return errorType == null;
    }

    public boolean isNotFound() {
        return errorType == ErrorType.NOT_FOUND;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public String getMessage() {
        return message;
    }

    public Map<String, String> getValidationErrors() {
        return validationErrors;
    }

    /**
     * Empty for every result from failure() or invalid(), since neither stores a user.
     */
    public Optional<AtlasUser> getResultingUser() {
        return Optional.ofNullable(resultingUser);
    }
}
