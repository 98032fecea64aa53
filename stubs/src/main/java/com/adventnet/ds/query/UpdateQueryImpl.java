// Stand-in for the host framework's query API (an UPDATE of one table); SQLBuilder turns it into
// one H2 statement with every value as a parameter.
package com.adventnet.ds.query;

import java.util.LinkedHashMap;
import java.util.Map;

public class UpdateQueryImpl implements UpdateQuery {
    final String tableName;
    final Map<String, Object> updateColumns = new LinkedHashMap<String, Object>();
    Criteria criteria;

    public UpdateQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setUpdateColumn(String columnName, Object value) {
        updateColumns.put(columnName, value);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
