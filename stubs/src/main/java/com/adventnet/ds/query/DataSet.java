// Stand-in for the host framework's query API (the rows of a query run through RelationalAPI); the
// rows are read from H2 when the query runs, so the data set outlives its connection.
package com.adventnet.ds.query;

import java.util.List;

public class DataSet {
    private final List<String> labels;
    private List<Object[]> rows;
    private int position = -1;

    DataSet(List<String> labels, List<Object[]> rows) {
        this.labels = labels;
        this.rows = rows;
    }

    /** The value of the current row by 1-based column index or by column name. */
    public Object getValue(Object column) {
        if (position < 0 || rows == null || position >= rows.size()) {
            throw new IllegalStateException("No current row in the data set");
        }
        if (column instanceof Number) {
            return rows.get(position)[((Number) column).intValue() - 1];
        }
        for (int i = 0; i < labels.size(); i++) {
            if (labels.get(i).equalsIgnoreCase(String.valueOf(column))) {
                return rows.get(position)[i];
            }
        }
        throw new IllegalArgumentException("No column " + column + " in the data set");
    }

    public void close() {
        rows = null;
    }

    public boolean next() {
        return rows != null && ++position < rows.size();
    }

    public String getAsString(String column) {
        Object value = getValue(column);
        return value == null ? null : value.toString();
    }

    public Long getAsLong(String column) {
        Object value = getValue(column);
        if (value == null) {
            return null;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }
}
