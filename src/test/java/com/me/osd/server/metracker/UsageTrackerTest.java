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
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The module's trackers as the framework's tracking run (the tracker stand-in), which the start
 * sets going every second here, collects them into the tracking file.
 */
public class UsageTrackerTest extends ServerJobTestBase {
    /** Starts the program as the base class does, with the tracking run's period set to a second. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The period is read under the tracker class's name as an ISO-8601 duration (PT1S is one
        // second). It has to be set before the start reads it.
        System.setProperty(METrackerUtil.class.getName(), "PT1S");
        ServerJobTestBase.startServer();
    }

    private static void write(String path, String text) throws Exception {
        File file = new File(serverHome, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /** The tracking file as the last run wrote it (empty while it is being written). */
    private static Properties tracked() {
        Properties written = new Properties();
        // The file is read afresh on every call. A missing or half-written file yields empty
        // properties, so an await simply tries again.
        try (FileReader reader = new FileReader(new File(serverHome, "conf/METracking/metrackdata.properties"))) {
            written.load(reader);
        } catch (Exception e) {
            // not written yet
        }
        return written;
    }

    private static JSONObject images() {
        // The "{}" default turns a missing key into an empty object, on which optInt answers 0.
        return new JSONObject(tracked().getProperty("osd.IMAGES_COUNT", "{}"));
    }

    // TRK-1: the counts of several modules, with their error codes and operating systems, reach
    // the tracking file under the module's keys; a later run counts an image repository that
    // could not be added (its share unreachable) since.
    @Test
    public void trackingRunCollectsTheModuleCounts() throws Exception {
        // Per the assertions below, module 2 is reported under osd.IMAGES_COUNT, 3 under
        // osd.TEMPLATES_COUNT and 11 under osd.USMT_COUNT.
        sql("INSERT INTO OSDMETrackDataCount(MODULE_ID, STATUS, COUNT) VALUES (2, 'SUCCESS', 3), (2, 'FAILED', 1), (3, 'CREATED', 4), (11, 'SUCCESS', 2)");
        sql("INSERT INTO OSDMETrackErrorDataCount(MODULE_ID, STATUS, SYSTEM_ERROR_CODE, INTERNAL_ERROR_CODE, COUNT) VALUES (2, 'FAILED', 5, 12, 1), (10, 'FAILED', 53, 0, 2)");
        sql("INSERT INTO OSDMETrackOSDataCount(MODULE_ID, OS_DATA, COUNT) VALUES (2, 'Windows 10', 3)");
        // This waits for a run that wrote both the image count and the USMT key, so the one
        // snapshot taken next holds every key checked.
        assertTrue(await(() -> images().optInt("SUCCESS") == 3 && tracked().containsKey("osd.USMT_COUNT")));
        Properties data = tracked();
        JSONObject images = new JSONObject(data.getProperty("osd.IMAGES_COUNT"));
        // Error counts are keyed "SEC:<system code>,IEC:<internal code>", so system 5 with
        // internal 12 gives "SEC:5,IEC:12".
        assertEquals(1, images.getJSONObject("FAILED").getInt("SEC:5,IEC:12"));
        // Module 10's error count is expected under the image counts' FAILED entry as well.
        assertEquals(2, images.getJSONObject("FAILED").getInt("SEC:53,IEC:0"));
        assertEquals(3, images.getJSONObject("COUNT_BY").getInt("Windows 10"));
        assertEquals(4, new JSONObject(data.getProperty("osd.TEMPLATES_COUNT")).getInt("CREATED"));
        assertEquals(2, new JSONObject(data.getProperty("osd.USMT_COUNT")).getInt("SUCCESS"));
        // With no remote office rows, the run still writes the key, as an empty object.
        assertEquals("{}", data.getProperty("osd.RO_Details"));

        addAgentTargets();
        String repository = new JSONObject().put("repositoryName", "Lost").put("repositoryPath", "\\\\nohost\\images").put("credentialID", 1).put("remoteOfficeID", 1).toString();
        // The share \\nohost cannot be reached, so the add is refused. Only a later run counts it
        // under SHARE_ERROR.
        assertFalse(new JSONObject(call("POST", "/api/osdeployer/repositories/image", "application/repositoryDetails.v1+json", repository).body()).getBoolean("isRepositoryAdded"));
        assertTrue(await(() -> {
            JSONObject counts = images();
            return counts.has("SHARE_ERROR") && counts.getJSONObject("SHARE_ERROR").optInt("SEC:53,IEC:0") == 1;
        }));
    }

    // TRK-2: the installation details carry the country in Installation_Details with the system
    // log's values and the administrator's language, and the start-up file split by its LA_ keys.
    @Test
    public void installationDetailsFoldInSystemLogAndStartupFile() throws Exception {
        // Values after a colon keep their leading space (" 3" at the ErrReadmeExitVal check),
        // while the "=" line is taken too.
        write("logs/systemlog.txt", "Other: 1\nErrReadmeExitVal: 3\nInstallerSelectedLang=fr\n");
        write("conf/METracking/startupinfo.conf", "LA_Count=2\nBoot_Time=40\n");
        sql("INSERT INTO UserLocale(USER_ID, LANGUAGE_CODE, COUNTRY_CODE) VALUES (1, 'de', 'DE')");
        assertTrue(await(() -> {
            Properties run = tracked();
            return run.getProperty("Installation_Details", "").contains("\"AdminUserLang\":\"de\"") && run.getProperty("Installation_Details").contains("InstallerSelectedLang")
                    && run.containsKey("Login_Details");
        }));
        Properties data = tracked();
        // OS_Country sits only inside Installation_Details, never as a top-level key of the file.
        assertFalse(data.containsKey("OS_Country"));
        JSONObject installation = new JSONObject(data.getProperty("Installation_Details"));
        assertTrue(installation.has("OS_Country"));
        assertEquals(" 3", installation.getString("ErrReadmeExitVal"));
        assertEquals("fr", installation.getString("InstallerSelectedLang"));
        assertEquals("de", installation.getString("AdminUserLang"));
        // Keys starting with LA_ go to Login_Details and the rest to Startup_Details.
        assertEquals("{\"LA_Count\":\"2\"}", data.getProperty("Login_Details"));
        assertEquals("{\"Boot_Time\":\"40\"}", data.getProperty("Startup_Details"));
    }
}
