// Stand-in for the host platform: a kind of entity property (see DynamicProperty).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class TextProp extends DynamicProperty {
}
