/*
 * Assigns per-day sequence numbers to the entries of confirmed schedule plans, one work center at
 * a time, after scheduling has run. For each work center it reads the plans in the cached date
 * range and binds plan entries to each day's time slots. It then groups the entries by capacity
 * group and decides, per day, whether batched groups must be spread among the other entries or
 * simply listed group by group. The resulting order is flattened into entry ids, numbered 100,
 * 200, ... per day and saved. Most helpers fill maps passed in by the caller, so later steps in
 * MPSSeqNumGenerator read what earlier ones filled and the call order matters.
 */
package kd.mmc.mps.calcnode;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.LongType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.consts.schedule.SchedulePlanErrors;
import kd.mmc.mps.mservice.exception.PLSWarnException;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

/**
 * 排产后计算序号
 * 
 */
public class MPSSeqNumGeneratorStep implements ICalcStep {
	
	/**
	 * 日志
	 */
	private static final Log logger = LogFactory.getLog(MPSSeqNumGeneratorStep.class);
	
	/**
	 * Column names of the in-memory data set built in getJoinDataSet; their order must match the
	 * DataType array there and the positions filled by getListObject (entry id, group, material
	 * type, day).
	 */
	private static String[] field = {"orderId", "groupId", "matTypeId", "scheduDate"};

	/**
	 * Runs the whole step for the run context and returns an empty string; stepIdx is not used.
	 */
	@Override
	public String doWork(ExecutionEnv env, int stepIdx) {
		MPSSeqNumGenerator(env);
		return "";
	}
	
	/**
	 * Loads the run log to find the plan scheme, reads the cached run arguments, then handles each
	 * work center in turn, saving its entries before moving on to the next.
	 */
	public void MPSSeqNumGenerator(ExecutionEnv env) {
		String logEntityNumber = env.getLogEntityNumber();
		DynamicObject runlog = BusinessDataServiceHelper.loadSingle(env.getCtxId(), logEntityNumber);
		// plangram holds the id of the mps_proplanschdef record loaded below.
		Object planId = runlog.get("plangram");
		
		// 缓存数据获取：工作中心、开始时间、结束时间
		String key = "mpscalc-" + env.getCtxId() + "mps_scheduleplan_pre_args";
		String paramStr = MPSScheduleUtils.getJedis().get(key);
		// The cached value is a JSON array whose first four items are the work center list, the
		// start and end of the schedule range in epoch milliseconds, and the lock flag.
		Object[] params = JSON.parseObject(paramStr, Object[].class);
		List<?> workCenterList = (List<?>) params[0];
		Long from = (Long) params[1];
		Long to = (Long) params[2];
		Boolean islock = (Boolean) params[3];
		
		ORM orm = ORM.create();
		String planFields = "id, billno, org,materiel, scheduleqty,datasourceid, sourcebilltypeid, sourcebillno,"
				+ " sourceentryseq, sheduledate, configuredcode,group,changeseq,createtime";
		String detailFields = "id, billno, org,materiel, scheduleqty, datasourceid,sourcebilltypeid, sourcebillno,"
				+ " sourceentryseq, sheduledate, configuredcode,group,changeseq,createtime,"
				+ "entryentity.serialno,entryentity.sequence,entryentity.instocktime,entryentity.ontime,"
				+ "entryentity.id,entryentity.seq";
		DynamicObject plan = BusinessDataServiceHelper.loadSingle("mps_proplanschdef", "id, workshift,workentry.workcenter,workentry.productionrules", new QFilter[] {new QFilter("id", "=", planId)});
		// Maps work center id to capacity group id to batch size; a work center with no positive
		// batch size is absent, so groupToBatch below can be null.
		Map<Long,Map<Long,BigDecimal>> groupBatch=getGroupBatch(plan);
		Long id = plan.getLong("workshift.id");
		// The shift's classsystemtime (hours) and its entry rows with work start and end times are
		// handed to parseTimeSlots to cut each day into slots.
		DynamicObject shift = orm.queryOne("mpdm_classsystem", "id, classsystemtime, entryentity.id, entryentity.workstarttime, entryentity.workendtime", new QFilter[] {new QFilter("id", "=", id)});
		if (shift == null) {
			throw new PLSWarnException(SchedulePlanErrors.planNoShift());
		}
		BigDecimal timespanByHour = BigDecimal.ZERO;
		if (shift != null) {
			timespanByHour = shift.getBigDecimal("classsystemtime");
		}
		
		// Each work center is numbered and saved on its own; an exception ends the loop, and
		// earlier work centers keep what was already saved.
		for (int i = 0; i < workCenterList.size(); i++) {
			Long workCenterId = MPSScheduleUtils.getLongValue(workCenterList.get(i));	
			//未锁排不包含锁排记录
			QFilter[] filters = null;
			// With islock set, locked plans take part in the numbering too; otherwise only plans
			// with lock = '0' are read.
			if(islock) {
				filters = new QFilter[] {
						new QFilter("workcentre", "=", workCenterId),
						new QFilter("billstatus", "=", "C"),
						new QFilter("cancel", "=", '0'),
						new QFilter("sheduledate", ">=", new Timestamp(from)),
						new QFilter("sheduledate", "<=", new Timestamp(to))};
			}else {
				filters = new QFilter[] {
						new QFilter("workcentre", "=", workCenterId),
						new QFilter("billstatus", "=", "C"),
						new QFilter("cancel", "=", '0'),
						new QFilter("lock", "=", '0'),
						new QFilter("sheduledate", ">=", new Timestamp(from)),
						new QFilter("sheduledate", "<=", new Timestamp(to))};
			}
			QFilter filter_lock[] = {
					new QFilter("workcentre", "=", workCenterId),
					new QFilter("billstatus", "=", "C"),
					new QFilter("cancel", "=", '0'),
					new QFilter("lock", "=", '1'),
					new QFilter("sheduledate", ">=", new Timestamp(from)),
					new QFilter("sheduledate", "<=", new Timestamp(to))
			};
			try {
				// 获取排产计划（按排产日期倒序、id正序）
				DataSet planDs = getSchedulePlan(orm, planFields, filters);
				// Both queries share the filters and the order sheduledate desc, id asc; detailDs
				// adds the entry fields, giving one row per plan entry.
				DataSet detailDs = getSchedulePlan(orm, detailFields, filters);
				
				// A DataSet can be iterated only once, so each consumer gets its own copy();
				// planDs is read later only through copies, while detailDs itself is consumed by
				// the join in getJoinDataSet.
				Map<Long, String> dateToGroupSeq = getGroupSeq(planDs.copy()); 
				
				// Maps each day, as a time value, to its ordered slots; sheduToDetails uses one
				// slot per bound entry, so the slot count caps how many entries of a day get
				// numbered.
				Map<Long,List<Object[]>> daySlots= MPSScheduleUtils.parseTimeSlots(planDs.copy(), timespanByHour, shift.getDynamicObjectCollection("entryentity"));
			    
				// Null when the work center has no positive batch size; judgeIsNeedSort then
				// treats every entry as ungrouped.
				Map<Long, BigDecimal> groupToBatch = groupBatch.get(workCenterId);
				
				List<Long> orderSeq = new ArrayList<>(8);
			    
				Map<Long,List<Long>> scheduAndorder=new HashMap<>(8);
				
				// Fills orderSeq with every entry id in query order and scheduAndorder with plan
				// id to its entry ids, and returns one map per plan row for getOrderToGroupMap.
				List<Map<String,Object>> orderList=getDetailDs(detailDs.copy(),orderSeq,scheduAndorder,planDs.copy());
				
				Map<Long,Long> orderToMatType=new HashMap<>(orderList.size());
				
				List<Long> moreGroupOrderId = new ArrayList<>(8);
				
				// Keys are plan ids, as getOtherMap and changeOrderGroupDefindToGroup use them; a
				// plan missing here counts as ungrouped.
				Map<Long,Long> orderToGroupDefindMap = MPSScheduleUtils.getOrderToGroupMap(orderList, orderToMatType, false,moreGroupOrderId);
				
				Map<Long,Date> orderAndDate=new HashMap<>(8);
				
				// Must run before getOtherMap and getJoinDataSet, because it fills orderAndDate
				// and the per-entry messages that both read.
				Map<Long, Map<String, Object>> detailsIdToMessage = sheduToDetails(planDs, daySlots, detailDs, workCenterId, orderAndDate);
				
				logger.info("orderToGroupDefindMap"+orderToGroupDefindMap.toString());
				
				// Maps each day to the entries of plans that have no group definition.
				Map<Long,List<Long>> otherMap=getOtherMap(orderToGroupDefindMap,orderList,detailsIdToMessage,scheduAndorder); 
				
				logger.info("orderAndDate"+orderAndDate.toString());
				
				Map<String,Object> capacityMessage = new HashMap<>(80);
				
				//拿到紧凑型的订单
				DynamicObjectCollection intensiveColl = MPSScheduleUtils.queryIntensiveColl(orderToGroupDefindMap);
				
				// Fills capacityMessage, including the groupDefineToGroupMap read by
				// changeOrderGroupDefindToGroup.
				MPSScheduleUtils.getGroupAndGroupDefineRelation(intensiveColl, capacityMessage);
				
				Map<Long,Long> entryToGroupMap=new HashMap<>(8);
				
				// Also fills entryToGroupMap with every entry of each grouped plan mapped to its
				// capacity group.
				Map<Long,Long> orderToGroupMap=changeOrderGroupDefindToGroup(orderToGroupDefindMap,capacityMessage,scheduAndorder,entryToGroupMap);
				
				logger.info("orderToGroupMap"+orderToGroupMap.toString());
				logger.info("detailsIdToMessage"+detailsIdToMessage.toString());
				
				//排序
				DataSet[] order_sort=getJoinDataSet(orderToMatType,detailDs,orderAndDate,entryToGroupMap);
				
				//存放conf,mat存放组，通过组获取订单
				List<Long> groupList_sort=new ArrayList<>(80);
				
				//把订单放到各自的组上
				Map<Long,Map<Long,List<Long>>> dateAndGroupAndOrderList=getGroupOrderList(order_sort,groupList_sort,detailsIdToMessage,orderAndDate);
				
				// The call above also appends each group, in first-seen order, to groupList_sort.
				logger.info("dateAndGroupAndOrderList"+dateAndGroupAndOrderList.toString());
				
				// Adds an empty group map for each slotted day that has none, so the later loops
				// still visit that day and number its ungrouped entries.
				isExitDay(dateAndGroupAndOrderList,daySlots);
				
				Map<Long,List<Long>> dateAndSortGroup=new HashMap<>(8);
				
				Map<Long,List<Object>> dateAndOtherGroup=new HashMap<>(8);
				
				Map<Long,List<Map<Long,BigDecimal>>> dateAndGroupBatch=new HashMap<>(8);
				
				//判断是否需要分批次排序
				Map<Long, Boolean> isNeedSortMap=judgeIsNeedSort(dateAndGroupAndOrderList,groupToBatch,dateAndSortGroup,dateAndOtherGroup,dateAndGroupBatch,otherMap);
				
			    // For each day, the batched groups ordered by batch count, largest first.
			    Map<Long,List<Long>> sort_groupMap = sortGroupBatch(dateAndGroupBatch);
				
				//批次排序
				Map<Long,Object> sort_map=batchSortOrder(isNeedSortMap,groupToBatch,dateAndGroupAndOrderList,dateAndSortGroup,dateAndOtherGroup,groupList_sort,sort_groupMap,otherMap,orderSeq,dateToGroupSeq);
				
				// Each day's value from batchSortOrder is a List or a String[] mixing entry ids,
				// comma-joined batches and empty placeholders; this turns it into plain entry ids.
				Map<Long, List<Long>> againSortOrder = againSortOrder(sort_map);
				
				logger.info("againSortOrder"+againSortOrder.toString());
				
				//更新订单
				updateOrderMessage(againSortOrder,detailsIdToMessage,scheduAndorder);
				
				planDs.close();
				detailDs.close();
				
			} catch (Exception e) {
				// Only the message of the cause is passed on.
				throw new KDBizException(e.getMessage());
			}
			
		}
		
	}
	
