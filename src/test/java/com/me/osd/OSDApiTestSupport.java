package com.me.osd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.adventnet.db.api.RelationalAPI;

import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.json.JSONObject;

/**
 * The REST jobs' tests: data with no entry point of its own goes in with plain JDBC (parameterised
 * SQL), and errors are checked as the code's APIException codes with their HTTP status.
 */
public abstract class OSDApiTestSupport extends OSDTestServer {

    protected static void sql(String statement, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement ps = connection.prepareStatement(statement)) {
            // JDBC parameter indexes start at 1.
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /** The number in the first column of the query's first row. */
    protected static long number(String query) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); ResultSet rs = connection.prepareStatement(query).executeQuery()) {
            // A query with no row fails the test with the query as its message.
            assertTrue(query, rs.next());
            return rs.getLong(1);
        }
    }

    protected static void assertError(int status, String code, HttpResponse<String> response) {
        // The body is the message, so a wrong status shows what the server answered.
        assertEquals(response.body(), status, response.statusCode());
        assertEquals(code, new JSONObject(response.body()).getString("error_code"));
    }
}
