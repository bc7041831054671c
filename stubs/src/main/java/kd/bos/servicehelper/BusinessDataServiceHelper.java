// Stand-in for the host platform: loads whole objects (entries included, basedata as the
// referenced objects) through the ORM stand-in.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entityName) {
        List<DynamicObject> objects = ORM.create().load(entityName, Collections.singletonList(pk));
        return objects.isEmpty() ? null : objects.get(0);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return ORM.create().queryOne(entityName, "", filters);
    }

    /** Loads the whole object; the select list is not needed for that. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /**
     * selectProperties is ignored here and whole objects load, while the platform loads only the
     * listed properties.
     */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return ORM.create().load(entityName, filters).toArray(new DynamicObject[0]);
    }

    /**
     * Reloads through the ORM on every call, with no cache, unlike the platform.
     */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(ORM.create().load(entityName, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(ORM.create().load(entityName, Arrays.asList(pks)));
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return ORM.create().newDynamicObject(entityName);
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
