// Stand-in for the host framework's persistence API: reads DataObjects from H2 and writes their
// added, changed and deleted rows (in one transaction), and runs UPDATE and DELETE queries. Every
// value goes to H2 as a JDBC parameter.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Persistence extends ReadOnlyPersistence {

    /** The rows of the table that match the criteria (all rows for null), which may name related tables. */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(new Table(tableName));
        query.setCriteria(criteria);
        SQLBuilder.joinCriteriaTables(query, criteria);
        return get(query);
    }

    /**
     * The rows of the table whose values equal the values set in the given row; for a row of another
     * table, the values of the columns both tables have (the rows that refer to it).
     */
    public DataObject get(String tableName, Row row) throws DataAccessException {
        SQLBuilder.TableInfo info = SQLBuilder.table(tableName);
        Criteria criteria = null;
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            Object value = Row.resolve(entry.getValue());
            if (!(value instanceof Row.GeneratedKey) && (info == null || info.columns.contains(SQLBuilder.upper(entry.getKey())))) {
                Criteria part = new Criteria(Column.getColumn(tableName, entry.getKey()), value, QueryConstants.EQUAL);
                criteria = criteria == null ? part : criteria.and(part);
            }
        }
        return get(tableName, criteria);
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return query(query);
    }

    /** Runs a query; each table's rows come once per primary key, in result order. */
    static WritableDataObject query(SelectQuery query) throws DataAccessException {
        // The statement is built (and the schema of its tables read) before the connection is taken.
        SQLBuilder.Select select;
        try {
            select = SQLBuilder.select(query, true);
        } catch (RuntimeException e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            WritableDataObject dataObject = new WritableDataObject();
            Map<String, Map<List<Object>, Row>> seen = new LinkedHashMap<String, Map<List<Object>, Row>>();
            for (Object[] values : select.execute(connection)) {
                Map<String, Row> joined = new LinkedHashMap<String, Row>();
                dataObject.joinedRows.add(joined);
                for (String table : select.tables) {
                    Map<String, Object> rowValues = new LinkedHashMap<String, Object>();
                    boolean present = false;
                    for (int i = 0; i < values.length; i++) {
                        SQLBuilder.Item item = select.items.get(i);
                        if (item.function == null && table.equalsIgnoreCase(item.table)) {
                            rowValues.put(item.column, values[i]);
                            present = present || values[i] != null;
                        }
                    }
                    // A table without selected columns, or the missing side of an outer join, gives no row.
                    if (!present) {
                        continue;
                    }
                    SQLBuilder.TableInfo info = SQLBuilder.table(table);
                    List<Object> key = new ArrayList<Object>();
                    if (info != null && !info.primaryKey.isEmpty() && rowValues.keySet().containsAll(info.primaryKey)) {
                        for (String column : info.primaryKey) {
                            key.add(rowValues.get(column));
                        }
                    } else {
                        key.addAll(rowValues.values());
                    }
                    Map<List<Object>, Row> tableKeys = seen.get(SQLBuilder.upper(table));
                    if (tableKeys == null) {
                        tableKeys = new LinkedHashMap<List<Object>, Row>();
                        seen.put(SQLBuilder.upper(table), tableKeys);
                    }
                    if (!tableKeys.containsKey(key)) {
                        tableKeys.put(key, new Row(table, rowValues));
                        dataObject.rows.add(tableKeys.get(key));
                    }
                    joined.put(SQLBuilder.upper(table), tableKeys.get(key));
                }
            }
            return dataObject;
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Query failed: " + e.getMessage(), e);
        }
    }

    /** Writes the object's deleted, new and changed rows; returns the same object, its generated keys filled in. */
    public DataObject update(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject, true);
        return dataObject;
    }

    public void update(UpdateQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        execute(SQLBuilder.update(query, params), params);
    }

    /** Inserts the object's new rows in the order they were added (a row waits for the keys it copies). */
    public void add(DataObject dataObject) throws DataAccessException {
        write((WritableDataObject) dataObject, false);
    }

    /** Deletes the rows of the criteria's table that match it. */
    public void delete(Criteria criteria) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        execute(SQLBuilder.delete(SQLBuilder.tableOf(criteria), criteria, params), params);
    }

    public void delete(DeleteQuery query) throws DataAccessException {
        List<Object> params = new ArrayList<Object>();
        execute(SQLBuilder.delete(query, params), params);
    }

    public DataObject constructDataObject() throws DataAccessException {
        return new WritableDataObject();
    }

    private static void execute(String sql, List<Object> params) throws DataAccessException {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            SQLBuilder.bind(statement, params);
            statement.executeUpdate();
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Statement failed: " + e.getMessage(), e);
        }
    }

    private static void write(WritableDataObject dataObject, boolean withUpdates) throws DataAccessException {
        List<Row.GeneratedKey> generated = new ArrayList<Row.GeneratedKey>();
        List<Row> written = new ArrayList<Row>();
        // The schema of every table is read before the transaction's connection is taken.
        for (Row row : dataObject.rows) {
            tableInfo(row);
        }
        for (Row row : dataObject.deleted) {
            tableInfo(row);
        }
        try (Connection connection = RelationalAPI.getInstance().getConnection()) {
            connection.setAutoCommit(false);
            try {
                if (withUpdates) {
                    for (Row row : dataObject.deleted) {
                        List<Object> params = new ArrayList<Object>();
                        String sql = "DELETE FROM " + SQLBuilder.tableRef(row.tableName) + " WHERE " + keyCondition(row, params);
                        run(connection, sql, params);
                    }
                }
                List<Row> pending = new ArrayList<Row>();
                for (Row row : dataObject.rows) {
                    if (row.stored == null) {
                        pending.add(row);
                    }
                }
                while (!pending.isEmpty()) {
                    Row next = null;
                    for (Row row : pending) {
                        if (next == null && keysKnown(row)) {
                            next = row;
                        }
                    }
                    if (next == null) {
                        throw new DataAccessException("A new row of " + pending.get(0).tableName + " copies a generated key of a row that is not written with it");
                    }
                    insert(connection, next, generated);
                    pending.remove(next);
                    written.add(next);
                }
                if (withUpdates) {
                    for (Row row : dataObject.rows) {
                        if (row.stored != null && !row.changed.isEmpty()) {
                            updateStored(connection, row);
                            written.add(row);
                        }
                    }
                }
                connection.commit();
            } catch (SQLException | RuntimeException | DataAccessException e) {
                connection.rollback();
                for (Row.GeneratedKey key : generated) {
                    key.value = null;
                }
                throw e;
            }
        } catch (SQLException | RuntimeException e) {
            throw new DataAccessException("Write failed: " + e.getMessage(), e);
        }
        for (Row row : written) {
            row.markStored();
        }
        if (withUpdates) {
            dataObject.deleted.clear();
        }
        for (Row row : dataObject.rows) {
            for (Map.Entry<String, Object> entry : row.values.entrySet()) {
                entry.setValue(Row.resolve(entry.getValue()));
            }
        }
    }

    /** Whether every generated key a new row copies from another row is already known. */
    private static boolean keysKnown(Row row) {
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            Object value = Row.resolve(entry.getValue());
            if (value instanceof Row.GeneratedKey && !isOwnKey(row, entry.getKey(), (Row.GeneratedKey) value)) {
                return false;
            }
        }
        return true;
    }

    private static boolean isOwnKey(Row row, String column, Row.GeneratedKey key) {
        return key.tableName.equalsIgnoreCase(row.tableName) && key.column.equals(column);
    }

    private static SQLBuilder.TableInfo tableInfo(Row row) throws DataAccessException {
        SQLBuilder.TableInfo info = SQLBuilder.table(row.tableName);
        if (info == null) {
            throw new DataAccessException("The data base has no table " + row.tableName);
        }
        return info;
    }

    private static void insert(Connection connection, Row row, List<Row.GeneratedKey> generated) throws SQLException, DataAccessException {
        SQLBuilder.TableInfo info = tableInfo(row);
        Row.GeneratedKey ownKey = null;
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        List<Object> params = new ArrayList<Object>();
        for (Map.Entry<String, Object> entry : row.values.entrySet()) {
            Object value = Row.resolve(entry.getValue());
            if (value instanceof Row.GeneratedKey) {
                ownKey = (Row.GeneratedKey) value;
                continue;
            }
            columns.append(columns.length() > 0 ? ", " : "").append(info.quoted(entry.getKey()));
            marks.append(marks.length() > 0 ? ", " : "").append("?");
            params.add(info.convert(entry.getKey(), value));
        }
        String sql = "INSERT INTO " + SQLBuilder.tableRef(row.tableName) + (params.isEmpty() ? " DEFAULT VALUES" : " (" + columns + ") VALUES (" + marks + ")");
        try (PreparedStatement statement = ownKey == null ? connection.prepareStatement(sql) : connection.prepareStatement(sql, new String[] {ownKey.column})) {
            SQLBuilder.bind(statement, params);
            statement.executeUpdate();
            if (ownKey != null) {
                try (ResultSet keys = statement.getGeneratedKeys()) {
                    if (!keys.next()) {
                        throw new DataAccessException("No key generated for " + row.tableName + "." + ownKey.column);
                    }
                    ownKey.value = info.convert(ownKey.column, keys.getObject(1));
                    generated.add(ownKey);
                }
            }
        }
        // Columns left unset take the data base's defaults; read them into the row.
        if (!info.primaryKey.isEmpty()) {
            List<Object> keyParams = new ArrayList<Object>();
            String select = "SELECT * FROM " + SQLBuilder.tableRef(row.tableName) + " WHERE " + keyCondition(row, keyParams);
            try (PreparedStatement statement = connection.prepareStatement(select)) {
                SQLBuilder.bind(statement, keyParams);
                try (ResultSet stored = statement.executeQuery()) {
                    if (stored.next()) {
                        for (int i = 1; i <= stored.getMetaData().getColumnCount(); i++) {
                            String column = SQLBuilder.upper(stored.getMetaData().getColumnName(i));
                            if (!row.values.containsKey(column)) {
                                row.values.put(column, info.convert(column, stored.getObject(i)));
                            }
                        }
                    }
                }
            }
        }
    }

    private static void updateStored(Connection connection, Row row) throws SQLException, DataAccessException {
        SQLBuilder.TableInfo info = tableInfo(row);
        StringBuilder sql = new StringBuilder("UPDATE ").append(SQLBuilder.tableRef(row.tableName)).append(" SET ");
        List<Object> params = new ArrayList<Object>();
        for (String column : row.changed) {
            sql.append(params.isEmpty() ? "" : ", ").append(info.quoted(column)).append(" = ?");
            params.add(info.convert(column, Row.resolve(row.values.get(column))));
        }
        sql.append(" WHERE ").append(keyCondition(row, params));
        run(connection, sql.toString(), params);
    }

    /** Identifies a row by its key values as stored (as set, for a row not yet stored). */
    private static String keyCondition(Row row, List<Object> params) throws DataAccessException {
        SQLBuilder.TableInfo info = tableInfo(row);
        Map<String, Object> source = row.stored != null ? row.stored : row.values;
        StringBuilder sql = new StringBuilder();
        for (String column : row.keyColumns()) {
            Object value = Row.resolve(source.get(column));
            sql.append(sql.length() > 0 ? " AND " : "").append(info.quoted(column));
            if (value == null) {
                sql.append(" IS NULL");
            } else {
                sql.append(" = ?");
                params.add(info.convert(column, value));
            }
        }
        return sql.toString();
    }

    private static void run(Connection connection, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            SQLBuilder.bind(statement, params);
            statement.executeUpdate();
        }
    }
}
