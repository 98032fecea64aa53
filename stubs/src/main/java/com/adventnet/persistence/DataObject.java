// Stand-in for the host framework's persistence API: the rows of one or more tables, grouped per
// table, as read from H2 or built for writing; Persistence writes what changed.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SortColumn;
import java.util.Iterator;

public interface DataObject {
    Object getFirstValue(String tableName, String columnName) throws DataAccessException;
    boolean isEmpty();
    void addRow(Row row) throws DataAccessException;
    Iterator<Row> getRows(String tableName) throws DataAccessException;
    void updateRow(Row row) throws DataAccessException;
    Row getRow(String tableName, Criteria criteria) throws DataAccessException;
    Row getRow(String tableName, Row row) throws DataAccessException;
    boolean containsTable(String tableName);
    Row getFirstRow(String tableName) throws DataAccessException;
    Row getRow(String tableName) throws DataAccessException;
    void set(String tableName, String columnName, Object value);
    int size(String tableName);
    Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;
    void deleteRow(Row row) throws DataAccessException;
    Object getValue(String tableName, String columnName, Criteria criteria) throws DataAccessException;
    Iterator get(String tableName, String columnName) throws DataAccessException;
    DataObject clone();
    void sortRows(String tableName, SortColumn[] sortColumns);
    void addJoin(Join join) throws DataAccessException;
    void deleteRows(String tableName, Criteria criteria) throws DataAccessException;
}
