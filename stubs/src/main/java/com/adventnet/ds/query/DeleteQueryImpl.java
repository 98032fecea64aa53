// Stand-in for the host framework's query API (a DELETE from one table); SQLBuilder turns it into
// one H2 statement with every value as a parameter.
package com.adventnet.ds.query;

public class DeleteQueryImpl implements DeleteQuery {
    final String tableName;
    Criteria criteria;

    public DeleteQueryImpl(String tableName) {
        this.tableName = tableName;
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }
}
