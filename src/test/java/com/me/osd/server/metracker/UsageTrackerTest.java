package com.me.osd.server.metracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.onpremise.server.metrack.METrackerUtil;
import com.me.osd.server.ServerJobTestBase;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Properties;

import org.json.JSONObject;
import org.junit.Test;

/** The module's trackers as the framework's tracking run (the tracker stand-in) collects them. */
public class UsageTrackerTest extends ServerJobTestBase {

    private static void write(String path, String text) throws Exception {
        File file = new File(serverHome, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    // TRK-1: the counts of several modules, with their error codes and operating systems, reach
    // the tracking data under the module's keys; it is written to the tracking file too.
    @Test
    public void trackingRunCollectsTheModuleCounts() throws Exception {
        sql("INSERT INTO OSDMETrackDataCount(MODULE_ID, STATUS, COUNT) VALUES (2, 'SUCCESS', 3), (2, 'FAILED', 1), (3, 'CREATED', 4), (11, 'SUCCESS', 2)");
        sql("INSERT INTO OSDMETrackErrorDataCount(MODULE_ID, STATUS, SYSTEM_ERROR_CODE, INTERNAL_ERROR_CODE, COUNT) VALUES (2, 'FAILED', 5, 12, 1), (10, 'FAILED', 53, 0, 2)");
        sql("INSERT INTO OSDMETrackOSDataCount(MODULE_ID, OS_DATA, COUNT) VALUES (2, 'Windows 10', 3)");
        Properties data = METrackerUtil.collectTrackingData();
        JSONObject images = new JSONObject(data.getProperty("osd.IMAGES_COUNT"));
        assertEquals(3, images.getInt("SUCCESS"));
        assertEquals(1, images.getJSONObject("FAILED").getInt("SEC:5,IEC:12"));
        assertEquals(2, images.getJSONObject("FAILED").getInt("SEC:53,IEC:0"));
        assertEquals(3, images.getJSONObject("COUNT_BY").getInt("Windows 10"));
        assertEquals(4, new JSONObject(data.getProperty("osd.TEMPLATES_COUNT")).getInt("CREATED"));
        assertEquals(2, new JSONObject(data.getProperty("osd.USMT_COUNT")).getInt("SUCCESS"));
        assertEquals("{}", data.getProperty("osd.RO_Details"));
        Properties written = new Properties();
        try (FileReader reader = new FileReader(new File(serverHome, "conf/METracking/metrackdata.properties"))) {
            written.load(reader);
        }
        assertEquals(data, written);
    }

    // TRK-2: the installation details carry the country in Installation_Details with the system
    // log's values and the administrator's language, and the start-up file split by its LA_ keys.
    @Test
    public void installationDetailsFoldInSystemLogAndStartupFile() throws Exception {
        write("logs/systemlog.txt", "Other: 1\nErrReadmeExitVal: 3\nInstallerSelectedLang=fr\n");
        write("conf/METracking/startupinfo.conf", "LA_Count=2\nBoot_Time=40\n");
        sql("INSERT INTO UserLocale(USER_ID, LANGUAGE_CODE, COUNTRY_CODE) VALUES (1, 'de', 'DE')");
        Properties data = METrackerUtil.collectTrackingData();
        assertFalse(data.containsKey("OS_Country"));
        JSONObject installation = new JSONObject(data.getProperty("Installation_Details"));
        assertTrue(installation.has("OS_Country"));
        assertEquals(" 3", installation.getString("ErrReadmeExitVal"));
        assertEquals("fr", installation.getString("InstallerSelectedLang"));
        assertEquals("de", installation.getString("AdminUserLang"));
        assertEquals("{\"LA_Count\":\"2\"}", data.getProperty("Login_Details"));
        assertEquals("{\"Boot_Time\":\"40\"}", data.getProperty("Startup_Details"));
    }
}
