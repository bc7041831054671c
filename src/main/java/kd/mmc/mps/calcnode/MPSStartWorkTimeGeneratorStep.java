/*
 * Works out start times and in-stock times for the detail entries of a schedule plan and writes
 * them to t_mps_schplanentry in batches. doWork runs the generator and then sets this step's
 * run-log entry to 100. The generator reads work centers and a date range from the Jedis store,
 * loads the plan's work shift, and for each work center builds day slots that dayCalc hands out to
 * detail rows in order. The lead time for each row is looked up and cached by
 * loadMaterialAdvPeriod, then passed to wrapUpdateParams through the planInStockTime field, so the
 * lookup must run for a row before that row is wrapped.
 */
package kd.mmc.mps.calcnode;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;

public class MPSStartWorkTimeGeneratorStep implements ICalcStep {
    /**
     * Cache from "materialId - orgId" to lead time in days; it lives as long as this step
     * instance, so each pair is queried at most once.
     */
    private Map<String, Integer> materialAdvPeriods = new HashMap<>();
    /**
     * Lead time of the row now being processed, set by loadMaterialAdvPeriod and read by
     * wrapUpdateParams; it is -1 only until the first row is loaded.
     */
    private Integer planInStockTime = -1;

    public static final DBRoute SCM_Route = DBRoute.of("scm");

    public MPSStartWorkTimeGeneratorStep() {
    }

    @Override
    public String doWork(ExecutionEnv env, int stepIdx) {
        // The generator runs first, so if it throws, logCount is not reached and progress is not
        // set to 100.
        this.mpsStartWorkTimeGenerator(env);
        this.logCount(stepIdx, env.getLogEntityNumber(), env.getCtxId());
        return "";
    }

    /**
     * 开始工作时间生成对外接口
     */
    public void mpsStartWorkTimeGenerator(ExecutionEnv env){
        String key = "mpscalc-" + env.getCtxId() + "mps_scheduleplan_pre_args";
        String logEntityNumber = env.getLogEntityNumber();
        DynamicObject runlog   = BusinessDataServiceHelper.loadSingle(env.getCtxId(), logEntityNumber);
        Object planId = runlog.get("plangram");
        String paramStr = MPSScheduleUtils.getJedis().get(key);
        // The array is read by position: index 0 is the work-center list, index 1 is the start of
        // the range and index 2 is its end.
        Object[] params = JSON.parseObject(paramStr, Object[].class);
        List workCenterList = (List)params[0];
        Long from = (Long)params[1];
        Long to = (Long)params[2];

        ORM orm = ORM.create();
        String sql = getUpdateSql();
        String planFields = "id, billno, materiel, scheduleqty, sourcebilltypeid, sourcebillno, sourceentryseq, sheduledate, configuredcode";
        String detailFields = "id,entryentity.serialno,entryentity.sequence,entryentity.ontime,entryentity.instocktime,materiel,sheduledate,org,entryentity.id";

        // The run log's plangram value is the schedule definition id, and its workshift field
        // selects the shift system loaded next.
        DynamicObject plan = orm.queryOne("mps_proplanschdef", "id, workshift", new QFilter[] {
                new QFilter("id", "=", planId)
        });
        Long id = plan.getLong("workshift");
        DynamicObject shift = orm.queryOne("mpdm_classsystem", "id, classsystemtime, entryentity.id, entryentity.workstarttime, entryentity.workendtime", new QFilter[] {
                new QFilter("id", "=", id)
        });
        BigDecimal timespanByHour = BigDecimal.ZERO;
        // If no shift system is found, no work center is processed and nothing is written.
        if (shift != null) {
            timespanByHour = shift.getBigDecimal("classsystemtime");
            for (int i = 0; i < workCenterList.size(); i++) {
                Long workCenterId = MPSScheduleUtils.getLongValue(workCenterList.get(i));
                QFilter[] filters = MPSScheduleUtils.getQFilter(workCenterId, from, to);
                // One buffer per work center; dayCalc flushes it each time it reaches 5000 rows,
                // and the rest is flushed after the try block.
                List<Object[]> updates = new ArrayList(5000);
                try {
                    DataSet planDs = this.getSchedulePlan(orm, planFields, filters);
                    // copy() is used because iterating a DataSet consumes it, and both slot
                    // parsing and filter building need to read the plan rows.
                    Map<Long, List<Object[]>> daySlots = MPSScheduleUtils.parseTimeSlots(planDs.copy(), timespanByHour, shift.getDynamicObjectCollection("entryentity"));
                    QFilter groupFilter = MPSScheduleUtils.parseDetailFilters(planDs.copy());
                    // Detail entries with sequence 0 are left out and never get a time.
                    groupFilter.and("entryentity.sequence", "!=", 0);
                    DataSet detailDs = this.getScheduleEntrydetail(orm, detailFields, groupFilter);
                    this.dayCalc(sql, daySlots, detailDs, updates);
                    planDs.close();
                    detailDs.close();
                } catch (Exception e) {
                    // Any failure in the block is rethrown as a KDBizException that carries only
                    // the original message.
                    throw new KDBizException(e.getMessage());
                }
                if (updates.size() > 0) {
                    executeData(sql, updates);
                }
                updates.clear();
            }
        }
    }

