// Stand-in for the host platform: bill numbers from a code rule, "<ENTITY>-000001" on, counted per
// entity in a database table.
package kd.bos.servicehelper.coderule;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class CodeRuleServiceHelper {

    /**
     * dataEntity and orgId are ignored here, while the platform builds numbers from the entity's
     * code rule, which may use the bill's fields and organisation.
     */
    public static synchronized String[] getBatchNumber(String entityName, DynamicObject dataEntity, String orgId,
                                                       int count) {
        String[] numbers = new String[count];
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute("CREATE TABLE IF NOT EXISTS T_CODERULE_COUNTER (FENTITY VARCHAR PRIMARY KEY, FLASTNO BIGINT)");
            long last = 0;
            try (PreparedStatement select = DB.getConnection().prepareStatement(
                    "SELECT FLASTNO FROM T_CODERULE_COUNTER WHERE FENTITY = ?")) {
                select.setString(1, entityName);
                try (ResultSet rs = select.executeQuery()) {
                    if (rs.next()) {
                        last = rs.getLong(1);
                    }
                }
            }
            for (int i = 0; i < count; i++) {
                numbers[i] = String.format("%s-%06d", entityName.toUpperCase(Locale.ENGLISH), last + i + 1);
            }
            try (PreparedStatement merge = DB.getConnection().prepareStatement(
                    "MERGE INTO T_CODERULE_COUNTER (FENTITY, FLASTNO) KEY (FENTITY) VALUES (?, ?)")) {
                merge.setString(1, entityName);
                merge.setLong(2, last + count);
                merge.executeUpdate();
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return numbers;
    }
}
