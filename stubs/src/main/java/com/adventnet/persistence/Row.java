// Stand-in for the host framework's persistence API (one row of a table); values are converted to
// the column types H2 declares, and a generated key holds a placeholder until the row is written.
package com.adventnet.persistence;

import com.adventnet.ds.query.SQLBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Row {
    /** Stands for the value the data base will generate for a new row's key column. */
    static final class GeneratedKey {
        final String tableName;
        final String column;
        Object value;

        GeneratedKey(String tableName, String column) {
            this.tableName = tableName;
            this.column = column;
        }

        public String toString() {
            return value != null ? value.toString() : "<generated " + tableName + "." + column + ">";
        }
    }

    final String tableName;
    /** Column (upper case) to value; a new row's key may hold its GeneratedKey. */
    final Map<String, Object> values = new LinkedHashMap<String, Object>();
    /** The values as last read from or written to the data base; null while the row is new. */
    Map<String, Object> stored;
    /** Columns set since the row was last read or written. */
    final Set<String> changed = new LinkedHashSet<String>();

    public Row(String tableName) {
        this.tableName = tableName;
        SQLBuilder.TableInfo info = SQLBuilder.table(tableName);
        if (info != null && info.identity != null) {
            values.put(info.identity, new GeneratedKey(tableName, info.identity));
        }
    }

    /** A row read from the data base. */
    Row(String tableName, Map<String, Object> values) {
        this.tableName = tableName;
        this.values.putAll(values);
        this.stored = new HashMap<String, Object>(values);
    }

    Row copy() {
        Row row = new Row(tableName, values);
        row.stored = stored == null ? null : new HashMap<String, Object>(stored);
        row.changed.addAll(changed);
        return row;
    }

    public void set(String columnName, Object value) {
        String column = SQLBuilder.upper(columnName);
        if (!(value instanceof GeneratedKey)) {
            SQLBuilder.TableInfo info = SQLBuilder.table(tableName);
            value = info == null ? value : info.convert(column, value);
        }
        values.put(column, value);
        changed.add(column);
    }

    public Object get(String columnName) {
        return resolve(values.get(SQLBuilder.upper(columnName)));
    }

    /** A generated key's value once the data base has given it; the placeholder itself before. */
    static Object resolve(Object value) {
        if (value instanceof GeneratedKey && ((GeneratedKey) value).value != null) {
            return ((GeneratedKey) value).value;
        }
        return value;
    }

    /** The table's columns (upper case), in table order. */
    public List getColumns() {
        SQLBuilder.TableInfo info = SQLBuilder.table(tableName);
        return new ArrayList<String>(info != null ? info.columns : values.keySet());
    }

    /** The value of every column of getColumns(), in the same order. */
    public ArrayList getValues() {
        ArrayList<Object> result = new ArrayList<Object>();
        for (Object column : getColumns()) {
            result.add(get((String) column));
        }
        return result;
    }

    /** The key columns that identify the stored row: the primary key, or every column for a table without one. */
    List<String> keyColumns() {
        SQLBuilder.TableInfo info = SQLBuilder.table(tableName);
        if (info != null && !info.primaryKey.isEmpty()) {
            return info.primaryKey;
        }
        return new ArrayList<String>(stored != null ? stored.keySet() : values.keySet());
    }

    /** Whether two rows of the same table stand for the same stored row (equal key values). */
    boolean sameKey(Row other) {
        if (!tableName.equalsIgnoreCase(other.tableName)) {
            return false;
        }
        for (String column : keyColumns()) {
            Object mine = get(column);
            Object theirs = other.get(column);
            if (mine instanceof GeneratedKey || theirs instanceof GeneratedKey) {
                if (mine != theirs) {
                    return false;
                }
            } else if (mine == null ? theirs != null : theirs == null || SQLBuilder.compare(mine, theirs, false) != 0) {
                return false;
            }
        }
        return true;
    }

    /** Marks the row as stored with its present values. */
    void markStored() {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            entry.setValue(resolve(entry.getValue()));
        }
        stored = new HashMap<String, Object>(values);
        changed.clear();
    }
}