	/**
	 * Reads mps_scheduleplan through the mpscalc route, latest schedule date first and, within a
	 * date, by ascending id.
	 */
	private DataSet getSchedulePlan(ORM orm, String fields, QFilter[] filters) {
		return orm.queryDataSet("mpscalc", "mps_scheduleplan", fields, 
				filters, "sheduledate desc, id asc");
	}
	
	/**
	 * For each schedule date, takes the changeseq of the last-created plan among those with a
	 * non-blank changeseq; batchSortOrder reads it as comma-separated group ids that lead the
	 * order on days needing no interleaving.
	 */
	private Map<Long,String> getGroupSeq(DataSet planDs_copy){
		Map<Long,String> dateAndChangeSeq=new HashMap<>(8);
		DataSet[] rows = planDs_copy.filter("changeseq != ' ' and changeseq != null").splitByGroup(new String[] {"sheduledate"});
		DataSet row_top = null;
		for(DataSet row:rows) {
			if(null!=row&&row.hasNext()) {
				row_top = row.topBy(1, new String[] {"createtime desc"});
			}
			if(null!=row_top&&row_top.hasNext()) {
				while(row_top.hasNext()) {
					Row top = row_top.next();
					String changeseq = top.getString("changeseq");
					Date sheduledate = top.getDate("sheduledate");
					if(sheduledate!=null) {
					  // Keyed by epoch milliseconds, the same form sheduToDetails turns daySlots
					  // keys back into a Timestamp from.
					  dateAndChangeSeq.put(sheduledate.getTime(), changeseq);
					}
				}
			}
		}
		logger.info("dateAndChangeSeq"+dateAndChangeSeq.toString());
		return dateAndChangeSeq;
	}
	
