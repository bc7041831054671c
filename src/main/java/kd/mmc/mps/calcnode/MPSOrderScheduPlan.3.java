package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.model.CapacityRateModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;

/**
 * Builds the per-order rows of a schedule plan; maps are keyed by strings like "workcenter.group"
 * or "workcenter.group.yyyy-MM-dd", so key formats must match across methods.
 */
public class MPSOrderScheduPlan {

    private static final    Log         logger          = LogFactory.getLog(MPSOrderScheduPlanStep.class);
    private           SimpleDateFormat  si              = new SimpleDateFormat("yyyy-MM-dd");
    private BigDecimal zero = BigDecimal.ZERO;

    private void assigedNumMatch(Map<String, BigDecimal> fieldToNum, Map<String, Object> orderMap, Set<String> allField) {
        /**
         * 按字段值拼出键，从可分配数量中扣减本订单数量
         */
        StringBuilder stringBuilder = new StringBuilder();
        Object order_num = orderMap.get("order_num");
        // A missing order_num counts as zero, so such an order is assigned zero and leaves the
        // pool unchanged.
        BigDecimal ordernum = BigDecimal.ZERO;
        if(null!=order_num){
            ordernum = new BigDecimal(order_num.toString());
        }
        for(String field:allField){
            // For the sourcebillid field the value is read from sourcebillid_old instead, so the
            // key uses the order's earlier source bill.
            if("sourcebillid".equals(field)){
                field = "sourcebillid_old";
            }
            Object o = orderMap.get(field);
            stringBuilder.append(o).append(",");
        }
        // With an empty allField the key stays "" and only matches an entry stored under "".
        String key = "";
        if(stringBuilder.length()>1){
            key = stringBuilder.substring(0,stringBuilder.length()-1);
        }
        // The key is the order's values for allField joined by commas in the set's iteration
        // order; it only matches fieldToNum if that map was keyed with the same fields in the same
        // order.
        BigDecimal num = fieldToNum.get(key);
        if(num!=null){
            // Takes the smaller of order quantity and remaining pool, e.g. pool 5, order 8 gives
            // assigedNum 5 and pool 0; pool 10, order 8 gives assigedNum 8 and pool 2. An order
            // with no matching key gets no assigedNum.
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
    private void dateNoContainSchedu(StringBuilder sb_parent, Map<String, BigDecimal> wgdMap, BigDecimal orderSurplus, Boolean isExitParent, BigDecimal allCapacity, String date_string, Map<String, Object> message, List<Map<String, Object>> valuesList, BigDecimal mateNum) {
        /**
         * 存在父组且父组产能更小时，取父组的
         */
        BigDecimal reCapacity = allCapacity;
        // The parent group's capacity for this date is looked up under "parentGroup.date" and
        // replaces the child's only when strictly smaller; a missing parent entry leaves the
        // child's capacity.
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
        // Marks the whole remainder as unscheduled: initial and remaining quantity equal
        // orderSurplus and scheduled quantity is zero.
        putDateToMessage(message,new String[]{"FORDERINITIALQTY","FORDERCALCULATEQTY","FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"},new Object[]{orderSurplus,zero,orderSurplus,reCapacity,exception,zero,mateNum});
        valuesList.add(message);
    }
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
            // Only the first capacity-rate entry is used as the parent group.
            CapacityRateModel capacityRateModel = capacityRate.get(0);
            Long sourceGroupId = capacityRateModel.getSourceGroupId();
            // sb_parent must be filled before the calls below, since they read it as the parent's
            // "workcenter.group" key prefix.
            sb_parent.append(workcenterId).append(".").append(sourceGroupId);
            totalAndExitParent.put("isExitParent", true);
            /**
             * 比较父组的产能
             */
            if(isNew){
                getTotalCapacity(wgdMap, planDateList_string, sb_parent, workcenterId, sourceGroupId, initReduOrder, centerDateReduceCapacity, groupIdToDateAndCapacityMap,isType);
                /**
                 * 子组产能，
                 */
                BigDecimal totalSpecialCapacity = getTotalSpecialCapacity(wgdMap, planDateList, sb_parent, workcenterId, sourceGroupId, initReduOrder, groupIdToDateAndCapacityMap, sb);
                // In the new path the total is replaced by the special capacity computed against
                // the parent, not by the child's own total.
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
        // sb_parent is empty when there is no parent; callers should check isExitParent before
        // using it as a key.
        totalAndExitParent.put("sb_parent",sb_parent);
        return totalAndExitParent;
    }
    /**
     * key and values are parallel arrays; values must be at least as long as key.
     */
    private void putDateToMessage(Map<String, Object> message,String [] key,Object[] values) {
        /**
         * 对字段的处理
         */
        int i = 0;
        for(String field :key){
            Object value = values[i];
            // A null total work centre falls back to the row's FWORKCENTRE, so FWORKCENTRE must be
            // put earlier in this call or a previous one.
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
    private BigDecimal getUpCapacity(Map<String, BigDecimal> dateAndUpCapacity, String date_string) {
        BigDecimal upCapacity = null;
        if(dateAndUpCapacity!=null){
            upCapacity = dateAndUpCapacity.get(date_string);
        }
        return upCapacity;
    }
    /**
     * Clears the shared builder first so a reused builder does not keep a previous key; result is
     * "workcenterId.format".
     */
    private String getStringSign(StringBuilder workCenterAndGroupsb,Object workcenterId,Object format){
        workCenterAndGroupsb.setLength(0);
        workCenterAndGroupsb.append(workcenterId).append(".").append(format);
        String workcenterUseCapacity = workCenterAndGroupsb.toString();
        return workcenterUseCapacity;
    }
    /**
     * Uses the instance SimpleDateFormat, which is not thread-safe, so one instance must not run
     * this from several threads at once.
     */
    private List<String> changeDateToDateString(List<Date> planDateList) {
        List<String> planDateList_string = new ArrayList<>(planDateList.size());
        for (Date date : planDateList) {
            String format = si.format(date);
            planDateList_string.add(format);
        }
        return planDateList_string;
    }
    /**
     * Every listed key must be present in capacityData, otherwise toString throws a
     * NullPointerException.
     */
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
     * Maps plan order bill numbers to sales order creation times; bill numbers with no sales order
     * are absent from the result.
     */
    private Map<String,Date> getsaleorderTime(List<Map<String, Object>> scheduleOrderList) {
        List<String> billnos = new ArrayList<>(scheduleOrderList.size());
        for(Map<String,Object> scheduleOrder:scheduleOrderList){
            String planOrderBillno = (String) scheduleOrder.get("plan_order_billno");
            billnos.add(planOrderBillno);
        }
        DynamicObjectCollection createtimes = QueryServiceHelper.query("sm_salorder", "billno,createtime", new QFilter[]{new QFilter("billno", "in", billnos)});
        Map<String, Date> stringDateHashMap = new HashMap<>(scheduleOrderList.size());
        for(DynamicObject dynamicObject:createtimes){
            String billno = dynamicObject.getString("billno");
            Date createtime = dynamicObject.getDate("createtime");
            stringDateHashMap.put(billno,createtime);
        }
        return stringDateHashMap;
    }
    /**
     * Turns each date's group id list into a comma-joined string, e.g. [3, 7] gives "3,7"; dates
     * with an empty list get no entry.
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
     * Adds the group once per date, keeping first-insertion order.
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
     * Drops from both lists every date strictly before format; format itself is kept. Iterates
     * over copies so removal does not break the loop.
     */
    private void removeData(List<String> firstDate, List<String> planDateList_clone, String format) {
        SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd");
        try{
            // An empty format leaves both lists unchanged.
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
                // order_num must be present here, otherwise toString throws.
                BigDecimal orderSurplus = new BigDecimal(orderMap.get("order_num").toString());
                String exception = ResManager.loadKDString("物料未找到分组信息", "MPSOrderScheduPlanStep_5", "mmc-mps-mservice-controlnode", new Object[0]);
                putDateToMessage(message,new String[]{"FWORKCENTRE","FTOTALWORKCENTER","FPLSPLANNERID","FGROUPID","FPLSDATE"},new Object[]{0L,0L,0L,0L,null});
                putDateToMessage(message,new String[]{"FORDERINITIALQTY","FORDERCALCULATEQTY","FORDERREMAININGQTY","FENABLEPRODUCT","FEXCEPTION","FWORKSURPLUS","FASSIGED"},new Object[]{orderSurplus,BigDecimal.ZERO,orderSurplus,BigDecimal.ZERO,exception,BigDecimal.ZERO,zero});
                values.add(message);
            }
        }
    }

    /**
     * True only when mafulldate is a non-zero Date strictly after date; a missing or non-Date
     * value gives false.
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
    private void changeCapacity(StringBuilder sb_parent, StringBuilder centerAndGroupsb, String format, Map<String, BigDecimal> wgdMap) {
        String workcenterAndGroupDate_parent = sb_parent.toString();
        String workcenterAndGroupDate = centerAndGroupsb.toString();

        String workcenterAndGroupDates_parent = workcenterAndGroupDate_parent + "." + format;
        String workcenterAndGroupDates = workcenterAndGroupDate + "." + format;
        BigDecimal capacity_parent = wgdMap.get(workcenterAndGroupDates_parent);
        BigDecimal capacity = wgdMap.get(workcenterAndGroupDates);
        logger.info("workcenterAndGroupDates："+capacity_parent+":"+capacity);
        // capacity must be present when the parent value exists, otherwise compareTo throws a
        // NullPointerException.
        if(capacity_parent!=null&&capacity_parent.compareTo(capacity)<0){
            capacity = capacity_parent;
            wgdMap.put(workcenterAndGroupDates, capacity);
        }
    }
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
            // Without a total work centre for this organisation the work centre itself is used.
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
            // Already-scheduled orders are written with nothing remaining and no capacity or
            // surplus.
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
}
