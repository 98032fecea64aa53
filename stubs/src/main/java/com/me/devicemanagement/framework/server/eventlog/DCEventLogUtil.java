// Stand-in for the host framework's event log: each event becomes a row of the table EventLog
// (code, user, message key, its "@@@"-joined arguments, the resolved message, time, customer).
package com.me.devicemanagement.framework.server.eventlog;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCEventLogUtil {
    private static Logger logger = Logger.getLogger(DCEventLogUtil.class.getName());
    private static DCEventLogUtil dcEventLogUtil = null;

    public static synchronized DCEventLogUtil getInstance() {
        if (dcEventLogUtil == null) {
            dcEventLogUtil = new DCEventLogUtil();
        }
        return dcEventLogUtil;
    }

    /**
     * Logs the event for the default customer. The last flag is false at every call site and
     * changes nothing here.
     */
    public void addEvent(int eventCode, String userName, String resourceName, String remarksKey, Object remarksArgs, boolean flag) {
        addEvent(eventCode, userName, resourceName, remarksKey, remarksArgs == null ? null : remarksArgs.toString(), flag,
                CustomerInfoUtil.getInstance().getDefaultCustomer());
    }

    /** The arguments are one string, several joined with "@@@". */
    public void addEvent(int eventCode, String userName, Object resourceName, String remarksKey, String remarksArgs, boolean flag, Long customerID) {
        try {
            Row row = new Row("EventLog");
            row.set("EVENT_CODE", eventCode);
            row.set("USER_NAME", userName);
            row.set("RESOURCE_NAME", resourceName == null ? null : resourceName.toString());
            row.set("REMARKS_KEY", remarksKey);
            row.set("REMARKS_ARGS", remarksArgs);
            row.set("REMARKS", remarksArgs == null ? I18N.getMsg(remarksKey) : I18N.getMsg(remarksKey, remarksArgs.split("@@@", -1)));
            row.set("EVENT_TIME", System.currentTimeMillis());
            row.set("CUSTOMER_ID", customerID);
            DataObject eventDO = new WritableDataObject();
            eventDO.addRow(row);
            SyMUtil.getPersistence().add(eventDO);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot log the event " + eventCode + " (" + remarksKey + ")", e);
        }
    }
}
