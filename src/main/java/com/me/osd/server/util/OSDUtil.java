package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.server.util.Utils;
import com.me.devicemanagement.onpremise.start.util.WebServerUtil;
import com.me.osd.common.utils.OSDCommonUtil;
import com.me.osd.server.constants.OSDCacheConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDGeneralLicenseImpl;
import com.me.osd.server.license.OSDLicenseImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The module's central helpers: persistence access, OSD settings (OSDSettings) and parameters
 * (OSDParams), the OSD resources and MAC addresses, credentials, the server's details, texts for
 * the pages, licence messages, the image creator download and the host commands (PXE service,
 * firewall, service restart).
 */
public class OSDUtil {

    /**
     * Every warning and info message of these helpers goes to this shared OSD logger; failures are
     * logged here rather than passed on to callers.
     */
    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * The single instance that getInstance hands out; it stays null until the first call, and the
     * class keeps all its state in static fields.
     */
    private static OSDUtil osdUtil = null;

    // Product settings: <server.home>/conf/osd-product.properties, else the same name on the class path.
    private static final String PRODUCT_PROPERTIES_FILE = "osd-product.properties";

    private static final String IPV4_REGEX = "^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$";

    // Deployment IDs still waiting for a manually assigned computer name (see OSDAgentUtil).
    private static final String MANUAL_COMPUTER_NAME_CACHE = "OSD_MANUAL_COMPUTER_NAME_ASSIGNED";

    /**
     * OSDParams key of the plain agent authentication value, 32 hex characters generated by
     * getAuthProperties.
     */
    private static final String AGENT_AUTH_VALUE1_PARAM = "OSD_AGENT_AUTH_VALUE1";
    /**
     * OSDParams key of the agent secret, stored encrypted; getAuthProperties returns it decrypted
     * as VALUE2.
     */
    private static final String AGENT_AUTH_VALUE2_PARAM = "OSD_AGENT_AUTH_VALUE2";
    // Encryption type the agent secret is stored with in OSDParams.
    private static final int AGENT_AUTH_ENC_TYPE = 8;

    /**
     * Private so getInstance is the only way to obtain the helper.
     */
    private OSDUtil() {

    }

    /**
     * Lazily creates the one instance; synchronized so two threads asking at the same moment
     * cannot each build their own.
     */
    public static synchronized OSDUtil getInstance() {
        if (osdUtil == null) {
            osdUtil = new OSDUtil();
        }
        return osdUtil;
    }

    public Persistence getPersistence() {
        // The tables this class reads and writes directly are reached through this handle, so it
        // must be usable before any of those helpers runs.
        return OSDCommonUtil.getInstance().getPersistence();
    }

    // ------------------------------------------------------------------ OSDParams and OSDSettings

    public String getOSDParameter(String paramName) {
        // Delegates to OSDCommonUtil; the typed getters below read their OSDParams values through
        // this method and supply their own default when it returns null.
        return OSDCommonUtil.getInstance().getOSDParameter(paramName);
    }

    public void updateOSDParameter(String paramName, String paramValue) {
        // Same store as getOSDParameter; getAuthProperties and updateOSDModuleState write through
        // here.
        OSDCommonUtil.getInstance().updateOSDParameter(paramName, paramValue);
    }

    public void deleteOSDParameter(String paramName) {
        // Removes the named OSDParams entry through OSDCommonUtil.
        OSDCommonUtil.getInstance().deleteOSDParameter(paramName);
    }

