// Stand-in for the host framework's query API (a condition tree of column comparisons); SQLBuilder
// turns it into an H2 WHERE clause with parameters, or evaluates it on in-memory rows.
package com.adventnet.ds.query;

public class Criteria {
    // A leaf compares column with value; a node joins left and right with AND or OR.
    final Column column;
    final Object value;
    final int comparator;
    final boolean caseSensitive;
    final Criteria left;
    final Criteria right;
    final boolean isAnd;
    final boolean negated;

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    /** caseSensitive false compares text columns without regard to case. */
    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this(column, value, comparator, caseSensitive, null, null, false, false);
    }

    private Criteria(Column column, Object value, int comparator, boolean caseSensitive, Criteria left, Criteria right, boolean isAnd, boolean negated) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
        this.left = left;
        this.right = right;
        this.isAnd = isAnd;
        this.negated = negated;
    }

    private static Criteria combine(Criteria left, Criteria right, boolean isAnd) {
        if (right == null) {
            return left;
        }
        return new Criteria(null, null, 0, true, left, right, isAnd, false);
    }

    public Criteria and(Criteria criteria) {
        return combine(this, criteria, true);
    }

    public Criteria and(Column column, Object value, int comparator) {
        return and(new Criteria(column, value, comparator));
    }

    public Criteria or(Criteria criteria) {
        return combine(this, criteria, false);
    }

    public Criteria and(Column column, String value, int comparator, boolean caseSensitive) {
        return and(new Criteria(column, value, comparator, caseSensitive));
    }

    public Criteria negate() {
        return new Criteria(column, value, comparator, caseSensitive, left, right, isAnd, !negated);
    }
}
