/*
 * Runs one branching step of an MPS calculation: it loads the run log record named by the
 * environment, then the plan program that log points to, fetches business data for that plan and
 * keeps only rows whose production org is the log's creating org. The filtered data set goes to
 * MPSGetBrachingData for a group-to-work-center map. The map and the data set both feed
 * MPSBranchingCalculate, which builds a result map. MPSGenprocessData saves that map and appends
 * counts to the message returned to the caller.
 */
package kd.mmc.mps.calcnode;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MPSBranchingCalculateStep implements ICalcStep {

    /**
     * The step index is not used; the returned text is the log built while saving the results.
     */
    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        return mpsBranchingCalculate(env);
    }

    public String mpsBranchingCalculate(ExecutionEnv env) {
        // 日志
        StringBuilder message = new StringBuilder();
        // 1.获取单据数据
        String logEntityNumber = env.getLogEntityNumber();
        // The context id is used as the primary key of the run log, under whatever log entity the
        // environment names.
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), logEntityNumber);
        String planEntityNumber = runlog.getString("plangramentity");
        Object planId = runlog.get("plangram");
        // Both the entity name and the id of the plan program are taken from the run log, so the
        // log must have plangramentity and plangram filled.
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(planId, planEntityNumber);
        //2.获取数据
        MPSGetBusinessData mpsGetBusinessData = new MPSGetBusinessData();
        DataSet dataSet = mpsGetBusinessData.mpsGetBusinessData(plan);
        // A null data set stays null here, and MPSGetBrachingData then returns an empty map.
        DataSet filterDataSet = filterOrg(dataSet, runlog);
        //3.获取需要分线的数据
        MPSGetBrachingData mpsGetBrachingData = new MPSGetBrachingData();
        Map<Long, Long> groupToWorkcenter = mpsGetBrachingData.mpsGetBrachingData(plan, filterDataSet);
        //4.获取处理结果data
        MPSBranchingCalculate mpsBranchingCalculate = new MPSBranchingCalculate(env);
        Map<String, Object> mpsGenprocessMessage = mpsBranchingCalculate.getMpsGenprocessData(groupToWorkcenter, filterDataSet, plan, runlog);
        // 5.保存数据
        MPSGenprocessData mpsGenprocessData = new MPSGenprocessData();
        mpsGenprocessData.mpsGenprocessData(mpsGenprocessMessage, message);

        return message.toString();
    }

    /**
     * Builds a DataSet filter expression from the log's createorg id; for example, createorg 100
     * gives "production_org = 100".
     */
    private DataSet filterOrg(DataSet dataSet, DynamicObject runlog) {
        if (dataSet != null) {
            // 过滤拆分组织
            long createorg = runlog.getDynamicObject("createorg").getLong("id");
            StringBuilder sb = new StringBuilder();
            sb.append("production_org = ");
            sb.append(createorg);
            return dataSet.filter(sb.toString());
        }
        return null;
    }

}