    /**
     * Sets one column of the single OSDSettings row (the row is added when the table is empty).
     * isAgentSettingChange marks settings that the agents' install configuration carries (such as
     * ENABLE_SECURE_COMM): the stored server details are then refreshed as after a server change.
     */
    public void changeOSDSetting(String settingName, String settingValue, boolean isAgentSettingChange) {
        // Any failure below, including an unknown column, is only logged, so callers get no sign
        // that the value was not stored.
        try {
            // The name is checked against the columns of an empty OSDSettings row, compared in
            // upper case, so a null or unknown setting name is rejected before any database call.
            if (settingName == null || !new Row("OSDSettings").getColumns().contains(settingName.toUpperCase())) {
                osdLogger.log(Level.WARNING, "Unknown OSD setting : {0}", settingName);
                return;
            }
            // A null criteria reads the whole table; the code treats its first row as the only
            // settings row.
            DataObject settingsDO = getPersistence().get("OSDSettings", (Criteria) null);
            if (settingsDO.isEmpty()) {
                // First write ever: the table has no row yet, so a new row is added carrying only
                // this column's value.
                Row settingsRow = new Row("OSDSettings");
                settingsRow.set(settingName, settingValue);
                settingsDO.addRow(settingsRow);
                getPersistence().add(settingsDO);
            } else {
                // Otherwise only the named column of the first row is changed and written back.
                Row settingsRow = settingsDO.getFirstRow("OSDSettings");
                settingsRow.set(settingName, settingValue);
                settingsDO.updateRow(settingsRow);
                getPersistence().update(settingsDO);
            }
            osdLogger.log(Level.INFO, "OSD setting {0} changed", settingName);
            // Runs only after the new value is stored, so the refreshed server details and any
            // transforms built later carry it.
            if (isAgentSettingChange) {
                dcServerInfoModified();
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while changing OSD setting " + settingName, e);
        }
    }

    /**
     * Reads one column of the first OSDSettings row; null when the table is empty, the column
     * holds null or the read fails, and the typed getters below turn that null into their
     * defaults.
     */
    private Object getOSDSetting(String settingName) {
        try {
            DataObject settingsDO = getPersistence().get("OSDSettings", (Criteria) null);
            if (!settingsDO.isEmpty()) {
                return settingsDO.getFirstValue("OSDSettings", settingName);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while reading OSD setting " + settingName, e);
        }
        return null;
    }

    /** The default password of restored user accounts; "" when none is set. */
    public String getUSMTDefaultUserPassword() {
        Object password = getOSDSetting("USMT_USER_PASSWORD");
        return password == null ? "" : password.toString();
    }

    public boolean getUSMTExpirePasswordStatus() {
        // String.valueOf turns a missing setting into "null", which Boolean.parseBoolean reads as
        // false, so an unset value yields false.
        return Boolean.parseBoolean(String.valueOf(getOSDSetting("USMT_EXPIRE_PASSWORD")));
    }

    public boolean getSecureCommunicationStatus() {
        // Same null-to-false path as the USMT flag: without a stored ENABLE_SECURE_COMM,
        // getServerURL and the agent boot answer use plain http.
        return Boolean.parseBoolean(String.valueOf(getOSDSetting("ENABLE_SECURE_COMM")));
    }

    /** "true" or "false"; a missing parameter means the collection is off. */
    public String getAutomaticDriverCollection() {
        String status = getOSDParameter("AUTOMATIC_DRIVER_COLLECTION");
        return status == null ? Boolean.FALSE.toString() : status;
    }

    /** "true" or "false"; a missing parameter means the AD check of computer names is on. */
    public Object getAdCheckValue() {
        String status = getOSDParameter("COMPUTER_AD_CHECK");
        // The default is the opposite of getAutomaticDriverCollection's: here an unset parameter
        // means "true".
        return status == null ? Boolean.TRUE.toString() : status;
    }

    /** Minutes to wait for a manually typed computer name; "0" when not set. */
    public Object getWaitTimeforManualComputerName() {
        String waitTime = getOSDParameter("MANUAL_COMPUTER_NAME_WAIT_TIME_IN_MINS");
        return waitTime == null ? "0" : waitTime;
    }

    public void updateOSDModuleState(boolean isEnabled) {
        // Stored as "true" or "false" text in OSDParams, like the other flags read here.
        updateOSDParameter("OSD_MODULE_ENABLED", String.valueOf(isEnabled));
        osdLogger.log(Level.INFO, "OSD module enabled : {0}", isEnabled);
    }

    /**
     * The agent authentication values carried by the agent's install configuration. They are
     * generated once and kept in OSDParams (VALUE2 encrypted).
     */
    public synchronized Properties getAuthProperties() {
        // A fresh Properties per call; if anything below fails it is returned with whatever keys
        // were set so far, possibly none, so callers should check for both VALUE1 and VALUE2.
        Properties authProps = new Properties();
        try {
            String value1 = getOSDParameter(AGENT_AUTH_VALUE1_PARAM);
            String value2 = getOSDParameter(AGENT_AUTH_VALUE2_PARAM);
            // When either value is missing both are generated again together, so the stored pair
            // always comes from the same call.
            if (value1 == null || value2 == null) {
                // 16 random bytes give 32 hex characters for VALUE1, and 32 bytes give 64
                // characters for the secret.
                value1 = randomHex(16);
                String secret = randomHex(32);
                updateOSDParameter(AGENT_AUTH_VALUE1_PARAM, value1);
                // Only the encrypted form is stored; the plain secret exists only in the returned
                // Properties.
                updateOSDParameter(AGENT_AUTH_VALUE2_PARAM, ApiFactoryProvider.getCryptoAPI().encrypt(secret, AGENT_AUTH_ENC_TYPE));
                authProps.put("VALUE2", secret);
            } else {
                // Later calls decrypt the stored secret with the same encryption type it was
                // written with.
                authProps.put("VALUE2", ApiFactoryProvider.getCryptoAPI().decrypt(value2, AGENT_AUTH_ENC_TYPE));
            }
            authProps.put("VALUE1", value1);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting agent authentication properties", e);
        }
        return authProps;
    }

    /**
     * Renders length random bytes as two lower-case hex digits each, so the result is twice as
     * long as length; a byte 0x0f becomes "0f" and a negative byte such as -1 becomes "ff".
     */
    private String randomHex(int length) {
        byte[] bytes = new byte[length];
        // A new SecureRandom on each call; the bytes come from the platform's cryptographic random
        // source.
        new SecureRandom().nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * A key of the product settings file (<server.home>/conf/osd-product.properties, else the
     * class path copy), such as osdagentversion or osdMediaVersion; null when absent.
     */
    public String getOSDProductProperty(String key) {
        // The properties are loaded again on every call, so edits to the file are seen by the next
        // lookup.
        return getProductProperties().getProperty(key);
    }

    private Properties getProductProperties() {
        Properties props = new Properties();
        try {
            // The copy under the installation's conf folder wins; the class path copy is read only
            // when that file does not exist, and the two are never merged.
            File confFile = new File(getServerInstallationPath() + File.separator + "conf" + File.separator + PRODUCT_PROPERTIES_FILE);
            if (confFile.isFile()) {
                try (InputStream in = new FileInputStream(confFile)) {
                    props.load(in);
                }
            } else {
                // try-with-resources accepts a null resource, so a missing class path copy just
                // leaves the properties empty after the in != null check.
                try (InputStream in = OSDUtil.class.getClassLoader().getResourceAsStream(PRODUCT_PROPERTIES_FILE)) {
                    if (in != null) {
                        props.load(in);
                    }
                }
            }
        } catch (Exception e) {
            // A read failure yields empty or partly loaded properties, so each lookup then falls
            // back to its caller's default.
            osdLogger.log(Level.WARNING, "Exception while reading " + PRODUCT_PROPERTIES_FILE, e);
        }
        return props;
    }

    // ------------------------------------------------------------------ server details

    public String getServerInstallationPath() {
        // Base folder for the conf copy of the product settings.
        return SyMUtil.getInstallationDir();
    }

    /**
     * The server's name, addresses and ports for the agents: from the server-info row
     * (DCServerInfo) and the web server settings.
     */
    public HashMap<String, Object> getServerDetailsHash() {
        // Filled step by step; if a step throws, the returned map holds only the entries put
        // before it.
        HashMap<String, Object> serverDetails = new HashMap<String, Object>();
        try {
            // The server info may be absent; an empty Properties keeps the lookups below on their
            // defaults.
            Properties serverInfo = SyMUtil.getDCServerInfo();
            if (serverInfo == null) {
                serverInfo = new Properties();
            }
            // valueOf treats null and empty alike, so a blank name or address becomes "".
            String serverName = valueOf(serverInfo.get("SERVER_MAC_NAME"), "");
            String serverIP = valueOf(serverInfo.get("SERVER_MAC_IPADDR"), "");
            serverDetails.put("SERVER_MAC_NAME", serverName);
            serverDetails.put("SERVER_MAC_IPADDR", serverIP);
            serverDetails.put("SERVER_SEC_IPADDR", valueOf(serverInfo.get("SERVER_SEC_IPADDR"), ""));
            // With no FQDN stored, the server name stands in for it.
            serverDetails.put("SERVER_FQDN", valueOf(serverInfo.get("SERVER_FQDN"), serverName));
            // getHttpPort parses the port text, so a non-numeric setting throws here and leaves
            // the map without SERVER_PORT and the keys after it.
            serverDetails.put("SERVER_PORT", getHttpPort());
            serverDetails.put("HTTPS_PORT", WebServerUtil.getHttpsPort());
            // Read from the product settings file each time; an absent osdagentversion gives "".
            serverDetails.put("AGENT_VERSION", valueOf(getOSDProductProperty("osdagentversion"), ""));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting server details", e);
        }
        return serverDetails;
    }

    /**
     * HTTP port from the web server settings' http.port, else the system property osd.port, else
     * 8080; the text is trimmed before parsing and non-numeric text throws NumberFormatException.
     */
    private int getHttpPort() {
        Properties webServerProps = WebServerUtil.getWebServerSettings(Boolean.FALSE);
        String port = webServerProps != null ? webServerProps.getProperty("http.port") : null;
        if (port == null) {
            port = System.getProperty("osd.port", "8080");
        }
        return Integer.parseInt(port.trim());
    }

    /**
     * Substitutes the default for null and for values whose text is empty; any other value is
     * returned as its toString.
     */
    private String valueOf(Object value, String defaultValue) {
        return (value == null || value.toString().isEmpty()) ? defaultValue : value.toString();
    }

    /** The web address of this server, ending with "/", by the protocol the secure-communication setting selects. */
    public String getServerURL() {
        HashMap<String, Object> serverDetails = getServerDetailsHash();
        boolean isSecure = getSecureCommunicationStatus();
        return (isSecure ? "https" : "http") + "://" + serverDetails.get("SERVER_MAC_IPADDR") + ":"
                + serverDetails.get(isSecure ? "HTTPS_PORT" : "SERVER_PORT") + "/";
    }

    /**
     * Writes the server's name, IP address and the current agent version into the single row of
     * the given server-info table (OSDServerInfo) and returns that table's rows.
     */
    public DataObject updateServerInfo(String tableName) {
        // Returns the re-read table so callers see the stored row; null when reading or writing
        // fails.
        try {
            HashMap<String, Object> serverDetails = getServerDetailsHash();
            DataObject serverInfoDO = getPersistence().get(tableName, (Criteria) null);
            // The table holds one row: the first one is reused, or a new one is built when the
            // table is empty.
            Row serverInfoRow = serverInfoDO.isEmpty() ? new Row(tableName) : serverInfoDO.getFirstRow(tableName);
            // Only these three columns are written; the other columns of an existing row keep
            // their values.
            serverInfoRow.set("SERVER_MAC_NAME", serverDetails.get("SERVER_MAC_NAME"));
            serverInfoRow.set("SERVER_MAC_IPADDR", serverDetails.get("SERVER_MAC_IPADDR"));
            serverInfoRow.set("AGENT_VERSION", serverDetails.get("AGENT_VERSION"));
            // Empty table means insert, else update of the row taken above.
            if (serverInfoDO.isEmpty()) {
                serverInfoDO.addRow(serverInfoRow);
                getPersistence().add(serverInfoDO);
            } else {
                serverInfoDO.updateRow(serverInfoRow);
                getPersistence().update(serverInfoDO);
            }
            // Read again after the write so the returned object reflects what the database holds.
            return getPersistence().get(tableName, (Criteria) null);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while updating server info in " + tableName, e);
        }
        return null;
    }

    /** The server IP address the agents are given (OSDServerInfo). */
    public Object getServerIPFromDB() {
        // Copies fresh details into the table only when it is empty, so an existing address is not
        // refreshed here; dcServerInfoModified does that.
        try {
            DataObject serverInfoDO = getPersistence().get("OSDServerInfo", (Criteria) null);
            if (serverInfoDO.isEmpty()) {
                serverInfoDO = updateServerInfo("OSDServerInfo");
            }
            // updateServerInfo returns null on failure, hence the null check before reading the
            // address.
            if (serverInfoDO != null && !serverInfoDO.isEmpty()) {
                return serverInfoDO.getFirstValue("OSDServerInfo", "SERVER_MAC_IPADDR");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting server IP address", e);
        }
        return null;
    }

    /**
     * Saves a new server IP address (DCServerInfo) when it is a valid IPv4 address; "true" when the
     * stored address is the given one afterwards, else "false".
     */
    public String saveOSDServerIP(String serverIPFromUI) {
        try {
            // validateIP accepts null and trims, so null or malformed text returns "false" without
            // touching the database.
            if (!validateIP(serverIPFromUI)) {
                osdLogger.log(Level.INFO, "Invalid server IP address : {0}", serverIPFromUI);
                return Boolean.FALSE.toString();
            }
            // Trimmed here because validateIP trimmed only for its check; the compared and stored
            // value must carry no spaces.
            serverIPFromUI = serverIPFromUI.trim();
            // Compared with the stored server info; an equal address skips every write yet still
            // reports "true".
            Object serverIPFromDB = SyMUtil.getDCServerInfo().get("SERVER_MAC_IPADDR");
            if (!serverIPFromUI.equals(serverIPFromDB)) {
                // The update has no criteria, so SERVER_MAC_IPADDR is set on every DCServerInfo
                // row.
                UpdateQuery serverInfoQuery = new UpdateQueryImpl("DCServerInfo");
                serverInfoQuery.setUpdateColumn("SERVER_MAC_IPADDR", serverIPFromUI);
                getPersistence().update(serverInfoQuery);
                // The server-info cache is reloaded from the database before dcServerInfoModified
                // rebuilds OSDServerInfo from the server details.
                com.me.devicemanagement.onpremise.server.util.SyMUtil.addOrUpdateDCServerInfoCache(
                        com.me.devicemanagement.onpremise.server.util.SyMUtil.getDCServerInfoFromDB());
                // Called last, once the database and the cache hold the new address, so
                // OSDServerInfo and the transforms built next use it.
                dcServerInfoModified();
                osdLogger.log(Level.INFO, "Server IP address changed from {0} to {1}", new Object[]{serverIPFromDB, serverIPFromUI});
            }
            return Boolean.TRUE.toString();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while saving server IP address", e);
        }
        return Boolean.FALSE.toString();
    }

    /**
     * After the server's details changed: refreshes OSDServerInfo and deletes the generated agent
     * install transforms (.mst), which are generated only when missing, so the next install or
     * download carries the new details.
     */
    public void dcServerInfoModified() {
        // Best effort: a failure is logged and the deletions not yet done are skipped.
        try {
            // The row is refreshed first, before any transform is deleted.
            updateServerInfo("OSDServerInfo");
            List<File> transformDirs = new ArrayList<File>();
            String agentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            transformDirs.add(new File(agentPath, "32bit"));
            transformDirs.add(new File(agentPath, "64bit"));
            // Each entry of the remoteOffice folder is treated as an office folder with its own
            // 32bit and 64bit subfolders; listFiles gives null when the folder is missing, and
            // then no office folders are added.
            File[] remoteOfficeDirs = new File(OSDCommonUtil.getInstance().getOSDClientDataDir(), "remoteOffice").listFiles();
            if (remoteOfficeDirs != null) {
                for (File remoteOfficeDir : remoteOfficeDirs) {
                    transformDirs.add(new File(remoteOfficeDir, "32bit"));
                    transformDirs.add(new File(remoteOfficeDir, "64bit"));
                }
            }
            for (File transformDir : transformDirs) {
                // Only files ending in .mst, in any case, are deleted; the installers beside them
                // stay. listFiles returns null for a folder that does not exist, which the next
                // check skips.
                File[] transforms = transformDir.listFiles((dir, name) -> name.toLowerCase().endsWith(".mst"));
                if (transforms != null) {
                    for (File transform : transforms) {
                        // Only successful deletes are logged.
                        if (transform.delete()) {
                            osdLogger.log(Level.INFO, "Deleted agent transform {0}", transform.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while handling server info change", e);
        }
    }

    /** Caches the server's install identity (DCServerInfo.SERVER_HASH_ID) that agents are given. */
    public void updateServerInstallTime() {
        // Nothing is cached when the server info or its SERVER_HASH_ID is missing, so any earlier
        // cached value stays in place.
        try {
            Properties serverInfo = SyMUtil.getDCServerInfo();
            Object serverInstallTime = serverInfo == null ? null : serverInfo.get("SERVER_HASH_ID");
            if (serverInstallTime != null) {
                ApiFactoryProvider.getCacheAccessAPI().putCache(OSDCacheConstants.OSD_SERVER_INSTALL_TIME_CACHE, serverInstallTime.toString());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while updating server install time", e);
        }
    }

    public boolean validateIP(String ipAddress) {
        // True only for non-null text that is a dotted IPv4 address once trimmed; IPV4_REGEX holds
        // the octet rules.
        return ipAddress != null && ipAddress.trim().matches(IPV4_REGEX);
    }

    // ------------------------------------------------------------------ resources and MAC addresses

    /** OSDResource rows with their remote office (OSDResourceBranchOfficeRel) and credential (ResourceCredentialMapping) rows. */
    public DataObject getOSDResourceDO(Criteria criteria) {
        // Both joins are left joins, so a resource with no office or no credential mapping is
        // still returned, only without rows in those tables.
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            query.addJoin(new Join("OSDResource", "OSDResourceBranchOfficeRel", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
            // Selecting "*" brings the columns of all three tables into the DataObject so callers
            // can read each table's rows.
            query.addSelectColumn(new Column(null, "*"));
            // A null criteria selects every resource, which getOSDResourceDOProps relies on for
            // its null list.
            query.setCriteria(criteria);
            return getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting OSD resource DO", e);
        }
        return null;
    }

    public DataObject getOSDResourceDO(Long osdResourceID) {
        // Exact match on the resource ID; like the criteria form, null on failure.
        return getOSDResourceDO(new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL));
    }

    /** The resource of that computer and domain (names in any case). */
    public DataObject getOSDResourceDO(String computerName, String domainName) {
        // The false argument makes the match ignore case, so "PC01" in domain "corp" finds a
        // stored "pc01" in "CORP".
        Criteria criteria = new Criteria(Column.getColumn("OSDResource", "COMPUTER_NAME"), computerName, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("OSDResource", "COMPUTER_DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
        return getOSDResourceDO(criteria);
    }

    /** The resource ID of that computer and domain; -1 when there is none. */
    public Long getOSDResourceID(String computerName, String domainName) {
        // -1 is returned both when no resource matches and when the lookup fails.
        try {
            DataObject resourceDO = getOSDResourceDO(computerName, domainName);
            if (resourceDO != null && !resourceDO.isEmpty()) {
                // If the names match more than one resource, the first row's ID is taken.
                return (Long) resourceDO.getFirstValue("OSDResource", "OSD_RESOURCE_ID");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting OSD resource ID", e);
        }
        return -1L;
    }

    /** Agent types are bits (image 1, driver 2, USMT 4); a resource holds the union. */
    public int getCombinedAgentType(int existingAgentType, int newAgentType) {
        // Bitwise OR: an image agent (1) joined by a USMT agent (4) gives 5, and adding 1 again
        // leaves 5, so repeating a type does not change the value.
        return existingAgentType | newAgentType;
    }

    /**
     * Adds the computer as an OSD resource of the remote office, or, when it exists, adds the
     * agent type to its types and moves it to that office. Returns its resource ID (-1 on failure).
     */
    public synchronized Long addOSDResource(String computerName, String domainName, Long remoteOfficeID, int agentType) {
        // Synchronized so two calls of this method in this process cannot both see no row and
        // insert the same computer twice; the lookup ignores case.
        try {
            DataObject resourceDO = getOSDResourceDO(computerName, domainName);
            // getOSDResourceDO returns null on failure, which makes this throw; the catch logs it
            // and the closing lookup then returns the ID it finds, or -1.
            if (resourceDO.isEmpty()) {
                Row resourceRow = new Row("OSDResource");
                resourceRow.set("COMPUTER_NAME", computerName);
                resourceRow.set("COMPUTER_DOMAIN_NAME", domainName);
                resourceRow.set("AGENT_TYPE", agentType);
                // Inventory columns start with placeholders: "--" for text, 0 for the OS codes and
                // the install status, -1 for the RAM size.
                resourceRow.set("COMPUTER_DNS_NAME", "--");
                resourceRow.set("IP_ADDRESS", "--");
                resourceRow.set("MAC_ADDRESS", "--");
                resourceRow.set("OS_NAME", "--");
                resourceRow.set("OS_TYPE", 0);
                resourceRow.set("OS_ARCHITECTURE", 0);
                resourceRow.set("SERIAL_NUMBER", "--");
                resourceRow.set("PROCESSOR_NAME", "--");
                resourceRow.set("RAM_SIZE", -1L);
                resourceRow.set("OSD_AGENT_VERSION", "--");
                resourceRow.set("AGENT_INSTALL_TYPE", "--");
                resourceRow.set("AGENT_INSTALLATION_STATUS", 0);
                resourceRow.set("REMARKS", "--");
                resourceDO.addRow(resourceRow);
                Row remoteOfficeRow = new Row("OSDResourceBranchOfficeRel");
                // The relation row takes the ID value held by the new, not yet stored resource
                // row, and both rows reach the database in one add call.
                remoteOfficeRow.set("OSD_RESOURCE_ID", resourceRow.get("OSD_RESOURCE_ID"));
                remoteOfficeRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                resourceDO.addRow(remoteOfficeRow);
                getPersistence().add(resourceDO);
                osdLogger.log(Level.INFO, "Added OSD resource {0}\\{1}", new Object[]{domainName, computerName});
            } else {
                Row resourceRow = resourceDO.getFirstRow("OSDResource");
                Object existingType = resourceRow.get("AGENT_TYPE");
                // A stored type of null counts as 0; the new type is then OR-ed in, so stored 2
                // and new 1 give 3.
                int existingAgentType = existingType == null ? 0 : Integer.parseInt(existingType.toString());
                resourceRow.set("AGENT_TYPE", getCombinedAgentType(existingAgentType, agentType));
                resourceDO.updateRow(resourceRow);
                // The left join may leave the resource without an office row; one is then created,
                // even when remoteOfficeID is null.
                Row remoteOfficeRow = resourceDO.getFirstRow("OSDResourceBranchOfficeRel");
                if (remoteOfficeRow == null) {
                    remoteOfficeRow = new Row("OSDResourceBranchOfficeRel");
                    remoteOfficeRow.set("OSD_RESOURCE_ID", resourceRow.get("OSD_RESOURCE_ID"));
                    remoteOfficeRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                    resourceDO.addRow(remoteOfficeRow);
                } else if (remoteOfficeID != null && !remoteOfficeID.equals(remoteOfficeRow.get("BRANCH_OFFICE_ID"))) {
                    remoteOfficeRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
                    resourceDO.updateRow(remoteOfficeRow);
                }
                // One update writes the changed type together with any new or changed office row.
                getPersistence().update(resourceDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while adding OSD resource " + domainName + "\\" + computerName, e);
        }
        // The ID is read back by name after the write, so it is the stored ID, or -1 when nothing
        // was stored or the lookup fails.
        return getOSDResourceID(computerName, domainName);
    }

    /**
     * The resources as properties for the computer pickers (resID, resName, domainName, dnsName,
     * ipAddress, credentialID, remoteOfficeID); all resources when the list is null.
     */
    public List<Properties> getOSDResourceDOProps(List<Long> osdResourceIDs) {
        List<Properties> resourceList = new ArrayList<Properties>();
        // An empty list returns no resources without a query; only null means all resources.
        if (osdResourceIDs != null && osdResourceIDs.isEmpty()) {
            return resourceList;
        }
        try {
            // IN over the given IDs; IDs that match no resource are simply absent from the result.
            Criteria criteria = osdResourceIDs == null ? null : new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceIDs.toArray(), QueryConstants.IN);
            DataObject resourceDO = getOSDResourceDO(criteria);
            // A null DataObject from a failed query throws here and ends in the catch, which
            // returns the list built so far.
            Iterator<Row> resourceRows = resourceDO.getRows("OSDResource");
            while (resourceRows.hasNext()) {
                resourceList.add(getResourceProps(resourceDO, resourceRows.next()));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting OSD resource properties", e);
        }
        return resourceList;
    }

    /**
     * Builds one picker entry from a resource row and the related rows already fetched into
     * resourceDO, so no further query is made.
     */
    private Properties getResourceProps(DataObject resourceDO, Row resourceRow) throws DataAccessException {
        Object resourceID = resourceRow.get("OSD_RESOURCE_ID");
        Properties resourceProps = new Properties();
        // resID expects the row to have an ID; the text fields below show "--" when their value is
        // null or empty.
        resourceProps.setProperty("resID", resourceID.toString());
        resourceProps.setProperty("resName", valueOf(resourceRow.get("COMPUTER_NAME"), "--"));
        resourceProps.setProperty("domainName", valueOf(resourceRow.get("COMPUTER_DOMAIN_NAME"), "--"));
        resourceProps.setProperty("dnsName", valueOf(resourceRow.get("COMPUTER_DNS_NAME"), "--"));
        resourceProps.setProperty("ipAddress", valueOf(resourceRow.get("IP_ADDRESS"), "--"));
        // The credential mapping is looked up inside the fetched DataObject by resource ID,
        // because it holds the rows of many resources; no mapping gives "-1".
        Row credentialRow = resourceDO.getRow("ResourceCredentialMapping", new Criteria(Column.getColumn("ResourceCredentialMapping", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        resourceProps.setProperty("credentialID", credentialRow == null ? "-1" : valueOf(credentialRow.get("CREDENTIAL_ID"), "-1"));
        Row remoteOfficeRow = resourceDO.getRow("OSDResourceBranchOfficeRel", new Criteria(Column.getColumn("OSDResourceBranchOfficeRel", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
        // No office relation, or an empty office ID, falls back to OSDConstants.LOCAL_OFFICE as
        // text.
        resourceProps.setProperty("remoteOfficeID", remoteOfficeRow == null ? String.valueOf(OSDConstants.LOCAL_OFFICE) : valueOf(remoteOfficeRow.get("BRANCH_OFFICE_ID"), String.valueOf(OSDConstants.LOCAL_OFFICE)));
        return resourceProps;
    }

    /** The computer an image was created from, as a JSON object (keys as getOSDResourceDOProps); "{}" when unknown. */
    public String getOSDResourceJSONForImage(Long imageID) {
        // Stays empty, giving "{}", when the image or its resource is missing or any read fails.
        JSONObject resourceJSON = new JSONObject();
        try {
            DataObject imageDO = getPersistence().get("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), imageID, QueryConstants.EQUAL));
            if (!imageDO.isEmpty()) {
                // The image row's OSD_RESOURCE_ID leads to the resource with its office and
                // credential rows, which getResourceProps turns into the same keys as the picker
                // entries.
                DataObject resourceDO = getOSDResourceDO((Long) imageDO.getFirstValue("ImageDetails", "OSD_RESOURCE_ID"));
                if (resourceDO != null && !resourceDO.isEmpty()) {
                    Properties resourceProps = getResourceProps(resourceDO, resourceDO.getFirstRow("OSDResource"));
                    for (String key : resourceProps.stringPropertyNames()) {
                        resourceJSON.put(key, resourceProps.getProperty(key));
                    }
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting resource of image " + imageID, e);
        }
        return resourceJSON.toString();
    }

    /** Manufacturer and model rows (OSDImageComputerMapping) of the resources matching the criteria. */
    public DataObject getResourceComputerDetails(Criteria criteria) {
        try {
            // Inner joins keep only mapping rows whose manufacturer and model rows both exist.
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDImageComputerMapping"));
            query.addJoin(new Join("OSDImageComputerMapping", "Manufacturer", new String[]{"MANUFACTURER_ID"}, new String[]{"MANUFACTURER_ID"}, Join.INNER_JOIN));
            query.addJoin(new Join("OSDImageComputerMapping", "Model", new String[]{"MODEL_ID"}, new String[]{"MODEL_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(criteria);
            return getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting resource computer details", e);
        }
        return null;
    }

    /** The ID of the manufacturer of that name (any case), added when new. */
    public Long getManufacturerID(String manufacturerName) {
        return getOrAddNameID("Manufacturer", "MANUFACTURER_ID", "MANUFACTURER_NAME", manufacturerName);
    }

    /** The ID of the model of that name (any case), added when new. */
    public Long getModelID(String modelName) {
        return getOrAddNameID("Model", "MODEL_ID", "MODEL_NAME", modelName);
    }

    /**
     * Finds the row whose name matches regardless of case, or adds one and reads it back to learn
     * its ID; synchronized so two calls in this process cannot add the same name twice. Example:
     * asking for "abc" after "ABC" was stored returns the ID of "ABC".
     */
    private synchronized Long getOrAddNameID(String tableName, String idColumn, String nameColumn, String name) {
        try {
            Criteria criteria = new Criteria(Column.getColumn(tableName, nameColumn), name, QueryConstants.EQUAL, false);
            DataObject nameDO = getPersistence().get(tableName, criteria);
            if (nameDO.isEmpty()) {
                Row nameRow = new Row(tableName);
                nameRow.set(nameColumn, name);
                nameDO.addRow(nameRow);
                getPersistence().add(nameDO);
                // Read again because the ID is assigned on insert; the same case-insensitive
                // criteria finds the new row.
                nameDO = getPersistence().get(tableName, criteria);
            }
            return (Long) nameDO.getFirstValue(tableName, idColumn);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting " + tableName + " ID of " + name, e);
        }
        // null on failure, unlike the -1 that the resource lookups return.
        return null;
    }

    /** The ID of the deployed MAC address (any case); null when the MAC address is unknown. */
    public Long getMACAddressID(String macAddress) {
        try {
            // Case-insensitive match, so an address sent in lower case finds the same address
            // stored in upper case.
            DataObject macDO = getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false));
            if (!macDO.isEmpty()) {
                return (Long) macDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting ID of MAC address " + macAddress, e);
        }
        return null;
    }

    /**
     * Reverse of getMACAddressID: the stored address text for an ID, or null when the ID is
     * unknown or the read fails.
     */
    public String getMACAddressFromId(Long macAddressID) {
        try {
            DataObject macDO = getPersistence().get("DeployedMACAddresses", new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS_ID"), macAddressID, QueryConstants.EQUAL));
            if (!macDO.isEmpty()) {
                return (String) macDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting MAC address of ID " + macAddressID, e);
        }
        return null;
    }

    public DataObject getDiskDriveType(Long diskDriveType) {
        try {
            // Returns the matching DiskDriveType rows, an empty DataObject for an unknown type, or
            // null on failure.
            return getPersistence().get("DiskDriveType", new Criteria(Column.getColumn("DiskDriveType", "DISK_DRIVE_TYPE"), diskDriveType, QueryConstants.EQUAL));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting disk drive type " + diskDriveType, e);
        }
        return null;
    }

    /** The name of the disk drive type; "--" when unknown. */
    public Object getDiskDriveTypeName(Long diskDriveType) {
        try {
            // A null DataObject from a failed read and an empty result both end at "--".
            DataObject diskDriveDO = getDiskDriveType(diskDriveType);
            if (diskDriveDO != null && !diskDriveDO.isEmpty()) {
                return diskDriveDO.getFirstValue("DiskDriveType", "DISK_DRIVE_NAME");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting disk drive type name " + diskDriveType, e);
        }
        return "--";
    }

    /** The label of a processor architecture as the agents report it (Windows codes or the bit count). */
    public Object getProcessorArchitecture(Integer architecture) {
        if (architecture == null) {
            return "--";
        }
        // 0 and 32 give the x86 label, 9 and 64 the AMD64 label, 5 and 12 the ARM labels; any
        // other value, like null, gives "--".
        switch (architecture) {
            case 0:
            case 32:
                return I18N.getMsg("osd.media.common.X_86");
            case 9:
            case 64:
                return I18N.getMsg("osd.media.common.AMD_64");
            case 5:
                return "ARM";
            case 12:
                return "ARM64";
            default:
                return "--";
        }
    }

    /**
     * Records the result of installing (isInstall) or uninstalling the image creator agent on the
     * resource: status, remarks, and on uninstall the agent version and the "installed, not yet
     * imaged" marker are cleared.
     */
    public void updateAgentInstallUninstallSuccess(boolean isInstall, Long osdResourceID, String remarks) {
        try {
            DataObject resourceDO = getOSDResourceDO(osdResourceID);
            // A missing resource only logs a warning; neither the database nor the cache changes.
            if (resourceDO == null || resourceDO.isEmpty()) {
                osdLogger.log(Level.WARNING, "No OSD resource with ID {0}", osdResourceID);
                return;
            }
            Row resourceRow = resourceDO.getFirstRow("OSDResource");
            // 1 after an install, 0 after an uninstall.
            resourceRow.set("AGENT_INSTALLATION_STATUS", isInstall ? 1 : 0);
            resourceRow.set("REMARKS", remarks);
            if (!isInstall) {
                resourceRow.set("OSD_AGENT_VERSION", "--");
            }
            resourceDO.updateRow(resourceRow);
            getPersistence().update(resourceDO);
            // The marker rows are deleted after the resource row is updated, so if this delete
            // fails the status change is already stored.
            if (!isInstall) {
                getPersistence().delete(new Criteria(Column.getColumn("ImagingAgentInstalled", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL));
            }
            // The cache key is the resource ID, "_" and the cache constant, so resource 42 uses
            // "42_" followed by it; the value is the install result as a Boolean.
            ApiFactoryProvider.getCacheAccessAPI().putCache(osdResourceID + "_" + OSDCacheConstants.OSD_AGENT_INSTALLATION_CACHE, Boolean.valueOf(isInstall));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while updating agent install status of resource " + osdResourceID, e);
        }
    }

    /** Whether the resource runs an agent of another version than the server's (osdagentversion). */
    public boolean isOldVersionAgentInstalled(Long osdResourceID) {
        // False when the resource is unknown, the server's osdagentversion is not set, no agent
        // version is recorded, or a read fails.
        try {
            DataObject resourceDO = getOSDResourceDO(osdResourceID);
            String currentVersion = getOSDProductProperty("osdagentversion");
            if (resourceDO != null && !resourceDO.isEmpty() && currentVersion != null) {
                Object installedVersion = resourceDO.getFirstValue("OSDResource", "OSD_AGENT_VERSION");
                String version = installedVersion == null ? "" : installedVersion.toString().trim();
                // Versions are compared trimmed and without regard to case; "--" and empty text
                // mean no agent, so only a different real version counts as old.
                return !version.isEmpty() && !version.equals("--") && !version.equalsIgnoreCase(currentVersion.trim());
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while checking agent version of resource " + osdResourceID, e);
        }
        return false;
    }

    /** Installs the agent through the host's management agent (only when the module runs inside that product). */
    public boolean pushOSDAgentThroughDCAgent(String computerName, String domainName, Long remoteOfficeID) {
        // Outside that product the call reports false and nothing is pushed.
        if (!CustomerInfoUtil.isDC()) {
            return false;
        }
        return DCOSDUtil.getInstance().installImageCreator(computerName, domainName, remoteOfficeID);
    }

    /**
     * Answers an agent that booted (request type 22) with the server's connection details, the
     * current media version and, when it sent its MAC address, whether that target is known or
     * retired.
     */
    public void processAgentBootInfoJSON(Hashtable<String, Object> requestHash, Long clientID) {
        try {
            // The connection fields come from getServerDetailsHash; an entry it lacks is put as
            // null, which org.json's put treats as leaving the key out.
            HashMap<String, Object> serverDetails = getServerDetailsHash();
            JSONObject bootInfo = new JSONObject();
            bootInfo.put("SERVER_NAME", serverDetails.get("SERVER_MAC_NAME"));
            bootInfo.put("SERVER_IP", serverDetails.get("SERVER_MAC_IPADDR"));
            bootInfo.put("PORT", serverDetails.get("SERVER_PORT"));
            bootInfo.put("SECURE_PORT", serverDetails.get("HTTPS_PORT"));
            // The protocol follows the same secure-communication setting as getServerURL.
            bootInfo.put("SERVER_PROTOCOL", getSecureCommunicationStatus() ? "https" : "http");
            bootInfo.put("MEDIA_VERSION", valueOf(getOSDProductProperty("osdMediaVersion"), ""));
            // The agent's office ID is echoed back when the request carried one.
            if (requestHash.containsKey("BRANCH_OFFICE_ID")) {
                bootInfo.put("BRANCH_OFFICE_ID", requestHash.get("BRANCH_OFFICE_ID"));
            }
            if (requestHash.get("MAC_ADDRESS") != null) {
                String macAddress = requestHash.get("MAC_ADDRESS").toString();
                Long macAddressID = getMACAddressID(macAddress);
                bootInfo.put("MAC_ADDRESS", macAddress);
                // An unknown MAC address is sent with ID -1; the retired flag is looked up
                // separately by address.
                bootInfo.put("MAC_ADDRESS_ID", macAddressID == null ? -1L : macAddressID);
                bootInfo.put("IS_RETIRED_TARGET", OSDDeploymentUtil.getInstance().isMACAddressesRetired(macAddress));
            }
            JSONObject responseJSON = new JSONObject();
            responseJSON.put("OSDBootInfo", bootInfo);
            // Wrapped under OSDBootInfo and sent back to the client that asked.
            OSDAgentUtil.getInstance().sendDataToAgent(clientID, responseJSON.toString());
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while processing agent boot info of client " + clientID, e);
        }
    }

    /**
     * For the default customer: CustomerInfo.IS_LOGO_ENABLED follows whether the customer has a
     * logo (logo.png in its client data folder), which the agent then shows.
     */
    public void updateDefaultCustomerIsLogoEnable(Long customerID) {
        try {
            // Other customers, and a null ID, are left unchanged.
            if (customerID == null || !customerID.equals(CustomerInfoUtil.getInstance().getDefaultCustomer())) {
                return;
            }
            DataObject customerDO = getPersistence().get("CustomerInfo", new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            if (!customerDO.isEmpty()) {
                // The logo counts as present only when logo.png is a regular file in that
                // customer's client data folder.
                boolean isLogoAvailable = new File(DCMetaDataUtil.getInstance().getClientDataDir(customerID), "logo.png").isFile();
                Row customerRow = customerDO.getFirstRow("CustomerInfo");
                // Written only when the stored flag differs; a stored null counts as different, so
                // the flag then gets set.
                if (!Boolean.valueOf(isLogoAvailable).equals(customerRow.get("IS_LOGO_ENABLED"))) {
                    customerRow.set("IS_LOGO_ENABLED", isLogoAvailable);
                    customerDO.updateRow(customerRow);
                    getPersistence().update(customerDO);
                }
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while updating logo status of customer " + customerID, e);
        }
    }

    /** Drops the deployment from the set of deployments waiting for a manual computer name. */
    public synchronized void removeDeploymentIdFromCache(Long deploymentID) {
        try {
            // The cached value is expected to be a HashSet of deployment IDs; any other value,
            // including no cache entry, leaves the cache unchanged.
            Object cached = ApiFactoryProvider.getCacheAccessAPI().getCache(MANUAL_COMPUTER_NAME_CACHE);
            if (cached instanceof HashSet) {
                HashSet deploymentIDs = (HashSet) cached;
                // Removing an absent ID changes nothing; the set is put back so the cache holds
                // the changed set.
                deploymentIDs.remove(deploymentID);
                ApiFactoryProvider.getCacheAccessAPI().putCache(MANUAL_COMPUTER_NAME_CACHE, deploymentIDs);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while removing deployment " + deploymentID + " from cache", e);
        }
    }

    // ------------------------------------------------------------------ credentials and domains

    /** User name, encrypted password, encryption type, domain NetBIOS name, AD flag; null on failure. */
    public String[] getCredentialDetails(Long credentialID) {
        try {
            // Any exception from OSDCommonUtil is logged and turned into null, so callers must
            // check before indexing the array.
            return OSDCommonUtil.getInstance().getCredentialDetails(credentialID);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting details of credential " + credentialID, e);
        }
        return null;
    }

    /** The resource with its credential mapping; empty when no credential is mapped to it. */
    public DataObject getOSDResourceCredentialDO(Long osdResourceID, Criteria criteria) {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("OSDResource"));
            // Inner join: a resource with no credential mapping yields an empty DataObject.
            query.addJoin(new Join("OSDResource", "ResourceCredentialMapping", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            Criteria resourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL);
            // An extra criteria narrows the result, combined with AND.
            query.setCriteria(criteria == null ? resourceCriteria : resourceCriteria.and(criteria));
            return getPersistence().get(query);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting credential of resource " + osdResourceID, e);
        }
        return null;
    }

    /** Maps the credential to the resource, replacing the credential mapped before. */
    public synchronized void updateResourceToCredentialMapping(Long osdResourceID, Long credentialID) {
        try {
            // The first existing mapping row of the resource is overwritten with the new
            // credential; a resource with none gets a new row.
            DataObject mappingDO = getPersistence().get("ResourceCredentialMapping", new Criteria(Column.getColumn("ResourceCredentialMapping", "OSD_RESOURCE_ID"), osdResourceID, QueryConstants.EQUAL));
            if (mappingDO.isEmpty()) {
                Row mappingRow = new Row("ResourceCredentialMapping");
                mappingRow.set("OSD_RESOURCE_ID", osdResourceID);
                mappingRow.set("CREDENTIAL_ID", credentialID);
                mappingDO.addRow(mappingRow);
                getPersistence().add(mappingDO);
            } else {
                Row mappingRow = mappingDO.getFirstRow("ResourceCredentialMapping");
                mappingRow.set("CREDENTIAL_ID", credentialID);
                mappingDO.updateRow(mappingRow);
                getPersistence().update(mappingDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while mapping credential " + credentialID + " to resource " + osdResourceID, e);
        }
    }

    /** The root credential of the domain (by its resource ID); -1 when it has none. */
    public Long getRootCredentialIDForDomain(Long domainID) {
        // Matches ManagedDomainCredentialRel by the domain's resource ID.
        return getRootCredentialID(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL));
    }

    /** The root credential of the domain (by name, any case); -1 when it has none. */
    public Long getRootCredentialIDForDomain(String domainName) {
        // Matches the joined Resource row's NAME, ignoring case.
        return getRootCredentialID(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
    }

    /**
     * Takes the credential of the first root row found; -1 when there is none or the query fails.
     */
    private Long getRootCredentialID(Criteria domainCriteria) {
        try {
            DataObject credentialDO = getRootCredentialDO(domainCriteria);
            if (!credentialDO.isEmpty()) {
                return (Long) credentialDO.getFirstValue("ManagedDomainCredentialRel", "CREDENTIAL_ID");
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting root credential of domain", e);
        }
        return -1L;
    }

    /**
     * Joins each domain-credential relation to its domain's Resource row and its Credential row
     * and keeps only rows with IS_ROOT equal to 1 besides the caller's criteria; inner joins drop
     * relations whose domain or credential row is missing, and failures are thrown to the caller.
     */
    private DataObject getRootCredentialDO(Criteria domainCriteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedDomainCredentialRel"));
        query.addJoin(new Join("ManagedDomainCredentialRel", "Resource", new String[]{"DOMAINRESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDomainCredentialRel", "Credential", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(new Column(null, "*"));
        query.setCriteria(domainCriteria.and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), 1, QueryConstants.EQUAL)));
        return getPersistence().get(query);
    }

    /** The domain's root credential as JSON (credentialID, credentialName, userName); credentialID -1 when none. */
    public String getRootCredentialDetailsForDomain(String domainName) {
        JSONObject credentialJSON = new JSONObject();
        // Set before the query so an unknown domain or a failure still returns the domain name
        // with credentialID -1.
        credentialJSON.put("domainName", domainName);
        credentialJSON.put("credentialID", -1L);
        try {
            DataObject credentialDO = getRootCredentialDO(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
            if (!credentialDO.isEmpty()) {
                // Name and user name are added only when a root credential exists; the password is
                // not included.
                Row credentialRow = credentialDO.getFirstRow("Credential");
                credentialJSON.put("credentialID", credentialRow.get("CREDENTIAL_ID"));
                credentialJSON.put("credentialName", credentialRow.get("CREDENTIAL_NAME"));
                credentialJSON.put("userName", credentialRow.get("CRD_USERNAME"));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting root credential of domain " + domainName, e);
        }
        return credentialJSON.toString();
    }

    /** "<credential name> (<user name>)"; "--" when the credential does not exist. */
    public String getCredentialinDisplayFormat(Long credentialID) {
        try {
            // Example: a credential named "Domain admin" with user "admin" shows as "Domain admin
            // (admin)".
            DataObject credentialDO = getPersistence().get("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
            if (!credentialDO.isEmpty()) {
                Row credentialRow = credentialDO.getFirstRow("Credential");
                return credentialRow.get("CREDENTIAL_NAME") + " (" + credentialRow.get("CRD_USERNAME") + ")";
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting credential " + credentialID, e);
        }
        return "--";
    }

    /** The managed domains as properties: domainName, domainID, isADDomain, adDomainName. */
    public List<Properties> getManagedDomainDOProps() {
        List<Properties> domainList = new ArrayList<Properties>();
        // All managed domains, read with a null criteria and converted from the JSON form.
        JSONArray domains = getManagedDomainJson(null);
        for (int index = 0; index < domains.length(); index++) {
            JSONObject domain = domains.getJSONObject(index);
            Properties domainProps = new Properties();
            for (String key : domain.keySet()) {
                // Each JSON value is stored as its text, so isADDomain becomes "true" or "false"
                // and domainID the number as text.
                domainProps.setProperty(key, domain.get(key).toString());
            }
            domainList.add(domainProps);
        }
        return domainList;
    }

    /** The managed domains matching the criteria (all for null) as JSON objects (keys as getManagedDomainDOProps). */
    public JSONArray getManagedDomainJson(Criteria criteria) {
        JSONArray domains = new JSONArray();
        try {
            // SoMADUtil supplies the Resource and ManagedDomain rows; an exception ends the loop
            // and returns the domains gathered so far.
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(criteria);
            Iterator<Row> resourceRows = domainDO.getRows("Resource");
            while (resourceRows.hasNext()) {
                Row resourceRow = resourceRows.next();
                // Pairs each Resource row with its ManagedDomain row by RESOURCE_ID; without one,
                // isADDomain is false and adDomainName is "--".
                Row domainRow = domainDO.getRow("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL));
                JSONObject domain = new JSONObject();
                domain.put("domainName", resourceRow.get("NAME"));
                domain.put("domainID", resourceRow.get("RESOURCE_ID"));
                // Only a stored Boolean TRUE counts as an AD domain.
                domain.put("isADDomain", domainRow != null && Boolean.TRUE.equals(domainRow.get("IS_AD_DOMAIN")));
                domain.put("adDomainName", domainRow == null ? "--" : valueOf(domainRow.get("AD_DOMAIN_NAME"), "--"));
                domains.put(domain);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting managed domains", e);
        }
        return domains;
    }

    /**
     * Removes the domain's credential mappings and, when only OSD added it (no managed computers),
     * the domain itself. A domain still used by repositories, images, templates or computer
     * settings is kept; the message then says so. Returns "" when it was removed.
     */
    public String removeDomainFromOSD(String domainName) {
        try {
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainDO(domainName);
            // An unknown domain is treated as already removed and returns "".
            if (domainDO.isEmpty()) {
                return "";
            }
            Long domainID = (Long) domainDO.getFirstValue("Resource", "RESOURCE_ID");
            // The usage check comes first, so a domain still in use keeps even its credential
            // mappings.
            if (DCOSDUtil.getInstance().isDomainUsedInOSD(domainID, domainName)) {
                osdLogger.log(Level.INFO, "Domain {0} is used in OSD and is not removed", domainName);
                return I18N.getMsg("osd.settings.DOMAIN_USED_IN_OSD");
            }
            // For a domain not in use the credential mappings are removed whether or not the
            // domain rows themselves are deleted.
            getPersistence().delete(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL));
            // Without a ManagedDomainConfig table in the result the domain is treated as having no
            // managed computers, so it is deleted.
            Object hasManagedComputers = domainDO.containsTable("ManagedDomainConfig") ? domainDO.getFirstValue("ManagedDomainConfig", "HAS_MANAGED_COMPUTERS") : null;
            if (!Boolean.TRUE.equals(hasManagedComputers)) {
                // The rows that refer to the domain's Resource row are deleted before the Resource
                // row itself.
                getPersistence().delete(new Criteria(Column.getColumn("ManagedDomainConfig", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
                getPersistence().delete(new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
                getPersistence().delete(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainID, QueryConstants.EQUAL));
            }
            osdLogger.log(Level.INFO, "Domain {0} removed from OSD", domainName);
            return "";
        } catch (Exception e) {
            // A failure partway keeps the deletions already done, and the page gets the generic
            // failure message.
            osdLogger.log(Level.WARNING, "Exception while removing domain " + domainName + " from OSD", e);
            return I18N.getMsg("osd.settings.DOMAIN_REMOVE_FAILED");
        }
    }

    /**
     * Adds the storage details (as the agents get them) of each given repository to the array; the
     * native driver listing reads them.
     */
    public void getDriverRepositoryDetails(String[] repositoryIDs, JSONArray repositoryDetails) {
        // Each ID is parsed first; one non-numeric ID aborts the whole call through the catch,
        // adding nothing.
        try {
            List<Long> ids = new ArrayList<Long>();
            for (String repositoryID : repositoryIDs) {
                ids.add(Long.valueOf(repositoryID.trim()));
            }
            // No IDs means no query, so an IN over an empty array is never built.
            if (ids.isEmpty()) {
                return;
            }
            SelectQuery query = new SelectQueryImpl(Table.getTable("ShareRepository"));
            // Inner join with the share's credential: a repository without a matching credential
            // row is left out.
            query.addJoin(new Join("ShareRepository", "Credential", new String[]{"SHARE_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.INNER_JOIN));
            query.addSelectColumn(new Column(null, "*"));
            query.setCriteria(new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), ids.toArray(), QueryConstants.IN));
            DataObject repositoryDO = getPersistence().get(query);
            Iterator<Row> repositoryRows = repositoryDO.getRows("ShareRepository");
            while (repositoryRows.hasNext()) {
                Row repositoryRow = repositoryRows.next();
                Long credentialID = (Long) repositoryRow.get("SHARE_CREDENTIAL_ID");
                Row credentialRow = repositoryDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
                // Each storage JSON gets the credential's stored password text with its encryption
                // type; IP address and FQDN default to "--" and LAST_ACCESS to "0".
                repositoryDetails.put(OSDAgentUtil.getInstance().getStorageDetailsJSON((Long) repositoryRow.get("SHARE_REPOSITORY_ID"),
                        repositoryRow.get("STORAGE_LOCATION").toString(), credentialID, credentialRow.get("CRD_USERNAME").toString(),
                        credentialRow.get("CRD_PASSWORD").toString(), Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString()),
                        valueOf(repositoryRow.get("IP_ADDRESS"), "--"), valueOf(repositoryRow.get("FQDN"), "--"), valueOf(repositoryRow.get("LAST_ACCESS"), "0")));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting driver repository details", e);
        }
    }

    // ------------------------------------------------------------------ texts for the pages

    public boolean requestContains(Enumeration<String> parameterNames, String parameterName) {
        // Reads the enumeration up to the first exact, case-sensitive match or to its end, so the
        // caller cannot read it again; null gives false.
        while (parameterNames != null && parameterNames.hasMoreElements()) {
            if (parameterNames.nextElement().equals(parameterName)) {
                return true;
            }
        }
        return false;
    }

    /** A byte count as text such as "1.50 GB"; si selects units of 1000 instead of 1024. "--" for a negative size. */
    public String getSizeString(long size, boolean si) {
        // Negative sizes show "--"; sizes below one unit show as whole bytes, so 512 gives "512
        // B".
        if (size < 0) {
            return "--";
        }
        int unit = si ? 1000 : 1024;
        if (size < unit) {
            return size + " B";
        }
        // The exponent is the whole number of unit steps: 1610612736 bytes in units of 1024 give a
        // log ratio of about 3.06, exponent 3, and "1.50 GB".
        int exponent = (int) (Math.log(size) / Math.log(unit));
        // Keeps the exponent inside the six letters of "KMGTPE".
        exponent = Math.min(exponent, 6);
        // charAt(exponent - 1) picks the prefix letter: 1 gives K, 3 gives G, 6 gives E.
        return String.format("%.2f %sB", size / Math.pow(unit, exponent), "KMGTPE".charAt(exponent - 1));
    }

    /** The date and time such as "Mar 5, 2024 02:30 PM"; "--" for a missing or negative time. */
    public Object getDateString(Long time) {
        // Zero and negative times show "--" as null does; other values are formatted by
        // Utils.getEventTime.
        if (time == null || time <= 0) {
            return "--";
        }
        return Utils.getEventTime(time);
    }

    /** A duration in milliseconds as days, hours, minutes and seconds; "--" when missing or negative. */
    public String getDurationString(Long duration) {
        if (duration == null || duration < 0) {
            return "--";
        }
        // Example: 90061000 ms is 1 day, 1 hour, 1 minute and 1 second; hours, minutes and seconds
        // are the remainders left by the larger units.
        long days = duration / (24 * 3600 * 1000L);
        long hours = (duration / (3600 * 1000L)) % 24;
        long mins = (duration / (60 * 1000L)) % 60;
        long secs = (duration / 1000L) % 60;
        StringBuilder durationStr = new StringBuilder();
        if (days > 0) {
            // Exactly one day uses the singular label key, more days the plural.
            durationStr.append(days).append(" ").append(I18N.getMsg(days == 1 ? "osd.common.DAY" : "osd.common.DAYS")).append(" ");
        }
        if (hours > 0) {
            durationStr.append(hours).append(" ").append(I18N.getMsg("osd.common.HR")).append(" ");
        }
        if (mins > 0) {
            durationStr.append(mins).append(" ").append(I18N.getMsg("osd.common.MIN")).append(" ");
        }
        // Zero parts are skipped, but seconds are still written when nothing else was, so 0 or 999
        // ms gives "0" with the seconds label.
        if (secs > 0 || durationStr.length() == 0) {
            durationStr.append(secs).append(" ").append(I18N.getMsg("osd.common.SEC"));
        }
        // trim drops the space left after the last part when the seconds were skipped.
        return durationStr.toString().trim();
    }

    /** "Today, 02:30 PM", "Yesterday, 02:30 PM" or the full date and time; "--" for a missing or negative time. */
    public Object getTimeForTransformer(Long time) {
        if (time == null || time <= 0) {
            return "--";
        }
        // Day starts come from Utils, so today and yesterday follow its notion of where each day
        // begins.
        Long todayStart = (Long) Utils.getStartAndEndDates("today").get("startDate");
        Long yesterdayStart = (Long) Utils.getStartAndEndDates("yesterday").get("startDate");
        // Times from the start of today onward, future ones included, get the today label; times
        // from yesterday's start get the yesterday label; older times get the full date.
        if (time >= todayStart) {
            return I18N.getMsg("osd.common.TODAY") + ", " + Utils.getTime(time, "hh:mm a");
        } else if (time >= yesterdayStart) {
            return I18N.getMsg("osd.common.YESTERDAY") + ", " + Utils.getTime(time, "hh:mm a");
        }
        return Utils.getEventTime(time);
    }

    /**
     * The knowledge-base address for the error code, from the product settings: the key
     * kb.<CATEGORY>.<code> (category upper case, spaces as "_"), else kb.<code>. "" when none.
     */
    public String getReadKBURLForErrorCode(int errorCode, String category) {
        // Reads the product settings file on every call.
        Properties productProps = getProductProperties();
        String url = null;
        if (category != null && !category.trim().isEmpty()) {
            // Example: category "boot media" and code 1001 look up kb.BOOT_MEDIA.1001 first.
            url = productProps.getProperty("kb." + category.trim().toUpperCase().replace(' ', '_') + "." + errorCode);
        }
        if (url == null) {
            // Falls back to the key without a category, such as kb.1001, also when the category is
            // null or blank.
            url = productProps.getProperty("kb." + errorCode);
        }
        return url == null ? "" : url.trim();
    }

    /**
     * A link to the knowledge-base article of the error code, to append to a remark after "&nbsp;"
     * (callers split the remark from its link there); its attributes are quoted with ' because
     * callers look for the first "\">" of the remark. "" when there is none.
     */
    public String getReadKBForErrorCode(int errorCode, String category) {
        String url = getReadKBURLForErrorCode(errorCode, category);
        if (url.isEmpty()) {
            return "";
        }
        // Each ' in the address becomes %27 so it cannot close the single-quoted href early; the
        // link text is the osd.common.READ_KB message.
        return "&nbsp;<a href='" + url.replace("'", "%27") + "' target='_blank'>" + I18N.getMsg("osd.common.READ_KB") + "</a>";
    }

    /** Counts one click of the page (table OSDPageClickCount, one row per module and page). */
    public synchronized void addOrUpdatePageClickCount(String moduleName, String pageName) {
        // Synchronized so read, increment and write of the same count do not interleave within
        // this process and lose a click.
        try {
            Criteria criteria = new Criteria(Column.getColumn("OSDPageClickCount", "MODULE_NAME"), moduleName, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("OSDPageClickCount", "PAGE_NAME"), pageName, QueryConstants.EQUAL));
            DataObject clickDO = getPersistence().get("OSDPageClickCount", criteria);
            if (clickDO.isEmpty()) {
                Row clickRow = new Row("OSDPageClickCount");
                clickRow.set("MODULE_NAME", moduleName);
                clickRow.set("PAGE_NAME", pageName);
                clickRow.set("CLICK_COUNT", 1);
                clickDO.addRow(clickRow);
                getPersistence().add(clickDO);
            } else {
                Row clickRow = clickDO.getFirstRow("OSDPageClickCount");
                // The stored count is read as text, parsed and raised by one.
                clickRow.set("CLICK_COUNT", Integer.parseInt(clickRow.get("CLICK_COUNT").toString()) + 1);
                clickDO.updateRow(clickRow);
                getPersistence().update(clickDO);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while counting page click " + moduleName + "/" + pageName, e);
        }
    }

    /**
     * True only when the query returns rows; a failed read counts as no rows, so the first-step
     * messages below are then shown.
     */
    private boolean hasRows(String tableName, Criteria criteria) {
        try {
            return !getPersistence().get(tableName, criteria).isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while reading " + tableName, e);
        }
        return false;
    }

    private boolean isImageRepositoryAdded() {
        // Only enabled share repositories count as an added image repository.
        Criteria criteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), OSDConstants.STORAGE_TYPE_SHARE, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_ENABLED, QueryConstants.EQUAL));
        return hasRows("ShareRepository", criteria);
    }

    private boolean isImageCreated() {
        // Counts images whose STATUS is 1; isSuccessfulImageCreated also requires IMAGE_STATUS 1.
        return hasRows("ImageDetails", new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL));
    }

    private boolean isSuccessfulImageCreated() {
        Criteria criteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), 1, QueryConstants.EQUAL);
        criteria = criteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), 1, QueryConstants.EQUAL));
        return hasRows("ImageDetails", criteria);
    }

    private boolean isTemplateCreated() {
        return hasRows("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL));
    }

    private boolean isMediaCreated() {
        // A null criteria reads every media row, so any media row counts whatever its state.
        return hasRows("PEMediaDetails", null);
    }

    private boolean isDeploymentTaskCreated() {
        return hasRows("OSDDeploymentTaskInfo", null);
    }

    public void enableDisableAddRepositoryMsg(HttpServletRequest request, Long customerID) {
        // Each enableDisable method sets a request attribute that is true when the matching step
        // is not yet done.
        request.setAttribute("showAddRepositoryMsg", !isImageRepositoryAdded());
    }

    public void enableDisableNoTemplateCreatedMsg(HttpServletRequest request, long customerID) {
        request.setAttribute("showNoTemplateCreatedMsg", !isTemplateCreated());
    }

    public void enableDisableNoImageCreatedMsg(HttpServletRequest request, Long customerID) {
        request.setAttribute("showNoImageCreatedMsg", !isImageCreated());
    }

    public void enableDisableNoSuccessfulImageMsg(HttpServletRequest request, Long customerID) {
        request.setAttribute("showNoSuccessfulImageMsg", !isSuccessfulImageCreated());
    }

    public void enableDisableCreateMediaMsg(HttpServletRequest request, long customerID) {
        request.setAttribute("showCreateMediaMsg", !isMediaCreated());
    }

    public void enableDisableCreateTaskMsg(HttpServletRequest request, long customerID) {
        request.setAttribute("showCreateTaskMsg", !isDeploymentTaskCreated());
    }

    /** Which first steps are done, for the home page before the first deployment ("true"/"false"). */
    public HashMap<String, String> getMessageBoxDetails() {
        HashMap<String, String> messageDetails = new HashMap<String, String>();
        // Each value is the check's result as text, while the page attributes above hold its
        // negation.
        messageDetails.put("isRepositoryAdded", String.valueOf(isImageRepositoryAdded()));
        // The isImageCreated key carries the successful-image check, which also requires
        // IMAGE_STATUS 1, not the plain isImageCreated check.
        messageDetails.put("isImageCreated", String.valueOf(isSuccessfulImageCreated()));
        messageDetails.put("isTemplateCreated", String.valueOf(isTemplateCreated()));
        messageDetails.put("isMediaCreated", String.valueOf(isMediaCreated()));
        messageDetails.put("isTaskCreated", String.valueOf(isDeploymentTaskCreated()));
        return messageDetails;
    }

    // ------------------------------------------------------------------ licence

    /** Sets the licence state of the page: licenceType and whether the workstation or server licences are used up. */
    public void licenseCheck(HttpServletRequest request, Long customerID) {
        try {
            // Workstation and server licences are checked separately; the overall flag is set when
            // either limit is reached or exceeded.
            OSDLicenseImpl licenseImpl = new OSDLicenseImpl();
            boolean isWorkstationLimitReached = licenseImpl.isLicenseLimitReachedOrExceeded(OSDConstants.DESKTOP_OS_STATUS);
            boolean isServerLimitReached = licenseImpl.isLicenseLimitReachedOrExceeded(OSDConstants.SERVER_OS_STATUS);
            request.setAttribute("licenseType", LicenseProvider.getInstance().getLicenseType());
            request.setAttribute("isWorkstationLicenseLimitReached", isWorkstationLimitReached);
            request.setAttribute("isServerLicenseLimitReached", isServerLimitReached);
            request.setAttribute("isLicenseLimitReached", isWorkstationLimitReached || isServerLimitReached);
        } catch (Exception e) {
            // On failure the page sees only the attributes set before the exception.
            osdLogger.log(Level.WARNING, "Exception while checking licence for customer " + customerID, e);
        }
    }

    /** Sets whether the page shows the trial message (trial licence) or the free-edition note. */
    public void trialLicenseMsg(HttpServletRequest request, Long customerID) {
        try {
            String licenseType = LicenseProvider.getInstance().getLicenseType();
            // OSDGeneralLicenseImpl decides whether the trial message shows; the free-edition flag
            // tests the licence type code "F".
            request.setAttribute("showTrialLicenseMsg", new OSDGeneralLicenseImpl().isLicenseExpiryMsgRequired());
            request.setAttribute("isFreeEdition", "F".equals(licenseType));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while setting trial licence message for customer " + customerID, e);
        }
    }

    /**
     * When the licence is the free edition: the targets deployed under the trial no longer hold
     * licences (LIVE_STATUS becomes non-committed), so they must be committed again within the
     * free edition's limits.
     */
    public void freeTrialExpireLicense() {
        try {
            // Any licence type other than "F" leaves the targets as they are.
            if (!"F".equals(LicenseProvider.getInstance().getLicenseType())) {
                osdLogger.log(Level.INFO, "Licence is not the free edition; deployed targets are kept");
                return;
            }
            // Moves each target whose LIVE_STATUS is TARGET_DEPLOYED_STATUS to
            // NON_COMMITTED_TARGETS in a single update.
            UpdateQuery targetQuery = new UpdateQueryImpl("DeployedMACAddresses");
            targetQuery.setUpdateColumn("LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
            targetQuery.setCriteria(new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL));
            getPersistence().update(targetQuery);
            // The cached deployed counts are dropped after the update so the next reader does not
            // get the counts from before it.
            ApiFactoryProvider.getCacheAccessAPI().removeCache(OSDCacheConstants.DEPLOYED_MACHINES_COUNT);
            ApiFactoryProvider.getCacheAccessAPI().removeCache(OSDCacheConstants.DEPLOYED_SERVER_MACHINES_COUNT);
            ApiFactoryProvider.getCacheAccessAPI().removeCache(OSDCacheConstants.DEPLOYED_DESKTOP_MACHINES_COUNT);
            osdLogger.log(Level.INFO, "Deployed targets released for the free edition");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while expiring trial licences", e);
        }
    }

    // ------------------------------------------------------------------ files and zips

    public File createDir(String dirPath) {
        File dir = new File(dirPath);
        // An existing path, even a file, is returned as it is; a failed mkdirs is only logged, so
        // callers may get a File that does not exist.
        if (!dir.exists() && !dir.mkdirs()) {
            osdLogger.log(Level.WARNING, "Cannot create directory {0}", dirPath);
        }
        return dir;
    }

    public File createDirs(String dirPath) {
        // Same as createDir; mkdirs already creates the missing parent folders.
        return createDir(dirPath);
    }

    public boolean isFileExists(String filePath) {
        // A null path counts as not existing; a folder counts as existing.
        return filePath != null && new File(filePath).exists();
    }

    /** The size of the file, or of all files of a folder; -1 when it does not exist. */
    public Long fileSize(String filePath) {
        File file = new File(filePath);
        if (!file.exists()) {
            return -1L;
        }
        // Folders are summed recursively with commons-io; a plain file gives its length.
        return file.isDirectory() ? FileUtils.sizeOfDirectory(file) : file.length();
    }

    public void deleteFile(String filePath) {
        File file = new File(filePath);
        // deleteQuietly removes folders with their contents and does not throw; only a failed
        // delete of an existing path is logged.
        if (file.exists() && !FileUtils.deleteQuietly(file)) {
            osdLogger.log(Level.WARNING, "Cannot delete {0}", filePath);
        }
    }

    /** Writes the JSON text to the file in the folder (created when missing); null on failure. */
    public File writeJSONToFile(String dirPath, String fileName, String jsonString) {
        try {
            File jsonFile = new File(createDir(dirPath), fileName);
            // Written as UTF-8, replacing any file of that name.
            FileUtils.writeStringToFile(jsonFile, jsonString, StandardCharsets.UTF_8);
            return jsonFile;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while writing " + fileName + " in " + dirPath, e);
        }
        return null;
    }

    public JSONObject getJSONFromFile(String filePath) {
        try {
            // A missing file, or text that is not a JSON object, gives null.
            return new JSONObject(FileUtils.readFileToString(new File(filePath), StandardCharsets.UTF_8));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while reading JSON file " + filePath, e);
        }
        return null;
    }

    /**
     * Adds every file under sourcePath to the list as FILE_PATH (absolute path) and ZIP_ENTRY
     * (zipParent/folderName/relative path).
     */
    public void addFilesToZipList(ArrayList<Hashtable<String, String>> filesToZip, String sourcePath, String zipParent, String folderName) {
        // Example: zipParent "root" and folderName "logs" give the prefix "root/logs/"; a null or
        // empty part is left out, and both empty give no prefix.
        String entryPrefix = (zipParent == null || zipParent.isEmpty()) ? "" : zipParent + "/";
        if (folderName != null && !folderName.isEmpty()) {
            entryPrefix = entryPrefix + folderName + "/";
        }
        File source = new File(sourcePath);
        // A single file is listed under the prefix with its own name.
        if (source.isFile()) {
            addZipEntry(filesToZip, source, entryPrefix + source.getName());
            return;
        }
        File[] children = source.listFiles();
        // listFiles is null when the path does not exist or cannot be listed, so nothing is added.
        if (children == null) {
            osdLogger.log(Level.WARNING, "No folder to zip at {0}", sourcePath);
            return;
        }
        // Empty folders add no entries, since only files are listed.
        for (File child : children) {
            if (child.isDirectory()) {
                // For a subfolder the prefix without its trailing "/" becomes the parent and the
                // subfolder name is added, so "root/logs/" and subfolder "x" give "root/logs/x/",
                // while an empty prefix gives just "x/".
                addFilesToZipList(filesToZip, child.getAbsolutePath(), entryPrefix.isEmpty() ? "" : entryPrefix.substring(0, entryPrefix.length() - 1), child.getName());
            } else {
                addZipEntry(filesToZip, child, entryPrefix + child.getName());
            }
        }
    }

    private void addZipEntry(ArrayList<Hashtable<String, String>> filesToZip, File file, String zipEntry) {
        // Each listed file is a Hashtable with FILE_PATH and ZIP_ENTRY, the shape writeZip reads.
        Hashtable<String, String> fileDetails = new Hashtable<String, String>();
        fileDetails.put("FILE_PATH", file.getAbsolutePath());
        fileDetails.put("ZIP_ENTRY", zipEntry);
        filesToZip.add(fileDetails);
    }

    /** Writes the listed files (see addFilesToZipList) as a zip, each entry under basePath. */
    public void createFolderZip(String basePath, ArrayList<Hashtable<String, String>> filesToZip, FileOutputStream zipStream) {
        // Failures are only logged; the stream may then hold a partial zip, and it is left open
        // for the caller to close.
        try {
            writeZip(basePath, filesToZip, zipStream);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while creating zip", e);
        }
    }

    private void writeZip(String basePath, List<Hashtable<String, String>> filesToZip, OutputStream outputStream) throws Exception {
        // Example: basePath "osd" puts the entry "a/b.txt" at "osd/a/b.txt"; a basePath already
        // ending in "/" gets no second one.
        String prefix = (basePath == null || basePath.isEmpty()) ? "" : (basePath.endsWith("/") ? basePath : basePath + "/");
        ZipOutputStream zipOut = new ZipOutputStream(outputStream);
        for (Hashtable<String, String> fileDetails : filesToZip) {
            // Two listed files with the same entry name make putNextEntry throw a ZipException,
            // which ends the zip early.
            zipOut.putNextEntry(new ZipEntry(prefix + fileDetails.get("ZIP_ENTRY")));
            FileUtils.copyFile(new File(fileDetails.get("FILE_PATH")), zipOut);
            zipOut.closeEntry();
        }
        // finish writes the zip's closing directory without closing the underlying stream, which
        // stays with the caller.
        zipOut.finish();
        zipOut.flush();
    }

    /**
     * The image creator download: the agent installer of both architectures with an install
     * transform made now for this server, the remote office and the install type. null on failure.
     */
    public byte[] createDynamicImageCreatorZip(Long remoteOfficeID, String agentInstallType) {
        // A work folder unique to the office and the current time holds the generated transforms;
        // the finally block deletes it on every exit, the early null return included.
        File workDir = new File(OSDAgentUtil.getInstance().getAgentMSITemporaryPath(), "imageCreator_" + remoteOfficeID + "_" + System.currentTimeMillis());
        try {
            String agentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
            // The server details are read once and used for both architectures' transforms.
            HashMap<String, Object> serverDetails = getServerDetailsHash();
            ArrayList<Hashtable<String, String>> filesToZip = new ArrayList<Hashtable<String, String>>();
            for (String architecture : new String[]{"32bit", "64bit"}) {
                File installer = new File(agentPath + File.separator + architecture + File.separator + "OSDAgentSetup.msi");
                // createDir makes the architecture folder inside the work folder;
                // checkAndGenerateAgentMST writes the transform there.
                File transform = new File(createDir(workDir.getAbsolutePath() + File.separator + architecture), "OSDAgentSetup.mst");
                Long status = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetails, installer.getAbsolutePath(), transform.getAbsolutePath(), agentInstallType, remoteOfficeID);
                // A null or -1 status, or no transform file, abandons the whole download, so a zip
                // never lacks one architecture.
                if (status == null || status == -1L || !transform.isFile()) {
                    osdLogger.log(Level.WARNING, "Agent transform not created for {0}", architecture);
                    return null;
                }
                // Entries are 32bit/OSDAgentSetup.msi and 32bit/OSDAgentSetup.mst, then the same
                // for 64bit; the installers are zipped straight from the agent folder.
                addZipEntry(filesToZip, installer, architecture + "/" + installer.getName());
                addZipEntry(filesToZip, transform, architecture + "/" + transform.getName());
            }
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            // The zip is built in memory because the work folder holding the transforms is deleted
            // before the caller gets the bytes.
            writeZip("", filesToZip, zipBytes);
            osdLogger.log(Level.INFO, "Image creator zip built for remote office {0}", remoteOfficeID);
            return zipBytes.toByteArray();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while building image creator zip", e);
        } finally {
            FileUtils.deleteQuietly(workDir);
        }
        return null;
    }

    // ------------------------------------------------------------------ host commands

    /** Runs the PXE service script (osd-tftp.bat) with the option, through the host command runner; true when it exits with 0. */
    public boolean tftpBatCmd(String option) {
        // The option is appended with no separator, so it must bring its own leading space.
        String command = "cmd /c osd-tftp.bat" + option;
        Process process = OSDCommonUtil.getInstance().executeRuntimeCmd(command);
        // No process, or a non-zero exit value, counts as failure.
        if (process == null || process.exitValue() != 0) {
            osdLogger.log(Level.WARNING, "PXE service command failed : {0}", command);
            return false;
        }
        osdLogger.log(Level.INFO, "PXE service command done : {0}", command);
        return true;
    }

    public boolean checkWindowsServiceState(String serviceName) {
        // Only Boolean.TRUE gives true; null or any other result gives false.
        return Boolean.TRUE.equals(OSDCommonUtil.getInstance().checkWindowsServiceState(serviceName));
    }

    /** Opens the UDP port (TFTP) in the Windows firewall; "true" when the rule was added. */
    public String openFirewallPort(int port) {
        // The result goes back to the page as the text "true" or "false".
        return String.valueOf(addFirewallRule("UDP", port));
    }

    /** Opens the agents' websocket ports (ws.port, wss.port of the web server settings); "true" when every rule was added. */
    public String openWebSocketPort() {
        // Without web server settings nothing is opened and "false" is returned.
        Properties webServerProps = WebServerUtil.getWebServerSettings(Boolean.FALSE);
        if (webServerProps == null) {
            return Boolean.FALSE.toString();
        }
        // Becomes true once any rule is added; missing or blank keys are skipped, so with neither
        // key set the result is "false".
        boolean opened = false;
        for (String portKey : new String[]{"ws.port", "wss.port"}) {
            String port = webServerProps.getProperty(portKey);
            if (port != null && !port.trim().isEmpty()) {
                // The first rule that fails ends the loop with "false", even if an earlier rule
                // was added.
                if (!addFirewallRule("TCP", Integer.parseInt(port.trim()))) {
                    return Boolean.FALSE.toString();
                }
                opened = true;
            }
        }
        return String.valueOf(opened);
    }

    private boolean addFirewallRule(String protocol, int port) {
        // Example: TCP and port 9000 give an inbound allow rule named OSD_TCP_9000 for local port
        // 9000.
        String command = "netsh advfirewall firewall add rule name=OSD_" + protocol + "_" + port
                + " dir=in action=allow protocol=" + protocol + " localport=" + port;
        Process process = OSDCommonUtil.getInstance().executeRuntimeCmd(command);
        // Counted as added only when the command ran and exited with 0.
        boolean isAdded = process != null && process.exitValue() == 0;
        osdLogger.log(Level.INFO, "Firewall rule for {0} port {1} added : {2}", new Object[]{protocol, port, isAdded});
        return isAdded;
    }

    /** Restarts the server's service (osdServiceName of the product settings) on a separate thread. */
    public void triggerServiceRestart() {
        // A missing or blank osdServiceName in the product settings means nothing is restarted.
        final String serviceName = getOSDProductProperty("osdServiceName");
        if (serviceName == null || serviceName.trim().isEmpty()) {
            osdLogger.log(Level.WARNING, "No service name (osdServiceName) to restart");
            return;
        }
        Thread restartThread = new Thread(() -> {
            // In cmd, & runs net start after net stop whatever the stop's result.
            String command = "cmd /c net stop " + serviceName.trim() + " & net start " + serviceName.trim();
            Process process = OSDCommonUtil.getInstance().executeRuntimeCmd(command);
            osdLogger.log(Level.INFO, "Service restart command ended : {0}", process == null ? "failed" : String.valueOf(process.exitValue()));
        }, "OSDServiceRestart");
        // A daemon thread, so a pending restart does not keep the JVM alive, and the caller
        // returns without waiting for the command.
        restartThread.setDaemon(true);
        restartThread.start();
    }
}
