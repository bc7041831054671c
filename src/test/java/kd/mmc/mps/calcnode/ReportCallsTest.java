/*
 * Tests the report-side calls: branching order rows to groups and work centres, building reserved
 * orders from the plan's order model, and adding up matched quantities per dimension key. The
 * tests share two helpers: plan() loads the plan named by the run log of the loaded example, and
 * reserved() chains the calls that build the reserved orders. Data is either built in memory with
 * Algo or taken from the example database after SQL changes.
 */
package kd.mmc.mps.calcnode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.LongType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.common.model.ReduOrderModel;

public class ReportCallsTest extends StepTestSupport {

    @Test
    public void branchesRowsAndAnExplicitWorkCentreWins() {
        // Every column is a long, so one LongType instance serves all five.
        LongType l = new LongType();
        DataSet data = Algo.create("test").createDataSet(Arrays.asList(
                new Object[]{1001L, 10011L, 201L, 1L, 302L}, // G1 is on 301, the row says 302
                new Object[]{1001L, 10012L, 202L, 1L, null},
                new Object[]{1002L, 10021L, 203L, 1L, null}), // G3 has no work centre
                new RowMeta(new String[]{"sourcebillid", "sourceentryid", "materiel_code", "production_org", "workcenter"},
                        new DataType[]{l, l, l, l, l}));
        // The result maps group id to work centre and is passed on to getDataMessageByReport.
        Map<Long, Long> groupToWorkcenter = new MPSGetBrachingData().mpsGetBrachingData(plan(), data);
        MPSBranchingCalculate calculate = new MPSBranchingCalculate();

        // With true, each row carries workcentre, totalworkcentre and group. With false, order
        // rows come back without workcentre. The first two calls read data.copy() so the last call
        // still sees every row.
        List<Map<String, Object>> rows = calculate.getDataMessageByReport(groupToWorkcenter, data.copy(), null, true);
        // An empty group map makes every row fail with the missing-rule message.
        List<Map<String, Object>> noRules = calculate.getDataMessageByReport(new HashMap<>(), data.copy(), null, true);
        List<Map<String, Object>> orders = calculate.getDataMessageByReport(groupToWorkcenter, data, null, false);

        assertEquals(3, rows.size());
        // The row's own work centre 302 is kept over G1's 301.
        assertBranch(rows.get(0), 302L, 300L, 401L);
        // In the output, sourcebillid holds the entry id and the bill id moves to
        // sourcebillid_old.
        assertEquals(10011L, rows.get(0).get("sourcebillid"));
        assertEquals(1001L, rows.get(0).get("sourcebillid_old"));
        assertBranch(rows.get(1), 302L, 300L, 402L);
        // G3 has no work centre, so both work centre fields are null and the row carries an
        // exception message.
        assertBranch(rows.get(2), null, null, 403L);
        assertEquals("不存在分组或者工作中心，分线失败。", rows.get(2).get("exception"));
        assertEquals("找不到分线规则。", noRules.get(0).get("exception"));
        assertEquals(3, orders.size());
        assertEquals(10012L, orders.get(1).get("sourcebillid"));
        assertFalse(orders.get(1).containsKey("workcentre"));
    }

    @Test
    public void reservedOrdersAreTheRowsWithAPlanDate() throws Exception {
        // Gives 10012 a plan date and a plan quantity of 15 so that it counts as reserved.
        sql("UPDATE T_SM_SALORDERENTRY SET FPLANDATE = '2026-12-14 08:30:00', FPLANQTY = 15 WHERE FENTRYID = 10012");

        List<ReduOrderModel> reserved = reserved(plan());

        // 10011, 10021 and 10022 have no plan date
        assertEquals(2, reserved.size());
        ReduOrderModel first = reserved.get(0);
        assertEquals(10012L, (long) first.getOrderId());
        assertEquals(0, new BigDecimal("15").compareTo(first.getOrderNum()));
        assertEquals(Timestamp.valueOf("2026-12-14 08:30:00").getTime(), first.getDate().getTime());
        assertEquals("SO-001", first.getOrderMessge().get("plan_order_billno"));
        ReduOrderModel second = reserved.get(1);
        assertEquals(10031L, (long) second.getOrderId());
        assertEquals(302L, (long) second.getWorkCenterId());
        assertEquals(0, new BigDecimal("20").compareTo(second.getOrderNum()));
        // 10031's date is 2026-12-16 00:00, the same instant as the end of the window that
        // reserved() passes.
        assertEquals(Timestamp.valueOf("2026-12-16 00:00:00").getTime(), second.getDate().getTime());
    }

