// Stand-in for the host platform: queries through the ORM stand-in.
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return ORM.create().queryDataSet(algoKey, entityName, selectFields, filters, orderBys);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        return ORM.create().queryOne(entityName, selectFields, filters);
    }

    /** The whole objects that the filters match. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        // selectFields is ignored: whole objects come back, while the platform returns flat rows
        // holding only the selected fields.
        DynamicObjectCollection objects = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityName), null);
        objects.addAll(ORM.create().load(entityName, filters));
        return objects;
    }
}