	/**
	 * 判断订单组里面是否包含有当前的时间段
	 * @param dateAndGroupAndOrderList
	 * @param daySlots
	 */
	private void isExitDay(Map<Long,Map<Long,List<Long>>> dateAndGroupAndOrderList,Map<Long,List<Object[]>> daySlots) {
		// Mutates the given map in place; days already present keep their groups.
		Set<Long> times = daySlots.keySet();
		for(Long time:times) {
			if(!dateAndGroupAndOrderList.containsKey(time)) {
				Map<Long,List<Long>> map =new HashMap<>();
				dateAndGroupAndOrderList.put(time, map);
			}
		}
	}
	
	
	/**
	 * 组装较正之后的无组订单
	 * @param orderToGroupDefindMap
	 * @param orderList
	 * @param detailsIdToMessage 
	 * @param scheduAndorder
	 * @return
	 */
	private Map<Long,List<Long>> getOtherMap(Map<Long,Long> orderToGroupDefindMap,List<Map<String,Object>> orderList, Map<Long, Map<String, Object>> detailsIdToMessage, Map<Long,List<Long>> scheduAndorder){
		// Collects, per day, the entries of plans that have no group definition; an entry's day is
		// its slotted day when it has one, otherwise its plan's sheduledate.
		Map<Long,List<Long>> otherMap=new HashMap<>(8);
		for(Iterator<Map<String, Object>> iterator = orderList.iterator(); iterator.hasNext();) {
			Map<String, Object> next = iterator.next();
			Long planId = (Long) next.get("sourcebillid");
			// The other orders are the entries of the ungrouped plans, each on the day it was given.
			for(Long o : scheduAndorder.get(planId)) {
				Long time=null;
				// A plan without a sheduledate contributes only entries that got a slot.
				if(next.get("date")==null) {
					if(detailsIdToMessage==null
							||detailsIdToMessage.get(o)==null
							||detailsIdToMessage.get(o).get("schedudate")==null
							&&(Long)detailsIdToMessage.get(o).get("schedudate")==0) {
						continue;
					}
					time = (Long) detailsIdToMessage.get(o).get("schedudate");
				}else {
					// The slotted day overrides the plan's own date, because sheduToDetails may
					// bind an entry to a day of another plan.
					time = ((Date) next.get("date")).getTime();	
					if(detailsIdToMessage!=null
							&&detailsIdToMessage.get(o)!=null
							&&(detailsIdToMessage.get(o).get("schedudate")!=null
							||(Long)detailsIdToMessage.get(o).get("schedudate")!=0)) {
						time = (Long) detailsIdToMessage.get(o).get("schedudate");
					}
				}
				// Entries are listed under their day in the order of scheduAndorder, that is
				// detail query order.
				if(!orderToGroupDefindMap.containsKey(planId)) {
					if(otherMap.containsKey(time)) {
						List<Long> list = otherMap.get(time);
						list.add(o);
					}else {
						List<Long> list=new ArrayList<>(8);
						list.add(o);
						otherMap.put(time, list);
					}
				}
			}
		}
		return otherMap;
	}
	
	//按批次多少排序
	private Map<Long,List<Long>> sortGroupBatch(Map<Long,List<Map<Long,BigDecimal>>> dateAndGroupBatch){
		
		// Each list item is a one-entry map of group id to batch count, as built by
		// judgeIsNeedSort.
		Map<Long, List<Long>> sortMap=new HashMap<>(dateAndGroupBatch.size());
		
		Set<Map.Entry<Long, List<Map<Long, BigDecimal>>>> entrySet = dateAndGroupBatch.entrySet();
		for(Map.Entry<Long, List<Map<Long, BigDecimal>>> mapEntry:entrySet) {
			List<Long> list=new ArrayList<>(8);
			List<Map<Long, BigDecimal>> value = mapEntry.getValue();
			Long key = mapEntry.getKey();
			// Sorts ascending by batch count, sorting the list held in dateAndGroupBatch in place;
			// the count parses as an int because judgeIsNeedSort divides an integer of scale 0
			// with ROUND_UP, which keeps scale 0.
			value.sort(Comparator.comparingInt(e -> Integer.parseInt(e.get(e.keySet().toArray()[0]).toString())));
			// Reading backwards gives largest count first: counts A=1, B=3, C=2 give [B, C, A].
			for(int i=value.size()-1;i>=0;i--) {
				Map<Long, BigDecimal> longBigDecimalMap = value.get(i);
				list.add((Long)longBigDecimalMap.keySet().toArray()[0]);
			}
			sortMap.put(key, list);
		}
		
		return sortMap;
	}
	
