/*
 * Works out which work center each group should be branched to for a plan program. It reads the
 * program's work entries into a production-rule-to-work-center map and a work-center list, and
 * loads those rules limited to status C and enable 1. When no such rule is found, it throws a
 * business exception. A shared capacityData map is filled first by MPSInitOrderToGroup and then by
 * MPSScheduleUtils, and MPSGetCapacityData combines it with the rules and their capacity
 * definitions to give the result.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;

public class MPSGetBrachingData {

    /**
     * The program is reloaded under this entity by primary key, whatever entity it was first
     * loaded as.
     */
    private static final String PLANPROGRAM = "mps_proplanschdef";
    public Map<Long,Long> mpsGetBrachingData(DynamicObject planprogram, DataSet dataSet){
        DataSet dataSetcopy = null;
        Map<Long,Long> groupToWorkCenter = new HashMap(16);
        if (dataSet == null){
            return groupToWorkCenter;
        }
        // The copy is what gets passed on, so the caller's data set is still available for
        // MPSBranchingCalculate afterwards.
        dataSetcopy = dataSet.copy();
        // 获取分线的排产方案
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(planprogram.getPkValue(),PLANPROGRAM);
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.
                getDynamicObjectCollection("workentry");

        // 获取排产规则、工作中心
        Map<Long, Long> productionrulesAndWorkCenter = new HashMap(8);
        List<Long> workCenterIdList = new ArrayList(dynamicObjectCollection.size());
        for (DynamicObject workentryEntity : dynamicObjectCollection) {
            DynamicObject workcenter = workentryEntity.getDynamicObject("workcenter");
            long workcenterId = workcenter.getLong("id");
            DynamicObject productionrules = workentryEntity.getDynamicObject("productionrules");
            long productionrulesId = productionrules.getLong("id");
            // A rule listed twice keeps the last work center seen, while the work-center list
            // keeps every entry, duplicates included.
            productionrulesAndWorkCenter.put(productionrulesId,workcenterId);
            workCenterIdList.add(workcenterId);
        }
        // 获取排产规则
        Map<Object, DynamicObject> productionrulesMap = BusinessDataServiceHelper.loadFromCache(
                "mps_productionrules",
                new QFilter[]{new QFilter("id", "in", productionrulesAndWorkCenter.keySet()).and("status", "=", "C")
                        .and("enable", "=", "1")});
        if (productionrulesMap == null || productionrulesMap.size() == 0) {
            throw new KDBizException(
                    ResManager.loadKDString("找不到已审核及可用的分线排产规则。", "MPSGetBrachingData_2", "mmc-mrp-mservice-controlnode"));
        }

        Map<String, Object> capacityData = new HashMap(16);
        // 获取关联表信息
        // 获取非集约组和分组定义。
        MPSInitOrderToGroup mpsInitOrderToGroup = new MPSInitOrderToGroup();
        // Puts orderIdToGroupDefineIdMap into capacityData, which the next lines read, so this
        // call must come first.
        mpsInitOrderToGroup.getOrderToGroupDefine(dataSetcopy, capacityData, planprogram);

        // 获取集约组与分组定义关系
        Map<Long, Long> orderIdToGroupDefineIdMap = (Map) capacityData.get("orderIdToGroupDefineIdMap");
        DynamicObjectCollection intensiveColl = MPSScheduleUtils.queryIntensiveColl(orderIdToGroupDefineIdMap);
        MPSScheduleUtils.getGroupAndGroupDefineRelation(intensiveColl, capacityData);

        MPSGetCapacityData mpsGetCapacityData = new MPSGetCapacityData();
        // 工作中心
        capacityData.put("workCenterIdList",workCenterIdList);
        Map<Object, DynamicObject> capacityDefMap = mpsGetCapacityData.queryCapacityDef(productionrulesMap);
        // 获取需要分线数据，key 分组 val 工作中心
        return mpsGetCapacityData.getGroupToWorkCenter(productionrulesMap, capacityDefMap, capacityData);
    }

}
