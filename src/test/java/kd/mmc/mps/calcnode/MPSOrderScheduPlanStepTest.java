package kd.mmc.mps.calcnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.model.MPSPlanProgramModel;

public class MPSOrderScheduPlanStepTest extends StepTestSupport {

    /**
     * Only status A rows are read; the rerun test shows that earlier rows end up in C. Dates are
     * strings and rows are sorted by work centre, day and entry, so lines() returns them in that
     * order.
     */
    private static final String PLANS = "SELECT FSOURCEENTRYID E, FWORKCENTRE W, FGROUP G, FORMATDATETIME(FSHEDULEDATE, 'yyyy-MM-dd') D,"
            + " CAST(FSCHEDULEQTY AS INT) Q, FCHANGESEQ C FROM T_MPS_SCHEDULEPLAN WHERE FBILLSTATUS = 'A' ORDER BY W, D, E";
    /**
     * X holds the exception text that lines() can filter on. Rows keep their FSEQ order.
     */
    private static final String DETAILS = "SELECT FSOURCEENTRYID E, FWORKCENTRE W, FORMATDATETIME(FPLSDATE, 'yyyy-MM-dd') D,"
            + " CAST(FORDERCALCULATEQTY AS INT) Q, FEXCEPTION X FROM T_MPS_CALDETAILENTRY ORDER BY FSEQ";

    @Test
    public void schedulesTheOrdersDayByDayOnTheWorkCentres() throws Exception {
        // Every run-log entry is marked with 7, so the last assert can tell the entry this step
        // resets to 0 from the others.
        sql("UPDATE T_MSPLAN_RUNLOGENTRY SET FENTRYPROCESSDATA = 7");

        String message = new MPSOrderScheduPlanStep().doWork(env, 2);

        // 4 source rows, 1 assigned order, 1 matched order, 18 detail rows and 3 result rows.
        assertEquals("数据源数据量：4\n已分配订单数：1\n已分配匹配订单数：1\n保存明细表数据：18\n保存结果表数据：3\n", message);
        // the reserved line 10031 is matched (20 assigned), not scheduled again
        assertEquals(0L, value("SELECT COUNT(*) FROM T_MPS_SCHEDULEPLAN WHERE FSOURCEENTRYID = 10031"));
        assertEquals(20, ((Number) value("SELECT MAX(FASSIGED) FROM T_MPS_CALDETAILENTRY WHERE FSOURCEENTRYID = 10031")).intValue());
        // all new plans: a code-rule number, this plan and run, a schedule day (the 15th is off, the 17th added)
        assertEquals(0L, value("SELECT COUNT(*) FROM T_MPS_SCHEDULEPLAN WHERE FBILLSTATUS = 'A' AND NOT (FBILLNO LIKE"
                + " 'MPS_SCHEDULEPLAN-%' AND FSCHEDULEPLAN = 1 AND FPLSOPERATIONNO = 'RUN-0001'"
                + " AND FSHEDULEDATE IN ('2026-12-14', '2026-12-16', '2026-12-17'))"));
        // no work centre over its day (WC1 100, WC2 50 less the 20 reserved on the 16th)
        assertEquals(0L, value("SELECT COUNT(*) FROM (SELECT W, D, SUM(Q) S FROM (" + PLANS + ") GROUP BY W, D)"
                + " WHERE S > CASE WHEN W = 301 THEN 100 WHEN D = '2026-12-16' THEN 30 ELSE 50 END"));
        // G1's 60 of 100 and the 40 that G2 leaves on WC1, then the rest two days later
        assertEquals(Arrays.asList("10011 301 2026-12-14 100", "10011 301 2026-12-16 50"), lines(PLANS, "E", 10011L));
        assertEquals(Arrays.asList("10012 302 2026-12-14 30"), lines(PLANS, "E", 10012L));
        // LISTAGG over the header table proves that there is exactly one header, for this run.
        assertEquals("RUN-0001", value("SELECT LISTAGG(FPLSOPERATIONNO) FROM T_MPS_SCHEDULECALCDETAIL"));
        // No detail entry is left without a header.
        assertEquals(0L, value("SELECT COUNT(*) FROM T_MPS_CALDETAILENTRY WHERE FID NOT IN (SELECT FID FROM T_MPS_SCHEDULECALCDETAIL)"));
        // Only the second step's entry is rewritten to 0; the other entries keep the 7 set above.
        assertEquals("7,0,7,7", value("SELECT LISTAGG(FENTRYPROCESSDATA, ',') WITHIN GROUP (ORDER BY FENTRYSTEPSEQ) FROM T_MSPLAN_RUNLOGENTRY"));
    }

