/*
 * Builds the capacity data that master production scheduling works from, using a plan program: its
 * work centers, their production rules and capacity definitions, mutual exclusion rules and group
 * change rules. getCapacityData runs the steps in a fixed order. Each step reads its inputs from
 * the shared capacityMessage map and writes its results back under string keys, so a step that
 * reads a key must run after the step that writes it. Rules of production type "A" are spread day
 * by day over each capacity definition's date ranges into per-work-center, per-group daily
 * capacities and upper limits, computed by getCapacity; rules of other types take group capacities
 * directly from the definition rows. Each group's work centers are then ranked by ratio or by plan
 * order, and a group reached under more than one production type stops the run with a business
 * exception.
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mmc.mps.common.model.CapacityRateModel;
import kd.mmc.mps.common.model.MPSPlanProgramModel;
import kd.mmc.mps.common.model.MPSPlanProgramWorkCenterModel;
import kd.mmc.mps.common.model.MutexModel;
import kd.mmc.mps.common.model.ProductionrulesModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.consts.schedule.SchedulePlanErrors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Holds no state besides the concatStr separator; results travel through return values and through
 * the capacityMessage map the caller passes in.
 */
public class MPSGetCapacityData {
    private static final Log logger = LogFactory.getLog(MPSGetCapacityData.class);

    /**
     * Separator for composite keys of the form workCenterId + "." + groupId, e.g. work center 100
     * and group 7 give "100.7". These keys are the outer keys of groupIdDateCapacityMap,
     * workCenterGroupIdToUpCapacityMap and groupIdToRatioMap, and getParentUpCatatity and both
     * sorting blocks rebuild them the same way, so a change here changes every lookup together.
     */
    String concatStr = ".";

    /**
     * @description
     *          获取产能
     * @param mpsPlanProgramModel
     * @param planprogram
     * @param capacityMessage
     *          groupDefineToGroupMap
     */
    public void getCapacityData(MPSPlanProgramModel mpsPlanProgramModel, DynamicObject planprogram, Map<String, Object> capacityMessage, DynamicObject runlog){

        // Unchecked cast: capacityMessage must already hold a Map<Long, Long> under this key. The
        // intensive collection queried from it is passed on to getCapacityMessage, which uses its
        // rows to name failing groups.
        Map<Long, Long> orderIdToGroupDefineIdMap = (Map<Long, Long>)capacityMessage.get("orderIdToGroupDefineIdMap");
        DynamicObjectCollection intensiveColl = MPSScheduleUtils.queryIntensiveColl(orderIdToGroupDefineIdMap);
        // getMutexMessage later reads "groupToGroupDefineMap" and getCapacityMessage reads
        // "groupDefineToGroupMap" from capacityMessage; this helper receives capacityMessage and
        // runs ahead of both.
        MPSScheduleUtils.getGroupAndGroupDefineRelation(intensiveColl, capacityMessage);

        //取方案中的工作中心
        getWorkCenterByProplanschde(mpsPlanProgramModel, capacityMessage);
        //取互斥的组
        getMutexMessage(capacityMessage, runlog);
        //参数改变表中的可以改变的组
        getChangeMessage(planprogram, capacityMessage);

        //取工作中心对应的产能规则
        Map<Long, Long> workCenterToRuleMap = getWorkCenterToProductionruleByProplanschde(planprogram);
        //根据产能规则id取产能规则
        Map<Object, DynamicObject> productionRules = queryProductionrules(workCenterToRuleMap);
        //根据产能规则取产能定义
        Map<Object, DynamicObject> capacityDefMap = queryCapacityDef(productionRules);
        // Runs last because it needs "workCenterIdList" from the first step and the rules and
        // definitions loaded just above; it does not read the mutex or change results written in
        // between.
        getCapacityMessage(productionRules, capacityDefMap, intensiveColl, capacityMessage);
    }

