// Stand-in for the host framework's tracker utility: the installation's tracking id, created once
// (random) and kept in <server.home>/conf/METracking/metrackid.txt.
package com.me.devicemanagement.onpremise.server.metrack;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class METrackerUtil {
    public static synchronized String getMEDCTrackId() throws Exception {
        File idFile = new File(System.getProperty("server.home"), "conf" + File.separator + "METracking" + File.separator + "metrackid.txt");
        if (idFile.isFile()) {
            String id = new String(Files.readAllBytes(idFile.toPath()), StandardCharsets.UTF_8).trim();
            if (!id.isEmpty()) {
                return id;
            }
        }
        String id = UUID.randomUUID().toString();
        idFile.getParentFile().mkdirs();
        Files.write(idFile.toPath(), id.getBytes(StandardCharsets.UTF_8));
        return id;
    }
}
