/*
 * Builds demand order models from the order rows of every data model that the plan marks for
 * calculation. getInitReduOrder gathers the enabled model ids, then fetches and checks each
 * model's dataset and merges them into one by padding missing columns with nulls. The merged rows
 * then go three ways: into the work centre lookup per group, into the per-order detail maps that
 * MPSScheduleUtils turns into an order-to-group map, and into the model-building loop that keeps
 * only rows dated on a schedule day held in capacityData. getInitReduOrderByReport takes a dataset
 * and ready maps from its caller and builds models without that day filter. Every path keys an
 * order by its source entry id, or by its bill id when the entry id is absent, null or zero.
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.consts.schedule.SchedulePlanErrors;
import kd.mmc.mps.mservice.exception.PLSWarnException;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds no state besides the required field list, so a new instance per call, as the callers
 * create, is enough.
 */
public class MPSInitReduOrder {

    /**
     * 拉动的有效字段(不能为空)
     */
    List<String> mustInputFileds = Arrays.asList(new String[] {"configure", "materiel_code", "production_org",
            "sourcebillid", "plan_order_billno"});

    /**
     * 获取初始化需求订单
     * @param plan 计划
     * @return 需求订单
     */
    public List<ReduOrderModel> getInitReduOrder(DynamicObject plan, Map<String, Object> capacityData) {

        // 1.0 获取所有订单数据

        Set<Long> orderModelId = getOrderModelId(plan);
        // Null when no model is enabled, or when no fetched model yields rows. In that case no
        // grouping or model building runs and null is returned.
        DataSet orderDataset = getOrderDataset(orderModelId);
        List<ReduOrderModel> reduOrder = null;
        // 2.0 获取需求订单数据
        if(orderDataset != null){
            // 分组对应的工作中心
            MPSGetBrachingData mpsGetBrachingData = new MPSGetBrachingData();
            // This map is used later only as a fallback, for rows whose dataset has no workcenter
            // column.
            Map<Long, Long> groupToWorkcenter = mpsGetBrachingData.mpsGetBrachingData(plan, orderDataset);
            // 2.1 获取计划明细
            List<Map<String, Object>> scheduleOrderList = getsScheduleplanMessage(orderDataset.copy());
            // 2.2 获取分组
            Map<Long, Long> orderToMatType = new HashMap<>(scheduleOrderList.size());
            // Both collections are filled by getOrderToGroupMap, which writes into them as output
            // arguments.
            List<Long> moreGroupOrderId = new ArrayList<>(scheduleOrderList.size());
            // Schedule details are keyed by entry id, falling back to bill id, so orderToGroupMap
            // uses the same key, and getReduOrder looks it up by that key.
            Map<Long, Long> orderToGroupMap = MPSScheduleUtils.getOrderToGroupMap(scheduleOrderList,
                orderToMatType, false, moreGroupOrderId);
            // moreGroupOrderId is put into the shared capacityData map under this key, so steps
            // that run after this class can read it.
            capacityData.put("moreGroupOrderId_reduorder", moreGroupOrderId);
            // 3.0 获取需求订单Model
            reduOrder = this.getReduOrder(capacityData, orderToGroupMap, orderDataset, groupToWorkcenter);
        }
        return reduOrder;
    }

    /**
     * Unlike getInitReduOrder, this keeps every dated row, whatever the schedule days are, and
     * orderToGroupMap must map an order id straight to a group id. A null dataset gives null, not
     * an empty list.
     */
    public List<ReduOrderModel> getInitReduOrderByReport(DataSet orderDataset, Date beginDate, Date endDate,
        Map<Long, Long> groupToWorkcenter, Map<Long, Long> orderToGroupMap) {

        List<ReduOrderModel> reduOrder = null;
        // 2.0 获取需求订单数据
        if(orderDataset != null){
            reduOrder = this.getReduOrderByReport(orderDataset, beginDate, endDate, groupToWorkcenter, orderToGroupMap);
        }
        return reduOrder;
    }

    /**
     * 获取采集中所有的数据模型IDset
     * @param plan 计划
     * @return ModelIDSet
     */
    public    Set<Long> getOrderModelId(DynamicObject plan){
        // 1.0  获取采集器段
        DynamicObjectCollection orderEntryColl = plan.getDynamicObjectCollection("data_entryentity");
        Set<Long> idSet = new HashSet<>(orderEntryColl.size());
        // Only entries whose dataisincalculate is true and whose dataresourceconfig is set add an
        // id, and a missing flag counts as false. The ids go into a set, so two entries with the
        // same config fetch that model once.
        if (orderEntryColl != null && !orderEntryColl.isEmpty()) {
            for (DynamicObject order : orderEntryColl) {
                // 2.0  判断是否参与拉动
                boolean isCalculate = false;
                if (order.get("dataisincalculate") != null) {
                    isCalculate = order.getBoolean("dataisincalculate");
                }
                // 3.0  参与运算将Model的Id放入到idSet中
                if (isCalculate && order.get("dataresourceconfig") != null) {
                    // The id is read from the dataresourceconfig_id field, not from the referenced
                    // object.
                    idSet.add(order.getLong("dataresourceconfig_id"));
                }
            }
        }
        return idSet;
    }

