/*
 * Tests the sequencing step by calling doWork with step 3 and reading FSEQUENCE per plan entry
 * from T_MPS_SCHPLANENTRY. Before each test every entry is given on-line and in-stock times, which
 * shows which entries the step clears. sequences() turns query rows into a map of entry id to
 * sequence, and seqs() builds the expected map from id/sequence pairs. The two are compared with
 * map equality.
 */
package kd.mmc.mps.calcnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;

public class MPSSeqNumGeneratorStepTest extends StepTestSupport {

    @Before
    public void setTimes() throws Exception {
        // Filled on every entry so the assertions can tell entries whose times the step cleared
        // from those it left, such as the locked bill 2004.
        sql("UPDATE T_MPS_SCHPLANENTRY SET FONTIME = '2026-12-01 08:00:00', FINSTOCKTIME = '2026-12-02 08:00:00'");
    }

    @Test
    public void sequencesTheUnlockedEntriesOfEachDay() throws Exception {
        // A successful run returns an empty message.
        assertEquals("", new MPSSeqNumGeneratorStep().doWork(env, 3));

        // 21st: G1 (batch size 2) is one batch, placed after the other orders of G2 and G3
        assertEquals(seqs(20021, 100, 20031, 200, 20011, 300, 20012, 400, 20051, 100, 20041, 0, 20042, 0), sequences());
        // Every entry except the two of the locked bill has had both times cleared.
        assertEquals(0L, value("SELECT COUNT(*) FROM T_MPS_SCHPLANENTRY WHERE FENTRYID <> 20041 AND FENTRYID <> 20042"
                + " AND (FONTIME IS NOT NULL OR FINSTOCKTIME IS NOT NULL)"));
        // the locked row is left alone
        assertEquals(2L, value("SELECT COUNT(*) FROM T_MPS_SCHPLANENTRY WHERE FID = 2004 AND FONTIME IS NOT NULL"));

        // Sets the pre-args to the array [[301], start millis, end millis, true], covering the
        // 21st and 22nd. On this rerun 20041 and 20042 receive 200 and 300, and 20041 loses its
        // on-line time.
        setArgs("mps_scheduleplan_pre_args", "[[301]," + millis("2026-12-21 00:00") + "," + millis("2026-12-22 23:59")
                + ",true]");
        new MPSSeqNumGeneratorStep().doWork(env, 3);
        assertEquals(seqs(20021, 100, 20031, 200, 20011, 300, 20012, 400, 20051, 100, 20041, 200, 20042, 300), sequences());
        assertNull(value("SELECT FONTIME FROM T_MPS_SCHPLANENTRY WHERE FENTRYID = 20041"));
    }

    @Test
    public void anEntryWithoutATimeSlotGetsNoSequence() throws Exception {
        // SP-1 plans 1 unit for its 2 entries
        sql("UPDATE T_MPS_SCHEDULEPLAN SET FSCHEDULEQTY = 1 WHERE FID = 2001");

        new MPSSeqNumGeneratorStep().doWork(env, 3);

        // 20012 comes first in the map because rows are ordered by bill and then sequence, and its
        // 0 sorts before 20011's 300.
        assertEquals(seqs(20012, 0, 20011, 300, 20021, 100, 20031, 200), sequences("FID <= 2003"));
    }

    @Test
    public void failsWithoutAShift() throws Exception {
        sql("UPDATE T_MPS_PROPLANSCHDEF SET FWORKSHIFTID = 0");
        try {
            new MPSSeqNumGeneratorStep().doWork(env, 3);
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertEquals("排程方案没有班制。", e.getMessage());
        }
        // The failure leaves every sequence at 0, so nothing was written before the error.
        assertEquals(0L, value("SELECT COUNT(*) FROM T_MPS_SCHPLANENTRY WHERE FSEQUENCE <> 0"));
    }

