/*
 * Schedules demand orders onto work-center capacity day by day and stores the outcome as detail
 * rows and result rows for a plan. saveOrderScheduPlan clears the plan's billstatus "A" bills,
 * then runs one of two paths. mixedline walks each work center, date and group in priority order;
 * changeProduction follows a chain of groups drawn from change-over lists. Both paths shrink a
 * remaining-capacity map keyed "workcenter.group.yyyy-MM-dd", mark groups and group defines as
 * produced per date for mutex checks, and rewrite each order's "order_num" as quantity is placed.
 * Both end with saveDetailDataToDB and then saveResultDataToDB, which bind row maps to batched
 * inserts.
 */
package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.model.CapacityRateModel;
import kd.mmc.mps.common.model.MutexModel;
import kd.mmc.mps.common.model.ProductionrulesModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.common.util.SaveUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Schedules orders onto work centers day by day and writes both the detail rows and the result
 * rows for a plan.
 *
 * Builds the per-order rows of a schedule plan; maps are keyed by strings like "workcenter.group"
 * or "workcenter.group.yyyy-MM-dd", so key formats must match across methods.
 *
 * Builds the detail and result rows of a scheduling run and writes them with batched plain SQL
 * inserts. Each insert's column list also decides which map keys are read, so the SQL text and the
 * maps must agree.
 *
 * Scheduling capacity helpers. Remaining capacity is keyed as "workCenter.group.yyyy-MM-dd" in
 * wgdMap, and each day's maximum is looked up by "workCenter.group" and then by the date string.
 */
public class MPSOrderScheduPlan {
    /**
     * Shared logger. The scheduling loops log their inputs and intermediate quantities at info
     * level, which is the main way to reconstruct why an order landed on a given day.
     */
    private static final Log logger = LogFactory.getLog(MPSOrderScheduPlanStep.class);
    /**
     * 执行环境
     */
    private ExecutionEnv env;
    /**
     * 格式化日期
     *
     * SimpleDateFormat is not thread-safe, so this shared instance should not be used by several
     * threads at once.
     * Used only to build the per-day key for change-sequence lookups, so its pattern must match
     * the date keys in workCenterDateChangeSeqMap.
     */
    private SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * 常量0
     */
    private BigDecimal zero = BigDecimal.ZERO;
    /**
     * 构造函数
     * @param env 执行环境
     */
    public MPSOrderScheduPlan(ExecutionEnv env) {
        // The environment is kept for its run log only. The log's "number" is written as the
        // operation number on the detail head and on every result row, so the run log has to be
        // available before either save runs.
        this.env = env;
    }

    /**
     * 给物料进行排程
     *
     * @param planprogram 方案
     * @param initReduOrder 已有订单
     * @param capacityData 订单数据
     * @param message 日志
     */
    public void saveOrderScheduPlan(DynamicObject planprogram, List<ReduOrderModel> initReduOrder, Map<String,Object> capacityData,StringBuilder message){
        // Existing mps_scheduleplan bills of this plan whose billstatus is "A" are deleted first,
        // so a rerun replaces them instead of adding a second set. Bills in any other status are
        // left in place.
        deletePlanprogram(planprogram);
        // This remaining-capacity map is handed to mixedline only. changeProduction builds its
        // own, so nothing carries over between the two paths.
        Map<String, BigDecimal> wgdMap = new HashMap<>(8);
        List<Long> workCenterIdList = (List<Long>) capacityData.get("workCenterIdList");
        Map<Long, String> groupIdToPlanTypeMap = (Map<Long, String>) capacityData.get("groupIdToPlanTypeMap");
        // judgeType returns true as soon as any work center id maps to plan type "B". The two
        // branches below test the same flag, so exactly one path runs per call.
        boolean isType = judgeType(workCenterIdList, groupIdToPlanTypeMap);
        // 混线排产
        if (!isType) {
            // isType is false on this branch, so the capacity helpers that mixedline calls
            // subtract reserved orders per group rather than per work center.
            mixedline(capacityData,initReduOrder,wgdMap,isType,planprogram,message);
        }
        if(isType){
            // 连续流排产
            changeProduction(capacityData,planprogram,initReduOrder, message);
        }
    }