    @Test
    public void aRerunReplacesOnlyThePlansNewRows() throws Exception {
        // a new row of another plan
        sql("INSERT INTO T_MPS_SCHEDULEPLAN (FID, FBILLNO, FBILLSTATUS, FSCHEDULEPLAN) VALUES (2006, 'SP-6', 'A', 2)");
        // All plan rows are folded into one string, so two runs can be compared as a whole.
        String plans = "SELECT LISTAGG(CONCAT(E, ' ', W, ' ', D, ' ', Q), ';') WITHIN GROUP (ORDER BY W, D, E) FROM (" + PLANS + ")";
        new MPSOrderScheduPlanStep().doWork(env, 2);
        Object first = value(plans);

        new MPSOrderScheduPlanStep().doWork(env, 2);

        // The rerun gives the same plans, not a second copy of them.
        assertEquals(first, value(plans));
        // The row of plan 2 is not deleted when plan 1's rows are replaced.
        assertEquals(1L, value("SELECT COUNT(*) FROM T_MPS_SCHEDULEPLAN WHERE FBILLNO = 'SP-6'"));
        // Replaced rows are kept in status C rather than removed.
        assertEquals(5L, value("SELECT COUNT(*) FROM T_MPS_SCHEDULEPLAN WHERE FBILLSTATUS = 'C'"));
    }

    @Test
    public void aContinuousFlowWorkCentreRunsOneGroupAfterTheOther() throws Exception {
        JSONObject program = planProgram();
        // The first work centre, WC1, is switched to schedule type B.
        program.getJSONArray("workCenterInfoList").getJSONObject(0).put("scheduleType", "B");
        setPlanProgram(program);

        new MPSOrderScheduPlanStep().doWork(env, 2);

        // G1 on its first day with its own 60 (nothing borrowed), then G2 after the change to it
        assertEquals("10011 301 2026-12-14 60", lines(PLANS, "G", 401L).get(0));
        // all on WC1 (WC2 has no first group), each day's change sequence its group, G2 within its 40
        assertEquals(0L, value("SELECT COUNT(*) FROM (" + PLANS + ") WHERE W <> 301 OR C <> CAST(G AS VARCHAR)"));
        assertTrue(((Number) value("SELECT MAX(S) FROM (SELECT SUM(Q) S FROM (" + PLANS + ") WHERE G = 402 GROUP BY D)")).intValue() <= 40);
    }

    @Test
    public void anOrderAppointedToADayIsScheduledOnThatDayOnly() throws Exception {
        // the 16th: exactly the 30 that WC2 has left after the 20 reserved
        appoint("10012", "2026-12-16");

        new MPSOrderScheduPlanStep().doWork(env, 2);

        assertEquals(Arrays.asList("10012 302 2026-12-16 30"), lines(PLANS, "E", 10012L));
        // The 14th still gets a detail row for 10012, with 0 and the not-appointed-day exception.
        assertEquals(Arrays.asList("10012 302 2026-12-14 0"), lines(DETAILS, "X", "非指定日期"));
    }

