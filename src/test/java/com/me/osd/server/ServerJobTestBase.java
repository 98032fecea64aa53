package com.me.osd.server;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDTestServer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Rows in and out of the test server's data base, and waiting for what a worker thread does. */
public abstract class ServerJobTestBase extends OSDTestServer {

    protected static void sql(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    /** The first column of each row, as text (null stays null). */
    protected static List<String> column(String sql, Object... values) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    result.add(rows.getString(1));
                }
            }
        }
        return result;
    }

    protected static String value(String sql, Object... values) throws Exception {
        List<String> result = column(sql, values);
        return result.isEmpty() ? null : result.get(0);
    }

    /** Waits up to 20 s for the condition; true when it came. */
    protected static boolean await(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.call()) {
                return true;
            }
        }
        return condition.call();
    }
}
