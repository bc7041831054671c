package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.mmc.mps.common.model.CapacityRateModel;
import kd.mmc.mps.common.model.MutexModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;

public class MPSOrderScheduPlan {

	// 日志对象
	private static final Log logger = LogFactory.getLog(MPSOrderScheduPlanStep.class);

	/**
	 * SimpleDateFormat is not thread-safe, so this shared instance should not be used by several
	 * threads at once.
	 */
	private SimpleDateFormat si = new SimpleDateFormat("yyyy-MM-dd");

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
		// A new formatter is built on each call, so the shared si field is not touched here.
		SimpleDateFormat simpleDateFormat =  new SimpleDateFormat("yyyy-MM-dd");
		try {
			// Date to str
			String format = simpleDateFormat.format(date);
			putDateToAlreadyGroupAndDate(alreadyGroupToDate, format, groupId, alreadyGroupDefinedToDate, groupDefindId);
			
		} catch (Exception e) {
			// Any failure is rethrown as KDBizException carrying only the message text.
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
			// A null or zero group id is skipped. The first group that has at least one work
			// center in workCenterIdList supplies the whole result.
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
		// This throws only when there were groups to place but none matched a usable work center.
		// An empty groupAndOrder returns an empty list instead.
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
		if(alreadyCenter.containsKey(workcenterUseCapacity)) {
			BigDecimal useCapacity = alreadyCenter.get(workcenterUseCapacity);
			useCapacity =useCapacity.add(orderSurplus);
			alreadyCenter.put(workcenterUseCapacity, useCapacity);
		}else {
			// The first use on a key stores orderSurplus itself. Later uses add to it, so 3
			// followed by 2 leaves 5.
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
		if(groupAndOrder == null || groupAndOrder.size() == 0) {
			return surplusCapacityGroup_clone;
		}
		Set<Long> groups_order = groupAndOrder.keySet();
		//surplusCapacityGroup有重新排产的别组（按序列优先占用的别组）
		if(surplusCapacityGroup!=null) {
			if(groups_order.isEmpty()) {
				return surplusCapacityGroup_clone;
			}
			for (Long group : groups_order) {
				if(group == null) {
					continue;
				}
				List<CapacityRateModel> capacityRate = MPSScheduleUtils.getCapacityRate(capacityRateMap, workcenterId,group);
				if(!surplusCapacityGroup.contains(group)&&capacityRate!=null&&capacityRate.size()!=0) {
					surplusCapacityGroup_clone.add(group);
				}
			}
			// The output order is: groups with a capacity rate on this work center that are not
			// already in surplusCapacityGroup, then surplusCapacityGroup in its given order, then
			// any remaining groups from groupAndOrder. Null keys are skipped.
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
			
			// Groups without a capacity rate are still appended at the end, so every non-null
			// group appears once. The exception is that entries of surplusCapacityGroup are kept
			// as given in the other branch.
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
	
	private Long getNextGroup(String beforeGroup, Map<Long, List<Map<Long, BigDecimal>>> groupAndChange,
			Long firstGroup, List<Long> alreadyChangeGroup, Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroup,
			Long workCenterid, Map<Long, Map<String, MutexModel>> groupIdToMutexModelMap,List<String> planDateList_clone,
			Map<Long, Set<String>> alreadyGroupToDate) {

		Long group = null;
		// beforeGroup must hold a numeric group id. An empty string means no earlier group, so
		// firstGroup is used.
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
					// Each switch entry is a map whose first key is taken as the candidate group.
					// An empty map would throw ArrayIndexOutOfBoundsException here.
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
					// Every candidate was skipped by the mutex check, so this takes the first
					// group not yet switched to and drops the head of planDateList_clone, shifting
					// the plan one day later. The list is changed in place, so the caller sees the
					// shorter list.
					Iterator<Map<Long, BigDecimal>> iterator = maps.iterator();
					while (iterator.hasNext()) {
						Map<Long, BigDecimal> map = iterator.next();
						Long group_key = map.keySet().toArray(new Long[0])[0];
						if (alreadyChangeGroup.contains(group_key)) {
							continue;
						} else {
							// remove(0) is safe here because the guard above requires
							// planDateList_clone to be non-empty.
							planDateList_clone.remove(0);
							group = group_key;
							break;
						}
					}
				}
				// If the earlier group has no switch entry, the method returns null.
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
					// Only type "A" mutex rules are checked here. Any other type falls through to
					// false, so it never forces a skip.
					if ("A".equals(type)) {
						Map<Long, List<Long>> mutexGroupId = groupIdOrGroupDefinedId.get("A");
						if (mutexGroupId == null) {
							return false;
						}
						List<Long> list = mutexGroupId.get(groupId);
						// When group_key is not in the current group's A-type mutex list, the
						// method returns true only if a group in group_key's own list already
						// holds the current day. Otherwise the current group's own occupancy on
						// that day decides.
						if(list != null && !list.contains(group_key)) {
							List<Long> list_group_key = mutexGroupId.get(group_key);
							if(list_group_key!=null) {
								for (Long id : list_group_key) {
									if(alreadyChangeGroup!=null && alreadyChangeGroup.containsKey(id)) {
										Set<String> dateList = alreadyChangeGroup.get(id);
										// Only the head date of planDateList_clone is checked,
										// which is the day currently being scheduled. The list
										// must be non-empty on every path that reaches this line.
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
		
		Map<String, Map<Long, List<Long>>> mutexTypeAndGroup = groupAndMutexGroup.get(groupIdSeq);
		if(mutexTypeAndGroup == null) {
			return false;
		}
		for (Map.Entry<String, Map<Long, List<Long>>> mapEntry : mutexTypeAndGroup.entrySet()) {
			String type = mapEntry.getKey();
			Map<Long, List<Long>> mutexGroup = mapEntry.getValue();
			// Type "A" compares against groups already scheduled. Every other type is treated as a
			// group-definition mutex and compares against alreadyGroupDefinedToDate.
			if("A".equals(type)) {//按别组设置互斥
				List<Long> list = mutexGroup.get(groupIdSeq);
				//遍历已排产的别组
				for (Map.Entry<Long,Set<String>> mapEntrys : alreadyGroupToDate.entrySet()) {
					Long groupId = mapEntrys.getKey();
					if(list != null && list.contains(groupId)) {
						Set<String> dates = mapEntrys.getValue();
						// format must use the same "yyyy-MM-dd" text that
						// putDateToAlreadyGroupAndDate stored, or no date will ever match.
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
		Set<String> dates;
		//记录已排产的别组和日期信息
		if(alreadyGroupToDate.containsKey(groupIdSeq)) {
			dates = alreadyGroupToDate.get(groupIdSeq);
			dates.add(format_date);
		}else {
			dates = new HashSet<>(8);
			dates.add(format_date);
			
			// A null or zero group id is never stored. The date set built above is then dropped,
			// and the date is not recorded for that id.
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
		Map<Long, Map<String, Map<Long, List<Long>>>> groupAndMutexGroup = new HashMap<Long, Map<String, Map<Long, List<Long>>>>(8);
		if(groupAndMutexGroups!=null) {
			// This is a shallow copy. The inner maps are shared with groupAndMutexGroups, so puts
			// into an existing inner map also change the caller's map.
			groupAndMutexGroup.putAll(groupAndMutexGroups);
		}
		Map<String, MutexModel> mutexModelMap = groupIdToMutexModelMap.get(groupIdSeq);
		
		if(mutexModelMap==null) {
			return groupAndMutexGroup;
		}
		
			for (Map.Entry<String, MutexModel> mapEntry : mutexModelMap.entrySet()) {// 循环该别组下不同类型的互斥
				String type = mapEntry.getKey();// 互斥类型
				MutexModel mutexModel = mapEntry.getValue();// 该别组下对应互斥类型的互斥模型
				List<Long> groupIdList = mutexModel.getGroupIdList();
				if(groupIdList == null) {
					groupIdList = new ArrayList<Long>(8);
				}else if("A".equals(type)) {
					// For type "A" the list held by the MutexModel is cleared and refilled with
					// the groups that run on workCenterid. Because the list is changed in place,
					// the model keeps the filtered list for later calls.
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
						// If any group in getGroupIdAndWorkCenterList has a null work-center list,
						// this line throws NullPointerException.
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
					// Each group definition is mapped to all the other definitions of the same
					// group. For example, the list [5,6,7] gives 5→[6,7], 6→[5,7] and 7→[5,6].
					// remove(i) removes by index, not by value.
					for (int i = 0;i<groupDefindList.size();i++) {
						 list = new ArrayList<Long>(8);
						 list.addAll(groupDefindList);
						 Long aLong = groupDefindList.get(i);
						 list.remove(i);
						 mutexGroupDefinedId.put(aLong, list);
					}	
					
					groupIdOrGroupDefinedId.put("B", mutexGroupDefinedId);
					groupAndMutexGroup.put(groupIdSeq, groupIdOrGroupDefinedId);

				}
			}
			return groupAndMutexGroup;
	}
	

	private boolean judgeType(List<Long> workCenterIdList, Map<Long, String> groupIdToPlanTypeMap) {
		for (Long id : workCenterIdList) {
			//获取工作中心从属工厂的排产模式
			String type = groupIdToPlanTypeMap.get(id);
			List<String> list= new ArrayList<String>(8);
			// list is created fresh on each pass, so this check never throws. The method returns
			// true at the first work center whose mapped type is "B".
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
		String key = sb_parent.toString();
		Map<String, BigDecimal> dateAndParentUp = workCenterGroupIdToUpCapacityMap.get(key);
		if(dateAndParentUp != null) {
			BigDecimal parentUp = dateAndParentUp.get(format);
			if(parentUp != null) {
				// Parent capacity is reduced only while it is still positive, and it is floored at
				// zero. For example, 10 minus 12 becomes 0, not -2.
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
			// The key for a work center's usable capacity is the parent key, a ".", then the date.
			// There must already be an entry under this key, or subtract throws
			// NullPointerException.
			key = key +"."+format;
			//父组能占用的产能
			BigDecimal capacity = wgdMap.get(key);
			capacity = capacity.subtract(orderSurplus);
			wgdMap.put(key, capacity);
		}	
	}
}