    @Test
    public void anAppointedOrderPlacedFromTheDaysLeftoverIsSavedOnce() throws Exception {
        // 80 of G1 exceed G1's 60 on WC1, so the pass over the day's leftover places them
        sql("UPDATE T_SM_SALORDERENTRY SET FQTY = 80 WHERE FENTRYID = 10011");
        appoint("10011", "2026-12-14");

        new MPSOrderScheduPlanStep().doWork(env, 2);

        // One line of 80 shows that the order placed by the leftover pass is not saved twice.
        assertEquals(Arrays.asList("10011 301 2026-12-14 80"), lines(PLANS, "E", 10011L));
    }

    @Test
    public void theLeftoverPassOfASplitPlanKeepsTheOrdersRemainder() throws Exception {
        // G1 capped at 50 units: the 30 left of 80 fit in the 50 that WC1 has left on the 14th
        sql("UPDATE T_MPS_PROPLANSCHDEF SET FISSPLIT = TRUE", "UPDATE T_MPS_PRODRULESENTRY SET FMAX = 50 WHERE FENTRYID = 8011",
                "UPDATE T_SM_SALORDERENTRY SET FQTY = 80 WHERE FENTRYID = 10011");
        new MPSOrderScheduPlanStep().doWork(env, 2);
        // 50 from the capped share plus 30 from the leftover gives 80, all on the 14th.
        assertEquals(Arrays.asList("10011 301 2026-12-14 80"), lines(PLANS, "E", 10011L));

        // capped at 70: of the 90 left of 150, the 40 left on the 14th, the other 50 on the 16th
        sql("UPDATE T_MPS_PRODRULESENTRY SET FMAX = 70 WHERE FENTRYID = 8011", "UPDATE T_SM_SALORDERENTRY SET FQTY = 150 WHERE FENTRYID = 10011");
        new MPSOrderScheduPlanStep().doWork(env, 2);
        assertEquals(Arrays.asList("10011 301 2026-12-14 100", "10011 301 2026-12-16 50"), lines(PLANS, "E", 10011L));
    }

    @Test
    public void reservedOrdersAreLoggedAndTakeTheirDaysCapacity() throws Exception {
        // organisation 2's line, planned on WC1 for the 14th without a group: 45 of WC1's 100
        sql("UPDATE T_SM_SALORDERENTRY SET FPLANDATE = '2026-12-14', FPLANQTY = 45, FWORKCENTREID = 301 WHERE FENTRYID = 10022");

        String message = new MPSOrderScheduPlanStep().doWork(env, 2);

        // Two assigned orders: the reserved 10031 and the planned 10022.
        assertTrue(message, message.contains("已分配订单数：2\n"));
        assertEquals(Arrays.asList("10031 302 2026-12-16 20", "10022 301 2026-12-14 45"), lines(DETAILS, "X", "已审核订单"));
        assertEquals(Arrays.asList("10031 302 2026-12-16 20"),
                lines(DETAILS, "X", "已匹配订单:SO-003行号：1。已匹配订单:SO-001行号：2。"));
        // 14th: G1's 60 % of the 55 left (33) and the 22 WC1 has left after it
        assertEquals(Arrays.asList("10011 301 2026-12-14 55", "10011 301 2026-12-16 95"), lines(PLANS, "E", 10011L));
    }

