// Stand-in for the calculation engine: plays the engine for one run. It loads a data folder
// (data.sql fills the tables; args.json holds the run log id and entity, the plan-program arguments
// "planProgram" and the step arguments "preArgs", dates as millis or text), writes the run
// arguments to Redis as the engine does and calls the named steps with doWork(env, 1, 2, ...);
// "report" runs the report calls.
// Settings (system properties): mps.jdbc.url, mps.redis.host, mps.redis.port, mps.user.id.
package kd.mpscmm.msplan.mservice.service.mrp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.mps.calcnode.MPSBranchingCalculate;
import kd.mmc.mps.calcnode.MPSGetBrachingData;
import kd.mmc.mps.calcnode.MPSGetBusinessData;
import kd.mmc.mps.calcnode.MPSGetOrderData;
import kd.mmc.mps.calcnode.MPSInitReduOrder;
import kd.mmc.mps.calcnode.MpsMatchDimension;
import kd.mmc.mps.common.model.MPSPlanProgramModel;
import kd.mmc.mps.common.model.ReduOrderModel;
import kd.mpscmm.msplan.mservice.service.mrp.step.ICalcStep;
import org.apache.commons.lang3.time.DateUtils;
import redis.clients.jedis.Jedis;

public class CalcRunner {

    public static void main(String[] args) throws Exception {
        ExecutionEnv env = start(new File(args[0]));
        int stepIdx = 0;
        for (int i = 1; i < args.length; i++) {
            try {
                String result = "report".equals(args[i]) ? report(env)
                        : ((ICalcStep) Class.forName("kd.mmc.mps.calcnode." + args[i]).newInstance()).doWork(env, ++stepIdx);
                System.out.println(args[i] + ":\n" + result);
            } catch (RuntimeException e) {
                System.out.println(args[i] + " 失败：" + e.getMessage());
            }
        }
    }

    /** Loads the folder's data and writes the run arguments to Redis; returns the run's environment. */
    public static ExecutionEnv start(File folder) throws Exception {
        JSONObject runArgs = JSON.parseObject(new String(Files.readAllBytes(new File(folder, "args.json").toPath()),
                StandardCharsets.UTF_8));
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute("RUNSCRIPT FROM '" + new File(folder, "data.sql").getAbsolutePath().replace("'", "''")
                    + "' CHARSET 'UTF-8'");
        }
        Long ctxId = runArgs.getLong("ctxId");
        JSONArray preArgs = runArgs.getJSONArray("preArgs");
        for (int i = 1; i <= 2; i++) {
            preArgs.set(i, preArgs.getDate(i).getTime());
        }
        try (Jedis jedis = new Jedis(System.getProperty("mps.redis.host", "localhost"),
                Integer.getInteger("mps.redis.port", 6379))) {
            jedis.set("mpscalc-" + ctxId + "mps_scheduleplan_plangrams_args",
                    SerializationUtils.serializeToBase64(new HashMap<>(runArgs.getJSONObject("planProgram"))));
            jedis.set("mpscalc-" + ctxId + "mps_scheduleplan_pre_args", preArgs.toJSONString());
        }
        return new ExecutionEnv(ctxId, runArgs.getString("logEntityNumber"));
    }

    /** The report calls on the plan's order data, as a schedule report makes them. */
    private static String report(ExecutionEnv env) {
        DynamicObject runlog = env.getRunLog();
        DynamicObject plan = BusinessDataServiceHelper.loadSingle(runlog.get("plangram"), runlog.getString("plangramentity"));
        DataSet orders = new MPSGetBusinessData().mpsGetBusinessData(plan);
        Map<Long, Long> groupToWorkcenter = new MPSGetBrachingData().mpsGetBrachingData(plan, orders);
        MPSBranchingCalculate calculate = new MPSBranchingCalculate();
        List<Map<String, Object>> branched = calculate.getDataMessageByReport(groupToWorkcenter, orders.copy(), null, true);
        List<Map<String, Object>> orderList = calculate.getDataMessageByReport(groupToWorkcenter, orders, null, false);

        MPSInitReduOrder initReduOrder = new MPSInitReduOrder();
        DataSet reserved = initReduOrder.getOrderDataset(initReduOrder.getOrderModelId(plan));
        Map<Long, Long> orderToGroup = reserved == null ? new HashMap<>()
                : calculate.getOrderToGroup(calculate.getScheduleOrderList(reserved, new ArrayList<>(), new ArrayList<>()),
                false, new ArrayList<>());
        MPSPlanProgramModel planProgram = new MPSGetOrderData().getPlanProgramModel(env);
        Date begin = planProgram.getCalDate();
        Date end = DateUtils.addDays(begin, planProgram.getExpectation() - 1);
        List<ReduOrderModel> reduOrders = initReduOrder.getInitReduOrderByReport(reserved, begin, end, groupToWorkcenter,
                orderToGroup);
        Map<String, Object> report = new HashMap<>();
        report.put("getDataMessageByReport", branched);
        report.put("getInitReduOrderByReport", reduOrders);
        report.put("getDimensionByReport", new MpsMatchDimension().getDimensionByReport(reduOrders, plan, orderList));
        return JSON.toJSONStringWithDateFormat(report, "yyyy-MM-dd HH:mm:ss", SerializerFeature.PrettyFormat,
                SerializerFeature.MapSortField, SerializerFeature.WriteMapNullValue);
    }
}
