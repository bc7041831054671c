/*
 * Turns the order data set into a list of per-row maps and optionally reorders them through a
 * priority service. It maps each order to a group definition and publishes the list, the mapping
 * and the multi-group order ids into the shared capacity map. getGroupIdToBeginDay separately
 * publishes per-work-center start days and plan types taken from the plan program model.
 * getScheduleOrder reads the data set row by row with next, which advances the set.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mmc.mps.common.model.MPSPlanProgramModel;
import kd.mmc.mps.common.model.MPSPlanProgramWorkCenterModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;

/**
 * 初始化排程订单信息，以及获取定义信息 订单和分组映射关系
 *
 */
public class MPSInitOrderToGroup {

	/**
	 * 初始化排程订单信息，以及获取定义信息 订单和分组映射关系。
	 * 
	 * @param orderData 排程订单的数据集
	 * @param capacityData 排程缓存数据
	 * @param plan 排程方案
	 * @return 订单ID到分组定义ID的映射
	 */
	public Map<Long, Long> getOrderToGroupDefine(DataSet orderData, Map<String, Object> capacityData,
			DynamicObject plan) {
		// 获取每个订单的详细信息列表
		List<Map<String, Object>> scheduleOrderList = getScheduleOrder(orderData);
		// Sorting runs before group mapping, so when a priority definition is set, the list that
		// is mapped and stored is in priority order.
		getSortOrderList(plan, scheduleOrderList);
		Map<Long, Long> orderToMatType = new HashMap<>(scheduleOrderList.size());
		// These two collections start empty and are passed to the mapping utility.
		// moreGroupOrderId is then stored in capacityData as it stands.
		List<Long> moreGroupOrderId = new ArrayList<>(scheduleOrderList.size());
		// 获取订单ID到分组定义ID的映射
		Map<Long, Long> orderIdToGroupDefineIdMap = MPSScheduleUtils.getOrderToGroupMap(scheduleOrderList,
				orderToMatType, false, moreGroupOrderId);
		capacityData.put("moreGroupOrderId", moreGroupOrderId);
		// 将订单ID到分组定义ID的映射放入排程缓存数据中
		capacityData.put("orderIdToGroupDefineIdMap", orderIdToGroupDefineIdMap);
		capacityData.put("scheduleOrderList", scheduleOrderList);

		return orderIdToGroupDefineIdMap;
	}
	
	private void getSortOrderList(DynamicObject plan, List<Map<String, Object>> scheduleOrderList) {
		if (plan.getDynamicObject("prioritydefine") != null) {
			Long prioritydefineId = plan.getDynamicObject("prioritydefine").getLong("id");

			List<Map<String, Object>> sortScheduleOrderList = (List<Map<String, Object>>) DispatchServiceHelper
					.invokeBizService("mpscmm", "msplan", "IPriorityCalculationService", "calPlanPriorityModel",
							new Object[] { prioritydefineId, scheduleOrderList });
			// The list is refilled in place, so the caller's reference sees the service's order.
			// Without a priority definition, the row order stays as read.
			scheduleOrderList.clear();
			scheduleOrderList.addAll(sortScheduleOrderList);
		}
	}
	
	/**
	 * 获取排程订单列表。
	 * 
	 * @param orderData 包含排程订单数据的数据集
	 * @return 排程订单列表
	 */
	public List<Map<String, Object>> getScheduleOrder(DataSet orderData) {
		
		List<Map<String, Object>> scheduleOrderList = new ArrayList<>(10);
		if (orderData != null) {
			// 数据集的字段值
			String[] fieldNames = orderData.getRowMeta().getFieldNames();
			// 遍历数据集数据
			while (orderData.hasNext()) {
				Row next = orderData.next();
				// 将获取数据放入 map 数据
				Map<String, Object> message = new HashMap<>(16);
				for (String filedName : fieldNames) {
					message.put(filedName, next.get(filedName));
				}
				// 如果有订单分录，则保留原订单id，并用分录id替换sourcebillid
				Object sourceentryid = message.get("sourceentryid");
				// A row with a non-zero entry id is keyed by that entry. For example, sourcebillid
				// 10 with sourceentryid 100 becomes sourcebillid 100 with sourcebillid_old 10. A
				// missing or zero entry id leaves the row unchanged, and a non-numeric value
				// throws NumberFormatException.
				if (sourceentryid != null && Long.parseLong(sourceentryid.toString()) != 0) {
					message.put("sourcebillid_old", message.get("sourcebillid"));
					message.put("sourcebillid", sourceentryid);
				}
				scheduleOrderList.add(message);
			}
		}
		return scheduleOrderList;
	}

	/**
	 * 获取各工作中心下分组的开始排程天数及计划类型，放入排程缓存数据。
	 * 
	 * @param mpsPlanProgramModel mps计划方案模型
	 * @param capacityData 排程缓存数据
	 */
	public void getGroupIdToBeginDay(MPSPlanProgramModel mpsPlanProgramModel, Map<String, Object> capacityData) {
		List<MPSPlanProgramWorkCenterModel> workCenterInfoList = mpsPlanProgramModel.getWorkCenterInfoList();
		// 获取指定数据集合
		Map<Long, Long> sourcebillentryidsToAppointData = mpsPlanProgramModel.getSourcebillentryidsToAppointData();
		Map<Long, Map<Long, Integer>> workCenterAndgroupIdToBeginDay = new HashMap<>(workCenterInfoList.size());
		Map<Long, String> plantype = new HashMap<>(workCenterInfoList.size());
		for (MPSPlanProgramWorkCenterModel mpsPlanProgramWorkCenterModel : workCenterInfoList) {
			Long workCenterId = mpsPlanProgramWorkCenterModel.getWorkCenterId();
			Long firstGroupId = mpsPlanProgramWorkCenterModel.getFirstGroupId();
			Integer firstDay = mpsPlanProgramWorkCenterModel.getFirstDay();
			String scheduleType = mpsPlanProgramWorkCenterModel.getScheduleType();

			// 将工作中心和分组从第几天开始排程填充到map中
			Map<Long, Integer> groupIdAndFirstDay = new HashMap<Long, Integer>(8);
			// 存储计划类型
			plantype.put(workCenterId, scheduleType);
			// A work center with no first group, or with group id 0, gets an empty map. A missing
			// or zero first day is stored as 0.
			if (firstGroupId != null && firstGroupId != 0) {
				if (firstDay == null || firstDay == 0) {
					groupIdAndFirstDay.put(firstGroupId, 0);
				} else {
					groupIdAndFirstDay.put(firstGroupId, firstDay);
				}
			}

			workCenterAndgroupIdToBeginDay.put(workCenterId, groupIdAndFirstDay);
		}

		capacityData.put("groupIdToPlanTypeMap", plantype);
		capacityData.put("workCenterAndgroupIdToBeginDay", workCenterAndgroupIdToBeginDay);
		// 订单分录id到指定数据的映射
		capacityData.put("sourcebillentryidsToAppointData", sourcebillentryidsToAppointData);
	}
}
