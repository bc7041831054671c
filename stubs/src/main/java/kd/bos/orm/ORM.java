// Stand-in for the host platform: the object-relational mapping over the H2 database of kd.bos.db.DB.
// Select lists, filters and orders name properties by path ("entryentity.sequence", "workcenter.id");
// whole objects are loaded with their entries and with their basedata as the referenced objects.
package kd.bos.orm;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.algo.datatype.LongType;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /** Rows of the selected properties; columns are named as selected ("a as b" names it b). */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                String orderBys) {
        Query query = new Query(EntityMetadataCache.getDataEntityType(entityName));
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        List<DynamicProperty> properties = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            item = item.trim();
            if (item.isEmpty()) {
                continue;
            }
            String[] exprAndAlias = item.split("(?i)\\s+as\\s+");
            Column column = query.column(exprAndAlias[0]);
            names.add(exprAndAlias[exprAndAlias.length - 1]);
            columns.add(column.sql);
            properties.add(column.property);
        }
        String sql = "SELECT " + String.join(", ", columns) + query.fromWhere(filters) + query.orderBy(orderBys);
        List<Object[]> rows = new ArrayList<>();
        for (Object[] row : select(sql, query.params)) {
            for (int i = 0; i < row.length; i++) {
                row[i] = readValue(properties.get(i), row[i]);
            }
            rows.add(row);
        }
        DataType[] types = new DataType[properties.size()];
        for (int i = 0; i < types.length; i++) {
            Class<?> javaType = properties.get(i).getPropertyType();
            types[i] = javaType == Long.class ? new LongType() : javaType == Date.class ? new DateType() : new DataType(javaType);
        }
        return Algo.create(algoKey).createDataSet(rows, new RowMeta(names.toArray(new String[0]), types));
    }

    /** The first whole object that the filters match, or null. */
    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        // selectFields is never read in this stub, so the object comes back with every property,
        // unlike the platform, which fills only the selected fields.
        List<DynamicObject> objects = load(entityName, filters);
        return objects.isEmpty() ? null : objects.get(0);
    }

    /** A new object of an entity ("entity") or of a row of one of its entries ("entity.entry"). */
    public DynamicObject newDynamicObject(String entityName) {
        int dot = entityName.indexOf('.');
        if (dot < 0) {
            return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName.substring(0, dot));
        IDataEntityProperty entry = type.findProperty(entityName.substring(dot + 1));
        if (!(entry instanceof EntryProp)) {
            throw new KDBizException("分录不存在：" + entityName);
        }
        return new DynamicObject(((EntryProp) entry).getItemType());
    }

    /** Whole objects that the filters match, by ascending id. */
    public List<DynamicObject> load(String entityName, QFilter[] filters) {
        Query query = new Query(EntityMetadataCache.getDataEntityType(entityName));
        String sql = "SELECT DISTINCT t0.FID" + query.fromWhere(filters) + " ORDER BY t0.FID";
        List<Object> ids = new ArrayList<>();
        for (Object[] row : select(sql, query.params)) {
            ids.add(row[0]);
        }
        return load(entityName, ids);
    }

    /** Whole objects with these ids, by ascending id; ids without a row are left out. */
    public List<DynamicObject> load(String entityName, Collection<?> pks) {
        return load(EntityMetadataCache.getDataEntityType(entityName), pks, 0);
    }

    /** Inserts new objects and updates existing ones; their entries replace the stored ones. */
    public void save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            DynamicObjectType type = object.getDynamicObjectType();
            long pk = object.getLong("id");
            if (pk == 0) {
                pk = ID.genLongId();
                object.set("id", pk);
            }
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            writeValues(object, columns, values);
            boolean exists = !select("SELECT FID FROM " + type.getTableName() + " WHERE FID = ?",
                    Collections.singletonList(pk)).isEmpty();
            if (exists) {
                values.add(pk);
                execute("UPDATE " + type.getTableName() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE FID = ?",
                        values);
            } else {
                insert(type, columns, values, null, pk);
            }
            for (IDataEntityProperty property : type.getProperties()) {
                if (property instanceof EntryProp) {
                    DynamicObjectType itemType = ((EntryProp) property).getItemType();
                    deleteRows(itemType, Collections.singletonList(pk));
                    insertRows(object.getDynamicObjectCollection(property.getName()), itemType, pk);
                }
            }
        }
    }

    /** Deletes the objects that the filters match, with their entries; returns how many. */
    public int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        Query query = new Query(type);
        List<Object> ids = new ArrayList<>();
        for (Object[] row : select("SELECT DISTINCT t0.FID" + query.fromWhere(filters), query.params)) {
            ids.add(row[0]);
        }
        deleteChildren(type, ids);
        if (!ids.isEmpty()) {
            execute("DELETE FROM " + type.getTableName() + " WHERE FID IN (" + marks(ids.size()) + ")", ids);
        }
        return ids.size();
    }

    private List<DynamicObject> load(DynamicObjectType type, Collection<?> pks, int depth) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(DynamicProperty.toBigDecimal(pk).longValue());
        }
        List<DynamicObject> objects = new ArrayList<>();
        if (ids.isEmpty()) {
            return objects;
        }
        String sql = "SELECT " + String.join(", ", columnsOf(type)) + " FROM " + type.getTableName() + " WHERE "
                + type.getPkColumn() + " IN (" + marks(ids.size()) + ") ORDER BY " + type.getPkColumn();
        for (Object[] row : select(sql, ids)) {
            objects.add(readObject(type, row));
        }
        loadRows(type, objects);
        if (depth == 0) {
            loadReferences(type, objects);
        }
        return objects;
    }

    /** Fills the entries of the objects, level by level. */
    private void loadRows(DynamicObjectType type, List<DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        Map<Object, DynamicObject> ownerById = new HashMap<>();
        for (DynamicObject owner : owners) {
            ownerById.put(owner.getPkValue(), owner);
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            DynamicObjectType itemType = ((EntryProp) property).getItemType();
            List<String> columns = columnsOf(itemType);
            columns.add(itemType.getParentColumn());
            String order = itemType.getProperty("seq") != null ? "FSEQ, " : "";
            List<Object> ownerIds = new ArrayList<>(ownerById.keySet());
            String sql = "SELECT " + String.join(", ", columns) + " FROM " + itemType.getTableName() + " WHERE "
                    + itemType.getParentColumn() + " IN (" + marks(ownerIds.size()) + ") ORDER BY " + order
                    + itemType.getPkColumn();
            List<DynamicObject> rows = new ArrayList<>();
            for (Object[] values : select(sql, ownerIds)) {
                DynamicObject row = readObject(itemType, values);
                DynamicObject owner = ownerById.get(values[values.length - 1]);
                row.setParent(owner);
                owner.getDynamicObjectCollection(property.getName()).add(row);
                rows.add(row);
            }
            loadRows(itemType, rows);
        }
    }

    /** Replaces the basedata values (objects holding only an id) by the loaded referenced objects. */
    private void loadReferences(DynamicObjectType type, List<DynamicObject> objects) {
        Map<String, List<Object[]>> refsByEntity = new LinkedHashMap<>();
        collectReferences(type, objects, refsByEntity);
        for (Map.Entry<String, List<Object[]>> entry : refsByEntity.entrySet()) {
            List<Object> ids = new ArrayList<>();
            for (Object[] ref : entry.getValue()) {
                ids.add(((DynamicObject) ref[2]).getPkValue());
            }
            Map<Object, DynamicObject> loaded = new HashMap<>();
            for (DynamicObject object : load(EntityMetadataCache.getDataEntityType(entry.getKey()), ids, 1)) {
                loaded.put(object.getPkValue(), object);
            }
            for (Object[] ref : entry.getValue()) {
                DynamicObject found = loaded.get(((DynamicObject) ref[2]).getPkValue());
                if (found != null) {
                    ((DynamicObject) ref[0]).set((String) ref[1], found);
                }
            }
        }
    }

    /** Collects {owner, property name, reference} by referenced entity, entries included. */
    private void collectReferences(DynamicObjectType type, List<DynamicObject> objects,
                                   Map<String, List<Object[]>> refsByEntity) {
        for (IDataEntityProperty property : type.getProperties()) {
            for (DynamicObject object : objects) {
                if (property instanceof EntryProp) {
                    collectReferences(((EntryProp) property).getItemType(),
                            object.getDynamicObjectCollection(property.getName()), refsByEntity);
                } else if (property instanceof BasedataProp && object.get(property.getName()) != null) {
                    refsByEntity.computeIfAbsent(((BasedataProp) property).getBaseEntityId(), k -> new ArrayList<>())
                            .add(new Object[]{object, property.getName(), object.get(property.getName())});
                }
            }
        }
    }

    private DynamicObject readObject(DynamicObjectType type, Object[] values) {
        DynamicObject object = new DynamicObject(type);
        int i = 0;
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                object.set(property.getName(), readValue((DynamicProperty) property, values[i++]));
            }
        }
        return object;
    }

    private Object readValue(DynamicProperty property, Object value) {
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        Class<?> type = property.getPropertyType();
        if (value instanceof Number && type != BigDecimal.class) {
            return type == Integer.class ? (Object) ((Number) value).intValue() : (Object) ((Number) value).longValue();
        }
        return value;
    }

    private void deleteRows(DynamicObjectType itemType, List<Object> parentIds) {
        List<Object> ids = new ArrayList<>();
        String sql = "SELECT " + itemType.getPkColumn() + " FROM " + itemType.getTableName() + " WHERE "
                + itemType.getParentColumn() + " IN (" + marks(parentIds.size()) + ")";
        for (Object[] row : select(sql, parentIds)) {
            ids.add(row[0]);
        }
        deleteChildren(itemType, ids);
        execute("DELETE FROM " + itemType.getTableName() + " WHERE " + itemType.getParentColumn() + " IN ("
                + marks(parentIds.size()) + ")", parentIds);
    }

    private void deleteChildren(DynamicObjectType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                deleteRows(((EntryProp) property).getItemType(), ids);
            }
        }
    }

    private void insertRows(List<DynamicObject> rows, DynamicObjectType itemType, long parentId) {
        int seq = 0;
        for (DynamicObject row : rows) {
            long pk = row.getLong("id");
            if (pk == 0) {
                pk = ID.genLongId();
                row.set("id", pk);
            }
            if (itemType.getProperty("seq") != null) {
                row.set("seq", ++seq);
            }
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            writeValues(row, columns, values);
            insert(itemType, columns, values, parentId, pk);
            for (IDataEntityProperty property : itemType.getProperties()) {
                if (property instanceof EntryProp) {
                    insertRows(row.getDynamicObjectCollection(property.getName()), ((EntryProp) property).getItemType(), pk);
                }
            }
        }
    }

    private void insert(DynamicObjectType type, List<String> columns, List<Object> values, Long parentId, long pk) {
        List<String> allColumns = new ArrayList<>(columns);
        List<Object> allValues = new ArrayList<>(values);
        allColumns.add(type.getPkColumn());
        allValues.add(pk);
        if (parentId != null) {
            allColumns.add(type.getParentColumn());
            allValues.add(parentId);
        }
        execute("INSERT INTO " + type.getTableName() + " (" + String.join(", ", allColumns) + ") VALUES ("
                + marks(allValues.size()) + ")", allValues);
    }

    /** The columns and values of an object's simple properties, its id left out. */
    private void writeValues(DynamicObject object, List<String> columns, List<Object> values) {
        DynamicObjectType type = object.getDynamicObjectType();
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp || property.getAlias().equals(type.getPkColumn())) {
                continue;
            }
            Object value = object.get(property.getName());
            if (property instanceof BasedataProp) {
                value = value == null ? 0L : ((DynamicObject) value).getPkValue();
            }
            columns.add(property.getAlias());
            values.add(value);
        }
    }

    /** All columns of a type's simple properties, in property order. */
    private static List<String> columnsOf(DynamicObjectType type) {
        List<String> columns = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            if (!(property instanceof EntryProp)) {
                columns.add(property.getAlias());
            }
        }
        return columns;
    }

    private static String marks(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    private static List<Object[]> select(String sql, List<Object> params) {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement statement = DB.getConnection().prepareStatement(sql)) {
            DB.bind(statement, params.toArray());
            try (ResultSet rs = statement.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] row = new Object[count];
                    for (int i = 0; i < count; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
        return rows;
    }

    private static void execute(String sql, List<Object> params) {
        try (PreparedStatement statement = DB.getConnection().prepareStatement(sql)) {
            DB.bind(statement, params.toArray());
            statement.executeUpdate();
        } catch (SQLException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static class Column {
        final String sql;
        final DynamicProperty property;

        Column(String sql, DynamicProperty property) {
            this.sql = sql;
            this.property = property;
        }
    }

    /** The FROM clause of a query on an entity, with a LEFT JOIN for each entry or basedata on a used path. */
    private static class Query {
        private final MainEntityType type;
        private final StringBuilder from;
        private final Map<String, String> aliases = new HashMap<>();
        private final List<Object> params = new ArrayList<>();

        Query(MainEntityType type) {
            this.type = type;
            this.from = new StringBuilder(" FROM ").append(type.getTableName()).append(" t0");
        }

        Column column(String path) {
            String[] names = path.trim().split("\\.");
            DynamicObjectType current = type;
            String alias = "t0";
            String prefix = "";
            for (int i = 0; i < names.length; i++) {
                DynamicProperty property = current.getProperty(names[i]);
                if (property == null && current == type) {
                    property = (DynamicProperty) type.findProperty(names[i]);
                    if (property instanceof EntryProp) {
                        // an entry named without its owning entries joins them all
                        List<DynamicProperty> chain = new ArrayList<>();
                        for (DynamicObjectType owner = ((EntryProp) property).getItemType().getParent(); owner != type;
                             owner = owner.getParent()) {
                            chain.add(0, (DynamicProperty) owner.getParent().getProperty(owner.getName()));
                        }
                        for (DynamicProperty entry : chain) {
                            prefix += entry.getName() + ".";
                            current = ((EntryProp) entry).getItemType();
                            alias = join(prefix, current, current.getParentColumn(), alias + "." + current.getParent().getPkColumn());
                        }
                    } else {
                        property = null;
                    }
                }
                if (property == null) {
                    throw new KDBizException("实体" + type.getName() + "没有属性：" + path);
                }
                boolean last = i == names.length - 1;
                if (property instanceof EntryProp) {
                    prefix += names[i] + ".";
                    current = ((EntryProp) property).getItemType();
                    alias = join(prefix, current, current.getParentColumn(), alias + "." + current.getParent().getPkColumn());
                    if (last) {
                        return new Column(alias + "." + current.getPkColumn(), current.getProperty("id"));
                    }
                } else if (property instanceof BasedataProp && !last && !(i == names.length - 2 && "id".equals(names[i + 1]))) {
                    prefix += names[i] + ".";
                    String refColumn = alias + "." + property.getAlias();
                    current = EntityMetadataCache.getDataEntityType(((BasedataProp) property).getBaseEntityId());
                    alias = join(prefix, current, "FID", refColumn);
                } else {
                    return new Column(alias + "." + property.getAlias(), property);
                }
            }
            throw new KDBizException("实体" + type.getName() + "没有属性：" + path);
        }

        private String join(String prefix, DynamicObjectType joined, String joinedColumn, String onColumn) {
            String alias = aliases.get(prefix);
            if (alias == null) {
                alias = "t" + (aliases.size() + 1);
                aliases.put(prefix, alias);
                from.append(" LEFT JOIN ").append(joined.getTableName()).append(' ').append(alias).append(" ON ")
                        .append(alias).append('.').append(joinedColumn).append(" = ").append(onColumn);
            }
            return alias;
        }

        /** The FROM and WHERE clauses; call after the columns are resolved, as filters may add joins. */
        String fromWhere(QFilter[] filters) {
            List<String> conditions = new ArrayList<>();
            if (filters != null) {
                for (QFilter filter : filters) {
                    if (filter != null) {
                        conditions.add(condition(filter));
                    }
                }
            }
            return from + (conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions));
        }

        String orderBy(String orderBys) {
            List<String> items = new ArrayList<>();
            if (orderBys != null) {
                for (String item : orderBys.split(",")) {
                    String[] words = item.trim().split("\\s+");
                    if (!words[0].isEmpty()) {
                        items.add(column(words[0]).sql + (words.length > 1 ? " " + words[1] : ""));
                    }
                }
            }
            return items.isEmpty() ? "" : " ORDER BY " + String.join(", ", items);
        }

        private String condition(QFilter filter) {
            Column column = column(filter.getProperty());
            String cp = filter.getCP().trim().toLowerCase(Locale.ENGLISH);
            Object value = filter.getValue();
            String sql;
            if ("in".equals(cp) || "not in".equals(cp)) {
                List<Object> values = new ArrayList<>();
                if (value instanceof Collection) {
                    values.addAll((Collection<?>) value);
                } else if (value instanceof Object[]) {
                    values.addAll(Arrays.asList((Object[]) value));
                } else {
                    values.add(value);
                }
                for (Object item : values) {
                    params.add(paramValue(column.property, item));
                }
                sql = values.isEmpty() ? ("in".equals(cp) ? "1 = 0" : "1 = 1")
                        : column.sql + " " + cp.toUpperCase(Locale.ENGLISH) + " (" + marks(values.size()) + ")";
            } else if (value == null && ("=".equals(cp) || "!=".equals(cp) || "<>".equals(cp))) {
                sql = column.sql + ("=".equals(cp) ? " IS NULL" : " IS NOT NULL");
            } else {
                params.add("like".equals(cp) ? value.toString() : paramValue(column.property, value));
                sql = column.sql + " " + ("!=".equals(cp) ? "<>" : cp.toUpperCase(Locale.ENGLISH)) + " ?";
            }
            for (Object[] nest : filter.getNests()) {
                sql = "(" + sql + " " + nest[0] + " " + condition((QFilter) nest[1]) + ")";
            }
            return sql;
        }

        private static Object paramValue(DynamicProperty property, Object value) {
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            if (value == null) {
                return null;
            }
            Class<?> type = property.getPropertyType();
            return type == Date.class ? value : property instanceof BasedataProp
                    ? (Object) DynamicProperty.toBigDecimal(value).longValue() : property.convert(value);
        }
    }
}
