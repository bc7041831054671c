// Stand-in for the host platform: the type of an entity, with its entries.
package kd.bos.entity;

import java.util.Locale;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name, String tableName) {
        super(name, null, tableName, "FID", null);
    }

    /** The property of that name (any case) on the entity or on any of its entries, or null. */
    public IDataEntityProperty findProperty(String name) {
        return find(this, name.toLowerCase(Locale.ENGLISH));
    }

    private static IDataEntityProperty find(DynamicObjectType type, String name) {
        IDataEntityProperty found = type.getProperties().get(name);
        for (int i = 0; found == null && i < type.getProperties().size(); i++) {
            IDataEntityProperty property = type.getProperties().get(i);
            if (property instanceof EntryProp) {
                found = find(((EntryProp) property).getItemType(), name);
            }
        }
        return found;
    }
}
