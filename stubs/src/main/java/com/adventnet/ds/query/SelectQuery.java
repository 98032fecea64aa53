// Stand-in for the host framework's query API (a SELECT over a table and its joins); SQLBuilder
// turns it into one H2 statement with every value as a parameter.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addJoin(Join join);
    void addSelectColumn(Column column);
    void setCriteria(Criteria criteria);
    void setDistinct(boolean distinct);
    Criteria getCriteria();
    void addSortColumn(SortColumn sortColumn);
    void setGroupByClause(GroupByClause groupByClause);
    void addSelectColumns(List columns);
}
