/*
 * Static helpers: an order-insensitive comparison of two string collections, pretty-printed JSON
 * output through one shared Jackson mapper, and a check of a string against a list of regular
 * expressions that skips invalid patterns.
 */
package com.priritor.samlsso.toolbox;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {

    private static final Logger logger = LoggerFactory.getLogger(Utils.class);

    private static final ObjectMapper objectMapper = new ObjectMapper();

    private Utils() {
    }

    /**
     * Two nulls count as equal and one null as unequal; otherwise sizes must match and each
     * element must appear in the other, so [a,b] and [b,a] give true.
     */
    public static boolean containsSame(@Nullable Collection<String> collection1, @Nullable Collection<String> collection2) {
        if (collection1 == null && collection2 == null) {
            return true;
        } else if (collection1 == null || collection2 == null) {
            return false;
        }

        if (collection1.size() != collection2.size()) {
            return false;
        }

        for (String element : collection1) {
            if (!collection2.contains(element)) {
                return false;
            }
        }

        // The reverse check matters with duplicates: [a,a] and [a,b] pass the size and forward
        // checks but fail here because b is missing from the first.
        return collection1.containsAll(collection2);
    }

    public static String asJson(@Nonnull Object object) {
        try {
            return objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(object);
        } catch (IOException e) {
            // On failure the error text is returned in place of JSON, so callers always receive a
            // string.
            return "Creating JSON failed: " + e.getMessage();
        }
    }

    public static boolean matchesAny(String stringToMatch, Collection<String> patternCollection) {
        for (String pattern : patternCollection) {
            try {
                if (stringToMatch.matches(pattern)) {
                    return true;
                }
            } catch (PatternSyntaxException e) {
                // An invalid pattern is logged and skipped; matches() needs the whole string to
                // match, so "ab" does not match the pattern "a".
                logger.warn("Could not parse Regex {}", pattern);
            }
        }

        return false;
    }

}
