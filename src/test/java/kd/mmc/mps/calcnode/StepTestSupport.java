package kd.mmc.mps.calcnode;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;

import kd.bos.db.DB;
import kd.mmc.mps.common.util.MPSScheduleUtils;
import kd.mpscmm.msplan.mservice.service.mrp.CalcRunner;
import kd.mpscmm.msplan.mservice.service.mrp.ExecutionEnv;

/**
 * Loads the example folder (data and run arguments of run log 5001) into an emptied database
 * before each test, as the engine stand-in does; tests change it with SQL.
 */
public abstract class StepTestSupport {

    protected ExecutionEnv env;

    @Before
    public void loadExample() throws Exception {
        List<String> tables = new ArrayList<>();
        for (Map<String, Object> row : rows("SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'")) {
            tables.add((String) row.get("TABLE_NAME"));
        }
        for (String table : tables) {
            sql("TRUNCATE TABLE " + table);
        }
        // Must follow the truncation; it reloads run log 5001's data and arguments.
        env = CalcRunner.start(new File("example"));
    }

    protected static void sql(String... statements) throws SQLException {
        try (Statement statement = DB.getConnection().createStatement()) {
            for (String s : statements) {
                statement.execute(s);
            }
        }
    }

    /** The rows of a query, each a map of upper-case column name to value. */
    protected static List<Map<String, Object>> rows(String query) throws SQLException {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (Statement statement = DB.getConnection().createStatement(); ResultSet rs = statement.executeQuery(query)) {
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                // Labels rather than names, so column aliases in a query become the keys.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    /** The first column of the first row of a query. */
    protected static Object value(String query) throws SQLException {
        // Throws on an empty result. The row map keeps column order, so this is the first column.
        return rows(query).get(0).values().iterator().next();
    }

    /** Replaces one of the run's Redis arguments ("mps_scheduleplan_pre_args" or "..._plangrams_args"). */
    protected void setArgs(String name, String value) {
        // The key is "mpscalc-", then the context id, then name, with no separator.
        MPSScheduleUtils.getJedis().set("mpscalc-" + env.getCtxId() + name, value);
    }
}
