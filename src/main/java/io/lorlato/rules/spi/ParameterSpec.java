/*
 * Describes one detector parameter for two users: Engine, which checks user text against type,
 * allowedValues, min and max, and Main's --list, which prints these fields. The factory methods
 * build each typed kind with required set to false and with null bounds or an empty allowed list
 * where the kind has none.
 */
package io.lorlato.rules.spi;

import java.util.List;

/**
 * A detector parameter: name, type, allowed values (enums), min and max (integers), default value,
 * whether a value is required, and a description.
 */
public record ParameterSpec(
        String name,
        Type type,
        List<String> allowedValues,
        Long min,
        Long max,
        Object defaultValue,
        boolean required,
        String description) {

    /**
     * Engine.parse switches on this type; STRING has no factory here, and its values pass through
     * unchecked.
     */
    public enum Type {
        INTEGER,
        BOOLEAN,
        ENUM,
        ENUM_LIST,
        STRING
    }

    /**
     * The long arguments are boxed into Long, so specs from this factory carry non-null min and
     * max and a Long default.
     */
    public static ParameterSpec integer(String name, long defaultValue, long min, long max, String description) {
        return new ParameterSpec(name, Type.INTEGER, List.of(), min, max, defaultValue, false, description);
    }

    public static ParameterSpec bool(String name, boolean defaultValue, String description) {
        return new ParameterSpec(name, Type.BOOLEAN, List.of(), null, null, defaultValue, false, description);
    }

    public static ParameterSpec enumOf(String name, String defaultValue, List<String> allowed, String description) {
        return new ParameterSpec(name, Type.ENUM, allowed, null, null, defaultValue, false, description);
    }

    public static ParameterSpec enumList(String name, List<String> defaultValue, List<String> allowed,
            String description) {
        return new ParameterSpec(name, Type.ENUM_LIST, allowed, null, null, defaultValue, false, description);
    }
}
