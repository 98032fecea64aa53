// Stand-in for the host framework's domain information: a managed domain's domain controller, user
// name and password (its root credential), read through DomainHandler.
package com.me.devicemanagement.framework.winaccess;

import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.Properties;

public class DomainInfo {
    public String strDCName = null;
    public String strPassword = null;
    public String strUserName = null;

    public DomainInfo(String domainName) throws SyMException {
        Properties props = DomainHandler.getInstance().getDomainInfo(domainName);
        strDCName = props.getProperty("DC_NAME");
        strUserName = props.getProperty("USER_NAME");
        strPassword = props.getProperty("PASSWORD");
    }

    /** True when the domain controller, user name and password are all known. */
    public boolean validateDomainInfoObject() {
        return isSet(strDCName) && isSet(strUserName) && isSet(strPassword);
    }

    private static boolean isSet(String value) {
        return value != null && !value.isEmpty() && !value.equals("--");
    }
}
