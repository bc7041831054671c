// Stand-in for the host platform: the database, an H2 database whose JDBC URL is the system
// property mps.jdbc.url (default: in memory). The tables of all entities in the metadata are
// created on first use when they do not exist yet.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;

public class DB {

    private static Connection connection;

    /**
     * This stub ignores the route, and every statement runs on the one H2 connection; the platform
     * chooses the database by the route.
     */
    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> params) {
        try (PreparedStatement statement = getConnection().prepareStatement(sql)) {
            for (Object[] row : params) {
                bind(statement, row);
                statement.addBatch();
            }
            return statement.executeBatch();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static synchronized Connection getConnection() {
        if (connection == null) {
            String url = System.getProperty("mps.jdbc.url", "jdbc:h2:mem:mps;DB_CLOSE_DELAY=-1");
            try {
                Connection opened = DriverManager.getConnection(url, "sa", "");
                try (Statement statement = opened.createStatement()) {
                    for (String ddl : tableDdl()) {
                        statement.execute(ddl);
                    }
                }
                connection = opened;
            } catch (SQLException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        return connection;
    }

    /** Binds JDBC parameters; dates go as timestamps, characters as text. */
    public static void bind(PreparedStatement statement, Object[] values) throws SQLException {
        for (int i = 0; i < values.length; i++) {
            Object value = values[i];
            if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            } else if (value instanceof Character) {
                value = value.toString();
            }
            statement.setObject(i + 1, value);
        }
    }

    private static List<String> tableDdl() {
        List<String> ddl = new ArrayList<>();
        for (MainEntityType type : EntityMetadataCache.getAllTypes()) {
            addTable(type, ddl);
        }
        return ddl;
    }

    private static void addTable(DynamicObjectType type, List<String> ddl) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(type.getTableName()).append(" (")
                .append(type.getPkColumn()).append(" BIGINT PRIMARY KEY");
        if (type.getParentColumn() != null) {
            sql.append(", ").append(type.getParentColumn()).append(" BIGINT");
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                addTable(((EntryProp) property).getItemType(), ddl);
            } else if (!property.getAlias().equals(type.getPkColumn())) {
                sql.append(", ").append(property.getAlias()).append(' ').append(((DynamicProperty) property).getDbType());
            }
        }
        ddl.add(sql.append(')').toString());
    }
}
