/*
 * Wraps the name-to-value map that Engine builds and returns values through typed getters that
 * cast the stored object; asking for an unknown name throws IllegalArgumentException.
 */
package io.lorlato.rules.spi;

import java.util.List;
import java.util.Map;

/** A detector's parameter values, already checked against its specs. */
public final class DetectorParameters {

    private final Map<String, Object> values;

    public DetectorParameters(Map<String, Object> values) {
        this.values = values;
    }

    private Object value(String name) {
        if (!values.containsKey(name)) {
            throw new IllegalArgumentException("no parameter " + name);
        }
        return values.get(name);
    }

    public int getInt(String name) {
        // Integer values are stored as Long, by Engine.parse and by integer defaults, so they are
        // read through Number and narrowed with intValue.
        return ((Number) value(name)).intValue();
    }

    public boolean getBoolean(String name) {
        return (Boolean) value(name);
    }

    public String getEnum(String name) {
        return (String) value(name);
    }

    @SuppressWarnings("unchecked")
    public List<String> getEnumList(String name) {
        return (List<String>) value(name);
    }

    public String getString(String name) {
        return (String) value(name);
    }
}
