// Stand-in for the host framework's stand-alone persistence start for command-line tools: opens
// the same H2 data base as the server (its URL setting, schema loaded on the first connection), with
// the server's default server.home when none is given.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.io.File;
import java.sql.Connection;

public class StandAlonePersistence {

    public StandAlonePersistence() {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", new File("target/osd-home").getAbsolutePath());
        }
    }

    public void startServer() throws Exception {
        Connection connection = RelationalAPI.getInstance().getConnection();
        connection.close();
    }
}
