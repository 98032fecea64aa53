// Stand-in for the host framework's sign-in service. Sign-in is not rebuilt: the signed-in
// administrator is the first login (lowest LOGIN_ID) of the login tables that holds the
// administrator role.
package com.me.devicemanagement.framework.server.factory;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.logging.Level;
import java.util.logging.Logger;

class SignedInAdministrator implements AuthUtilAccessAPI {
    private static Logger logger = Logger.getLogger(SignedInAdministrator.class.getName());

    static final String ADMINISTRATOR_ROLE = "Administrator";

    private static final String ADMIN_LOGIN_SQL = "SELECT l.LOGIN_ID, l.USER_ID, l.NAME FROM AaaLogin l"
            + " JOIN LoginRoleMapping m ON m.LOGIN_ID = l.LOGIN_ID"
            + " JOIN FrameworkRole r ON r.ROLE_ID = m.ROLE_ID"
            + " WHERE r.ROLE_NAME = ? ORDER BY l.LOGIN_ID LIMIT 1";

    /** Reads the administrator's login row; the column asked for, or null when there is none. */
    private Object readAdministrator(String column) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement(ADMIN_LOGIN_SQL)) {
            ps.setString(1, ADMINISTRATOR_ROLE);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(column) : null;
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the signed-in administrator", e);
            return null;
        }
    }

    private static Long toLong(Object value) {
        return value == null ? null : Long.valueOf(((Number) value).longValue());
    }

    public Long getLoginID() {
        return toLong(readAdministrator("LOGIN_ID"));
    }

    public Long getUserID() {
        return toLong(readAdministrator("USER_ID"));
    }

    public String getLoginName() {
        Object name = readAdministrator("NAME");
        return name == null ? null : name.toString();
    }
}
