/*
 * Errors are kept in insertion order; a second error for the same field replaces the first, and
 * any error makes the result invalid.
 */
package de.priritor.commons.validate.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects validation errors, one message per field.
 */
public class ValidationResult {

    private final Map<String, String> errors = new LinkedHashMap<>();

    protected ValidationResult() {
    }

    public static ValidationResult create() {
        return new ValidationResult();
    }

    public ValidationResult addError(String field, String message) {
        errors.put(field, message);
        return this;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }

    public Map<String, String> getErrors() {
        // Read-only live view: errors added later show through it.
        return Collections.unmodifiableMap(errors);
    }
}
