// Stand-in for the host framework's persistence API: the rows of one or more tables, grouped per
// table (names compared without regard to case), as read from H2 or built for writing. Lookups run
// in memory (a criteria on a column of another table reads the rows the query joined to the row);
// Persistence.add/update write the rows added, changed and deleted.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WritableDataObject implements DataObject {
    /** Every row, in the order it was read or added. */
    final List<Row> rows = new ArrayList<Row>();
    /** Stored rows removed from this object, to be deleted by the next update. */
    final List<Row> deleted = new ArrayList<Row>();
    /** The rows of each result row of the query this object was read by, by upper-case table name. */
    final List<Map<String, Row>> joinedRows = new ArrayList<Map<String, Row>>();

    public WritableDataObject() {
    }

    private List<Row> rowsOf(String tableName) {
        List<Row> result = new ArrayList<Row>();
        for (Row row : rows) {
            if (row.tableName.equalsIgnoreCase(tableName)) {
                result.add(row);
            }
        }
        return result;
    }

    /** This object's row for the given one: the same object, or the row with the same key. */
    private Row find(Row row) {
        for (Row own : rows) {
            if (own == row) {
                return own;
            }
        }
        for (Row own : rows) {
            if (own.stored != null && row.stored != null && own.sameKey(row)) {
                return own;
            }
        }
        return null;
    }

    /** The names of the tables that have rows, in the order of their first row (used by Do2JsonConverter). */
    public List<String> getTableNames() {
        List<String> names = new ArrayList<String>();
        for (Row row : rows) {
            boolean known = false;
            for (String name : names) {
                known = known || name.equalsIgnoreCase(row.tableName);
            }
            if (!known) {
                names.add(row.tableName);
            }
        }
        return names;
    }

    public Object getFirstValue(String tableName, String columnName) throws DataAccessException {
        Row row = getFirstRow(tableName);
        return row == null ? null : row.get(columnName);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void addRow(Row row) throws DataAccessException {
        if (find(row) != row) {
            rows.add(row);
        }
    }

    public Iterator<Row> getRows(String tableName) throws DataAccessException {
        return rowsOf(tableName).iterator();
    }

    /** Marks a row for update; a row of another object (e.g. a clone) replaces this object's row with the same key. */
    public void updateRow(Row row) throws DataAccessException {
        Row own = find(row);
        if (own == null) {
            if (row.stored == null) {
                // A row built by hand for an existing record: its key identifies the record.
                row.stored = new HashMap<String, Object>(row.values);
            }
            rows.add(row);
        } else if (own != row) {
            own.values.putAll(row.values);
            own.changed.addAll(row.changed);
        }
    }

    public Row getRow(String tableName, Criteria criteria) throws DataAccessException {
        Iterator<Row> matching = getRows(tableName, criteria);
        return matching.hasNext() ? matching.next() : null;
    }

    /** The first row whose values equal every value set in the given row (a key still to be generated is skipped). */
    public Row getRow(String tableName, Row probe) throws DataAccessException {
        for (Row row : rowsOf(tableName)) {
            boolean same = true;
            for (Map.Entry<String, Object> entry : probe.values.entrySet()) {
                Object value = Row.resolve(entry.getValue());
                if (value instanceof Row.GeneratedKey) {
                    continue;
                }
                Object own = row.get(entry.getKey());
                same = same && (value == null ? own == null : own != null && SQLBuilder.compare(own, value, false) == 0);
            }
            if (same) {
                return row;
            }
        }
        return null;
    }

    public boolean containsTable(String tableName) {
        return !rowsOf(tableName).isEmpty();
    }

    public Row getFirstRow(String tableName) throws DataAccessException {
        return getRow(tableName);
    }

    public Row getRow(String tableName) throws DataAccessException {
        List<Row> tableRows = rowsOf(tableName);
        return tableRows.isEmpty() ? null : tableRows.get(0);
    }

    /** Sets the column in every row of the table. */
    public void set(String tableName, String columnName, Object value) {
        for (Row row : rowsOf(tableName)) {
            row.set(columnName, value);
        }
    }

    /** The number of rows of the table, -1 when there is none. */
    public int size(String tableName) {
        int size = rowsOf(tableName).size();
        return size == 0 ? -1 : size;
    }

    public Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException {
        List<Row> result = new ArrayList<Row>();
        try {
            for (Row row : rowsOf(tableName)) {
                if (criteria == null || SQLBuilder.matches(criteria, tableName, row, joinedRows)) {
                    result.add(row);
                }
            }
        } catch (IllegalArgumentException e) {
            throw new DataAccessException("Cannot filter rows of " + tableName, e);
        }
        return result.iterator();
    }

    public void deleteRow(Row row) throws DataAccessException {
        Row own = find(row);
        if (own != null) {
            rows.remove(own);
        }
        Row gone = own != null ? own : row;
        if (gone.stored != null) {
            deleted.add(gone);
        }
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    /** The column's value in each row of the table. */
    public Iterator get(String tableName, String columnName) throws DataAccessException {
        List<Object> values = new ArrayList<Object>();
        for (Row row : rowsOf(tableName)) {
            values.add(row.get(columnName));
        }
        return values.iterator();
    }

    /** A copy whose rows are copies: changes to one object leave the other as it was. */
    public DataObject clone() {
        WritableDataObject copy = new WritableDataObject();
        for (Row row : rows) {
            copy.rows.add(row.copy());
        }
        for (Row row : deleted) {
            copy.deleted.add(row.copy());
        }
        return copy;
    }

    public void sortRows(String tableName, SortColumn[] sortColumns) {
        List<Row> sorted = rowsOf(tableName);
        SQLBuilder.sort(sorted, sortColumns);
        Iterator<Row> next = sorted.iterator();
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).tableName.equalsIgnoreCase(tableName)) {
                rows.set(i, next.next());
            }
        }
    }

    /** Reads the rows of the join's right table that belong to this object's left-table rows. */
    public void addJoin(Join join) throws DataAccessException {
        String[] tables = SQLBuilder.joinTables(join);
        SelectQuery query = SQLBuilder.joinQuery(join, getRows(tables[0]));
        if (query == null) {
            return;
        }
        for (Row row : Persistence.query(query).rows) {
            if (find(row) == null) {
                rows.add(row);
            }
        }
    }

    public void deleteRows(String tableName, Criteria criteria) throws DataAccessException {
        Iterator<Row> matching = getRows(tableName, criteria);
        while (matching.hasNext()) {
            deleteRow(matching.next());
        }
    }
}
