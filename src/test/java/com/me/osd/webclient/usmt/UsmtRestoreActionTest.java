/*
 * Exercises usmtRestore.do on a USMT restore that is seeded directly in the database: the details
 * page, and the stop, pause and resume controls. A control is expected to reach the agent only
 * after that agent has connected and taken the deployment's task. Each control is then expected to
 * send a UserProfileReq, change USMT_RESTORE_STATUS and log one event with the MAC address.
 * Without an agent, a stop is expected to change nothing.
 */
package com.me.osd.webclient.usmt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.StrutsActionTestBase;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class UsmtRestoreActionTest extends StrutsActionTestBase {

    /**
     * A task deployment waiting for its target, whose template restores a backup with two user
     * profiles (rows a deployment writes when it starts; no entry point creates them here).
     */
    private static void restoreWaitingForTarget(long id, String macAddress) throws Exception {
        sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS_ID, MAC_ADDRESS) VALUES (?, ?)", id, macAddress);
        sql("INSERT INTO DeploymentDetails (DEPLOYMENT_ID, MAC_ADDRESS_ID, TEMPLATE_ID, DEPLOYMENT_STATUS, TIMESTAMP) VALUES (?, ?, 1, 3, 1)", id, id);
        sql("INSERT INTO OSDTaskToAuditMapping (DEPLOYMENT_ID, TASK_STATUS_ID) VALUES (?, 1)", id);
        // RESTORE_COMPLETED_TIME is 3723000 ms after the start. That is 3723 s, or 1 hour 2
        // minutes 3 seconds, which the duration check expects.
        sql("INSERT INTO USMTRestoreDetails (USMT_RESTORE_ID, MAC_ADDRESS_ID, USMT_BACKUP_ID, USMT_RESTORE_STATUS, RESTORE_INITIATED_TIME, RESTORE_COMPLETED_TIME, AVERAGE_SPEED, REMARKS) "
                + "VALUES (?, ?, 1, 2, 1000000, ?, 2048, 'Restoring')", id, id, 1000000L + 3723000L);
        sql("INSERT INTO PDUsmtRestore (DEPLOYMENT_ID, USMT_RESTORE_ID) VALUES (?, ?)", id, id);
        for (long user = 1; user <= 2; user++) {
            // Profile and restore-user IDs are id*10+user, so restore 1 gets users 11 and 12, as
            // checked on the page.
            sql("INSERT INTO UserProfileDetails (USER_PROFILE_ID, USER_NAME, GROUP_NAME) VALUES (?, ?, 'Users')", id * 10 + user, "user" + user);
            sql("INSERT INTO RestoreUserProfileRel (USMT_RESTORE_USER_ID, USMT_RESTORE_ID, USER_PROFILE_ID) VALUES (?, ?, ?)", id * 10 + user, id, id * 10 + user);
            // Each user gets its own progress row: 40 percent for user 1 and 80 percent for user
            // 2, each with size 4096.
            sql("INSERT INTO USMTRestoreInProgress (USMT_RESTORE_ID, USMT_RESTORE_USER_ID, COMPLETED_PERCENT, CURRENT_PHASE, TOTAL_SIZE) VALUES (?, ?, ?, 2, 4096)", id, id * 10 + user, 40f * user);
        }
        // The row with user ID -1 carries the whole restore's figures; the page's
        // overallBackupSize of 8192 is expected to come from it.
        sql("INSERT INTO USMTRestoreInProgress (USMT_RESTORE_ID, USMT_RESTORE_USER_ID, COMPLETED_PERCENT, CURRENT_PHASE, TOTAL_SIZE) VALUES (?, -1, 60, 2, 8192)", id);
    }

    // S-27: the details page shows a running restore with its two users; stop, pause and resume
    // go to the agent that took the deployment and are recorded.
    @Test
    public void restoreDetailsAndControl() throws Exception {
        restoreWaitingForTarget(1, "00:11:22:33:44:55");
        String page = get("/usmtRestore.do?actionToCall=restoreDetails&usmtRestoreID=1").body();
        assertEquals("2", attr(page, "usmtRestoreStatus"));
        assertEquals("2048", attr(page, "averageSpeed"));
        assertEquals("8192", attr(page, "overallBackupSize"));
        assertEquals("1 hour 2 minutes 3 seconds ", attr(page, "duration"));
        assertTrue(page, page.contains("\"USMT_RESTORE_USER_ID\":11") && page.contains("\"USMT_RESTORE_USER_ID\":12"));

        // The agent asks for its task using the deployment's MAC address. The task answer must
        // arrive before any control is sent, so that the deployment is held by this agent.
        BlockingQueue<String> agent = connectAgent(500);
        sendAsAgent("{\"OSDRequest\":{\"ACTIVE_APPLICATION\":5,\"REQUEST_TYPE\":8,\"BRANCH_OFFICE_ID\":1,\"MAC_ADDRESS\":\"00:11:22:33:44:55\"}}");
        assertTrue(new JSONObject(agent.poll(10, TimeUnit.SECONDS)).getJSONObject("OSDTaskResponse").getBoolean("IS_TASK_AVAILABLE"));

        // Pairs of the PROFILE_REQ_TYPE expected at the agent and the USMT_RESTORE_STATUS expected
        // afterwards: stop gives 9 and 7, pause gives 7 and 6, and resume gives 8 and 8.
        int[][] controls = {{9, 7}, {7, 6}, {8, 8}};
        String[] actions = {"stopRestore", "pauseRestore", "resumeRestore"};
        for (int i = 0; i < actions.length; i++) {
            get("/usmtRestore.do?actionToCall=" + actions[i] + "&usmtRestoreID=1");
            JSONObject request = new JSONObject(agent.poll(10, TimeUnit.SECONDS)).getJSONObject("UserProfileReq");
            assertEquals(controls[i][0], request.getInt("PROFILE_REQ_TYPE"));
            assertEquals(1L, request.getLong("USMT_RESTORE_ID"));
            assertEquals(controls[i][1], value("SELECT USMT_RESTORE_STATUS FROM USMTRestoreDetails WHERE USMT_RESTORE_ID = 1"));
        }
        // Each of the three controls is expected to log exactly one event, with the MAC address as
        // its remark argument.
        assertEquals(3L, value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE IN (10061, 10062, 10063) AND REMARKS_ARGS = '00:11:22:33:44:55'"));
    }

    // S-27: without an agent holding the deployment a stop is not recorded.
    @Test
    public void stopWithoutAgentChangesNothing() throws Exception {
        // Restore 2 uses its own MAC address, and no agent asks for its task, so the stop must
        // leave status 2 and log no event.
        restoreWaitingForTarget(2, "00:11:22:33:44:66");
        get("/usmtRestore.do?actionToCall=stopRestore&usmtRestoreID=2");
        assertEquals(2, value("SELECT USMT_RESTORE_STATUS FROM USMTRestoreDetails WHERE USMT_RESTORE_ID = 2"));
        assertEquals(0L, value("SELECT COUNT(*) FROM EventLog WHERE EVENT_CODE = 10061 AND REMARKS_ARGS = '00:11:22:33:44:66'"));
    }
}
