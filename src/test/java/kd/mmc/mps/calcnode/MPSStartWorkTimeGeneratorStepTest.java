/*
 * Tests the step that gives each sequenced schedule plan entry its start time (FONTIME) and its
 * in-stock time (FINSTOCKTIME), using the example data that StepTestSupport loads before each
 * test. Each test first changes rows with SQL and runs the sequence number step as step 3, then
 * runs the start-time step as step 4 and reads the two times back from T_MPS_SCHPLANENTRY. All
 * times are compared as millis() values. The last test calls MPSScheduleUtils.parseTimeSlots
 * directly to check how each day's units are placed over the shift's time windows.
 */
package kd.mmc.mps.calcnode;

import static kd.mmc.mps.calcnode.MPSSeqNumGeneratorStepTest.millis;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.mmc.mps.common.util.MPSScheduleUtils;

public class MPSStartWorkTimeGeneratorStepTest extends StepTestSupport {

    /**
     * Time written onto entries before step 4 runs, so an entry the step leaves alone still shows
     * this value; ":00" is added wherever it goes into SQL as timestamp text.
     */
    private static final String OLD = "2026-12-01 08:00";

    @Test
    public void givesEachSequencedEntryItsSlotAndLeadTime() throws Exception {
        // Step 4 places entries by the sequence this step writes, so it has to run first.
        new MPSSeqNumGeneratorStep().doWork(env, 3);
        // an entry without a sequence (on the last day) and the locked row keep their times
        sql("UPDATE T_MPS_SCHPLANENTRY SET FSEQUENCE = 0 WHERE FENTRYID = 20051",
                "UPDATE T_MPS_SCHPLANENTRY SET FONTIME = '" + OLD + ":00' WHERE FENTRYID IN (20041, 20051)");

        // An empty string is the result that doWork must return on success.
        assertEquals("", new MPSStartWorkTimeGeneratorStep().doWork(env, 4));

        // in sequence order over the 21st's 4 slots; M2 5 days (inventory level), M3 none, M1 3 days
        assertTimes(20021, "2026-12-21 08:00", "2026-12-26 08:00");
        // 20031's material has no lead time, so its in-stock time is the same as its start.
        assertTimes(20031, "2026-12-21 10:00", "2026-12-21 10:00");
        // 13:00 on the 21st plus M1's 3 days gives 13:00 on the 24th.
        assertTimes(20011, "2026-12-21 13:00", "2026-12-24 13:00");
        assertTimes(20012, "2026-12-21 15:00", "2026-12-24 15:00");
        // 20051's sequence was set to 0 and 20041 is the locked row, so both keep OLD and get no
        // in-stock time.
        assertTimes(20051, OLD, null);
        assertTimes(20041, OLD, null);
        // After the step, run log entry 50014 must hold 100 in FENTRYPROCESSDATA, while 50013 must
        // hold 0.
        assertEquals(100, ((Number) value("SELECT FENTRYPROCESSDATA FROM T_MSPLAN_RUNLOGENTRY WHERE FENTRYID = 50014")).intValue());
        assertEquals(0, ((Number) value("SELECT FENTRYPROCESSDATA FROM T_MSPLAN_RUNLOGENTRY WHERE FENTRYID = 50013")).intValue());
    }

    @Test
    public void updatesNothingWithoutAShift() throws Exception {
        new MPSSeqNumGeneratorStep().doWork(env, 3);
        // With FWORKSHIFTID at 0 on every schedule definition there is no shift, and giving every
        // entry OLD beforehand makes any write by the step visible.
        sql("UPDATE T_MPS_SCHPLANENTRY SET FONTIME = '" + OLD + ":00'", "UPDATE T_MPS_PROPLANSCHDEF SET FWORKSHIFTID = 0");

        assertEquals("", new MPSStartWorkTimeGeneratorStep().doWork(env, 4));

        // No row may differ from OLD or have gained an in-stock time.
        assertEquals(0L, value("SELECT COUNT(*) FROM T_MPS_SCHPLANENTRY WHERE FONTIME <> '" + OLD + ":00' OR FINSTOCKTIME IS NOT NULL"));
    }

