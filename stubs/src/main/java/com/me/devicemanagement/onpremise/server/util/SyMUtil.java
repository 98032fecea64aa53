// Stand-in for the host framework's on-premise server utilities: per-user parameters (table
// UserParams), the server-info row (table DCServerInfo) and its cache, the persistence bean,
// and small conversions.
package com.me.devicemanagement.onpremise.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

public class SyMUtil {
    private static Logger logger = Logger.getLogger(SyMUtil.class.getName());

    /** Cache key of the server-info properties (the same key as the framework SyMUtil reads). */
    private static final String DC_SERVER_INFO_CACHE = "DCServerInfo";

    /** Error code of a failed user-parameter read or write. */
    private static final int USER_PARAM_ERROR = 1000;

    /** Adds the parameter for the user, or overwrites its value when the user already has it. */
    public static void updateUserParameter(Long userID, String paramName, String paramValue) throws SyMException {
        try {
            Criteria criteria = new Criteria(Column.getColumn("UserParams", "USER_ID"), userID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("UserParams", "PARAM_NAME"), paramName, QueryConstants.EQUAL));
            DataObject paramDO = getPersistence().get("UserParams", criteria);
            if (paramDO.isEmpty()) {
                Row row = new Row("UserParams");
                row.set("USER_ID", userID);
                row.set("PARAM_NAME", paramName);
                row.set("PARAM_VALUE", paramValue);
                DataObject newDO = new WritableDataObject();
                newDO.addRow(row);
                getPersistence().add(newDO);
            } else {
                Row row = paramDO.getFirstRow("UserParams");
                row.set("PARAM_VALUE", paramValue);
                paramDO.updateRow(row);
                getPersistence().update(paramDO);
            }
        } catch (Exception e) {
            throw new SyMException(USER_PARAM_ERROR, e);
        }
    }

    /** The user's value of the parameter, or null when the user does not have it. */
    public static String getUserParameter(Long userID, String paramName) throws SyMException {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT PARAM_VALUE FROM UserParams WHERE USER_ID = ? AND PARAM_NAME = ?")) {
            ps.setObject(1, userID);
            ps.setString(2, paramName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (Exception e) {
            throw new SyMException(USER_PARAM_ERROR, e);
        }
    }

    /** Puts the server-info properties into the cache; null removes the cached copy. */
    public static void addOrUpdateDCServerInfoCache(Object serverInfo) {
        ApiFactoryProvider.getCacheAccessAPI().putCache(DC_SERVER_INFO_CACHE, serverInfo);
    }

    /** The first server-info row as properties (empty when there is none or it cannot be read). */
    public static Properties getDCServerInfoFromDB() {
        try {
            DataObject serverInfoDO = getPersistence().get("DCServerInfo", (Criteria) null);
            if (!serverInfoDO.isEmpty()) {
                return getRowAsProp(serverInfoDO.getFirstRow("DCServerInfo"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read DCServerInfo", e);
        }
        return new Properties();
    }

    /** The persistence bean (bean name OSDPersistence). */
    public static Persistence getPersistence() {
        return (Persistence) BeanUtil.lookup("OSDPersistence");
    }

    /** The row's columns and values; columns holding null are left out. */
    public static Properties getRowAsProp(Row row) {
        Properties props = new Properties();
        List columns = row.getColumns();
        for (Object column : columns) {
            Object value = row.get(column.toString());
            if (value != null) {
                props.put(column.toString(), value);
            }
        }
        return props;
    }

    public static String getSyMParameter(String paramName) {
        return com.me.devicemanagement.framework.server.util.SyMUtil.getSyMParameter(paramName);
    }

    /** The object's keys and values; nested objects become maps and arrays become lists. */
    public static Map<String, Object> jsonToMap(JSONObject json) {
        return json.toMap();
    }
}
