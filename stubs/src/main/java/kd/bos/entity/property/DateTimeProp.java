// Stand-in for the host platform: a kind of entity property (see DynamicProperty).
package kd.bos.entity.property;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DateTimeProp extends DynamicProperty {

    @Override
    public Class<?> getPropertyType() {
        return Date.class;
    }
}
