// Stand-in for the host framework's customer service: the customer rows (table CustomerInfo) and
// which product hosts the module, from the setting osd.host.product: OSD (the stand-alone module,
// the default), DC or MDM.
package com.me.devicemanagement.framework.server.customer;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.util.SyMUtil;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CustomerInfoUtil {
    private static Logger logger = Logger.getLogger(CustomerInfoUtil.class.getName());
    private static CustomerInfoUtil customerInfoUtil = null;

    public static synchronized CustomerInfoUtil getInstance() {
        if (customerInfoUtil == null) {
            customerInfoUtil = new CustomerInfoUtil();
        }
        return customerInfoUtil;
    }

    /** The product that hosts the module, upper case. */
    static String hostProduct() {
        return System.getProperty("osd.host.product", "OSD").trim().toUpperCase();
    }

    /** On premise there is one customer in use: the default customer. */
    public Long getCustomerId() {
        return getDefaultCustomer();
    }

    public static boolean isOSDProduct() {
        return "OSD".equals(hostProduct());
    }

    public static boolean isDC() {
        return "DC".equals(hostProduct());
    }

    /** The first customer (lowest CUSTOMER_ID), or null when there is none. */
    public Long getDefaultCustomer() {
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT MIN(CUSTOMER_ID) FROM CustomerInfo");
             ResultSet rs = ps.executeQuery()) {
            if (rs.next() && rs.getObject(1) != null) {
                return rs.getLong(1);
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the default customer", e);
        }
        return null;
    }

    /** The customer's row as properties; empty when the customer does not exist. */
    public Properties getCustomerInfo(Long customerID) {
        try {
            DataObject customerDO = SyMUtil.getPersistence().get("CustomerInfo",
                    new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
            if (!customerDO.isEmpty()) {
                return SyMUtil.getRowAsProp(customerDO.getFirstRow("CustomerInfo"));
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the customer " + customerID, e);
        }
        return new Properties();
    }
}
