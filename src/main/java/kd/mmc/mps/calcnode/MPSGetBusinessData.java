/*
 * Gathers the resource-configuration ids of the plan's order entries that are flagged for
 * calculation. It fetches one data set per id through DataFetcher and merges them into a single
 * data set by aligning columns and taking a union. mpsGetBusinessData runs these two steps in
 * order. The result is null as soon as any fetched set is empty, and any set already opened is
 * closed first.
 */
package kd.mmc.mps.calcnode;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.mmc.mps.consts.schedule.SchedulePlanErrors;
import kd.mpscmm.msplan.mservice.service.datafetch.DataFetcher;

/**
 * 获取业务数据
 *
 */
public class MPSGetBusinessData {
	/**
	 * 获取业务数据
	 */
	public DataSet mpsGetBusinessData(DynamicObject plan) {

		// 1.根据计划维度获取最新的订单,数据采集，获取
		Set<Long> orderModelId = getOrderModelId(plan);
		return getOrderDataset(orderModelId);
	}

	/**
	 * 取业务数据，转换成内存数结构：
	 * 
	 * @param modelIds 订单模型id集合
	 * @return 合并后的数据集，某个模型无数据时返回null
	 */
	public DataSet getOrderDataset(Set<Long> modelIds) {
		DataSet dataSet = null;
		DataFetcher dataFetcher = new DataFetcher();
		for (Long modelId : modelIds) {
			DataSet dsItem = dataFetcher.getDataSet(modelId);
			// One empty model ends the whole merge. Both the accumulated set and this one are
			// closed and null is returned, so callers must handle null.
			if (dsItem.isEmpty()) {
				if (dataSet != null) {
					dataSet.close();
				}
				dsItem.close();
				return null;
			}

			if (dataSet == null) {
				dataSet = dsItem;
				continue;
			}

			RowMeta leftRowMeta = dataSet.getRowMeta();
			RowMeta rightRowMeta = dsItem.getRowMeta();
			Field[] leftFields = leftRowMeta.getFields();
			Field[] rightFields = rightRowMeta.getFields();
			// Any column missing on one side is added there as a null field so both sides share
			// the full name set. For example, left {a,b} and right {b,c} both become {a,b,c}
			// before the union.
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
					dsItem = dsItem.addNullField(fieldName);
				}
			}

			// Both selects read the same unchanged set, so both sides get an identical column list
			// in the same order before the union.
			dataSet = dataSet.select(allFieldName.toArray(new String[0]));
			dsItem = dsItem.select(allFieldName.toArray(new String[0]));
			dataSet = dataSet.union(dsItem);
		}

		return dataSet;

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
		// An entry is skipped when it lacks the flag or has no resource configuration. If entries
		// exist but none qualifies, a business exception stops the run; an empty entry collection
		// returns an empty set instead.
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
			if (idSet.size() == 0) {
				// 排程方案没有订单模型
				throw new KDBizException(SchedulePlanErrors.orderNoOrderModel());
			}
		}

		return idSet;
	}
}
