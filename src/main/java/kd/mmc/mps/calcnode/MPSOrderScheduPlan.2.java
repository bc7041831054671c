package kd.mmc.mps.calcnode;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mmc.mps.common.model.CapacityRateModel;
import kd.mmc.mps.common.model.MutexModel;
import kd.mmc.mps.common.model.ProductionrulesModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;

public class MPSOrderScheduPlan {

	private static final Log logger = LogFactory.getLog(MPSOrderScheduPlanStep.class);


	private BigDecimal zero = BigDecimal.ZERO;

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
		// Reads the plan switches once. isprouce gates the material-ready date check, and issplit
		// selects the split branch in both scheduling passes below.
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
		// The counts written to remessage are diagnostics only. A null reserved list or a null
		// assigned map is reported as 0 rather than failing.
		remessage.append(ResManager.loadKDString("数据源数据量：", "MPSOrderScheduPlanStep_18",
				"mmc-mrp-mservice-controlnode")).append(scheduleOrderList.size()).append("\n");
		//已分配订单数
		int assgiedSize=0;
		// initReduOrder may be null. Only the count is guarded here, so any helper that later
		// receives it has to accept null.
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
		// valuesList collects every detail row, including exception rows. resultValues holds only
		// rows that count as scheduled results, and the two lists are saved separately at the end.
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
		// The work center order returned here is the scheduling order. Earlier work centers
		// consume shared order quantities first.
		List<Long> workcenterList = getWorkcenterByFirstGroup(groupAndOrder, groupIdToWorkCentersMap,orderAndOrderMessage,workCenterIdList);
		//按照工作中心排
		for (Long workcenterId : workcenterList) {
			//已排订单的分组，用于地点订单阻挡；分组/日期
			Map<Long,Set<String>> alreadyGroupToDate = new HashMap<Long,Set<String>>(planDateList.size());
			//分组定义/日期
			Map<Long,Set<String>> alreadyGroupDefinedToDate = new HashMap<Long,Set<String>>(planDateList.size());
			// This may be null. Every later use checks for null, and a null value means the
			// surplus-capacity pass is skipped for this work center.
			List<Long> surplusCapacityGroup = surplusCapacityMap.get(workcenterId);
			List<Long> orderGroupSeq = getOrderGroupSeq(groupAndOrder,
					surplusCapacityGroup, capacityRateMap,workcenterId);
			// 无可排分组时跳过该工作中心
			if (orderGroupSeq == null || orderGroupSeq.size() == 0)
				continue;
			// 将换单产能加入日期产能中
			calcCapaCityAndUp(planDateList_string, initReduOrder, groupIdToDateAndCapacityMap,
					workCenterGroupIdToUpCapacityMap, groupIdTotalCapacityMap, workcenterId, workCenterAndProduce);
			StringBuilder sb = new StringBuilder();
			// Dates are processed in planDateList order. Capacity used on an earlier day is gone
			// before a later day is tried, and an order removed from its list on one day is not
			// seen again.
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
					// Orders are removed from this shared list once they are fully placed. Later
					// groups, later dates and later work centers iterate a list that has already
					// shrunk.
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
						// The loop variable groupId is overwritten with the order's own group.
						// From here on, result rows and the mutex record use this value, while the
						// capacity keys built before the loop still use the group being iterated.
						groupId = groupDefineToGroupMap.get(groupDefindId);
						Map<String, Object> orderMap = orderAndOrderMessage.get(orderId);
						// Orders matching several intensive groups are never scheduled. They get
						// an exception row for every date and group visited and are not removed,
						// so the row repeats.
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
						// The matched quantity is taken off once. assigedNum is then reset to
						// zero, so the subtraction is not repeated on a later date or group. For
						// example, order 100 with 30 matched leaves order_num at 70.
						orderSurplus = orderSurplus.subtract(mateNum);
						orderMap.put("order_num", orderSurplus);
						orderMap.put("assigedNum", BigDecimal.ZERO);
						// When matching covers the whole order, a row is written only if something
						// was actually matched. The order is skipped but not removed from the
						// list.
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
						Map<String,Object> capacityMessage = getCapacityMessage(wgdMap, workcenterId, planDateList_string,
								sb, groupId, 
								initReduOrder, centerDateReduceCapacity, 
								groupIdToDateAndCapacityMap, isType,
								capacityRateMap,isSpiltOrder,date_string,planDateList);
						BigDecimal totalCapacity = (BigDecimal) capacityMessage.get("totalCapacity");
						Boolean isExitParent = (Boolean)capacityMessage.get("isExitParent");
						StringBuilder sb_parent = (StringBuilder)capacityMessage.get("sb_parent");
						// isCapacity is true when, in split mode, the capacity summed over the
						// plan period is below the remaining quantity. In that case the whole
						// order cannot be held and is handled by dateNoContainSchedu.
						if(isSpiltOrder && totalCapacity.compareTo(orderSurplus)<0){
							isCapacity = true;
						}
						
						// sb is taken to hold the work center and group key at this point. After
						// the date is appended, the builder is cut back to that key so later reads
						// see it unchanged.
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
 						    // The whole remaining quantity fits. Capacity, parent capacity and
 						    // used capacity are all reduced by it, and the order is removed so no
 						    // later date schedules it again.
 						    if (allCapacity.compareTo(orderSurplus) >= 0) {
								if (upCapacity != null) {
									upCapacity = upCapacity.subtract(orderSurplus);
								}
								// A zero quantity does not mark the group as used on this date, so
								// it does not trigger mutex blocking.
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
								// The stored capacity is the remainder, so the next order in the
								// same group and date sees the reduced amount. For example,
								// capacity 80 with an order of 50 leaves 30.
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
								// Only a day with exactly zero capacity gets the "insufficient
								// capacity" text. A partial fill carries no exception.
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
								// When a parent group exists, the partial result is recorded
								// straight away and the order is kept for later dates. It does not
								// enter the surplus merge.
								if(isExitParent){
									Map<String,Object> resultMap = new HashMap<String,Object>(message.size());
									resultMap.putAll(message);
									resultValues.add(resultMap);
									continue;
								}
								Map<String,Object> resultMap = new HashMap<String,Object>(message.size());
								resultMap.putAll(message);
								// An order that has reached zero is recorded and removed. If its
								// group also has surplus capacity, the partial result is held back
								// for the surplus pass on this date; otherwise it is recorded now.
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
							// The comparison is strict, so capacity exactly equal to the order
							// goes through the else path. That path still schedules all of it and
							// leaves surplusNum at zero.
							if (allCapacity.compareTo(orderSurplus) > 0) {
								calcNum = orderSurplus;
								wgdMap.put(workcenterAndGroupDate,allCapacity.subtract(orderSurplus));
							} else {
								// In non-split mode, an appointed-date order that does not fit
								// strictly is rejected whole, with no partial fill.
								if(exsitAppointData){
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
								isBenotCapa = true;
								// Negative capacity is treated as zero, so calcNum never goes
								// negative.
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
							putUseCapacityToMap(workcenterUseCapacity, calcNum, alreadyCenter);
							if (isExitParent) {
								updateParentGroupNum(sb_parent, calcNum,
										wgdMap, date_string, workCenterGroupIdToUpCapacityMap,true);
							}
							orderMap.put("order_num", surplusNum);
							String exception = "";
							// A date missing from the group's capacity calendar is reported as "no
							// capacity". That report overrides the insufficient-capacity flag, so
							// no extra remainder row is written.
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
							// When the order was cut short, a second row carries the unscheduled
							// remainder. For example, order 50 with capacity 30 gives one row of
							// 30 scheduled and one row of 20 remaining marked as insufficient
							// capacity.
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
					// Parent-level capacity is clamped at zero and written back for this date
					// after all orders of the group have been processed.
					if (upCapacity != null) {
						 logger.info("surpluscalcNum" + upCapacity);
						if(upCapacity.compareTo(BigDecimal.ZERO)<=0){
							upCapacity=BigDecimal.ZERO;
						}
						dateAndUpCapacity.put(date_string, upCapacity);
					}
				}
				// This second pass gives orders in groups with surplus capacity a chance to use
				// the work center's leftover total capacity on the same date.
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
						// Only the first capacity-rate model is used to find the parent group key.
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
							Long group = groupDefineToGroupMap.get(groupDefindId);
							// Orders whose own group is not among the surplus groups are left for
							// other passes.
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
							orderSurplus = orderSurplus.subtract(mateNum);
							orderMap.put("order_num", orderSurplus);
							orderMap.put("assigedNum", BigDecimal.ZERO);
							logger.info("surorderSurplus"+upCapacity);
							// Orders already covered by matching are skipped here without writing
							// any row.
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
								// Leftover capacity is the day total minus what is already used
								// and minus reserved orders. For example, 100 - 60 - 10 gives 30.
								// The result can be negative, and it is clamped only in the
								// branches that need it. When the day has no total, the leftover
								// stays at zero.
								surplusCapacity = totalCapacity.subtract(useCapacity).subtract(reduOrderCapacuty);
							}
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
									// A result held back from the first pass is released as it
									// stands when the order cannot be held.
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
									wgdMap.put(workcenterAndGroupDate, BigDecimal.ZERO);
									if(upCapacity != null)
										upCapacity = upCapacity.subtract(orderSurplus);
									putUseCapacityToMap(workcenterUseCapacity, orderSurplus, alreadyCenter);
									// 记录已排分组与日期
									putDateToAlreadyGroupAndDate(alreadyGroupToDate, date_string,
											groupId, alreadyGroupDefinedToDate, groupDefindId);
									// When the first pass already scheduled part of this order
									// today, the row is rebuilt with both parts added together.
									// For example, 30 from the first pass plus 20 here gives 50.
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
									BigDecimal initOrderNum = orderSurplus;
									BigDecimal useorderSurplus;
									if (surplusCapacity.compareTo(BigDecimal.ZERO) < 0)
										surplusCapacity = BigDecimal.ZERO;
									// The quantity requested is cut by parent-level capacity
									// first. For example, order 50 with parent capacity 20
									// requests 30.
									if (upCapacity != null) {
										useorderSurplus = orderSurplus.subtract(upCapacity);
									} else
										useorderSurplus = orderSurplus;
									// If the leftover covers the request, orderSurplus becomes the
									// unused leftover rather than a remaining order quantity, and
									// that value is written as the remaining quantity and saved as
									// order_num.
									if (surplusCapacity.compareTo(useorderSurplus) >= 0) {
										orderSurplus = surplusCapacity.subtract(useorderSurplus);
									} else if (surplusCapacity.compareTo(BigDecimal.ZERO) > 0) {
										orderSurplus = useorderSurplus.subtract(surplusCapacity);
									} else {
										useorderSurplus = BigDecimal.ZERO;
									}
									if(surplusCapacity.compareTo(BigDecimal.ZERO)>0){
										putDateToAlreadyGroupAndDate(alreadyGroupToDate, 
												date_string, groupId, 
												alreadyGroupDefinedToDate, groupDefindId);
									}
									BigDecimal subtract = surplusCapacity.subtract(useorderSurplus);
									// FWORKSURPLUS records the whole leftover only when it covered
									// the request, and zero otherwise.
									subtract = subtract.compareTo(BigDecimal.ZERO)>=0?surplusCapacity:BigDecimal.ZERO;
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
									
									// A held-back first-pass quantity is added to this pass's
									// quantity in one result row.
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
								BigDecimal calcNum = BigDecimal.ZERO;
								BigDecimal surplusNum = BigDecimal.ZERO;
								Boolean isBenotCapa = false;
								logger.info("surplusCapacity:" + surplusCapacity + "orderSurplus:" + orderSurplus+ "upCapacity:" + upCapacity);
								// With enough leftover, the placement is still limited by
								// parent-level capacity. For example, order 50 with parent
								// capacity 20 schedules 20 and leaves 30 in order_num.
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
									if (exsitAppointData) {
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
									
									
									calcNum = surplusCapacity;
									if (upCapacity != null) {
										// The placement is the smaller of leftover and
										// parent-level capacity, and the rest stays on the order.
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
									// In this pass the parent update is called with false, whereas
									// the first pass passes true.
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
									// If nothing was placed, the existing row is marked with the
									// exception. Otherwise a separate row carries the unplaced
									// remainder.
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
								// The quantity held back from the first pass is accumulated into
								// that result's FSCHEDULEQTY, and the result is recorded only when
								// the total is above zero.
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
								}
								// An order with nothing left is removed from the group list so
								// later dates do not process it again.
								if(surplusNum.compareTo(BigDecimal.ZERO)==0){
									if(!isAdd){
										resultValues.add(message_clone);
									}
									iterator_surplus.remove();
								}
							}
						}
						// Parent-level capacity left after the surplus pass is saved for this
						// date.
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
		// Detail rows, including every exception row, are saved before the result rows.
		saveDetailDataToDB(valuesList, planprogram, remessage);
		saveResultDataToDB(resultValues, planprogram, orderAndNum, configureToFeature, workCenterDateChangeSeqMap, remessage);
	}
}
