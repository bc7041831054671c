// Stand-in for the host platform: the basedata an organisation may use, here the rows it created.
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /**
     * This stub ignores entityName, while the platform builds the filter from that entity's
     * control strategy.
     */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("createorg", "=", orgId);
    }
}