    @Test
    public void modelsWithoutRowsOrSelectedOrdersLeaveTheOtherModelsOrders() throws Exception {
        // an order and reserved-order model with no rows, an order model with none of the selected orders
        sql("INSERT INTO T_MSPLAN_DATAMODEL (FID, FNUMBER, FSRCENTITY) VALUES (904, 'PENDING', 'mps_scheduledata'), (905, 'STOCK', 'msplan_invlevel')",
                "INSERT INTO T_MSPLAN_DATAMODELENTRY (FENTRYID, FID, FSEQ, FSRCFIELD, FDESTFIELD) VALUES (9041, 904, 1, 'id', 'sourcebillid'),"
                        + " (9051, 905, 1, 'id', 'sourcebillid'), (9052, 905, 2, 'entryentity.id', 'sourceentryid')",
                "INSERT INTO T_MPS_PROPLANORDERENTRY (FENTRYID, FID, FSEQ, FISINCALCULATE, FRESOURCECONFIGID) VALUES (15, 1, 2, TRUE, 904), (16, 1, 3, TRUE, 905)",
                "INSERT INTO T_MPS_PROPLANDATAENTRY (FENTRYID, FID, FSEQ, FDATAISINCALCULATE, FDATARESOURCECONFIGID) VALUES (17, 1, 2, TRUE, 904)");
        JSONObject program = planProgram();
        // SO-001's two lines are selected
        program.put("orderData", Arrays.asList(1001L, 1001L));
        program.put("sourcebillentryids", Arrays.asList(10011L, 10012L));
        program.put("scheduId", Arrays.asList(1L, 2L));
        setPlanProgram(program);

        String message = new MPSOrderScheduPlanStep().doWork(env, 2);

        // Only the two selected lines count as source data; the models without rows add none.
        assertTrue(message, message.startsWith("数据源数据量：2\n已分配订单数：1\n"));
    }

    @Test
    public void aReservedOrderWithoutAnEntryIdKeepsItsGroup() throws Exception {
        // the reserved-order model without its entry id column: SO-003's line comes by its bill id
        sql("DELETE FROM T_MSPLAN_DATAMODELENTRY WHERE FENTRYID = 9032");

        new MPSOrderScheduPlanStep().doWork(env, 2);

        // Found by bill id alone, the reserved line still carries group 402.
        assertEquals("402", value("SELECT LISTAGG(FGROUPID) FROM T_MPS_CALDETAILENTRY WHERE FEXCEPTION = '已审核订单'"));
    }

    @Test
    public void failsWithoutWorkCentresOrARequiredOrderColumn() throws Exception {
        sql("DELETE FROM T_MPS_PROPLANWORKENTRY");
        assertFails("排程方案没有工作中心。");
        loadExample();
        sql("DELETE FROM T_MSPLAN_DATAMODELENTRY WHERE FENTRYID = 9015");
        // Removing entry 9015 lists order_num as well.
        assertFails("订单模型缺少必录字段：configure,materiel_code,order_num,production_org,sourcebillid,plan_order_billno。");
        loadExample();
        sql("DELETE FROM T_MSPLAN_DATAMODELENTRY WHERE FENTRYID = 9035");
        // Removing entry 9035 gives the same list without order_num.
        assertFails("订单模型缺少必录字段：configure,materiel_code,production_org,sourcebillid,plan_order_billno。");
    }