	//把序号更新到明细
	private void updateOrderMessage(Map<Long, List<Long>> againSortOrderMap, Map<Long, Map<String, Object>> detailsIdToMessage,Map<Long,List<Long>> scheduAndorder) {
		// Numbers entries per day in list order as 100, 200, 300 and so on; the counter restarts
		// for each day, so entries on different days can share a number.
		Set<Entry<Long, List<Long>>> entrySet = againSortOrderMap.entrySet();
		
		for(Entry<Long, List<Long>> mapEntry:entrySet) {
			List<Long> againSortOrder = mapEntry.getValue();
			int seq=BigDecimal.ONE.intValue();
			for(Long detailsId : againSortOrder) {
				// Null and 0 ids, and ids without a message (entries that got no slot), are
				// skipped without using up a number.
				if(detailsId==null||detailsId==0) {
					continue;
				}
				Map<String, Object> map = detailsIdToMessage.get(detailsId);
				if(null!=map) {
					map.put("seq", seq*100);
					seq++;
				}
			}
		}
		
		// Loads every plan read for this work center, not only those with numbered entries, so all
		// of their entries are reset below.
		DynamicObject[] load = BusinessDataServiceHelper.load("mps_scheduleplan", "id,entryentity.serialno,"
				+ "entryentity.sequence,entryentity.instocktime,entryentity.ontime,entryentity.id,entryentity.id,workcentre,sheduledate,", 
				 new QFilter[] {new QFilter("id","in", scheduAndorder.keySet())});
		
	    for(DynamicObject scheduleplan : load) {
	    	DynamicObjectCollection entryentity = scheduleplan.getDynamicObjectCollection("entryentity");
	    	for(DynamicObject dynamicObject:entryentity) {
				   Long dynamicObject_id = dynamicObject.getLong("id");
				Map<String, Object> message = detailsIdToMessage.get(dynamicObject_id);
				// ontime and instocktime are cleared, so only the new sequence is kept for every
				// entry of the affected plans; an entry that got no time slot gets no sequence.
				dynamicObject.set("ontime", null);
				dynamicObject.set("instocktime", null);
				dynamicObject.set("sequence", message == null ? null : message.get("seq"));
		    }
	    }
	    // One save call persists all loaded plans of this work center.
	    SaveServiceHelper.save(load);
	    
	}
	
	
	/**
	 * 根据排产日期把明细id替换的方法
	 * @param planDs
	 * @param daySlots
	 * @param detailDs
	 * @param workCenterId 
	 * @return
	 */
	private Map<Long,Map<String,Object>> sheduToDetails(DataSet planDs,Map<Long,List<Object[]>> daySlots,DataSet detailDs,Long workCenterId,Map<Long,Date> orderAndDate){
		
		// Walks each slotted day's plans and, for each unit of scheduleqty, binds one unused
		// matching entry to the next free slot of that day; returns entry id to its message (plan,
		// bill number, day, work center, workshift) and fills orderAndDate.
		Map<Long,Map<String,Object>> detailsIdToMessage=new HashMap<>(8);
		
		// Holds entries already bound, so an entry matched by several plan rows or days is bound
		// only once.
		Set<Long> updated = new HashSet<>();
		 
		for (Map.Entry<Long, List<Object[]>> entry: daySlots.entrySet()) {
			Map<String, Object> sqlParams = new HashMap<String, Object>();
			sqlParams.put("_sheduledate", new Timestamp(entry.getKey()));
			// The day key is turned back into a Timestamp to match sheduledate exactly.
			DataSet dayPlanDs = planDs.copy().filter("sheduledate = _sheduledate", sqlParams);
			
		    // The slot iterator is shared by all plans of the day, so slots are handed out in the
		    // day's plan order, ascending id.
		    Iterator<Object[]> daySlotIter = entry.getValue().iterator();
		    
			planLoop:
			while (dayPlanDs.hasNext()) {
				Row row = dayPlanDs.next();
				// 排产数量
				BigDecimal qty = row.getBigDecimal("scheduleqty");
				// 计划订单
				Long scheduleplanId = row.getLong("id");
				
				// 找匹配词条
				String detailFilter = "materiel = " + row.getLong("materiel");
				detailFilter += " and sourcebilltypeid = " + row.getLong("sourcebilltypeid");
				detailFilter += " and sourcebillno = _sourcebillno";
				detailFilter += " and configuredcode =" + row.getLong("configuredcode");
				Map<String, Object> detailParams = new HashMap<String, Object>();
				// The source bill number is bound as a parameter; the other match values are
				// numeric ids put into the filter text.
				detailParams.put("_sourcebillno", String.valueOf(row.getString("sourcebillno")));
				// 先取本计划的明细，再取其他计划的明细
				String otherPlansFilter = detailFilter + " and id <> " + scheduleplanId;
				
				DataSet otherPlansDetailDs = detailDs.copy().filter(otherPlansFilter, detailParams).
						orderBy(new String[] {"id asc", "entryentity.sequence asc", "sourceentryseq asc" });
				
				String ownPlanFilter = detailFilter + " and id = " + scheduleplanId;
				DataSet ownPlanDetailDs = detailDs.copy().filter(ownPlanFilter, detailParams).
						orderBy(new String[] {"id asc", "entryentity.sequence asc", "sourceentryseq asc" });
				
				// Example: qty 3 with two unused own entries and one matching entry of another
				// plan binds both own entries first, then the other one; if only two slots are
				// left, the third entry is read but gets no message, and since it is not added to
				// updated a later plan row may still bind it.
				while (qty.compareTo(BigDecimal.ZERO) > 0) {
					Row dRow = null;
					// Details that belong to this plan (ownPlanDetailDs) are used before matching
					// details of other plans (otherPlansDetailDs). The other plans must have the
					// same material, source bill type, source bill number and configuration.
					DataSet tmpDs = ownPlanDetailDs.hasNext() ? ownPlanDetailDs : otherPlansDetailDs;
					if (tmpDs.hasNext()) {
						dRow = tmpDs.next();
					}
					if (dRow == null) {
						// No matching entry left: the rest of the quantity is dropped.
						qty = BigDecimal.ZERO;
						break;
					}
					Long detailId = dRow.getLong("entryentity.id");
					// Skips entries bound earlier, searching only the data set chosen for this
					// unit; when it runs out, this plan row ends and the next row of the day
					// starts.
					while (updated.contains(detailId)) {
						if (tmpDs.hasNext()) {
							dRow = tmpDs.next();
						} else {
							qty = BigDecimal.ZERO;
							continue planLoop;
						}
						detailId = dRow.getLong("entryentity.id");
					}
					
					if (daySlotIter.hasNext()) {
						Object[] settings = daySlotIter.next();
						updated.add(detailId);
						
						Map<String,Object> message=new HashMap<>(8);
						
						message.put("scheduleplan",scheduleplanId);
						message.put("billno", row.getString("billno"));
						message.put("schedudate", entry.getKey());
						message.put("workCenterId", workCenterId);
						// settings[1] is taken as the slot's workshift; the slot layout comes from
						// parseTimeSlots.
						message.put("workshift", settings[1]);
						
						detailsIdToMessage.put(detailId, message);
						
						orderAndDate.put(detailId, new Timestamp(entry.getKey()));

					}

					// Quantity drops by one per entry read, whether or not a slot was left for it.
					qty = qty.subtract(BigDecimal.ONE);
				}
				
			}

		}
		return detailsIdToMessage;
	}
	
	
	/**
	 * 订单排序没批次时，合并一下,及在同一天的时候，
	 * @param sort_map
	 * @return
	 */
	private Map<Long,List<Long>> againSortOrder(Map<Long,Object> sort_map){
		// Handles a List (from batchSortOrder) or a String[] (from batchSortOrder_old); values of
		// other types leave their day out of the result.
		Map<Long,List<Long>> againSortOrderMap=new HashMap<>(sort_map.size());
		Set<Entry<Long, Object>> entrySet = sort_map.entrySet();
		for(Map.Entry<Long, Object> mapEntry:entrySet) {
			Long date = mapEntry.getKey();
			Object orders = mapEntry.getValue();
			if(orders instanceof List) {
				List<Object> orders_object = (List<Object>)orders;
				List<Long> againSortOrder = new ArrayList<>(orders_object.size());
				for (Object orderIds : orders_object) {
					if(orderIds==null) {
						continue;
					}
					// A comma string is one batch and is split back into ids, so "11,12" gives 11
					// then 12; a Long item yields its own id through toString, and empty
					// placeholders are dropped.
					if(orderIds.toString().contains(",")) {
						String[] splits = orderIds.toString().split(",");
						for (String split : splits) {
							againSortOrder.add(Long.parseLong(split));
						}
					}else {
						if(!orderIds.toString().isEmpty()) {
							againSortOrder.add(Long.parseLong(orderIds.toString()));
						}
					}
				}
				againSortOrderMap.put(date, againSortOrder);
			}else if(orders instanceof String[]) {
				String[] orders_string = (String[]) orders;
				List<Long> againSortOrder = new ArrayList<>(orders_string.length);
				for (String orderIds : orders_string) {
					if(orderIds==null||orderIds.isEmpty()) {
						continue;
					}
					if(orderIds.contains(",")) {
						String[] splits = orderIds.split(",");
						for (String split : splits) {
							againSortOrder.add(Long.parseLong(split));
						}
					}else {
						if(!orderIds.isEmpty()) {
							againSortOrder.add(Long.parseLong(orderIds));
						}
					}
				}
				againSortOrderMap.put(date, againSortOrder);
			}
			
		}
		return againSortOrderMap;
	}
	
	
	/**
	 * 批次排序
	 * @param isNeedSortMap
	 * @param groupToBatch
	 * @param dateAndGroupAndOrderList
	 * @param dateAndSortGroup
	 * @param dateAndotherGroup
	 * @param groupList_sort
	 * @param dateAndGroupBatch
	 * @param otherMap 
	 * @param orderSeq
	 * @param dateToGroupSeq 
	 * @return result=list,array
	 */
	private Map<Long,Object> batchSortOrder(Map<Long,Boolean> isNeedSortMap,Map<Long,BigDecimal> groupToBatch,Map<Long,Map<Long,List<Long>>> dateAndGroupAndOrderList,Map<Long,List<Long>> dateAndSortGroup,
			Map<Long,List<Object>> dateAndotherGroup,List<Long> groupList_sort,Map<Long,List<Long>> dateAndGroupBatch, Map<Long, List<Long>> otherMap, List<Long> orderSeq, Map<Long,String> dateToGroupSeq){
		 // Builds each day's order: when interleaving is needed, either the insertion method
		 // spreads each batched group's batches among the other entries or batchSortOrder_old
		 // fills a fixed-size array; otherwise groups are listed whole, led by the groups named in
		 // the day's changeseq.
		 Map<Long,Object> sortObject=new HashMap<>(8);
		 
		 Set<Entry<Long, Map<Long, List<Long>>>> entrySet = dateAndGroupAndOrderList.entrySet();
		 
		 BigDecimal index=BigDecimal.ZERO;
		 
		 for(Entry<Long, Map<Long, List<Long>>> dateAndGroupAndOrder:entrySet) {
			 Map<Long, List<Long>> groupAndOrderList = dateAndGroupAndOrder.getValue();
			 
			 Long date = dateAndGroupAndOrder.getKey();
			 
			 List<Long> groupSortList=dateAndSortGroup.get(date);
			 
			 List<Object> otherGroup=dateAndotherGroup.get(date);
			 
			 // Removes duplicate items from the no-group list and unbatched groups in place, so
			 // each entry appears once.
			 removeRepeactOtherGroup(otherGroup);
			 
			 List<Long> noGroupOrder = otherMap.get(date);
			 
			 List<Long> groups = dateAndGroupBatch.get(date);
			 
			 // Every day here has a value because judgeIsNeedSort walks the same map; when it is
			 // true, maxBatch was at least one, so groupToBatch and groups are not null.
			 Boolean isNeedSort=isNeedSortMap.get(date);
			 
			 if(isNeedSort) {
				 
				 // Picks insertion when the largest group's batch count is no more than the number
				 // of other items.
				 boolean userInterpolationMethod = isUserInterpolationMethod(groupSortList,groupAndOrderList,groupToBatch,groupToBatch,otherGroup);
				 
				 if(userInterpolationMethod) {
					 
					 // Groups are visited largest batch count first, so the biggest group is
					 // spread first and later groups go in among the growing list.
					 for(Long groupId:groups) {
						 
						 List<Long> groupOrderList = groupAndOrderList.get(groupId);
						 
						 int sum = 0;
						 
						 if(groupOrderList!=null) {
							 sum=groupOrderList.size();
							 
							 int size = 0;
							
							 int otherGroup_size = otherGroup.size();
							 
							 BigDecimal batch = groupToBatch.get(groupId);
							 
							 int groupOrderList_size = groupOrderList.size();
							 
							 // This is the number of batches of this group, rounded up. For
							 // example, 7 orders with batch size 3 give 3 batches.
							 BigDecimal divide = BigDecimal.valueOf(groupOrderList_size).divide(batch, BigDecimal.ROUND_UP);
							 
							 // With nothing else in the list the group's batches lie side by side;
							 // otherwise an empty placeholder is put at the head and counted,
							 // which shifts every insertion position by one, and againSortOrder
							 // drops it later.
							 if(otherGroup_size==0) {
								 otherGroup_size=divide.intValue();
							 }else {
								 if(size==0) {
									otherGroup.add(0,""); 
								 }
								 otherGroup_size++;
							 }
							 
							 
							 // Example: 4 other entries and a group of 6 with batch size 2 give 3
							 // batches; the placeholder makes 5 items, spacing 5/3 = 1.67, so
							 // batches go in at 2, ceil(2+1.67)=4 and ceil(4+1.67)=6, giving ["",
							 // a, B1, b, B2, c, B3, d].
							 BigDecimal space_num = BigDecimal.valueOf(otherGroup_size).divide(divide,2, BigDecimal.ROUND_HALF_UP);
							 
							 index=space_num.setScale( 0, BigDecimal.ROUND_UP );
							 
							 StringBuilder sb = new StringBuilder();
							 
							 BigDecimal allSpace=BigDecimal.ZERO;
							 
							 for(Long orderId:groupOrderList) {
								 
								 size++;
								 
								 // batch counts down the room left in the current batch; reaching
								 // zero closes the batch as one comma-joined string.
								 batch=batch.subtract(BigDecimal.ONE);
								 if(batch.compareTo(BigDecimal.ZERO)>0) {
									// 重新赋值
									 if(size==sum) {
										 // Reached on the group's last order while its batch is
										 // still open: the partial batch goes in at the current
										 // index.
										 if(sb.length()!=0) {
											 sb.append(orderId);
											 
											 // When the index lies past the end, empty
											 // placeholders pad the list so add(index, ...) stays
											 // in range.
											 int k = Integer.parseInt(index.toString())-otherGroup.size();
											 for(int i=0;i<k;i++) {
												 otherGroup.add("");
											 }
											 otherGroup.add(Integer.parseInt(index.toString()), sb.toString());
											 
											 sb.setLength(0);
										 }else {
											 int k = Integer.parseInt(index.toString())-otherGroup.size();
											 for(int i=0;i<k;i++) {
												 otherGroup.add("");
											 }
											otherGroup.add(Integer.parseInt(index.toString()), orderId);
									  }
									}else {
										// 进行拼接 
										sb.append(orderId).append(",");
									}
								 }else {
									 sb.append(orderId);
									 
									 int k = Integer.parseInt(index.toString())-otherGroup.size();
									 for(int i=0;i<k;i++) {
										 otherGroup.add("");
									 }
									 otherGroup.add(Integer.parseInt(index.toString()), sb.toString());
									 
									 // The next index is the previous rounded index plus the
									 // spacing, rounded up.
									 allSpace=space_num.add(index);
									 
									 index=allSpace.setScale( 0, BigDecimal.ROUND_UP );
									 sb.setLength(0);
									 batch = groupToBatch.get(groupId);
								 }
							 }
						 }
					 }
					 
					 sortObject.put(date, otherGroup);
					 
				 }else {
					 
					 // The returned map holds only this day.
					 Map<Long, String[]> map = batchSortOrder_old(groupList_sort, groupToBatch, groupAndOrderList, date, groups, noGroupOrder);
					
					 sortObject.put(date, map.get(date));
					 
				 }
				
			 }else {
				 // Without a changeseq, the other entries come first and the batched groups follow
				 // in groupSortList order; groupSortList holds only batched groups, since
				 // unbatched groups already sit in otherGroup.
				 String groupSeq = dateToGroupSeq.get(date);
				 logger.info("groupSeq"+groupSeq);
				 if(groupSeq==null||groupSeq.isEmpty()) {
					 for(Long groupId:groupSortList) {
							List<Long> groupOrderList = groupAndOrderList.get(groupId);
							if(groupOrderList!=null) {
								otherGroup.addAll(groupOrderList);
							}
					 }
					 List<Object> listSeq=new ArrayList<>(otherGroup.size());
					 listSeq.addAll(otherGroup);
					 sortObject.put(date, listSeq);
				}else {
					List<Long> list=new ArrayList<>(8);
					if(groupSeq.contains(",")) {
						String[] split = groupSeq.split(",");
						for(String ids:split) {
							Long groupId=Long.parseLong(ids);
							List<Long> groupOrderList = groupAndOrderList.get(groupId);
							if(groupOrderList!=null) {
								list.addAll(groupOrderList);
							}
							if(groupSortList.contains(groupId)) {
								// groupId is a Long, so this calls remove(Object) and drops the
								// group itself from the list held in dateAndSortGroup.
								groupSortList.remove(groupId);
							}
						}
					}else {
						Long groupId=Long.parseLong(groupSeq);
						List<Long> groupOrderList = groupAndOrderList.get(groupId);
						if(groupOrderList!=null) {
							list.addAll(groupOrderList);
						}
						if(groupSortList.contains(groupId)) {
							groupSortList.remove(groupId);
						}
					}
					for(Long groupId:groupSortList) {
						List<Long> groupOrderList = groupAndOrderList.get(groupId);
						if(groupOrderList!=null) {
							list.addAll(groupOrderList);
						}
				    }  
					List<Object> list_new =new ArrayList<>(8);
					list_new.addAll(list);
					// Other entries not already listed follow the groups, in their own order.
					for(Object o:otherGroup) {
						if(!list_new.contains(o)) {
						  list_new.add(o); 
						}
					}
					for(Long id:orderSeq) {
						if(!list_new.contains(id)) {
							list_new.remove(id);
						}
					}
					sortObject.put(date, list_new);	
				}
			 }
		 }
		 
		return sortObject;
	}
	
