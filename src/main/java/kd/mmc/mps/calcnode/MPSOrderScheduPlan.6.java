package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.model.CapacityRateModel;
import kd.mmc.mps.common.model.ProductionrulesModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Scheduling capacity helpers. Remaining capacity is keyed as "workCenter.group.yyyy-MM-dd" in
 * wgdMap, and each day's maximum is looked up by "workCenter.group" and then by the date string.
 */
public class MPSOrderScheduPlan {

    private static final Log logger = LogFactory.getLog(MPSOrderScheduPlanStep.class);

    private ExecutionEnv env;

    private SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd");


    /**
     * headId becomes the primary key of the detail record, which links it to the schedule plan and
     * the current run's number.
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

        BigDecimal allDateCapacity = BigDecimal.ZERO;
        try {
            /** 工作中心计划组*/
            String workcenterAndGroup = sb.toString();
            /** 当前计划组所有天的调整单总数*/
            BigDecimal allRuduceOrder = BigDecimal.ZERO;
            /** 循环日期*/
            for (String format : planDateList) {
                // A new builder is used for each date, so the group/date key and the
                // work-center/date key never share old text.
                StringBuilder stringBuilder = new StringBuilder();
                StringBuilder sb1 = stringBuilder;

                /** 计划组产量 没有为0*/
                BigDecimal capacity = BigDecimal.ZERO;

                /** 单天 最大加工能力*/
                Map<String, BigDecimal> dateAndCapatity = groupIdToDateAndCapacity.get(workcenterAndGroup);
                if (dateAndCapatity != null && dateAndCapatity.containsKey(format)) {
                    capacity = dateAndCapatity.get(format);
                }

                Date date = si.parse(format);

                /** 工作中心计划组 日期*/
                String workcenterAndGroupDates = sb1.append(workcenterAndGroup).append(".").append(format).toString();

                if (!wgdMap.containsKey(workcenterAndGroupDates)) {

                    /**当前组所有标准调整单总数*/
                    BigDecimal allReduOrderCapacuty = BigDecimal.ZERO;

                    // In the default path, allReduOrderCapacuty stays zero. The group's full
                    // capacity is stored as remaining, and the work-center adjustments are only
                    // added up in allRuduceOrder.
                    if (!isType) {
                        /**当前组所有标准调整单总数*/
                        allReduOrderCapacuty = getAllReduOrderCapacuty(initReduOrder, workCenter, groupId, date);
                        centerDateReduceCapacity.put(workcenterAndGroupDates, allReduOrderCapacuty);
                    } else {

                        /**当前工作中心所有标准调整单总数*/
                        BigDecimal allReduOrderCapacutys = getReduOrderCapacuty(initReduOrder, workCenter, date);

                        String workcenterAndDates = getStringSign(stringBuilder, workCenter,format);

                        // In the default-work-center path, the work-center adjustments for the day
                        // never count for more than the group's capacity. For example, capacity 80
                        // with adjustments 120 counts as 80.
                        if (capacity.compareTo(allReduOrderCapacutys) < 0) {
                            allReduOrderCapacutys = capacity;
                        }
                        // Once a work-center/date total has been recorded, it takes precedence
                        // over the fresh sum and the cap, so every group of the same work center
                        // uses the first group's figure.
                        if (centerDateReduceCapacity.containsKey(workcenterAndDates)) {
                            allReduOrderCapacutys = centerDateReduceCapacity.get(workcenterAndDates);
                        }
                        allRuduceOrder = allRuduceOrder.add(allReduOrderCapacutys);
                        centerDateReduceCapacity.put(workcenterAndDates, allReduOrderCapacutys);
                    }

                    logger.info("workcenterAndGroupDates："+workcenterAndGroupDates+":"+allReduOrderCapacuty+":"+capacity);

                    // The running total uses the raw difference, while wgdMap stores it floored at
                    // zero. For example, capacity 100 with adjustments 130 stores 0 but lowers the
                    // total by 30.
                    allDateCapacity = allDateCapacity.add(capacity).subtract(allReduOrderCapacuty);

                    BigDecimal subtract = capacity.subtract(allReduOrderCapacuty);
                    wgdMap.put(workcenterAndGroupDates
                            , subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract : BigDecimal.ZERO);

                } else {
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
            // The "allDay" entry holds the total of the work-center adjustments over all dates. It
            // shares the map with the per-date keys.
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

        try {
            /** 工作中心计划组*/
            String workcenterAndGroup = sb.toString();

            StringBuilder stringBuilder = new StringBuilder();

            /** 循环日期*/
            for (String format : planDateList) {
                // The single builder is cleared on every date so the key holds only this date.
                stringBuilder.setLength(0);
                StringBuilder sb1 = stringBuilder;

                /** 计划组产量 没有为0*/
                BigDecimal capacity = BigDecimal.ZERO;

                /** 单天 最大加工能力*/
                Map<String, BigDecimal> dateAndCapatity = groupIdToDateAndCapacityMap.get(workcenterAndGroup);

                if (dateAndCapatity != null && dateAndCapatity.containsKey(format)) {
                    capacity = dateAndCapatity.get(format);
                }

                Date date = si.parse(format);

                /** 工作中心计划组 日期*/
                String workcenterAndGroupDates = sb1.append(workcenterAndGroup).append(".").append(format).toString();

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
                    // Remaining capacity is never stored below zero.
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

            // Only dates that have work-center-level adjustments (group 0L) are recalculated.
            // Other dates keep their original group capacities.
            List<ReduOrderModel> reduOrderModel = MPSScheduleUtils.getReduOrderModel(reduOrderMananger, workcenterId, 0L, date);

            if (reduOrderModel != null && reduOrderModel.size() != 0) {

                /**当前工作中心所有调整单总数*/
                BigDecimal allReduOrderCapacuty = getAllReduOrderCapacuty(reduOrderMananger, workcenterId, 0L, date);

                if (allReduOrderCapacuty == null) {
                    allReduOrderCapacuty = BigDecimal.ZERO;
                }

                /** 工作中心最大需求*/
                BigDecimal bigDecimal = groupIdTotalCapacityMap.get(workcenterId).get(format);


                for (ProductionrulesModel productionrulesModel : productionrulesModels) {
                    Long groupId = productionrulesModel.getGroupId();

                    String workCenterGroup = workcenterId + "." + groupId;

                    /** 当前组加工方法可生产的数量*/
                    Map<String, BigDecimal> dateAndGroupUpCapatity = workCenterGroupIdToUpCapacityMap.get(workCenterGroup);
                    // Groups without an upper-limit map or a capacity map are left unchanged.
                    if (dateAndGroupUpCapatity == null) {
                        continue;
                    }
                    /**计划组的最大能力*/
                    Map<String, BigDecimal> dateAndBigDecimalMap = groupIdToDateAndCapacityMap.get(workCenterGroup);

                    if (dateAndBigDecimalMap == null) {
                        continue;
                    }
                    if (bigDecimal == null) {
                        bigDecimal = BigDecimal.ZERO;
                    }

                    // If the work center's total for the day does not exceed its work-center-level
                    // adjustments, this group gets zero capacity for the day and its rule is not
                    // applied.
                    if (bigDecimal.compareTo(allReduOrderCapacuty) <= 0) {
                        dateAndBigDecimalMap.put(format, BigDecimal.ZERO);
                        continue;
                    }

                    BigDecimal surplus = bigDecimal.subtract(allReduOrderCapacuty);

                    int rate = productionrulesModel.getRate();
                    String upType = productionrulesModel.getUpType();
                    int upValue = productionrulesModel.getUpValue();
                    /** 分子分母的乘积类型*/
                    String subType = productionrulesModel.getSubType();

                    // The sub type must not be null. An empty sub type rounds the percentage up;
                    // the other types round down. For example, a surplus of 33 at 50% gives 17
                    // when rounding up and 16 when rounding down.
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
     * The ratio is a percentage and the result is rounded to a whole number. For type "A", a
     * nonzero max caps the result: 250 at 30% gives 75, and a max of 60 returns 60. For other
     * types, a nonzero max caps the ratio instead: ratio 30 with max 20 gives 250 × 20 / 100 = 50.
     * A max of 0 means no limit.
     */
    private BigDecimal getCapacity(BigDecimal maxCapacity, int ratio, String type, int max, RoundingMode roundingMode, Map<String, BigDecimal> dateAndGroupUpCapatity, String format_date) {
        if (StringUtils.equals("A", type)) {
            BigDecimal groupCapacity = maxCapacity.multiply(new BigDecimal(Integer.toString(ratio))).divide(new BigDecimal("100"), 0, roundingMode);
            if (max != 0) {
                BigDecimal bigDecimal = new BigDecimal(Integer.toString(max));
                return groupCapacity.compareTo(bigDecimal) > 0 ? bigDecimal : groupCapacity;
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
            StringBuilder stringBuilder = new StringBuilder();
            StringBuilder sb1 = stringBuilder;
            String format = si.format(date);

            /** 计划组产量 没有为0*/
            BigDecimal capacity = BigDecimal.ZERO;

            /** 单天 最大加工能力*/
            Map<String, BigDecimal> dateAndCapatity = groupIdToDateAndCapacityMa.get(workcenterAndGroup);
            if (dateAndCapatity != null && dateAndCapatity.containsKey(format)) {
                capacity = dateAndCapatity.get(format);
            }

            /** 当前面板父组日期*/
            String workcenterAndGroupDates_parent = sb1.append(workcenterAndGroup_parent).append(".").append(format).toString();

            /** 父组剩余需求*/
            BigDecimal capacity_parent = wgdMap.get(workcenterAndGroupDates_parent);

            // The builder is cleared because the parent key has already been taken as a string.
            stringBuilder.setLength(0);
            StringBuilder sb2 = stringBuilder;
            /** 工作中心计划组 日期*/
            String workcenterAndGroupDates = sb2.append(workcenterAndGroup).append(".").append(format).toString();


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
        // Returns zero when there are no matching adjustments. Every matched order id is logged.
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

        // Matches by work center and date only, whatever the group.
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
