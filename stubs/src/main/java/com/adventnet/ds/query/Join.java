// Stand-in for the host framework's query API (a join between two tables on column pairs); the
// work is handed to H2 through SQLBuilder. The module's comments at its joins say type 2 drops
// rows without a partner and type 1 keeps them, so INNER_JOIN is 2 and LEFT_JOIN is 1.
package com.adventnet.ds.query;

public class Join {
    public static final int LEFT_JOIN = 1;
    public static final int INNER_JOIN = 2;

    final String leftTable;
    final String rightTable;
    final String[] leftColumns;
    final String[] rightColumns;
    final int joinType;

    public Join(String leftTable, String rightTable, String[] leftColumns, String[] rightColumns, int joinType) {
        this.leftTable = leftTable;
        this.rightTable = rightTable;
        this.leftColumns = leftColumns;
        this.rightColumns = rightColumns;
        this.joinType = joinType;
    }
}