	private void removeRepeactOtherGroup(List<Object> otherGroup) {
		
		// Keeps the first occurrence of each item, compared with equals, and rewrites the same
		// list, since callers go on using that list object.
		List<Object> otherGroup_clone = new ArrayList<>(otherGroup.size());
		
		if(otherGroup!=null) {
			for(Object object:otherGroup) {
				if(!otherGroup_clone.contains(object)) {
					otherGroup_clone.add(object);
				}
			}
		}
		
		otherGroup.clear();
		
		otherGroup.addAll(otherGroup_clone);
		
	}
	
	/**
	 * 判断走插入法还是旧的方法走
	 * @param groupSortList
	 * @param groupAndOrderList
	 * @return
	 */
	private boolean isUserInterpolationMethod(List<Long> groupSortList, Map<Long, List<Long>> groupAndOrderList, Map<Long,BigDecimal> toBatch, Map<Long,BigDecimal> groupToBatch, List<Object> otherGroup) {
		
		//分两份：一份是按照批次排序走插入法，一份是走旧的方法
		
		//依据最大批次判断哪种方法
		
		if(groupSortList.size()>0) {
			
			// The first group has the largest batch count, because judgeIsNeedSort puts each new
			// maximum at index 0; e.g. 7 orders with batch size 3 give 3 batches, so insertion is
			// chosen when otherGroup has at least 3 items.
			Long first_group = groupSortList.get(0);
			
			int first_size = groupAndOrderList.get(first_group).size();
			
			if(groupToBatch!=null&&groupToBatch.size()!=0) {
				
				BigDecimal first_batch = groupToBatch.get(first_group);
				
				if(first_batch!=null&&first_batch.compareTo(BigDecimal.ZERO)!=0) {
					
					BigDecimal divide = BigDecimal.valueOf(first_size).divide(first_batch, BigDecimal.ROUND_UP);
					
					if(Integer.parseInt(divide.toString())<=otherGroup.size()) {
						return true;
					}else {
						return false;
					}
				}else {
					return false;
				}
			}else {
				return false;
			}
		}else {
			return false;
		}
		
	}
	
	
	/**
	 * 根据批次排序
	 * @param groupList_sort
	 * @param groupToBatch
	 * @param groupAndOrderList
	 * @param date
	 * @param groups 
	 * @param noGroupOrder 
	 * @return
	 */
	private Map<Long,String[]> batchSortOrder_old(List<Long> groupList_sort,Map<Long,BigDecimal> groupToBatch,Map<Long,List<Long>> groupAndOrderList,Long date,List<Long> groups, List<Long> noGroupOrder){
		
		// Lays the day's entries into an array sized for every batch string plus every ungrouped
		// or unbatched entry, then fills leftover null slots with those other entries in order.
		Map<Long,String[]> dateAndOrders=new HashMap<>(groupAndOrderList.size());
		
		Set<Entry<Long, List<Long>>> entrySet = groupAndOrderList.entrySet();
		
		int noGroupOrder_size=0;
		
		if(noGroupOrder!=null) {
			noGroupOrder_size=noGroupOrder.size();
		}
		
		// Example: 2 ungrouped entries, a group of 5 with batch size 2 (3 batches) and an
		// unbatched group of 4 give num = 2 + 3 + 4 = 9.
		int num=noGroupOrder_size;
		//计算总长度
		for(Map.Entry<Long, List<Long>> mapEntry:entrySet) {
			List<Long> value = mapEntry.getValue();
			Long key = mapEntry.getKey();
			if(groupToBatch.containsKey(key)) {
				BigDecimal batch = groupToBatch.get(key);
				if(batch==null||value==null||value.size()<=0) {
					if(value!=null) {
						num+=value.size();
					}
					continue;
				}
				BigDecimal divide = new BigDecimal(value.size()).divide(batch, BigDecimal.ROUND_UP);
				
				num+=divide.intValue();
			}else {
				num+=value.size();
			}
		}
		
		List<Long> groups_clone=new ArrayList<>(8);
		
		groups_clone.addAll(groups);
		
		// Batched groups come first, largest batch count first, followed by any other group seen
		// on the dates.
		for(Long id:groupList_sort) {
			if(!groups_clone.contains(id)) {
				groups_clone.add(id);
			}
		}
		
		String[] orders=new String[num];
		
		int index=0;
		
		List<Long> otherGroupList=new ArrayList<>(8);

		if(noGroupOrder!=null) {
			for(Long id:noGroupOrder) {
				if(!otherGroupList.contains(id)) {
					otherGroupList.add(id);
				}
			}
		}
		
		
		for(Long groupId:groups_clone) {
			List<Long> orderLists = groupAndOrderList.get(groupId);
			int sum=0;
			if(orderLists!=null) {
				
				sum = orderLists.size();
				int size=0;
				
				if(groupToBatch.containsKey(groupId)) {
					BigDecimal batch = groupToBatch.get(groupId);
					StringBuilder sb = new StringBuilder();
					for(Long orderId:orderLists) {
						size++;
						batch=batch.subtract(BigDecimal.ONE);
						if(batch.compareTo(BigDecimal.ZERO)>0) {
							// 重新赋值
							if(size==sum) {
								sb.append(orderId);
								if(index+1>num) {
									int k=0;
									for(String s:orders) {
										if(s==null) {
											orders[k] = sb.toString();
											break;
										}
										k++;
									}
								}else {
									orders[index] = sb.toString();
									index++;
								}
						    }
							// 进行拼接 
							sb.append(orderId).append(",");
						}else {
							// A full batch goes at index and index jumps by two, leaving one slot
							// between batches for another entry; once index has passed the end,
							// the batch takes the first null slot instead.
							if(index<=num-1) {
								sb.append(orderId);
								orders[index] = sb.toString();
								index=index+2;
								sb.setLength(0);
								batch = groupToBatch.get(groupId);
							}else {
								int k=0;
								for(String s:orders) {
									if(s==null) {
										sb.append(orderId);
										orders[k] = sb.toString();
										sb.setLength(0);
										batch = groupToBatch.get(groupId);
										break;
									}
									k++;
								}
							}
						}
					}
				}else {
					for(Long id:orderLists) {
						if(!otherGroupList.contains(id)) {
							otherGroupList.add(id);
						}
					}
				}
				
			}
		}
		
		int otherGroup_index=0;
		
		// Null slots are filled front to back with ungrouped entries, then unbatched ones; slots
		// left when these run out stay null and are skipped by againSortOrder.
		for(int y=0;y<orders.length;y++) {
			if(orders[y]==null) {
				if(otherGroup_index>=otherGroupList.size()) {
					break;
				}
				orders[y]=otherGroupList.get(otherGroup_index).toString();
				otherGroup_index++;
			}
		}
		
		dateAndOrders.put(date, orders);
		
		return dateAndOrders;
	}
	