    /**
     * ModelIDSet转数据集
     * @param modelIds modelIds
     * @return 数据集
     */
    public    DataSet getOrderDataset(Set<Long> modelIds){
        // 1.0   获取每个采集中的计划订单数据
        DataSet dataSet = null;
        // The first non-empty dataset becomes the base, and each later one is aligned and unioned
        // onto it. For example, a base with fields a,b and a new set with b,c first get c and a
        // added as null fields, then both are projected to the same a,b,c list, so the union lines
        // its columns up.
        DataFetcher dataFetcher = new DataFetcher();
        for (Long modelId : modelIds) {
            // 2.0    构造每个Model的数据集
            DataSet dsItem = dataFetcher.getDataSet(modelId);
            // An empty or null dataset is skipped, and the later models are still merged.
            if (dsItem != null && !dsItem.isEmpty()){
                // 2.1 字段检查
                List<String> metas = Arrays.asList(dsItem.getRowMeta().getFieldNames());
                // Each model must carry all five required fields. The first model that lacks any
                // of them aborts the whole fetch with a warning that lists the fields joined by
                // commas, even if earlier models merged fine.
                if(!metas.containsAll(mustInputFileds)){
                    throw new PLSWarnException(SchedulePlanErrors.fieldMustInputError(),
                        new Object[] {StringUtils.join(mustInputFileds, ",")});
                }

                // 3.0 数据合并
                if (dataSet == null) {
                    dataSet = dsItem;
                    // There is nothing yet to align with, so the first valid dataset is taken as
                    // it is.
                    continue;
                }
                //补所有字段，进行union all
                RowMeta leftRowMeta = dataSet.getRowMeta();
                RowMeta rightRowMeta = dsItem.getRowMeta();
                Field[] leftFields = leftRowMeta.getFields();
                Field[] rightFields = rightRowMeta.getFields();
                Set<String> allFieldName = new HashSet<>(16);
                Set<String> leftName = new HashSet<>(16);
                Set<String> rightName = new HashSet<>(16);
                for(Field leftField : leftFields){
                    allFieldName.add(leftField.getName());
                    leftName.add(leftField.getName());
                }
                for(Field rightField : rightFields){
                    allFieldName.add(rightField.getName());
                    rightName.add(rightField.getName());
                }
                for(String fieldName : allFieldName){
                    if (!leftName.contains(fieldName)) {
                        dataSet = dataSet.addNullField(fieldName);
                    }
                    if (!rightName.contains(fieldName)) {
                        dsItem = dsItem.addNullField(fieldName);
                    }
                }
                // Both projections use the same unchanged set, so the two arrays have the same
                // field order, which the union needs.
                dataSet = dataSet.select(allFieldName.toArray(new String[0]));
                dsItem = dsItem.select(allFieldName.toArray(new String[0]));
                dataSet = dataSet.union(dsItem);
            }else {
                continue;
            }
        }
        return dataSet;
    }

