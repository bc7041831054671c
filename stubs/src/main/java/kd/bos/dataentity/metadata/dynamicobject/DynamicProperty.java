// Stand-in for the host platform: a simple property of an entity type; its subclasses in
// kd.bos.entity.property say which kind of value it holds.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private String alias;
    private DynamicObjectType parent;

    /** Called once by the metadata loader. */
    public void init(String name, String alias, DynamicObjectType parent) {
        this.name = name;
        this.alias = alias;
        this.parent = parent;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public DynamicObjectType getParent() {
        return parent;
    }

    /** The Java type of the values: String, Boolean, Integer, Long, BigDecimal or Date. */
    public Class<?> getPropertyType() {
        return String.class;
    }

    public Object getDefaultValue() {
        Class<?> type = getPropertyType();
        if (type == String.class) {
            return "";
        } else if (type == Boolean.class) {
            return Boolean.FALSE;
        } else if (type == Integer.class) {
            return 0;
        } else if (type == Long.class) {
            return 0L;
        } else if (type == BigDecimal.class) {
            return BigDecimal.ZERO;
        }
        return null;
    }

    /** Converts a value given by a caller or read from the database to the property's type. */
    public Object convert(Object value) {
        if (value == null) {
            return getDefaultValue();
        }
        Class<?> type = getPropertyType();
        if (type == String.class) {
            return value.toString();
        } else if (type == Boolean.class) {
            return toBoolean(value);
        } else if (type == Integer.class) {
            return toBigDecimal(value).intValue();
        } else if (type == Long.class) {
            return toBigDecimal(value).longValue();
        } else if (type == BigDecimal.class) {
            return toBigDecimal(value);
        } else if (type == Date.class) {
            return value instanceof Date ? new Date(((Date) value).getTime()) : null;
        }
        return value;
    }

    /** The column type in the database. */
    public String getDbType() {
        Class<?> type = getPropertyType();
        if (type == Boolean.class) {
            return "BOOLEAN DEFAULT FALSE";
        } else if (type == Integer.class) {
            return "INT DEFAULT 0";
        } else if (type == Long.class) {
            return "BIGINT DEFAULT 0";
        } else if (type == BigDecimal.class) {
            return "DECIMAL(23,10) DEFAULT 0";
        } else if (type == Date.class) {
            return "TIMESTAMP";
        }
        return "VARCHAR DEFAULT ''";
    }

    public static Boolean toBoolean(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String s = value.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        } else if (value instanceof Number) {
            return new BigDecimal(value.toString());
        } else if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = value.toString().trim();
        return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s);
    }
}
