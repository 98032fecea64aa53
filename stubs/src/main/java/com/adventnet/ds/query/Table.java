// Stand-in for the host framework's query API (a table named in a query); the work is handed to H2
// through SQLBuilder.
package com.adventnet.ds.query;

public class Table {
    final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }
}