    /**
     *
     * 构造需求订单
     * @param dataSet 数据集
     * @param beginDate 计划开始日期
     * @param endDate   计划结束日期
     * @return 需求订单list
     */
    private List<ReduOrderModel> getReduOrderByReport(DataSet dataSet, Date beginDate, Date endDate,
        Map<Long, Long> groupToWorkcenter, Map<Long, Long> orderIdToGroupDefindIdMap) {

        List<ReduOrderModel> reduOrderModelList = new ArrayList<>(8);
        List<String> metas = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        // Each row is read once, because hasNext and next move through the dataset, and a row
        // without pls_date is dropped.
        while (dataSet.hasNext()) {
            Row schedulePlanDyn = dataSet.next();
            Date pls_date = schedulePlanDyn.getDate("pls_date");
            if (pls_date != null){
                pls_date = MPSScheduleUtils.getNewDate(pls_date);
            }
            if (pls_date == null) {
                continue;
            }

            // 订单相关数据
            Map<String, Object> mapEntry = new HashMap<>(8);
            // Each key is filled only when its source column exists. Several keys are renamed:
            // scheduleqty comes from plsqty, requiredate from pls_date, org from production_org
            // and workcentre from workcenter.
            putMessageToMapEntry("sourcebillid", "sourcebillid",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("plan_order_billno", "plan_order_billno",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("sourceentryid", "sourceentryid",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("billtype", "billtype",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("materiel_code", "materiel_code",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("unit", "unit",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("configure", "configure",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("tracknumber", "tracknumber",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("production_org", "production_org",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("scheduleqty", "plsqty",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("requiredate", "pls_date",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("org", "production_org",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("workcentre", "workcenter",
                schedulePlanDyn, metas, mapEntry);

            // 取分录ID，为空时取单据ID
            Long sourceentryid;
            // For example, sourceentryid 0 with sourcebillid 1001 gives order id 1001. This must
            // match the key used when the order-to-group map was built, or every lookup falls back
            // to group 0.
            if (metas.contains("sourceentryid")) {
                sourceentryid = schedulePlanDyn.getLong("sourceentryid");
                if (sourceentryid == null || sourceentryid == 0L) {
                    sourceentryid = schedulePlanDyn.getLong("sourcebillid");
                }
            }else {
                sourceentryid = schedulePlanDyn.getLong("sourcebillid");
            }
            // This map is keyed like the order id above, the entry id or else the bill id. A
            // missing entry maps to group 0.
            Long groupId = orderIdToGroupDefindIdMap.get(sourceentryid);
            if (groupId == null){
                groupId = 0L;
            }

            //生成款需求订单ReduOrderModel
            ReduOrderModel reduOrderModel = new ReduOrderModel();
            // No group id is set on this model. Here groupId serves only to find the work centre.
            reduOrderModel.setOrderId(sourceentryid);
            BigDecimal plsqty = BigDecimal.ZERO;
            if (metas.contains("plsqty")){
                plsqty = schedulePlanDyn.getBigDecimal("plsqty");
            }
            Long workcenterId = 0L;
            // If the workcenter column exists, its value wins even when that value is null. That
            // case ends as 0, and the group lookup is not tried.
            if (metas.contains("workcenter")) {
                workcenterId = schedulePlanDyn.getLong("workcenter");
            } else {
                workcenterId = groupToWorkcenter.get(groupId);
            }
            if(workcenterId == null){
                workcenterId = 0L;
            }
            reduOrderModel.setWorkCenterId(workcenterId);
            reduOrderModel.setOrderNum(plsqty);
            // The model gets the raw pls_date, not the normalized value that was used to drop
            // undated rows.
            Date plsdate = null;
            if(metas.contains("pls_date")){
                plsdate = schedulePlanDyn.getDate("pls_date");
            }
            reduOrderModel.setDate(plsdate);
            reduOrderModel.setOrderMessge(mapEntry);
            reduOrderModelList.add(reduOrderModel);
        }
        return reduOrderModelList;
    }

    /**
     *
     * 构造需求订单
     * @param dataSet 数据集
     * @return 需求订单list
     */
    private List<ReduOrderModel> getReduOrder(Map<String, Object> capacityData,
        Map<Long, Long> orderIdToGroupDefindIdMap, DataSet dataSet, Map<Long, Long> groupToWorkcenter) {
        List<ReduOrderModel> reduOrderModelList = new ArrayList<>(8);
        // Both capacityData entries must be present once any row is processed, or contains and get
        // throw a NullPointerException. The casts are unchecked.
        List<Long> scheduleDay = (List<Long>)capacityData.get("planDateList_long");
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>)capacityData.get("groupDefineToGroupMap");
        List<String> metas = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        while (dataSet.hasNext()) {
            Row schedulePlanDyn = dataSet.next();
            Date pls_date = schedulePlanDyn.getDate("pls_date");
            if(pls_date != null){
                pls_date = MPSScheduleUtils.getNewDate(pls_date);
            }
            // The normalized date's epoch millis must equal one of the Long values in
            // planDateList_long. Rows on any other day are dropped here and never become models.
            if (pls_date == null || !scheduleDay.contains(pls_date.getTime())) {
                continue;
            }

            // 订单相关数据
            Map<String, Object> mapEntry = new HashMap<>(8);
            putMessageToMapEntry("sourcebillid", "sourcebillid",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("plan_order_billno", "plan_order_billno",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("sourceentryid", "sourceentryid",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("billtype", "billtype",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("materiel_code", "materiel_code",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("unit", "unit",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("configure", "configure",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("tracknumber", "tracknumber",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("production_org", "production_org",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("scheduleqty", "plsqty",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("requiredate", "pls_date",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("org", "production_org",
                schedulePlanDyn, metas, mapEntry);
            putMessageToMapEntry("workcentre", "workcenter",
                schedulePlanDyn, metas, mapEntry);

            // 取分录ID，为空时取单据ID
            Long sourceentryid;
            if (metas.contains("sourceentryid")) {
                sourceentryid = schedulePlanDyn.getLong("sourceentryid");
                if (sourceentryid == null || sourceentryid == 0L) {
                    sourceentryid = schedulePlanDyn.getLong("sourcebillid");
                }
            }else {
                sourceentryid = schedulePlanDyn.getLong("sourcebillid");
            }
            // The key is the order id above, the entry id or else the bill id, as the map is
            // keyed. groupDefindeId can be null and is stored as is.
            Long groupDefindeId = orderIdToGroupDefindIdMap.get(sourceentryid);
            // The group is found in two steps, from order id to group definition id and then to
            // group id. When no group is found, groupId becomes 0, while the group definition id
            // is stored even if it is null.
            Long groupId = groupDefineToGroupMap.get(groupDefindeId);
            if (groupId == null){
                groupId = 0L;
            }

            //生成款需求订单ReduOrderModel
            ReduOrderModel reduOrderModel = new ReduOrderModel();
            reduOrderModel.setOrderId(sourceentryid);
            reduOrderModel.setGroupId(groupId);
            reduOrderModel.setGroupDefindId(groupDefindeId);
            BigDecimal plsqty = BigDecimal.ZERO;
            if (metas.contains("plsqty")){
                plsqty = schedulePlanDyn.getBigDecimal("plsqty");
            }
            reduOrderModel.setOrderNum(plsqty);
            // The rule matches getReduOrderByReport. A present workcenter column is used even if
            // its value is null, which then ends as 0, and only a missing column falls back to the
            // group's work centre.
            Long workcenterId = 0L;
            if (metas.contains("workcenter")) {
                workcenterId = schedulePlanDyn.getLong("workcenter");
            } else {
                workcenterId = groupToWorkcenter.get(groupId);
            }
            if(workcenterId == null){
                workcenterId = 0L;
            }
            reduOrderModel.setWorkCenterId(workcenterId);
            Date plsdate = null;
            if(metas.contains("pls_date")){
                plsdate = schedulePlanDyn.getDate("pls_date");
            }
            // As in the report path, the date is the raw pls_date, not the normalized value used
            // for the schedule-day check.
            reduOrderModel.setDate(plsdate);
            reduOrderModel.setOrderMessge(mapEntry);
            reduOrderModelList.add(reduOrderModel);
        }
        return reduOrderModelList;
    }

    /**
     * A missing column leaves the key out of the map, while a present column whose value is null
     * stores null. Consumers must handle both cases.
     */
    private void putMessageToMapEntry(String key, String valueKey, Row schedulePlanDyn,
        List<String> metas, Map<String, Object> mapEntry) {
        if(metas.contains(valueKey)){
            mapEntry.put(key, schedulePlanDyn.get(valueKey));
        }
    }

    /**
     * 获取需求订单计划明细。
     */
    public List<Map<String, Object>> getsScheduleplanMessage(DataSet dataSet){
        // This drains the dataset passed in, which is why getInitReduOrder passes a copy and keeps
        // the original for building models. The fields are read without checking metas because
        // getOrderDataset has already required all of them.
        List<Map<String, Object>> scheduleOrderList = new ArrayList<>(8);
        List<String> metas = Arrays.asList(dataSet.getRowMeta().getFieldNames());
        while (dataSet.hasNext()) {
            Row next = dataSet.next();
            Map<String, Object> orderMessage = new HashMap<>(8);
            Long sourceentryid;
            if (metas.contains("sourceentryid")) {
                sourceentryid = next.getLong("sourceentryid");
                if (sourceentryid == null || sourceentryid == 0L) {
                    sourceentryid = next.getLong("sourcebillid");
                }
            }else {
                sourceentryid = next.getLong("sourcebillid");
            }
            // Under the key sourcebillid, this stores the resolved order id, which is the entry id
            // when one exists. This keeps the order-to-group map keyed the same way as the lookups
            // in getReduOrder.
            orderMessage.put("sourcebillid", sourceentryid);//取分录Id
            //子编码条件过滤和分组根据物料归类
            orderMessage.put("materiel_code", next.getLong("materiel_code"));
            //规格型号
            orderMessage.put("configure", next.getLong("configure"));
            //生产组织
            orderMessage.put("production_org", next.getLong("production_org"));
            //订单编号
            orderMessage.put("plan_order_billno", next.getString("plan_order_billno"));
            scheduleOrderList.add(orderMessage);
        }
        return scheduleOrderList;
    }
}
