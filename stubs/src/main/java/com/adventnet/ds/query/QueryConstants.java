// Stand-in for the host framework's query API (comparator codes of a Criteria); the work is handed
// to H2 through SQLBuilder. The values follow the raw numbers the module passes: 0 equal, 1 not
// equal, 8 in, 9 not in, 6 less or equal (the same time-stamp checks use 6 and LESS_EQUAL).
// SQLBuilder also reads 2 (like, '*' wildcards), 5 (greater or equal) and 12 (contains).
package com.adventnet.ds.query;

public class QueryConstants {
    public static final int EQUAL = 0;
    public static final int IN = 8;
    public static final int NOT_EQUAL = 1;
    public static final int NOT_IN = 9;
    public static final int LESS_EQUAL = 6;
}
