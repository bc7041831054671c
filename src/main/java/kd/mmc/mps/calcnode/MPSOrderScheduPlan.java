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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.model.MutexModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Schedules orders onto work centers day by day and writes both the detail rows and the result
 * rows for a plan.
 */
public class MPSOrderScheduPlan {
    private static final Log logger = LogFactory.getLog(MPSOrderScheduPlanStep.class);
    /**
     * 执行环境
     */
    private ExecutionEnv env;
    /**
     * 格式化日期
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
        // Old results of this plan are deleted first, so a rerun replaces the previous schedule
        // instead of adding to it.
        deletePlanprogram(planprogram);
        Map<String, BigDecimal> wgdMap = new HashMap<>(8);
        List<Long> workCenterIdList = (List<Long>) capacityData.get("workCenterIdList");
        Map<Long, String> groupIdToPlanTypeMap = (Map<Long, String>) capacityData.get("groupIdToPlanTypeMap");
        // Exactly one of the two branches below runs. Mixed-line scheduling runs when judgeType
        // returns false, and continuous-flow scheduling runs when it returns true.
        boolean isType = judgeType(workCenterIdList, groupIdToPlanTypeMap);
        // 混线排产
        if (!isType) {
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

        Map<String, BigDecimal> wgdMap = new HashMap<>(8);
        Map<String, Map<String, BigDecimal>> groupIdToDateAndCapacityMap = (Map<String, Map<String, BigDecimal>>) capacityData.get("groupIdDateCapacityMap");
        List<Long> workCenterIdList = (List<Long>) capacityData.get("workCenterIdList");
        Map<Long, Long> workCenterToPlanerMap = MPSScheduleUtils.getWorkCenterToPlanerMap(workCenterIdList);
        Map<Long, Map<Long, List<Map<Long, BigDecimal>>>> workcenterAndChangeMap = (Map<Long, Map<Long, List<Map<Long, BigDecimal>>>>) capacityData.get("workcenterAndChangeMap");
        Map<Long, Map<String, BigDecimal>> workcenterAndChangeReduceMap = (Map<Long, Map<String, BigDecimal>>) capacityData.get("workcenterAndChangeReduceMap");
        Map<Long, Long> groupDefineToGroupMap = (Map<Long, Long>) capacityData.get("groupDefineToGroupMap");
        Map<Long, Long> orderIdToGroupDefineIdMap = (Map<Long, Long>) capacityData.get("orderIdToGroupDefineIdMap");
        List<Map<String,Object>> scheduleOrderList = (List<Map<String,Object>>) capacityData.get("scheduleOrderList");
        List<Long> moreGroupOrderId = ( List<Long>) capacityData.get("moreGroupOrderId");
        Map<Long, String> configureToFeature = MPSScheduleUtils.getConfigure(scheduleOrderList);
        Map<Long, List<String>> assigedMap = (Map<Long, List<String>>) capacityData.get("assigedList");
        Map<String,BigDecimal> fieldToNum = (Map<String,BigDecimal>) capacityData.get("fieldToNum");
        Set<String> allField =  (Set<String>) capacityData.get("allField");
        remessage.append(ResManager.loadKDString("数据源数据量：", "MPSOrderScheduPlanStep_18",
                "mmc-mrp-mservice-controlnode")).append(scheduleOrderList.size()).append("\n");
        int assgiedSize =0;
        // A null initReduOrder is logged as 0 assigned orders and is not an error here.
        if(initReduOrder!=null){
            assgiedSize = initReduOrder.size();
        }
        remessage.append(ResManager.loadKDString("已分配订单数：", "MPSOrderScheduPlanStep_16","mmc-mrp-mservice-controlnode")).append(assgiedSize).append("\n");
        assgiedSize = 0;
        if(assigedMap!=null){
            assgiedSize = assigedMap.size();
        }
        remessage.append(ResManager.loadKDString("已分配匹配订单数：", "MPSOrderScheduPlanStep_17", "mmc-mrp-mservice-controlnode")).append(assgiedSize).append("\n");
        Map<Long, Map<Long, Set<Long>>> orgWorkcenter = MPSScheduleUtils.getOrgWorkcenter();
        // 连续流排产
        Map<Long, String> groupIdToPlanTypeMap =  (Map<Long, String>) capacityData.get("groupIdToPlanTypeMap");
        Map<Long, Map<Long, Integer>> workCenterAndgroupIdToBeginDay = (Map<Long, Map<Long, Integer>>)capacityData.get("workCenterAndgroupIdToBeginDay");
        Map<Long, Map<String, MutexModel>> groupIdToMutexModelMap = (Map<Long, Map<String, MutexModel>>)capacityData.get("mutexMessage");
        Map<Long, List<Long>> groupToGroupDefineMap = (Map<Long, List<Long>>) capacityData.get("groupToGroupDefineMap");
        Map<Long,Long> sourcebillentryidsToAppointData = (Map<Long,Long>) capacityData.get("sourcebillentryidsToAppointData");
        // All of capacityData is read before this point. Missing keys show up later as null maps,
        // for example groupIdToBeginDay per work center.
        putMessageToLog(capacityData);
        // 存储结果
        List<Map<String, Object>> valuesList = new ArrayList<>(orderIdToGroupDefineIdMap.size());
        List<Map<String,Object>> resultValues = new ArrayList<>(orderIdToGroupDefineIdMap.size());
        List<Date> planDateList = (List<Date>) capacityData.get("planDateList");
        boolean isprouce = planprogram.getBoolean("isprouce");
        Map<String,BigDecimal> centerDateReduceCapacity = new HashMap<>(planDateList.size());
        Map<String, Date> dateMap = getsaleorderTime(scheduleOrderList);
        Map<Long, Map<String, String>> workCenterDateChangeSeqMap = new HashMap<>(workCenterIdList.size());
        boolean isType = judgeType(workCenterIdList, groupIdToPlanTypeMap);
        boolean isNew = planprogram.getBoolean("issplit");
        // 获取订单分组
        Map<Long,BigDecimal> orderAndNum = new HashMap<>(scheduleOrderList.size());
        Map<Long,Map<String,Object>> orderAndOrderMessage = new HashMap<>(scheduleOrderList.size());
        Map<Long,List<Long>> groupAndOrder = MPSScheduleUtils.orderGrouping(scheduleOrderList,orderIdToGroupDefineIdMap,groupDefineToGroupMap,orderAndNum,orderAndOrderMessage);
        // Orders that belong to no group are written to valuesList before any day is scheduled.
        noGroupOrderSave(groupAndOrder,orderAndOrderMessage,valuesList,dateMap);
        for(Long workcenterId:workCenterIdList){
            // Each work center gets its own copy of the plan dates. Removing a full or used-up day
            // here does not affect the other work centers.
            List<String> planDateList_clone = new ArrayList<>(planDateList.size());
            // 对于时间进行克隆
            for(Date date: planDateList){
                planDateList_clone.add(si.format(date));
            }
            // 分组与互斥组map
            Map<Long , Map<String ,  Map<Long ,List<Long>>>> groupAndMutexGroups = new HashMap<>(planDateList_clone.size());
            // 分组 - 日期 - 当日是否生成过本分组订单
            Map<Long,Set<String>> alreadyGroupToDate = new HashMap<>(planDateList_clone.size());
            Map<Long,Set<String>> alreadyGroupDefinedToDate = new HashMap<>(planDateList_clone.size());
            // 找到每个分组对应的工艺路线的位置
            Map<Long,Integer> groupIdToBeginDay =  workCenterAndgroupIdToBeginDay.get(workcenterId);
            // 换型减产量
            Map<String,BigDecimal> changeReduceMap = workcenterAndChangeReduceMap.get(workcenterId);
            Map<Long, List<Map<Long,BigDecimal>>> groupAndChange = workcenterAndChangeMap.get(workcenterId);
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
            // After this loop, groupId holds the key of the last entry iterated. firstDate
            // collects the allowed start days of every group at this work center.
            Long groupId = 0L;
            for(Map.Entry<Long,Integer> mapEntry : groupIdToBeginDay.entrySet()){
                groupId = mapEntry.getKey();
                Integer firstDay = mapEntry.getValue();
                // 获取指定的可排产日期
                getPlanDateList(planDateList_clone,firstDay,firstDate);
            }
            StringBuilder changeNumKey = new StringBuilder();
            List<Long> alreadyChangeGroup = new ArrayList<>(8);
            // An empty beforeGroup means no group has been produced yet at this work center, so
            // the first group has no changeover.
            String beforeGroup = "";
            Boolean isChange = false;
            Boolean isDudection = false;
            String beforeformat = "";
            Map<String,BigDecimal> dateAndScale = new HashMap<>(8);
            List<String> alreadyInsterDate = new ArrayList<>(8);
            String nowDate = "";
            // 开头有足够时间加一个订单
            Boolean isAddOrder = false;
            // Each pass schedules one group. The loop ends when getNextGroup returns null, or when
            // no dates remain once a group has been scheduled.
            while (true){
                Map<String,Set<Long>> orderToDate = new HashMap<>(8);
                Long groupIdSeq = null;
                logger.info("firstDate"+firstDate.toString()+":"+planDateList_clone+":"+nowDate);
                // Drops dates that are no longer usable before the next group is chosen, so a
                // group is never picked for a day that is already used up.
                removeData(firstDate,planDateList_clone,nowDate);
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
                alreadyChangeGroup.add(groupIdSeq);
                BigDecimal beforeAllCapacity = null;
                BigDecimal beforeSurolusCapacity = null;
                // 清理数据
                changeNumKey.setLength(0);
                List<Long>  orderSets = groupAndOrder.get(groupIdSeq);
                // 没有订单数据 重新获取
                if(orderSets == null){
                    // A group with no orders is still recorded as the previous group the first
                    // time. isDudection is set so the next real group gets no changeover
                    // reduction.
                    if(beforeGroup.isEmpty()){
                        isDudection = true;
                        beforeGroup=groupIdSeq.toString();
                    }
                    continue;
                }
                // 进行分组之后 如果还是有值
                else if(!beforeGroup.isEmpty()){
                    // From the second group on, all remaining plan dates become candidates, not
                    // only the dates after the start day.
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
                StringBuilder sb = new StringBuilder();
                sb.append(workcenterId).append(".").append(groupIdSeq);
                //获取所有时间 处理各类排产计算
               Iterator <String> iterator_date =  firstDate.iterator();
                 date_point:
                 while (iterator_date.hasNext()){
                     String format = iterator_date.next();

                     // The changeover reduction applies only to the first day of the new group. On
                     // any later day it is reset to zero.
                     if(!beforeformat.isEmpty()&&!beforeformat.equals(format)){
                        changeReduceNum = BigDecimal.ZERO;
                     }
                     // 加一个订单 进行计算
                    if(isAddOrder){
                         Set<Long> longs = orderToDate.get(format);
                        List<Long> exit_id = new ArrayList<>(8);
                        if(longs!=null){
                            orderSets.addAll(longs);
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

                    Date date = getDate(format);
                    // 当前组与时间进行匹配
                    setDateChangeSeqGroup(dateChangeSeqGroupMap, groupIdSeq, format);
                    // The loop iterates over a copy, because orderSets itself is changed below
                    // (removed, or re-added at the front).
                    List<Long> orderSets_clone = new ArrayList<>(orderSets);
                    Iterator<Long> iterator = orderSets_clone.iterator();
                    while (true){
                        // When a day runs out of orders, scheduling moves on to the next day with
                        // the same order list.
                        if(!iterator.hasNext()){
                            continue date_point;
                        }
                        // Reserved (already assigned) orders are inserted only once per day, and
                        // before the first order of that day.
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
                        // Orders without a group definition are skipped silently. They were
                        // already handled by noGroupOrderSave.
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
                        // The matched quantity is subtracted once. Setting assigedNum to zero and
                        // storing the remainder in order_num stops a later day from subtracting it
                        // again.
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
                        Boolean exsitAppointData = isExsitAppointData(sourcebillentryidsToAppointData, orderId);
                        Boolean appointDate = sameDate(date, exsitAppointData, sourcebillentryidsToAppointData, orderId);
                        // 小于物料可满足日期 不进行排产
                        if(!exsitAppointData&&isprouce&&isBeforeRequiredate(orderSet, date)){
                            String exception = ResManager.loadKDString("当前排产日期小于物料满足日期，无法进行排产", "MPSOrderScheduPlanStep_4","mmc-mrp-mservice-controlnode");
                            putDateToMessage(message, new String[]{"FORDERINITIALQTY", "FORDERCALCULATEQTY", "FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"}, new Object[]{orderSurplus,zero,orderSurplus,zero,exception,zero,mateNum});
                            valuesList.add(message);
                            Object requiredate_object = orderSet.get("requiredate");
                            if(requiredate_object instanceof Date){
                               String format1 = si.format((Date) requiredate_object);
                                Set<Long> longs = orderToDate.get(format1);
                                if(longs!=null){
                                    longs.add(orderId);
                                }else{
                                    longs = new HashSet<>(8);
                                    longs.add(orderId);
                                    orderToDate.put(format1,longs);
                                }
                            }
                            iterator.remove();
                            orderSets.remove(orderId);
                            isDudection = true;
                            continue;
                        }
                        String workcenterAndGroup = sb.toString();
                        String workCenterDate = getStringSign(new StringBuilder(), workcenterId, format);
                        // 获取某分组某时间产能
                        BigDecimal totalCapacity = getTotalCapacity(wgdMap,firstDate,sb,workcenterId,groupIdSeq,initReduOrder,centerDateReduceCapacity,groupIdToDateAndCapacityMap, isType);
                        BigDecimal reduOrderCapacuty_all = centerDateReduceCapacity.get(workCenterDate);
                        String workcenterAndGroupDate = getStringSign(new StringBuilder(), workcenterAndGroup, format);
                        BigDecimal allCapacity = wgdMap.get(workcenterAndGroupDate);
                        logger.info("reduOrderCapacuty_all"+reduOrderCapacuty_all);
                        // 当前时间段内 日期不存在 跳过
                        Map<String, BigDecimal> decimalMap = groupIdToDateAndCapacityMap.get(sb.toString());
                        // Only days that exist in this group's capacity calendar are scheduled.
                        // Any other day produces a "no capacity" row.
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
                                        // A scale is used once per group switch and then cleared.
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
                                            // Reserved usage is deducted only once per center and
                                            // day. After that it is set to zero.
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
                                            // An appointed order that does not fit on its day is
                                            // not split into other days.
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
                                            // Reserved usage or changeover can make free capacity
                                            // negative. It is clamped to zero so the order
                                            // quantity never grows.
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
                                            // A partly filled order uses up the day. Its remainder
                                            // stays in order_num for the next day.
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
                                            // Non-split mode: a group with zero or negative
                                            // capacity on the day gets a "group capacity
                                            // insufficient" row, and the order is not reduced.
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
                                            wgdMap.put(workcenterAndGroupDate,BigDecimal.ZERO);
                                            beforeSurolusCapacity = BigDecimal.ZERO;
                                            if(subtract.compareTo(BigDecimal.ZERO)>0){
                                                Map<String, Object> message_clone = new HashMap<>(message.size());
                                                message_clone.putAll(message);
                                                putDateToAlreadyGroupAndDate(alreadyGroupToDate, format, groupIdSeq, alreadyGroupDefinedToDate, groupDefindId);
                                                resultValues.add(message_clone);
                                            }
                                            logger.info("subtract:"+subtract);
                                            iterator_date.remove();
                                            planDateList_clone.remove(format);
                                            iterator.remove();
                                            orderSets.remove(orderId);
                                            // The unfinished order goes back to the front, so it
                                            // is continued first on the next day.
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
                    // Reached only when the mutex-blocked order was the last one for the day.
                    // Scheduling of this group ends.
                    break;
                }
                beforeGroup = groupIdSeq.toString();
                // Saves the unused share of capacity for the next group. For example, 30 left of
                // 120 gives 0.250000 (6 digits, rounded down).
                if(beforeSurolusCapacity!=null && beforeAllCapacity!=null&& beforeAllCapacity.compareTo(BigDecimal.ZERO)!=0){
                    // 记录剩余产能占比 用于变速计算
                    BigDecimal scale = beforeSurolusCapacity.divide(beforeAllCapacity, 6, RoundingMode.DOWN);
                    isChange = true;
                    dateAndScale.put(beforeGroup,scale);
                }
                logger.info("dateAndScale"+dateAndScale.toString());
            }
            // Turns the groups recorded per day into the changeover sequence of this work center.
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
        // Matches only when the millisecond values are equal. The appointed value must be the same
        // midnight instant that getDate produces for that day.
        if(exsitAppointData){
            Long aLong = sourcebillentryidsToAppointData.get(orderId);
            if(date.getTime()==aLong){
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
            // A null map means no order has an appointed date.
            if (sourcebillentryidsToAppointData != null && sourcebillentryidsToAppointData.containsKey(orderId)) {
                return true;
            }
        return false;
    }
}
