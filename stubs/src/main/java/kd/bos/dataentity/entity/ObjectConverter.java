// Stand-in for the host platform: value conversion, only the members this module calls.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public final class ObjectConverter {

    private ObjectConverter() {
    }

    /**
     * Converts the value to Long (from a Number or a numeric string) or String (via toString).
     * A null or blank value gives null, or with defaultIfNull the type's default (0 or "").
     */
    public static Object convert(Object value, Class<?> type, boolean defaultIfNull) {
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty() && type != String.class)) {
            return defaultIfNull ? defaultValue(type) : null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        if (type == String.class) {
            return value.toString();
        }
        if (type == Long.class || type == long.class) {
            if (value instanceof Number) {
                return ((Number) value).longValue();
            }
            if (value instanceof String) {
                try {
                    return new BigDecimal(((String) value).trim()).longValue();
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException(String.format("无法将“%s”转换为数字。", value), e);
                }
            }
        }
        throw new IllegalArgumentException(String.format("无法将%s转换为%s。", value.getClass().getName(), type.getName()));
    }

    private static Object defaultValue(Class<?> type) {
        if (type == Long.class || type == long.class) {
            return 0L;
        }
        return type == String.class ? "" : null;
    }
}
