// Stand-in for the host platform: saves objects through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objects) {
        ORM.create().save(objects);
        return objects;
    }

    public static void update(DynamicObject object) {
        ORM.create().save(new DynamicObject[]{object});
    }
}
