package cn.galvevio.api.commons.util;

import java.io.IOException;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stand-in for the platform's JSON reader, on Jackson 1. The constructor throws on text that is
 * not JSON; the getters read top-level fields and give null when a field is absent.
 */
public class JsonWrapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode root;

    public JsonWrapper(String json) throws IOException {
        if (json == null) {
            throw new IOException("null json");
        }
        root = MAPPER.readTree(json);
        if (root == null) {
            throw new IOException("empty json");
        }
    }

    public JsonNode getJsonNode(String name) {
        return root.get(name);
    }

    public String get(String name) {
        JsonNode node = root.get(name);
        return node == null || node.isNull() ? null : node.getValueAsText();
    }

    public String getString(String name) {
        return get(name);
    }

    public Long getLong(String name) {
        String v = get(name);
        try {
            return v == null ? null : Long.valueOf(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public long getLong(String name, long defaultValue) {
        Long v = getLong(name);
        return v == null ? defaultValue : v;
    }
}
