// Stand-in for the host framework's query API (a column of a table, optionally aggregated); the
// work is handed to H2 through SQLBuilder.
package com.adventnet.ds.query;

public class Column {
    final String tableName;
    final String columnName;
    /** SUM, COUNT or MAX, or null for the plain column. */
    final String function;
    final boolean distinct;

    public Column(String tableName, String columnName) {
        this(tableName, columnName, null, false);
    }

    private Column(String tableName, String columnName, String function, boolean distinct) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.function = function;
        this.distinct = distinct;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public Column summation() {
        return new Column(tableName, columnName, "SUM", distinct);
    }

    public Column count() {
        return new Column(tableName, columnName, "COUNT", distinct);
    }

    public Column distinct() {
        return new Column(tableName, columnName, function, true);
    }

    public Column maximum() {
        return new Column(tableName, columnName, "MAX", distinct);
    }
}
