package kd.mmc.mps.common.util;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 批量保存工具。
 */
public final class SaveUtils {

    private SaveUtils() {
    }

    /**
     * 按给定路由批量执行SQL，每行一组参数。
     *
     * @param routeKey 数据库路由
     * @param sql      带参数占位符的SQL
     * @param rows     参数行
     */
    public static void batchSave(String routeKey, String sql, List<Object[]> rows) {
        // Every row is bound to the same SQL on one route. Each array must match the placeholders,
        // in order.
        DB.executeBatch(DBRoute.of(routeKey), sql, rows);
    }
}
