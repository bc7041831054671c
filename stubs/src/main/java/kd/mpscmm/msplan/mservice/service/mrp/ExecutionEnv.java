// Stand-in for the calculation engine: the environment of a calculation run; its context id is the
// id of the run log.
package kd.mpscmm.msplan.mservice.service.mrp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ExecutionEnv {

    private final Long ctxId;
    private final String logEntityNumber;

    public ExecutionEnv(Long ctxId, String logEntityNumber) {
        this.ctxId = ctxId;
        this.logEntityNumber = logEntityNumber;
    }

    public Long getCtxId() {
        return ctxId;
    }

    public String getLogEntityNumber() {
        return logEntityNumber;
    }

    public DynamicObject getRunLog() {
        return BusinessDataServiceHelper.loadSingle(ctxId, logEntityNumber);
    }
}
