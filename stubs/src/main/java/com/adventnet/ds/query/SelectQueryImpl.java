// Stand-in for the host framework's query API (a SELECT over a table and its joins); SQLBuilder
// turns it into one H2 statement with every value as a parameter.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    final Table table;
    final List<Join> joins = new ArrayList<Join>();
    final List<Column> selectColumns = new ArrayList<Column>();
    final List<SortColumn> sortColumns = new ArrayList<SortColumn>();
    Criteria criteria;
    boolean distinct;
    GroupByClause groupBy;

    public SelectQueryImpl(Table table) {
        this.table = table;
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public void setGroupByClause(GroupByClause groupByClause) {
        this.groupBy = groupByClause;
    }

    public void addSelectColumns(List columns) {
        for (Object column : columns) {
            selectColumns.add((Column) column);
        }
    }
}
