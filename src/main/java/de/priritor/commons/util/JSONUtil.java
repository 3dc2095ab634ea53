/*
 * Wraps one preconfigured Jackson mapper for writing objects as JSON strings and reading strings
 * into types or trees, turning Jackson's checked exceptions into IllegalArgumentException with the
 * cause kept.
 */
package de.priritor.commons.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;

/**
 * JSON with one shared mapper. Optional values are written as their content or null.
 */
public final class JSONUtil {

    /**
     * Configured once; a class with no properties, such as one without getters, writes as {}
     * instead of failing, and JSON fields the target type lacks are ignored on reading.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    private JSONUtil() {
    }

    /**
     * Null gives "null".
     */
    public static String asJson(Object object) {
        try {
            return objectMapper.writeValueAsString(object);
        } catch (JsonProcessingException e) {
            // getOriginalMessage leaves out the location details Jackson appends; the full message
            // stays in the cause.
            throw new IllegalArgumentException("Creating JSON failed: " + e.getOriginalMessage(), e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            return objectMapper.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Reading JSON failed: " + e.getOriginalMessage(), e);
        }
    }

    public static JsonNode asJsonNode(String json) {
        try {
            return objectMapper.readTree(json);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Reading JSON failed: " + e.getOriginalMessage(), e);
        }
    }
}