    private void executeData(String sql, List<Object[]> updates) {
        DB.executeBatch(SCM_Route, sql, updates);
    }

    private DataSet getScheduleEntrydetail(ORM orm, String fields, QFilter groupFilter) {
        // Details come back newest schedule date first, then by entry sequence; dayCalc sorts them
        // again by date ascending.
        return orm.queryDataSet("mpscalc", "mps_scheduleplan", fields, new QFilter[]{groupFilter}, "sheduledate desc,entryentity.sequence asc");
    }

    private DataSet getSchedulePlan(ORM orm, String fields, QFilter[] filters) {
        return orm.queryDataSet("mpscalc", "mps_scheduleplan", fields, filters, "sheduledate desc, id asc");
    }

    /**
     * The TreeMap walks the days in ascending key order. For each day it scans every detail row by
     * date and gives the next free slot of that day to each row not yet assigned. alreadyExit
     * keeps a row from getting slots on two days. For example, if day one has 2 slots and the rows
     * are A, B and C, then A and B get day-one slots and C gets the first slot of day two.
     */
    protected void dayCalc(String sql, Map<Long, List<Object[]>> daySlots, DataSet detailDs, List<Object[]> updates) {
        List<Long> alreadyExit = new ArrayList(16);
        Map<Long, List<Object[]>> rsMappingMap = new TreeMap<>(daySlots);
        Iterator<Map.Entry<Long, List<Object[]>>> entryIter = rsMappingMap.entrySet().iterator();

        while(entryIter.hasNext()) {
            Map.Entry<Long, List<Object[]>> entry = entryIter.next();
            DataSet copy = detailDs.copy();
            DataSet dataSet = copy.orderBy(new String[]{"sheduledate asc"});
            Iterator<Object[]> daySlotIter = entry.getValue().iterator();

            while(dataSet.hasNext()) {
                Row row = dataSet.next();
                // The lead time is loaded for every row, even rows that get no slot, so
                // planInStockTime always belongs to the row being wrapped.
                this.loadMaterialAdvPeriod(row.getLong("materiel"), row.getLong("org"));
                Long detailId = row.getLong("entryentity.id");
                if (daySlotIter.hasNext() && !alreadyExit.contains(detailId)) {
                    Object[] settings = daySlotIter.next();
                    alreadyExit.add(detailId);
                    updates.add(this.wrapUpdateParams(settings, detailId));
                    // The buffer is flushed at 5000 rows to keep each batch bounded; the caller
                    // flushes whatever remains.
                    if (updates.size() == 5000) {
                        this.executeData(sql, updates);
                        updates.clear();
                    }
                }
            }
            dataSet.close();
            copy.close();
        }

    }

