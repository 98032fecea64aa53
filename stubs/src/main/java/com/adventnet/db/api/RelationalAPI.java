// Stand-in for the host framework's relational API: plain JDBC connections to the H2 data base
// (URL from -Dosd.db.url, default <server.home>/db/osd) and queries run into a DataSet. The first
// connection of the process loads the schema scripts from the class path.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SQLBuilder;
import com.adventnet.ds.query.SelectQuery;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.h2.jdbcx.JdbcConnectionPool;
import org.h2.tools.RunScript;

public class RelationalAPI {
    private static final Logger LOGGER = Logger.getLogger("OSDLogger");
    private static final RelationalAPI INSTANCE = new RelationalAPI();
    /** Loaded in this order on the first connection, each only if it is on the class path. */
    private static final String[] SCHEMA_SCRIPTS = {"/framework-schema.sql", "/framework-services-schema.sql", "/framework-hosts-schema.sql", "/osd-schema.sql"};

    private volatile JdbcConnectionPool pool;

    public static RelationalAPI getInstance() {
        return INSTANCE;
    }

    private static String getURL() {
        String home = System.getProperty("server.home");
        String defaultURL = "jdbc:h2:file:" + new File(home != null ? home : ".", "db" + File.separator + "osd").getAbsolutePath() + ";AUTO_SERVER=TRUE";
        return System.getProperty("osd.db.url", defaultURL);
    }

    /** A connection to the data base; the caller closes it. The first call opens the data base and loads the schema. */
    public Connection getConnection() throws SQLException {
        if (pool == null) {
            synchronized (this) {
                if (pool == null) {
                    JdbcConnectionPool newPool = JdbcConnectionPool.create(getURL(), "sa", "");
                    newPool.setMaxConnections(100);
                    try (Connection connection = newPool.getConnection()) {
                        for (String script : SCHEMA_SCRIPTS) {
                            InputStream stream = RelationalAPI.class.getResourceAsStream(script);
                            if (stream != null) {
                                try (Reader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                                    RunScript.execute(connection, reader);
                                } catch (IOException e) {
                                    throw new SQLException("Cannot read schema script " + script, e);
                                }
                                LOGGER.log(Level.INFO, "Loaded schema script {0}", script);
                            }
                        }
                    } catch (SQLException e) {
                        newPool.dispose();
                        throw e;
                    }
                    pool = newPool;
                }
            }
        }
        return pool.getConnection();
    }

    public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
        return SQLBuilder.executeQuery(query, connection);
    }
}
