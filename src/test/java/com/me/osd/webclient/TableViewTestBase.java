package com.me.osd.webclient;

import static org.junit.Assert.assertEquals;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDTestServer;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/** Base of the table-view tests: rows written with plain JDBC, views read as the HTML table they render. */
public abstract class TableViewTestBase extends OSDTestServer {
    /**
     * The attributes must appear in this order: data-column, then an optional data-payload.
     */
    private static final Pattern CELL = Pattern.compile("<td data-column=\"([^\"]*)\"(?: data-payload=\"([^\"]*)\")?>");
    private static final Pattern HEADER = Pattern.compile("<th data-column=\"([^\"]*)\">");

    /** Runs one parameterised statement; returns the generated numeric key, or -1 when there is none. */
    protected static long sql(String statement, Object... params) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = connection.prepareStatement(statement, Statement.RETURN_GENERATED_KEYS)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Gives -1 when no key is generated or it is not numeric. The update count is
                // never returned.
                return keys.next() && keys.getObject(1) instanceof Number ? keys.getLong(1) : -1;
            }
        }
    }

    /** Requests the view (path with its query); it must answer 200. */
    protected static String view(String path) throws Exception {
        HttpResponse<String> response = get(path);
        // On a non-200 answer the assertion message is the body.
        assertEquals(response.body(), 200, response.statusCode());
        return response.body();
    }

    /** The shown columns, in order. */
    protected static List<String> headers(String html) {
        List<String> headers = new ArrayList<>();
        Matcher matcher = HEADER.matcher(html);
        while (matcher.find()) {
            headers.add(StringEscapeUtils.unescapeHtml(matcher.group(1)));
        }
        return headers;
    }

    /** The HTML of one column's cells, row by row (a cell may hold a table of its own). */
    protected static List<String> cells(String html, String column) {
        return column(html, column, false);
    }

    /** The PAYLOAD of one column's cells, row by row (null where a cell has none). */
    protected static List<String> payloads(String html, String column) {
        return column(html, column, true);
    }

    private static List<String> column(String html, String column, boolean payload) {
        List<String> values = new ArrayList<>();
        Matcher matcher = CELL.matcher(html);
        // The last cell of the table ends at the final "</tbody>".
        int end = html.lastIndexOf("</tbody>");
        while (matcher.find()) {
            // Column names are unescaped before comparing, so "&amp;" in the attribute matches
            // "&".
            if (!StringEscapeUtils.unescapeHtml(matcher.group(1)).equals(column)) {
                continue;
            }
            if (payload) {
                values.add(matcher.group(2) == null ? null : StringEscapeUtils.unescapeHtml(matcher.group(2)));
                continue;
            }
            // A cell's HTML runs up to the next cell's opening tag.
            int next = html.indexOf("<td data-column=\"", matcher.end());
            String cell = html.substring(matcher.end(), next < 0 ? end : next);
            // Strips a trailing "</tr><tr>" (9 characters) or "</tr>" (5), then "</td>" (5). For
            // example, "Backup-A</td></tr><tr>" yields "Backup-A".
            cell = cell.endsWith("</tr><tr>") ? cell.substring(0, cell.length() - 9) : cell;
            cell = cell.endsWith("</tr>") ? cell.substring(0, cell.length() - 5) : cell;
            values.add(cell.substring(0, cell.length() - 5));
        }
        return values;
    }

    /** Takes the write roles from the signed-in administrator (login 1) or gives them back. */
    protected static void setWriteRoles(boolean granted) throws Exception {
        if (granted) {
            // MERGE keyed on both columns, so granting twice adds no duplicate mappings.
            sql("MERGE INTO LoginRoleMapping (LOGIN_ID, ROLE_ID) KEY (LOGIN_ID, ROLE_ID) SELECT 1, ROLE_ID FROM FrameworkRole WHERE ROLE_NAME LIKE '%_Write'");
        } else {
            sql("DELETE FROM LoginRoleMapping WHERE LOGIN_ID = 1 AND ROLE_ID IN (SELECT ROLE_ID FROM FrameworkRole WHERE ROLE_NAME LIKE '%_Write')");
        }
    }
}