	/**
	 * 把订单放到各自的组上
	 * @param order_sorts
	 * @param groupList_sort
	 * @param detailsIdToMessage 
	 * @return
	 */
	private Map<Long,Map<Long,List<Long>>> getGroupOrderList(DataSet[] order_sorts,List<Long> groupList_sort, Map<Long, Map<String, Object>> detailsIdToMessage, Map<Long, Date> orderAndDate){
		 
		 // Builds, per day, a map of group id to that day's entry ids in data set order.
		 Map<Long,Map<Long,List<Long>>> dateAndGroupAndOrderList=new HashMap<>(8);
		
		//order_sorts是按照配置物料排的序，按照日期排的序（已经把数据进行分组）
		
		 for(DataSet order_sort:order_sorts) {
			 Date scheduDate=null;
			 
			 Map<Long,List<Long>> groupAndOrderList=new HashMap<>(8);
			 
			while(order_sort.hasNext()) {
				
				Row row = order_sort.next();
				
				Long groupId = row.getLong("groupId");
				Long orderId = row.getLong("entryentity.id");
				
				scheduDate = row.getDate("scheduDate");
				
				if(scheduDate==null) {
					scheduDate = orderAndDate.get(orderId);
				}
				logger.info("groupIdAndorderId"+groupId+"||"+orderId+"||"+scheduDate);
				if(groupAndOrderList.containsKey(groupId)) {
					List<Long> groupOrderList = groupAndOrderList.get(groupId);
					groupOrderList.add(orderId);
				}else {
					// A group list is started only by an entry that got a slot; entries of plans
					// without a group share the null group key.
					if(!detailsIdToMessage.containsKey(orderId)) {
						continue;
					}
					if(!groupList_sort.contains(groupId)) {
						groupList_sort.add(groupId);
					}
					List<Long> groupOrderList =new ArrayList<>();
					groupOrderList.add(orderId);
					groupAndOrderList.put(groupId, groupOrderList); 
				}
				logger.info("groupAndOrderList"+groupAndOrderList.toString());
			}
			// Rows of one split share their scheduDate, so the key is that day; the split of rows
			// with no date is dropped.
			if(scheduDate!=null) {
				dateAndGroupAndOrderList.put(scheduDate.getTime(), groupAndOrderList);
			}
		}
		return dateAndGroupAndOrderList;
	}
	
