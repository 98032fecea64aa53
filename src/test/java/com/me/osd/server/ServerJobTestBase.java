package com.me.osd.server;

import com.adventnet.db.api.RelationalAPI;
import com.me.osd.OSDTestServer;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Rows in and out of the test server's data base, and waiting for what a worker thread does. */
public abstract class ServerJobTestBase extends OSDTestServer {

    /**
     * Binds the values to the ? marks in order (JDBC counts from 1) on a connection of its own,
     * closed afterwards; no result is read.
     */
    protected static void sql(String sql, Object... values) throws Exception {
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }

    /** The first column of each row, as text (null stays null). */
    protected static List<String> column(String sql, Object... values) throws Exception {
        List<String> result = new ArrayList<>();
        try (Connection connection = RelationalAPI.getInstance().getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    // getString turns every column type into text, so callers compare numbers and
                    // booleans as strings, such as "[TRUE, FALSE]".
                    result.add(rows.getString(1));
                }
            }
        }
        return result;
    }

    /**
     * First column of the first row, or null when no row matches; a null in that column also gives
     * null, so the two cases look the same.
     */
    protected static String value(String sql, Object... values) throws Exception {
        List<String> result = column(sql, values);
        return result.isEmpty() ? null : result.get(0);
    }

    /**
     * Agent targets of the domain CORP (its root credential 1, added as the settings page adds it):
     * computer 1 "pc01" reachable with a Windows folder, computer 2 "pc02" unreachable; share
     * repository 10 \\fileserver\images of the local office; the agent's installer files.
     */
    protected static void addAgentTargets() throws Exception {
        sql("INSERT INTO Resource(RESOURCE_ID, CUSTOMER_ID, DOMAIN_NETBIOS_NAME, NAME, RESOURCE_TYPE) VALUES (500, 1, 'CORP', 'CORP', 5)");
        sql("INSERT INTO ManagedDomain(RESOURCE_ID, AD_DOMAIN_NAME, IS_AD_DOMAIN) VALUES (500, 'corp.local', FALSE)");
        sql("INSERT INTO ManagedDomainConfig(RESOURCE_ID, DNS_SUFFIX, COMPUTER_RESOLVED_BY, USE_SSL, PORT_NO) VALUES (500, '--', 1, FALSE, 389)");
        // The credential goes through the settings endpoint, so it is stored as that page stores
        // it; the repository row below refers to credential 1, so it must be the first credential
        // added.
        call("POST", "/osdSettings.do", "application/x-www-form-urlencoded", "actionToCall=addOrModifyCredential&CredentialData="
                + java.net.URLEncoder.encode("{\"CREDENTIALNAME\":\"corpadmin\",\"USERNAME\":\"admin\",\"PASSWORD\":\"secret\",\"CREDENTIALTYPE\":\"WG\",\"DOMAINNAME\":\"CORP\"}", "UTF-8"));
        sql("INSERT INTO ShareRepository(SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, SHARE_CREDENTIAL_ID, STATUS, STORAGE_TYPE, IP_ADDRESS, FQDN) VALUES (10, 'Images', '\\\\fileserver\\images', 1, 0, 0, '', '')");
        sql("INSERT INTO ShareRepoToBranchOfficeRel(SHARE_REPOSITORY_ID, BRANCH_OFFICE_ID) VALUES (10, 1)");
        sql("INSERT INTO OSDResource(OSD_RESOURCE_ID, COMPUTER_NAME, COMPUTER_DOMAIN_NAME, IP_ADDRESS, OS_NAME) VALUES (1, 'pc01', 'CORP', '--', 'Windows 10'), (2, 'pc02', 'CORP', '--', 'Windows 11')");
        // The share \\fileserver\images exists as this folder; pc02 gets no folder at all.
        new File(serverHome, "shares/fileserver/images").mkdirs();
        // pc01's Windows folder, which the install request reports as C:\Windows.
        new File(serverHome, "shares/pc01/C$/Windows/System32").mkdirs();
        for (String bits : new String[]{"32bit", "64bit"}) {
            new File(serverHome, "agent/" + bits).mkdirs();
            Files.write(new File(serverHome, "agent/" + bits + "/OSDAgentSetup.msi").toPath(), "msi".getBytes());
        }
    }

    /** A user-state backup of the computer waiting for its agent (status 14), as a new backup is stored. */
    protected static void addWaitingBackup(long backupID, long resourceID) throws Exception {
        // Location 10 is the repository from addAgentTargets, so that must run first; the name is
        // "B" plus the ID, e.g. B1.
        sql("INSERT INTO USMTBackupDetails(USMT_BACKUP_ID, OSD_RESOURCE_ID, USMT_LOCATION_ID, USMT_BACKUP_STATUS, USMT_BACKUP_NAME, LAST_UPDATED_TIME, BACKUP_INITIATED_TIME, BACKUP_CREATED_BY) VALUES (?, ?, 10, 14, ?, ?, ?, 'admin')",
                backupID, resourceID, "B" + backupID, System.currentTimeMillis(), System.currentTimeMillis());
    }

    /** The agent requests the computer's folder recorded (native stand-in), or "" when none. */
    protected static String agentRequests(String computer) throws Exception {
        // A missing log means no request reached the computer, so this gives "" rather than
        // failing.
        File log = new File(serverHome, "shares/" + computer + "/osdagent-requests.log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), "UTF-8") : "";
    }

    /** Waits up to 20 s for the condition; true when it came. */
    protected static boolean await(Callable<Boolean> condition) throws Exception {
        // Polls every 100 ms; once the 20 s are up the condition is checked one last time, so a
        // change that came at the end still counts.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (condition.call()) {
                return true;
            }
        }
        return condition.call();
    }
}
