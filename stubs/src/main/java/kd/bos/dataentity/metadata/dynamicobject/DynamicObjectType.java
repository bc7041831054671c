// Stand-in for the host platform: the type of an entity or of one of its entries, with the table
// that stores it.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final DynamicObjectType parent;
    private final String tableName;
    private final String pkColumn;
    private final String parentColumn;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, DynamicObjectType parent, String tableName, String pkColumn,
                             String parentColumn) {
        this.name = name;
        this.parent = parent;
        this.tableName = tableName;
        this.pkColumn = pkColumn;
        this.parentColumn = parentColumn;
    }

    /** The entity number, or the entry name for an entry type. */
    public String getName() {
        return name;
    }

    /** The type that owns this entry type; null for an entity. */
    public DynamicObjectType getParent() {
        return parent;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    /** The column holding the owner's id; null for an entity. */
    public String getParentColumn() {
        return parentColumn;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The property of that name, or null. */
    public DynamicProperty getProperty(String name) {
        IDataEntityProperty property = properties.get(name);
        return (DynamicProperty) property;
    }
}
