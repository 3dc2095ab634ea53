package de.priritor.atlasuser.api.user;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A test on the named attributes of a user.
 */
public interface AttributeFilter {

    List<String> getAttributeNames();

    /**
     * @param attributes the values of the attributes named by getAttributeNames()
     */
    boolean test(Map<String, Set<String>> attributes);
}
