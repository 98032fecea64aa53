package com.me.osd.server.websocket;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDTestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Helpers of the agent channel and queue tests: a connected test agent, SQL and waiting. */
public abstract class AgentChannelTestBase extends OSDTestServer {

    protected static TestAgent connect(long clientId) throws Exception {
        TestAgent agent = new TestAgent(baseURL, "clientId=" + clientId + "&clientType=1");
        // Returns only once the client manager lists the client, so a test never sends before the
        // server has registered the agent.
        waitFor(() -> ImageCreationClientManager.isClientAvailable(clientId));
        return agent;
    }

    /** JSON text from single quotes, to keep the messages readable. */
    protected static String json(String text) {
        // Every single quote becomes a double quote, so no message text here can hold an
        // apostrophe.
        return text.replace('\'', '"');
    }

    /** The rows of a query, each a map of upper-case column name to value. */
    protected static List<Map<String, Object>> rows(String sql, Object... params) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<Map<String, Object>> result = new ArrayList<>();
            // Inserts also go through rows(); they produce no result set, so they return an empty
            // list.
            if (statement.execute()) {
                try (ResultSet resultSet = statement.getResultSet()) {
                    while (resultSet.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int c = 1; c <= resultSet.getMetaData().getColumnCount(); c++) {
                            row.put(resultSet.getMetaData().getColumnLabel(c), resultSet.getObject(c));
                        }
                        result.add(row);
                    }
                }
            }
            return result;
        }
    }

    protected static Object value(String sql, Object... params) throws Exception {
        List<Map<String, Object>> result = rows(sql, params);
        // Null means either no row or a null first column; waitFor conditions rely on null meaning
        // "not written yet".
        return result.isEmpty() ? null : result.get(0).values().iterator().next();
    }

    /** Waits up to 10 s for the condition (messages are handled on the socket's and the queues' threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // A null result counts as not met; an exception from the condition ends the wait at once.
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in 10 s");
            }
            Thread.sleep(50);
        }
    }
}
