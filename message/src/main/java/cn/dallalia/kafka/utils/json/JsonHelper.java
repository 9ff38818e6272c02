package cn.dallalia.kafka.utils.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * JSON reading on Jackson.
 */
public final class JsonHelper {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonHelper() {
    }

    /**
     * Reads json as type. Text that is not JSON of that type ends in an IllegalArgumentException.
     */
    public static <T> T resolve(String json, Class<T> type) {
        try {
            return MAPPER.readValue(json, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Not JSON of " + type.getSimpleName() + ": " + json, e);
        }
    }
}
