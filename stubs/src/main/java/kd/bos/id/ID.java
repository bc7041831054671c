// Stand-in for the host platform: new ids from a database sequence, unique across runs on one database.
package kd.bos.id;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;

public class ID {

    public static long genLongId() {
        return genLongIds(1)[0];
    }

    public static synchronized long[] genLongIds(int count) {
        long[] ids = new long[count];
        try (Statement statement = DB.getConnection().createStatement()) {
            statement.execute("CREATE SEQUENCE IF NOT EXISTS SEQ_ID START WITH 100000000");
            for (int i = 0; i < count; i++) {
                try (ResultSet rs = statement.executeQuery("SELECT NEXT VALUE FOR SEQ_ID")) {
                    rs.next();
                    ids[i] = rs.getLong(1);
                }
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return ids;
    }
}