    /**
     * 排程逻辑
     * @param planprogram 方案
     * @param capacityData 值
     * @param initReduOrder 已有订单
     * @param remessage 日志
     */
    private void changeProduction(Map<String,Object> capacityData,DynamicObject planprogram,List<ReduOrderModel> initReduOrder,StringBuilder remessage) {

        // Remaining capacity per "workcenter.group.date". getTotalCapacity creates an entry the
        // first time a group is examined, and the entry is then lowered as orders are placed or
        // scaled.
        Map<String, BigDecimal> wgdMap = new HashMap<>(8);
        // All inputs come from capacityData by fixed keys. These casts are unchecked, so a value
        // of the wrong type only fails where the entry is first used.
        Map<String, Map<String, BigDecimal>> groupIdToDateAndCapacityMap = (Map<String, Map<String, BigDecimal>>) capacityData.get("groupIdDateCapacityMap");
        List<Long> workCenterIdList = (List<Long>) capacityData.get("workCenterIdList");
        Map<Long, Long> workCenterToPlanerMap = MPSScheduleUtils.getWorkCenterToPlanerMap(workCenterIdList);
        Map<Long, Map<Long, List<Map<Long, BigDecimal>>>> workcenterAndChangeMap = (Map<Long, Map<Long, List<Map<Long, BigDecimal>>>>) capacityData.get("workcenterAndChangeMap");
        Map<Long, Map<String, BigDecimal>> workcenterAndChangeReduceMap = (Map<Long, Map<String, BigDecimal>>) capacityData.get("workcenterAndChangeReduceMap");
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>) capacityData.get("groupDefineToGroupMap");
        Map<Long, Long> orderIdToGroupDefineIdMap = (Map<Long, Long>) capacityData.get("orderIdToGroupDefineIdMap");
        List<Map<String,Object>> scheduleOrderList = (List<Map<String,Object>>) capacityData.get("scheduleOrderList");
        List<Long> moreGroupOrderId = ( List<Long>) capacityData.get("moreGroupOrderId");
        // Configure id to feature text for the orders; setFeature uses it later to fill
        // FEIGENVALUE on result rows.
        Map<Long, String> configureToFeature = MPSScheduleUtils.getConfigure(scheduleOrderList);
        Map<Long, List<String>> assigedMap = (Map<Long, List<String>>) capacityData.get("assigedList");
        Map<String,BigDecimal> fieldToNum = (Map<String,BigDecimal>) capacityData.get("fieldToNum");
        Set<String> allField =  (Set<String>) capacityData.get("allField");
        // Three counts go into the run message: source rows, reserved orders, and reserved orders
        // that other orders were matched to. A null input counts as zero.
        remessage.append(ResManager.loadKDString("数据源数据量：", "MPSOrderScheduPlanStep_18",
                "mmc-mrp-mservice-controlnode")).append(scheduleOrderList.size()).append("\n");
        int assgiedSize =0;
        if(initReduOrder!=null){
            assgiedSize = initReduOrder.size();
        }
        remessage.append(ResManager.loadKDString("已分配订单数：", "MPSOrderScheduPlanStep_16","mmc-mrp-mservice-controlnode")).append(assgiedSize).append("\n");
        assgiedSize = 0;
        if(assigedMap!=null){
            assgiedSize = assigedMap.size();
        }
        remessage.append(ResManager.loadKDString("已分配匹配订单数：", "MPSOrderScheduPlanStep_17", "mmc-mrp-mservice-controlnode")).append(assgiedSize).append("\n");
        // Organization structure used by getTotalWorkcenter to find the parent work center that is
        // written as FTOTALWORKCENTER.
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = MPSScheduleUtils.getOrgWorkcenter();
        // 连续流排产
        Map<Long, String> groupIdToPlanTypeMap =  (Map<Long, String>) capacityData.get("groupIdToPlanTypeMap");
        // Per work center, each group's number of leading plan days. The loop below reads this map
        // for every work center in workCenterIdList, so each one needs an entry.
        Map<Long, Map<Long, Integer>> workCenterAndgroupIdToBeginDay = (Map<Long, Map<Long, Integer>>)capacityData.get("workCenterAndgroupIdToBeginDay");
        Map<Long, Map<String, MutexModel>> groupIdToMutexModelMap = (Map<Long, Map<String, MutexModel>>)capacityData.get("mutexMessage");
        Map<Long, List<Long>> groupToGroupDefineMap = (Map<Long, List<Long>>) capacityData.get("groupToGroupDefineMap");
        // Order id to appointed schedule time in milliseconds. An order with an entry is placed
        // only on the day whose parsed midnight equals that value.
        Map<Long,Long> sourcebillentryidsToAppointData = (Map<Long,Long>) capacityData.get("sourcebillentryidsToAppointData");
        // putMessageToLog calls toString on ten capacityData entries. Each of those keys must be
        // present, even where this path does not read it, or the run stops with a
        // NullPointerException.
        putMessageToLog(capacityData);
        // 存储结果
        List<Map<String, Object>> valuesList = new ArrayList<>(orderIdToGroupDefineIdMap.size());
        List<Map<String,Object>> resultValues = new ArrayList<>(orderIdToGroupDefineIdMap.size());
        List<Date> planDateList = (List<Date>) capacityData.get("planDateList");
        boolean isprouce = planprogram.getBoolean("isprouce");
        // Holds reserved quantities in two forms. "workcenter.date" entries are written by
        // getTotalCapacity and zeroed once an order has absorbed them. An "allDay" entry holds the
        // total over the window, which the whole-order checks subtract.
        Map<String,BigDecimal> centerDateReduceCapacity = new HashMap<>(planDateList.size());
        // Sales-order create time by billno, used by initValue to fill FSALEORDERDATE.
        Map<String, Date> dateMap = getsaleorderTime(scheduleOrderList);
        // Filled per work center from the order in which groups were produced each day, and read
        // back by setChangeSeq when result rows are saved.
        Map<Long, Map<String, String>> workCenterDateChangeSeqMap = new HashMap<>(workCenterIdList.size());
        // Recomputed from the same inputs, so it is true whenever saveOrderScheduPlan sent control
        // here. With it set, getTotalCapacity leaves reserved orders out of wgdMap and tracks them
        // per work center and date instead.
        boolean isType = judgeType(workCenterIdList, groupIdToPlanTypeMap);
        // When issplit is set, each order is first checked against the whole window's remaining
        // capacity and rejected outright if it cannot fit.
        boolean isNew = planprogram.getBoolean("issplit");
        // 获取订单分组
        Map<Long,BigDecimal> orderAndNum = new HashMap<>(scheduleOrderList.size());
        Map<Long,Map<String,Object>> orderAndOrderMessage = new HashMap<>(scheduleOrderList.size());
        // orderAndNum and orderAndOrderMessage start empty and are read later as order id to
        // quantity and order id to order data, so orderGrouping is what fills them. The order
        // lists in the returned map are mutated below, so an order placed at one work center is
        // gone for the next.
        Map<Long,List<Long>> groupAndOrder = MPSScheduleUtils.orderGrouping(scheduleOrderList,orderIdToGroupDefineIdMap,groupDefineToGroupMap,orderAndNum,orderAndOrderMessage);
        // Orders filed under the null group get a detail row with a group-not-found exception
        // before any scheduling happens.
        noGroupOrderSave(groupAndOrder,orderAndOrderMessage,valuesList,dateMap);
        // Each work center starts from the full plan horizon. It gets its own string copy of
        // planDateList, which getPlanDateList and the capacity steps shrink as days fill up.
        for(Long workcenterId:workCenterIdList){
            List<String> planDateList_clone = new ArrayList<>(planDateList.size());
            // 对于时间进行克隆
            for(Date date: planDateList){
                planDateList_clone.add(si.format(date));
            }
            // 分组与互斥组map
            Map<Long , Map<String ,  Map<Long ,List<Long>>>> groupAndMutexGroups = new HashMap<>(planDateList_clone.size());
            // 分组 - 日期 - 当日是否生成过本分组订单
            Map<Long,Set<String>> alreadyGroupToDate = new HashMap<>(planDateList_clone.size());
            // Group define to the dates it was produced on at this work center, read by
            // judgeIsJumpOrder for define-level mutex rules.
            Map<Long,Set<String>> alreadyGroupDefinedToDate = new HashMap<>(planDateList_clone.size());
            // 找到每个分组对应的工艺路线的位置
            Map<Long,Integer> groupIdToBeginDay =  workCenterAndgroupIdToBeginDay.get(workcenterId);
            // 换型减产量
            Map<String,BigDecimal> changeReduceMap = workcenterAndChangeReduceMap.get(workcenterId);
            // Previous group to its ordered candidate groups. Each list entry is a single-key map
            // whose key is the next group, and getNextGroup reads only that key.
            Map<Long, List<Map<Long,BigDecimal>>> groupAndChange = workcenterAndChangeMap.get(workcenterId);
            // workCenterDateChangeSeqMap was created empty above, so this lookup is null unless
            // the same id appears twice in workCenterIdList. The new map is registered before it
            // is filled.
            Map<String,String> dateChangeSeqMap = workCenterDateChangeSeqMap.get(workcenterId);
            // 时间对应换型组
            Map<String,List<Long>> dateChangeSeqGroupMap = new HashMap<>(8);
            if(dateChangeSeqMap==null){
                dateChangeSeqMap = new HashMap<>(8);
                workCenterDateChangeSeqMap.put(workcenterId,dateChangeSeqMap);
            }
            if(groupAndChange!=null){
                logger.info("groupAndChange:"+groupAndChange.toString());
            }
            // 本中心以及下游可生产时间
            List<String>  firstDate = new ArrayList<>(8);
            // groupId ends as the last key visited in the map's iteration order, and that group
            // becomes the first one getNextGroup returns.
            Long groupId = 0L;
            // Each entry moves its first N dates from planDateList_clone into firstDate, and the
            // moved dates are removed from the clone. A second entry therefore takes the next N.
            // Example: ten dates and entries of 3 and 2 leave five dates in firstDate and five in
            // the clone.
            for(Map.Entry<Long,Integer> mapEntry : groupIdToBeginDay.entrySet()){
                groupId = mapEntry.getKey();
                Integer firstDay = mapEntry.getValue();
                // 获取指定的可排产日期
                getPlanDateList(planDateList_clone,firstDay,firstDate);
            }
            // State carried from one chosen group to the next. beforeGroup is the previous group
            // id as text, empty before the first group. isDudection marks interrupted production,
            // for which no change-over deduction applies. beforeformat is the last date on which
            // quantity was placed.
            StringBuilder changeNumKey = new StringBuilder();
            List<Long> alreadyChangeGroup = new ArrayList<>(8);
            String beforeGroup = "";
            Boolean isChange = false;
            Boolean isDudection = false;
            String beforeformat = "";
            // Previous group id to the share of its day capacity it left unused. The share is used
            // once to scale the next group's capacity.
            Map<String,BigDecimal> dateAndScale = new HashMap<>(8);
            // Dates whose reserved orders were already written as detail rows for this work
            // center, so insertReduOrderMessage runs once per date.
            List<String> alreadyInsterDate = new ArrayList<>(8);
            // Latest date an order was worked on. removeData drops all earlier dates at the start
            // of each group.
            String nowDate = "";
            // 开头有足够时间加一个订单
            Boolean isAddOrder = false;
            // Each pass picks one group and places its orders over the remaining dates. The loop
            // ends when no next group exists or no dates remain.
            while (true){
                // Material-ready date to the orders deferred to it. It is rebuilt per group, so
                // deferrals do not carry into the next group.
                Map<String,Set<Long>> orderToDate = new HashMap<>(8);
                Long groupIdSeq = null;
                logger.info("firstDate"+firstDate.toString()+":"+planDateList_clone+":"+nowDate);
                // Dates before nowDate are removed from both lists, so a later group cannot fill a
                // day earlier than the last one used.
                removeData(firstDate,planDateList_clone,nowDate);
                // The leading window is used while it still has dates. Once it is empty the full
                // remaining list is offered, and with both empty groupIdSeq stays null.
                if(firstDate.size()!=0){
                    // 获取分组
                    groupIdSeq = getNextGroup(beforeGroup,groupAndChange,groupId,alreadyChangeGroup,groupAndMutexGroups,workcenterId,groupIdToMutexModelMap,firstDate,alreadyGroupToDate);
                }
                else if(planDateList_clone.size()!=0){
                    // 获取分组
                    groupIdSeq = getNextGroup(beforeGroup,groupAndChange,groupId,alreadyChangeGroup,groupAndMutexGroups,workcenterId,groupIdToMutexModelMap,planDateList_clone,alreadyGroupToDate);
                }
                logger.info("firstDate"+firstDate.toString()+":"+planDateList_clone+":"+nowDate);
                if(groupIdSeq==null){  break; }
                logger.info("alreadyGroupToDate"+ alreadyGroupToDate);
                // 处理互斥组不能相互干涉
                Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroup = getMutexGroupMessage(groupIdToMutexModelMap, workcenterId, groupIdSeq, groupToGroupDefineMap, groupAndMutexGroups);
                groupAndMutexGroups.putAll(groupAndMutexGroup);
                logger.info("groupAndMutexGroup"+ groupAndMutexGroup);
                // The group is recorded before its orders are checked, so getNextGroup will not
                // offer it again even when it had nothing to schedule.
                alreadyChangeGroup.add(groupIdSeq);
                BigDecimal beforeAllCapacity = null;
                BigDecimal beforeSurolusCapacity = null;
                // 清理数据
                changeNumKey.setLength(0);
                // This is the live list from groupAndOrder. Removing an order here removes it for
                // every later date and work center.
                List<Long>  orderSets = groupAndOrder.get(groupIdSeq);
                // 没有订单数据 重新获取
                if(orderSets == null){
                    if(beforeGroup.isEmpty()){
                        isDudection = true;
                        beforeGroup=groupIdSeq.toString();
                    }
                    continue;
                }
                // 进行分组之后 如果还是有值
                else if(!beforeGroup.isEmpty()){
                    firstDate.addAll(planDateList_clone);
                    if(firstDate.size()==0){
                        break;
                    }
                }
                // 日期发生变化 重置变速缩放
                if(!nowDate.isEmpty()&&!nowDate.equals(firstDate.get(0))){
                    dateAndScale = new HashMap<>(8);
                }
                // 匹配缩单量
                changeNumKey.append(beforeGroup).append(",").append(groupIdSeq);
                // 换型的减产量
                BigDecimal changeReduceNum = BigDecimal.ZERO;
                // 匹配换型
                String changeKey = changeNumKey.toString();
                logger.info("changeKey:"+changeKey);
                // 当前是否生产 true - 连续生产 false - 断产不存在切换
                if(changeReduceMap!=null&&changeReduceMap.containsKey(changeKey)&& !isDudection){
                    changeReduceNum = changeReduceMap.get(changeKey);
                }
                // sb keeps "workcenter.group" for the capacity maps; getTotalCapacity reads it as
                // the group key.
                StringBuilder sb = new StringBuilder();
                sb.append(workcenterId).append(".").append(groupIdSeq);
                //获取所有时间 处理各类排产计算
               Iterator <String> iterator_date =  firstDate.iterator();
                 date_point:
                 while (iterator_date.hasNext()){
                     String format = iterator_date.next();

                     // The change-over reduction applies to the first day this group runs. Once
                     // the date differs from the last one that received quantity, the reduction is
                     // cleared.
                     if(!beforeformat.isEmpty()&&!beforeformat.equals(format)){
                        changeReduceNum = BigDecimal.ZERO;
                     }
                     // 加一个订单 进行计算
                    if(isAddOrder){
                         Set<Long> orderIds = orderToDate.get(format);
                        List<Long> exit_id = new ArrayList<>(8);
                        if(orderIds!=null){
                            orderSets.addAll(orderIds);
                        }else{
                            for ( Map.Entry<String, Set<Long>> mapEntry : orderToDate.entrySet()) {
                                Set<Long> values = mapEntry.getValue();
                                for (Long id : values){
                                    if(orderSets.contains(id)){
                                        exit_id.add(id);
                                    }
                                }
                            }
                            if(orderSets.size()==exit_id.size()){
                                orderSets.removeAll(exit_id);
                                isAddOrder = false;
                            }
                        }
                     }

                    // Parses with the shared formatter, giving midnight of that day. The same
                    // value is written as FPLSDATE and compared in sameDate.
                    Date date = getDate(format);
                    // 当前组与时间进行匹配
                    setDateChangeSeqGroup(dateChangeSeqGroupMap, groupIdSeq, format);
                    // Iterates a copy, so removing orders from orderSets or re-adding deferred
                    // ones does not disturb this pass. iterator.remove only drops from the copy.
                    List<Long> orderSets_clone = new ArrayList<>(orderSets);
                    Iterator<Long> iterator = orderSets_clone.iterator();
                    while (true){
                        // An exhausted order list moves on to the next date, where the copy is
                        // rebuilt.
                        if(!iterator.hasNext()){
                            continue date_point;
                        }
                        // Reserved orders for this date are written once. Because this sits inside
                        // the order loop, a date on which no order is reached gets no reserved
                        // rows from this path.
                        if(!alreadyInsterDate.contains(format)){
                            // 预约计算
                            insertReduOrderMessage(workcenterId,initReduOrder,date,valuesList,workCenterToPlanerMap,alreadyGroupToDate,alreadyGroupDefinedToDate,
                                    dateMap,orgWorkcenter,assigedMap,orderIdToGroupDefineIdMap);
                            alreadyInsterDate.add(format);
                        }
                        Long orderId = iterator.next();
                        logger.info("orderId"+orderId+":"+format);
                        boolean isCapacity = false;
                        Map<String,Object> orderSet = orderAndOrderMessage.get(orderId);
                        Long groupDefindId = orderIdToGroupDefineIdMap.get(orderId);
                        // 订单关联多个集约分组
                        if(moreGroupOrderId.contains(orderId)){
                            Map<String, Object> message = initValue(orderSet,dateMap);
                            Long org = MPSScheduleUtils.getLongValue(orderSet.get("production_org"));
                            BigDecimal orderSurplus =new BigDecimal(orderSet.get("order_num").toString());
                            Long totalWorkcenter = MPSScheduleUtils.getTotalWorkcenter(orgWorkcenter, workcenterId, org);
                            putDateToMessage(message, new String[]{"FWORKCENTRE","FTOTALWORKCENTER","FGROUPID","FPLSDATE"}, new Object[]{workcenterId, totalWorkcenter,groupIdSeq,date});
                            String exception = ResManager.loadKDString("订单匹配到多个集约分组，无法进行排产", "MPSOrderScheduPlanStep_8","mmc-mrp-mservice-controlnode");
                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,zero,exception,zero,zero});
                            valuesList.add(message);
                            isDudection = true;
                            continue;
                        }
                        // Orders without a group define are skipped and produce no row.
                        if(groupDefindId==null){
                            continue;
                        }
                        // 进行配比数分配
                        assigedNumMatch(fieldToNum,orderSet,allField);
                        Map<String, Object> message = initValue(orderSet,dateMap);
                        BigDecimal orderSurplus =new BigDecimal(orderSet.get("order_num").toString());
                        Object assigedNum = orderSet.get("assigedNum");
                        BigDecimal mateNum =BigDecimal.ZERO;
                        if(assigedNum!=null){
                            mateNum = new BigDecimal(assigedNum.toString());
                        }
                        // The remaining quantity is order_num less the matched amount. assigedNum
                        // is reset so the same match is not subtracted again on a later date.
                        // Example: order_num 100 with 30 matched leaves 70 to place, which is
                        // stored back as order_num.
                        orderSurplus = orderSurplus.subtract(mateNum);
                        orderSet.put("assigedNum",BigDecimal.ZERO);
                        orderSet.put("order_num",orderSurplus);
                        logger.info("begein"+orderSurplus+":"+format);
                        Long org = MPSScheduleUtils.getLongValue(orderSet.get("production_org"));
                        Long totalWorkcenter = MPSScheduleUtils.getTotalWorkcenter(orgWorkcenter, workcenterId, org);
                        // 扣除已分配数量后无剩余
                        if(orderSurplus.compareTo(BigDecimal.ZERO)==0){
                            if(mateNum.compareTo(BigDecimal.ZERO)>0){
                                putDateToMessage(message, new String[]{"FWORKCENTRE","FTOTALWORKCENTER","FGROUPID","FPLSDATE"}, new Object[]{workcenterId, totalWorkcenter,groupIdSeq,date});
                                putDateToMessage(message,new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,zero,"",zero,mateNum});
                                valuesList.add(message);
                            }
                            // 本订单不进行排产
                           continue;
                        }
                        // 最近的日期
                        nowDate = format;
                        logger.info("orderSurplus"+orderSurplus+":"+format);
                        Long planer  = (Long)ObjectConverter.convert(workCenterToPlanerMap.get(workcenterId),Long.class,false);
                        putDateToMessage(message, new String[]{"FWORKCENTRE","FTOTALWORKCENTER","FPLSPLANNERID","FGROUPID","FPLSDATE"}, new Object[]{workcenterId, totalWorkcenter,planer,groupIdSeq,date});
                        // An appointed order is tested against its appointed day below, and the
                        // material-date check is skipped for it.
                        Boolean exsitAppointData = isExsitAppointData(sourcebillentryidsToAppointData, orderId);
                        Boolean appointDate = sameDate(date, exsitAppointData, sourcebillentryidsToAppointData, orderId);
                        // 小于物料可满足日期 不进行排产
                        if(!exsitAppointData&&isprouce&&isBeforeRequiredate(orderSet, date)){
                            String exception = ResManager.loadKDString("当前排产日期小于物料满足日期，无法进行排产", "MPSOrderScheduPlanStep_4","mmc-mrp-mservice-controlnode");
                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,zero,exception,zero,mateNum});
                            valuesList.add(message);
                            Object requiredate_object = orderSet.get("requiredate");
                            if(requiredate_object instanceof Date){
                               String requiredateFormat = si.format((Date) requiredate_object);
                                Set<Long> orderIds = orderToDate.get(requiredateFormat);
                                if(orderIds!=null){
                                    orderIds.add(orderId);
                                }else{
                                    orderIds = new HashSet<>(8);
                                    orderIds.add(orderId);
                                    orderToDate.put(requiredateFormat,orderIds);
                                }
                            }
                            iterator.remove();
                            orderSets.remove(orderId);
                            isDudection = true;
                            continue;
                        }
                        // workcenterAndGroup is "workcenter.group" and workCenterDate is
                        // "workcenter.date"; the date-suffixed group key indexes wgdMap.
                        String workcenterAndGroup = sb.toString();
                        String workCenterDate = getStringSign(new StringBuilder(), workcenterId, format);
                        // 获取某分组某时间产能
                        BigDecimal totalCapacity = getTotalCapacity(wgdMap,firstDate,sb,workcenterId,groupIdSeq,initReduOrder,centerDateReduceCapacity,groupIdToDateAndCapacityMap, isType);
                        // Reserved quantity for this work center and day, as capped by
                        // getTotalCapacity. It is subtracted from allCapacity in the fit checks
                        // and reset to zero after an order fits.
                        BigDecimal reduOrderCapacuty_all = centerDateReduceCapacity.get(workCenterDate);
                        String workcenterAndGroupDate = getStringSign(new StringBuilder(), workcenterAndGroup, format);
                        BigDecimal allCapacity = wgdMap.get(workcenterAndGroupDate);
                        logger.info("reduOrderCapacuty_all"+reduOrderCapacuty_all);
                        // 当前时间段内 日期不存在 跳过
                        Map<String, BigDecimal> decimalMap = groupIdToDateAndCapacityMap.get(sb.toString());
                        // Only dates present in the group's capacity map are scheduled. Any other
                        // date writes a no-capacity row and leaves the order for the next date.
                        if(decimalMap!=null&&decimalMap.containsKey(format)){
                            // 判断总产出
                            if(reduOrderCapacuty_all!=null&&reduOrderCapacuty_all.compareTo(allCapacity)>=0) {
                                // 直接删除产能数据 日期数据并跳出
                                if (planDateList_clone.contains(format)) {
                                    iterator_date.remove();
                                }
                                planDateList_clone.remove(format);
                                continue date_point;
                            }
                            else{
                                BigDecimal allDayReduce = centerDateReduceCapacity.get("allDay");
                                // 周期内产能与订单数量比较
                                if(isNew&&((totalCapacity.subtract(changeReduceNum)).subtract(allDayReduce)).compareTo(orderSurplus)<0){
                                    isCapacity = true;
                                }
                                // 变速计算
                                if(beforeAllCapacity==null){
                                    beforeAllCapacity =BigDecimal.ZERO;
                                    beforeAllCapacity =beforeAllCapacity.add(allCapacity);
                                }
                                // 变速不能切换
                                BigDecimal scale = dateAndScale.get(beforeGroup);
                                logger.info("allCapacity:"+allCapacity+":"+scale);
                                if(scale!=null&&scale.compareTo(BigDecimal.ZERO)>0){
                                    if(!beforeGroup.isEmpty()&&!beforeGroup.equals(groupIdSeq.toString())){
                                        BigDecimal changeAllCapacity = allCapacity.multiply(scale).setScale(0, RoundingMode.UP);
                                        // 重新判断
                                        if(isNew){
                                            BigDecimal ruduceCapacity =  allCapacity.subtract(changeAllCapacity);
                                            if(((totalCapacity.subtract(changeReduceNum)).subtract(ruduceCapacity).subtract(allDayReduce)).compareTo(orderSurplus)<0){
                                                isCapacity = true;
                                            }
                                        }
                                        allCapacity = changeAllCapacity;
                                        wgdMap.put(workcenterAndGroupDate,allCapacity);
                                        dateAndScale = new HashMap<>(8);
                                    }
                                }else if(isChange){
                                    // 重新变为true 均分还未减 减性能
                                    if(isNew&&((totalCapacity.subtract(changeReduceNum)).subtract(allDayReduce)).compareTo(orderSurplus)<0){
                                        isCapacity = true;
                                    }
                                    isChange = false;
                                }
                                logger.info("allCapacityend:"+allCapacity);
                                // 判断当前是否互斥
                                boolean isJump = judgeIsJumpOrder(groupAndMutexGroup, groupDefindId, alreadyGroupToDate, groupIdSeq, format, alreadyGroupDefinedToDate, workcenterId);
                                if(isJump){
                                    String exception = ResManager.loadKDString("互斥避让", "MPSOrderScheduPlanStep_1","mmc-mps-mservice-controlnode");
                                    putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,zero,exception,zero,mateNum});
                                    valuesList.add(message);
                                    isDudection = true;
                                    // If the mutex-blocked order is the last one, the order loop
                                    // ends. The break after it also leaves the date loop, moving
                                    // on to the next group.
                                    if(!iterator.hasNext()){
                                        isDudection = false;
                                        break;
                                    }
                                }
                               else {
                                    logger.info("message："+allCapacity+":"+scale+":"+beforeAllCapacity+":"+changeReduceNum+":"+isCapacity);
                                    isDudection = false;
                                    // 指定日期不能排产 全部跳过
                                    if(exsitAppointData&&!appointDate){
                                        String exception = ResManager.loadKDString("非指定日期", "MPSOrderScheduPlanStep_15","mmc-mps-mservice-controlnode");
                                        putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,allCapacity,exception,zero,mateNum});
                                        isDudection = true;
                                        valuesList.add(message);
                                        continue;
                                    }
                                    // Split mode (issplit) and the else branch place orders the
                                    // same way. Split mode adds the whole-order rejection and
                                    // leaves a partly placed order where it is instead of moving
                                    // it to the front.
                                    if(isNew){
                                        // 排不下
                                        if(isCapacity&&!exsitAppointData){
                                            String exception = ResManager.loadKDString("周期内产能不能进行整单排产", "MPSOrderScheduPlanStep_9","mmc-mps-mservice-controlnode");
                                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,allCapacity,exception,zero,mateNum});
                                            isDudection = true;
                                            valuesList.add(message);
                                            continue;
                                        }
                                        // 正常排程
                                        if(allCapacity.subtract(changeReduceNum).subtract(reduOrderCapacuty_all).compareTo(orderSurplus)>=0) {
                                            // 订单满足产能
                                            // 计算可生产的数量
                                            BigDecimal surplusallCapacity = allCapacity.subtract(changeReduceNum).subtract(reduOrderCapacuty_all).subtract(orderSurplus);
                                            changeReduceNum = BigDecimal.ZERO;
                                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,orderSurplus,zero,surplusallCapacity,"",zero,mateNum});
                                            beforeformat = format;
                                            valuesList.add(message);
                                            wgdMap.put(workcenterAndGroupDate,surplusallCapacity);
                                            // The reserved quantity is now inside the stored
                                            // remaining capacity, so it is zeroed to avoid
                                            // subtracting it again for the next order that day.
                                            centerDateReduceCapacity.put(workCenterDate,BigDecimal.ZERO);
                                            beforeSurolusCapacity = surplusallCapacity;
                                            if(orderSurplus.compareTo(BigDecimal.ZERO)>0){
                                                Map<String, Object> message_clone = new HashMap<>(message.size());
                                                message_clone.putAll(message);
                                                putDateToAlreadyGroupAndDate(alreadyGroupToDate, format, groupIdSeq, alreadyGroupDefinedToDate, groupDefindId);
                                                resultValues.add(message_clone);
                                            }
                                            iterator.remove();
                                            orderSets.remove(orderId);
                                            // 当日产能用完 切换到下一日期
                                            if( surplusallCapacity.compareTo(BigDecimal.ZERO)==0){
                                                iterator_date.remove();
                                                planDateList_clone.remove(format);
                                                isAddOrder = true;
                                                continue date_point;
                                            }

                                        }
                                        else {
                                            if(exsitAppointData){
                                                String exception = ResManager.loadKDString("指定排产日期内排不下", "MPSOrderScheduPlanStep_14","mmc-mps-mservice-controlnode");
                                                putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,allCapacity,exception,zero,mateNum});
                                                isDudection = true;
                                                valuesList.add(message);
                                                continue;
                                            }
                                            BigDecimal initNum = orderSurplus;
                                            // 当日可排数量
                                            BigDecimal subtract = allCapacity.subtract(changeReduceNum).subtract(reduOrderCapacuty_all);
                                            if(subtract.compareTo(BigDecimal.ZERO)<0){
                                                subtract = BigDecimal.ZERO;
                                            }
                                            orderSurplus = orderSurplus.subtract(subtract);
                                            changeReduceNum = BigDecimal.ZERO;
                                            orderSet.put("order_num",orderSurplus);
                                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS"}, new Object[]{ initNum,subtract,orderSurplus,zero,"",zero});
                                            beforeformat = format;
                                            valuesList.add(message);
                                            wgdMap.put(workcenterAndGroupDate,BigDecimal.ZERO);
                                            beforeSurolusCapacity = BigDecimal.ZERO;
                                            if(subtract.compareTo(BigDecimal.ZERO)>0){
                                                putDateToAlreadyGroupAndDate(alreadyGroupToDate, format, groupIdSeq, alreadyGroupDefinedToDate, groupDefindId);
                                                Map<String, Object> message_clone = new HashMap<>(message.size());
                                                message_clone.putAll(message);
                                                resultValues.add(message_clone);
                                            }
                                            iterator_date.remove();
                                            planDateList_clone.remove(format);
                                            continue date_point;
                                        }
                                    }
                                    else{
                                        if(allCapacity.subtract(changeReduceNum).subtract(reduOrderCapacuty_all).compareTo(orderSurplus)>=0){
                                            // 订单数量可完全满足
                                            // 计算可生产的数量
                                            BigDecimal surplusallCapacity = allCapacity.subtract(changeReduceNum).subtract(reduOrderCapacuty_all).subtract(orderSurplus);
                                            changeReduceNum = BigDecimal.ZERO;
                                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,orderSurplus,zero,surplusallCapacity,"",zero,mateNum});
                                            beforeformat = format;
                                            valuesList.add(message);
                                            wgdMap.put(workcenterAndGroupDate,surplusallCapacity);
                                            centerDateReduceCapacity.put(workCenterDate,BigDecimal.ZERO);
                                            beforeSurolusCapacity = surplusallCapacity;
                                            if(orderSurplus.compareTo(BigDecimal.ZERO)>0){
                                                Map<String, Object> message_clone = new HashMap<>(message.size());
                                                message_clone.putAll(message);
                                                putDateToAlreadyGroupAndDate(alreadyGroupToDate, format, groupIdSeq, alreadyGroupDefinedToDate, groupDefindId);
                                                resultValues.add(message_clone);
                                            }
                                            logger.info("surplusallCapacity:"+orderSurplus+":"+scale);
                                            iterator.remove();
                                            orderSets.remove(orderId);
                                            if( surplusallCapacity.compareTo(BigDecimal.ZERO)==0){
                                                isAddOrder = true;
                                                if(firstDate.contains(format)){
                                                    iterator_date.remove();
                                                }
                                                planDateList_clone.remove(format);
                                                continue date_point;
                                            }
                                        }
                                        else{
                                            if(exsitAppointData){
                                                String exception = ResManager.loadKDString("指定排产日期内排不下", "MPSOrderScheduPlanStep_14","mmc-mps-mservice-controlnode");
                                                putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,allCapacity,exception,zero,mateNum});
                                                isDudection = true;
                                                valuesList.add(message);
                                                continue;
                                            }
                                            // 订单数量无法全部满足
                                            // 记录当日可排数量，删除日期，剩余数量继续下一天
                                            BigDecimal initNum = orderSurplus;
                                            // A day with no capacity left records the order as
                                            // unplaced and moves on to the next order.
                                            if(allCapacity.compareTo(BigDecimal.ZERO)<=0){
                                                String exception = ResManager.loadKDString("分组产能不足", "MPSOrderScheduPlanStep_10","mmc-mps-mservice-controlnode");
                                                putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,zero,exception,zero,mateNum});
                                                valuesList.add(message);
                                                continue;
                                            }
                                            BigDecimal subtract = allCapacity.subtract(changeReduceNum).subtract(reduOrderCapacuty_all);
                                            if(subtract.compareTo(BigDecimal.ZERO)<0){
                                                subtract = BigDecimal.ZERO;
                                            }
                                            orderSurplus = orderSurplus.subtract(subtract);
                                            changeReduceNum = BigDecimal.ZERO;
                                            orderSet.put("order_num",orderSurplus);
                                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{initNum,subtract,orderSurplus,zero,"",zero,mateNum});
                                            beforeformat = format;
                                            valuesList.add(message);
                                            // 加一条无产能的情况
                                            Map<String, Object> message_noCapa = new HashMap<>(message.size());
                                            message_noCapa.putAll(message);
                                            String exception = ResManager.loadKDString("分组产能不足", "MPSOrderScheduPlanStep_10","mmc-mps-mservice-controlnode");
                                            putDateToMessage(message_noCapa, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,zero,exception,zero,mateNum});
                                            valuesList.add(message_noCapa);
                                            // After a partial fill, both the group's day capacity
                                            // and the carried leftover drop to zero.
                                            wgdMap.put(workcenterAndGroupDate,BigDecimal.ZERO);
                                            beforeSurolusCapacity = BigDecimal.ZERO;
                                            if(subtract.compareTo(BigDecimal.ZERO)>0){
                                                Map<String, Object> message_clone = new HashMap<>(message.size());
                                                message_clone.putAll(message);
                                                putDateToAlreadyGroupAndDate(alreadyGroupToDate, format, groupIdSeq, alreadyGroupDefinedToDate, groupDefindId);
                                                resultValues.add(message_clone);
                                            }
                                            logger.info("subtract:"+subtract);
                                            // The day is closed. When quantity remains, the order
                                            // moves to the front of the live list so it is the
                                            // first one tried on the next date.
                                            iterator_date.remove();
                                            planDateList_clone.remove(format);
                                            iterator.remove();
                                            orderSets.remove(orderId);
                                            if(orderSurplus.compareTo(BigDecimal.ZERO)>0){
                                                orderSets.add(0,orderId);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else{
                            // 该时间排不下 记录信息
                            String exception = ResManager.loadKDString("无产能，未排产", "MPSOrderScheduPlanStep_6","mmc-mps-mservice-controlnode");
                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,zero,exception,zero,mateNum});
                            valuesList.add(message);
                            isDudection = true;
                        }
                    }
                    // Reached only through the break above; it leaves the date loop and finishes
                    // this group.
                    break;
                }
                // The group just processed becomes the previous group for the change-over key and
                // for getNextGroup.
                beforeGroup = groupIdSeq.toString();
                // The unused share of the group's first-day capacity is saved for scaling the next
                // group. Example: 30 left of 200 gives 0.150000, rounded down to six places.
                if(beforeSurolusCapacity!=null && beforeAllCapacity!=null&& beforeAllCapacity.compareTo(BigDecimal.ZERO)!=0){
                    // 记录剩余产能占比 用于变速计算
                    BigDecimal scale = beforeSurolusCapacity.divide(beforeAllCapacity, 6, RoundingMode.DOWN);
                    isChange = true;
                    dateAndScale.put(beforeGroup,scale);
                }
                logger.info("dateAndScale"+dateAndScale.toString());
            }
            // Per date, the groups produced are joined with commas into dateChangeSeqMap; groups
            // 1001 then 1002 give "1001,1002".
            changeGroupListToString(dateChangeSeqGroupMap, dateChangeSeqMap);
        }
        // 排产结果保存数据库
        saveDetailDataToDB(valuesList, planprogram,remessage);
        saveResultDataToDB(resultValues, planprogram, orderAndNum, configureToFeature, workCenterDateChangeSeqMap,remessage);
    }

    /**
     * 时间和数据行匹配
     * @param date  当前日期
     * @param exsitAppointData  是否存在指定日期
     * @param sourcebillentryidsToAppointData  指定日期关系
     * @param orderId   订单ID
     * @return  当前日期是否是指定日期
     */
    private Boolean sameDate(Date date, Boolean exsitAppointData, Map<Long, Long> sourcebillentryidsToAppointData, Long orderId) {
        // True only when the day's midnight in milliseconds equals the appointed value exactly. An
        // appointed time with any time-of-day part never matches.
        if(exsitAppointData){
            Long appointTime = sourcebillentryidsToAppointData.get(orderId);
            if(date.getTime()==appointTime){
                return true;
            }
        }
        return false;
    }

    /**
     * 指定日期是否可排产
     * @param allCapacity  当天分组产能
     * @param orderSurplus  订单剩余数量
     * @return  可排产 true
     */
    private boolean appiontDateIsSchedu(BigDecimal allCapacity,BigDecimal orderSurplus){
        // Equal quantities count as fitting.
        if(allCapacity.compareTo(orderSurplus)>=0){
            return true;
        }
        return false;
    }

    /**
     * 是否存在指定数据
     * @param sourcebillentryidsToAppointData  指定数据
     * @param orderId   订单数据
     * @return  是 true
     */
    private Boolean isExsitAppointData(Map<Long, Long> sourcebillentryidsToAppointData, Long orderId) {
            // A null map means no order has an appointed day.
            if (sourcebillentryidsToAppointData != null && sourcebillentryidsToAppointData.containsKey(orderId)) {
                return true;
            }
        return false;
    }

	/**
	 * 混线
	 * 
	 * @param capacityData
	 *            数据
	 * @param initReduOrder
	 *            预留数据
	 * @param wgdMap
	 *            集约分组/日期/产能
	 * @param isType
	 *            是否预留物料产能
	 * @param planprogram
	 *            排产方案
	 * @param remessage
	 *            提示信息
	 */
	@SuppressWarnings("unchecked")
	private void mixedline(Map<String, Object> capacityData, List<ReduOrderModel> initReduOrder,
			Map<String, BigDecimal> wgdMap, boolean isType, DynamicObject planprogram, StringBuilder remessage) {
		// isprouce turns on the material-ready date check for orders without an appointed day.
		boolean isprouce = planprogram.getBoolean("isprouce");
		// 是否拆分订单
		boolean isSpiltOrder = planprogram.getBoolean("issplit");
		// 分组/当前天数/总量
		Map<Long, Map<String, BigDecimal>> groupIdTotalCapacityMap = (Map<Long, Map<String, BigDecimal>>) capacityData
				.get("groupIdTotalCapacityMap");
		// 分组/天数/产能
		Map<String, Map<String, BigDecimal>> groupIdToDateAndCapacityMap = (Map<String, Map<String, BigDecimal>>) capacityData
				.get("groupIdDateCapacityMap");
		// 多个分组订单ID
		List<Long> moreGroupOrderId = (List<Long>) capacityData.get("moreGroupOrderId");
		// 工作中心
		List<Long> workCenterIdList = (List<Long>) capacityData.get("workCenterIdList");
		// 工作中心/计划员
		Map<Long, Long> workCenterToPlanerMap = MPSScheduleUtils.getWorkCenterToPlanerMap(workCenterIdList);
		// 剩余分组/有产能分组
		Map<Long, List<Long>> surplusCapacityMap = (Map<Long, List<Long>>) capacityData.get("surplusCapacityMap");
		//指定日期与工作中心
		Map<Long, List<String>> assigedMap = (Map<Long, List<String>>)capacityData.get("assigedList");
		//排程计划字段对应名称
		Map<String,BigDecimal> fieldToNum = (Map<String,BigDecimal>)capacityData.get("fieldToNum");
		//所有字段
		Set<String> allField = (Set<String>)capacityData.get("allField");
		// 产能比例
		Map<Long, List<CapacityRateModel>> capacityRateMap = (Map<Long, List<CapacityRateModel>>) capacityData
				.get("capacityRateMap");
		// 工作中心/分组/天数/剩余产能
		Map<String, Map<String, BigDecimal>> workCenterGroupIdToUpCapacityMap = (Map<String, Map<String, BigDecimal>>) capacityData
				.get("workCenterGroupIdToUpCapacityMap");
		// 产能表工作中心/是否生产模型
		Map<Long, List<ProductionrulesModel>> workCenterAndProduce = (Map<Long, List<ProductionrulesModel>>) capacityData
				.get("workCenterAndProduce");
		// 订单/分组定义
		Map<Long, Long> orderIdToGroupDefineIdMap = (Map<Long, Long>) capacityData.get("orderIdToGroupDefineIdMap");
		// 获取数据源
		List<Map<String, Object>> scheduleOrderList = (List<Map<String, Object>>) capacityData.get("scheduleOrderList");
		remessage.append(ResManager.loadKDString("数据源数据量：", "MPSOrderScheduPlanStep_18",
				"mmc-mrp-mservice-controlnode")).append(scheduleOrderList.size()).append("\n");
		//已分配订单数
		int assgiedSize=0;
		if(initReduOrder!=null)
			assgiedSize=initReduOrder.size();
		remessage.append(ResManager.loadKDString("已分配订单数：", "MPSOrderScheduPlanStep_16",
				"mmc-mrp-mservice-controlnode")).append(assgiedSize).append("\n");
		//已分配匹配订单
		assgiedSize=0;
		if(assigedMap!=null)
			assgiedSize=assigedMap.size();
		remessage.append(ResManager.loadKDString("已分配匹配订单数：", "MPSOrderScheduPlanStep_17",
				"mmc-mrp-mservice-controlnode")).append(assgiedSize).append("\n");
		// 配置特征
		Map<Long,String> configureToFeature = MPSScheduleUtils.getConfigure(scheduleOrderList);
		// 母生产组织ID/产线ID/分装ID
		Map<Long, Map<Long, Set<Long>>> orgWorkcenter = MPSScheduleUtils.getOrgWorkcenter();
		// 指定排产日期数据
		Map<Long, Long> sourcebillentryidsToAppointData = (Map<Long, Long>) capacityData
				.get("sourcebillentryidsToAppointData");
		// 分组/工作中心
		Map<Long, List<Long>> groupIdToWorkCentersMap = (Map<Long, List<Long>>) capacityData
				.get("groupIdToWorkCentersMap");
		// 分组定义/分组
		Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>) capacityData.get("groupDefineToGroupMap");
		// 工作中心分组/互斥信息
		Map<Long, Map<String, MutexModel>> groupIdToMutexModelMap = (Map<Long, Map<String, MutexModel>>) capacityData
				.get("mutexMessage");
		// 分组/分组定义
		Map<Long, List<Long>> groupToGroupDefineMap = (Map<Long, List<Long>>) capacityData.get("groupToGroupDefineMap");
		// 排程期间
		List<Date> planDateList = (List<Date>) capacityData.get("planDateList");
		// 源头信息（多个分组）
		Map<String, Date> dateMap = getsaleorderTime(scheduleOrderList);
		// 工作中心当前已使用产能
		Map<String, BigDecimal> alreadyCenter = new HashMap<String, BigDecimal>(planDateList.size());
		//工作中心与日期序列号
		Map<Long,Map<String,String>> workCenterDateChangeSeqMap = new HashMap<Long,Map<String,String>>(workCenterIdList.size());
		// 日期字符串
		List<String> planDateList_string = changeDateToDateString(planDateList);
		// 工作中心/天/已预留产能
		Map<String, BigDecimal> centerDateReduceCapacity = new HashMap<String, BigDecimal>(planDateList.size());
		// 结果字段排程未计算数量
		List<Map<String, Object>> valuesList = new ArrayList<Map<String, Object>>(orderIdToGroupDefineIdMap.size());
		List<Map<String, Object>> resultValues = new ArrayList<Map<String, Object>>(orderIdToGroupDefineIdMap.size());
		//订单/订单数量
		Map<Long,BigDecimal> orderAndNum = new HashMap<Long,BigDecimal>(scheduleOrderList.size());
		//订单ID/订单DynamicObject
		Map<Long,Map<String,Object>> orderAndOrderMessage = new HashMap<Long,Map<String,Object>>(scheduleOrderList.size());
		// 分组/订单ID
		Map<Long, List<Long>> groupAndOrder = MPSScheduleUtils.orderGrouping(scheduleOrderList,
				orderIdToGroupDefineIdMap,groupDefineToGroupMap,orderAndNum,orderAndOrderMessage);
		//无分组订单ID
		noGroupOrderSave(groupAndOrder,orderAndOrderMessage,valuesList,dateMap);
		// Only the work centers of one group are scheduled: the first group, in key order, that
		// has any listed work center inside workCenterIdList. If none qualifies while
		// groupAndOrder is not empty, the run stops with an exception.
		List<Long> workcenterList = getWorkcenterByFirstGroup(groupAndOrder, groupIdToWorkCentersMap,orderAndOrderMessage,workCenterIdList);
		//按照工作中心排
		for (Long workcenterId : workcenterList) {
			//已排订单的分组，用于地点订单阻挡；分组/日期
			Map<Long,Set<String>> alreadyGroupToDate = new HashMap<Long,Set<String>>(planDateList.size());
			//分组定义/日期
			Map<Long,Set<String>> alreadyGroupDefinedToDate = new HashMap<Long,Set<String>>(planDateList.size());
			// Groups at this work center that may also use the work center's leftover capacity
			// after the main pass. They are handled again per date below.
			List<Long> surplusCapacityGroup = surplusCapacityMap.get(workcenterId);
			// Child groups (those with a capacity-rate entry) come first, then the surplus groups,
			// then the rest; see getOrderGroupSeq.
			List<Long> orderGroupSeq = getOrderGroupSeq(groupAndOrder,
					surplusCapacityGroup, capacityRateMap,workcenterId);
			// 无可排分组时跳过该工作中心
			if (orderGroupSeq == null || orderGroupSeq.size() == 0)
				continue;
			// 将换单产能加入日期产能中
			calcCapaCityAndUp(planDateList_string, initReduOrder, groupIdToDateAndCapacityMap,
					workCenterGroupIdToUpCapacityMap, groupIdTotalCapacityMap, workcenterId, workCenterAndProduce);
			StringBuilder sb = new StringBuilder();
			// For each date, the main pass places orders group by group. The surplus pass then
			// lets surplus groups draw on capacity the work center still has.
			for (String date_string : planDateList_string) {
				// 订单ID/产能未用完分组中未排完订单的结果信息
				Map<Long,Map<String,Object>> orderNumNoUseUp = new HashMap<Long,Map<String, Object>>(8);
				// 日期
				Date date = getDate(date_string);
				// 工作中心/日期
				String workcenterUseCapacity = getStringSign(sb, workcenterId, date_string);
				//将预留订单添加
				 insertReduOrderMessage(workcenterId, initReduOrder, date, valuesList, 
						 workCenterToPlanerMap, alreadyGroupToDate, 
						 alreadyGroupDefinedToDate,dateMap,orgWorkcenter,assigedMap,orderIdToGroupDefineIdMap);
				// 遍历分组去取订单
				for (Long groupId : orderGroupSeq) {
					// 工作中心/分组
					String workCenterAndGroup = getStringSign(sb, workcenterId, groupId);
					List<Long> orderIdList = groupAndOrder.get(groupId);
					//分组/日期剩余产能
					Map<String, BigDecimal> dateAndUpCapacity = workCenterGroupIdToUpCapacityMap
							.get(workCenterAndGroup);
					// 天/产能
					Map<String, BigDecimal> dateAndCapacityMap = groupIdToDateAndCapacityMap.get(workCenterAndGroup);
					// 分组上阶产能；天/可排产能
					BigDecimal upCapacity = getUpCapacity(dateAndUpCapacity, date_string);
					logger.info("upCapacity" + upCapacity + ":" + date_string);
					// 分组互斥信息；模型/互斥分组信息
					Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroup = getMutexGroupMessage(groupIdToMutexModelMap, 
							workcenterId, groupId, groupToGroupDefineMap, 
							null);
					// 获取满足其工作中心的订单
					Iterator<Long> iterator = orderIdList.iterator();
					while (iterator.hasNext()) {
						// 订单ID
						Long orderId = iterator.next();
						// 订单分组定义与分组
						Long groupDefindId = orderIdToGroupDefineIdMap.get(orderId);
						// groupId is replaced with the group of the order's define. That value is
						// used for the capacity lookup, the mutex check and the rows below.
						groupId = groupDefineToGroupMap.get(groupDefindId);
						Map<String, Object> orderMap = orderAndOrderMessage.get(orderId);
						if (moreGroupOrderId.contains(orderId)) {
							// 更新当前订单当前的可排日期
							Map<String, Object> message = initValue(orderMap, dateMap);
							Long org  = MPSScheduleUtils.getLongValue(orderMap.get("production_org"));
							//未排数量
							BigDecimal orderSurplus = new BigDecimal(orderMap.get("order_num").toString());
							//工作中心
							Long totalWorkcenter = MPSScheduleUtils.getTotalWorkcenter(orgWorkcenter,
									workcenterId, org);
							putDateToMessage(message,new String[]{"FWORKCENTRE","FTOTALWORKCENTER","FGROUPID","FPLSDATE"},
									new Object[]{workcenterId,totalWorkcenter, groupId, date});
							String exception = ResManager.loadKDString("订单匹配到多个集约分组，无法进行排产", "MPSOrderScheduPlanStep_8",
									"mmc-mrp-mservice-controlnode");
							putDateToMessage(message, new String[] {"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
									"FENABLEPRODUCT","FEXCEPTION", "FWORKSURPLUS","FASSIGED" }, new Object[] { orderSurplus, zero, orderSurplus,
											zero,exception, zero,zero });
							valuesList.add(message);
							continue;
						} else if (groupDefindId == null) {
							continue;
						}
						// 更新当前订单当前的可排日期
						Map<String, Object> message = initValue(orderMap, dateMap);
						//匹配待量
						assigedNumMatch(fieldToNum,orderMap,allField);
						Long org = MPSScheduleUtils.getLongValue(orderMap.get("production_org"));
						Long totalWorkcenter = MPSScheduleUtils.getTotalWorkcenter(orgWorkcenter,
								workcenterId, org);
						//原订单订单量
						BigDecimal orderSurplus = new BigDecimal(orderMap.get("order_num").toString());
						//待量匹配
						Object assigedNum = orderMap.get("assigedNum");
						BigDecimal mateNum = BigDecimal.ZERO;
						if(assigedNum!=null){
							mateNum = new BigDecimal(assigedNum.toString());
						}
						// Same matching rule as in changeProduction: order_num becomes the
						// unmatched rest and assigedNum is reset to zero.
						orderSurplus = orderSurplus.subtract(mateNum);
						orderMap.put("order_num", orderSurplus);
						orderMap.put("assigedNum", BigDecimal.ZERO);
						// The order is fully covered by matching. A row is written only when
						// something was matched, and the order stays in the list and is skipped
						// again on later dates.
						if(orderSurplus.compareTo(BigDecimal.ZERO)==0){
							if(mateNum.compareTo(BigDecimal.ZERO)>0){
								putDateToMessage(message, new String[]{"FWORKCENTRE","FTOTALWORKCENTER", "FGROUPID","FPLSDATE"}, 
										new Object[]{workcenterId,totalWorkcenter, groupId, date});
								putDateToMessage(message, 
										new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY",
												"FORDERREMAININGQTY", "FENABLEPRODUCT","FEXCEPTION", "FWORKSURPLUS", "FASSIGED"},
										new Object[] { orderSurplus, zero, orderSurplus, zero, "", zero, mateNum});
								valuesList.add(message);
								
							}
							continue;
						}
						putDateToMessage(message, new String[]{"FWORKCENTRE","FTOTALWORKCENTER", "FGROUPID","FPLSDATE"},
								new Object[]{workcenterId,totalWorkcenter,groupId, date});
						// 是否存在指定日期排产
						Boolean exsitAppointData = isExsitAppointData(sourcebillentryidsToAppointData, orderId);
						// 当前日期是否为指定日期
						Boolean appointDate = sameDate(date, exsitAppointData,
								sourcebillentryidsToAppointData, orderId);
						// 是否生产 并且该天的日期小于需求日期
						if (!exsitAppointData && isprouce && isBeforeRequiredate(orderMap, date)) {
							
							String exception = ResManager.loadKDString("当前排产日期小于物料满足日期，无法进行排产", "MPSOrderScheduPlanStep_4", "mmc-mrp-mservice-controlnode");
							putDateToMessage(message, new String[] {"FORDERINITIALQTY", "FORDERCALCULATEQTY",
									"FORDERREMAININGQTY","FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED" }, new Object[] { orderSurplus, zero,
											orderSurplus, zero, exception, zero ,mateNum});
							valuesList.add(message);
							continue;
						}
						//整单能否被容纳
						boolean isCapacity = false;
						// In split mode totalCapacity is the group's summed remaining capacity
						// over all plan dates. Otherwise it is zero and only wgdMap is filled. A
						// parent group, if any, lowers the child's figures.
						Map<String,Object> capacityMessage = getCapacityMessage(wgdMap, workcenterId, planDateList_string,
								sb, groupId, 
								initReduOrder, centerDateReduceCapacity, 
								groupIdToDateAndCapacityMap, isType,
								capacityRateMap,isSpiltOrder,date_string,planDateList);
						BigDecimal totalCapacity = (BigDecimal) capacityMessage.get("totalCapacity");
						Boolean isExitParent = (Boolean)capacityMessage.get("isExitParent");
						StringBuilder sb_parent = (StringBuilder)capacityMessage.get("sb_parent");
						// In split mode, an order larger than everything the group has left in the
						// horizon is flagged for whole-order rejection.
						if(isSpiltOrder && totalCapacity.compareTo(orderSurplus)<0){
							isCapacity = true;
						}
						
						// getStringSign overwrites sb with the date key, so the group key is
						// copied out first and restored right after.
						String workcenterAndGroup = sb.toString();
						String workcenterAndGroupDate = getStringSign(sb, workcenterAndGroup, date_string);
						// 获取产能
						BigDecimal allCapacity = wgdMap.get(workcenterAndGroupDate);
						sb.setLength(0);
						sb.append(workcenterAndGroup);
						// 是否跳过
						boolean isJump = judgeIsJumpOrder(groupAndMutexGroup, groupDefindId,
								alreadyGroupToDate,  groupId, 
								date_string, alreadyGroupDefinedToDate, 
								workcenterId);
						// 订单互斥
						if (isJump) {
							String exception = ResManager.loadKDString("互斥避让", "MPSOrderScheduPlanStep_1", "mmc-mps-mservice-controlnode");
							putDateToMessage(message, new String[] {"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
									 "FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED"},
									new Object[] { orderSurplus, zero, orderSurplus,
											allCapacity, exception, zero ,mateNum});
							valuesList.add(message);
							continue;
						}
						// A group with no entry for the date is treated as having zero capacity
						// from here on.
						if (allCapacity == null)
							allCapacity = BigDecimal.ZERO;
						// 判断产能是否足够,指定排产日期，并且产能不够
						if (exsitAppointData && !appointDate) {
							String exception = ResManager.loadKDString("非指定日期", "MPSOrderScheduPlanStep_15", "mmc-mps-mservice-controlnode");
							putDateToMessage(message, new String[] {"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
									 "FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED"},
									new Object[] { orderSurplus,zero , orderSurplus,
											allCapacity, exception, zero,mateNum });
							valuesList.add(message);
							continue;
						} else if (isSpiltOrder) {
							//判断产能能否满足订单
							if(isCapacity && !exsitAppointData){
								dateNoContainSchedu(sb_parent, wgdMap, orderSurplus,isExitParent, allCapacity, date_string,
										message, valuesList,mateNum);
								continue;
							}
 						    // The order fits and is placed whole. Example: 120 left and 80 ordered
 						    // leave 40 in wgdMap and add 80 to the day's used total. With a parent
 						    // group, 80 is also taken from the parent's capacity.
 						    if (allCapacity.compareTo(orderSurplus) >= 0) {
								if (upCapacity != null) {
									upCapacity = upCapacity.subtract(orderSurplus);
								}
								if (orderSurplus.compareTo(BigDecimal.ZERO) > 0) {
									putDateToAlreadyGroupAndDate(alreadyGroupToDate, date_string,
											groupId, alreadyGroupDefinedToDate,
											groupDefindId);
								}
								BigDecimal surplusallCapacity = allCapacity.subtract(orderSurplus);
								putDateToMessage(message, new String[] {"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",										
										"FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED"}, new Object[] {
										orderSurplus, orderSurplus, zero,
										surplusallCapacity, "", zero ,mateNum});
								valuesList.add(message);
								wgdMap.put(workcenterAndGroupDate, surplusallCapacity);
								putUseCapacityToMap(workcenterUseCapacity, orderSurplus, alreadyCenter);
								if(isExitParent){
									updateParentGroupNum(sb_parent,orderSurplus, wgdMap,
											date_string, workCenterGroupIdToUpCapacityMap,true);
								}
								if(orderSurplus.compareTo(BigDecimal.ZERO)>0){
									Map<String,Object> resultMap = new HashMap<String,Object>(message.size());
									resultMap.putAll(message);
									resultValues.add(resultMap);
								}
								// Fully placed orders leave the live list.
								iterator.remove();
								continue;
							} else if(exsitAppointData){
								//指定排产日期内排不下
								String exception = ResManager.loadKDString("指定排产日期内排不下", "MPSOrderScheduPlanStep_14",
										"mmc-mps-mservice-controlnode");
								putDateToMessage(message,new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY",// 计算数量
										"FORDERREMAININGQTY","FENABLEPRODUCT",//剩余数量
										"FEXCEPTION", "FWORKSURPLUS", "FASSIGED"},
										new Object[] {orderSurplus, zero,//计算数量为0
													  orderSurplus,
													 allCapacity, exception,zero,mateNum });
								valuesList.add(message);
								continue;
							}else {
								// 部分集约
								BigDecimal orderSurplu = orderSurplus.subtract(allCapacity);
								if (upCapacity != null) {
									upCapacity = upCapacity.subtract(allCapacity);
								}
								if (allCapacity.compareTo(BigDecimal.ZERO) > 0) {
									putDateToAlreadyGroupAndDate(alreadyGroupToDate, date_string,
											groupId, alreadyGroupDefinedToDate,
											groupDefindId);
								}
								orderMap.put("order_num", orderSurplu);
								String exception = "";
								if (allCapacity.compareTo(BigDecimal.ZERO) == 0) {
									exception = ResManager.loadKDString("产能不足", "MPSOrderScheduPlanStep_12",
											"mmc-mps-mservice-controlnode");
								}
								putDateToMessage(message,new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY",// 计算数量
													"FORDERREMAININGQTY","FENABLEPRODUCT",//剩余数量
													"FEXCEPTION", "FWORKSURPLUS", "FASSIGED"},
													new Object[] {orderSurplus, allCapacity,//计算数量
																 orderSurplu,
																 zero, exception,zero,mateNum });
								valuesList.add(message);
								wgdMap.put(workcenterAndGroupDate, BigDecimal.ZERO);
								putUseCapacityToMap(workcenterUseCapacity, allCapacity, alreadyCenter);
								if(isExitParent){
									updateParentGroupNum(sb_parent,allCapacity, wgdMap,
											date_string, workCenterGroupIdToUpCapacityMap,true);
								}
								// With a parent group, the result row is emitted now and the order
								// stays in the list for later dates.
								if(isExitParent){
									Map<String,Object> resultMap = new HashMap<String,Object>(message.size());
									resultMap.putAll(message);
									resultValues.add(resultMap);
									continue;
								}
								Map<String,Object> resultMap = new HashMap<String,Object>(message.size());
								resultMap.putAll(message);
								if(orderSurplus.compareTo(BigDecimal.ZERO)==0){
									resultValues.add(resultMap);
									iterator.remove();
									continue;
								}else if(surplusCapacityGroup != null 
										&& surplusCapacityGroup.contains(groupId)){
									orderNumNoUseUp.put(orderId, resultMap);
									continue;
								}
								resultValues.add(resultMap);
								continue;
							}
						} else {
							// 产能
							BigDecimal calcNum = BigDecimal.ZERO;
							// 剩余数量
							BigDecimal surplusNum = BigDecimal.ZERO;
							//是否可以产能不足
							boolean isBenotCapa = false;
							logger.info("allCapacity" + allCapacity + ":" + orderSurplus);
							// Non-split mode. Strictly greater capacity places the whole order;
							// equal capacity falls to the else branch, which also places it whole.
							// Example: 80 left and 80 ordered give calcNum 80, surplusNum 0,
							// wgdMap 0 and no shortage row.
							if (allCapacity.compareTo(orderSurplus) > 0) {
								calcNum = orderSurplus;
								wgdMap.put(workcenterAndGroupDate,allCapacity.subtract(orderSurplus));
							} else {
								// In non-split mode, an appointed-date order that does not fit
								// is rejected whole, with no partial fill.
								if(exsitAppointData && allCapacity.compareTo(orderSurplus) < 0){
									String exception = ResManager.loadKDString("指定排产日期内排不下", "MPSOrderScheduPlanStep_14",
											"mmc-mps-mservice-controlnode");
									putDateToMessage(message,new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY",// 计算数量
											"FORDERREMAININGQTY","FENABLEPRODUCT",//剩余数量
											"FEXCEPTION", "FWORKSURPLUS", "FASSIGED"},
											new Object[] {orderSurplus, zero,//计算数量为0
														  orderSurplus,
														 allCapacity, exception,zero,mateNum });
									valuesList.add(message);
									continue;
								}
								// A partial fill. A negative capacity counts as zero, so nothing
								// is placed but the row still records the whole remainder.
								isBenotCapa = true;
								if (allCapacity.compareTo(BigDecimal.ZERO) < 0)
									allCapacity = BigDecimal.ZERO;
								calcNum = allCapacity;
								surplusNum = orderSurplus.subtract(allCapacity);
								wgdMap.put(workcenterAndGroupDate, BigDecimal.ZERO);
							}
							logger.info("calcNum"+calcNum);
							if (calcNum.compareTo(BigDecimal.ZERO) > 0) {
								// 上阶产能处理
								if (upCapacity != null) {
									upCapacity = upCapacity.subtract(calcNum);
								}
								putDateToAlreadyGroupAndDate(alreadyGroupToDate,
										date_string, groupId, alreadyGroupDefinedToDate,
										groupDefindId);
							}
							// The placed amount, possibly zero, is added to the day's used total
							// that the surplus pass subtracts.
							putUseCapacityToMap(workcenterUseCapacity, calcNum, alreadyCenter);
							if (isExitParent) {
								updateParentGroupNum(sb_parent, calcNum,
										wgdMap, date_string, workCenterGroupIdToUpCapacityMap,true);
							}
							orderMap.put("order_num", surplusNum);
							String exception = "";
							// A missing capacity entry for the date replaces the shortage text
							// with a no-capacity text and suppresses the extra shortage row.
							if (dateAndCapacityMap == null
									|| !dateAndCapacityMap.containsKey(date_string)) {
								// 当天无产能
								exception = ResManager.loadKDString("无产能，未排产", "MPSOrderScheduPlanStep_6",
										"mmc-mps-mservice-controlnode");
								isBenotCapa = false;
							}
							// 产能不足
							if (allCapacity.compareTo(BigDecimal.ZERO) == 0 && calcNum.compareTo(BigDecimal.ZERO) == 0 && isBenotCapa) {
								exception = ResManager.loadKDString("产能不足", "MPSOrderScheduPlanStep_12", "mmc-mps-mservice-controlnode");
								isBenotCapa = false;
							}
							putDateToMessage(message, new String[] {"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
									 "FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED"},
									new Object[] { orderSurplus, calcNum, surplusNum,
											allCapacity.subtract(calcNum), exception,zero,mateNum });
							valuesList.add(message);
							// When part was placed, a second row carries the unplaced remainder
							// with the shortage text.
							if (isBenotCapa && surplusNum.compareTo(BigDecimal.ZERO) > 0) {
								exception = ResManager.loadKDString("产能不足", "MPSOrderScheduPlanStep_12",
										"mmc-mps-mservice-controlnode");
								Map<String, Object> message_clone = new HashMap<String, Object>(message);
								putDateToMessage(message_clone,
										new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY",
												"FORDERREMAININGQTY","FENABLEPRODUCT", 
												"FEXCEPTION", "FWORKSURPLUS", "FASSIGED" },
										new Object[] { surplusNum, zero, surplusNum,
												allCapacity.subtract(calcNum), exception ,zero,mateNum});
								valuesList.add(message_clone);

							}
							Map<String,Object> resultMap = new HashMap<String,Object>(message.size());
							resultMap.putAll(message);
							// Orders with nothing left are finished. Otherwise a surplus group
							// holds its result row for the surplus pass, while other groups emit
							// it and keep the order for later dates.
							if(surplusNum.compareTo(BigDecimal.ZERO)==0){
								logger.info("surplusNum"+resultMap.toString());
								resultValues.add(resultMap);
								iterator.remove();
								continue;
							}else if(surplusCapacityGroup != null 
									&& surplusCapacityGroup.contains(groupId)){
								orderNumNoUseUp.put(orderId, resultMap);
								continue;
							}
							resultValues.add(resultMap);
						}
					}
					// The lowered upper-level capacity is stored back for the date, clamped at
					// zero.
					if (upCapacity != null) {
						 logger.info("surpluscalcNum" + upCapacity);
						if(upCapacity.compareTo(BigDecimal.ZERO)<=0){
							upCapacity=BigDecimal.ZERO;
						}
						dateAndUpCapacity.put(date_string, upCapacity);
					}
				}
				// Surplus pass: each surplus group may use the work center's leftover for the day,
				// which is its day total less what all groups placed and less reserved orders.
				if(surplusCapacityGroup!=null){
					for (Long groupId : surplusCapacityGroup) {
						// 是否存在上级分组
						boolean isExitParent = false;
						StringBuilder workCenterAndGroupsb = new StringBuilder();
						workCenterAndGroupsb.append(workcenterId).append(".").append(groupId);
						//分组上阶工作中心与分组
						Map<String, BigDecimal> dateAndUpCapacity = workCenterGroupIdToUpCapacityMap
								.get(workCenterAndGroupsb.toString());
						BigDecimal upCapacity = null;
						if(dateAndUpCapacity!=null){
							upCapacity = dateAndUpCapacity.get(date_string);
						}
						StringBuilder sb_parent = new StringBuilder();
						List<CapacityRateModel> capacityRate = MPSScheduleUtils
								.getCapacityRate(capacityRateMap, workcenterId, groupId);
						// Only the first capacity-rate entry is used to name the parent group.
						if (capacityRate != null && capacityRate.size() != 0) {
							CapacityRateModel capacityRateModel = capacityRate.get(0);
							Long sourceGroupId = capacityRateModel.getSourceGroupId();
							sb_parent.append(workcenterId).append(".").append(sourceGroupId);
							isExitParent = true;
						}
						List<Long> orderIdList = groupAndOrder.get(groupId);
						// 工作中心分组/日期
						String workcenterAndGroup = workCenterAndGroupsb.toString();
						String workcenterAndGroupDate = getStringSign(new StringBuilder(), 
								workcenterAndGroup, date_string);
						//预留订单产能
						BigDecimal reduOrderCapacuty = getReduOrderCapacuty(initReduOrder, workcenterId, date);
						// 遍历分组去取订单
						Iterator<Long> iterator_surplus = orderIdList.iterator();
						while (iterator_surplus.hasNext()) {
							// 订单ID
							Long orderId = iterator_surplus.next();
							Map<String, Object> orderMap = orderAndOrderMessage.get(orderId);
							Long groupDefindId = orderIdToGroupDefineIdMap.get(orderId);
							groupId = groupDefineToGroupMap.get(groupDefindId);
							if (moreGroupOrderId.contains(orderId) || groupDefindId == null)
								continue;
							// Only orders whose own group is a surplus group are handled in this
							// pass.
							Long group = groupDefineToGroupMap.get(groupDefindId);
							if(!surplusCapacityGroup.contains(group)){
								continue;
							}
							// 是否存在指定日期排产
							Boolean exsitAppointData = isExsitAppointData(sourcebillentryidsToAppointData, orderId);
							// 当前日期是否为指定日期
							Boolean appointDate = sameDate(date, exsitAppointData,
									sourcebillentryidsToAppointData, orderId);
							// 更新当前订单当前的可排日期
							Map<String, Object> message = initValue(orderMap, dateMap);
							//订单量
							BigDecimal orderSurplus = new BigDecimal(orderMap.get("order_num").toString());
							//待量匹配
							Object assigedNum = orderMap.get("assigedNum");
							BigDecimal mateNum = BigDecimal.ZERO;
							if(assigedNum!=null){
								mateNum = new BigDecimal(assigedNum.toString());
							}
							// assigedNum was reset in the main pass, so for an order that went
							// through it the matched amount here is zero.
							orderSurplus = orderSurplus.subtract(mateNum);
							orderMap.put("order_num", orderSurplus);
							orderMap.put("assigedNum", BigDecimal.ZERO);
							logger.info("surorderSurplus"+upCapacity);
							if(orderSurplus.compareTo(BigDecimal.ZERO)==0){
								continue;
							}
							Long org = MPSScheduleUtils.getLongValue(orderMap.get("production_org"));
							Long totalWorkcenter = MPSScheduleUtils.getTotalWorkcenter(orgWorkcenter,
									workcenterId, org);
							Long planer = (Long)ObjectConverter.convert(workCenterToPlanerMap.get(workcenterId), Long.class, false);
							putDateToMessage(message,  new String[]{"FWORKCENTRE","FTOTALWORKCENTER","FPLSPLANNERID","FGROUPID","FPLSDATE"},
									new Object[]{workcenterId, totalWorkcenter, planer,groupId, date});
							// 是否生产 并且该天的日期小于需求日期
							if (!exsitAppointData && isprouce && isBeforeRequiredate(orderMap, date)) {
								String exception = ResManager.loadKDString("当前排产日期小于物料满足日期，无法进行排产", "MPSOrderScheduPlanStep_4",
										"mmc-mrp-mservice-controlnode");
								putDateToMessage(message, new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
										"FENABLEPRODUCT",	"FEXCEPTION", "FWORKSURPLUS","FASSIGED" }, new Object[] { orderSurplus, zero,
												orderSurplus, zero, exception, zero,mateNum });
								valuesList.add(message);
								continue;
							}
							//整单能否被容纳
							boolean isCapacity = false;
							//{互斥模型/互斥关系ID/互斥本产线在关系中的ID/其它产线互斥}
							Map<Long,Map<String,Map<Long,List<Long>>>> groupAndMutexGroup =getMutexGroupMessage(groupIdToMutexModelMap,
									workcenterId, group, groupToGroupDefineMap, null);
							// 查询已经使用产能
							BigDecimal useCapacity = alreadyCenter.get(workcenterUseCapacity);
							if (useCapacity == null)
								useCapacity = BigDecimal.ZERO;
							Map<String, BigDecimal> totalCapacityMap = groupIdTotalCapacityMap.get(workcenterId);
							BigDecimal totalCapacity = totalCapacityMap.get(date_string);
							//获取物料未使用部分产能
							BigDecimal surplusCapacity = BigDecimal.ZERO;
							if(reduOrderCapacuty==null){
								reduOrderCapacuty = BigDecimal.ZERO;
							}
							if(totalCapacity!=null){
								surplusCapacity = totalCapacity.subtract(useCapacity).subtract(reduOrderCapacuty);
							}
							// Split mode: the order is rejected whole when the group's remaining
							// capacity over all dates plus today's work-center leftover cannot
							// cover it.
							if(isSpiltOrder){
								BigDecimal allDatetotalCapacity = getTotalCapacity(wgdMap, planDateList_string, 
										workCenterAndGroupsb, workcenterId, groupId,
										initReduOrder, centerDateReduceCapacity, groupIdToDateAndCapacityMap, isType);
								//获取所有时间总产能
								if(allDatetotalCapacity.add(surplusCapacity).compareTo(orderSurplus)<0){
									isCapacity = true;
								}
							}
							logger.info("totalCapacity:" + totalCapacity+ "useCapacity:" + useCapacity+"reduOrderCapacuty:"+reduOrderCapacuty);
							// 订单互斥
							boolean isJump = judgeIsJumpOrder(groupAndMutexGroup, 
									groupDefindId, alreadyGroupToDate, 
									group,date_string,
									alreadyGroupDefinedToDate, workcenterId);
							if (isJump) {
								String exception = ResManager.loadKDString("互斥避让", "MPSOrderScheduPlanStep_1",
										"mmc-mps-mservice-controlnode");
								// 获取产能
								BigDecimal allCapacity = wgdMap.get(workcenterAndGroupDate);
								putDateToMessage(message, new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
										"FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED" },
										new Object[] { orderSurplus, zero, orderSurplus,
												allCapacity, exception, surplusCapacity ,mateNum});
								valuesList.add(message);
								continue;
							}
							// 判断产能是否足够,指定排产日期，并且产能不够
							if (exsitAppointData && !appointDate) {
								String exception = ResManager.loadKDString("非指定日期", "MPSOrderScheduPlanStep_15",
										"mmc-mps-mservice-controlnode");
								putDateToMessage(message, new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
										"FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED" }, new Object[] { orderSurplus, zero, orderSurplus,
												zero, exception, zero,mateNum });
								valuesList.add(message);
								continue;
							} else if (isSpiltOrder) {
								// The order is rejected whole, and any held main-pass result row
								// for it is emitted as it stands.
								if (isCapacity && !exsitAppointData) {
									// 对产能进行-值的判断
									if (surplusCapacity.compareTo(BigDecimal.ZERO) < 0)
										surplusCapacity = BigDecimal.ZERO;
									//未排为，本次排产+历次剩余
									String exception = ResManager.loadKDString("富余产能不足", "MPSOrderScheduPlanStep_11",
											"mmc-mps-mservice-controlnode");
									putDateToMessage(message, new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
											"FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED" },
											new Object[] { orderSurplus, zero, orderSurplus,
													zero, exception, surplusCapacity ,mateNum});
									valuesList.add(message);
									if(orderNumNoUseUp.containsKey(orderId)){
										Map<String,Object> objects = orderNumNoUseUp.get(orderId);
										resultValues.add(objects);
									}
									continue;
								} else if (surplusCapacity.compareTo(orderSurplus) >= 0 &&
										(upCapacity==null ||upCapacity.compareTo(orderSurplus)>0)) {
									Map<String, Object> message_clone = new HashMap<String, Object>(8);
									message_clone.putAll(message);
									putDateToMessage(message, new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
											"FENABLEPRODUCT","FEXCEPTION", "FWORKSURPLUS","FASSIGED" },
											new Object[] { orderSurplus,  orderSurplus, zero,
													zero, "", surplusCapacity.subtract(orderSurplus) ,mateNum});
									valuesList.add(message);
									// The group's own day capacity is zeroed even though the order
									// drew on the work center's leftover.
									wgdMap.put(workcenterAndGroupDate, BigDecimal.ZERO);
									if(upCapacity != null)
										upCapacity = upCapacity.subtract(orderSurplus);
									putUseCapacityToMap(workcenterUseCapacity, orderSurplus, alreadyCenter);
									// 记录已排分组与日期
									putDateToAlreadyGroupAndDate(alreadyGroupToDate, date_string,
											groupId, alreadyGroupDefinedToDate, groupDefindId);
									if(orderNumNoUseUp.containsKey(orderId)){
										Map<String,Object> objects = orderNumNoUseUp.get(orderId);
										BigDecimal capacity = (BigDecimal)objects.get("FORDERCALCULATEQTY");
										orderSurplus = orderSurplus.add(capacity);
										putDateToMessage(message_clone, new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY",
												"FORDERREMAININGQTY","FENABLEPRODUCT", "FEXCEPTION",
												"FWORKSURPLUS", "FASSIGED" },
												new Object[] { orderSurplus, orderSurplus, zero, 
														zero, "", zero,mateNum });
										resultValues.add(message_clone);
									}else if(orderSurplus.compareTo(BigDecimal.ZERO)>0){
										resultValues.add(message);
									}
									iterator_surplus.remove();
									continue;
								} else if(exsitAppointData){
									//指定排产日期内排不下
									String exception = ResManager.loadKDString("指定排产日期内排不下", "MPSOrderScheduPlanStep_14",
											"mmc-mps-mservice-controlnode");
									putDateToMessage(message,new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY",// 计算数量
											"FORDERREMAININGQTY","FENABLEPRODUCT",//剩余数量
											"FEXCEPTION", "FWORKSURPLUS", "FASSIGED"},
											new Object[] {orderSurplus,zero,  
														 orderSurplus, 
														 zero,
														 exception, zero,mateNum });
									valuesList.add(message);
									continue;
								} else {// 部分集约
									// A partial fill. Example with upper limit 30, leftover 50 and
									// 80 ordered: the request is 80 − 30 = 50, which the leftover
									// covers, so 50 is placed, 30 remains as order_num, and the
									// upper limit drops to zero.
									BigDecimal initOrderNum = orderSurplus;
									BigDecimal useorderSurplus;
									if (surplusCapacity.compareTo(BigDecimal.ZERO) < 0)
										surplusCapacity = BigDecimal.ZERO;
									if (upCapacity != null) {
										useorderSurplus = orderSurplus.subtract(upCapacity);
									} else
										useorderSurplus = orderSurplus;
									// What remains of the order is its quantity less what is
									// placed: the request when the leftover covers it, else the
									// leftover. It is written as the remaining quantity and saved
									// as order_num.
									if (surplusCapacity.compareTo(useorderSurplus) >= 0) {
										orderSurplus = orderSurplus.subtract(useorderSurplus);
									} else if (surplusCapacity.compareTo(BigDecimal.ZERO) > 0) {
										orderSurplus = orderSurplus.subtract(surplusCapacity);
									} else {
										useorderSurplus = BigDecimal.ZERO;
									}
									if(surplusCapacity.compareTo(BigDecimal.ZERO)>0){
										putDateToAlreadyGroupAndDate(alreadyGroupToDate, 
												date_string, groupId, 
												alreadyGroupDefinedToDate, groupDefindId);
									}
									// FWORKSURPLUS reports the whole leftover when it covered the
									// request, and zero otherwise.
									BigDecimal subtract = surplusCapacity.subtract(useorderSurplus);
									subtract = subtract.compareTo(BigDecimal.ZERO)>=0?surplusCapacity:BigDecimal.ZERO;
									// The quantity placed is the leftover, at most the request.
									surplusCapacity = surplusCapacity.min(useorderSurplus);
									putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY",// 计算数量
											"FORDERREMAININGQTY","FENABLEPRODUCT",//剩余数量
											"FEXCEPTION", "FWORKSURPLUS", "FASSIGED"},
											new Object[] {initOrderNum,surplusCapacity,//计算数量
														  orderSurplus,
														  zero,"",subtract,mateNum });
									valuesList.add(message);
									orderMap.put("order_num", orderSurplus);
									wgdMap.put(workcenterAndGroupDate, BigDecimal.ZERO);
									// 上阶产能处理
									if(upCapacity!=null) {
										upCapacity = upCapacity.subtract(useorderSurplus);
										upCapacity = upCapacity.compareTo(BigDecimal.ZERO) > 0
													?upCapacity:BigDecimal.ZERO;
									}
									putUseCapacityToMap(workcenterUseCapacity, surplusCapacity, alreadyCenter);
									
									// A held main-pass row absorbs this placement: its quantity is
									// added, and the merged copy is emitted instead.
									if (orderNumNoUseUp.containsKey(orderId)) {
										Map<String, Object> message_clone = new HashMap<String, Object>(8);
										message_clone.putAll(message);
										Map<String, Object> objects = orderNumNoUseUp.get(orderId);
										BigDecimal capacity = (BigDecimal) objects.get("FORDERCALCULATEQTY");
										surplusCapacity = surplusCapacity.add(capacity);
										putDateToMessage(message_clone,new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY",// 计算数量
												"FORDERREMAININGQTY","FENABLEPRODUCT",//剩余数量
												"FEXCEPTION", "FWORKSURPLUS", "FASSIGED"},
												new Object[] {initOrderNum, surplusCapacity, orderSurplus, 
															  zero, "",
															  zero ,mateNum});
										resultValues.add(message_clone);
										continue;
									} else {
										resultValues.add(message);
									}
										
								}
							} else {
								// Non-split surplus placement. Example: leftover 200, order 80 and
								// upper limit 50 place 50. That leaves 30 as order_num and drops
								// the upper limit to zero.
								BigDecimal calcNum = BigDecimal.ZERO;
								BigDecimal surplusNum = BigDecimal.ZERO;
								Boolean isBenotCapa = false;
								logger.info("surplusCapacity:" + surplusCapacity + "orderSurplus:" + orderSurplus+ "upCapacity:" + upCapacity);
								if (surplusCapacity.compareTo(orderSurplus) > 0) {
									if (upCapacity != null && upCapacity.compareTo(orderSurplus) < 0) {
										
										surplusNum = orderSurplus.subtract(upCapacity);
										orderMap.put("order_num", surplusNum);
										calcNum = upCapacity;
									} else {
										calcNum = orderSurplus;
									}
									if (upCapacity != null)
										upCapacity = upCapacity.subtract(calcNum);
								} else {
									// 指定排产日期且当天排不下时，不排到其他天
									if (exsitAppointData && surplusCapacity.compareTo(orderSurplus) < 0) {
										String exception = ResManager.loadKDString("指定排产日期内排不下", "MPSOrderScheduPlanStep_14",
												"mmc-mps-mservice-controlnode");
										putDateToMessage(message, new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY",
												"FORDERREMAININGQTY","FENABLEPRODUCT",	"FEXCEPTION", "FWORKSURPLUS","FASSIGED" },
												new Object[] { orderSurplus, zero,
														orderSurplus,zero, exception, zero ,mateNum});
										valuesList.add(message);
										continue;
									}
									isBenotCapa = true;
									// 对产能进行-值的判断
									if (surplusCapacity.compareTo(BigDecimal.ZERO) < 0)
										surplusCapacity = BigDecimal.ZERO;
									
									
									// When the leftover is no larger than the order, the leftover
									// is placed, capped by the upper limit, and the rest is kept.
									calcNum = surplusCapacity;
									if (upCapacity != null) {
										if(upCapacity.compareTo(calcNum) < 0){
											calcNum = upCapacity;
											surplusNum = orderSurplus.subtract(calcNum);
										}else{
											surplusNum = orderSurplus.subtract(calcNum);
										}
									}else{
										surplusNum = orderSurplus.subtract(calcNum);
									}
									orderMap.put("order_num", surplusNum);
									if(upCapacity !=null)
										upCapacity = upCapacity.subtract(calcNum);
								}
								// 更新上级分组产能
								if (isExitParent) {
									updateParentGroupNum(sb_parent, calcNum, wgdMap, date_string, workCenterGroupIdToUpCapacityMap,false);
								}
								logger.info("surpluscalcNum" + calcNum);
								if (calcNum.compareTo(BigDecimal.ZERO) > 0) {
									putDateToAlreadyGroupAndDate(alreadyGroupToDate, date_string,
											groupId, alreadyGroupDefinedToDate, groupDefindId);
								}
								putUseCapacityToMap(workcenterUseCapacity, calcNum, alreadyCenter);
								putDateToMessage(message, new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY",
										"FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS","FASSIGED" },
										new Object[] { orderSurplus, calcNum, surplusNum, zero, "" ,
												surplusCapacity.subtract(calcNum),mateNum});
								valuesList.add(message);
								// 计算产能，拆分后判断是否有未排部分
								if (isBenotCapa) {
									String exception = ResManager.loadKDString("富余产能不足", "MPSOrderScheduPlanStep_11",
											"mmc-mps-mservice-controlnode");
									if (calcNum.compareTo(BigDecimal.ZERO) <= 0) {
										message.put("FEXCEPTION", exception);
									} else {
										Map<String, Object> message_clone = new HashMap<String, Object>(message);
										putDateToMessage(message_clone,new String[] { "FORDERINITIALQTY", "FORDERCALCULATEQTY",
												"FORDERREMAININGQTY","FENABLEPRODUCT", "FEXCEPTION", "FWORKSURPLUS", "FASSIGED"},
												new Object[] { surplusNum, zero, surplusNum,
														zero, exception, zero,mateNum });
										valuesList.add(message_clone);
									}
								}
								Map<String,Object> message_clone = new HashMap<String,Object>(8);
								message_clone.putAll(message);
								boolean isAdd = false;
								// A held main-pass row gets this pass's quantity added to
								// FSCHEDULEQTY and is emitted when the sum is positive.
								if (orderNumNoUseUp.containsKey(orderId)) {
									Map<String,Object> objects = orderNumNoUseUp.get(orderId);
									BigDecimal capacity = (BigDecimal) objects.get("FSCHEDULEQTY");
									capacity = capacity.add(calcNum);
									if(capacity.compareTo(BigDecimal.ZERO)>0){
										objects.put("FSCHEDULEQTY", capacity);
										resultValues.add(objects);
									}
									logger.info("orderNumNoUseUp"+objects.toString());
									isAdd = true;
								}else if(orderSurplus.compareTo(BigDecimal.ZERO)>0){
									resultValues.add(message_clone);
									isAdd = true;
								}
								// Finished orders leave the list. A result row is added here only
								// if none was added above.
								if(surplusNum.compareTo(BigDecimal.ZERO)==0){
									if(!isAdd){
										resultValues.add(message_clone);
									}
									iterator_surplus.remove();
								}
							}
						}
						// Stores the lowered upper-level capacity for the date. The map is
						// non-null whenever upCapacity is, because upCapacity was read from it.
						if (upCapacity != null) {
							logger.info("supCapacity"+upCapacity.toString());
							dateAndUpCapacity.put(date_string, upCapacity);
							if(dateAndUpCapacity!=null){
								logger.info("formatsupCapacity"+dateAndUpCapacity.toString());
							}
						}
					}
				}
			}
		}
		// Saved once, after all work centers, with detail rows first.
		saveDetailDataToDB(valuesList, planprogram, remessage);
		saveResultDataToDB(resultValues, planprogram, orderAndNum, configureToFeature, workCenterDateChangeSeqMap, remessage);
	}

    /**
     * Builds a key from the order's values for allField in the set's iteration order, reading
     * sourcebillid as sourcebillid_old and missing values as 0. It then takes up to order_num from
     * fieldToNum under that key. Example: a pool of 30 and an order of 100 give assigedNum 30 and
     * leave the pool at 0. A pool of 150 gives 100 and leaves 50. The key order must match how
     * fieldToNum was keyed.
     */
    private void assigedNumMatch(Map<String, BigDecimal> fieldToNum, Map<String, Object> orderMap, Set<String> allField) {
        /**
         * 按字段值拼出键，从可分配数量中扣减本订单数量
         */
        StringBuilder stringBuilder = new StringBuilder();
        Object order_num = orderMap.get("order_num");
        BigDecimal ordernum = BigDecimal.ZERO;
        if(null!=order_num){
            ordernum = new BigDecimal(order_num.toString());
        }
        for(String field:allField){
            if("sourcebillid".equals(field)){
                field = "sourcebillid_old";
            }
            Object o = orderMap.get(field);
            if(o == null) o = 0;
            stringBuilder.append(o).append(",");
        }
        String key = "";
        // Drops the trailing comma; with no fields the key stays empty.
        if(stringBuilder.length()>1){
            key = stringBuilder.substring(0,stringBuilder.length()-1);
        }
        BigDecimal num = fieldToNum.get(key);
        if(num!=null){
            if(ordernum.compareTo(num)>0){
                orderMap.put("assigedNum",num);
                fieldToNum.put(key,BigDecimal.ZERO);
            }else {
                orderMap.put("assigedNum",ordernum);
                num  = num.subtract(ordernum);
                fieldToNum.put(key,num);
            }
        }
    }
    /**
     * Writes a whole-order rejection row whose FENABLEPRODUCT is the group's remaining capacity
     * for the day, or the parent group's when that is smaller.
     */
    private void dateNoContainSchedu(StringBuilder sb_parent, Map<String, BigDecimal> wgdMap, BigDecimal orderSurplus, Boolean isExitParent, BigDecimal allCapacity, String date_string, Map<String, Object> message, List<Map<String, Object>> valuesList, BigDecimal mateNum) {
        /**
         * 存在父组且父组产能更小时，取父组的
         */
        BigDecimal reCapacity = allCapacity;
        if(isExitParent){
            String parentGroup = sb_parent.toString();
            parentGroup = getStringSign(new StringBuilder(), parentGroup, date_string);
            BigDecimal parentCapacity = wgdMap.get(parentGroup);
            if(parentCapacity!=null){
                if(parentCapacity.compareTo(allCapacity)<0){
                    reCapacity = parentCapacity;
                }
            }
        }
        String exception = ResManager.loadKDString("日期内排不下","MPSOrderScheduPlanStep_2", "mmc-mps-mservice-controlnode", new Object[0]);
        putDateToMessage(message,new String[]{"FORDERINITIALQTY","FORDERCALCULATEQTY","FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"},new Object[]{orderSurplus,zero,orderSurplus,reCapacity,exception,zero,mateNum});
        valuesList.add(message);
    }
    /**
     * Returns "totalCapacity", "isExitParent" and "sb_parent", where sb_parent is
     * "workcenter.parentgroup" or empty when there is no parent. In split mode totalCapacity is
     * the summed remaining over all dates, replaced by the parent-clamped sum when a parent
     * exists. Otherwise it stays zero and only wgdMap is filled.
     */
    private Map<String, Object> getCapacityMessage(Map<String, BigDecimal> wgdMap, Long workcenterId, List<String> planDateList_string, StringBuilder sb, Long groupId, List<ReduOrderModel> initReduOrder, Map<String, BigDecimal> centerDateReduceCapacity, Map<String, Map<String, BigDecimal>> groupIdToDateAndCapacityMap, boolean isType, Map<Long, List<CapacityRateModel>> capacityRateMap, boolean isNew, String date_string, List<Date> planDateList) {
        /**
         * 新增是否存在父物料标记
         */
        Map<String,Object> totalAndExitParent = new HashMap<>(2);
        totalAndExitParent.put("isExitParent", false);
        StringBuilder sb_parent = new StringBuilder();
        BigDecimal totalCapacity = BigDecimal.ZERO;
        /**
         * 根据新旧
         * 获取总产能
         */
        if(isNew){
            totalCapacity = getTotalCapacity(wgdMap, planDateList_string, sb, workcenterId, groupId, initReduOrder, centerDateReduceCapacity, groupIdToDateAndCapacityMap,isType);
        }else {
            // Non-split mode only makes sure wgdMap entries exist; callers do not read
            // totalCapacity in this mode.
            getGroupAndDateCapacity(wgdMap, planDateList_string, sb, workcenterId, groupId, initReduOrder, groupIdToDateAndCapacityMap,isType,capacityRateMap);
        }
        /**
         * 获取是否存在父物料，有的话取最小的
         */
        List<CapacityRateModel> capacityRate = MPSScheduleUtils.getCapacityRate(capacityRateMap, workcenterId, groupId);
        if(capacityRate==null||capacityRate.size()==0){
            /**
             * 不存在，则跳过后面的
             */
        }else {
            CapacityRateModel capacityRateModel = capacityRate.get(0);
            Long sourceGroupId = capacityRateModel.getSourceGroupId();
            sb_parent.append(workcenterId).append(".").append(sourceGroupId);
            totalAndExitParent.put("isExitParent", true);
            /**
             * 比较父组的产能
             */
            if(isNew){
                // getTotalSpecialCapacity compares against the parent's wgdMap entries, so this
                // call comes first to create them.
                getTotalCapacity(wgdMap, planDateList_string, sb_parent, workcenterId, sourceGroupId, initReduOrder, centerDateReduceCapacity, groupIdToDateAndCapacityMap,isType);
                /**
                 * 子组产能，
                 */
                BigDecimal totalSpecialCapacity = getTotalSpecialCapacity(wgdMap, planDateList, sb_parent, workcenterId, sourceGroupId, initReduOrder, groupIdToDateAndCapacityMap, sb);
                totalCapacity = totalSpecialCapacity;

            }else {
                getGroupAndDateCapacity(wgdMap, planDateList_string, sb_parent, workcenterId, sourceGroupId, initReduOrder, groupIdToDateAndCapacityMap,isType,capacityRateMap);
                /**
                 * 如果父组的产能大于子组的，则使用子组的
                 */
                changeCapacity(sb_parent, sb, date_string, wgdMap);
            }
        }
        totalAndExitParent.put("totalCapacity", totalCapacity);
        totalAndExitParent.put("sb_parent",sb_parent);
        return totalAndExitParent;
    }
    /**
     * Pairs key[i] with values[i], so both arrays must have the same length. Three keys are
     * mirrored under the names the result insert uses: FGROUPID to FGROUP, FPLSDATE to
     * FSHEDULEDATE and FORDERCALCULATEQTY to FSCHEDULEQTY. A null FTOTALWORKCENTER falls back to
     * FWORKCENTRE, which therefore has to come earlier in the same key array or be set beforehand.
     */
    private void putDateToMessage(Map<String, Object> message,String [] key,Object[] values) {
        /**
         * 对字段的处理
         */
        int i = 0;
        for(String field :key){
            Object value = values[i];
            if("FTOTALWORKCENTER".equals(field)){
                if(values[i]==null) {
                    value = message.get("FWORKCENTRE");
                }
            }else if("FGROUPID".equals(field)){
                message.put("FGROUP",value);
            }else if("FPLSDATE".equals(field)){
                message.put("FSHEDULEDATE",value);
            }else if("FORDERCALCULATEQTY".equals(field)){
                message.put("FSCHEDULEQTY",value);
            }
            message.put(field,value);
            i++;
        }
    }
    /**
     * Null when the group has no upper-level map or no entry for the date.
     */
    private BigDecimal getUpCapacity(Map<String, BigDecimal> dateAndUpCapacity, String date_string) {
        BigDecimal upCapacity = null;
        if(dateAndUpCapacity!=null){
            upCapacity = dateAndUpCapacity.get(date_string);
        }
        return upCapacity;
    }
    /**
     * Clears the builder before writing, so whatever a caller kept in it is lost.
     */
    private String getStringSign(StringBuilder workCenterAndGroupsb,Object workcenterId,Object format){
        workCenterAndGroupsb.setLength(0);
        workCenterAndGroupsb.append(workcenterId).append(".").append(format);
        return workCenterAndGroupsb.toString();
    }
    /**
     * Formats with the shared si, so the strings match the keys of every date-keyed map.
     */
    private List<String> changeDateToDateString(List<Date> planDateList) {
        List<String> planDateList_string = new ArrayList<>(planDateList.size());
        for (Date date : planDateList) {
            String format = si.format(date);
            planDateList_string.add(format);
        }
        return planDateList_string;
    }
    private void putMessageToLog(Map<String, Object> capacityData) {
        logger.info("groupIdTotalCapacityMap：" + capacityData.get("groupIdTotalCapacityMap").toString());
        logger.info("surplusCapacityMap：" + capacityData.get("surplusCapacityMap").toString());
        logger.info("workcenterAndChangeReduceMap：" +  capacityData.get("workcenterAndChangeReduceMap").toString());
        logger.info("groupIdToDateAndCapacityMap：" + capacityData.get("groupIdDateCapacityMap").toString());
        logger.info("workCenterGroupIdToUpCapacityMap：" + capacityData.get("workCenterGroupIdToUpCapacityMap").toString());
        logger.info("orderIdToGroupIdMap：" + capacityData.get("orderIdToGroupDefineIdMap").toString());
        logger.info("workCenterAndgroupIdToBeginDay：" + capacityData.get("workCenterAndgroupIdToBeginDay").toString());
        logger.info("groupIdToWorkCentersMap：" + capacityData.get("groupIdToWorkCentersMap").toString());
        logger.info("groupIdToPlanTypeMap：" + capacityData.get("groupIdToPlanTypeMap").toString());
        logger.info("groupDefineToGroupMap："+capacityData.get("groupDefineToGroupMap").toString());
    }
    /**
     * Looks up sm_salorder create times for the plan order bill numbers. A bill number with no
     * sales order gets no entry, and initValue then writes a null FSALEORDERDATE.
     */
    private Map<String,Date> getsaleorderTime(List<Map<String, Object>> scheduleOrderList) {
        List<String> billnos = new ArrayList<>(scheduleOrderList.size());
        for(Map<String,Object> scheduleOrder:scheduleOrderList){
            String planOrderBillno = (String) scheduleOrder.get("plan_order_billno");
            billnos.add(planOrderBillno);
        }
        DynamicObjectCollection createtimes = QueryServiceHelper.query("sm_salorder", "billno,createtime", new QFilter[]{new QFilter("billno", "in", billnos)});
        Map<String, Date> billnoToCreatetime = new HashMap<>(scheduleOrderList.size());
        for(DynamicObject dynamicObject:createtimes){
            String billno = dynamicObject.getString("billno");
            Date createtime = dynamicObject.getDate("createtime");
            billnoToCreatetime.put(billno,createtime);
        }
        return billnoToCreatetime;
    }
    /**
     * Joins each date's groups in list order with commas; an empty list adds nothing.
     */
    private void changeGroupListToString(Map<String, List<Long>> dateChangeSeqGroupMap, Map<String, String> dateChangeSeqMap) {
        if(dateChangeSeqGroupMap.size()>0){
            StringBuilder changeSeqSb = new StringBuilder();
            for(Map.Entry<String,List<Long>> mapEntry:dateChangeSeqGroupMap.entrySet()){
                changeSeqSb.setLength(0);
                String date = mapEntry.getKey();
                List<Long> groupIdList = mapEntry.getValue();
                for(Long id : groupIdList){
                    changeSeqSb.append(id).append(",");
                }
                if(changeSeqSb.length()>1){
                    String changeSeq = changeSeqSb.substring(0, changeSeqSb.length() - 1);
                    dateChangeSeqMap.put(date,changeSeq);
                }
            }
        }
    }
    /**
     * Keeps each group once per date, in the order first seen.
     */
    private void setDateChangeSeqGroup(Map<String, List<Long>> dateChangeSeqGroupMap,Long groupIdSeq,String format) {
        List<Long> groupSeqList = dateChangeSeqGroupMap.get(format);
        if(groupSeqList==null){
            groupSeqList = new ArrayList<>(8);
            groupSeqList.add(groupIdSeq);
            dateChangeSeqGroupMap.put(format,groupSeqList);
        }else if(!groupSeqList.contains(groupIdSeq)){
            groupSeqList.add(groupIdSeq);
        }
    }
    /**
     * Removes every date strictly earlier than format from both lists; format itself stays. An
     * empty format does nothing, and a parse failure becomes a KDBizException.
     */
    private void removeData(List<String> firstDate, List<String> planDateList_clone, String format) {
        SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd");
        try{
            if(format.isEmpty()){
                return;
            }
            Date parse = si.parse(format);
            List<String> firstDate_clone = new ArrayList<>(firstDate.size());
            firstDate_clone.addAll(firstDate);
            for(String s :firstDate_clone){
                Date parse_other = si.parse(s);
                if(parse_other.before(parse)){
                    firstDate.remove(s);
                    planDateList_clone.remove(s);
                }
            }
            firstDate_clone.clear();
            firstDate_clone.addAll(planDateList_clone);
            for(String s :firstDate_clone){
                Date parse_other = si.parse(s);
                if(parse_other.before(parse)){
                    planDateList_clone.remove(s);
                }
            }
        }catch (Exception e){
            throw new KDBizException(e.getMessage());
        }

    }
    /**
     * Orders grouped under the null key get a row with zero work center, group and planner, no
     * date, the whole quantity unplaced and a group-not-found text.
     */
    private void noGroupOrderSave(Map<Long, List<Long>> groupAndOrder, Map<Long, Map<String, Object>> orderAndOrderMessage, List<Map<String, Object>> values, Map<String, Date> dateMap) {
        /**
         * 物料未找到分组处理
         * 计算量 已排量 挂起量
         */
        List<Long> list = groupAndOrder.get(null);
        if(list!=null){
            for(Long id:list){
                Map<String, Object> orderMap = orderAndOrderMessage.get(id);
                Map<String, Object> message = initValue(orderMap,dateMap);
                BigDecimal orderSurplus = new BigDecimal(orderMap.get("order_num").toString());
                String exception = ResManager.loadKDString("物料未找到分组信息", "MPSOrderScheduPlanStep_5", "mmc-mps-mservice-controlnode", new Object[0]);
                putDateToMessage(message,new String[]{"FWORKCENTRE","FTOTALWORKCENTER","FPLSPLANNERID","FGROUPID","FPLSDATE"},new Object[]{0L,0L,0L,0L,null});
                putDateToMessage(message,new String[]{"FORDERINITIALQTY","FORDERCALCULATEQTY","FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"},new Object[]{orderSurplus,BigDecimal.ZERO,orderSurplus,BigDecimal.ZERO,exception,BigDecimal.ZERO,zero});
                values.add(message);
            }
        }
    }

    /**
     * True only when mafulldate is a Date later than the scheduling day. An equal time, a zero
     * time or a missing value all allow scheduling.
     */
    private boolean isBeforeRequiredate(Map<String, Object> orderMap, Date date) {
            /**
             * 获取日期
             */
            Object mafulldate_object = orderMap.get("mafulldate");
            if (mafulldate_object instanceof Date) {
                Long mafulldate = ((Date)mafulldate_object).getTime();
                if(mafulldate!=null&&mafulldate!=0){
                    if(mafulldate<=date.getTime()){
                        return false;
                    }else {
                        return true;
                    }
                }else {
                    return false;
                }
            }else {
                return false;
            }
    }
    /**
     * Parent and child keys are "workcenter.group.date", and only the child's entry can change.
     */
    private void changeCapacity(StringBuilder sb_parent, StringBuilder centerAndGroupsb, String format, Map<String, BigDecimal> wgdMap) {
        String workcenterAndGroupDate_parent = sb_parent.toString();
        String workcenterAndGroupDate = centerAndGroupsb.toString();

        String workcenterAndGroupDates_parent = workcenterAndGroupDate_parent + "." + format;
        String workcenterAndGroupDates = workcenterAndGroupDate + "." + format;
        BigDecimal capacity_parent = wgdMap.get(workcenterAndGroupDates_parent);
        BigDecimal capacity = wgdMap.get(workcenterAndGroupDates);
        logger.info("workcenterAndGroupDates："+capacity_parent+":"+capacity);
        if(capacity_parent!=null&&capacity_parent.compareTo(capacity)<0){
            capacity = capacity_parent;
            wgdMap.put(workcenterAndGroupDates, capacity);
        }
    }
    /**
     * Writes one detail row per reserved order at this work center and date. The row carries the
     * order's ordered and scheduled quantities, nothing remaining and an approved-order text, and
     * the order's group and define are marked as produced that day. If other orders were matched
     * to it, a copy follows listing each "billno,seq" entry; entries without a comma are skipped.
     */
    private void insertReduOrderMessage(Long workcenterId, List<ReduOrderModel> reduOrderMananger, Date date, List<Map<String, Object>> valuesList, Map<Long, Long> workCenterToPlanerMap, Map<Long, Set<String>> alreadyGroupToDate, Map<Long, Set<String>> alreadyGroupDefinedToDate, Map<String, Date> dateMap,Map<Long, Map<Long, Set<Long>>> orgWorkcenter,Map<Long,List<String>> assigedMap,Map<Long, Long> orderIdToGroupDefineIdMap) {
        List<ReduOrderModel> reduOrderModelByWorkAndDate = MPSScheduleUtils.getReduOrderModelByWorkAndDate(reduOrderMananger, workcenterId, date);
        for (ReduOrderModel reduOrderModel : reduOrderModelByWorkAndDate) {
            reduOrderModel.getOrderId();
            Map<String, Object> mapEntry = reduOrderModel.getOrderMessge();
            Map<String, Object> mapMessage = initValue(mapEntry, dateMap);
            /**
             * 将本日已排的放入map中
             */
            alreadyScheduBill(reduOrderModel, date, alreadyGroupDefinedToDate, alreadyGroupToDate);
            /**
             * 找到此工作中心所在的组织
             */
            Long org = MPSScheduleUtils.getLongValue(mapEntry.get("production_org"));
            Long totalWorkcenter = MPSScheduleUtils.getTotalWorkcenter(orgWorkcenter, workcenterId, org);
            mapMessage.put("FWORKCENTRE",workcenterId);
            // Without a parent work center, the work center itself is written as FTOTALWORKCENTER.
            if(totalWorkcenter==null){
                mapMessage.put("FTOTALWORKCENTER", workcenterId);
            }else {
                mapMessage.put("FTOTALWORKCENTER",totalWorkcenter);
            }
            mapMessage.put("FPLSPLANNERID", ObjectConverter.convert(workCenterToPlanerMap.get(workcenterId),Long.class,false));
            mapMessage.put("FGROUPID",reduOrderModel.getGroupId());
            mapMessage.put("FPLSDATE",date);
            if(mapEntry.get("orderqty")==null){
                mapMessage.put("FORDERINITIALQTY",BigDecimal.ZERO);
            }else {
                mapMessage.put("FORDERINITIALQTY",mapEntry.get("orderqty"));
            }
            if(mapEntry.get("scheduleqty")==null){
                mapMessage.put("FORDERCALCULATEQTY", BigDecimal.ZERO);
            }else {
                mapMessage.put("FORDERCALCULATEQTY", mapEntry.get("scheduleqty"));
            }
            mapMessage.put("FORDERREMAININGQTY",BigDecimal.ZERO);
            mapMessage.put("FENABLEPRODUCT", BigDecimal.ZERO);
            mapMessage.put("FEXCEPTION" , ResManager.loadKDString("已审核订单", "MPSOrderScheduPlanStep_3", "mmc-mrp-mservice-controlnode", new Object[0]));
            mapMessage.put("FWORKSURPLUS", BigDecimal.ZERO);
            mapMessage.put("FASSIGED", BigDecimal.ZERO);
            valuesList.add(mapMessage);
            /**
             * 被他人匹配的同时也附上一个新的计划
             */
            if(assigedMap.containsKey(reduOrderModel.getOrderId())){
                List<String> billnoAndSeq = assigedMap.get(reduOrderModel.getOrderId());
                StringBuilder sb = new StringBuilder();
                for(String s:billnoAndSeq){
                    if(s.contains(",")){
                        String[] split = s.split(",");
                        sb.append(ResManager.loadKDString("已匹配订单:", "MPSOrderScheduPlanStep_7", "mmc-mrp-mservice-controlnode", new Object[0])).append(split[0])
                                .append(ResManager.loadKDString("行号：", "MPSOrderScheduPlanStep_13", "mmc-mrp-mservice-controlnode", new Object[0])).append(split[1]).append('。');
                    }
                }
                Map<String, Object> mapMessage_clone = new HashMap<>(mapMessage);
                mapMessage_clone.put("FEXCEPTION",sb.toString());
                valuesList.add(mapMessage_clone);
            }
        }

    }

	/**
	 * 添加已排产的变更组别和日期
	 * @param reduOrderModel
	 * @param date
	 * @param alreadyGroupDefinedToDate
	 * @param alreadyGroupToDate
	 */
	private void alreadyScheduBill(ReduOrderModel reduOrderModel,
			Date date, Map<Long, Set<String>> alreadyGroupDefinedToDate, Map<Long, Set<String>> alreadyGroupToDate) {
		Long groupId = reduOrderModel.getGroupId();
		Long groupDefindId = reduOrderModel.getGroupDefindId();
		// Formats the day with a local formatter before marking the reserved order's group and
		// define as produced on it.
		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Date to str
			String format = simpleDateFormat.format(date);
			putDateToAlreadyGroupAndDate(alreadyGroupToDate, format, groupId, alreadyGroupDefinedToDate, groupDefindId);
			
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}
	
	/**
	 * 将String类型的日期转换成Date
	 * @param format
	 * @return
	 */
	private Date getDate(String format) {
		
		try {
			// Parse errors are rethrown as KDBizException carrying the parser's message.
			return si.parse(format);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
		
	}
	
	/**
	 * 获取一班工厂能生产当前订单别的工作中心
	 * @param groupAndOrder
	 * @param groupIdToWorkCentersMap
	 * @param orderAndOrderMessage
	 * @param workCenterIdList
	 * @return
	 */
	private List<Long> getWorkcenterByFirstGroup(Map<Long, List<Long>> groupAndOrder,
			Map<Long, List<Long>> groupIdToWorkCentersMap,Map<Long,
			Map<String, Object>> orderAndOrderMessage, List<Long> workCenterIdList) {
		List<Long> workcenterList = new ArrayList<Long>(8);
		
		// 获取一班重新排产的工厂和工作中心
		Long groupId_first = null;
		Set<Long> groups_order = groupAndOrder.keySet();
		//取不能排产的订单的第一个别组
		for (Long id : groups_order) {
			if(id == null || id == 0) {
				continue;
			}
			groupId_first = id;
			List<Long> workcenterLists = groupIdToWorkCentersMap.get(groupId_first);
			if(workcenterLists == null) {
				continue;
			}
			for (Long workcenterId : workcenterLists) {
				if(workCenterIdList.contains(workcenterId)) {
					workcenterList.add(workcenterId);
				}
			}
			if(workcenterList.size()!=0) {
				break;
			}	
		}
		// A map holding only the null group of ungrouped orders still counts as non-empty here and
		// leads to the exception.
		if(workcenterList.size() == 0 && groupAndOrder.size()!=0) {
			throw new KDBizException(String.format(ResManager.loadKDString("所有订单无对应的工作中心。", "scheduledataList_29",
					"mmc-mps-formplugin", new Object[] {})));
		}
		logger.info("groupAndOrder"+groupAndOrder.toString());
		
		return workcenterList;
	}
	
	/**
	 * 将已占用的产能添加进map
	 * @param workcenterUseCapacity
	 * @param orderSurplus
	 * @param alreadyCenter
	 */
	private void putUseCapacityToMap(String workcenterUseCapacity, BigDecimal orderSurplus, Map<String, BigDecimal> alreadyCenter) {
		// Adds to the day's used total, starting it at the given amount.
		if(alreadyCenter.containsKey(workcenterUseCapacity)) {
			BigDecimal useCapacity = alreadyCenter.get(workcenterUseCapacity);
			useCapacity =useCapacity.add(orderSurplus);
			alreadyCenter.put(workcenterUseCapacity, useCapacity);
		}else {
			alreadyCenter.put(workcenterUseCapacity, orderSurplus);
		}
	}


	/**
	 * 获取当前订单有剩余产能的别组
	 * @param groupAndOrder
	 * @param surplusCapacityGroup
	 * @param capacityRateMap
	 * @param workcenterId
	 * @return
	 */
	private List<Long> getOrderGroupSeq(Map<Long, List<Long>> groupAndOrder, List<Long> surplusCapacityGroup,
			Map<Long, List<CapacityRateModel>> capacityRateMap, Long workcenterId) {
		//需要计算的别组，在重新排产订单之前
		List<Long> surplusCapacityGroup_clone = new ArrayList<Long>(8);
		// Builds the group order for one work center; null keys of groupAndOrder are skipped.
		if(groupAndOrder == null || groupAndOrder.size() == 0) {
			return surplusCapacityGroup_clone;
		}
		Set<Long> groups_order = groupAndOrder.keySet();
		//surplusCapacityGroup有重新排产的别组（按序列优先占用的别组）
		if(surplusCapacityGroup!=null) {
			if(groups_order.isEmpty()) {
				return surplusCapacityGroup_clone;
			}
			// Example: orders in groups 1, 2 and 3, where group 3 has a capacity-rate entry and
			// the surplus list is [2], give [3, 2, 1].
			for (Long group : groups_order) {
				if(group == null) {
					continue;
				}
				List<CapacityRateModel> capacityRate = MPSScheduleUtils.getCapacityRate(capacityRateMap, workcenterId,group);
				if(!surplusCapacityGroup.contains(group)&&capacityRate!=null&&capacityRate.size()!=0) {
					surplusCapacityGroup_clone.add(group);
				}
			}
			surplusCapacityGroup_clone.addAll(surplusCapacityGroup);
			for (Long group : groups_order) {
				if(group == null) {
					continue;
				}
				if(!surplusCapacityGroup_clone.contains(group)) {
					surplusCapacityGroup_clone.add(group);
				}
			}
		}else {//没有重新排产的别组
			// Without surplus groups, groups with a capacity-rate entry come first and the rest
			// follow.
			if(groups_order.isEmpty()) {
				return surplusCapacityGroup_clone;
			}
			for (Long group : groups_order) {
				if(group == null) {
					continue;
				}
				List<CapacityRateModel> capacityRate = MPSScheduleUtils.getCapacityRate(capacityRateMap, workcenterId,group);
				if(capacityRate!=null&&capacityRate.size()!=0) {
					surplusCapacityGroup_clone.add(group);
				}
			}
			
			for (Long group : groups_order) {
				if(group == null) {
					continue;
				}
				if(!surplusCapacityGroup_clone.contains(group)) {
					surplusCapacityGroup_clone.add(group);
				}
			}
			
		} 
		return surplusCapacityGroup_clone;
	}
	
	/**
	 * Picks the next group for changeProduction. With no previous group it returns firstGroup.
	 * Otherwise it walks the previous group's change-over list and returns the first candidate
	 * that is not yet chosen and not blocked by isjumpGroup. It returns null, which ends the work
	 * center, when there is no change-over data or the previous group has no list.
	 */
	private Long getNextGroup(String beforeGroup, Map<Long, List<Map<Long, BigDecimal>>> groupAndChange,
			Long firstGroup, List<Long> alreadyChangeGroup, Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroup,
			Long workCenterid, Map<Long, Map<String, MutexModel>> groupIdToMutexModelMap,List<String> planDateList_clone,
			Map<Long, Set<String>> alreadyGroupToDate) {

		Long group = null;
		if (!beforeGroup.isEmpty()) {// 如果上一个别组不为空
			Long groupId = Long.parseLong(beforeGroup);
			// 获取之前别组切换中的别组
			if (groupAndChange == null) {
				return null;
			}
			if (groupAndChange.containsKey(groupId)) {
				// 获取切换别组的集合
				List<Map<Long, BigDecimal>> maps = groupAndChange.get(groupId);
				if(maps == null) {
					return group; 
				}
				for (Map<Long, BigDecimal> map : maps) {
					// Each candidate map is read by its first key only; its value is not used
					// here.
					Long group_key = map.keySet().toArray(new Long[0])[0];
					if (alreadyChangeGroup.contains(group_key)) {
						continue;
					}
					boolean isjump = isjumpGroup(groupAndMutexGroup, workCenterid, groupIdToMutexModelMap, groupId,
							group_key, alreadyGroupToDate, planDateList_clone);
					if(!isjump) {
						group = group_key;
						break;
					}
				}
				// 所有可切换的别组都需跳过时，顺延一天并取第一个未切换过的别组
				if (group == null && maps.size() != 0 && planDateList_clone.size()!=0) {
					Iterator<Map<Long, BigDecimal>> iterator = maps.iterator();
					while (iterator.hasNext()) {
						Map<Long, BigDecimal> map = iterator.next();
						Long group_key = map.keySet().toArray(new Long[0])[0];
						if (alreadyChangeGroup.contains(group_key)) {
							continue;
						} else {
							// The removal acts on the caller's list, either firstDate or
							// planDateList_clone, so the caller sees the shortened window.
							planDateList_clone.remove(0);
							group = group_key;
							break;
						}
					}
				}
				return group;
			}
		} else {// 如果上一个别组不存在
			group = firstGroup;
		}
		return group;

	}
	
	
	/**
	 * 判断别组切换时是否需要跳过
	 * @param groupAndMutexGroup
	 * @param workCenterid
	 * @param groupIdToMutexModelMap
	 * @param groupId
	 * @param group_key
	 * @param alreadyChangeGroup
	 * @param planDateList_clone
	 * @return
	 */
	private boolean isjumpGroup(Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroup, Long workCenterid,
			Map<Long, Map<String, MutexModel>> groupIdToMutexModelMap, Long groupId, Long group_key,
			Map<Long, Set<String>> alreadyChangeGroup, List<String> planDateList_clone) {
		
		// 查询别组的互斥规则模型

		Map<String, MutexModel> mutexModelMap = groupIdToMutexModelMap.get(groupId);
		// Only mutex models of type "A" whose work center list contains this work center can
		// block, and the first such model decides the answer.
		if (mutexModelMap != null) {
			for (Map.Entry<String, MutexModel> mapEntry : mutexModelMap.entrySet()) {
				String type = mapEntry.getKey();
				MutexModel mutexModel = mapEntry.getValue();
				List<Long> workCenterList = mutexModel.getWorkCenterList();
				// 互斥规则内的工作中心包含在当前工作中心（筛选后此处的工作中心不一定是互斥规则内的工作中心）
				if (workCenterList != null && workCenterList.contains(workCenterid)) {
					// 此处查询出的两组是互斥组
					Map<String, Map<Long, List<Long>>> groupIdOrGroupDefinedId = groupAndMutexGroup.get(groupId);
					if (groupIdOrGroupDefinedId == null) {
						return false;
					}
					if ("A".equals(type)) {
						Map<Long, List<Long>> mutexGroupId = groupIdOrGroupDefinedId.get("A");
						if (mutexGroupId == null) {
							return false;
						}
						// If the candidate is not mutex with the previous group, it is blocked
						// when any group listed under the candidate was produced on the first open
						// date. Otherwise it is blocked when the previous group itself was
						// produced on that date. get(0) needs a non-empty list, and getNextGroup
						// is only called with one.
						List<Long> list = mutexGroupId.get(groupId);
						if(list != null && !list.contains(group_key)) {
							List<Long> list_group_key = mutexGroupId.get(group_key);
							if(list_group_key!=null) {
								for (Long id : list_group_key) {
									if(alreadyChangeGroup!=null && alreadyChangeGroup.containsKey(id)) {
										Set<String> dateList = alreadyChangeGroup.get(id);
										if(dateList!=null && dateList.contains(planDateList_clone.get(0))) {
											return true;
										}
									}
								}
							}
							return false;
						}
						if(alreadyChangeGroup!=null && alreadyChangeGroup.containsKey(groupId)) {
							Set<String> dateList = alreadyChangeGroup.get(groupId);
							if(dateList!=null && dateList.contains(planDateList_clone.get(0))) {
								return true;
							}
						}
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 从已排产的别组、日期中判断真正可以排产的别组，日期
	 * @param groupAndMutexGroup
	 * @param groupDefindId
	 * @param alreadyGroupToDate
	 * @param groupIdSeq
	 * @param format
	 * @param alreadyGroupDefinedToDate
	 * @param workcenterId
	 * @return
	 */
	private Boolean judgeIsJumpOrder(Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroup,
			Long groupDefindId, Map<Long, Set<String>> alreadyGroupToDate, Long groupIdSeq,
			String format, Map<Long, Set<String>> alreadyGroupDefinedToDate, Long workcenterId) {
		
		// For type "A", the order is blocked when a group listed as mutex with groupIdSeq was
		// produced on format. For any other type, it is blocked when a produced group define lists
		// this order's define as mutex for that date. Both maps are created per work center, so
		// only production at this work center counts.
		Map<String, Map<Long, List<Long>>> mutexTypeAndGroup = groupAndMutexGroup.get(groupIdSeq);
		if(mutexTypeAndGroup == null) {
			return false;
		}
		for (Map.Entry<String, Map<Long, List<Long>>> mapEntry : mutexTypeAndGroup.entrySet()) {
			String type = mapEntry.getKey();
			Map<Long, List<Long>> mutexGroup = mapEntry.getValue();
			if("A".equals(type)) {//按别组设置互斥
				List<Long> list = mutexGroup.get(groupIdSeq);
				//遍历已排产的别组
				for (Map.Entry<Long,Set<String>> mapEntrys : alreadyGroupToDate.entrySet()) {
					Long groupId = mapEntrys.getKey();
					if(list != null && list.contains(groupId)) {
						Set<String> dates = mapEntrys.getValue();
						if(dates != null && dates.contains(format)) {
							return true;
						}
					}
				}
			}else {//按别组定义设置互斥
				//遍历已排产的别组
				for (Map.Entry<Long,Set<String>> mapEntry_gr : alreadyGroupDefinedToDate.entrySet()) {
					Long groupDefind = mapEntry_gr.getKey();
					List<Long> list = mutexGroup.get(groupDefind);
					if(list != null && list.contains(groupDefindId)) {
						Set<String> dates = mapEntry_gr.getValue();
						if(dates != null && dates.contains(format)) {
							return true;
						}
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * 将已经排产过的别组和对应的日期放进alreadyGroupToDate集合里面
	 * @param alreadyGroupToDate
	 * @param format_date
	 * @param groupIdSeq
	 * @param alreadyGroupDefinedToDate
	 * @param groupIdDefind
	 */
	private void putDateToAlreadyGroupAndDate(Map<Long, Set<String>> alreadyGroupToDate, String format_date, Long groupIdSeq,
			Map<Long, Set<String>> alreadyGroupDefinedToDate, Long groupIdDefind) {
		// Ids that are null or 0 are not recorded; the set built for them is discarded.
		Set<String> dates;
		//记录已排产的别组和日期信息
		if(alreadyGroupToDate.containsKey(groupIdSeq)) {
			dates = alreadyGroupToDate.get(groupIdSeq);
			dates.add(format_date);
		}else {
			dates = new HashSet<>(8);
			dates.add(format_date);
			
			if(groupIdSeq != null && groupIdSeq != 0) {
				alreadyGroupToDate.put(groupIdSeq, dates);
			}
		}
		//记录已排产的别组定义和日期信息
		if(alreadyGroupDefinedToDate.containsKey(groupIdDefind)) {
			dates = alreadyGroupDefinedToDate.get(groupIdDefind);
			dates.add(format_date);
		}else {
			dates = new HashSet<>(8);

			dates.add(format_date);
			if(groupIdDefind != null && groupIdDefind != 0) {
				alreadyGroupDefinedToDate.put(groupIdDefind, dates);
			}
			
		}
	}

	/**
	 * 获取互斥组别定义和按别组设置互斥
	 * @param groupIdToMutexModelMap
	 * @param workCenterid
	 * @param groupIdSeq
	 * @param groupToGroupDefineMap
	 * @param groupAndMutexGroups
	 * @return
	 */
	private Map<Long, Map<String, Map<Long, List<Long>>>> getMutexGroupMessage(
			Map<Long, Map<String, MutexModel>> groupIdToMutexModelMap, Long workCenterid, 
			Long groupIdSeq, Map<Long, List<Long>> groupToGroupDefineMap, 
			Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroups) {
		// Starts from a copy of the accumulated map, when one is given, and adds entries for
		// groupIdSeq only.
		Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroup = new HashMap<Long, Map<String, Map<Long, List<Long>>>>(8);
		if(groupAndMutexGroups!=null) {
			groupAndMutexGroup.putAll(groupAndMutexGroups);
		}
		Map<String, MutexModel> mutexModelMap = groupIdToMutexModelMap.get(groupIdSeq);
		
		if(mutexModelMap==null) {
			return groupAndMutexGroup;
		}
		
			for (Map.Entry<String, MutexModel> mapEntry : mutexModelMap.entrySet()) {// 循环该别组下不同类型的互斥
				String type = mapEntry.getKey();// 互斥类型
				MutexModel mutexModel = mapEntry.getValue();// 该别组下对应互斥类型的互斥模型
				// For type "A", the model's own group list is cleared and refilled in place with
				// the groups whose work center lists contain this work center. The MutexModel held
				// in groupIdToMutexModelMap therefore changes with each call.
				List<Long> groupIdList = mutexModel.getGroupIdList();
				if(groupIdList == null) {
					groupIdList = new ArrayList<Long>(8);
				}else if("A".equals(type)) {
					groupIdList.clear();
				}
				
				Map<String, Map<Long, List<Long>>> groupIdOrGroupDefinedId = groupAndMutexGroup.get(groupIdSeq);
				if (groupIdOrGroupDefinedId == null) {
					groupIdOrGroupDefinedId = new HashMap<String, Map<Long, List<Long>>>(8);
				}
				if ("A".equals(type)) {// 如果是按别组设置互斥，获取该互斥模型中别组对应所有的工作中心
					Map<Long, List<Long>> groupIdAndWorkCenterList = mutexModel.getGroupIdAndWorkCenterList();// 获取该别组对应的工作中心集合
					if(groupIdAndWorkCenterList != null) {
					for (Map.Entry<Long, List<Long>> groupIdAndWorkCenter : groupIdAndWorkCenterList.entrySet()) {
						List<Long> workCenterValue = groupIdAndWorkCenter.getValue();
						Long group = groupIdAndWorkCenter.getKey();
						if (workCenterValue.contains(workCenterid)) {
							groupIdList.add(group);
						}
					}
					}
					Map<Long, List<Long>> mutexGroupId = groupIdOrGroupDefinedId.get("A");
					
					if (mutexGroupId == null) {
						mutexGroupId = new HashMap<Long, List<Long>>(8);
					}
					if(groupIdList == null) {
						groupIdList = new ArrayList<Long>(8);
					}
					
					mutexGroupId.put(groupIdSeq, groupIdList);
					groupIdOrGroupDefinedId.put("A", mutexGroupId);
					groupAndMutexGroup.put(groupIdSeq, groupIdOrGroupDefinedId);

				} else {// 如果是按别组定义设置互斥
					Map<Long, List<Long>> mutexGroupDefinedId = groupIdOrGroupDefinedId.get("B");
					List<Long> groupDefindList = groupToGroupDefineMap.get(groupIdSeq);
					if (mutexGroupDefinedId == null) {
						mutexGroupDefinedId = new HashMap<Long, List<Long>>(8);
					}
					
					if(groupDefindList == null) {
						groupDefindList = new ArrayList<Long>(8);
					}
					List<Long> list;
					// Each define of the group is made mutex with every other define of the same
					// group. Example: defines 11, 12 and 13 give 11→[12,13], 12→[11,13] and
					// 13→[11,12].
					for (int i = 0;i<groupDefindList.size();i++) {
						 list = new ArrayList<Long>(8);
						 list.addAll(groupDefindList);
						 Long groupDefindId = groupDefindList.get(i);
						 list.remove(i);
						 mutexGroupDefinedId.put(groupDefindId, list);
					}	
					
					groupIdOrGroupDefinedId.put("B", mutexGroupDefinedId);
					groupAndMutexGroup.put(groupIdSeq, groupIdOrGroupDefinedId);

				}
			}
			return groupAndMutexGroup;
	}
	

	/**
	 * Returns true at the first work center whose entry in groupIdToPlanTypeMap is "B", and false
	 * otherwise; an empty id list gives false.
	 */
	private boolean judgeType(List<Long> workCenterIdList, Map<Long, String> groupIdToPlanTypeMap) {
		for (Long id : workCenterIdList) {
			//获取工作中心从属工厂的排产模式
			String type = groupIdToPlanTypeMap.get(id);
			List<String> list= new ArrayList<String>(8);
			if(list.size() != 0 &&  !list.contains(type)) {
				throw new KDBizException("type error");
			}
			if("B".equals(type)) {
				list.add(type);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * 从计划日期集合中截取一班排产日期
	 * @param planDateList
	 * @param firstDay
	 * @param firstDate
	 */
	private void getPlanDateList(List<String> planDateList, Integer firstDay, List<String> firstDate) {
		// Moves up to firstDay dates from the front of planDateList into firstDate, removing them
		// from planDateList. A shorter list stops early, and firstDay must be non-null for the
		// comparison to unbox.
		Iterator<String> iterator = planDateList.iterator();
		//取所有订单日期
		for (int i = 0;i<firstDay && iterator.hasNext();i++) {
			String date = iterator.next();
			firstDate.add(date);
			iterator.remove();
		}
	}
	
	
	/**
	 * 删除当前计划方案
	 */
	private void deletePlanprogram(DynamicObject planprogram) {

		// 删除当前排产计划方案中已生成的排产单据
		DeleteServiceHelper.delete("mps_scheduleplan", new QFilter[] {
				new QFilter("scheduleplan", "=", planprogram.getPkValue()).and("billstatus", "=", "A") });
	}
	
	/**
	 * 占用父工作中心组的产能
	 * @param sb_parent
	 * @param orderSurplus
	 * @param wgdMap 占用工作中心剩余产能
	 * @param format
	 * @param workCenterGroupIdToUpCapacityMap 父工作中心组剩余产能
	 * @param isUpdateCapa 判断是否更新工作中心可用产能
	 */
	private void updateParentGroupNum(StringBuilder sb_parent, BigDecimal orderSurplus, Map<String, BigDecimal> wgdMap,
			String format, Map<String, Map<String, BigDecimal>> workCenterGroupIdToUpCapacityMap, boolean isUpdateCapa) {
		// Lowers the parent's upper-level capacity for the date by the placed amount, clamped at
		// zero, when it is positive. With isUpdateCapa it also subtracts the amount from the
		// parent's wgdMap entry for the date, which must exist. Example: an upper-level capacity
		// of 100 with 120 placed becomes 0.
		String key = sb_parent.toString();
		Map<String, BigDecimal> dateAndParentUp = workCenterGroupIdToUpCapacityMap.get(key);
		if(dateAndParentUp != null) {
			BigDecimal parentUp = dateAndParentUp.get(format);
			if(parentUp != null) {
				if(parentUp.compareTo(BigDecimal.ZERO)>0) {
					parentUp = parentUp.subtract(orderSurplus);
					logger.info("parentUp"+parentUp.toString());
					if(parentUp.compareTo(BigDecimal.ZERO)<0) {
						parentUp = BigDecimal.ZERO;
					}
					dateAndParentUp.put(format, parentUp);
				}
			}
		}
		
		if(isUpdateCapa) {
			key = key +"."+format;
			//父组能占用的产能
			BigDecimal capacity = wgdMap.get(key);
			capacity = capacity.subtract(orderSurplus);
			wgdMap.put(key, capacity);
		}	
	}

    /**
     * save detail to database, together with the detail header
     *
     * @param values         : request detail information
     * @param schedulingScheme: request scheduling scheme
     * @param remessage      : status message
     */
    private void saveDetailDataToDB(List<Map<String, Object>> values, DynamicObject schedulingScheme, StringBuilder remessage) {
        // With no rows, only the zero count is reported and no detail head is created.
        if (values.isEmpty()) {
			remessage.append(ResManager.loadKDString("保存明细表数据：", "MPSOrderScheduPlanStep_19", "mmc-mrp-mservice-controlnode", new Object[0])).append(0).append("\n");
            return;
        }
        String insertSql = getInsertSql();
        StringBuilder stringBuilder = new StringBuilder(insertSql);
        // Column names are taken from the text between the first "(" and the first ")" of the
        // insert SQL. Each row's values are read by those exact keys and bound in the same order
        // as the placeholders.
        int subfirst = stringBuilder.indexOf("(");
        int subend = stringBuilder.indexOf(")");
        String fileds = stringBuilder.substring(subfirst+1, subend);
        String[] splits = fileds.split(",");

        int size = values.size();
        // All rows of the run share one head id. Entry ids are generated in one batch, and FSEQ is
        // 1-based in list order.
        long headId = ID.genLongId();
        long[] entryIds = ID.genLongIds(size);
        int i = 0;
        List<Object[]> result = new ArrayList<>(size);
        while (i < size) {
            Map<String, Object> value = values.get(i++);
            // FID, FENTRYID and FSEQ are written into each row map so the column loop below picks
            // them up like any other key.
            value.put("FID", headId);
            value.put("FENTRYID", entryIds[i - 1]);
            value.put("FSEQ", i);
            Object[] objects = new Object[splits.length];
            int j = 0;
            for (String split : splits) {
                String trim = split.trim();
                objects[j++] = value.get(trim);
            }
            result.add(objects);
        }
        // The head entity is saved through the service helper before the entry rows are inserted
        // in one batch with plain SQL.
        saveDetailHead(headId, schedulingScheme);
        if (result.size()>0) {
            SaveUtils.batchSave("scm", insertSql, result);
        }
		remessage.append(ResManager.loadKDString("保存明细表数据：", "MPSOrderScheduPlanStep_19", "mmc-mrp-mservice-controlnode", new Object[0])).append(result.size()).append("\n");
    }

    /**
     * initial enter values
     * @param mapEntry : row data
     * @param createtimeMap : source order date Map
     * @return : initial value map
     */
    private Map<String, Object> initValue(Map<String, Object> mapEntry, Map<String, Date> createtimeMap){
        // Builds a row map from an order map or a reserved order map: source, material, unit,
        // organization and date fields. Where the source value is missing it falls back to " " or
        // 0.
        Map<String, Object> mapMessage = new HashMap<>(8);
        Object plan_order_billno = mapEntry.get("plan_order_billno");
        if (plan_order_billno != null) {
            mapMessage.put("FSOURCEBILLNO", plan_order_billno);
            mapMessage.put("FSOURCEORDERBILLNO", plan_order_billno);
        } else {
            mapMessage.put("FSOURCEBILLNO", " ");
            mapMessage.put("FSOURCEORDERBILLNO", " ");
        }
        mapMessage.put("FSOURCEORDERBILLID", ObjectConverter.convert(mapEntry.get("sourcebillid"), Long.class, false));
        mapMessage.put("FORDERPOOLID", ObjectConverter.convert(mapEntry.get("sourcebillid"), Long.class, false));
        mapMessage.put("FDATASOURCEID", ObjectConverter.convert(mapEntry.get("sourcebillid"), Long.class, false));

        // When present, sourcebillid_old replaces sourcebillid as the source bill id and the data
        // source id, but not as FORDERPOOLID.
        if (mapEntry.containsKey("sourcebillid_old")) {
            mapMessage.put("FSOURCEORDERBILLID", ObjectConverter.convert(mapEntry.get("sourcebillid_old"), Long.class, false));
            mapMessage.put("FDATASOURCEID", ObjectConverter.convert(mapEntry.get("sourcebillid_old"), Long.class, false));
        }
        Object sourcebillentryno = mapEntry.get("sourcebillentryno");
        if (sourcebillentryno != null) {
            mapMessage.put("FSOURCEENTRYSEQ", Integer.valueOf(sourcebillentryno.toString()));
            mapMessage.put("FSOURCEBILLSEQ", Integer.valueOf(sourcebillentryno.toString()));
        } else {
            mapMessage.put("FSOURCEENTRYSEQ", 0);
            mapMessage.put("FSOURCEBILLSEQ", 0);
        }
        mapMessage.put("FSOURCEBILLTYPEID", ObjectConverter.convert(mapEntry.get("billtype"), Long.class, false));
        mapMessage.put("FORDERTYPE", ObjectConverter.convert(mapEntry.get("billtype"), Long.class, false));
        mapMessage.put("FMATERIEL", ObjectConverter.convert(mapEntry.get("materiel_code"), Long.class, false));
        mapMessage.put("FMATERIELCODE", ObjectConverter.convert(mapEntry.get("materiel_code"), Long.class, false));
        mapMessage.put("FUNIT", ObjectConverter.convert(mapEntry.get("unit"), Long.class, false));
        mapMessage.put("FCONFIGUREDCODE", ObjectConverter.convert(mapEntry.get("configure"), Long.class, false));
        mapMessage.put("FCONFIGURENUM", ObjectConverter.convert(mapEntry.get("configure"), Long.class, false));
        mapMessage.put("FTRACKNUMBER", ObjectConverter.convert(mapEntry.get("tracknumber"), Long.class, false));
        mapMessage.put("FORGID", ObjectConverter.convert(mapEntry.get("production_org"), Long.class, false));
        mapMessage.put("FPRODUCTIONORGID", ObjectConverter.convert(mapEntry.get("production_org"), Long.class, false));
        if (mapEntry.get("remark") != null) {
            String remark = (String) ObjectConverter.convert(mapEntry.get("remark"), String.class, false);
            // Remarks over 290 characters are cut to the first 280 plus "..." for FREMARK; the
            // full text goes to FREMARK_TAG.
            if (remark.length() > 290) {
                String remark_sub = remark.substring(0,280) + "...";
                mapMessage.put("FREMARK", remark_sub);
            } else {
                mapMessage.put("FREMARK", remark);
            }
            mapMessage.put("FREMARK_TAG", remark);
        } else {
            mapMessage.put("FREMARK", " ");
            mapMessage.put("FREMARK_TAG", "");
        }

        mapMessage.put("FRESTYPE", ObjectConverter.convert(mapEntry.get("restype"), String.class, false));
        mapMessage.put("FAUXILIARY", ObjectConverter.convert(mapEntry.get("auxiliary"), Long.class, false));
        mapMessage.put("FPRODUCTIONID", ObjectConverter.convert(mapEntry.get("scheduId"), Long.class, false));
        String planOrderBillno = (String) mapEntry.get("plan_order_billno");
        Date saleorderdate = createtimeMap.get(planOrderBillno);
        if (saleorderdate != null) {
            mapMessage.put("FSALEORDERDATE", saleorderdate);
        } else {
            mapMessage.put("FSALEORDERDATE", null);
        }
        Object available_date = mapEntry.get("requiredate");
        if (available_date != null) {
            mapMessage.put("FDEMANDDATE", available_date);
            mapMessage.put("FAVAILABLEDATE", available_date);
        } else {
            mapMessage.put("FDEMANDDATE", null);
            mapMessage.put("FAVAILABLEDATE", null);
        }
        Object mafulldate = mapEntry.get("mafulldate");
        if (mafulldate instanceof Date) {
            mapMessage.put("FMAFULLDATE", mafulldate);
        } else {
            mapMessage.put("FMAFULLDATE", null);
        }
        // fill the remaining entry fields by alias, falling back to a default for the field type
        DynamicObject dynamicObject = ORM.create().newDynamicObject("mps_schedulecalcdetail.entryentity");

        // Every other aliased entry field not yet set is filled from the order map under the
        // lower-cased alias minus its first character; alias "FQTY" reads "qty". A missing value
        // gets a type default from getMetaDataFieldType.
        DataEntityPropertyCollection properties = dynamicObject.getDynamicObjectType().getProperties();

        for (IDataEntityProperty dataEntityProperty : properties) {

            String alias = dataEntityProperty.getAlias();
            if (alias == null || alias.isEmpty()) {
                continue;
            }
            String aliasKey = alias.toUpperCase();
            if (mapMessage.containsKey(aliasKey)) {
                continue;
            }
            String aliasKey_lower = aliasKey.toLowerCase();
            if (aliasKey_lower.length() > 1) {
                String substring = aliasKey_lower.substring(1, aliasKey.length());
                Object value = mapEntry.get(substring);
                if (value == null) {
                    value = getMetaDataFieldType(dataEntityProperty);
                }
                mapMessage.put(aliasKey, value);
            }
        }
        return mapMessage;
    }

    /**
     * get MetaDataField Type
     * @param dynamicProperty :dynamicProperty Object
     * @return : field initial value.
     */
    public Object getMetaDataFieldType(IDataEntityProperty dynamicProperty){
        // Returns a default by property type: a space character for text, combo and item-class
        // types, 0 for integer, price and quantity, the character '0' for booleans, and 0L for
        // id-like types. Any other type gets the string " ". The checks run in this order, so a
        // property matching several types gets the first match.
        String typeName = " ";
        if (dynamicProperty instanceof LargeTextProp){
            return ' ';
        }else if (dynamicProperty instanceof MuliLangTextProp) {
            return ' ';
        } else if (dynamicProperty instanceof TextAreaProp) {
            return ' ';
        } else if (dynamicProperty instanceof TextProp) {
            return ' ';
        } else if (dynamicProperty instanceof BigIntProp) {
            return 0;
        } else if (dynamicProperty instanceof IntegerProp) {
            return 0;
        } else if (dynamicProperty instanceof PriceProp) {
            return 0;
        } else if (dynamicProperty instanceof QtyProp) {
            return 0;
        } else if (dynamicProperty instanceof BooleanProp) {
            return '0';
        } else if (dynamicProperty instanceof CreaterProp) {
            return 0l;
        } else if (dynamicProperty instanceof ModifierProp) {
            return 0l;
        } else if (dynamicProperty instanceof OrgProp) {
            return 0l;
        } else if (dynamicProperty instanceof MainOrgProp) {
            return 0l;
        } else if (dynamicProperty instanceof MaterielProp) {
            return 0l;
        } else if (dynamicProperty instanceof GroupProp) {
            return 0l;
        } else if (dynamicProperty instanceof UserProp) {
            return 0l;
        } else if (dynamicProperty instanceof BasedataProp) {
            return 0l;
        } else if (dynamicProperty instanceof ItemClassTypeProp) {
            return ' ';
        } else if (dynamicProperty instanceof ComboProp) {
            return ' ';
        } else if (dynamicProperty instanceof LongProp) {
            return 0l;
        }
        return typeName;
    }

    /**
     * save results
     * @param resultValues : source order & target order schedule relation
     * @param schedulingSchem :Scheduling Scheme
     * @param orderAndNum : source order id and qty
     * @param configureToFeature : configure code and feature
     * @param workCenterDateChangeSeqMap: work center and date and change number map
     * @param remessage: save status message
     */
    private void saveResultDataToDB(List<Map<String, Object>> resultValues, DynamicObject schedulingSchem,
                                    Map<Long, BigDecimal> orderAndNum, Map<Long, String> configureToFeature,
                                    Map<Long, Map<String, String>> workCenterDateChangeSeqMap,StringBuilder remessage) {
        // With no result rows, only the zero count is reported.
        if (resultValues.isEmpty()) {
			remessage.append(ResManager.loadKDString("保存结果表数据：", "MPSOrderScheduPlanStep_20", "mmc-mrp-mservice-controlnode", new Object[0])).append(0).append("\n");
            return;
        }
        int size = resultValues.size();
        // Ids and bill numbers are taken for every row up front, including rows that isAddRes
        // later skips.
        long[] ids = ID.genLongIds(size);
        List<Object[]> result = new ArrayList<>(size);
        long currUserId = RequestContext.get().getCurrUserId();
        String[] codeRules = getCodeRule(size);
        Date now = new Date();
        String insertSql = getResultInsertSql();

        StringBuilder stringBuilder = new StringBuilder(insertSql);
        int subfirst = stringBuilder.indexOf("(");
        int subend = stringBuilder.indexOf(")");
        String fileds = stringBuilder.substring(subfirst+1, subend);
        String[] splits = fileds.split(",");
        int i = 0;
        while (i < size) {
            String codeRule = "";
            Map<String, Object> value = resultValues.get(i++);
            setFeature(value, configureToFeature);
            setChangeSeq(value, workCenterDateChangeSeqMap);
            Long id = ids[i - 1];
            value.put("FID", id);
            // Without code-rule numbers, the bill number falls back to the row id in hexadecimal.
            if (codeRules == null || codeRules.length == 0) {
                codeRule = Long.toHexString(id);
            } else {
                codeRule = codeRules[i - 1];
            }
            value.put("FLOCK", false);
            value.put("FBUSSTATUS", "A");
            value.put("FDATASOURCE", "B");
            value.put("FSCHEDULEPLAN", schedulingSchem.get("id"));
            // The fixed status, plan, operation and creator values are put into the row map so the
            // column loop binds them by name.
            value.put("FPLSOPERATIONNO", env.getRunLog().getString("number"));
            value.put("FBILLNO", codeRule);
            value.put("FCREATORID", currUserId);
            value.put("FBILLSTATUS", "A");
            value.put("FCREATETIME", now);
            BigDecimal num = BigDecimal.ZERO;
            // FORDERQTY is the order's original quantity from orderAndNum. It is looked up by
            // FSOURCEENTRYID when that key is present, otherwise by FDATASOURCEID, and no match
            // gives zero.
            if (orderAndNum.containsKey(value.get("FSOURCEENTRYID"))) {
                BigDecimal initNum = orderAndNum.get(value.get("FSOURCEENTRYID"));
                if (initNum != null) {
                    num = num.add(initNum);
                }
            } else {
                BigDecimal initNum = orderAndNum.get(value.get("FDATASOURCEID"));
                if (initNum != null) {
                    num = num.add(initNum);
                }
            }
            value.put("FORDERQTY", num);
            // Rows with zero scheduled quantity are not inserted.
            if(isAddRes(value)){
                Object[] objects = new Object[splits.length];
                int j = 0;
                for (String split : splits) {
                    String trim = split.trim();
                    objects[j++] = value.get(trim);
                }
                result.add(objects);
            }

        }
        if(result.size()!=0){
            SaveUtils.batchSave("scm", insertSql, result);
        }
		remessage.append(ResManager.loadKDString("保存结果表数据：", "MPSOrderScheduPlanStep_20", "mmc-mrp-mservice-controlnode", new Object[0])).append(result.size()).append("\n");
    }

    /**
     *分配量不为0的数据写入结果表
     * @param value:实体数据
     * @return 分配量不为0时为true
     */
    private boolean isAddRes(Map<String, Object> value){
        // Reads FSCHEDULEQTY, which putDateToMessage mirrors from FORDERCALCULATEQTY. A missing
        // value counts as zero, and negative quantities are kept.
        Object qtys = value.get("FSCHEDULEQTY");
        BigDecimal qty=BigDecimal.ZERO;
        if(qtys!=null){
            qty =qty.add(new BigDecimal(qtys.toString()));
        }
        if(qty.compareTo(BigDecimal.ZERO)!=0){
            return true;
        }
        return false;
    }

    /**
     * set change sequence value
     * @param value :scheduling plan value
     * @param workCenterDateChangeSeqMap: work center plan and change sequence map
     */
    private void setChangeSeq(Map<String, Object> value, Map<Long, Map<String, String>> workCenterDateChangeSeqMap) {
        // Looks up the comma list of groups produced on the row's FSHEDULEDATE at its work center;
        // any missing part gives an empty string.
        Object workCenter = value.get("FWORKCENTRE");
        String changeSeq = "";
        if (workCenter != null) {
            Map<String, String> dateChangeSeq = workCenterDateChangeSeqMap.get(workCenter);
            if (dateChangeSeq != null) {
                Object date = value.get("FSHEDULEDATE");
                if (date != null) {
                    String format = si.format(date);
                    changeSeq = dateChangeSeq.get(format);
                    if (changeSeq == null) {
                        changeSeq = "";
                    }
                }
            }
        }
        value.put("FCHANGESEQ", changeSeq);
    }

    /**
     * set result data feature value
     * @param value :result data
     * @param configureToFeature : configure code and feature map
     */
    private void setFeature(Map<String, Object> value, Map<Long, String> configureToFeature) {
        // Feature text over 2000 characters is cut to its first 1900 for FEIGENVALUE, while
        // FEIGENVALUE_TAG keeps the full text.
        Object config = value.get("FCONFIGUREDCODE");
        if (config != null) {
            String s = configureToFeature.get(config);
            if (s == null) {
                value.put("FEIGENVALUE", "");
                value.put("FEIGENVALUE_TAG", "");
            } else {
                if (s.length() > 2000) {
                    value.put("FEIGENVALUE", s.substring(0,1900));
                } else {
                    value.put("FEIGENVALUE", s);
                }
                value.put("FEIGENVALUE_TAG", s);
            }
        } else {
            value.put("FEIGENVALUE", "");
            value.put("FEIGENVALUE_TAG", "");
        }
    }

    /**
     * get code rule
     * @param size : code rule size
     * @return: code rule
     */
    private String[] getCodeRule(int size) {
        // Requests size bill numbers at once from the mps_scheduleplan code rule, using a blank
        // new object as the rule context.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("mps_scheduleplan");
        return CodeRuleServiceHelper.getBatchNumber("mps_scheduleplan", dynamicObject, "", size);
    }

    /**
     * detail entity insert sql
     * @return : insert sql
     */
    private String getInsertSql() {
        // This column list decides which row-map keys saveDetailDataToDB reads. A new column needs
        // its key set on the row maps and a matching placeholder.
        return "INSERT INTO T_MPS_CALDETAILENTRY ("
                + "FSOURCEORDERBILLNO, "
                + "FSOURCEORDERBILLID, "
                + "FSOURCEBILLSEQ, "
                + "FSOURCEENTRYID, "
                + "FORDERTYPE,"
                + "FMATERIELCODE, "
                + "FUNIT, FMAFULLDATE, FAUXILIARY,"
                + "FCONFIGURENUM, FTRACKNUMBER, FPRODUCTIONORGID, "
                + "FAVAILABLEDATE, FWORKCENTRE, FTOTALWORKCENTER, "
                + "FGROUPID, FPLSDATE, "
                + "FORDERINITIALQTY, FORDERCALCULATEQTY, FORDERREMAININGQTY, FASSIGED, "
                + "FENABLEPRODUCT, FEXCEPTION, FWORKSURPLUS, "
                + "FID, FENTRYID, FSEQ) "
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * result entity insert sql
     * @return : insert sql
     */
    private String getResultInsertSql() {
        // This column list decides which row-map keys saveResultDataToDB reads. A new column needs
        // its key set on the row maps and a placeholder in the same position.
        return "INSERT INTO T_MPS_SCHEDULEPLAN ("
                + "FSOURCEBILLNO, "
                + "FORDERPOOLID, "
                + "FSOURCEENTRYSEQ, "
                + "FSOURCEENTRYID, "
                + "FDATASOURCEID, "
                + "FSOURCEBILLTYPEID, "
                + "FMATERIEL, "
                + "FUNIT, FMAFULLDATE, FCONFIGUREDCODE, "
                + "FTRACKNUMBER, FORGID, FREMARK, FREMARK_TAG, "
                + "FDEMANDDATE, FWORKCENTRE, FAUXILIARY,"
                + "FTOTALWORKCENTER, FGROUP, FPRODUCTIONID,"
                + "FSHEDULEDATE, FORDERQTY, FSCHEDULEQTY, "
                + "FEIGENVALUE, FEIGENVALUE_TAG, FCHANGESEQ,"
                + "FID, FLOCK, FBUSSTATUS,"
                + " FDATASOURCE, FSCHEDULEPLAN, FPLSOPERATIONNO,"
                + " FBILLNO, FCREATORID, FBILLSTATUS,"
                + " FCREATETIME)"
                + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }

    /**
     * One head per save call, linked to the plan and the run number; its id is the FID of every
     * detail entry.
     */
    private void saveDetailHead(long headId, DynamicObject schedulingScheme) {
        DynamicObject plsDetails = new DynamicObject(EntityMetadataCache.getDataEntityType("mps_schedulecalcdetail"), headId);
        plsDetails.set("scheduleplan", schedulingScheme.get("id"));
        plsDetails.set("pls_operationno", env.getRunLog().getString("number"));
        plsDetails.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{plsDetails});
    }

    /**
     * 提取日期和需求能力
     *
     * @param wgdMap                   剩余能力总数
     * @param planDateList             日期
     * @param sb                       sb工作中心计划组
     * @param workCenter               工作中心
     * @param groupId                  计划组
     * @param initReduOrder            调整单
     * @param centerDateReduceCapacity 调整单能力总数
     * @param groupIdToDateAndCapacity 计划组加工方法规定的最大能力数
     * @param isType                   是否是默认工作中心
     * @return 总需求
     */

    private BigDecimal getTotalCapacity(Map<String, BigDecimal> wgdMap
            , List<String> planDateList
            , StringBuilder sb
            , Long workCenter
            , Long groupId
            , List<ReduOrderModel> initReduOrder
            , Map<String, BigDecimal> centerDateReduceCapacity
            , Map<String, Map<String, BigDecimal>> groupIdToDateAndCapacity, boolean isType) {

        // For each date, computes the group's remaining capacity once and caches it in wgdMap;
        // later calls reuse the cached value. Without isType, the group's reserved orders are
        // subtracted and recorded under "workcenter.group.date". With isType, wgdMap keeps the
        // full capacity, and the work center's reserved total is stored under "workcenter.date"
        // and summed into "allDay". Returns the summed remaining capacity.
        BigDecimal allDateCapacity = BigDecimal.ZERO;
        try {
            /** 工作中心计划组*/
            String workcenterAndGroup = sb.toString();
            /** 当前计划组所有天的调整单总数*/
            BigDecimal allRuduceOrder = BigDecimal.ZERO;
            /** 循环日期*/
            for (String format : planDateList) {
                StringBuilder stringBuilder = new StringBuilder();

                /** 计划组产量 没有为0*/
                BigDecimal capacity = BigDecimal.ZERO;

                /** 单天 最大加工能力*/
                Map<String, BigDecimal> dateAndCapatity = groupIdToDateAndCapacity.get(workcenterAndGroup);
                if (dateAndCapatity != null && dateAndCapatity.containsKey(format)) {
                    capacity = dateAndCapatity.get(format);
                }

                Date date = si.parse(format);

                /** 工作中心计划组 日期*/
                String workcenterAndGroupDates = stringBuilder.append(workcenterAndGroup).append(".").append(format).toString();

                if (!wgdMap.containsKey(workcenterAndGroupDates)) {

                    /**当前组所有标准调整单总数*/
                    BigDecimal allReduOrderCapacuty = BigDecimal.ZERO;

                    if (!isType) {
                        /**当前组所有标准调整单总数*/
                        allReduOrderCapacuty = getAllReduOrderCapacuty(initReduOrder, workCenter, groupId, date);
                        centerDateReduceCapacity.put(workcenterAndGroupDates, allReduOrderCapacuty);
                    } else {

                        /**当前工作中心所有标准调整单总数*/
                        BigDecimal allReduOrderCapacutys = getReduOrderCapacuty(initReduOrder, workCenter, date);

                        String workcenterAndDates = getStringSign(stringBuilder, workCenter,format);

                        // Example: capacity 300 and reserved 120 store 300 in wgdMap and 120 under
                        // "workcenter.date"; reserved 400 is capped to 300. An existing
                        // "workcenter.date" value, possibly already zeroed, takes precedence.
                        if (capacity.compareTo(allReduOrderCapacutys) < 0) {
                            allReduOrderCapacutys = capacity;
                        }
                        if (centerDateReduceCapacity.containsKey(workcenterAndDates)) {
                            allReduOrderCapacutys = centerDateReduceCapacity.get(workcenterAndDates);
                        }
                        allRuduceOrder = allRuduceOrder.add(allReduOrderCapacutys);
                        centerDateReduceCapacity.put(workcenterAndDates, allReduOrderCapacutys);
                    }

                    logger.info("workcenterAndGroupDates："+workcenterAndGroupDates+":"+allReduOrderCapacuty+":"+capacity);

                    // Example without isType: capacity 300 and reserved 120 store 180 and add 180.
                    // Reserved 400 stores 0 but adds −100 to the sum.
                    allDateCapacity = allDateCapacity.add(capacity).subtract(allReduOrderCapacuty);

                    BigDecimal subtract = capacity.subtract(allReduOrderCapacuty);
                    wgdMap.put(workcenterAndGroupDates
                            , subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract : BigDecimal.ZERO);

                } else {
                    // Cached dates add their current remaining capacity. With isType, the reserved
                    // figure is still summed into "allDay".
                    if (isType) {
                        /**当前工作中心所有标准调整单总数*/
                        BigDecimal allReduOrderCapacutys = getReduOrderCapacuty(initReduOrder, workCenter, date);
                        String workcenterAndDates = getStringSign(stringBuilder, workCenter,format);
                        if (centerDateReduceCapacity.containsKey(workcenterAndDates)) {
                            allReduOrderCapacutys = centerDateReduceCapacity.get(workcenterAndDates);
                        }
                        allRuduceOrder = allRuduceOrder.add(allReduOrderCapacutys);
                    }
                    /**剩余量*/
                    BigDecimal surplusAllDateCapacity = wgdMap.get(workcenterAndGroupDates);
                    allDateCapacity = allDateCapacity.add(surplusAllDateCapacity);
                }
            }
            centerDateReduceCapacity.put("allDay", allRuduceOrder);
            return allDateCapacity;
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

    }


    /**
     * 计算日期和计划组的能力
     */
    private void getGroupAndDateCapacity(Map<String, BigDecimal> wgdMap
            , List<String> planDateList
            , StringBuilder sb
            , Long workCenter, Long groupId
            , List<ReduOrderModel> initReduOrder
            , Map<String, Map<String, BigDecimal>> groupIdToDateAndCapacityMap, boolean isType, Map<Long, List<CapacityRateModel>> capacityRateMap) {

        // Works like getTotalCapacity but returns nothing. Without isType, it also subtracts the
        // reserved orders of the group's capacity-rate children; capacity 500 with 100 of its own
        // and 150 from children reserved stores 250. With isType the full capacity is stored.
        // Existing entries are never recomputed.
        try {
            /** 工作中心计划组*/
            String workcenterAndGroup = sb.toString();

            StringBuilder stringBuilder = new StringBuilder();

            /** 循环日期*/
            for (String format : planDateList) {
                stringBuilder.setLength(0);

                /** 计划组产量 没有为0*/
                BigDecimal capacity = BigDecimal.ZERO;

                /** 单天 最大加工能力*/
                Map<String, BigDecimal> dateAndCapatity = groupIdToDateAndCapacityMap.get(workcenterAndGroup);

                if (dateAndCapatity != null && dateAndCapatity.containsKey(format)) {
                    capacity = dateAndCapatity.get(format);
                }

                Date date = si.parse(format);

                /** 工作中心计划组 日期*/
                String workcenterAndGroupDates = stringBuilder.append(workcenterAndGroup).append(".").append(format).toString();

                /** 尚未计算过的日期才计算剩余能力*/
                if (!wgdMap.containsKey(workcenterAndGroupDates)) {

                    /**当前组所有标准调整单总数*/
                    BigDecimal allReduOrderCapacuty = BigDecimal.ZERO;
                    if (!isType) {
                        /**当前组所有标准调整单总数*/
                        allReduOrderCapacuty = getAllReduOrderCapacuty(initReduOrder, workCenter, groupId, date);
                        /**寻找子*/
                        Set<Long> targetGroupIdList = new HashSet<>(8);
                        /** 获取父子关系*/
                        List<CapacityRateModel> groupToCapacityRate = MPSScheduleUtils.getGroupToCapacityRate(capacityRateMap, workCenter, groupId);

                        if (groupToCapacityRate != null && groupToCapacityRate.size() != 0) {
                            for (CapacityRateModel capacityRateModel : groupToCapacityRate) {
                                Long targetGroupId = capacityRateModel.getTargetGroupId();
                                targetGroupIdList.add(targetGroupId);
                            }
                        }

                        for (Long targetGroupId : targetGroupIdList) {
                            BigDecimal allReduOrderCapacuty_child = getAllReduOrderCapacuty(initReduOrder, workCenter, targetGroupId, date);
                            allReduOrderCapacuty = allReduOrderCapacuty.add(allReduOrderCapacuty_child);
                        }
                    }

                    logger.info("workcenterAndGroupDates："+workcenterAndGroupDates+":"+allReduOrderCapacuty+":"+capacity);

                    BigDecimal subtract = capacity.subtract(allReduOrderCapacuty);
                    wgdMap.put(workcenterAndGroupDates, subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract : BigDecimal.ZERO);
                }
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * 算出所有计划组加工方法里的最大需求数
     */
    private void calcCapaCityAndUp(List<String> planDateList_string
            , List<ReduOrderModel> reduOrderMananger
            , Map<String, Map<String, BigDecimal>> groupIdToDateAndCapacityMap
            , Map<String, Map<String, BigDecimal>> workCenterGroupIdToUpCapacityMap
            , Map<Long, Map<String, BigDecimal>> groupIdTotalCapacityMap
            , Long workcenterId
            , Map<Long, List<ProductionrulesModel>> workCenterAndProduce) {
        /** 当前工作中心所有计划组*/
        List<ProductionrulesModel> productionrulesModels = workCenterAndProduce.get(workcenterId);
        for (String format : planDateList_string) {

            Date date = null;
            try {
                date = si.parse(format);
            } catch (Exception e) {
                throw new KDBizException(e.getMessage());
            }

            // Dates with no reserved orders at this work center keep their capacities unchanged.
            List<ReduOrderModel> reduOrderModel = MPSScheduleUtils.getReduOrderModel(reduOrderMananger, workcenterId, 0L, date);

            if (reduOrderModel != null && reduOrderModel.size() != 0) {

                /**当前工作中心所有调整单总数*/
                BigDecimal allReduOrderCapacuty = getAllReduOrderCapacuty(reduOrderMananger, workcenterId, 0L, date);

                if (allReduOrderCapacuty == null) {
                    allReduOrderCapacuty = BigDecimal.ZERO;
                }

                /** 工作中心最大需求*/
                BigDecimal workCenterCapacity = groupIdTotalCapacityMap.get(workcenterId).get(format);


                // Example: total 1000, reserved 200, rate 30, up type "A" and no cap give 800 × 30
                // / 100 = 240. An empty subType rounds up, "A" rounds down, and any other subType
                // applies the rate to the parent group's day capacity, rounding down. A total not
                // above the reserved sum sets the group's capacity to zero.
                for (ProductionrulesModel productionrulesModel : productionrulesModels) {
                    Long groupId = productionrulesModel.getGroupId();

                    String workCenterGroup = workcenterId + "." + groupId;

                    /** 当前组加工方法可生产的数量*/
                    Map<String, BigDecimal> dateAndGroupUpCapatity = workCenterGroupIdToUpCapacityMap.get(workCenterGroup);
                    if (dateAndGroupUpCapatity == null) {
                        continue;
                    }
                    /**计划组的最大能力*/
                    Map<String, BigDecimal> dateAndBigDecimalMap = groupIdToDateAndCapacityMap.get(workCenterGroup);

                    if (dateAndBigDecimalMap == null) {
                        continue;
                    }
                    if (workCenterCapacity == null) {
                        workCenterCapacity = BigDecimal.ZERO;
                    }

                    if (workCenterCapacity.compareTo(allReduOrderCapacuty) <= 0) {
                        dateAndBigDecimalMap.put(format, BigDecimal.ZERO);
                        continue;
                    }

                    BigDecimal surplus = workCenterCapacity.subtract(allReduOrderCapacuty);

                    int rate = productionrulesModel.getRate();
                    String upType = productionrulesModel.getUpType();
                    int upValue = productionrulesModel.getUpValue();
                    /** 分子分母的乘积类型*/
                    String subType = productionrulesModel.getSubType();

                    if (subType.isEmpty()) {
                        /**向上取整*/
                        BigDecimal capacity = getCapacity(surplus, rate, upType, upValue, RoundingMode.UP, dateAndGroupUpCapatity, format);
                        dateAndBigDecimalMap.put(format, capacity);
                    } else {

                        /**向下取整*/
                        BigDecimal capacity = BigDecimal.ZERO;

                        if (StringUtils.equals("A", subType)) {
                            capacity = getCapacity(surplus, rate, upType, upValue, RoundingMode.DOWN, dateAndGroupUpCapatity, format);
                        } else {
                            Long parentGroupId = productionrulesModel.getParentGroupId();
                            String workCenterGroupParent = workcenterId + "." + parentGroupId;
                            Map<String, BigDecimal> dateAndBigDecimalMap_parent = groupIdToDateAndCapacityMap.get(workCenterGroupParent);
                            if (dateAndBigDecimalMap_parent != null && dateAndBigDecimalMap_parent.get(format) != null) {
                                BigDecimal groupCapacity = dateAndBigDecimalMap_parent.get(format);
                                capacity = getCapacity(groupCapacity, rate, upType, upValue, RoundingMode.DOWN, dateAndGroupUpCapatity, format);
                            }
                        }
                        dateAndBigDecimalMap.put(format, capacity);
                    }

                }

            }

        }
        logger.info("calcgroupIdToDateAndCapacityMap"+groupIdToDateAndCapacityMap.toString());
    }

    /**
     * Scales maxCapacity by ratio percent to a whole number. Type "A" caps the result at max; any
     * other type caps the ratio itself at max, and zero max means no cap. Example: 800 with ratio
     * 30 gives 240, type "A" with max 200 gives 200, and another type with max 20 gives 160.
     */
    private BigDecimal getCapacity(BigDecimal maxCapacity, int ratio, String type, int max, RoundingMode roundingMode, Map<String, BigDecimal> dateAndGroupUpCapatity, String format_date) {
        if (StringUtils.equals("A", type)) {
            BigDecimal groupCapacity = maxCapacity.multiply(new BigDecimal(Integer.toString(ratio))).divide(new BigDecimal("100"), 0, roundingMode);
            if (max != 0) {
                BigDecimal maxValue = new BigDecimal(Integer.toString(max));
                return groupCapacity.compareTo(maxValue) > 0 ? maxValue : groupCapacity;
            }
            return groupCapacity;
        } else {
            int realRatio = ratio;
            if (max != 0) {
                realRatio = ratio > max ? max : ratio;
                BigDecimal groupUpCapatity = maxCapacity.multiply(new BigDecimal(Integer.toString(max))).divide(new BigDecimal("100"), 0, roundingMode);
            }
            return maxCapacity.multiply(new BigDecimal(Integer.toString(realRatio))).divide(new BigDecimal("100"), 0, roundingMode);
        }
    }

    /**
     * 提取日期和需求能力
     *
     * @param wgdMap               剩余能力总数
     * @param planDateList         日期
     * @param sb                   父组工作中心计划组
     * @param workCenter           工作中心
     * @param groupDefineId        计划组
     * @param initReduOrder        调整单
     * @param groupIdToDateAndCapacityMa 计划组每天的最大能力
     * @param workCenterAndGroupsb 工作中心计划组
     * @return 总需求
     */

    private BigDecimal getTotalSpecialCapacity(Map<String, BigDecimal> wgdMap
            , List<Date> planDateList
            , StringBuilder sb
            , Long workCenter
            , Long groupDefineId
            , List<ReduOrderModel> initReduOrder
            , Map<String, Map<String, BigDecimal>> groupIdToDateAndCapacityMa, StringBuilder workCenterAndGroupsb) {

        /** 父组工作中心计划组*/
        String workcenterAndGroup_parent = sb.toString();


        /** 工作中心计划组*/
        String workcenterAndGroup = workCenterAndGroupsb.toString();

        /** 所有日期*/
        BigDecimal allDateCapacity = BigDecimal.ZERO;

        /** 遍历每天的条数*/
        for (Date date : planDateList) {
            // Per date, the child group's maximum is lowered to the parent's remaining capacity
            // when that is smaller, and is written to wgdMap only then. The sum subtracts the
            // reserved quantity of groupDefineId, which getCapacityMessage passes as the parent
            // group. Example: child 300, parent remaining 200 and reserved 50 store 200 and add
            // 150.
            StringBuilder stringBuilder = new StringBuilder();
            String format = si.format(date);

            /** 计划组产量 没有为0*/
            BigDecimal capacity = BigDecimal.ZERO;

            /** 单天 最大加工能力*/
            Map<String, BigDecimal> dateAndCapatity = groupIdToDateAndCapacityMa.get(workcenterAndGroup);
            if (dateAndCapatity != null && dateAndCapatity.containsKey(format)) {
                capacity = dateAndCapatity.get(format);
            }

            /** 当前面板父组日期*/
            String workcenterAndGroupDates_parent = stringBuilder.append(workcenterAndGroup_parent).append(".").append(format).toString();

            /** 父组剩余需求*/
            BigDecimal capacity_parent = wgdMap.get(workcenterAndGroupDates_parent);

            stringBuilder.setLength(0);
            /** 工作中心计划组 日期*/
            String workcenterAndGroupDates = stringBuilder.append(workcenterAndGroup).append(".").append(format).toString();


            /**当前组所有标准调整单总数*/
            BigDecimal allReduOrderCapacuty = getAllReduOrderCapacuty(initReduOrder, workCenter, groupDefineId, date);

            logger.info("workcenterAndGroupDates："+workcenterAndGroupDates+":"+allReduOrderCapacuty+":"+capacity);

            /** 父组剩余小于本组能力时取父组剩余*/
            if (capacity_parent.compareTo(capacity) < 0) {
                capacity = capacity_parent;
                wgdMap.put(workcenterAndGroupDates, capacity);
            }

            allDateCapacity = allDateCapacity.add(capacity).subtract(allReduOrderCapacuty);

        }

        return allDateCapacity;

    }

    /**
     * 计算当前组所有调整单总数
     *
     * @param reduOrderMananger
     * @param workCenter
     * @param groupId
     * @param date
     */
    private BigDecimal getAllReduOrderCapacuty(List<ReduOrderModel> reduOrderMananger, Long workCenter, Long groupId, Date date) {
        // Sums getOrderNum over the reserved orders that MPSScheduleUtils.getReduOrderModel
        // returns for these arguments; none gives zero.
        List<ReduOrderModel> reduOrderModels = MPSScheduleUtils.getReduOrderModel(reduOrderMananger, workCenter, groupId, date);

        BigDecimal allOrderNum = BigDecimal.ZERO;
        StringBuilder stringBuilder = new StringBuilder("reduOrderModels：");
        if (reduOrderModels != null && reduOrderModels.size() != 0) {
            for (ReduOrderModel reduOrderModel : reduOrderModels) {
                stringBuilder.append(reduOrderModel.getOrderId()).append(",");
                BigDecimal orderNum = reduOrderModel.getOrderNum();
                allOrderNum = allOrderNum.add(orderNum);
            }
        }
        logger.info(stringBuilder.toString());
        return allOrderNum;
    }

    /**
     * 计算当前工作中心所有调整单总数
     *
     * @param initReduOrder
     * @param workCenter
     * @param date
     */
    private BigDecimal getReduOrderCapacuty(List<ReduOrderModel> initReduOrder, Long workCenter, Date date) {

        // Sums reserved quantities at the work center on the date across all groups; none gives
        // zero.
        List<ReduOrderModel> reduOrderModels = MPSScheduleUtils.getReduOrderModelByWorkAndDate(initReduOrder, workCenter, date);
        BigDecimal allOrderNum = BigDecimal.ZERO;
        StringBuilder stringBuilder = new StringBuilder("reduOrderModels：");
        if (reduOrderModels != null && reduOrderModels.size() != 0) {
            for (ReduOrderModel reduOrderModel : reduOrderModels) {
                stringBuilder.append(reduOrderModel.getOrderId()).append(",");
                BigDecimal orderNum = reduOrderModel.getOrderNum();
                allOrderNum = allOrderNum.add(orderNum);
            }
        }
        logger.info(stringBuilder.toString());
        return allOrderNum;
    }
}
