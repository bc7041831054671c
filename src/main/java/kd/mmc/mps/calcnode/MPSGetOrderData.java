/*
 * Builds the order data set used for scheduling. It collects flagged resource-configuration ids
 * from the plan and fetches each model's data. When the plan program model holds selected orders,
 * it keeps only rows matching those orders by order id and entry id and tags them with a schedule
 * id. It then checks required columns and unions the models after aligning their columns.
 * getPlanProgramModel reads that program model from a Redis cache keyed by execution context. Null
 * is returned when no model contributes rows.
 */
package kd.mmc.mps.calcnode;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.LongType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.mmc.mps.common.model.MPSPlanProgramModel;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mmc.mps.consts.schedule.SchedulePlanErrors;
import kd.mmc.mps.mservice.exception.PLSWarnException;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

import org.apache.commons.lang3.StringUtils;

/**
 * 获取订单数据
 *
 */
public class MPSGetOrderData {
	/**
	 * Columns that every contributing model's data must contain. If a model lacks any of them, the
	 * whole call aborts with a warning exception that lists all six.
	 */
	List<String> mustInputFileds = Arrays.asList("configure", "materiel_code", "order_num", "production_org",
			"sourcebillid", "plan_order_billno");
	/**
	 * Column names of the in-memory filter set built from the selected orders: order id, entry id
	 * and schedule id, each typed as long.
	 */
	private static String[] field = { "sourcebillid_select", "sourceentryid_select", "scheduId" };

	/**
	 * 获取订单数据
	 */
	public DataSet getOrderData(DynamicObject plan, MPSPlanProgramModel mpsPlanProgramModel) {

		// 1.根据计划维度获取最新的订单,数据采集，获取
		Set<Long> orderModelId = getOrderModelId(plan);
		return getOrderDataset(orderModelId, mpsPlanProgramModel);
	}

	/**
	 * 取订单数据，转换成内存数结构：
	 * 
	 * @param modelIds 订单模型id集合
	 * @param mpsPlanProgramModel 计划方案模型，含订单过滤条件
	 * @return 合并后的数据集，无数据时返回null
	 */
	public DataSet getOrderDataset(Set<Long> modelIds, MPSPlanProgramModel mpsPlanProgramModel) {
		DataSet dataSet = null;
		DataFetcher dataFetcher = new DataFetcher();
		for (Long modelId : modelIds) {
			DataSet dsItem = dataFetcher.getDataSet(modelId);
			if (dsItem != null && !dsItem.isEmpty()) {
				DataSet finish = null;
				if (mpsPlanProgramModel != null && mpsPlanProgramModel.getOrderData() != null) {
					// 2.订单数据过滤器 按照订单ID和订单分录ID过滤
					if (!Arrays.asList(dsItem.getRowMeta().getFieldNames()).contains("sourceentryid")) {
						// Adds a sourceentryid column based on sourcebillid so that the two-key
						// join below still has both keys when the model has no entry column.
						dsItem = dsItem.addField("sourcebillid", "sourceentryid");
					}

					List<Long> orderData = mpsPlanProgramModel.getOrderData();
					List<Long> sourcebillentryids = mpsPlanProgramModel.getSourcebillentryids();
					List<Long> scheduIds = mpsPlanProgramModel.getScheduId();

					// Rows for the filter set. The list is empty when entry ids or schedule ids
					// are missing; the inner join then keeps nothing and this model is skipped.
					List<Object[]> listObject = this.getListObject(orderData, sourcebillentryids, scheduIds);
					DataType[] dataType = { new LongType(), new LongType(), new LongType() };
					RowMeta rowMeta = new RowMeta(field, dataType);

					Algo algo = Algo.create("scm");
					DataSet dataSet_exit = algo.createDataSet(listObject, rowMeta);
					// join左边是进行过滤的分录数据
					JoinDataSet join = dsItem.join(dataSet_exit, JoinType.INNER);
					finish = join.on("sourcebillid", "sourcebillid_select").on("sourceentryid", "sourceentryid_select")
							.select(dsItem.getRowMeta().getFieldNames(), new String[] { "scheduId" }).finish();

					// A model none of whose orders were selected adds nothing; the orders of the
					// other models are still merged.
					if (finish == null || finish.isEmpty()) {
						continue;
					}
				}
				// When a filter ran, the joined set's columns are checked; otherwise the raw set's
				// columns are checked.
				List<String> metas;
				if (finish == null || finish.isEmpty()) {
					metas = Arrays.asList(dsItem.getRowMeta().getFieldNames());
				} else {
					metas = Arrays.asList(finish.getRowMeta().getFieldNames());
				}

				if (!metas.containsAll(mustInputFileds)) {
					throw new PLSWarnException(SchedulePlanErrors.fieldMustInputError(), StringUtils.join(mustInputFileds, ","));
				}

				// The first contributing model becomes the accumulator as is, using the filtered
				// set when a filter ran.
				if (dataSet == null) {
					if (finish == null) {
						dataSet = dsItem;
					} else {
						dataSet = finish;
					}
					continue;
				}

				RowMeta leftRowMeta = dataSet.getRowMeta();
				RowMeta rightRowMeta;
				// After the continue above, finish is either null (no filter) or non-empty. So
				// these checks choose dsItem exactly when no filter ran, and finish otherwise.
				if (finish == null || finish.isEmpty()) {
					rightRowMeta = dsItem.getRowMeta();
				} else {
					rightRowMeta = finish.getRowMeta();
				}
				Field[] leftFields = leftRowMeta.getFields();
				Field[] rightFields = rightRowMeta.getFields();
				Set<String> allFieldName = new HashSet<String>(16);
				Set<String> leftName = new HashSet<String>(16);
				Set<String> rightName = new HashSet<String>(16);
				for (Field leftField : leftFields) {
					allFieldName.add(leftField.getName());
					leftName.add(leftField.getName());
				}
				for (Field rightField : rightFields) {
					allFieldName.add(rightField.getName());
					rightName.add(rightField.getName());
				}
				for (String fieldName : allFieldName) {
					if (!leftName.contains(fieldName)) {
						dataSet = dataSet.addNullField(fieldName);
					}
					if (!rightName.contains(fieldName)) {
						if (finish == null || finish.isEmpty()) {
							dsItem = dsItem.addNullField(fieldName);
						} else {
							finish = finish.addNullField(fieldName);
						}
					}
				}

				// Both sides are projected from the same name set. For example, accumulator
				// {a,b,scheduId} and right side {a,c,scheduId} both carry {a,b,c,scheduId} before
				// the union.
				dataSet = dataSet.select(allFieldName.toArray(new String[0]));
				if (finish == null || finish.isEmpty()) {
					dsItem = dsItem.select(allFieldName.toArray(new String[0]));
					dataSet = dataSet.union(dsItem);
				} else {
					finish = finish.select(allFieldName.toArray(new String[0]));
					dataSet = dataSet.union(finish);
				}
			} else {
				// A model that yields no data, or null, is skipped.
				continue;
			}
		}

		return dataSet;

	}

