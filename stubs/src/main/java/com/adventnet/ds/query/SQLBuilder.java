// Stand-in for the host framework's query engine: turns the query objects of this package into H2
// SQL (every value a JDBC parameter), reads the table schema from H2's INFORMATION_SCHEMA, converts
// values to the column types and evaluates criteria on in-memory rows. Used by the persistence
// stand-in and by RelationalAPI.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public final class SQLBuilder {
    private static final Logger LOGGER = Logger.getLogger("OSDLogger");

    // Comparators the module passes as raw numbers besides the QueryConstants ones.
    private static final int LIKE = 2;
    private static final int GREATER_EQUAL = 5;
    private static final int CONTAINS = 12;

    private static final Map<String, TableInfo> TABLES = new ConcurrentHashMap<String, TableInfo>();

    private SQLBuilder() {
    }

    /** Schema of one table as H2 stores it. */
    public static final class TableInfo {
        public final String name;
        /** Column names in table order, upper case. */
        public final List<String> columns = new ArrayList<String>();
        /** Primary key columns, upper case. */
        public final List<String> primaryKey = new ArrayList<String>();
        /** The column whose value the data base generates, upper case, or null. */
        public String identity;
        private final Map<String, String> storedNames = new HashMap<String, String>();
        private final Map<String, String> types = new HashMap<String, String>();

        private TableInfo(String name) {
            this.name = name;
        }

        /** The quoted column name as stored, for SQL. */
        public String quoted(String column) {
            String stored = storedNames.get(upper(column));
            return quote(stored != null ? stored : upper(column));
        }

        public Object convert(String column, Object value) {
            return SQLBuilder.convert(value, types.get(upper(column)));
        }

        private boolean isText(String column) {
            return kind(types.get(upper(column))) == 'S';
        }
    }

    /** One SELECT statement and what each of its result columns holds. */
    public static final class Select {
        public final String sql;
        public final List<Object> params;
        /** Tables in query order, as the code names them. */
        public final List<String> tables;
        public final List<Item> items;

        private Select(String sql, List<Object> params, List<String> tables, List<Item> items) {
            this.sql = sql;
            this.params = params;
            this.tables = tables;
            this.items = items;
        }

        /** Runs the statement; each result row comes back with its values converted per item. */
        public List<Object[]> execute(Connection connection) throws SQLException {
            List<Object[]> rows = new ArrayList<Object[]>();
            try (PreparedStatement statement = connection.prepareStatement(sql)) {
                bind(statement, params);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        Object[] values = new Object[items.size()];
                        for (int i = 0; i < values.length; i++) {
                            values[i] = items.get(i).read(resultSet.getObject(i + 1));
                        }
                        rows.add(values);
                    }
                }
            }
            return rows;
        }
    }

    /** A result column: table (as named in the query), upper-case column, aggregate or null. */
    public static final class Item {
        public final String table;
        public final String column;
        public final String function;
        private final boolean distinct;

        private Item(String table, String column, String function, boolean distinct) {
            this.table = table;
            this.column = column;
            this.function = function;
            this.distinct = distinct;
        }

        private String sql() {
            String ref = columnRef(table, column);
            if (function == null) {
                return ref;
            }
            return function + "(" + (distinct ? "DISTINCT " : "") + ref + ")";
        }

        private Object read(Object value) throws SQLException {
            if (value instanceof Clob) {
                Clob clob = (Clob) value;
                value = clob.getSubString(1, (int) clob.length());
            }
            if (value == null) {
                return null;
            }
            TableInfo info = table(table);
            String type = info == null ? null : info.types.get(column);
            if ("COUNT".equals(function)) {
                return ((Number) value).intValue();
            }
            if ("SUM".equals(function)) {
                char kind = kind(type);
                return (kind == 'L' || kind == 'I') ? (Object) ((Number) value).longValue() : value;
            }
            return convert(value, type);
        }
    }

    public static String upper(String name) {
        return name.toUpperCase(Locale.ROOT);
    }

    private static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** The table's schema, read once from H2 and cached; null for a table H2 does not have. */
    public static TableInfo table(String tableName) {
        if (tableName == null) {
            return null;
        }
        String key = upper(tableName);
        TableInfo info = TABLES.get(key);
        if (info == null) {
            try {
                info = load(key);
            } catch (SQLException e) {
                LOGGER.log(Level.WARNING, "Could not read the schema of table " + tableName, e);
            }
            if (info != null) {
                TABLES.put(key, info);
            }
        }
        return info;
    }

    private static TableInfo load(String upperName) throws SQLException {
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            TableInfo info = null;
            try (PreparedStatement statement = connection.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME, DATA_TYPE, IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = SCHEMA() AND UPPER(TABLE_NAME) = ? ORDER BY ORDINAL_POSITION")) {
                statement.setString(1, upperName);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        if (info == null) {
                            info = new TableInfo(resultSet.getString(1));
                        }
                        String column = upper(resultSet.getString(2));
                        info.columns.add(column);
                        info.storedNames.put(column, resultSet.getString(2));
                        info.types.put(column, resultSet.getString(3));
                        if ("YES".equals(resultSet.getString(4))) {
                            info.identity = column;
                        }
                    }
                }
            }
            if (info == null) {
                return null;
            }
            try (PreparedStatement statement = connection.prepareStatement("SELECT K.COLUMN_NAME FROM INFORMATION_SCHEMA.TABLE_CONSTRAINTS C"
                    + " JOIN INFORMATION_SCHEMA.KEY_COLUMN_USAGE K ON C.CONSTRAINT_SCHEMA = K.CONSTRAINT_SCHEMA AND C.CONSTRAINT_NAME = K.CONSTRAINT_NAME"
                    + " WHERE C.CONSTRAINT_TYPE = 'PRIMARY KEY' AND C.TABLE_SCHEMA = SCHEMA() AND C.TABLE_NAME = ? ORDER BY K.ORDINAL_POSITION")) {
                statement.setString(1, info.name);
                try (ResultSet resultSet = statement.executeQuery()) {
                    while (resultSet.next()) {
                        info.primaryKey.add(upper(resultSet.getString(1)));
                    }
                }
            }
            return info;
        }
    }

    /** The quoted table name as stored. */
    public static String tableRef(String tableName) {
        TableInfo info = table(tableName);
        return quote(info != null ? info.name : upper(tableName));
    }

    /** The quoted, table-qualified column name as stored. */
    public static String columnRef(String tableName, String columnName) {
        TableInfo info = table(tableName);
        return tableRef(tableName) + "." + (info != null ? info.quoted(columnName) : quote(upper(columnName)));
    }

    // S text, L BIGINT, I other integers, B boolean, D double, F real, N exact decimal, 0 other.
    private static char kind(String type) {
        if (type == null) {
            return '0';
        }
        switch (type) {
            case "BIGINT":
                return 'L';
            case "INTEGER":
            case "SMALLINT":
            case "TINYINT":
                return 'I';
            case "BOOLEAN":
                return 'B';
            case "DOUBLE PRECISION":
            case "FLOAT":
                return 'D';
            case "REAL":
                return 'F';
            case "NUMERIC":
            case "DECIMAL":
            case "DECFLOAT":
                return 'N';
            default:
                return (type.contains("CHAR") || type.contains("CLOB")) ? 'S' : '0';
        }
    }

    /** Converts a value to the Java type of an H2 column type; a value that does not parse is left as given. */
    static Object convert(Object value, String type) {
        // org.json's NULL equals null: it stands for a missing value.
        if (value == null || value.equals(null)) {
            return null;
        }
        try {
            switch (kind(type)) {
                case 'L':
                    if (value instanceof Number) {
                        return ((Number) value).longValue();
                    }
                    if (value instanceof Boolean) {
                        return ((Boolean) value) ? 1L : 0L;
                    }
                    return value instanceof String ? (Object) Long.valueOf(((String) value).trim()) : value;
                case 'I':
                    if (value instanceof Number) {
                        return ((Number) value).intValue();
                    }
                    if (value instanceof Boolean) {
                        return ((Boolean) value) ? 1 : 0;
                    }
                    return value instanceof String ? (Object) Integer.valueOf(((String) value).trim()) : value;
                case 'B':
                    if (value instanceof Number) {
                        return ((Number) value).intValue() != 0;
                    }
                    if (value instanceof String) {
                        String text = ((String) value).trim();
                        if (text.equalsIgnoreCase("true") || text.equals("1")) {
                            return Boolean.TRUE;
                        }
                        if (text.equalsIgnoreCase("false") || text.equals("0")) {
                            return Boolean.FALSE;
                        }
                    }
                    return value;
                case 'S':
                    return value.toString();
                case 'D':
                    if (value instanceof Number) {
                        return ((Number) value).doubleValue();
                    }
                    return value instanceof String ? (Object) Double.valueOf(((String) value).trim()) : value;
                case 'F':
                    if (value instanceof Number) {
                        return ((Number) value).floatValue();
                    }
                    return value instanceof String ? (Object) Float.valueOf(((String) value).trim()) : value;
                case 'N':
                    return (value instanceof Number || value instanceof String) ? (Object) new BigDecimal(value.toString().trim()) : value;
                default:
                    return value;
            }
        } catch (NumberFormatException e) {
            return value;
        }
    }

    public static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
        for (int i = 0; i < params.size(); i++) {
            statement.setObject(i + 1, params.get(i));
        }
    }

    private static String nameIn(List<String> tables, String tableName) {
        for (String table : tables) {
            if (table.equalsIgnoreCase(tableName)) {
                return table;
            }
        }
        return null;
    }

    private static boolean hasItem(List<Item> items, String table, String column) {
        for (Item item : items) {
            if (item.function == null && item.table.equalsIgnoreCase(table) && item.column.equals(column)) {
                return true;
            }
        }
        return false;
    }

    private static void addAllColumns(List<Item> items, String table) {
        TableInfo info = table(table);
        if (info != null) {
            for (String column : info.columns) {
                if (!hasItem(items, table, column)) {
                    items.add(new Item(table, column, null, false));
                }
            }
        }
    }

    /**
     * Builds the SELECT of a query. For a DataObject (forDataObject) the primary key of every
     * table that has a selected column is selected too, so rows can be told apart.
     */
    public static Select select(SelectQuery query, boolean forDataObject) {
        SelectQueryImpl q = (SelectQueryImpl) query;
        List<Object> params = new ArrayList<Object>();
        List<String> tables = new ArrayList<String>();
        tables.add(q.table.tableName);
        StringBuilder from = new StringBuilder(tableRef(q.table.tableName));
        // A join is placed once its left table is in the statement.
        List<Join> pending = new ArrayList<Join>(q.joins);
        while (!pending.isEmpty()) {
            Join join = pending.get(0);
            for (Join candidate : pending) {
                if (nameIn(tables, candidate.leftTable) != null) {
                    join = candidate;
                    break;
                }
            }
            pending.remove(join);
            from.append(join.joinType == Join.LEFT_JOIN ? " LEFT OUTER JOIN " : " INNER JOIN ").append(tableRef(join.rightTable)).append(" ON ");
            for (int i = 0; i < join.leftColumns.length; i++) {
                from.append(i > 0 ? " AND " : "").append(columnRef(join.leftTable, join.leftColumns[i])).append(" = ").append(columnRef(join.rightTable, join.rightColumns[i]));
            }
            tables.add(join.rightTable);
        }

        List<Item> items = new ArrayList<Item>();
        boolean all = q.selectColumns.isEmpty();
        for (Column column : q.selectColumns) {
            all = all || (column.tableName == null && "*".equals(column.columnName));
        }
        if (all) {
            for (String table : tables) {
                addAllColumns(items, table);
            }
        }
        for (Column column : q.selectColumns) {
            String table = column.tableName == null ? null : nameIn(tables, column.tableName);
            table = (table == null) ? column.tableName : table;
            if ("*".equals(column.columnName)) {
                if (table != null) {
                    addAllColumns(items, table);
                }
            } else if (column.function != null || !hasItem(items, table, upper(column.columnName))) {
                items.add(new Item(table, upper(column.columnName), column.function, column.distinct));
            }
        }
        if (forDataObject && q.groupBy == null) {
            for (String table : tables) {
                TableInfo info = table(table);
                if (info != null && hasTable(items, table)) {
                    for (String key : info.primaryKey) {
                        if (!hasItem(items, table, key)) {
                            items.add(new Item(table, key, null, false));
                        }
                    }
                }
            }
        }
        if (q.distinct) {
            // DISTINCT needs every sort column in the select list.
            for (SortColumn sort : q.sortColumns) {
                if (!hasItem(items, sort.column.tableName, upper(sort.column.columnName))) {
                    items.add(new Item(sort.column.tableName, upper(sort.column.columnName), null, false));
                }
            }
        }

        StringBuilder sql = new StringBuilder(q.distinct ? "SELECT DISTINCT " : "SELECT ");
        for (int i = 0; i < items.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(items.get(i).sql());
        }
        sql.append(" FROM ").append(from);
        if (q.criteria != null) {
            sql.append(" WHERE ").append(where(q.criteria, params));
        }
        if (q.groupBy != null && !q.groupBy.columns.isEmpty()) {
            sql.append(" GROUP BY ");
            for (int i = 0; i < q.groupBy.columns.size(); i++) {
                Column column = q.groupBy.columns.get(i);
                sql.append(i > 0 ? ", " : "").append(columnRef(column.tableName, column.columnName));
            }
        }
        if (!q.sortColumns.isEmpty()) {
            sql.append(" ORDER BY ");
            for (int i = 0; i < q.sortColumns.size(); i++) {
                SortColumn sort = q.sortColumns.get(i);
                sql.append(i > 0 ? ", " : "").append(columnRef(sort.column.tableName, sort.column.columnName)).append(sort.ascending ? " ASC" : " DESC");
            }
        }
        return new Select(sql.toString(), params, tables, items);
    }

    private static boolean hasTable(List<Item> items, String table) {
        for (Item item : items) {
            if (item.function == null && item.table != null && item.table.equalsIgnoreCase(table)) {
                return true;
            }
        }
        return false;
    }

    /** Runs a query and returns its rows as a DataSet whose columns are named as the code names them. */
    public static DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        Select select = select(query, false);
        List<String> labels = new ArrayList<String>();
        for (Item item : select.items) {
            labels.add(item.column);
        }
        return new DataSet(labels, select.execute(connection));
    }

    /** The WHERE text of a criteria tree; its values are appended to params. */
    public static String where(Criteria criteria, List<Object> params) {
        String sql;
        if (criteria.left != null) {
            sql = "(" + where(criteria.left, params) + (criteria.isAnd ? " AND " : " OR ") + where(criteria.right, params) + ")";
        } else {
            sql = leaf(criteria, params);
        }
        return criteria.negated ? "NOT (" + sql + ")" : sql;
    }

    private static String leaf(Criteria criteria, List<Object> params) {
        Column column = criteria.column;
        TableInfo info = table(column.tableName);
        String ref = columnRef(column.tableName, column.columnName);
        boolean fold = !criteria.caseSensitive && info != null && info.isText(column.columnName);
        String lhs = fold ? "UPPER(" + ref + ")" : ref;
        String param = fold ? "UPPER(?)" : "?";
        Object value = info == null ? criteria.value : info.convert(column.columnName, criteria.value);
        switch (criteria.comparator) {
            case QueryConstants.EQUAL:
            case QueryConstants.NOT_EQUAL:
                boolean equal = criteria.comparator == QueryConstants.EQUAL;
                if (value == null) {
                    return ref + (equal ? " IS NULL" : " IS NOT NULL");
                }
                params.add(value);
                return lhs + (equal ? " = " : " <> ") + param;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                boolean in = criteria.comparator == QueryConstants.IN;
                List<Object> values = values(criteria.value, info, column.columnName);
                if (values.isEmpty()) {
                    return in ? "1 = 0" : "1 = 1";
                }
                StringBuilder sql = new StringBuilder(lhs).append(in ? " IN (" : " NOT IN (");
                for (int i = 0; i < values.size(); i++) {
                    sql.append(i > 0 ? ", " : "").append(param);
                    params.add(values.get(i));
                }
                return sql.append(")").toString();
            case LIKE:
            case CONTAINS:
                String pattern = String.valueOf(criteria.value).replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_").replace('*', '%');
                params.add(criteria.comparator == CONTAINS ? "%" + pattern + "%" : pattern);
                return lhs + " LIKE " + param + " ESCAPE '\\'";
            case GREATER_EQUAL:
            case QueryConstants.LESS_EQUAL:
                params.add(value);
                return lhs + (criteria.comparator == GREATER_EQUAL ? " >= " : " <= ") + param;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + criteria.comparator + " on " + column.tableName + "." + column.columnName);
        }
    }

    /** The non-null elements of an array, a collection or a single value, converted to the column's type. */
    private static List<Object> values(Object value, TableInfo info, String column) {
        List<Object> values = new ArrayList<Object>();
        if (value instanceof Collection) {
            values.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                values.add(java.lang.reflect.Array.get(value, i));
            }
        } else {
            values.add(value);
        }
        List<Object> converted = new ArrayList<Object>();
        for (Object element : values) {
            Object v = info == null ? element : info.convert(column, element);
            if (v != null) {
                converted.add(v);
            }
        }
        return converted;
    }

    /** The table the first column of a criteria tree belongs to. */
    public static String tableOf(Criteria criteria) {
        return criteria.left != null ? tableOf(criteria.left) : criteria.column.tableName;
    }

    public static String update(UpdateQuery query, List<Object> params) {
        UpdateQueryImpl q = (UpdateQueryImpl) query;
        TableInfo info = table(q.tableName);
        StringBuilder sql = new StringBuilder("UPDATE ").append(tableRef(q.tableName)).append(" SET ");
        int i = 0;
        for (Map.Entry<String, Object> entry : q.updateColumns.entrySet()) {
            sql.append(i++ > 0 ? ", " : "").append(info != null ? info.quoted(entry.getKey()) : quote(upper(entry.getKey()))).append(" = ?");
            params.add(info != null ? info.convert(entry.getKey(), entry.getValue()) : entry.getValue());
        }
        if (q.criteria != null) {
            sql.append(" WHERE ").append(where(q.criteria, params));
        }
        return sql.toString();
    }

    public static String delete(DeleteQuery query, List<Object> params) {
        DeleteQueryImpl q = (DeleteQueryImpl) query;
        return delete(q.tableName, q.criteria, params);
    }

    public static String delete(String tableName, Criteria criteria, List<Object> params) {
        String sql = "DELETE FROM " + tableRef(tableName);
        return criteria == null ? sql : sql + " WHERE " + where(criteria, params);
    }

    /**
     * Joins to the table every other table the criteria names, on the key columns both have (the
     * other table's primary key, else the table's own), as the data dictionary's relations would.
     */
    public static void addCriteriaJoins(SelectQuery query, String tableName, Criteria criteria) {
        java.util.Set<String> others = new java.util.LinkedHashSet<String>();
        collectTables(criteria, others);
        TableInfo base = table(tableName);
        for (String other : others) {
            TableInfo info = table(other);
            if (base == null || info == null || other.equalsIgnoreCase(tableName)) {
                continue;
            }
            List<String> keys = new ArrayList<String>(info.primaryKey);
            keys.retainAll(base.columns);
            if (keys.isEmpty()) {
                keys = new ArrayList<String>(base.primaryKey);
                keys.retainAll(info.columns);
            }
            if (!keys.isEmpty()) {
                String[] columns = keys.toArray(new String[0]);
                query.addJoin(new Join(tableName, other, columns, columns, Join.INNER_JOIN));
            }
        }
    }

    private static void collectTables(Criteria criteria, java.util.Set<String> tables) {
        if (criteria == null) {
            return;
        }
        if (criteria.left != null) {
            collectTables(criteria.left, tables);
            collectTables(criteria.right, tables);
        } else if (criteria.column != null && criteria.column.tableName != null) {
            tables.add(criteria.column.tableName);
        }
    }

    /** The tables of a join: left, right. */
    public static String[] joinTables(Join join) {
        return new String[] {join.leftTable, join.rightTable};
    }

    /** A query for the right-table rows of a join that match the given left-table rows, or null if none can. */
    public static SelectQuery joinQuery(Join join, Iterator<Row> leftRows) {
        Criteria criteria = null;
        while (leftRows.hasNext()) {
            Row row = leftRows.next();
            Criteria match = null;
            for (int i = 0; i < join.leftColumns.length && (i == 0 || match != null); i++) {
                Object value = row.get(join.leftColumns[i]);
                Criteria part = new Criteria(new Column(join.rightTable, join.rightColumns[i]), value, QueryConstants.EQUAL);
                match = value == null ? null : (match == null ? part : match.and(part));
            }
            if (match != null) {
                criteria = criteria == null ? match : criteria.or(match);
            }
        }
        if (criteria == null) {
            return null;
        }
        SelectQuery query = new SelectQueryImpl(new Table(join.rightTable));
        query.setCriteria(criteria);
        return query;
    }

    /** Whether a row of the given table satisfies the criteria, with the comparators of the SQL form. */
    public static boolean matches(Criteria criteria, String tableName, Row row) {
        boolean result;
        if (criteria.left != null) {
            result = criteria.isAnd ? matches(criteria.left, tableName, row) && matches(criteria.right, tableName, row)
                    : matches(criteria.left, tableName, row) || matches(criteria.right, tableName, row);
        } else {
            result = test(criteria, tableName, row);
        }
        return criteria.negated != result;
    }

    private static boolean test(Criteria criteria, String tableName, Row row) {
        Column column = criteria.column;
        boolean ownTable = column.tableName == null || column.tableName.equalsIgnoreCase(tableName);
        Object actual = ownTable ? row.get(column.columnName) : null;
        TableInfo info = table(column.tableName != null ? column.tableName : tableName);
        Object value = info == null ? criteria.value : info.convert(column.columnName, criteria.value);
        boolean ignoreCase = !criteria.caseSensitive;
        switch (criteria.comparator) {
            case QueryConstants.EQUAL:
                return value == null ? actual == null : actual != null && compare(actual, value, ignoreCase) == 0;
            case QueryConstants.NOT_EQUAL:
                return value == null ? actual != null : actual != null && compare(actual, value, ignoreCase) != 0;
            case QueryConstants.IN:
            case QueryConstants.NOT_IN:
                if (actual == null) {
                    return false;
                }
                boolean found = false;
                for (Object element : values(criteria.value, info, column.columnName)) {
                    found = found || compare(actual, element, ignoreCase) == 0;
                }
                return found == (criteria.comparator == QueryConstants.IN);
            case LIKE:
            case CONTAINS:
                if (actual == null) {
                    return false;
                }
                String[] parts = String.valueOf(criteria.value).split("\\*", -1);
                StringBuilder regex = new StringBuilder(criteria.comparator == CONTAINS ? ".*" : "");
                for (int i = 0; i < parts.length; i++) {
                    regex.append(i > 0 ? ".*" : "").append(Pattern.quote(parts[i]));
                }
                regex.append(criteria.comparator == CONTAINS ? ".*" : "");
                return Pattern.compile(regex.toString(), ignoreCase ? Pattern.CASE_INSENSITIVE | Pattern.DOTALL : Pattern.DOTALL).matcher(actual.toString()).matches();
            case GREATER_EQUAL:
                return actual != null && value != null && compare(actual, value, ignoreCase) >= 0;
            case QueryConstants.LESS_EQUAL:
                return actual != null && value != null && compare(actual, value, ignoreCase) <= 0;
            default:
                throw new IllegalArgumentException("Unsupported comparator " + criteria.comparator + " on " + column.tableName + "." + column.columnName);
        }
    }

    /** Orders two non-null values: numbers by value, text by its characters, others by their natural order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b, boolean ignoreCase) {
        if (a instanceof Number && b instanceof Number) {
            return decimal((Number) a).compareTo(decimal((Number) b));
        }
        if (a instanceof Comparable && !(a instanceof String) && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return ignoreCase ? a.toString().compareToIgnoreCase(b.toString()) : a.toString().compareTo(b.toString());
    }

    private static BigDecimal decimal(Number number) {
        if (number instanceof BigDecimal) {
            return (BigDecimal) number;
        }
        if (number instanceof Double || number instanceof Float) {
            return BigDecimal.valueOf(number.doubleValue());
        }
        return new BigDecimal(number.toString());
    }

    /** Sorts rows by the sort columns; a null value comes first in ascending order. */
    public static void sort(List<Row> rows, final SortColumn[] sortColumns) {
        Collections.sort(rows, new Comparator<Row>() {
            public int compare(Row first, Row second) {
                for (SortColumn sort : sortColumns) {
                    Object a = first.get(sort.column.columnName);
                    Object b = second.get(sort.column.columnName);
                    int result = (a == null || b == null) ? (a == null ? (b == null ? 0 : -1) : 1) : SQLBuilder.compare(a, b, false);
                    if (result != 0) {
                        return sort.ascending ? result : -result;
                    }
                }
                return 0;
            }
        });
    }
}