    @Test
    public void leadTimeIsTheAuditedMaterialPlansOfTheEntrysOrg() throws Exception {
        // Moves M1's plan 1501 to organisation 2 and adds a plan with status 'A' for M3 and one
        // with status 'C' for M2, plus a 4-day inventory level entry for M3.
        sql("UPDATE T_MPDM_MATERIALPLAN SET FCREATEORGID = 2 WHERE FID = 1501",
                "INSERT INTO T_MPDM_MATERIALPLAN (FID, FMASTERID, FSTATUS, FCREATEORGID, FFIXEDLEADTIME) VALUES"
                        + " (1502, 203, 'A', 1, 7), (1503, 202, 'C', 1, 2)",
                "INSERT INTO T_MSPLAN_INVLEVELENTRY (FENTRYID, FID, FSEQ, FMATERIALID, FLEADTIME) VALUES (16012, 1601, 2, 203, 4)");
        new MPSSeqNumGeneratorStep().doWork(env, 3);

        new MPSStartWorkTimeGeneratorStep().doWork(env, 4);

        // M1's plan is of organisation 2, M3's not audited (its inventory level entry counts); M2's plan
        // comes before its inventory level
        assertTimes(20011, "2026-12-21 13:00", "2026-12-21 13:00");
        // M3 takes the inventory level's 4 days, so 10:00 on the 21st gives 10:00 on the 25th.
        assertTimes(20031, "2026-12-21 10:00", "2026-12-25 10:00");
        // M2 takes plan 1503's 2 days rather than the 5-day inventory level figure.
        assertTimes(20021, "2026-12-21 08:00", "2026-12-23 08:00");
    }

    @Test
    public void slotsSpreadEachDaysUnitsOverTheShiftWindows() throws Exception {
        DataSet plans = ORM.create().queryDataSet("test", "mps_scheduleplan", "id, sheduledate, scheduleqty",
                new QFilter[] {new QFilter("id", "in", Arrays.asList(2001L, 2002L, 2005L))}, null);
        DynamicObjectCollection shift = ORM.create().queryOne("mpdm_classsystem",
                "id, classsystemtime, entryentity.id, entryentity.workstarttime, entryentity.workendtime",
                new QFilter[] {new QFilter("id", "=", 1201L)}).getDynamicObjectCollection("entryentity");

        // 2 + 1 units on the 21st over 8 hours; the afternoon slot belongs to the second window
        Map<Long, List<Object[]>> slots = MPSScheduleUtils.parseTimeSlots(plans.copy(), new BigDecimal(8), shift);
        // The keys are day starts in millis, and this check depends on the map keeping the days in
        // date order.
        assertEquals(Arrays.asList(millis("2026-12-21 00:00"), millis("2026-12-22 00:00")), new ArrayList<>(slots.keySet()));
        List<Object[]> day = slots.get(millis("2026-12-21 00:00"));
        // With 3 units over 8 hours, each unit gets 160 minutes. The second unit starts at 10:40.
        // The third starts 320 working minutes after 08:00, which is 14:20 rather than 13:20
        // because the gap between the windows is not counted.
        assertEquals(starts("2026-12-21 08:00", "2026-12-21 10:40", "2026-12-21 14:20"), starts(day));
        // Element 1 of a slot is the shift window entry in which the slot starts.
        assertEquals(12011L, ((DynamicObject) day.get(1)[1]).getLong("id"));
        assertEquals(12012L, ((DynamicObject) day.get(2)[1]).getLong("id"));
        assertEquals(starts("2026-12-22 08:00"), starts(slots.get(millis("2026-12-22 00:00"))));

        // the shift's hours, not its windows, spread the units; without hours the windows' total does
        day = MPSScheduleUtils.parseTimeSlots(plans.copy(), new BigDecimal(4), shift).get(millis("2026-12-21 00:00"));
        // With 4 hours, each unit gets 80 minutes: 08:00, 09:20 and 10:40.
        assertEquals(starts("2026-12-21 08:00", "2026-12-21 09:20", "2026-12-21 10:40"), starts(day));
        day = MPSScheduleUtils.parseTimeSlots(plans, BigDecimal.ZERO, shift).get(millis("2026-12-21 00:00"));
        // With zero hours the result matches the 8-hour case, so here the windows' total acts as 8
        // hours.
        assertEquals(starts("2026-12-21 08:00", "2026-12-21 10:40", "2026-12-21 14:20"), starts(day));
    }

    private static List<Long> starts(String... times) throws Exception {
        List<Long> result = new ArrayList<>();
        for (String time : times) {
            result.add(millis(time));
        }
        return result;
    }

    /**
     * Element 0 of each slot is its start time in millis.
     */
    private static List<Long> starts(List<Object[]> slots) {
        List<Long> result = new ArrayList<>();
        for (Object[] slot : slots) {
            result.add((Long) slot[0]);
        }
        return result;
    }

    /**
     * An inStockTime of null expects FINSTOCKTIME to be null, and get(0) fails if no entry has
     * this id.
     */
    private static void assertTimes(long entryId, String onTime, String inStockTime) throws Exception {
        Map<String, Object> row = rows("SELECT FONTIME, FINSTOCKTIME FROM T_MPS_SCHPLANENTRY WHERE FENTRYID = " + entryId).get(0);
        assertEquals("ontime of " + entryId, millis(onTime), ((Timestamp) row.get("FONTIME")).getTime());
        assertEquals("instocktime of " + entryId, inStockTime == null ? null : millis(inStockTime),
                row.get("FINSTOCKTIME") == null ? null : ((Timestamp) row.get("FINSTOCKTIME")).getTime());
    }
}
