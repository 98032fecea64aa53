// Stand-in for the host framework's DataObject-to-JSON converter: {"Table": [{"COLUMN": value, ...}, ...], ...}
// with the tables in the order of their first row and every column of each row (null as JSON null).
package com.adventnet.persistence.json;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Do2JsonConverter {

    public static String getSerializedJsonString(DataObject dataObject) {
        return getJsonObject(dataObject).toString();
    }

    public static String getJsonString(DataObject dataObject) {
        return getJsonObject(dataObject).toString();
    }

    public static JSONObject getJsonObject(DataObject dataObject) {
        JSONObject result = new JSONObject();
        try {
            for (String table : ((WritableDataObject) dataObject).getTableNames()) {
                JSONArray rows = new JSONArray();
                for (Iterator<Row> iterator = dataObject.getRows(table); iterator.hasNext();) {
                    Row row = iterator.next();
                    List columns = row.getColumns();
                    List values = row.getValues();
                    JSONObject json = new JSONObject();
                    for (int i = 0; i < columns.size(); i++) {
                        json.put((String) columns.get(i), values.get(i) == null ? JSONObject.NULL : values.get(i));
                    }
                    rows.put(json);
                }
                result.put(table, rows);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot convert the DataObject to JSON", e);
        }
        return result;
    }
}
