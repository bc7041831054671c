/*
 * Runs one pull-plan calculation step. It loads the run log and the plan the log names, fetches
 * order data and keeps only the rows of the log's creating org. It then runs group assignment,
 * schedule-day parsing, capacity loading, demand order building, dimension matching and
 * scheduling, in that order. These stages pass their results through one capacityData map, so each
 * one depends on what the earlier ones wrote. Finally it writes calcCount into the run log entry
 * for this step and returns the scheduling messages.
 */
package kd.mmc.mps.calcnode;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.model.MPSPlanProgramModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 拉动计划
 */
public class MPSOrderScheduPlanStep implements ICalcStep {

    private DynamicObject plan;
    private ExecutionEnv env;
    private DynamicObject runlog;
    /**
     * Written into the step's run log entry by logCount.
     */
    private int calcCount = 0;

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // All DataSet work runs inside this Algo context, which is closed when doExecute returns
        // or throws. The catch block only rethrows.
        try (AlgoContext algoContext = Algo.newContext()) {
            return doExecute(env, stepIdx);
        } catch (Exception e) {
            throw e;
        }
    }

    private String doExecute(ExecutionEnv executionEnv, int stepIdx){
        StringBuilder message = new StringBuilder();

        //1 获取计划环境参数
        env=executionEnv;
        String logEntityNumber = env.getLogEntityNumber();
        runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(),logEntityNumber);

        //2 获取计划实体
        String planEntityNumber = runlog.getString("plangramentity");
        Object planId = runlog.get("plangram");
        plan = BusinessDataServiceHelper.loadSingle(planId, planEntityNumber);

        // 初始化数据，用于存储拉动计划过程中的所有类解耦交互的数据信息
        Map<String, Object> capacityData = new HashMap<>(8);

        // 3.0计划程序数据获取
        MPSGetOrderData mpsGetOrderData = new MPSGetOrderData();
        MPSPlanProgramModel mpsPlanProgramModel = mpsGetOrderData.getPlanProgramModel(env);
        DataSet orderData = mpsGetOrderData.getOrderData(plan, mpsPlanProgramModel);
        // If the fetched order data is null, filterOrg returns null, and later stages get null.
        DataSet dataSet = filterOrg(orderData, runlog);

        // 4.0将订单转入分组，初始化分组编码与分组对应的开始日期
        MPSInitOrderToGroup mpsInitOrderToGroup = new MPSInitOrderToGroup();
        mpsInitOrderToGroup.getOrderToGroupDefine(dataSet, capacityData, plan);
        mpsInitOrderToGroup.getGroupIdToBeginDay(mpsPlanProgramModel, capacityData);

        // 5.0解析产能日
        MPSGetScheduleDay mpsGetScheduleDay = new MPSGetScheduleDay();
        mpsGetScheduleDay.getScheduleDay(mpsPlanProgramModel, plan, capacityData);

        // 6.0获取产能数据
        MPSGetCapacityData mpsGetCapacityData = new MPSGetCapacityData();
        mpsGetCapacityData.getCapacityData(mpsPlanProgramModel, plan, capacityData, runlog);

        // 7.0构造需求订单
        MPSInitReduOrder mpsInitReduOrder = new MPSInitReduOrder();
        // This reads planDateList_long and groupDefineToGroupMap from capacityData, so it has to
        // run after the stages that fill that map. It may return null, and that null is passed on
        // to matching and scheduling.
        List<ReduOrderModel> initReduOrder = mpsInitReduOrder.getInitReduOrder(plan, capacityData);

        // 7.1 维度匹配
        MpsMatchDimension mpsMatchDimension = new MpsMatchDimension();
        mpsMatchDimension.getDimension(initReduOrder, capacityData, plan);

        // 8.0排程
        MPSOrderScheduPlan mpsOrderScheduPlan = new MPSOrderScheduPlan(env);
        // 执行情况写入message返回
        mpsOrderScheduPlan.saveOrderScheduPlan(plan, initReduOrder, capacityData, message);
        logCount(stepIdx,logEntityNumber);
        return message.toString();
    }

    private DataSet filterOrg(DataSet dataSet, DynamicObject runlog) {
        // 只保留运行日志创建组织的订单
        long createorg = runlog.getDynamicObject("createorg").getLong("id");
        // For example, a creating org with id 100 gives the filter expression "production_org =
        // 100".
        StringBuilder sb = new StringBuilder("production_org = ");
        sb.append(createorg);
        if (dataSet != null) {
            return dataSet.filter(sb.toString());
        } else {
            return null;
        }
    }

    private void logCount(int stepIdx, String logEntityNumber){
        // Reloads the log instead of reusing the copy loaded in doExecute. Only the first entry
        // whose entrystepseq equals the step index as text is set, so step 3 matches "3". When no
        // entry matches, nothing is saved.
        runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), logEntityNumber);
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream().filter(o -> String.valueOf(stepIdx).equals(o.getString("entrystepseq"))).collect(Collectors.toList());
        if (list.size() > 0){
            list.get(0).set("entryprocessdata", calcCount);

            SaveServiceHelper.update(runlog);
        }
    }
}
