// Stand-in for the host platform: a kind of entity property (see DynamicProperty).
package kd.bos.entity.property;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DecimalProp extends DynamicProperty {

    @Override
    public Class<?> getPropertyType() {
        return BigDecimal.class;
    }
}