    @Test
    public void aReservedOrderWithoutAWorkCentreTakesItsGroupsOne() throws Exception {
        // the reserved-order model without its work centre column
        sql("DELETE FROM T_MSPLAN_DATAMODELENTRY WHERE FENTRYID = 9039");

        List<ReduOrderModel> reserved = reserved(plan());

        // SO-003's line, of G2 by its entry id, on G2's work centre
        assertEquals(10031L, (long) reserved.get(0).getOrderId());
        // With no column, the work centre comes from the order's group through orderToGroup and
        // then groupToWorkcenter, which is G2 and then 302.
        assertEquals(302L, (long) reserved.get(0).getWorkCenterId());
    }

    @Test
    public void matchedQuantitiesAddUpPerKey() throws Exception {
        // Both 10011 and 10012 get plan dates, so each is reserved with its own quantity.
        sql("UPDATE T_SM_SALORDERENTRY SET FPLANDATE = '2026-12-14 00:00:00', FPLANQTY = 15 WHERE FENTRYID = 10012",
                "UPDATE T_SM_SALORDERENTRY SET FPLANDATE = '2026-12-14 00:00:00', FPLANQTY = 5 WHERE FENTRYID = 10011");
        DynamicObject plan = plan();
        DataSet orders = new MPSGetBusinessData().mpsGetBusinessData(plan);
        Map<Long, Long> groupToWorkcenter = new MPSGetBrachingData().mpsGetBrachingData(plan, orders);
        List<Map<String, Object>> orderList = new MPSBranchingCalculate()
                .getDataMessageByReport(groupToWorkcenter, orders, null, false);

        // Each key joins the dimension values with commas.
        Map<String, BigDecimal> matched = new MpsMatchDimension().getDimensionByReport(reserved(plan), plan, orderList);

        // key: materiel_code, configure, billentry.qty (of the type-2 condition; not carried, so 0),
        // production_org, in the order of the field set
        assertEquals(2, matched.size());
        // reserved 15 (10012) + 20 (10031), matched by the orders 10012 and 10031
        assertEquals(0, new BigDecimal("70").compareTo(matched.get("202,0,0,1")));
        // 10011's reserved 5 stands alone under material 201 with configure 251.
        assertEquals(0, new BigDecimal("5").compareTo(matched.get("201,251,0,1")));
    }

    /** The reserved orders as CalcRunner.report makes them. */
    private static List<ReduOrderModel> reserved(DynamicObject plan) {
        // The order model id comes from the plan, groups come from the plan's business data, and
        // the order-to-group map is built from the schedule order list with empty lists and false.
        // The reserved window runs from the 14th to the 16th.
        MPSBranchingCalculate calculate = new MPSBranchingCalculate();
        MPSInitReduOrder init = new MPSInitReduOrder();
        DataSet data = init.getOrderDataset(init.getOrderModelId(plan));
        Map<Long, Long> groupToWorkcenter = new MPSGetBrachingData()
                .mpsGetBrachingData(plan, new MPSGetBusinessData().mpsGetBusinessData(plan));
        Map<Long, Long> orderToGroup = calculate.getOrderToGroup(
                calculate.getScheduleOrderList(data, new ArrayList<>(), new ArrayList<>()), false, new ArrayList<>());
        return init.getInitReduOrderByReport(data, Timestamp.valueOf("2026-12-14 00:00:00"),
                Timestamp.valueOf("2026-12-16 00:00:00"), groupToWorkcenter, orderToGroup);
    }

    /**
     * The run log's plangram value is the id and plangramentity is the entity name to load.
     */
    private DynamicObject plan() {
        DynamicObject runlog = env.getRunLog();
        return BusinessDataServiceHelper.loadSingle(runlog.get("plangram"), runlog.getString("plangramentity"));
    }

    /**
     * A null expected value passes when the key is missing or holds null.
     */
    private static void assertBranch(Map<String, Object> row, Long workCentre, Long line, Long group) {
        assertEquals(workCentre, row.get("workcentre"));
        assertEquals(line, row.get("totalworkcentre"));
        assertEquals(group, row.get("group"));
    }
}
