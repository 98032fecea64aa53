// Stand-in for the host framework's stand-alone persistence start for command-line tools: opens
// the same H2 data base as the server (its URL setting, schema loaded on the first connection).
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;

import java.sql.Connection;

public class StandAlonePersistence {

    public StandAlonePersistence() {
    }

    public void startServer() throws Exception {
        Connection connection = RelationalAPI.getInstance().getConnection();
        connection.close();
    }
}
