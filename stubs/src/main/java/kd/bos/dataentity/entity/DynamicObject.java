// Stand-in for the host platform: a row of an entity or of an entry, its values held by property
// name. Basedata values are the referenced objects; entries are collections of rows.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        set("id", pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return get("id");
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /**
     * The value of a property; a dotted path such as "workcenter.id" goes through basedata values,
     * and "workcenter_id" is the id of the referenced object.
     */
    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        DynamicProperty property = type.getProperty(name);
        if (property == null && name.endsWith("_id")
                && type.getProperty(name.substring(0, name.length() - 3)) instanceof BasedataProp) {
            Object ref = get(name.substring(0, name.length() - 3));
            return ref == null ? 0L : ((DynamicObject) ref).getPkValue();
        }
        if (property == null) {
            throw new KDBizException("实体" + type.getName() + "没有属性：" + name);
        }
        if (property instanceof EntryProp) {
            return values.computeIfAbsent(name,
                    key -> new DynamicObjectCollection(((EntryProp) property).getItemType(), this));
        }
        return values.containsKey(name) ? values.get(name) : property.getDefaultValue();
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new KDBizException("实体" + type.getName() + "没有属性：" + name);
        }
        if (property instanceof EntryProp) {
            DynamicObjectCollection rows = getDynamicObjectCollection(name);
            rows.clear();
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
        } else {
            values.put(name, property.convert(value));
        }
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    /** A basedata value gives the id of the referenced object; null gives 0. */
    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? 0L : DynamicProperty.toBigDecimal(value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        return value == null ? 0 : DynamicProperty.toBigDecimal(value).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && DynamicProperty.toBoolean(value);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : DynamicProperty.toBigDecimal(value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