    /**
     * Turns the loaded production rules and capacity definitions into the maps the scheduler
     * reads, and publishes them into capacityMessage only at the very end. Each rule is handled by
     * its production type. "A" rules are expanded day by day over their definition's date ranges.
     * Other types register their groups and copy per-group capacities from the definition rows.
     * Afterwards each group's work centers are sorted, and groups with more than one type are
     * reported by number through a KDBizException.
     */
    public void getCapacityMessage(Map<Object, DynamicObject> productionRules, Map<Object, DynamicObject> capacityDefMap, DynamicObjectCollection intensiveColl, Map<String, Object> capacityMessage){

        // Plan order of the work centers, used at the end to sort the work centers of groups whose
        // type is not "A".
        List<Long> workCenterIdList = (List<Long>)capacityMessage.get("workCenterIdList");
        // Only the values, which are group ids, are consulted here; they decide which groups the
        // filters below keep.
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>)capacityMessage.get("groupDefineToGroupMap");
        //组id对应的工作中心id
        Map<Long, List<Long>> groupIdToWorkCentersMap = new HashMap<>(8);
        //组id对应的生产类型
        Map<Long, Set<String>> groupIdToPlanTypesMap = new HashMap<>(8);
        //子项剩余产能
        Map<Long, List<CapacityRateModel>> capacityRateMap = new HashMap<>(8);
        //可重排工作中心及组
        Map<Long, List<Long>> surplusCapacityMap = new HashMap<>(8);
        //工作中心组的期间总量
        Map<Long, Map<String, BigDecimal>> groupIdTotalCapacityMap = new HashMap<>(8);
        //工作中心组每天的产能
        Map<String, Map<String, BigDecimal>> groupIdDateCapacityMap = new HashMap<>(8);
        //工作中心组的最大产能
        Map<String, Map<String, BigDecimal>> workCenterGroupIdToUpCapacityMap = new HashMap<>(8);
        //工作中心组优先级或比例工作量
        Map<String, BigDecimal> groupIdToRatioMap = new HashMap<>(16);
        //工作中心生产规则的组
        Map<Long, List<ProductionrulesModel>> produceMessage = new HashMap<>(8);
        // Rules arrive keyed by primary key from loadFromCache, so they are processed in that
        // map's iteration order, not in plan order. queryCapacityDef has already thrown if the
        // number of loaded definitions differs from the number of distinct ids, so each rule is
        // expected to find its definition.
        for(Map.Entry<Object, DynamicObject> productionRuleDynEntry : productionRules.entrySet()){
            DynamicObject productionRuleDyn = productionRuleDynEntry.getValue();
            //工作中心id
            long workCenterId = productionRuleDyn.getLong("workcenter.id");
            //生产类型
            String productionType = productionRuleDyn.getString("productiontype");
            //产能定义id
            long capacityId = productionRuleDyn.getLong("capacitydefinition.id");
            //产能定义
            DynamicObject capacityDef = capacityDefMap.get(capacityId);
            //日期转换格式
            SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd");
            //时间段对应的产能
            Map<String, BigDecimal> dateAndCapacity = new HashMap<>(8);
            //优先级生产
            if (StringUtils.equals("A", productionType)) {
                //获取剩余产能
                DynamicObjectCollection rEntryEntity = productionRuleDyn.getDynamicObjectCollection("r_entryentity");
                // Keeps the r_entryentity rows whose group is among the values of
                // groupDefineToGroupMap; containsValue-style checks on the values view scan all
                // values for every row.
                List<DynamicObject> surplusCapacityCollect = rEntryEntity.stream().filter(x -> groupDefineToGroupMap.values().contains(x.getLong("r_group.id"))).collect(Collectors.toList());
                if (!CollectionUtils.isEmpty(surplusCapacityCollect)) {
                    // Sorted by r_priority descending (o2 minus o1), e.g. priorities 1, 5 and 3
                    // order their groups 5, 3, 1. The ordered group ids become this work center's
                    // entry in surplusCapacityMap.
                    List<Long> surplusCapacityList = surplusCapacityCollect.stream().sorted(
                            (o1, o2) -> o2.getInt("r_priority") - o1.getInt("r_priority")).map(x -> x.getLong("r_group.id")).collect(Collectors.toList());
                    surplusCapacityMap.put(workCenterId, surplusCapacityList);
                }
                //获取每个工作中心的比例
                getProduceMessage(productionRuleDyn, workCenterId, produceMessage);
                // Each capacity definition row carries a date range and one maximum for the whole
                // work center; a row missing either date adds nothing.
                DynamicObjectCollection entryentitys = capacityDef.getDynamicObjectCollection("entryentity");
                for(DynamicObject capacityEntity : entryentitys){
                    //日期产能
                    int maxCapacity = capacityEntity.getInt("maxcapacity");
                    // Built from the int's string form, so the BigDecimal has scale 0.
                    BigDecimal maxCapacity_big = new BigDecimal(Integer.toString(maxCapacity));
                    Date startDate = capacityEntity.getDate("startdate");
                    Date endDate = capacityEntity.getDate("enddate");
                    //获取所有生效日期
                    if(startDate != null  && endDate != null){
                        Date tempDate = startDate;
                        // Inclusive loop that runs while tempDate is on or before endDate, so a
                        // range from the 1st to the 3rd gives three days, and a start after the
                        // end gives none.
                        while(!endDate.before(tempDate)){
                            // Keys are yyyy-MM-dd text, so the time of day is dropped and rows for
                            // the same calendar day share a key; when definition rows overlap, the
                            // row processed later sets that day's total.
                            String format_date = si.format(tempDate);
                            dateAndCapacity.put(format_date, maxCapacity_big);
                            // The rule's e_entryentity and r_entryentity rows are re-read and
                            // re-applied on every day of every definition row. Per-day maps
                            // therefore gain one entry per day, while per-key values such as
                            // ratios are rewritten with the same numbers.
                            DynamicObjectCollection entryEntity = productionRuleDyn.getDynamicObjectCollection("e_entryentity");
                            //生产组
                            logger.info("entityDyn："+entryEntity.size());
                            for (DynamicObject entityDyn : entryEntity) {
                                long groupId = entityDyn.getLong("e_group.id");
                                int ratio = entityDyn.getInt("e_ratio");
                                String type = entityDyn.getString("e_type");
                                int max = entityDyn.getInt("e_max");

                                BigDecimal groupCapacity = BigDecimal.ZERO;
                                boolean entryHasGroup = false;
                                //组对应的工作日期最大产能
                                String unionKey = workCenterId + concatStr + groupId;
                                // The parent group is handled before its sub-groups within the
                                // same day, so getParentUpCatatity can find the parent's limit for
                                // that day.
                                Map<String, BigDecimal> dateAndGroupUpCapatity = workCenterGroupIdToUpCapacityMap.get(unionKey);
                                if (dateAndGroupUpCapatity == null) {
                                    dateAndGroupUpCapatity = new HashMap<>(8);
                                }
                                // Top-level groups round up. getCapacity also writes this day's
                                // upper limit into dateAndGroupUpCapatity, null when e_max is 0,
                                // and that map is then stored back under the same key. Example for
                                // type "A": 105 per day at ratio 30 gives 31.5, rounded up to 32,
                                // and an e_max of 20 lowers the result to 20.
                                groupCapacity = getCapacity(new BigDecimal(Integer.toString(maxCapacity)), ratio, type, max, RoundingMode.UP,dateAndGroupUpCapatity, format_date);
                                workCenterGroupIdToUpCapacityMap.put(unionKey, dateAndGroupUpCapatity);
                                //组对应的每天的产能
                                Map<String, BigDecimal> dateAndGroupCapatity = groupIdDateCapacityMap.get(unionKey);
                                if (dateAndGroupCapatity == null) {
                                    dateAndGroupCapatity = new HashMap<>(8);
                                }
                                // The group's capacity for the day; the day's upper limit is kept
                                // separately in workCenterGroupIdToUpCapacityMap.
                                dateAndGroupCapatity.put(format_date, groupCapacity);
                                groupIdDateCapacityMap.put(unionKey, dateAndGroupCapatity);
                                //数字比例和优先级
                                logger.info("unionKey："+groupId+":"+groupCapacity+":"+ratio);
                                // Top-level rows store their ratio. Priority rows further down
                                // only fill keys that are still missing, so a group listed in both
                                // keeps this ratio.
                                groupIdToRatioMap.put(unionKey, new BigDecimal(Integer.toString(ratio)));
                                // Recording the type for each group lets the check after the loop
                                // detect a group reached by rules of different types.
                                addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                                addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                                // Set before the sub-group loop, so the capacityRateMap step
                                // inside that loop runs for every sub-group row.
                                entryHasGroup = true;
                                //分组生产
                                DynamicObjectCollection subEntryEntity = entityDyn.getDynamicObjectCollection("subentryentity");
                                for (DynamicObject subEntityDyn : subEntryEntity) {
                                    long subGroupId = subEntityDyn.getLong("s_group.id");
                                    //组对应的每天的产能
                                    unionKey = workCenterId + concatStr + subGroupId;
                                    // unionKey now refers to the sub-group; the parent's key is
                                    // rebuilt inside getParentUpCatatity.
                                    addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, subGroupId);
                                    addGroupPlanType(groupIdToPlanTypesMap, productionType, subGroupId);
                                    int subRatio = subEntityDyn.getInt("s_ratio");
                                    String constraintType = subEntityDyn.getString("s_constrainttype");
                                    String subType = subEntityDyn.getString("s_type");
                                    int subMax = subEntityDyn.getInt("s_max");
                                    Map<String, BigDecimal> dateAndGroupUpCapatity_child = workCenterGroupIdToUpCapacityMap.get(unionKey);
                                    if (dateAndGroupUpCapatity_child == null) {
                                        dateAndGroupUpCapatity_child = new HashMap<>(8);
                                    }
                                    BigDecimal capacity;
                                    //最大和最小值计算
                                    if (StringUtils.equals("A", constraintType)) {
                                        // Constraint type "A": the share comes from the work
                                        // center's full day capacity, rounded down. The stored
                                        // ratio is scaled by the parent's, e.g. parent ratio 40
                                        // and sub ratio 50 give 40 × 50 / 100 = 20.
                                        capacity = getCapacity(new BigDecimal(Integer.toString(maxCapacity)), subRatio, subType, subMax, RoundingMode.DOWN, dateAndGroupUpCapatity_child, format_date);
                                        groupIdToRatioMap.put(unionKey, new BigDecimal(Integer.toString(ratio)).multiply(new BigDecimal(Integer.toString(subRatio))).divide(new BigDecimal("100")));
                                    } else {
                                        // Other constraint types split the parent's capacity
                                        // computed above. For example, a parent capacity of 32 at
                                        // sub ratio 33 with s_max 0 gives 10.56, rounded down to
                                        // 10. The sub ratio is stored unscaled.
                                        capacity = getCapacity(groupCapacity, subRatio, subType, subMax, RoundingMode.DOWN, dateAndGroupUpCapatity_child, format_date);
                                        groupIdToRatioMap.put(unionKey, new BigDecimal(Integer.toString(subRatio)));
                                    }
                                    // Lowers the sub-group's upper limit for this day to the
                                    // parent's when the parent's is smaller; nothing changes when
                                    // either limit is null.
                                    getParentUpCatatity(dateAndGroupUpCapatity_child, format_date, groupId, workCenterId, workCenterGroupIdToUpCapacityMap);
                                    workCenterGroupIdToUpCapacityMap.put(unionKey, dateAndGroupUpCapatity_child);
                                    //组对应的每天的产能
                                    Map<String, BigDecimal> dateAndGroupCapatity_child = groupIdDateCapacityMap.get(unionKey);
                                    if (dateAndGroupCapatity_child == null) {
                                        dateAndGroupCapatity_child = new HashMap<>(8);
                                    }
                                    dateAndGroupCapatity_child.put(format_date, capacity);
                                    groupIdDateCapacityMap.put(unionKey, dateAndGroupCapatity_child);
                                    //子项的剩余产能
                                    if (entryHasGroup) {
                                        // Appends one model per sub-group row on each day
                                        // iterated, holding the parent id, the sub-group id and
                                        // the sub ratio as a fraction, e.g. 25 becomes 0.25.
                                        List<CapacityRateModel> capacityRateModels = capacityRateMap.computeIfAbsent(workCenterId, k -> new ArrayList<>(10));
                                        CapacityRateModel capacityRateModel = new CapacityRateModel(groupId, subGroupId, new BigDecimal(Integer.toString(subRatio)).divide(new BigDecimal("100")));
                                        capacityRateModels.add(capacityRateModel);
                                    }
                                }
                            }
                            // Priority rows add any group that has no ratio yet, using r_priority
                            // as its ratio value so it can be sorted with the rest at the end.
                            // Unlike the surplus filter above, these rows are not checked against
                            // groupDefineToGroupMap.
                            DynamicObjectCollection r_entryentity = productionRuleDyn.getDynamicObjectCollection("r_entryentity");
                            //生产组
                            for(DynamicObject entityDyn : r_entryentity){
                                long groupId = entityDyn.getLong("r_group.id");
                                int priorit = entityDyn.getInt("r_priority");
                                //数字比例和优先级
                                String unionKey = workCenterId + concatStr + groupId;
                                if (!groupIdToRatioMap.containsKey(unionKey)) {
                                    groupIdToRatioMap.put(unionKey, new BigDecimal(priorit));
                                    addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                                    addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                                }
                            }
                            // DateUtils.addDays returns a new Date, leaving startDate and the
                            // definition row unchanged.
                            tempDate = DateUtils.addDays(tempDate, 1);
                        }
                    }
                }
                //工作中心组的期间总量
                groupIdTotalCapacityMap.put(workCenterId, dateAndCapacity);
            }else{
                // This rule's own e_entryentity groups are registered under its work center and
                // type, with ratio 0.
                DynamicObjectCollection e_entryentity = productionRuleDyn.getDynamicObjectCollection("e_entryentity");
                for (DynamicObject entityDyn : e_entryentity) {
                    long groupId = entityDyn.getLong("e_group.id");
                    //数字比例和优先级
                    String unionKey = workCenterId + concatStr + groupId;
                    // Only groups among the values of groupDefineToGroupMap are registered here;
                    // the zero ratio gives each of them a key for the sorting step.
                    if (groupDefineToGroupMap.containsValue(groupId)) {
                        addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                        addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                        groupIdToRatioMap.put(unionKey, BigDecimal.ZERO);
                    }
                }
                // Priority rows then add any group still lacking a key, as in the "A" branch; a
                // group registered just above keeps ratio 0.
                DynamicObjectCollection r_entryentity = productionRuleDyn.getDynamicObjectCollection("r_entryentity");
                for(DynamicObject entityDyn : r_entryentity){
                    long groupId = entityDyn.getLong("r_group.id");
                    int priorit = entityDyn.getInt("r_priority");
                    //数字比例和优先级
                    String unionKey = workCenterId + concatStr + groupId;
                    if (!groupIdToRatioMap.containsKey(unionKey)) {
                        groupIdToRatioMap.put(unionKey, new BigDecimal(priorit));
                        addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                        addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                    }
                }
                // For non-"A" rules each capacity row names its own group. Rows for groups outside
                // groupDefineToGroupMap are skipped, and no per-work-center total is stored for
                // these rules.
                DynamicObjectCollection entryEntity = capacityDef.getDynamicObjectCollection("entryentity");
                for(DynamicObject capacityEntity : entryEntity){
                    // A fresh map is made per capacity row; a group that already has dates on
                    // this work center takes the row's dates into its existing map below.
                    dateAndCapacity = new HashMap<>(8);
                    Long groupId = capacityEntity.getLong("group.id");
                    if (groupDefineToGroupMap.containsValue(groupId)) {
                        addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                        addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                        //组对应的每天的产能
                        String unionKey = workCenterId + concatStr + groupId;
                        //日期产能
                        int maxCapacity = capacityEntity.getInt("maxcapacity");
                        Date startDate = capacityEntity.getDate("startdate");
                        Date endDate = capacityEntity.getDate("enddate");
                        BigDecimal maxCapacity_big = new BigDecimal(Integer.toString(maxCapacity));
                        // Reusing an existing map means a later row overwrites only the days it
                        // covers. For example, rows for the 1st to the 10th at 50 and for the 5th
                        // to the 6th at 30 leave 50 on the other days and 30 on the 5th and 6th.
                        dateAndCapacity = groupIdDateCapacityMap.getOrDefault(unionKey, dateAndCapacity);
                        getEffectDateList(startDate, endDate, dateAndCapacity, maxCapacity_big, si);
                        groupIdDateCapacityMap.put(unionKey, dateAndCapacity);
                    }
                }
            }
        }
        // Groups whose type set has a size other than 1; they are reported together after the
        // loop.
        List<Long> groupErrorList = new ArrayList<>();
        // The caller must have placed a mutable Map<Long, String> under this key. It receives each
        // valid group's single production type, and entries written here stay even when the
        // exception below is thrown.
        Map<Long, String> plantype = (Map<Long, String>)capacityMessage.get("groupIdToPlanTypeMap");
        //排序规则以及组对应的生产类型
        for(Map.Entry<Long, Set<String>> groupIdToPlanTypeEntry : groupIdToPlanTypesMap.entrySet()){
            Long groupId = groupIdToPlanTypeEntry.getKey();
            Set<String> typeList = groupIdToPlanTypeEntry.getValue();
            // A group reached through rules of different production types has no single way to
            // sort its work centers, so it is collected for the error message.
            if (typeList.size() != 1) {
                groupErrorList.add(groupId);
                continue;
            }
            String productionType = typeList.iterator().next();
            plantype.put(groupIdToPlanTypeEntry.getKey(), productionType);
            List<Long> longList = groupIdToWorkCentersMap.get(groupId);
            //优先级排序
            if (StringUtils.equals("A", productionType)) {
                // Descending by the ratio or priority stored for each work center with this group;
                // the lambda swaps o1 and o2 to reverse the order. E.g. ratio 30 on work center 1
                // and 70 on work center 2 give [2, 1].
                if (longList != null) {
                    List<Long> collect = longList.stream().sorted((o2, o1) -> groupIdToRatioMap.get(o1 + concatStr + groupId).compareTo(groupIdToRatioMap.get(o2 + concatStr + groupId))).collect(Collectors.toList());
                    groupIdToWorkCentersMap.put(groupId, collect);
                }
            } else {
                //根据工作中心排序
                if (longList != null) {
                    // Plan order taken from workCenterIdList, e.g. plan [5, 3, 9] sorts [9, 5]
                    // into [5, 9]. A work center missing from the plan has index -1 and sorts
                    // first.
                    List<Long> collect = longList.stream().sorted((o1, o2) -> workCenterIdList.indexOf(o1) - workCenterIdList.indexOf(o2)).collect(Collectors.toList());
                    groupIdToWorkCentersMap.put(groupId, collect);
                }
            }
        }
        if (!CollectionUtils.isEmpty(groupErrorList)) {
            // Collects the numbers of intensive rows whose group field is one of the failing group
            // ids; a failing group with no such row adds no number.
            List<String> errorNumberList = new ArrayList<>(groupErrorList.size());
            for (DynamicObject dynamicObject : intensiveColl) {
                if (groupErrorList.contains(dynamicObject.getLong("group"))) {
                    errorNumberList.add(dynamicObject.getString("number"));
                }
            }
            // Thrown before any result map is put, so capacityMessage receives none of this call's
            // maps beyond the plan types already written.
            throw new KDBizException(SchedulePlanErrors.groupProdTypeError(), StringUtils.join(errorNumberList, ","));
        }

        // Results are published only after validation; later scheduling steps look them up under
        // these keys.
        capacityMessage.put("workCenterAndProduce", produceMessage);
        capacityMessage.put("groupIdToWorkCentersMap", groupIdToWorkCentersMap);
        capacityMessage.put("capacityRateMap", capacityRateMap);
        capacityMessage.put("surplusCapacityMap", surplusCapacityMap);
        capacityMessage.put("groupIdTotalCapacityMap", groupIdTotalCapacityMap);
        capacityMessage.put("groupIdDateCapacityMap", groupIdDateCapacityMap);
        capacityMessage.put("workCenterGroupIdToUpCapacityMap", workCenterGroupIdToUpCapacityMap);
    }

    /**
     * Repeats the grouping and ratio part of getCapacityMessage on local maps to pick one
     * preferred work center per group. Daily capacities are computed along the way, but only
     * groupIdToWorkCentersMap is written to capacityMessage. Unlike getCapacityMessage, this
     * method does not throw for groups with several production types, and it does not read
     * capacity rows of non-"A" rules.
     */
    public Map<Long, Long> getGroupToWorkCenter(Map<Object, DynamicObject> productionRules, Map<Object, DynamicObject> capacityDefMap, Map<String, Object> capacityMessage){

        List<Long> workCenterIdList = (List<Long>)capacityMessage.get("workCenterIdList");
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>)capacityMessage.get("groupDefineToGroupMap");
        //组id对应的工作中心id
        Map<Long, List<Long>> groupIdToWorkCentersMap = new HashMap<>(8);
        //组id对应的生产类型
        Map<Long, Set<String>> groupIdToPlanTypesMap = new HashMap<>(8);
        //子项剩余产能
        Map<Long, List<CapacityRateModel>> capacityRateMap = new HashMap<>(8);
        //工作中心组每天的产能
        Map<String, Map<String, BigDecimal>> groupIdDateCapacityMap = new HashMap<>(8);
        //工作中心组的最大产能
        Map<String, Map<String, BigDecimal>> workCenterGroupIdToUpCapacityMap = new HashMap<>(8);
        //工作中心组优先级或比例工作量
        Map<String, BigDecimal> groupIdToRatioMap = new HashMap<>(16);
        for(Map.Entry<Object, DynamicObject> productionRuleDynEntry : productionRules.entrySet()){
            DynamicObject productionRuleDyn = productionRuleDynEntry.getValue();
            //工作中心id
            long workCenterId = productionRuleDyn.getLong("workcenter.id");
            //生产类型
            String productionType = productionRuleDyn.getString("productiontype");
            //产能定义id
            long capacityId = productionRuleDyn.getLong("capacitydefinition.id");
            //产能定义
            DynamicObject capacityDef = capacityDefMap.get(capacityId);
            //日期转换格式
            SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd");
            //优先级生产
            if (StringUtils.equals("A", productionType)) {
                // Same day-by-day expansion as in getCapacityMessage: e_entryentity rows compute
                // capacities and limits through getCapacity, and r_entryentity priorities fill in
                // missing ratios.
                DynamicObjectCollection entryentitys = capacityDef.getDynamicObjectCollection("entryentity");
                for(DynamicObject capacityEntity : entryentitys){
                    //日期产能
                    int maxCapacity = capacityEntity.getInt("maxcapacity");
                    BigDecimal maxCapacity_big = new BigDecimal(Integer.toString(maxCapacity));
                    Date startDate = capacityEntity.getDate("startdate");
                    Date endDate = capacityEntity.getDate("enddate");
                    //获取所有生效日期
                    if(startDate != null  && endDate != null){
                        Date tempDate = startDate;
                        while(!endDate.before(tempDate)){
                            String format_date = si.format(tempDate);
                            DynamicObjectCollection entryEntity = productionRuleDyn.getDynamicObjectCollection("e_entryentity");
                            //生产组
                            logger.info("entityDyn："+entryEntity.size());
                            for (DynamicObject entityDyn : entryEntity) {
                                long groupId = entityDyn.getLong("e_group.id");
                                int ratio = entityDyn.getInt("e_ratio");
                                String type = entityDyn.getString("e_type");
                                int max = entityDyn.getInt("e_max");

                                BigDecimal groupCapacity = BigDecimal.ZERO;
                                boolean entryHasGroup = false;
                                //组对应的工作日期最大产能
                                String unionKey = workCenterId + concatStr + groupId;
                                Map<String, BigDecimal> dateAndGroupUpCapatity = workCenterGroupIdToUpCapacityMap.get(unionKey);
                                if (dateAndGroupUpCapatity == null) {
                                    dateAndGroupUpCapatity = new HashMap<>(8);
                                }
                                groupCapacity = getCapacity(new BigDecimal(Integer.toString(maxCapacity)), ratio, type, max, RoundingMode.UP,dateAndGroupUpCapatity, format_date);
                                workCenterGroupIdToUpCapacityMap.put(unionKey, dateAndGroupUpCapatity);
                                //组对应的每天的产能
                                Map<String, BigDecimal> dateAndGroupCapatity = groupIdDateCapacityMap.get(unionKey);
                                if (dateAndGroupCapatity == null) {
                                    dateAndGroupCapatity = new HashMap<>(8);
                                }
                                dateAndGroupCapatity.put(format_date, groupCapacity);
                                groupIdDateCapacityMap.put(unionKey, dateAndGroupCapatity);
                                //数字比例和优先级
                                logger.info("unionKey："+groupId+":"+groupCapacity+":"+ratio);
                                groupIdToRatioMap.put(unionKey, new BigDecimal(Integer.toString(ratio)));
                                addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                                addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                                entryHasGroup = true;
                                //分组生产
                                DynamicObjectCollection subEntryEntity = entityDyn.getDynamicObjectCollection("subentryentity");
                                for (DynamicObject subEntityDyn : subEntryEntity) {
                                    long subGroupId = subEntityDyn.getLong("s_group.id");
                                    //组对应的每天的产能
                                    unionKey = workCenterId + concatStr + subGroupId;
                                    addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, subGroupId);
                                    addGroupPlanType(groupIdToPlanTypesMap, productionType, subGroupId);
                                    int subRatio = subEntityDyn.getInt("s_ratio");
                                    String constraintType = subEntityDyn.getString("s_constrainttype");
                                    String subType = subEntityDyn.getString("s_type");
                                    int subMax = subEntityDyn.getInt("s_max");
                                    Map<String, BigDecimal> dateAndGroupUpCapatity_child = workCenterGroupIdToUpCapacityMap.get(unionKey);
                                    if (dateAndGroupUpCapatity_child == null) {
                                        dateAndGroupUpCapatity_child = new HashMap<>(8);
                                    }
                                    BigDecimal capacity;
                                    //最大和最小值计算
                                    if (StringUtils.equals("A", constraintType)) {
                                        capacity = getCapacity(new BigDecimal(Integer.toString(maxCapacity)), subRatio, subType, subMax, RoundingMode.DOWN, dateAndGroupUpCapatity_child, format_date);
                                        groupIdToRatioMap.put(unionKey, new BigDecimal(Integer.toString(ratio)).multiply(new BigDecimal(Integer.toString(subRatio))).divide(new BigDecimal("100")));
                                    } else {
                                        capacity = getCapacity(groupCapacity, subRatio, subType, subMax, RoundingMode.DOWN, dateAndGroupUpCapatity_child, format_date);
                                        groupIdToRatioMap.put(unionKey, new BigDecimal(Integer.toString(subRatio)));
                                    }
                                    getParentUpCatatity(dateAndGroupUpCapatity_child, format_date, groupId, workCenterId, workCenterGroupIdToUpCapacityMap);
                                    workCenterGroupIdToUpCapacityMap.put(unionKey, dateAndGroupUpCapatity_child);
                                    //组对应的每天的产能
                                    Map<String, BigDecimal> dateAndGroupCapatity_child = groupIdDateCapacityMap.get(unionKey);
                                    if (dateAndGroupCapatity_child == null) {
                                        dateAndGroupCapatity_child = new HashMap<>(8);
                                    }
                                    dateAndGroupCapatity_child.put(format_date, capacity);
                                    groupIdDateCapacityMap.put(unionKey, dateAndGroupCapatity_child);
                                    //子项的剩余产能
                                    if (entryHasGroup) {
                                        List<CapacityRateModel> capacityRateModels = capacityRateMap.computeIfAbsent(workCenterId, k -> new ArrayList<>(10));
                                        CapacityRateModel capacityRateModel = new CapacityRateModel(groupId, subGroupId, new BigDecimal(Integer.toString(subRatio)).divide(new BigDecimal("100")));
                                        capacityRateModels.add(capacityRateModel);
                                    }
                                }
                            }
                            DynamicObjectCollection r_entryentity = productionRuleDyn.getDynamicObjectCollection("r_entryentity");
                            //生产组
                            for(DynamicObject entityDyn : r_entryentity){
                                long groupId = entityDyn.getLong("r_group.id");
                                int priorit = entityDyn.getInt("r_priority");
                                //数字比例和优先级
                                String unionKey = workCenterId + concatStr + groupId;
                                if (!groupIdToRatioMap.containsKey(unionKey)) {
                                    groupIdToRatioMap.put(unionKey, new BigDecimal(priorit));
                                    addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                                    addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                                }
                            }
                            tempDate = DateUtils.addDays(tempDate, 1);
                        }
                    }
                }
            }else{
                // Non-"A" rules register their listed groups with ratio 0 and their priority
                // groups with r_priority, and read no capacity rows.
                DynamicObjectCollection entryEntity = productionRuleDyn.getDynamicObjectCollection("e_entryentity");
                for (DynamicObject entityDyn : entryEntity) {
                    long groupId = entityDyn.getLong("e_group.id");
                    //数字比例和优先级
                    String unionKey = workCenterId + concatStr + groupId;
                    if (groupDefineToGroupMap.containsValue(groupId)) {
                        groupIdToRatioMap.put(unionKey, BigDecimal.ZERO);
                        addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                        addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                    }
                }
                DynamicObjectCollection r_entryentity = productionRuleDyn.getDynamicObjectCollection("r_entryentity");
                for(DynamicObject entityDyn : r_entryentity){
                    long groupId = entityDyn.getLong("r_group.id");
                    int priorit = entityDyn.getInt("r_priority");
                    //数字比例和优先级
                    String unionKey = workCenterId + concatStr + groupId;
                    if (!groupIdToRatioMap.containsKey(unionKey)) {
                        groupIdToRatioMap.put(unionKey, new BigDecimal(priorit));
                        addGroupWorkCenter(groupIdToWorkCentersMap, workCenterId, groupId);
                        addGroupPlanType(groupIdToPlanTypesMap, productionType, groupId);
                    }
                }
            }
        }
        // Sorting follows getCapacityMessage, except that groups with several production types are
        // handled below instead of causing an error.
        for(Map.Entry<Long, List<Long>> groupIdToWorkcenterEntry : groupIdToWorkCentersMap.entrySet()){
            Long groupId = groupIdToWorkcenterEntry.getKey();
            Set<String> typeList = groupIdToPlanTypesMap.get(groupId);
            if (typeList == null) {
                continue;
            }
            if (typeList.size() != 1) {
                // A group with mixed types is still sorted by ratio if one of its types is "A",
                // because every registration above also stores a ratio key. A mixed group without
                // "A" keeps its registration order.
                if (typeList.contains("A")) {
                    List<Long> longList = groupIdToWorkCentersMap.get(groupId);
                    List<Long> collect = longList.stream().sorted((o2, o1) -> groupIdToRatioMap.get(o1 + concatStr + groupId).compareTo(groupIdToRatioMap.get(o2 + concatStr + groupId))).collect(Collectors.toList());
                    groupIdToWorkCentersMap.put(groupId, collect);
                }
                continue;
            }
            String productionType = typeList.iterator().next();

            List<Long> longList = groupIdToWorkCentersMap.get(groupId);
            //优先级排序
            if (StringUtils.equals("A", productionType)) {
                if (longList != null) {
                    List<Long> collect = longList.stream().sorted((o2, o1) -> groupIdToRatioMap.get(o1 + concatStr + groupId).compareTo(groupIdToRatioMap.get(o2 + concatStr + groupId))).collect(Collectors.toList());
                    groupIdToWorkCentersMap.put(groupId, collect);
                }
            } else {
                //根据工作中心排序
                if (longList != null) {
                    List<Long> collect = longList.stream().sorted((o1, o2) -> workCenterIdList.indexOf(o1) - workCenterIdList.indexOf(o2)).collect(Collectors.toList());
                    groupIdToWorkCentersMap.put(groupId, collect);
                }
            }
        }
        capacityMessage.put("groupIdToWorkCentersMap", groupIdToWorkCentersMap);

        Map<Long, Long> groupToWorkCenter = new HashMap<>(16);
        for(Map.Entry<Long, List<Long>> mapEntry : groupIdToWorkCentersMap.entrySet()){
            // Each list comes only from addGroupWorkCenter, which adds at least one entry, so
            // get(0) is the top-ranked work center: the highest ratio or priority for "A" groups,
            // and the earliest in the plan otherwise.
            groupToWorkCenter.put(mapEntry.getKey(), mapEntry.getValue().get(0));
        }
        return groupToWorkCenter;
    }

    /**
     * @description
     *          取产能规则
     * @param workCenterToRuleMap
     */
    private Map<Object, DynamicObject> queryProductionrules(Map<Long, Long> workCenterToRuleMap) {
        //生产规则信息
        QFilter ruleQFilter = new QFilter("id", "in", workCenterToRuleMap.values());
        // Rule ids are the values of workCenterToRuleMap, so work centers sharing one rule load it
        // once. A null or empty result ends the run with scheduledNoRuleError before any capacity
        // definition is read.
        Map<Object, DynamicObject> productionRules = BusinessDataServiceHelper.loadFromCache("mps_productionrules", ruleQFilter.toArray());
        if (productionRules == null || productionRules.size() == 0) {
            throw new KDBizException(SchedulePlanErrors.scheduledNoRuleError());
        }
        return productionRules;
    }

    /**
     * @description
     *          取产能定义
     * @param productionRules
     */
    public Map<Object, DynamicObject> queryCapacityDef(Map<Object, DynamicObject> productionRules) {
        // Collects the distinct definition ids and remembers, for each id, the number of a rule
        // that points at it. When several rules share a definition, the number of the last one
        // iterated is kept.
        Set<Long> capacityIds = new HashSet<>(productionRules.size());
        Map<Long, String> capacityNotExistMap = new HashMap<>(productionRules.size());
        for (Map.Entry<Object, DynamicObject> productionRuleDynEntry : productionRules.entrySet()) {
            DynamicObject productionRuleDyn = productionRuleDynEntry.getValue();
            long capacityId = productionRuleDyn.getLong("capacitydefinition.id");
            capacityIds.add(capacityId);
            capacityNotExistMap.put(capacityId, productionRuleDyn.getString("number"));
        }
        //产能定义信息
        Map<Object, DynamicObject> capacityDefMap = BusinessDataServiceHelper.loadFromCache(capacityIds.toArray(), "mps_capacitydef");
        logger.info("capacityDefMap："+capacityDefMap.keySet().toString());

        //判断产能定义是否存在
        if (capacityDefMap.size() != capacityIds.size()) {
            // Only the counts were compared. Removing every loaded id leaves the numbers of rules
            // whose definition did not load: e.g. ids {1, 2, 3} with only 1 and 3 loaded report
            // the number stored for 2.
            for (Object capacityId : capacityDefMap.keySet()) {
                capacityNotExistMap.remove(capacityId);
            }
            Collection<String> values = capacityNotExistMap.values();
            throw new KDBizException(SchedulePlanErrors.capacityDefNotExistError(), StringUtils.join(values, ","));
        }
        return capacityDefMap;
    }

    /**
     * @description
     *          设置父组产能
     * @param dateAndGroupUpCapatity
     * @param format_date
     * @param groupId_parent
     * @param workCenterId
     * @param workCenterGroupIdToUpCapacityMap
     */
    private void getParentUpCatatity(Map<String, BigDecimal> dateAndGroupUpCapatity, String format_date, long groupId_parent, long workCenterId, Map<String, Map<String, BigDecimal>> workCenterGroupIdToUpCapacityMap) {
        // Caps a sub-group's upper limit for one day at its parent's limit on the same work
        // center. The parent's entry for that day was written earlier in the same pass. For
        // example, a parent limit of 50 with a child limit of 80 leaves the child at 50, while a
        // child limit of 30 stays 30.
        BigDecimal upCapatity = dateAndGroupUpCapatity.get(format_date);
        // The key has the workCenterId + concatStr + groupId format used elsewhere.
        String key_parent = workCenterId + concatStr + groupId_parent;
        Map<String, BigDecimal> dateUpCapacity = workCenterGroupIdToUpCapacityMap.get(key_parent);
        if (dateUpCapacity != null) {
            BigDecimal upCapatity_parent = dateUpCapacity.get(format_date);
            if (upCapatity_parent != null && upCapatity != null && upCapatity_parent.compareTo(upCapatity) < 0) {
                dateAndGroupUpCapatity.put(format_date, upCapatity_parent);
            }
        }
    }

     /**
     * @description
     *          获取工作中心的生产比例
     * @param productionRuleDyn
     * @param workCenterId
     * @param workCenterAndProduce
     */
    private void getProduceMessage(DynamicObject productionRuleDyn, long workCenterId, Map<Long, List<ProductionrulesModel>> workCenterAndProduce) {
        // Builds one model per e_entryentity row with an empty constraint and parent 0, followed
        // by its sub-group rows, which carry their constraint type and the parent group id, so
        // readers can rebuild the hierarchy from the flat list. The list replaces any earlier list
        // stored for the work center.
        DynamicObjectCollection entryEntity = productionRuleDyn.getDynamicObjectCollection("e_entryentity");
        List<ProductionrulesModel> modelList = new ArrayList<>(entryEntity.size());
        for (DynamicObject entityDyn : entryEntity) {
            long groupId = entityDyn.getLong("e_group.id");
            int ratio = entityDyn.getInt("e_ratio");
            String type = entityDyn.getString("e_type");
            int max = entityDyn.getInt("e_max");
            ProductionrulesModel productionrulesModel= new ProductionrulesModel(groupId, ratio, type, max, "", 0L);
            modelList.add(productionrulesModel);
            //分组生产
            DynamicObjectCollection subEntryEntity = entityDyn.getDynamicObjectCollection("subentryentity");
            for (DynamicObject subEntityDyn : subEntryEntity) {
                long subGroupId = subEntityDyn.getLong("s_group.id");
                int subRatio = subEntityDyn.getInt("s_ratio");
                String constraintType = subEntityDyn.getString("s_constrainttype");
                String subType = subEntityDyn.getString("s_type");
                int subMax = subEntityDyn.getInt("s_max");
                ProductionrulesModel productionrulesModel_sub= new ProductionrulesModel(subGroupId, subRatio, subType, subMax, constraintType, groupId);
                modelList.add(productionrulesModel_sub);
            }
        }
        workCenterAndProduce.put(workCenterId, modelList);
    }

    /**
     * @description
     *          计划方案中的工作中心
     * @param mpsPlanProgramModel
     * @param capacityMessage
     */
    public void getWorkCenterByProplanschde(MPSPlanProgramModel mpsPlanProgramModel, Map<String, Object> capacityMessage){
        // Keeps the plan program's work center order. getCapacityMessage and getGroupToWorkCenter
        // sort non-"A" groups by this order, and getChangeMessage reads the list after it is
        // stored.
        List<MPSPlanProgramWorkCenterModel> workCenterInfoList = mpsPlanProgramModel.getWorkCenterInfoList();
        List<Long> workCenterIdList = workCenterInfoList.stream().map(x -> x.getWorkCenterId()).collect(Collectors.toList());
        capacityMessage.put("workCenterIdList", workCenterIdList);
    }

      /**
     * @description
     *          取工作中心和产能规则的对应关系
     * @param planProgram
     */
    private Map<Long, Long> getWorkCenterToProductionruleByProplanschde(DynamicObject planProgram) {
        //取工作中心信息的产能规则
        DynamicObjectCollection workEntryColl = planProgram.getDynamicObjectCollection("workentry");
        //拼装关联关系
        if (CollectionUtils.isEmpty(workEntryColl)) {
            // A plan with no work center rows stops the run here, before any production rule is
            // loaded.
            throw new KDBizException(SchedulePlanErrors.noWorkCenterError());
        }
        Map<Long, Long> workCenterToRuleMap = new HashMap<>(workEntryColl.size());
        for (DynamicObject workEntry : workEntryColl) {
            // One entry per work center; if a work center appears on two rows, the later row's
            // rule replaces the earlier one.
            workCenterToRuleMap.put(workEntry.getLong("workcenter.id"), workEntry.getLong("productionrules.id"));
        }
        return workCenterToRuleMap;
    }

    /**
     * Builds, for each group, the mutual exclusion rules that apply to it, keyed by mutex type,
     * from mps_mutexrules rows with enable "1" and status "C" that pass the base data filter for
     * the run log's creating organization. Entries for the same group and type are merged into one
     * MutexModel. The result is stored under "mutexMessage"; getCapacityData ignores the returned
     * map.
     */
    private Map<Long, Map<String, MutexModel>> getMutexMessage(Map<String, Object> capacityMessage, DynamicObject runlog){
        long createorg = runlog.getDynamicObject("createorg").getLong("id");
        QFilter mutexrulesQfilter = BaseDataServiceHelper.getBaseDataFilter("mps_mutexrules", createorg);
        Map<Long, List<Long>> groupToGroupDefineMap = (Map<Long, List<Long>>)capacityMessage.get("groupToGroupDefineMap");
        Map<Long, Map<String, MutexModel>> groupIdToMutexModelMap = new HashMap<>(8);
        Map<Object, DynamicObject> objectDynamicObjectMap = BusinessDataServiceHelper.loadFromCache("mps_mutexrules", new QFilter[]{mutexrulesQfilter.and("enable", "=", "1").and("status", "=", "C")});
        if(objectDynamicObjectMap.size() != 0){
            Collection<DynamicObject> values = objectDynamicObjectMap.values();
            for(DynamicObject dynamicObject : values){
                DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entryentity");
                for(DynamicObject dynamicObject_collection : dynamicObjectCollection){
                    String type = dynamicObject_collection.getString("type");
                    String timeperiod = dynamicObject_collection.getString("timeperiod");
                    DynamicObjectCollection groups = dynamicObject_collection.getDynamicObjectCollection("group");
                    DynamicObjectCollection workCenterIds = dynamicObject_collection.getDynamicObjectCollection("range");
                    // All group ids of the entry; under type "A" each group's model lists the
                    // other groups of the same entry.
                    Set<Long> groupIdLsit = new HashSet<>(groups.size());
                    for(DynamicObject dynamicObject_group : groups){
                        Long groupId = dynamicObject_group.getDynamicObject("fbasedataid").getLong("id");
                        groupIdLsit.add(groupId);
                    }
                    for(DynamicObject dynamicObject_group : groups) {
                        // A fresh copy for each group, so removing the current group does not
                        // affect the next group's list.
                        List<Long> groupIdLsit_new = new ArrayList<>(groups.size());
                        groupIdLsit_new.addAll(groupIdLsit);
                        Long groupId = dynamicObject_group.getDynamicObject("fbasedataid").getLong("id");
                        Map<String, MutexModel> mutexModelMap = groupIdToMutexModelMap.get(groupId);
                        //不含有该组的互斥规则
                        if (mutexModelMap == null ||mutexModelMap.size() == 0) {
                            MutexModel mutexModel = new MutexModel();
                            Map<String, MutexModel> mutexModelList = new HashMap<>(8);
                            mutexModel.setMutexType(type);
                            //层内
                            if ("A".equals(type)) {
                                // groupId is a Long, so List.remove(Object) removes the value
                                // instead of treating it as an index.
                                groupIdLsit_new.remove(groupId);
                                mutexModel.setGroupIdList(groupIdLsit_new);
                                //设置组和工作中心的对应关系
                                setGroupWorkCenterList(mutexModel, groupIdLsit_new, workCenterIds);
                            }else{
                                // For other types the model takes the list that
                                // groupToGroupDefineMap holds for this group, not the entry's
                                // other groups; this is null when the group has no mapping.
                                List<Long> list = groupToGroupDefineMap.get(groupId);
                                mutexModel.setGroupIdList(list);
                            }
                            mutexModel.setTimePeriod(timeperiod);
                            List<Long> workCenterIdList = new ArrayList<>(8);
                            for(DynamicObject workCenter : workCenterIds){
                                workCenterIdList.add(workCenter.getDynamicObject("fbasedataid").getLong("id"));
                            }
                            mutexModel.setWorkCenterList(workCenterIdList);
                            mutexModelList.put(type, mutexModel);
                            groupIdToMutexModelMap.put(groupId, mutexModelList);
                        } else {
                            // A group already seen either gets a new model for a new type or has
                            // the existing model of the same type merged.
                            MutexModel mutexModel_new = mutexModelMap.get(type);
                            //含有该组但是类型不同
                            if (mutexModel_new == null) {
                                mutexModel_new = new MutexModel();
                                mutexModel_new.setMutexType(type);
                                List<Long> groupIdList = new ArrayList<>(8);
                                if("A".equals(type)){
                                    groupIdLsit_new.remove(groupId);
                                    groupIdList.addAll(groupIdLsit_new);
                                    mutexModel_new.setGroupIdList(groupIdList);
                                    //设置组和工作中心的对应关系
                                    setGroupWorkCenterList(mutexModel_new, groupIdLsit_new, workCenterIds);
                                }else{
                                    List<Long> list = groupToGroupDefineMap.get(groupId);
                                    mutexModel_new.setGroupIdList(list);
                                }
                                mutexModel_new.setTimePeriod(timeperiod);
                                List<Long> workCenterIdList = new ArrayList<>(8);
                                for(DynamicObject workCenter : workCenterIds){
                                    workCenterIdList.add(workCenter.getDynamicObject("fbasedataid").getLong("id"));
                                }
                                mutexModel_new.setWorkCenterList(workCenterIdList);
                                mutexModelMap.put(type, mutexModel_new);
                            } else {
                                //含有该组且类型相同合并
                                String timePeriod = mutexModel_new.getTimePeriod();
                                // When entries for the same group and type name different time
                                // periods, the merged model's period becomes "A".
                                if (!timePeriod.equals(timeperiod)) {
                                    mutexModel_new.setTimePeriod("A");
                                }
                                List<Long> groupIdList = mutexModel_new.getGroupIdList();
                                if("A".equals(type)) {
                                    groupIdLsit_new.remove(groupId);
                                    // Group ids are appended without a membership check, unlike
                                    // the work centers below; for non-"A" types the group list
                                    // from the first entry is kept.
                                    groupIdList.addAll(groupIdLsit_new);
                                    //设置组和工作中心的对应关系
                                    setGroupWorkCenterList(mutexModel_new, groupIdLsit_new, workCenterIds);
                                }
                                // Work centers from later entries are merged in without
                                // duplicates.
                                List<Long> workCenterList = mutexModel_new.getWorkCenterList();
                                for(DynamicObject workCenter : workCenterIds){
                                    Long workCenterId = workCenter.getDynamicObject("fbasedataid").getLong("id");
                                    if(!workCenterList.contains(workCenterId)){
                                        workCenterList.add(workCenterId);
                                    }
                                }
                            }
                        }
                    }
                }
            }
		}
        capacityMessage.put("mutexMessage", groupIdToMutexModelMap);
        return groupIdToMutexModelMap;
    }

    /**
     * Adds every work center in the entry's range to each listed group's work center list inside
     * the model, skipping those already present. The map is created on first use and set back on
     * the model.
     */
    private void setGroupWorkCenterList(MutexModel mutexModel, List<Long> groupIdLsit_new, DynamicObjectCollection workCenterIds) {
        Map<Long, List<Long>> groupIdAndWorkCenterList = mutexModel.getGroupIdAndWorkCenterList();
        if (groupIdAndWorkCenterList == null) {
            groupIdAndWorkCenterList = new HashMap<>(8);
        }
        for(Long id : groupIdLsit_new){
            List<Long> workcenterList = groupIdAndWorkCenterList.get(id);
            if(workcenterList == null){
                workcenterList = new ArrayList<>(8);
            }
            for(DynamicObject workCenter: workCenterIds){
                Long workCenterId = workCenter.getDynamicObject("fbasedataid").getLong("id");
                if(!workcenterList.contains(workCenterId)){
                    workcenterList.add(workCenterId);
                }
            }
            groupIdAndWorkCenterList.put(id, workcenterList);
        }
        mutexModel.setGroupIdAndWorkCenterList(groupIdAndWorkCenterList);
    }

    /**
     * @description
     *          根据工作中心读取参数改变表里的组
     * @param capacityMessage
     */
    public void getChangeMessage(DynamicObject planprogram, Map<String, Object> capacityMessage){
        // Reads "workCenterIdList", so getWorkCenterByProplanschde must run first; the list only
        // sizes changeRuleIds here.
        List<Long> workCenterIdList = (List<Long>)capacityMessage.get("workCenterIdList");
        List<Long> changeRuleIds = new ArrayList<>(workCenterIdList.size());
        // Reloads the plan program by primary key with loadSingle instead of using the object
        // passed in, then reads each work row's prochangerules reference; rows without one are
        // skipped.
        DynamicObject dynamicObject_plan = BusinessDataServiceHelper.loadSingle("mps_proplanschdef", new QFilter[]{new QFilter("id", "=", planprogram.getPkValue())});
        DynamicObjectCollection dynamicObjectCollection = dynamicObject_plan.getDynamicObjectCollection("workentry");
        for(DynamicObject dynamicObject : dynamicObjectCollection){
            DynamicObject prochangerule = dynamicObject.getDynamicObject("prochangerules");
            if (prochangerule != null) {
                long id = prochangerule.getLong("id");
                changeRuleIds.add(id);
            }
        }
        Map<Object, DynamicObject> prochangerulesMap = BusinessDataServiceHelper.loadFromCache("mps_prochangerules", new QFilter[]{new QFilter("id", "in", changeRuleIds).and("status", "=", "C").and("enable", "=", "1")});
        // Maps each work center to its before groups, and each before group to an ordered list of
        // single-entry maps {after group -> qty}. A second rule for the same work center replaces
        // the first rule's maps.
        Map<Long, Map<Long, List<Map<Long, BigDecimal>>>> workcenterAndChangeMap = new HashMap<>(prochangerulesMap.size());
        // Maps each work center to "before,after" text keys with their qty, e.g. before group 11
        // and after group 22 give "11,22".
        Map<Long, Map<String, BigDecimal>> workcenterAndChangeReduceMap = new HashMap<>(prochangerulesMap.size());
        for(Map.Entry<Object, DynamicObject> prochangeruleDynEntry : prochangerulesMap.entrySet()){
            DynamicObject prochangeRuleDyn = prochangeruleDynEntry.getValue();
            Long workCenterId = prochangeRuleDyn.getDynamicObject("workcenter").getLong("id");
            DynamicObjectCollection entryentity = prochangeRuleDyn.getDynamicObjectCollection("entryentity");
            Map<String, BigDecimal> reduceMap = new HashMap<>(8);
            Map<Long, List<Map<Long, BigDecimal>>> groupAndGroupReduceNum = new HashMap<>(prochangerulesMap.size());
            for(DynamicObject dynamicObject : entryentity){
                DynamicObjectCollection beforegroups = dynamicObject.getDynamicObjectCollection("beforegroup");
                DynamicObject aftergroup = dynamicObject.getDynamicObject("aftergroup");
                long aftergroupId = aftergroup.getLong("id");
                BigDecimal qty = dynamicObject.getBigDecimal("qty");
                // stringBuilder builds the key of the current pair and sb the key of the list's
                // head; both are reset before each use.
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder sb = new StringBuilder();
                // One map per entry, holding its after group and qty, shared by all before groups
                // of that entry.
                Map<Long, BigDecimal> groupAndCapatitys = new HashMap<>();
                for(DynamicObject beforegroup : beforegroups){
                    stringBuilder.setLength(0);
                    Long beforegroupId = beforegroup.getLong("fbasedataid_id");
                    stringBuilder.append(beforegroupId).append(",").append(aftergroupId);
                    // For a before group already seen, the new pair goes in front when the head's
                    // qty is larger, otherwise at the end. Example: after groups 10, 20 and 30
                    // with quantities 5, 3 and 4 give [20:3], then [20:3, 10:5], then [20:3, 10:5,
                    // 30:4].
                    if(groupAndGroupReduceNum.containsKey(beforegroupId)){
                        List<Map<Long, BigDecimal>> list = groupAndGroupReduceNum.get(beforegroupId);
                        sb.setLength(0);
                        Map<Long, BigDecimal> groupAndCapacity = list.get(0);
                        // The head map's single key is its after group, which rebuilds the head's
                        // "before,after" key for looking up its qty in reduceMap.
                        sb.append(beforegroupId).append(",").append(groupAndCapacity.keySet().toArray()[0]);
                        BigDecimal referenceQty = reduceMap.get(sb.toString());
                        reduceMap.put(stringBuilder.toString(), qty);
                        groupAndCapatitys.put(aftergroupId, qty);
                        // referenceQty is null if the reference key was never stored, which would
                        // throw here. Repeated after groups can also share one groupAndCapatitys
                        // map within an entry.
                        if (referenceQty.compareTo(qty) > 0) {
                            list.add(0, groupAndCapatitys);
                        }else{
                            list.add(groupAndCapatitys);
                        }
                    }else {
                        // The first pair for this before group starts its list.
                        List<Map<Long, BigDecimal>> list = new ArrayList<>(8);
                        groupAndCapatitys.put(aftergroupId, qty);
                        list.add(groupAndCapatitys);
                        reduceMap.put(stringBuilder.toString(), qty);
                        groupAndGroupReduceNum.put(beforegroupId, list);
                    }
                }
            }
            workcenterAndChangeMap.put(workCenterId, groupAndGroupReduceNum);
            workcenterAndChangeReduceMap.put(workCenterId, reduceMap);
        }
        capacityMessage.put("workcenterAndChangeMap", workcenterAndChangeMap);
        capacityMessage.put("workcenterAndChangeReduceMap", workcenterAndChangeReduceMap);
    }

    /**
     * @description
     *          这是组的最大产能
     * @param maxCapacity
     * @param ratio
     * @param type
     * @param max
     * @param roundingMode
     */
    private BigDecimal getCapacity(BigDecimal maxCapacity, int ratio, String type, int max, RoundingMode roundingMode, Map<String, BigDecimal> dateAndGroupUpCapatity, String format_date) {
        // For type "A", ratio is a percentage of maxCapacity and max is an absolute ceiling: the
        // share is rounded to a whole number with roundingMode, then capped at max, which is also
        // recorded as the day's upper limit. For other types max is a percentage as well: the
        // share uses the smaller of ratio and max, and the limit is maxCapacity × max / 100. A max
        // of 0 means no ceiling and records null for the day.
        if (StringUtils.equals("A", type)) {
            // E.g. 105 × 30 / 100 = 31.5 becomes 32 with UP and 31 with DOWN; a max of 20 then
            // returns 20.
            BigDecimal groupCapacity = maxCapacity.multiply(new BigDecimal(Integer.toString(ratio))).divide(new BigDecimal("100"), 0, roundingMode);
            if (max != 0) {
                BigDecimal maxValue = new BigDecimal(Integer.toString(max));
                dateAndGroupUpCapatity.put(format_date, maxValue);
                //先切割
                return groupCapacity.compareTo(maxValue) > 0 ? maxValue : groupCapacity;
            } else {
                dateAndGroupUpCapatity.put(format_date, null);
                //先切割
                return groupCapacity;
            }
        } else {
            int realRatio = ratio;
            // Example with maxCapacity 105, ratio 30, max 50 and UP: ratio is below max, so the
            // mode switches to DOWN, giving a limit of 52.5 → 52 and a share of 31.5 → 31. With
            // ratio 60 the share is capped at 50 percent, the mode stays UP, and both round to 53.
            if (max != 0) {
                realRatio = ratio > max ? max : ratio;
                if (ratio < max) {
                    // The switched mode applies to the limit computed on the next line as well as
                    // to the returned share.
                    roundingMode = RoundingMode.DOWN;
                }
                BigDecimal upCapatity = maxCapacity.multiply(new BigDecimal(Integer.toString(max))).divide(new BigDecimal("100"), 0, roundingMode);
                dateAndGroupUpCapatity.put(format_date, upCapatity);
            }else {
                dateAndGroupUpCapatity.put(format_date, null);
            }
            return maxCapacity.multiply(new BigDecimal(Integer.toString(realRatio))).divide(new BigDecimal("100"), 0, roundingMode);
        }
    }

    /**
     * Writes maxCapacity for every calendar day from startDate to endDate inclusive into
     * dateAndCapacity, replacing earlier values for those days. Nothing is written when either
     * date is null or the start is after the end. The caller uses the filled map, not the returned
     * list.
     */
    private List<Date> getEffectDateList(Date startDate, Date endDate, Map<String, BigDecimal> dateAndCapacity, BigDecimal maxCapacity, SimpleDateFormat si) {
        List<Date> effectDates = new ArrayList<>(10);
        if (startDate != null && endDate != null) {
            Date tempDate = startDate;
            while (!endDate.before(tempDate)) {
                String format_date = si.format(tempDate);
                dateAndCapacity.put(format_date, maxCapacity);
                tempDate = DateUtils.addDays(tempDate, 1);
            }
        }
        return effectDates;
    }

    /**
     * @description
     *          记录组对应的生产类型
     * @param groupIdToPlanTypeMap
     * @param productionType
     * @param groupId
     */
    private void addGroupPlanType(Map<Long, Set<String>> groupIdToPlanTypeMap, String productionType, long groupId) {
        // A set per group, so repeated registrations of one type keep its size at 1; a second type
        // makes the group fail the check in getCapacityMessage.
        Set<String> planTypes = groupIdToPlanTypeMap.computeIfAbsent(groupId, k -> new HashSet<>());
        planTypes.add(productionType);
    }

    /**
     * @description
     *          加組和工作中心的關係
     * @param groupIdToWorkCentersMap
     * @param workCenterId
     * @param groupId
     */
    private void addGroupWorkCenter(Map<Long, List<Long>> groupIdToWorkCentersMap, long workCenterId, long groupId) {
        // Keeps first-registration order with no duplicates; this order remains when no sort is
        // applied afterwards.
        List<Long> workCenterIds = groupIdToWorkCentersMap.computeIfAbsent(groupId, k -> new ArrayList<>());
        if (!workCenterIds.contains(workCenterId)) {
            workCenterIds.add(workCenterId);
        }
    }

}
