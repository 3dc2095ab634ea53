/*
 * Unchecked exception for a failed application of a regex pattern to a value; the message names
 * both and keeps the cause.
 */
package de.priritor.commons.util.regex;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;

public class RegexAndReplacementException extends RuntimeException {

    public RegexAndReplacementException(@Nonnull Pattern pattern, @Nonnull String value, Exception e) {
        super("Processing regex " + pattern
                + " with value " + value + " failed.", e);
    }
}
