// Stand-in for the host framework's user administration: the Active Directory domains offered at
// sign-in are the managed domains marked as AD domains (tables ManagedDomain and Resource).
package com.me.devicemanagement.onpremise.webclient.admin;

import com.adventnet.db.api.RelationalAPI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UserController {
    private static Logger logger = Logger.getLogger(UserController.class.getName());

    public UserController() { }

    /** Domain name (Resource.NAME) to its AD domain name (ManagedDomain.AD_DOMAIN_NAME), sorted by name. */
    public TreeMap getADDomainNamesForLoginPage() {
        TreeMap<String, String> domains = new TreeMap<>();
        try (Connection conn = RelationalAPI.getInstance().getConnection();
             PreparedStatement ps = conn.prepareStatement("SELECT r.NAME, m.AD_DOMAIN_NAME FROM ManagedDomain m"
                     + " JOIN Resource r ON r.RESOURCE_ID = m.RESOURCE_ID WHERE m.IS_AD_DOMAIN = ?")) {
            ps.setBoolean(1, true);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String adDomainName = rs.getString(2);
                    domains.put(rs.getString(1), adDomainName == null ? rs.getString(1) : adDomainName);
                }
            }
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the AD domains", e);
        }
        return domains;
    }
}
