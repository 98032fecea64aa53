/*
 * Runs the home actions with the system property osd.host.product set to DC, which the static
 * block sets when the class loads. In this mode the module configuration page, switching the
 * module off, and the trial request are all expected to succeed. OSDHomeActionTest, which runs
 * without the property, expects the same requests to be refused.
 */
package com.me.osd.webclient.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.util.Arrays;

import org.junit.Test;

/** The home actions when the module runs inside the host product (osd.host.product DC). */
public class OSDHomeActionModuleTest extends WebActionTestBase {
    static {
        // Set at class load, so the property is in place before JUnit runs any setup or test for
        // this class.
        System.setProperty("osd.host.product", "DC");
    }

    // S-7: module configuration page, switching the module off, the trial request
    @Test
    public void moduleIsConfiguredInTheHostProduct() throws Exception {
        String page = body("/osdHome.do", "actionToCall", "ConfigureOsd", "tab", "admin");
        assertTrue(page, page.contains("<li>tab: admin</li>") && page.contains("<li>selectedTreeElem: ConfigureOsd</li>"));
        // Saving the settings answers with the host product's home page address.
        assertEquals("/homePage.do?actionToCall=homePageDetails", body("/osdHome.do", "actionToCall", "saveOsdSettings", "enableOSD", "false"));
        // The switch is stored as the text "false" under OSD_MODULE_ENABLED.
        assertEquals(Arrays.asList("false"), rows("SELECT PARAM_VALUE FROM OSDParams WHERE PARAM_NAME = 'OSD_MODULE_ENABLED'"));
        assertEquals("true", body("/osdHome.do", "actionToCall", "setTrialLicense", "allowFollowUp", "false"));
        page = body("/osdHome.do", "actionToCall", "dashboard");
        // In the host product the dashboard is shown under the OSDeployer tab.
        assertTrue(page, page.contains("<li>module: dashboard</li>") && page.contains("<li>selectedTab: OSDeployer</li>"));
    }
}
