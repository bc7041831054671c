/*
 * Builds the list of dates to schedule, starting from the plan's calculation date. Any day marked
 * type "4" in the calendar is pushed past the current last day, so the count of dates stays the
 * same. The resulting dates and their millisecond values are stored in the shared capacity map.
 * The calendar comes from the scheduling plan, or else from the creating organisation's calendar
 * flagged isfault.
 */
package kd.mmc.mps.calcnode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.mps.common.model.MPSPlanProgramModel;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 获取需要排程的日期
 *
 */
public class MPSGetScheduleDay {

	/**
	 * 获取需要排程的日期，日历类型为4的日期顺延到末尾之后
	 * 
	 * @param mpsPlanProgramModel
	 *            从动态对象转换的实体对象
	 * @param planProgramDyn
	 *            排程动态对象
	 * @param capacityData
	 *            排程缓存数据
	 * @return 排程日期列表
	 */
	public List<Date> getScheduleDay(MPSPlanProgramModel mpsPlanProgramModel, DynamicObject planProgramDyn,
			Map<String, Object> capacityData) {
		Date calDate = mpsPlanProgramModel.getCalDate();
		Integer expectation = mpsPlanProgramModel.getExpectation();
		// expectation is the number of days; for example, day D with expectation 3 gives D, D+1,
		// D+2. Zero or one still yields calDate alone.
		List<Date> workDays = new ArrayList<>(expectation);
		List<Date> workDays_new = new ArrayList<>(expectation);
		List<Long> workDays_long = new ArrayList<>(expectation);
		workDays.add(calDate);
		for (Integer f = 1; f < expectation; f++) {
			workDays.add(DateUtils.addDays(calDate, f));
		}

		// 获取排程日期的排程类型，根据排程方案中的排程日历。
		Map<Long, String> workCalendar = new HashMap<>(8);
		Long calendarId = planProgramDyn.getLong("calendar.id");

		// 如果排程方案中没有日历，就取创建组织下 isfault 标记的日历
		if (calendarId == null || calendarId == 0) {
			DynamicObject createorg = planProgramDyn.getDynamicObject("createorg");
			if (createorg != null) {
				DynamicObject query = QueryServiceHelper.queryOne("mpdm_calendar", "id",
						new QFilter[] { new QFilter("createorg", "=", createorg.getLong("id")).and("isfault",
								"=", "1") });
				if (query != null) {
					calendarId = query.getLong("id");
				}
			}
		}

		if (calendarId != 0) {
			QFilter qFilter = new QFilter("id", "=", calendarId);
			try (DataSet dataSet = ORM.create().queryDataSet("mpsQueryCalendar", "mpdm_calendar",
					"dateentry.workdate,dateentry.datetype", qFilter.toArray(), "dateentry.workdate asc")) {
				// The inner for-each reads the whole data set once, and the break leaves the while
				// loop. Keys are millisecond times, so a lookup only matches calendar dates whose
				// time equals calDate's time plus whole days.
				while (dataSet.hasNext()) {
					for (Row row : dataSet) {
						if (row.getDate("dateentry.workdate") != null) {
							workCalendar.put(row.getDate("dateentry.workdate").getTime(),
									row.getString("dateentry.datetype"));
						}

					}
					break;
				}
			}
		}

		int index = 0;
		while (index < workDays.size()) {
			Date date = workDays.get(index);
			String calendarType = workCalendar.get(date.getTime());
			if (calendarType != null) {
				if (!"4".equals(calendarType)) {
					workDays_new.add(date);
					index++;
				} else {
					// For a type "4" day, the day after the current last date is appended and this
					// date is removed, so index stays put and the next date slides into place. For
					// example, D, D+1, D+2 with D+1 of type 4 becomes D, D+2, D+3. The loop ends
					// only when appended days reach dates that are not type 4 or not in the
					// calendar.
					Date date_new = DateUtils.addDays(workDays.get(workDays.size() - 1), 1);
					workDays.add(date_new);
					workDays.remove(date);
				}

			} else {
				workDays_new.add(date);
				index++;
			}
		}

		for (Date date : workDays_new) {
			workDays_long.add(date.getTime());
		}
		capacityData.put("planDateList_long", workDays_long);
		capacityData.put("planDateList", workDays_new);

		// After the loop, workDays holds the same dates in the same order as workDays_new.
		return workDays;
	}

}
