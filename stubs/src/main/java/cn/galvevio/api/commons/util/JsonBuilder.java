package cn.galvevio.api.commons.util;

import java.util.List;

/**
 * Stand-in for the platform's JSON object builder. Fields are appended in call order; flip()
 * closes the object, after which toString() gives valid JSON.
 */
public class JsonBuilder {

    private final StringBuilder sb = new StringBuilder("{");
    private boolean flipped;

    public JsonBuilder append(String name, String value) {
        return field(name).raw(value == null ? "null" : quote(value));
    }

    public JsonBuilder append(String name, long value) {
        return field(name).raw(String.valueOf(value));
    }

    public JsonBuilder append(String name, boolean value) {
        return field(name).raw(String.valueOf(value));
    }

    public JsonBuilder append(String name, JsonBuilder value) {
        return field(name).raw(value.toString());
    }

    public JsonBuilder appendJsonArr(String name, List<JsonBuilder> values) {
        field(name).raw("[");
        for (int i = 0; i < values.size(); i++) {
            raw(i > 0 ? "," : "").raw(values.get(i).toString());
        }
        return raw("]");
    }

    public JsonBuilder appendLongList(String name, List<Long> values) {
        field(name).raw("[");
        for (int i = 0; i < values.size(); i++) {
            raw(i > 0 ? "," : "").raw(String.valueOf(values.get(i)));
        }
        return raw("]");
    }

    /** The longs are written as JSON strings, e.g. ["11","12"]. */
    public JsonBuilder appendStrArr(String name, long[] values) {
        field(name).raw("[");
        for (int i = 0; i < values.length; i++) {
            raw(i > 0 ? "," : "").raw(quote(String.valueOf(values[i])));
        }
        return raw("]");
    }

    public JsonBuilder flip() {
        if (!flipped) {
            sb.append('}');
            flipped = true;
        }
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }

    private JsonBuilder field(String name) {
        if (sb.length() > 1) {
            sb.append(',');
        }
        return raw(quote(name)).raw(":");
    }

    private JsonBuilder raw(String s) {
        sb.append(s);
        return this;
    }

    private static String quote(String s) {
        StringBuilder q = new StringBuilder(s.length() + 2).append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                q.append('\\').append(c);
            } else if (c < 0x20) {
                q.append(String.format("\\u%04x", (int) c));
            } else {
                q.append(c);
            }
        }
        return q.append('"').toString();
    }
}
