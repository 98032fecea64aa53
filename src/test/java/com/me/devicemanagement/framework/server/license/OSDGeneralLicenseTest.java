package com.me.devicemanagement.framework.server.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.osd.OSDTestServer;
import com.me.osd.server.ServerJobTestBase;
import com.me.osd.server.license.OSDGeneralLicenseImpl;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The module's licence behaviour as the licence stand-in holds it (free edition unless a test sets another). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OSDGeneralLicenseTest extends ServerJobTestBase {

    /** Two computers deployed under a trial before this start. */
    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the inserts so they reach the same in-memory H2 data base that the server
        // opens. DB_CLOSE_DELAY=-1 keeps it alive between connections.
        System.setProperty("osd.db.url", "jdbc:h2:mem:osd;DB_CLOSE_DELAY=-1");
        sql("INSERT INTO DeployedMACAddresses(MAC_ADDRESS, LIVE_STATUS, MACHINE_TYPE) VALUES ('00:11:22:33:44:01', 1, 2), ('00:11:22:33:44:02', 1, 1)");
        sql("INSERT INTO AaaUser(USER_ID, FIRST_NAME) VALUES (7, 'tech')");
        sql("INSERT INTO AaaLogin(LOGIN_ID, USER_ID, NAME) VALUES (7, 7, 'tech')");
        // Started after the inserts so the start sees the two deployed computers.
        OSDTestServer.startServer();
    }

    @After
    public void freeEdition() {
        // Each test starts from the free edition, whatever the one before set.
        LicenseProvider.getInstance().setEdition("F", "Free", false);
    }

    // LIC-1: the start registers the module's licence behaviour, which records under the free
    // edition that the computers deployed earlier still have to be chosen for it.
    @Test
    public void startRegistersItAndFlagsTheFreeEditionNotConfigured() throws Exception {
        // Runs before trialMessageDefinedComputersAndClearing because of the name order, while
        // both deployed rows still have LIVE_STATUS 1.
        assertTrue(LicenseProvider.getInstance().getLicenseAPI() instanceof OSDGeneralLicenseImpl);
        assertEquals(Boolean.TRUE, ApiFactoryProvider.getCacheAccessAPI().getCache("FREE_LICENSE_NOT_CONFIGURED"));
        assertTrue(LicenseProvider.getInstance().getLicenseAPI().isFreeEditionForwardRequired());
    }

    // LIC-1: the expiry message only for a trial; no forward once the free edition's computers are
    // defined; clearing for the free edition removes the other logins and releases the deployed
    // computers, after which nothing is left to choose.
    @Test
    public void trialMessageDefinedComputersAndClearing() throws Exception {
        LicenseAPI license = LicenseProvider.getInstance().getLicenseAPI();
        assertFalse(license.isLicenseExpiryMsgRequired());
        LicenseProvider.getInstance().setEdition("T", "Professional", false);
        assertTrue(license.isLicenseExpiryMsgRequired());
        LicenseProvider.getInstance().setEdition("F", "Free", false);

        // Defining the free edition's computers is enough to make the forward not required. The
        // row is deleted again below, so the clearing check sees it undefined.
        sql("INSERT INTO SyMParameter(PARAM_NAME, PARAM_VALUE) VALUES ('free_edition_computer_defined', 'true')");
        assertFalse(license.isFreeEditionForwardRequired());
        license.setFreeEditionConfiguredStatus();
        assertEquals(Boolean.FALSE, ApiFactoryProvider.getCacheAccessAPI().getCache("FREE_LICENSE_NOT_CONFIGURED"));
        sql("DELETE FROM SyMParameter WHERE PARAM_NAME = 'free_edition_computer_defined'");

        assertTrue(license.isClearedDetailsForFreeEdition(null));
        // The 'tech' login 7 is gone and only login 1 is left. Both deployed rows changed from 1
        // to -1.
        assertEquals("[1]", column("SELECT LOGIN_ID FROM AaaLogin").toString());
        assertEquals("[-1, -1]", column("SELECT LIVE_STATUS FROM DeployedMACAddresses").toString());
        assertFalse(license.isFreeEditionForwardRequired());
    }
}
