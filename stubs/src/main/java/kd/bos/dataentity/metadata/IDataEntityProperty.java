// Stand-in for the host platform: a property of an entity type, only the members this module calls.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IDataEntityProperty {

    String getName();

    /** The database column of the property. */
    String getAlias();

    DynamicObjectType getParent();
}
