// Stand-in for the host platform: a reference to a row of another entity (basedata). The value is
// the referenced object; the column holds its id.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends DynamicProperty {

    private String baseEntityId;

    /** The number of the referenced entity. */
    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    @Override
    public Class<?> getPropertyType() {
        return Long.class;
    }

    @Override
    public Object getDefaultValue() {
        return null;
    }

    /** An id becomes an object of the referenced entity holding only that id; 0 means none. */
    @Override
    public Object convert(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        long id = toBigDecimal(value).longValue();
        return id == 0 ? null : new DynamicObject(EntityMetadataCache.getDataEntityType(baseEntityId), id);
    }
}
