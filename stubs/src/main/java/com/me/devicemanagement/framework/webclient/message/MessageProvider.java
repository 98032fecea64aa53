// Stand-in for the host framework's message boxes: a message is hidden for a customer by a row of
// the table MessageHideStatus. Hiding a name also hides the messages named "<name>_...".
package com.me.devicemanagement.framework.webclient.message;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;

public class MessageProvider {
    private static Logger logger = Logger.getLogger(MessageProvider.class.getName());
    private static MessageProvider messageProvider = null;

    public static synchronized MessageProvider getInstance() {
        if (messageProvider == null) {
            messageProvider = new MessageProvider();
        }
        return messageProvider;
    }

    /**
     * The message to show: its name and customer, or null when it is hidden for the customer. The
     * second argument is null at every call site and is not used.
     */
    public Properties getPropertiesList(String msgName, Object unused, Long customerID, HttpServletRequest request) {
        if (isHidden(msgName, customerID)) {
            return null;
        }
        Properties props = new Properties();
        props.setProperty("MSG_NAME", msgName);
        if (customerID != null) {
            props.setProperty("CUSTOMER_ID", customerID.toString());
        }
        return props;
    }

    private boolean isHidden(String msgName, Long customerID) {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT MSG_NAME FROM MessageHideStatus WHERE CUSTOMER_ID = ?")) {
            ps.setObject(1, customerID);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String hidden = rs.getString(1);
                    if (msgName.equals(hidden) || msgName.startsWith(hidden + "_")) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the hidden messages", e);
        }
        return false;
    }

    private Criteria criteria(String msgName, Long customerID) {
        return new Criteria(Column.getColumn("MessageHideStatus", "MSG_NAME"), msgName, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("MessageHideStatus", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
    }

    public void unhideMessage(String msgName, Long customerID) {
        try {
            SyMUtil.getPersistence().delete(criteria(msgName, customerID));
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot unhide the message " + msgName, e);
        }
    }

    public void hideMessage(String msgName, Long customerID) {
        try {
            if (SyMUtil.getPersistence().get("MessageHideStatus", criteria(msgName, customerID)).isEmpty()) {
                Row row = new Row("MessageHideStatus");
                row.set("MSG_NAME", msgName);
                row.set("CUSTOMER_ID", customerID);
                DataObject hideDO = new WritableDataObject();
                hideDO.addRow(row);
                SyMUtil.getPersistence().add(hideDO);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot hide the message " + msgName, e);
        }
    }
}
