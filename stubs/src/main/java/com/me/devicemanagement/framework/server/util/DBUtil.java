// Stand-in for the host framework's data base helpers: column values of rows, and the values that
// the seeded rows received for their generated keys ("Table:column:index" names the index-th
// value of the column, in ascending order).
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.Row;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBUtil {
    private static final Pattern UVH_NAME = Pattern.compile("([A-Za-z_][A-Za-z0-9_]*):([A-Za-z_][A-Za-z0-9_]*):([0-9]+)");

    public static List getColumnValuesAsList(Iterator<Row> rows, String columnName) {
        List values = new ArrayList();
        while (rows.hasNext()) {
            values.add(rows.next().get(columnName));
        }
        return values;
    }

    /** The value, or null when the table has fewer rows; IllegalArgumentException for a malformed name. */
    public static Object getUVHValue(String uvhName) throws Exception {
        Matcher m = UVH_NAME.matcher(uvhName == null ? "" : uvhName.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Not a Table:column:index name: " + uvhName);
        }
        // Table and column are checked to be plain identifiers above; the index is a parameter.
        String sql = "SELECT " + m.group(2) + " FROM " + m.group(1) + " ORDER BY " + m.group(2) + " LIMIT 1 OFFSET ?";
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setInt(1, Integer.parseInt(m.group(3)));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }
}