    /**
     * Lookup order is the material plan's fixedleadtime, then the inventory level's leadtime, then
     * 0. A result of 0 is cached too, so a pair with no data is not queried again.
     */
    private void loadMaterialAdvPeriod(Long materialId, Long productOrgUnitId) {
        String key = String.format("%s - %s", materialId, productOrgUnitId);
        this.planInStockTime = this.materialAdvPeriods.get(key);
        if (this.planInStockTime == null) {
            QFilter mFilter = new QFilter("masterid", "=", materialId);
            QFilter qFilterUseOrg = BaseDataServiceHelper.getBaseDataFilter("mpdm_materialplan", productOrgUnitId);
            // Only records with status "C" count as sources.
            QFilter dataFilter = new QFilter("status", "=", "C");
            QFilter[] filters = new QFilter[]{dataFilter, mFilter, qFilterUseOrg};
            // Only the first match, by ascending id, supplies the lead time.
            try (DataSet ds = ORM.create().queryDataSet(this.getClass().getName(), "mpdm_materialplan", "id, fixedleadtime", filters, "id asc")) {
                if (ds.hasNext()) {
                    Row row = ds.next();
                    this.planInStockTime = row.getInteger("fixedleadtime");
                }
            }

            if (this.planInStockTime == null) {
                // The fallback reads the lead time of the material's entry in the inventory level.
                filters = new QFilter[]{dataFilter, new QFilter("entryentity.bd_material", "=", materialId), BaseDataServiceHelper.getBaseDataFilter("msplan_invlevel", productOrgUnitId)};
                try (DataSet levelDs = ORM.create().queryDataSet(this.getClass().getName(), "msplan_invlevel", "id, entryentity.bd_material, entryentity.leadtime", filters, "id asc")) {
                    if (levelDs.hasNext()) {
                        Row row = levelDs.next();
                        this.planInStockTime = row.getInteger("entryentity.leadtime");
                    }
                }
            }

            if (this.planInStockTime == null) {
                this.planInStockTime = 0;
            }

            this.materialAdvPeriods.put(key, this.planInStockTime);
        }
    }

    protected String getUpdateSql() {
        // The placeholder order (start, in-stock, entry id) matches the array built in
        // wrapUpdateParams.
        return "update t_mps_schplanentry set fontime = ?, finstocktime = ? where FEntryID = ?";
    }

    /**
     * settings[0] is the slot's start time in epoch milliseconds; it is stored as both the start
     * and the base for the in-stock date.
     */
    protected Object[] wrapUpdateParams(Object[] settings, Long detailId) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis((Long)settings[0]);
        // The in-stock time is the start time plus the lead time in days, so a start of day 10 with
        // a lead of 3 gives day 13.
        cal.add(Calendar.DAY_OF_YEAR, this.planInStockTime);
        return new Object[]{new Timestamp((Long)settings[0]), new Timestamp(cal.getTimeInMillis()), detailId};
    }

    /**
     * The run-log entry is matched by comparing entrystepseq with the step index as text. Only the
     * first match gets progress 100, and nothing is saved when no entry matches.
     */
    private void logCount(int stepIdx, String logEntityNumber, Long logid) {
        DynamicObject runlog = BusinessDataServiceHelper.loadSingle(logid, logEntityNumber);
        DynamicObjectCollection entryentity = runlog.getDynamicObjectCollection("entryentity");
        List<DynamicObject> list = entryentity.stream().filter((o) -> {
            return String.valueOf(stepIdx).equals(o.getString("entrystepseq"));
        }).collect(Collectors.toList());
        if (list.size() > 0) {
            list.get(0).set("entryprocessdata", 100);
            SaveServiceHelper.update(runlog);
        }

    }
}
