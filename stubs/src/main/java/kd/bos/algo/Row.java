// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/** One row of a {@link DataSet}. Typed getters convert the stored value; null stays null. */
public class Row {

    private final RowMeta meta;
    private final Object[] values;

    Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public Object get(String name) {
        return values[meta.indexOfRequired(name)];
    }

    public Long getLong(String name) {
        Object v = get(name);
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        return number(name, v).longValue();
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        if (v == null || v instanceof Integer) {
            return (Integer) v;
        }
        return number(name, v).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : number(name, v);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        throw new IllegalArgumentException("Column '" + name + "' holds " + v.getClass().getName() + ", not a Date: " + v);
    }

    private static BigDecimal number(String name, Object v) {
        BigDecimal d = toDecimal(v);
        if (d == null) {
            throw new IllegalArgumentException("Column '" + name + "' holds a non-numeric value: " + v);
        }
        return d;
    }

    /** Any Number or numeric string as a BigDecimal; null for anything else. */
    static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Double || v instanceof Float) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
