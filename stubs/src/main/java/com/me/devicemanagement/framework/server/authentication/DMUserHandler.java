// Stand-in for the host framework's user handler: roles of a login (tables FrameworkRole and
// LoginRoleMapping), the user of a login (table AaaLogin) and a user's locale (table
// UserLocale; the server's default locale when the user has chosen none).
package com.me.devicemanagement.framework.server.authentication;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMUserHandler {
    private static Logger logger = Logger.getLogger(DMUserHandler.class.getName());

    private static final String ADMINISTRATOR_ROLE = "Administrator";

    public static boolean isUserInRole(Long loginID, String roleName) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT 1 FROM LoginRoleMapping m"
                     + " JOIN FrameworkRole r ON r.ROLE_ID = m.ROLE_ID WHERE m.LOGIN_ID = ? AND r.ROLE_NAME = ?")) {
            ps.setObject(1, loginID);
            ps.setString(2, roleName);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the roles of login " + loginID, e);
            return false;
        }
    }

    public static boolean isUserInAdminRole(Long loginID) {
        return isUserInRole(loginID, ADMINISTRATOR_ROLE);
    }

    public static Long getUserIdForLoginId(Long loginID) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT USER_ID FROM AaaLogin WHERE LOGIN_ID = ?")) {
            ps.setObject(1, loginID);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? Long.valueOf(rs.getLong(1)) : null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the user of login " + loginID, e);
            return null;
        }
    }

    public static Locale getUserLocaleFromDB(Object userID) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT LANGUAGE_CODE, COUNTRY_CODE FROM UserLocale WHERE USER_ID = ?")) {
            ps.setLong(1, Long.parseLong(String.valueOf(userID)));
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next() && rs.getString(1) != null) {
                    return new Locale(rs.getString(1), rs.getString(2) == null ? "" : rs.getString(2));
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the locale of user " + userID, e);
        }
        return Locale.getDefault();
    }
}
