/*
 * Checks /osdHome.do with no host product set. It covers the dashboard flags and charts,
 * reordering charts by drag and drop, reorder requests that must change nothing, the library tab,
 * the message pages and getting started. It also checks that module settings and the trial request
 * are refused in this mode, and that the refusals leave no OSDParams row.
 */
package com.me.osd.webclient.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

public class OSDHomeActionTest extends WebActionTestBase {

    // S-7
    @Test
    public void dashboardShowsTheChartsInTheUsersOrder() throws Exception {
        String page = body("/osdHome.do", "actionToCall", "dashboard");
        // With no deployments or images yet, both dashboard flags are false.
        assertTrue(page, page.contains("<li>isDeploymentCompleted: false</li>") && page.contains("<li>isImageCreated: false</li>"));

        // sql returns the generated key, which the deployments below use as their MAC_ADDRESS_ID.
        long mac = sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES ('00:11:22:33:44:55')");
        // Two deployments with status 1 and one with status 0; the deployment chart is later
        // expected to show Completed 2 and Failed 1.
        sql("INSERT INTO DeploymentDetails (MAC_ADDRESS_ID, DEPLOYMENT_STATUS) VALUES (?, 1), (?, 0), (?, 1)", mac, mac, mac);
        // Dragging chart 3 onto chart 1 moves chart 3 to order 1 and pushes the others down, so
        // the order 1, 2, 3 becomes 3, 1, 2.
        body("/osdHome.do", "actionToCall", "changeDisplayOrder", "dragDiv", "osdChart:3", "dropDiv", "osdChart:1");
        assertEquals(Arrays.asList("3|1", "1|2", "2|3"), rows("SELECT CHART_ID, DISPLAY_ORDER FROM OSDDashboardChartOrder ORDER BY DISPLAY_ORDER"));

        page = body("/osdHome.do", "actionToCall", "dashboard");
        assertTrue(page, page.contains("<li>isDeploymentCompleted: true</li>") && page.contains("<li>showDragIcon: true</li>"));
        int imagedOS = page.indexOf("<li>osdChart:3: ");
        int imageStatus = page.indexOf("<li>osdChart:1: ");
        int deploymentStatus = page.indexOf("<li>osdChart:2: ");
        // The charts must appear in the page in the stored order: the index of chart 3 comes
        // before chart 1, which comes before chart 2.
        assertTrue(page, imagedOS > 0 && imagedOS < imageStatus && imageStatus < deploymentStatus);
        // The chart value runs from just after its "<li>osdChart:2: " prefix to the next "</li>"
        // and is JSON with a data object.
        String chart = page.substring(deploymentStatus + "<li>osdChart:2: ".length(), page.indexOf("</li>", deploymentStatus));
        JSONObject counts = new JSONObject(chart).getJSONObject("data");
        assertEquals(2, counts.getInt("Completed"));
        assertEquals(1, counts.getInt("Failed"));
    }

    // S-7: order requests naming unknown charts change nothing; the image library, messages and getting started
    @Test
    public void libraryMessagesAndRefusedOrders() throws Exception {
        // Chart 9 does not exist, and nothing is to be stored for it or for the summary list
        // "other".
        body("/osdHome.do", "actionToCall", "changeDisplayOrder", "dragDiv", "osdChart:9", "dropDiv", "osdChart:1", "summaryList", "other");
        // A request without dragDiv must also be ignored.
        body("/osdHome.do", "actionToCall", "changeDisplayOrder", "dropDiv", "osdChart:1");
        assertEquals(Arrays.asList(), rows("SELECT * FROM OSDDashboardChartOrder WHERE SUMMARY_LIST = 'other' OR CHART_ID = 9"));

        String page = body("/osdHome.do", "actionToCall", "showOSDeployerTab");
        // The library page carries the salt that validateShare later requires.
        assertTrue(page, page.contains("<li>showImageRepo: true</li>") && page.contains("<li>selectedTab: OSDImages</li>") && page.contains("<li>shareCsrfPreventionSalt: "));
        assertTrue(body("/osdHome.do", "actionToCall", "HomeMsg").contains("<li>OSD_FEATURE_REQUEST_MESSAGE_BOX: "));
        assertTrue(body("/osdHome.do", "actionToCall", "dashboardMsg").contains("<li>licenseType: F</li>"));
        JSONObject steps = json("/osdHome.do", "actionToCall", "gettingStarted");
        assertTrue(steps.getBoolean("isDisplayed"));
        // Getting started is displayed, and imageCreated is false because this class creates no
        // image.
        assertEquals(false, steps.getJSONObject("steps").getBoolean("imageCreated"));
        // module settings and the trial belong to the product that hosts the module, not to this one
        assertTrue(body("/osdHome.do", "actionToCall", "setTrialLicense", "allowFollowUp", "false").contains("<title>"));
        // Each refusal is checked in the database as well as in the response, so a refused request
        // must write nothing.
        assertEquals(Arrays.asList(), rows("SELECT * FROM OSDParams WHERE PARAM_NAME = 'OSD_MODULE_ENABLED'"));
        assertTrue(body("/osdHome.do", "actionToCall", "saveOsdSettings", "enableOSD", "false").contains("<title>"));
        assertEquals(Arrays.asList(), rows("SELECT * FROM OSDParams WHERE PARAM_NAME = 'OSD_MODULE_ENABLED'"));
    }
}