	/**
	 * Pairs the three lists by position, so row i is (orderData[i], entry[i], scheduIds[i]). For
	 * example, orders [10,11], entries [100,110] and schedule ids [1,2] give rows (10,100,1) and
	 * (11,110,2). The entry and schedule lists need at least as many items as orderData.
	 */
	private List<Object[]> getListObject(List<Long> orderData, List<Long> orderData_entry, List<Long> scheduIds) {

		List<Object[]> objectList = new ArrayList<Object[]>(orderData.size());
		if (orderData_entry == null || orderData_entry.size() == 0 || scheduIds == null || scheduIds.size() == 0) {
			return objectList;
		}
		int i = 0;
		for (Long id : orderData) {
			Object[] objects = new Object[3];
			objects[0] = id;
			// 获取订单分录id
			objects[1] = orderData_entry.get(i);
			objects[2] = scheduIds.get(i);

			objectList.add(objects);
			i++;
		}
		return objectList;
	}

	/**
	 * 从缓存中去获计划档案信息
	 * 
	 * @param env 执行环境
	 * @return 计划方案模型，缓存中没有时返回null
	 */
	public MPSPlanProgramModel getPlanProgramModel(ExecutionEnv env) {
		// The key joins a fixed prefix, the context id and a fixed suffix, so each execution
		// context reads its own stored plan arguments.
		String key = "mpscalc-" + env.getCtxId() + "mps_scheduleplan_plangrams_args";
		String paramStr = MPSScheduleUtils.getJedis().get(key);

		if (paramStr == null)
			return null;

		// The cached value is a Base64-serialized map. Re-encoding it as JSON and parsing it into
		// the model class maps its keys onto the model's properties.
		Map<String, Object> planProgramMapData = (Map<String, Object>) SerializationUtils.deSerializeFromBase64(paramStr);
		return JSON.parseObject(JSON.toJSONString(planProgramMapData), MPSPlanProgramModel.class);

	}

	/**
	 * 获取需求资源维度
	 * 
	 * @param plan 排程方案
	 * @return 参与计算的资源配置id集合
	 */
	public Set<Long> getOrderModelId(DynamicObject plan) {
		DynamicObjectCollection orderEntryColl = plan.getDynamicObjectCollection("order_entryentity");
		Set<Long> idSet = new HashSet<Long>(orderEntryColl.size());
		// An empty result is not an error here. With no ids, getOrderDataset returns null.
		if (orderEntryColl != null && !orderEntryColl.isEmpty()) {
			for (DynamicObject order : orderEntryColl) {
				boolean isCalculate = false;// 勾选”参与计算“字段、需求维度
				if (order.get("isincalculate") != null) {
					isCalculate = order.getBoolean("isincalculate");
				}
				if (isCalculate && order.get("resourceconfig") != null) {
					idSet.add(order.getLong("resourceconfig_id"));
				}
			}
		}

		return idSet;
	}
}
