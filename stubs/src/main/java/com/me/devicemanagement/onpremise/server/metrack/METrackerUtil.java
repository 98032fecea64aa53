// Stand-in for the host framework's tracker utility: the installation's tracking id, created once
// (random) and kept in <server.home>/conf/METracking/metrackid.txt; the modules' usage trackers and
// the installation-details tracker, registered by the product at its start; and the framework's
// tracking run, collectTrackingData, which writes what they report to a file (nothing is sent).
package com.me.devicemanagement.onpremise.server.metrack;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class METrackerUtil {
    private static final Map<String, MEDMTracker> TRACKERS = new ConcurrentHashMap<>();
    private static volatile MEInstallationDetails installationDetails = new MEInstallationDetails();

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

    /** The usage tracker of a module (replaces an earlier one of the module). */
    public static void addTracker(String module, MEDMTracker tracker) {
        TRACKERS.put(module, tracker);
    }

    /** The product's installation-details tracker (replaces the framework's own). */
    public static void setInstallationDetails(MEInstallationDetails details) {
        installationDetails = details;
    }

    /**
     * The framework's tracking run: the installation details, then each module's tracker
     * properties as "<module>.<key>", written to <server.home>/conf/METracking/metrackdata.properties
     * and returned.
     */
    public static synchronized Properties collectTrackingData() throws Exception {
        Properties data = new Properties();
        installationDetails.getInstallationDetails().forEach((key, value) -> data.setProperty(key.toString(), String.valueOf(value)));
        TRACKERS.forEach((module, tracker) -> tracker.getTrackerProperties().forEach((key, value) -> data.setProperty(module + "." + key, String.valueOf(value))));
        File dataFile = new File(System.getProperty("server.home"), "conf" + File.separator + "METracking" + File.separator + "metrackdata.properties");
        dataFile.getParentFile().mkdirs();
        try (OutputStream out = Files.newOutputStream(dataFile.toPath())) {
            data.store(out, "Usage tracking data");
        }
        return data;
    }
}
