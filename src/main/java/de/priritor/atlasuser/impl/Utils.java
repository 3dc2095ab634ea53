/*
 * Static helpers: an order-insensitive comparison of string collections, pretty-printed JSON via
 * one shared Jackson ObjectMapper, and a test of a string against a list of regexes.
 */
package de.priritor.atlasuser.impl;

import java.io.IOException;
import java.util.Collection;
import java.util.regex.PatternSyntaxException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Utils {
  private static final Logger logger = LoggerFactory.getLogger(Utils.class);
  private static final ObjectMapper objectMapper = new ObjectMapper();

  private Utils() {
  }

  /**
   * Two nulls are equal and a single null is not; otherwise the sizes must match and containment
   * must hold both ways. Duplicate counts are not compared: [a,a,b] and [a,b,b] both have size 3
   * and contain each other, so they give true.
   */
  public static boolean containsSame(@Nullable Collection<String> collection1, @Nullable Collection<String> collection2) {
    if (collection1 == null && collection2 == null){
      return true;
    }
    if (collection1 == null || collection2 == null){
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
    return collection1.containsAll(collection2);
  }

  /**
   * A serialization IOException comes back as a message string, so callers such as log statements
   * get text instead of an exception.
   */
  public static String asJson(@Nonnull Object object) {
    try {
      return objectMapper.writerWithDefaultPrettyPrinter()
        .writeValueAsString(object);
    } catch (IOException e) {
      return "Creating JSON failed: " + e.getMessage();
    }
  }

  public static boolean matchesAny(String stringToMatch, Collection<String> patternCollection) {
    for (String pattern : patternCollection) {
      try {
        // String.matches needs the whole string to match: "abc" fails "ab" but passes "ab.*".
        if (stringToMatch.matches(pattern)) {
          return true;
        }
      } catch (PatternSyntaxException e) {
        // A malformed pattern is logged and skipped, and the loop goes on to the next one; an
        // empty collection gives false.
        logger.warn("Could not parse Regex {}", pattern);
      }
    }
    return false;
  }

}
