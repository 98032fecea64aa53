// Stand-in for the host framework's query API (the GROUP BY columns of a query); the work is
// handed to H2 through SQLBuilder.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class GroupByClause {
    final List<Column> columns;

    public GroupByClause(List columns) {
        this.columns = new ArrayList<Column>(columns);
    }
}
