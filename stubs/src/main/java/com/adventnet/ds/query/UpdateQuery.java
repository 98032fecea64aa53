// Stand-in for the host framework's query API (an UPDATE of one table); SQLBuilder turns it into
// one H2 statement with every value as a parameter.
package com.adventnet.ds.query;

public interface UpdateQuery {
    void setUpdateColumn(String columnName, Object value);
    void setCriteria(Criteria criteria);
}
