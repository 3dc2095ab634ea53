/*
 * Holds a user as a directory id, an active flag and a read-only map from attribute names to value
 * sets, built by its constructor either directly or by Jackson from JSON. The constructor copies
 * the given map and each set, so later changes to the caller's collections don't show here, and
 * turns a missing map or a null value set into empty ones. Single values, the name and the
 * reference all come from the first value of an attribute's set.
 */
package de.priritor.atlasuser.impl.user;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import de.priritor.atlasuser.api.user.AtlasUser;
import de.priritor.atlasuser.api.user.AtlasUserReference;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * An AtlasUser whose JSON is {"directoryId": .., "active": .., "attributes": {name: [values]}}.
 */
public final class ImmutableAtlasUser implements AtlasUser {

    private final long directoryId;
    private final boolean active;
    private final Map<String, Set<String>> attributes;

    @JsonCreator
    public ImmutableAtlasUser(@JsonProperty("directoryId") long directoryId, @JsonProperty("active") boolean active,
            @JsonProperty("attributes") Map<String, Set<String>> attributes) {
        this.directoryId = directoryId;
        this.active = active;
        // TreeMap sorts attribute names, so getAttributes and toString list them alphabetically; a
        // null name throws NullPointerException here.
        final Map<String, Set<String>> copy = new TreeMap<>();
        if (attributes != null) {
            attributes.forEach((name, values) -> copy.put(name,
                    values == null ? Collections.emptySet() : Collections.unmodifiableSet(new LinkedHashSet<>(values))));
        }
        this.attributes = Collections.unmodifiableMap(copy);
    }

    @JsonProperty
    public long getDirectoryId() {
        return directoryId;
    }

    @Override
    @JsonProperty
    public boolean isActive() {
        return active;
    }

    @Override
    @JsonProperty
    public Map<String, Set<String>> getAttributes() {
        return attributes;
    }

    @Override
    public Optional<String> get(String attributeName) {
        // Empty when the attribute is absent or its set is empty, e.g. {email: []}.
        return getAttributeValues(attributeName).stream().findFirst();
    }

    @Override
    public Set<String> getAttributeValues(String attributeName) {
        return attributes.getOrDefault(attributeName, Collections.emptySet());
    }

    @Override
    @JsonIgnore
    public String getName() {
        return get(ATTR_NAME).orElse(null);
    }

    @Override
    @JsonIgnore
    public AtlasUserReference getReference() {
        return AtlasUserReference.create(ATTR_ID, get(ATTR_ID).orElse(null), directoryId);
    }

    @Override
    public String toString() {
        return new LinkedHashMap<>(attributes) + " in directory " + directoryId;
    }
}
