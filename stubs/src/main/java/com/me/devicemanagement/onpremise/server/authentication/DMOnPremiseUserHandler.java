// Stand-in for the host framework's on-premise user handler: removes every login except one, with
// its role mappings and its user row (tables AaaLogin, LoginRoleMapping, AaaUser, UserParams).
package com.me.devicemanagement.onpremise.server.authentication;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DMOnPremiseUserHandler {
    private static Logger logger = Logger.getLogger(DMOnPremiseUserHandler.class.getName());

    public static void deleteDCUsersExceptCurrent(Long currentLoginID) {
        try {
            Persistence persistence = SyMUtil.getPersistence();
            DataObject otherLoginsDO = persistence.get("AaaLogin",
                    new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), currentLoginID, QueryConstants.NOT_EQUAL));
            if (otherLoginsDO.isEmpty()) {
                return;
            }
            List<Long> loginIDs = new ArrayList<>();
            List<Long> userIDs = new ArrayList<>();
            Iterator<Row> rows = otherLoginsDO.getRows("AaaLogin");
            while (rows.hasNext()) {
                Row row = rows.next();
                loginIDs.add(Long.valueOf(row.get("LOGIN_ID").toString()));
                userIDs.add(Long.valueOf(row.get("USER_ID").toString()));
            }
            // The current login's user stays even if another login shared it.
            Long currentUserID = DMUserHandler.getUserIdForLoginId(currentLoginID);
            userIDs.removeIf(userID -> userID.equals(currentUserID));
            persistence.delete(new Criteria(Column.getColumn("LoginRoleMapping", "LOGIN_ID"), loginIDs.toArray(new Long[0]), QueryConstants.IN));
            persistence.delete(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginIDs.toArray(new Long[0]), QueryConstants.IN));
            if (!userIDs.isEmpty()) {
                persistence.delete(new Criteria(Column.getColumn("UserParams", "USER_ID"), userIDs.toArray(new Long[0]), QueryConstants.IN));
                persistence.delete(new Criteria(Column.getColumn("AaaUser", "USER_ID"), userIDs.toArray(new Long[0]), QueryConstants.IN));
            }
            logger.log(Level.INFO, "Removed the logins {0} and the users {1}", new Object[]{loginIDs, userIDs});
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot remove the other logins", e);
        }
    }
}
