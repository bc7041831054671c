// Stand-in for the host platform: deletes objects through the ORM stand-in.
package kd.bos.servicehelper.operation;

import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return ORM.create().delete(entityName, filters);
    }
}