	/**
	 * 排序，通过matType
	 * @param orderToMatType
	 * @param detailDs
	 * @param orderAndDate
	 * @param entryToGroupMap
	 * @return
	 */
	private DataSet[] getJoinDataSet(Map<Long,Long> orderToMatType,DataSet detailDs,Map<Long,Date> orderAndDate,Map<Long,Long> entryToGroupMap) {
		
		// One row per slotted entry: entry id, capacity group (null for ungrouped plans), material
		// type from orderToMatType, and its day.
		List<Object[]> listObject = getListObject(orderToMatType, orderAndDate,entryToGroupMap);
		
		logger.info("listObject"+listObject.toString());
		
		DataType[] dataType = {new LongType(), new LongType(), new LongType(), new DateType()};
		
		RowMeta rowMeta = new RowMeta(field, dataType);
		
		Algo algo = Algo.create("scm");
		
		DataSet dataSet = algo.createDataSet(listObject, rowMeta);
		
		// A left join keeps every detail row; rows of entries without a slot get null group and
		// date.
		JoinDataSet join = detailDs.join(dataSet, JoinType.LEFT);
		
		DataSet finish = join.on("entryentity.id", "orderId")
		   .select(new String[]{"entryentity.id","materiel","configuredcode","id","entryentity.seq"},field).finish();
		
		// Within a day, plans run by descending id and their entries by entry seq, and this order
		// carries into the group lists.
		DataSet order_sort = finish.copy().orderBy(new String[]{"id desc","entryentity.seq asc","groupId asc","materiel asc","configuredcode asc"});
		
		return order_sort.splitByGroup(new String[]{"scheduDate"});
	}
	
	
	/**
	 * 判断是否需要批次排序
	 * @param dateAndGroupAndOrderList
	 * @param groupToBatch
	 * @param dateAndSortGroup
	 * @param dateAndOtherGroup
	 * @param dateAndGroupBatch 
	 * @param otherMap 
	 * @return
	 */
	private Map<Long, Boolean> judgeIsNeedSort(Map<Long,Map<Long,List<Long>>> dateAndGroupAndOrderList,Map<Long,BigDecimal> groupToBatch,Map<Long,List<Long>> dateAndSortGroup,Map<Long,List<Object>> dateAndOtherGroup,Map<Long,List<Map<Long,BigDecimal>>> dateAndGroupBatch, Map<Long, List<Long>> otherMap) {
		
		// For each day, splits the groups into batched groups, listed in sortGroup, and other
		// entries, listed in otherGroup, and records each batched group's batch count.
		Map<Long, Boolean> judgeIsNeedSortMap = new HashMap<>(dateAndGroupAndOrderList.size());
		
		Set<Entry<Long, Map<Long, List<Long>>>> entrySet = dateAndGroupAndOrderList.entrySet();
		
		for(Entry<Long, Map<Long, List<Long>>> dateAndGroupAndOrder:entrySet) {
			
			List<Long> sortGroup =new ArrayList<>(8);
			
			List<Object> otherGroup = new ArrayList<>(8);
			
			//key代表物料组
			Map<Long, List<Long>> groupAndOrderList = dateAndGroupAndOrder.getValue();
			
			Long date = dateAndGroupAndOrder.getKey();
			
			List<Long> noGroupOrderList = otherMap.get(date);
			
			BigDecimal maxBatch=BigDecimal.ZERO;
			
			BigDecimal otherBatch=BigDecimal.ZERO;
			
			if(noGroupOrderList!=null) {
				otherGroup.addAll(noGroupOrderList);
				otherBatch=otherBatch.add(new BigDecimal(noGroupOrderList.size()));
			}
		    List<Map<Long,BigDecimal>> groupBatchList=new ArrayList<>(8);
			for(Map.Entry<Long, List<Long>> mapEntry:groupAndOrderList.entrySet()) {
				Long key = mapEntry.getKey();
				List<Long> orderList = mapEntry.getValue();
				if(groupToBatch==null) {
					if(key!=null) {
						otherGroup.addAll(orderList);
					}
					continue;
				}
				if(groupToBatch.containsKey(key)) {
					Map<Long,BigDecimal> groupBatch=new HashMap<>(8);
					BigDecimal value = groupToBatch.get(key);
					// Rounding up, a partial batch counts as a whole one. For example, 5 orders with
					// batch size 2 give 3 batches. value is never zero, because getGroupBatch keeps
					// only positive quantities.
					BigDecimal batch = BigDecimal.valueOf(orderList.size()).divide(value, BigDecimal.ROUND_UP);
					groupBatch.put(key, batch);
					groupBatchList.add(groupBatch);
					// The group reaching a new maximum goes to the front of sortGroup and the old
					// maximum's batches join otherBatch, so otherBatch ends as every batch count
					// but the largest plus one per other entry.
					if(batch.compareTo(maxBatch)>0) {
						otherBatch=otherBatch.add(maxBatch);
						maxBatch=batch;
						sortGroup.add(0, key);
					}else {
						sortGroup.add(key);
						otherBatch=otherBatch.add(batch);
					}
				}else {//追加到无组订单里
					otherGroup.addAll(orderList);
					otherBatch=otherBatch.add(BigDecimal.valueOf(orderList.size()));
				}
			}
			
			dateAndGroupBatch.put(date, groupBatchList);
			
			dateAndSortGroup.put(date, sortGroup);
			
			dateAndOtherGroup.put(date, otherGroup);
			
			// Interleaving is needed when the largest group has at least one batch and its batches
			// minus one do not exceed the other items: 3 batches against 2 others gives 2 ≤ 2,
			// true; 4 against 2 is false.
			if(maxBatch.compareTo(BigDecimal.ONE)<0) {
				judgeIsNeedSortMap.put(date, false);
			}else {
				if(maxBatch.subtract(BigDecimal.ONE).compareTo(otherBatch)<=0) {
					judgeIsNeedSortMap.put(date, true);
				}else {
					judgeIsNeedSortMap.put(date, false);
				}
			}
		}
		
		return judgeIsNeedSortMap;
	}
	
