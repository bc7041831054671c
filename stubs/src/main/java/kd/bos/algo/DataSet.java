// Stand-in for the host platform: in-memory DataSet (kd.bos.algo), only the members this module calls.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rows held in memory, read once through a cursor. copy(), isEmpty(), hasNext(), getRowMeta()
 * and the derived sets (filter, select, orderBy, join, ...) do not move the cursor; they all see
 * the rows not yet handed out by next().
 */
public class DataSet implements Iterable<Row>, AutoCloseable {

    private static final Pattern ALIAS = Pattern.compile("(?i)^\\s*(.+?)\\s+as\\s+(\\S+)\\s*$");

    private final RowMeta meta;
    private final List<Object[]> rows;
    private int position;

    DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public boolean hasNext() {
        return position < rows.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException("DataSet has no more rows");
        }
        return new Row(meta, rows.get(position++));
    }

    /** Iterates with the same cursor as hasNext()/next(). */
    @Override
    public Iterator<Row> iterator() {
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            @Override
            public Row next() {
                return DataSet.this.next();
            }
        };
    }

    /** Skips the remaining rows. */
    @Override
    public void close() {
        position = rows.size();
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    public DataSet copy() {
        return new DataSet(meta, remainingRows());
    }

    public DataSet filter(String expr) {
        return filter(expr, null);
    }

    /** Keeps the rows for which expr holds; names starting with '_' that are not columns are looked up in params. */
    public DataSet filter(String expr, Map<String, Object> params) {
        Predicate<Object[]> condition = new Parser(expr, meta, params).condition();
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] row : remainingRows()) {
            if (condition.test(row)) {
                out.add(row);
            }
        }
        return new DataSet(meta, out);
    }

    /** Items are column names or "expr as alias" (expr: column, number, quoted string or null). */
    public DataSet select(String[] fields) {
        String[] names = new String[fields.length];
        Operand[] operands = new Operand[fields.length];
        for (int i = 0; i < fields.length; i++) {
            Matcher m = ALIAS.matcher(fields[i]);
            String expr = m.matches() ? m.group(1) : fields[i];
            names[i] = m.matches() ? m.group(2) : fields[i].trim();
            operands[i] = operand(expr);
        }
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < fields.length; i++) {
            types[i] = operands[i].type(meta);
        }
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] row : remainingRows()) {
            Object[] values = new Object[operands.length];
            for (int i = 0; i < operands.length; i++) {
                values[i] = operands[i].eval(row);
            }
            out.add(values);
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    /** Appends column alias holding expr per row: a column's value, or a number, quoted string or null. */
    public DataSet addField(String expr, String alias) {
        Operand operand = operand(expr);
        return appendColumn(alias, operand.type(meta), operand);
    }

    public DataSet addNullField(String name) {
        return appendColumn(name, new DataType(Object.class), Operand.constant(null, true));
    }

    /** UNION ALL by column position; the result keeps this set's RowMeta. */
    public DataSet union(DataSet other) {
        if (other.meta.size() != meta.size()) {
            throw new IllegalArgumentException("union needs the same number of columns: " + meta.size()
                    + " vs " + other.meta.size());
        }
        List<Object[]> out = remainingRows();
        out.addAll(other.remainingRows());
        return new DataSet(meta, out);
    }

    /** Items "name", "name asc" or "name desc"; stable; nulls first when ascending, last when descending. */
    public DataSet orderBy(String[] order) {
        List<Object[]> out = remainingRows();
        Collections.sort(out, comparator(order));
        return new DataSet(meta, out);
    }

    public DataSet topBy(int n, String[] order) {
        List<Object[]> sorted = orderBy(order).rows;
        return new DataSet(meta, new ArrayList<Object[]>(sorted.subList(0, Math.min(Math.max(n, 0), sorted.size()))));
    }

    /** One set per distinct value combination, in order of first appearance; null equals null here. */
    public DataSet[] splitByGroup(String[] fields) {
        int[] columns = indexes(meta, fields);
        List<Object[]> keys = new ArrayList<Object[]>();
        List<List<Object[]>> groups = new ArrayList<List<Object[]>>();
        for (Object[] row : remainingRows()) {
            Object[] key = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                key[i] = row[columns[i]];
            }
            int g = 0;
            while (g < keys.size() && !sameKey(keys.get(g), key)) {
                g++;
            }
            if (g == keys.size()) {
                keys.add(key);
                groups.add(new ArrayList<Object[]>());
            }
            groups.get(g).add(row);
        }
        DataSet[] result = new DataSet[groups.size()];
        for (int g = 0; g < result.length; g++) {
            result[g] = new DataSet(meta, groups.get(g));
        }
        return result;
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    /** Copy of the rows not yet handed out. */
    List<Object[]> remainingRows() {
        return new ArrayList<Object[]>(rows.subList(position, rows.size()));
    }

    /**
     * Orders two non-null values: numbers (and numeric strings against numbers) numerically,
     * dates by getTime(), booleans by value, anything else by toString().
     */
    static int compareValues(Object a, Object b) {
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = Row.toDecimal(a);
            BigDecimal y = Row.toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return Long.compare(((Date) a).getTime(), ((Date) b).getTime());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return ((Boolean) a).compareTo((Boolean) b);
        }
        return a.toString().compareTo(b.toString());
    }

    static int[] indexes(RowMeta meta, String[] names) {
        int[] result = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            result[i] = meta.indexOfRequired(names[i].trim());
        }
        return result;
    }

    private DataSet appendColumn(String name, DataType type, Operand operand) {
        String[] names = Arrays.copyOf(meta.getFieldNames(), meta.size() + 1);
        names[meta.size()] = name;
        DataType[] types = new DataType[meta.size() + 1];
        Field[] fields = meta.getFields();
        for (int i = 0; i < fields.length; i++) {
            types[i] = fields[i].getDataType();
        }
        types[meta.size()] = type;
        List<Object[]> out = new ArrayList<Object[]>();
        for (Object[] row : remainingRows()) {
            Object[] values = Arrays.copyOf(row, row.length + 1);
            values[row.length] = operand.eval(row);
            out.add(values);
        }
        return new DataSet(new RowMeta(names, types), out);
    }

    /** A column when expr names one, otherwise a literal parsed from expr. */
    private Operand operand(String expr) {
        int column = meta.indexOf(expr.trim());
        return column >= 0 ? Operand.column(column) : new Parser(expr, meta, null).operandOnly();
    }

    private Comparator<Object[]> comparator(String[] order) {
        Comparator<Object[]> result = null;
        for (String item : order) {
            String[] parts = item.trim().split("\\s+");
            boolean desc = parts.length == 2 && parts[1].equalsIgnoreCase("desc");
            if (parts.length > 2 || (parts.length == 2 && !desc && !parts[1].equalsIgnoreCase("asc"))) {
                throw new IllegalArgumentException("Bad order item: '" + item + "'");
            }
            final int column = meta.indexOfRequired(parts[0]);
            Comparator<Object[]> c = new Comparator<Object[]>() {
                @Override
                public int compare(Object[] r1, Object[] r2) {
                    Object a = r1[column];
                    Object b = r2[column];
                    if (a == null || b == null) {
                        return a == null ? (b == null ? 0 : -1) : 1;
                    }
                    return compareValues(a, b);
                }
            };
            c = desc ? c.reversed() : c;
            result = result == null ? c : result.thenComparing(c);
        }
        return result == null ? (r1, r2) -> 0 : result;
    }

    private static boolean sameKey(Object[] k1, Object[] k2) {
        for (int i = 0; i < k1.length; i++) {
            if (k1[i] == null || k2[i] == null ? k1[i] != k2[i] : compareValues(k1[i], k2[i]) != 0) {
                return false;
            }
        }
        return true;
    }

    /** A value in an expression: a column, or a constant (literal or parameter). */
    private static final class Operand {
        final int column;
        final Object constant;
        final boolean nullLiteral;

        private Operand(int column, Object constant, boolean nullLiteral) {
            this.column = column;
            this.constant = constant;
            this.nullLiteral = nullLiteral;
        }

        static Operand column(int column) {
            return new Operand(column, null, false);
        }

        static Operand constant(Object value, boolean nullLiteral) {
            return new Operand(-1, value, nullLiteral);
        }

        Object eval(Object[] row) {
            return column >= 0 ? row[column] : constant;
        }

        DataType type(RowMeta meta) {
            if (column >= 0) {
                return meta.getFields()[column].getDataType();
            }
            return new DataType(constant == null ? Object.class : constant.getClass());
        }
    }

    /**
     * Parses "a = 1 and (b != null or c <> 'x')": comparisons =, !=, <>, >, >=, <, <= between
     * operands, joined by and/or (and binds tighter), with parentheses. A comparison with the
     * literal null tests for null; any other comparison involving a null value is false.
     */
    private static final class Parser {
        private static final Pattern TOKEN = Pattern.compile(
                "\\s*(?:('(?:[^']|'')*')|(-?(?:\\d+(?:\\.\\d*)?|\\.\\d+))|([\\p{L}_][\\p{L}\\p{N}_.]*)|(!=|<>|>=|<=|=|<|>|\\(|\\)))");

        private final String text;
        private final RowMeta meta;
        private final Map<String, Object> params;
        private final List<String> tokens = new ArrayList<String>();
        private int next;

        Parser(String text, RowMeta meta, Map<String, Object> params) {
            this.text = text;
            this.meta = meta;
            this.params = params;
            Matcher m = TOKEN.matcher(text);
            int end = 0;
            while (!text.substring(end).trim().isEmpty()) {
                m.region(end, text.length());
                if (!m.lookingAt()) {
                    throw error("cannot read '" + text.substring(end).trim() + "'");
                }
                tokens.add(m.group().trim());
                end = m.end();
            }
        }

        Predicate<Object[]> condition() {
            Predicate<Object[]> result = or();
            expectEnd();
            return result;
        }

        Operand operandOnly() {
            Operand result = operand();
            expectEnd();
            return result;
        }

        private Predicate<Object[]> or() {
            Predicate<Object[]> result = and();
            while (peekKeyword("or")) {
                next++;
                result = result.or(and());
            }
            return result;
        }

        private Predicate<Object[]> and() {
            Predicate<Object[]> result = primary();
            while (peekKeyword("and")) {
                next++;
                result = result.and(primary());
            }
            return result;
        }

        private Predicate<Object[]> primary() {
            if ("(".equals(peek())) {
                next++;
                Predicate<Object[]> inner = or();
                if (!")".equals(take())) {
                    throw error("missing ')'");
                }
                return inner;
            }
            final Operand left = operand();
            final String op = take();
            if (op == null || !op.matches("!=|<>|>=|<=|=|<|>")) {
                throw error("expected a comparison operator but found " + (op == null ? "the end" : "'" + op + "'"));
            }
            final Operand right = operand();
            if (left.nullLiteral || right.nullLiteral) {
                final Operand other = left.nullLiteral ? right : left;
                if (op.equals("=")) {
                    return row -> other.eval(row) == null;
                }
                if (op.equals("!=") || op.equals("<>")) {
                    return row -> other.eval(row) != null;
                }
                return row -> false;
            }
            return row -> {
                Object a = left.eval(row);
                Object b = right.eval(row);
                if (a == null || b == null) {
                    return false;
                }
                int c = compareValues(a, b);
                switch (op) {
                    case "=": return c == 0;
                    case "!=":
                    case "<>": return c != 0;
                    case ">": return c > 0;
                    case ">=": return c >= 0;
                    case "<": return c < 0;
                    default: return c <= 0;
                }
            };
        }

        private Operand operand() {
            String token = take();
            if (token == null) {
                throw error("expected a value but found the end");
            }
            char first = token.charAt(0);
            if (first == '\'') {
                return Operand.constant(token.substring(1, token.length() - 1).replace("''", "'"), false);
            }
            if (first == '-' || first == '.' || Character.isDigit(first)) {
                try {
                    return Operand.constant(Long.valueOf(token), false);
                } catch (NumberFormatException e) {
                    return Operand.constant(new BigDecimal(token), false);
                }
            }
            if (token.equalsIgnoreCase("null")) {
                return Operand.constant(null, true);
            }
            if (Character.isLetter(first) || first == '_') {
                int column = meta.indexOf(token);
                if (column >= 0) {
                    return Operand.column(column);
                }
                if (first == '_' && params != null && params.containsKey(token)) {
                    return Operand.constant(params.get(token), false);
                }
                throw error("no column or parameter '" + token + "'; columns are " + Arrays.toString(meta.getFieldNames()));
            }
            throw error("expected a value but found '" + token + "'");
        }

        private String peek() {
            return next < tokens.size() ? tokens.get(next) : null;
        }

        private String take() {
            String token = peek();
            if (token != null) {
                next++;
            }
            return token;
        }

        private boolean peekKeyword(String keyword) {
            return keyword.equalsIgnoreCase(peek());
        }

        private void expectEnd() {
            if (next < tokens.size()) {
                throw error("unexpected '" + tokens.get(next) + "'");
            }
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException("Bad expression \"" + text + "\": " + message);
        }
    }
}
