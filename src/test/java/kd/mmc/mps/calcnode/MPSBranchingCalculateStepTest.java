/*
 * Tests the branching step by calling doWork with the inherited env and step 1, then reading
 * T_MPS_SCHEDULEDATA and its detail tables back with SQL. Two tests run the step twice, with edits
 * to the sales lines in between, to check the updates, deletions and abnormal flags of a rerun.
 * The last test shows that a run without an enabled rule ends in a KDBizException.
 */
package kd.mmc.mps.calcnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.exception.KDBizException;

public class MPSBranchingCalculateStepTest extends StepTestSupport {

    /**
     * Sorting by source entry id lets the tests pick rows by index: 10011, 10012 and 10021 come
     * first.
     */
    private static final String ROWS = "SELECT FSOURCEENTRYID, FWORKCENTREID, FTOTALWORKCENTREID, FGROUPID, FORDERQTY,"
            + " FARRANGEDQTY, FSCHEDUSTATUS, FNUMBER, FEXCEPTION, FABNORMAL, FPLSQTY FROM T_MPS_SCHEDULEDATA ORDER BY FSOURCEENTRYID";

    @Test
    public void branchesTheOrdersOfTheRunLogsOrg() throws Exception {
        String message = new MPSBranchingCalculateStep().doWork(env, 1);

        // The message reports three counts, each ending in a newline: detail rows, rows to save
        // and rows to delete.
        assertEquals("明细表数据：4\n待排产保存数据量：4\n待排产删除数据量：0\n", message);
        List<Map<String, Object>> rows = rows(ROWS);
        // the line of organisation 2 (10022) is left out
        assertEquals(4, rows.size());
        assertRow(rows.get(0), 10011L, 301L, 300L, 401L, "150");
        assertRow(rows.get(1), 10012L, 302L, 300L, 402L, "30");
        assertRow(rows.get(2), 10021L, 0L, 0L, 403L, "10");
        // A line without a group or work centre is still saved, with zero ids and this exception
        // text.
        assertEquals("不存在分组或者工作中心，分线失败。", rows.get(2).get("FEXCEPTION"));
        assertEquals("MPS_SCHEDULEDATA-000001", rows.get(0).get("FNUMBER"));
        assertEquals("加急", value("SELECT FREMARK FROM T_MPS_SCHEDULEDATA WHERE FSOURCEENTRYID = 10011"));
        assertEquals(4L, value("SELECT COUNT(*) FROM T_MPS_SCHEDULEDATAENTRY"));
        assertEquals("RUN-0001", value("SELECT FPLSOPERATIONNO FROM T_MPS_SCHEDULECALCDETAIL"));
        assertEquals(4L, value("SELECT COUNT(*) FROM T_MPS_CALDETAILENTRY"));
    }

    @Test
    public void aRerunUpdatesDeletesAndMarksRowsAbnormal() throws Exception {
        new MPSBranchingCalculateStep().doWork(env, 1);
        sql("UPDATE T_SM_SALORDERENTRY SET FQTY = 35 WHERE FENTRYID = 10012",
                "DELETE FROM T_SM_SALORDERENTRY WHERE FENTRYID = 10031",
                // 10011 is partly scheduled already, and its material changes
                "UPDATE T_MPS_SCHEDULEDATA SET FPLSQTY = 10 WHERE FSOURCEENTRYID = 10011",
                "UPDATE T_SM_SALORDERENTRY SET FMATERIALID = 203 WHERE FENTRYID = 10011");

        String message = new MPSBranchingCalculateStep().doWork(env, 1);

        assertEquals("明细表数据：3\n待排产保存数据量：3\n待排产删除数据量：1\n", message);
        List<Map<String, Object>> rows = rows(ROWS);
        assertEquals(3, rows.size());
        // Trace: 10011 had 150 ordered and 10 already scheduled. Its material now differs, so the
        // row is flagged abnormal instead of rebuilt, and its arranged quantity becomes 150 − 10 =
        // 140.
        assertEquals(Boolean.TRUE, rows.get(0).get("FABNORMAL"));
        assertEquals("物料+配置号+跟踪号+辅助属性和分录数据不一致。", rows.get(0).get("FEXCEPTION"));
        assertEquals(0, new BigDecimal("140").compareTo((BigDecimal) rows.get(0).get("FARRANGEDQTY")));
        assertRow(rows.get(1), 10012L, 302L, 300L, 402L, "35");
        assertEquals(Boolean.FALSE, rows.get(1).get("FABNORMAL"));
    }

    @Test
    public void aRerunLeavesARowWithoutEntriesAsItIs() throws Exception {
        new MPSBranchingCalculateStep().doWork(env, 1);
        sql("DELETE FROM T_MPS_SCHEDULEDATAENTRY WHERE FID = (SELECT FID FROM T_MPS_SCHEDULEDATA WHERE FSOURCEENTRYID = 10021)",
                "UPDATE T_SM_SALORDERENTRY SET FQTY = 12 WHERE FENTRYID = 10021");

        String message = new MPSBranchingCalculateStep().doWork(env, 1);

        // The row whose entries were deleted is counted among the details (4) but not saved (3),
        // so its order quantity stays 10 although the sales line now says 12.
        assertEquals("明细表数据：4\n待排产保存数据量：3\n待排产删除数据量：0\n", message);
        assertEquals(0, BigDecimal.TEN.compareTo((BigDecimal) value("SELECT FORDERQTY FROM T_MPS_SCHEDULEDATA WHERE FSOURCEENTRYID = 10021")));
    }

    @Test
    public void failsWithoutAnAuditedEnabledRule() throws Exception {
        // Disabling every rule makes the step throw before it saves anything that the assertions
        // read.
        sql("UPDATE T_MPS_PRODUCTIONRULES SET FENABLE = '0'");
        try {
            new MPSBranchingCalculateStep().doWork(env, 1);
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertEquals("找不到已审核及可用的分线排产规则。", e.getMessage());
        }
    }

    /**
     * Checks what a freshly branched row holds: order and arranged quantity both equal qty, status
     * A, and a number from the code rule.
     */
    private static void assertRow(Map<String, Object> row, long entryId, long workCentre, long line, long group,
                                  String qty) {
        assertEquals(entryId, row.get("FSOURCEENTRYID"));
        assertEquals(workCentre, row.get("FWORKCENTREID"));
        assertEquals(line, row.get("FTOTALWORKCENTREID"));
        assertEquals(group, row.get("FGROUPID"));
        // compareTo is used instead of equals, so "150" matches a stored 150.00 whatever the
        // scale.
        assertEquals(0, new BigDecimal(qty).compareTo((BigDecimal) row.get("FORDERQTY")));
        assertEquals(0, new BigDecimal(qty).compareTo((BigDecimal) row.get("FARRANGEDQTY")));
        assertEquals("A", row.get("FSCHEDUSTATUS"));
        assertTrue(row.get("FNUMBER").toString().startsWith("MPS_SCHEDULEDATA-"));
    }
}