    @Test
    public void interleavesTheBatchesOfAGroupWithTheOtherOrders() throws Exception {
        // a second G1 row on the 21st: 4 G1 orders = 2 batches of 2, 2 other orders (G2, G3)
        sql("INSERT INTO T_MPS_SCHEDULEPLAN (FID, FBILLNO, FWORKCENTRE, FORGID, FMATERIEL, FSCHEDULEQTY, FSHEDULEDATE,"
                        + " FBILLSTATUS, FCANCEL, FLOCK, FGROUP, FSOURCEBILLNO, FCHANGESEQ, FCREATETIME, FSCHEDULEPLAN) VALUES"
                        + " (2006, 'SP-6', 301, 1, 201, 2, '2026-12-21 00:00:00', 'C', FALSE, FALSE, 401, 'SO-106', '',"
                        + " '2026-12-10 08:00:00', 1)",
                "INSERT INTO T_MPS_SCHPLANENTRY (FENTRYID, FID, FSEQ, FSERIALNO, FSEQUENCE) VALUES"
                        + " (20061, 2006, 1, '1', 0), (20062, 2006, 2, '2', 0)");

        new MPSSeqNumGeneratorStep().doWork(env, 3);
        // rows by id descending: batch 2006, G2, batch 2001 after G3
        assertEquals(seqs(20021, 100, 20061, 200, 20062, 300, 20031, 400, 20011, 500, 20012, 600),
                sequences("FID <> 2004 AND FID <> 2005"));

        // without batch sizes the groups follow each other
        sql("UPDATE T_MPS_PRODRULESENTRY SET FQTY = 0");
        new MPSSeqNumGeneratorStep().doWork(env, 3);
        // With batch size 0, bill 2006's entries take 100 and 200, bill 2001's take 300 and 400,
        // and G2 and G3 follow.
        assertEquals(seqs(20061, 100, 20062, 200, 20011, 300, 20012, 400, 20021, 500, 20031, 600),
                sequences("FID <> 2004 AND FID <> 2005"));
    }

    @Test
    public void withoutBatchSizesAnUngroupedOrderIsSequencedFirst() throws Exception {
        // M4's material group has no group definition
        sql("UPDATE T_MPS_PRODRULESENTRY SET FQTY = 0",
                "INSERT INTO T_BD_MATERIAL (FID, FNUMBER, FNAME, FGROUPID) VALUES (204, 'M4', '整机D', 101)",
                "INSERT INTO T_MPS_SCHEDULEPLAN (FID, FBILLNO, FWORKCENTRE, FORGID, FMATERIEL, FSCHEDULEQTY, FSHEDULEDATE,"
                        + " FBILLSTATUS, FCANCEL, FLOCK, FGROUP, FSOURCEBILLNO, FCHANGESEQ, FCREATETIME, FSCHEDULEPLAN) VALUES"
                        + " (2006, 'SP-6', 301, 1, 204, 1, '2026-12-21 00:00:00', 'C', FALSE, FALSE, 0, 'SO-106', '',"
                        + " '2026-12-10 08:00:00', 1)",
                "INSERT INTO T_MPS_SCHPLANENTRY (FENTRYID, FID, FSEQ, FSERIALNO, FSEQUENCE) VALUES (20061, 2006, 1, '1', 0)");

        new MPSSeqNumGeneratorStep().doWork(env, 3);

        // The ungrouped single entry takes the first sequence, 100.
        assertEquals(seqs(20061, 100), sequences("FID = 2006"));
    }

    @Test
    public void theLatestChangeSeqOfTheDayOrdersTheGroups() throws Exception {
        sql("UPDATE T_MPS_PRODRULESENTRY SET FQTY = 0",
                "UPDATE T_MPS_SCHEDULEPLAN SET FCHANGESEQ = '401,402', FCREATETIME = '2026-12-11 08:00:00' WHERE FID = 2002",
                "UPDATE T_MPS_SCHEDULEPLAN SET FCHANGESEQ = '402,401', FCREATETIME = '2026-12-12 08:00:00' WHERE FID = 2003");

        new MPSSeqNumGeneratorStep().doWork(env, 3);

        // G2, then G1, then the rest (G3)
        assertEquals(seqs(20021, 100, 20011, 200, 20012, 300, 20031, 400), sequences("FID <= 2003"));
    }

    private static Map<Long, Integer> sequences() throws Exception {
        // The where clause TRUE selects every entry.
        return sequences("TRUE");
    }

    private static Map<Long, Integer> sequences(String where) throws Exception {
        Map<Long, Integer> result = new LinkedHashMap<>();
        // The where text is concatenated into the query, so callers pass plain SQL conditions.
        for (Map<String, Object> row : rows("SELECT FENTRYID, FSEQUENCE FROM T_MPS_SCHPLANENTRY WHERE " + where
                + " ORDER BY FID, FSEQUENCE")) {
            result.put((Long) row.get("FENTRYID"), ((Number) row.get("FSEQUENCE")).intValue());
        }
        return result;
    }

    /**
     * Reads the arguments as alternating id and sequence. An odd count fails with
     * ArrayIndexOutOfBoundsException on the last id.
     */
    private static Map<Long, Integer> seqs(int... idAndSeq) {
        Map<Long, Integer> result = new LinkedHashMap<>();
        for (int i = 0; i < idAndSeq.length; i += 2) {
            result.put((long) idAndSeq[i], idAndSeq[i + 1]);
        }
        return result;
    }

    /**
     * Parses in the default time zone and throws ParseException for any text not in yyyy-MM-dd
     * HH:mm.
     */
    static long millis(String time) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time).getTime();
    }
}