    @Test
    @SuppressWarnings("unchecked")
    public void capacityIsSplitByTheRulesGroupsAndSubGroups() throws Exception {
        sql("INSERT INTO T_MPS_GROUP (FID, FNUMBER, FNAME) VALUES (404, 'G4', 'G4'), (405, 'G5', 'G5')",
                "UPDATE T_MPS_CAPACITYDEFENTRY SET FMAXCAPACITY = 101 WHERE FENTRYID = 7011",
                // G1 60 % capped at 50 units, G2 40 % capped at 30 %, G3 25 %
                "UPDATE T_MPS_PRODRULESENTRY SET FMAX = 50 WHERE FENTRYID = 8011",
                "UPDATE T_MPS_PRODRULESENTRY SET FTYPE = 'B', FMAX = 30 WHERE FENTRYID = 8012",
                "INSERT INTO T_MPS_PRODRULESENTRY (FENTRYID, FID, FSEQ, FGROUPID, FRATIO, FTYPE, FMAX) VALUES (8015, 801, 3, 403, 25, 'A', 0)",
                // under G1: G4 80 % of the day capped at 70 units, G5 45 % of G1's share
                "INSERT INTO T_MPS_PRODRULESSUBENTRY (FDETAILID, FENTRYID, FSEQ, FGROUPID, FRATIO, FCONSTRAINTTYPE, FTYPE, FMAX)"
                        + " VALUES (80111, 8011, 1, 404, 80, 'A', 'A', 70), (80112, 8011, 2, 405, 45, 'B', 'A', 0)");
        Map<String, Object> data = new HashMap<>();
        data.put("workCenterIdList", Arrays.asList(301L));
        // The call writes its results into this same map, and the plan type map is read back
        // below.
        data.put("groupDefineToGroupMap", new HashMap<Long, Long>());
        data.put("groupIdToPlanTypeMap", new HashMap<Long, String>());

        new MPSGetCapacityData().getCapacityMessage(
                BusinessDataServiceHelper.loadFromCache("mps_productionrules", new QFilter("id", "=", 801L).toArray()),
                BusinessDataServiceHelper.loadFromCache(new Object[] {701L}, "mps_capacitydef"), null, data);

        // Values are capacity/ceiling for the 14th out of a day of 101. G1: 60.6 rounds up to 61
        // and is capped at 50. G2: 40.4 rounds up to 41 and is capped at 30 % of 101, which is
        // 30.3, so 31. G3: 25.25 rounds up to 26, with no ceiling. G4: 80.8 rounds down to 80 and
        // is capped at 70, with its ceiling lowered to G1's 50. G5: 45 % of G1's 50 is 22.5, which
        // rounds down to 22.
        List<String> day = new ArrayList<>();
        for (String group : "401 402 403 404 405".split(" ")) {
            Map<String, Map<String, Object>> capacity = (Map<String, Map<String, Object>>) data.get("groupIdDateCapacityMap");
            Map<String, Map<String, Object>> ceiling = (Map<String, Map<String, Object>>) data.get("workCenterGroupIdToUpCapacityMap");
            // Outer keys are "workCentre.group" and inner keys are yyyy-MM-dd days.
            day.add(capacity.get("301." + group).get("2026-12-14") + "/" + ceiling.get("301." + group).get("2026-12-14"));
        }
        // shares round up, sub-group shares down; a sub-group's ceiling is lowered to its parent's
        assertEquals(Arrays.asList("50/50", "31/31", "26/null", "70/50", "22/null"), day);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aNonPriorityRuleKeepsToItsOwnGroupsAndAllItsDateRanges() throws Exception {
        // WC2 by work-centre order for G3 alone: 50 a day to the 15th, 40 a day from the 16th
        sql("UPDATE T_MPS_PRODUCTIONRULES SET FPRODUCTIONTYPE = 'B' WHERE FID = 802",
                "UPDATE T_MPS_PRODRULESENTRY SET FGROUPID = 403 WHERE FENTRYID = 8021",
                "UPDATE T_MPS_CAPACITYDEFENTRY SET FGROUPID = 403, FENDDATE = '2026-12-15' WHERE FENTRYID = 7021",
                "INSERT INTO T_MPS_CAPACITYDEFENTRY (FENTRYID, FID, FSEQ, FMAXCAPACITY, FSTARTDATE, FENDDATE, FGROUPID)"
                        + " VALUES (7022, 702, 2, 40, '2026-12-16', '2026-12-31', 403)");
        // Group definitions 501 to 503 map to groups 401 to 403.
        Map<Long, Long> defineToGroup = new HashMap<>();
        defineToGroup.put(501L, 401L);
        defineToGroup.put(502L, 402L);
        defineToGroup.put(503L, 403L);
        Map<String, Object> data = new HashMap<>();
        data.put("workCenterIdList", Arrays.asList(301L, 302L));
        data.put("groupDefineToGroupMap", defineToGroup);
        data.put("groupIdToPlanTypeMap", new HashMap<Long, String>());

        new MPSGetCapacityData().getCapacityMessage(
                BusinessDataServiceHelper.loadFromCache("mps_productionrules", new QFilter("id", "in", Arrays.asList(801L, 802L)).toArray()),
                BusinessDataServiceHelper.loadFromCache(new Object[] {701L, 702L}, "mps_capacitydef"), null, data);

        // WC1's priority groups stay WC1's only, of one type
        assertEquals("{401=[301], 402=[301], 403=[302]}", data.get("groupIdToWorkCentersMap").toString());
        assertEquals("{401=A, 402=A, 403=B}", data.get("groupIdToPlanTypeMap").toString());
        Map<String, Object> g3 = ((Map<String, Map<String, Object>>) data.get("groupIdDateCapacityMap")).get("302.403");
        // 50 a day up to the 15th, then 40 a day from the 16th, as the two capacity entries
        // define.
        assertEquals("50 40", g3.get("2026-12-14") + " " + g3.get("2026-12-16"));
    }

    @Test
    public void daysOffAreSkippedAndMadeUpAtTheEnd() throws Exception {
        MPSPlanProgramModel program = new MPSGetOrderData().getPlanProgramModel(env);
        // The 15th is a day off, so the 17th is added to keep three schedule days.
        assertEquals(Arrays.asList("2026-12-14", "2026-12-16", "2026-12-17"), scheduleDays(program));
        // no calendar on the plan: the organisation's default one, now with two days off in a row
        sql("UPDATE T_MPS_PROPLANSCHDEF SET FCALENDARID = 0",
                "UPDATE T_MPDM_CALENDARENTRY SET FDATETYPE = '4' WHERE FENTRYID = 11013");
        assertEquals(Arrays.asList("2026-12-14", "2026-12-17", "2026-12-18"), scheduleDays(program));
    }

    @SuppressWarnings("unchecked")
    private static List<String> scheduleDays(MPSPlanProgramModel program) {
        Map<String, Object> data = new HashMap<>();
        new MPSGetScheduleDay().getScheduleDay(program, BusinessDataServiceHelper.loadSingle(1L, "mps_proplanschdef"), data);
        List<String> days = new ArrayList<>();
        List<Long> millis = new ArrayList<>();
        for (Date date : (List<Date>) data.get("planDateList")) {
            days.add(new SimpleDateFormat("yyyy-MM-dd").format(date));
            millis.add(date.getTime());
        }
        assertEquals(millis, data.get("planDateList_long"));
        return days;
    }

    private void assertFails(String expected) {
        try {
            new MPSOrderScheduPlanStep().doWork(env, 2);
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertEquals(expected, e.getMessage());
        }
    }

    private static JSONObject planProgram() throws Exception {
        // The relative path resolves against the working directory, so the tests must run from the
        // module root.
        String args = new String(Files.readAllBytes(Paths.get("example", "args.json")), StandardCharsets.UTF_8);
        return JSON.parseObject(args).getJSONObject("planProgram");
    }

    /** Appoints one order entry to one day in the run's plan program. */
    private void appoint(String entryId, String day) throws Exception {
        JSONObject program = planProgram();
        JSONObject appointed = new JSONObject();
        // The day is stored as epoch millis of its midnight in the default time zone.
        appointed.put(entryId, new SimpleDateFormat("yyyy-MM-dd").parse(day).getTime());
        program.put("sourcebillentryidsToAppointData", appointed);
        setPlanProgram(program);
    }

    private void setPlanProgram(JSONObject program) {
        // The program is copied into a HashMap and stored Base64-serialized under the step's args
        // key.
        setArgs("mps_scheduleplan_plangrams_args", SerializationUtils.serializeToBase64(new HashMap<>(program)));
    }

    /** "entry work-centre day quantity" of the rows of a query whose column holds the value. */
    private static List<String> lines(String query, String column, Object value) throws SQLException {
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> row : rows(query)) {
            // equals needs the same Java type as the column value, hence 401L for groups and
            // strings for exception texts.
            if (value.equals(row.get(column))) {
                lines.add(row.get("E") + " " + row.get("W") + " " + row.get("D") + " " + row.get("Q"));
            }
        }
        return lines;
    }
}