	/**
	 * Array positions follow the field array: entry id, group, material type, day.
	 */
	private List<Object[]> getListObject(Map<Long,Long> orderToMatType,Map<Long,Date> orderAndDate,Map<Long,Long> entryToGroupMap){
		
		List<Object[]> objectList=new ArrayList<>(orderAndDate.size());
		
		Set<Entry<Long, Date>> entrySet = orderAndDate.entrySet();
		
		for(Map.Entry<Long, Date> mapEntry:entrySet) {
			
			Object[] objects=new Object[4];
			
			Date date = mapEntry.getValue();
			
			Long orderId = mapEntry.getKey();
			
			Long matTypeId = orderToMatType.get(orderId);
			
			Long group = entryToGroupMap.get(orderId);
			
			objects[0]=orderId;
			
			objects[1]=group;
			
			objects[2]=matTypeId;
			
			objects[3]=date;
			
			objectList.add(objects);
		}
		
		return objectList;
		
	}
	
	/**
	 * 把订单跟产能组对应的产能组定义，变成订单跟产能组对应
	 * @param orderToGroupDefindMap
	 * @param capacityMessage
	 * @param scheduAndorder
	 * @param entryToGroupMap 
	 * @return
	 */
	private Map<Long,Long> changeOrderGroupDefindToGroup(Map<Long,Long> orderToGroupDefindMap,Map<String,Object> capacityMessage,Map<Long,List<Long>> scheduAndorder,Map<Long,Long> entryToGroupMap){
		
		// Every plan id key must have entries in scheduAndorder; a group definition missing from
		// groupDefineToGroupMap maps the plan and its entries to null.
		Map<Long,Long> orderToGroupMap=new HashMap<>(orderToGroupDefindMap.size());
		
		Set<Entry<Long, Long>> entrySet = orderToGroupDefindMap.entrySet();
		
		Map<Long,Long> groupDefineToGroupMap=(Map<Long,Long>)capacityMessage.get("groupDefineToGroupMap");
		
		for(Map.Entry<Long, Long> mapEntry:entrySet) {
			Long groupDefine = mapEntry.getValue();
			Long orderId = mapEntry.getKey();
			Long group = groupDefineToGroupMap.get(groupDefine);
			orderToGroupMap.put(orderId, group);
			
			List<Long> entrys = scheduAndorder.get(orderId);
			for(Long id:entrys) {
				entryToGroupMap.put(id, group);
			}
		}
	    return orderToGroupMap;
	}
	
	/**
	 * groupBatch  key=工作中心   maps：key=物料组 value=批次
	 * 获取批次数量
	 * @param plan
	 * @return
	 */
	private Map<Long,Map<Long,BigDecimal>> getGroupBatch(DynamicObject plan){
		// Maps each production rule of the plan scheme to its work center (a rule shared by
		// several work centers keeps the last one), then loads the rules to collect group batch
		// sizes.
		Map<Long,Map<Long,BigDecimal>> workCenterToGroupBatch=new HashMap<>();
		
		Map<Long,Long> produceToWorkcenter=new HashMap<>(8);

		DynamicObjectCollection workentry = plan.getDynamicObjectCollection("workentry");
		for(DynamicObject dynamicObject:workentry) {
			Long workcenterId = dynamicObject.getDynamicObject("workcenter").getLong("id");
			Long productionruleId = dynamicObject.getDynamicObject("productionrules").getLong("id");
			produceToWorkcenter.put(productionruleId,workcenterId );
		}
		
		DynamicObject[] load = BusinessDataServiceHelper.load("mps_productionrules", "id,e_entryentity,e_entryentity.e_group,e_entryentity.e_qty,subentryentity.s_group,subentryentity.s_qty,subentryentity", new QFilter[] {new QFilter("id","in",produceToWorkcenter.keySet())});
	    
		for(DynamicObject dynamicObject:load) {
			
			DynamicObjectCollection e_entryentitys = dynamicObject.getDynamicObjectCollection("e_entryentity");
			
			Map<Long,BigDecimal> map=new HashMap<>(8);
			
			for(DynamicObject e_entryentity:e_entryentitys) {
				Long e_group = e_entryentity.getDynamicObject("e_group").getLong("id");
				BigDecimal e_qty = e_entryentity.getBigDecimal("e_qty");
				// Only positive quantities are kept, so later divisions by a batch size never
				// divide by zero; a sub-entry quantity for the same group replaces the main
				// entry's value.
				if(e_qty.compareTo(BigDecimal.ZERO)>0) {
				   map.put(e_group, e_qty);
				}
				DynamicObjectCollection subentryentitys = e_entryentity.getDynamicObjectCollection("subentryentity");
				if(null==subentryentitys||subentryentitys.size()==0) {
					continue;
				}
				for(DynamicObject subentryentity:subentryentitys) {
					DynamicObject s_group = subentryentity.getDynamicObject("s_group");
					if(s_group!=null) {
						Long s_groupid = subentryentity.getDynamicObject("s_group").getLong("id");
					    BigDecimal s_qty = subentryentity.getBigDecimal("s_qty");
					    if(s_qty.compareTo(BigDecimal.ZERO)>0) {
					        map.put(s_groupid, s_qty);
					    }
					}
				}
			}
			// Work centers whose rules give no positive quantity are left out.
			if(map.size()!=0) {
				Long id = produceToWorkcenter.get(dynamicObject.getLong("id"));
			    workCenterToGroupBatch.put(id, map);
			}
		}
		return workCenterToGroupBatch;
	}
	
	/**
	 * 
	 * @param detailDs
	 * @param orderSeq
	 * @param scheduAndorder
	 * @param planDs 
	 * @return
	 */
	private List<Map<String,Object>> getDetailDs(DataSet detailDs,List<Long> orderSeq,Map<Long,List<Long>> scheduAndorder,DataSet planDs) {
		
		// Reads both data sets to the end, so the caller passes copies; returns one map per plan
		// row with the keys getOrderToGroupMap reads.
		List<Map<String,Object>> scheduList=new ArrayList<>(8);
		
		while(planDs.hasNext()) {
			Map<String,Object> fieldMap=new HashMap<>();
			Row next = planDs.next();
			Long id = next.getLong("id");
			fieldMap.put("sourcebillid", id);
			fieldMap.put("materiel_code", next.get("materiel"));
			// 各种配置，自定义项
			fieldMap.put("configure", next.get("configuredcode"));
			// 生产组织
			fieldMap.put("production_org", next.get("org"));	
			// 计划订单编号
			fieldMap.put("plan_order_billno", next.get("billno"));
			// 日期
			fieldMap.put("date", next.get("sheduledate"));
			
			scheduList.add(fieldMap);
		}
		
		// orderSeq and each plan's entry list keep the detail query order.
		while(detailDs.hasNext()) {
			Row next = detailDs.next();
			Long detailId = next.getLong("entryentity.id");
			Long id = next.getLong("id");
			orderSeq.add(detailId);
			if(scheduAndorder.containsKey(id)) {
				List<Long> order = scheduAndorder.get(id);
				order.add(detailId);
			}else {
				List<Long> order=new ArrayList<>(8);
				order.add(detailId);
				scheduAndorder.put(id, order);
			}
		}
		return scheduList;
	}
	
	
}
