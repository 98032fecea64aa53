// Stand-in for the host framework's server utilities: SyM parameters (table SyMParameter), the
// server-info row (table DCServerInfo) and its cache, the persistence beans, and the
// installation folder (the system property server.home).
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SyMUtil {
    private static Logger logger = Logger.getLogger(SyMUtil.class.getName());

    /** Cache key of the server-info properties (the same key as the on-premise SyMUtil writes). */
    private static final String DC_SERVER_INFO_CACHE = "DCServerInfo";

    /** The value of the SyM parameter, or null when it is not set. */
    public static String getSyMParameter(String paramName) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT PARAM_VALUE FROM SyMParameter WHERE PARAM_NAME = ?")) {
            ps.setString(1, paramName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the SyM parameter " + paramName, e);
            return null;
        }
    }

    /** The server-info row as properties, from the cache; read from the data base when not cached. */
    public static Properties getDCServerInfo() {
        Object cached = ApiFactoryProvider.getCacheAccessAPI().getCache(DC_SERVER_INFO_CACHE);
        if (cached instanceof Properties) {
            return (Properties) cached;
        }
        Properties serverInfo = com.me.devicemanagement.onpremise.server.util.SyMUtil.getDCServerInfoFromDB();
        com.me.devicemanagement.onpremise.server.util.SyMUtil.addOrUpdateDCServerInfoCache(serverInfo);
        return serverInfo;
    }

    /** The read-only persistence bean when it is a Persistence, else the persistence bean. */
    public static Persistence getCachedPersistence() {
        Object bean = BeanUtil.lookup("OSDCachedPersistence");
        if (bean instanceof Persistence) {
            return (Persistence) bean;
        }
        return com.me.devicemanagement.onpremise.server.util.SyMUtil.getPersistence();
    }

    public static DataObject getDCServerInfoDO() throws DataAccessException {
        return com.me.devicemanagement.onpremise.server.util.SyMUtil.getPersistence().get("DCServerInfo", (Criteria) null);
    }

    /** The system property server.home (made absolute); target/osd-home when it is not set. */
    public static String getInstallationDir() {
        String serverHome = System.getProperty("server.home");
        return new File(serverHome != null ? serverHome : "target" + File.separator + "osd-home").getAbsolutePath();
    }
}
