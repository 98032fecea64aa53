// Stand-in for the host framework's on-premise Active Directory access: the directory data file of
// com.me.devicemanagement.framework.winaccess.ADAccessProvider, plus subtree searches, the domain's
// GUID and credential checks against the users' "password" entries. Error codes are LDAP result
// codes: 0 success, 32 no such user, 49 invalid credentials, 81 domain not reachable (not in the file).
package com.me.devicemanagement.onpremise.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;

public class ADAccessProvider extends com.me.devicemanagement.framework.winaccess.ADAccessProvider {
    private static final ADAccessProvider INSTANCE = new ADAccessProvider();

    public static ADAccessProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The domain's objects of that type below the distinguished name baseDN, at most searchLevel
     * levels down (at least 1), each as Properties of the asked attributes it has.
     */
    public List getADObjects(String domainName, int objectType, String baseDN, List<String> attributes, Integer searchLevel) throws SyMException {
        int levels = searchLevel == null || searchLevel < 1 ? 1 : searchLevel;
        String suffix = "," + baseDN.toLowerCase();
        List<Properties> found = new ArrayList<>();
        JSONObject domain;
        try {
            domain = getDomain(domainName);
        } catch (IOException e) {
            throw new SyMException(81, e);
        }
        for (JSONObject entry : getEntries(domain, objectType)) {
            String dn = entry.optString("distinguishedName").toLowerCase();
            if (dn.endsWith(suffix)) {
                int depth = dn.substring(0, dn.length() - suffix.length()).split(",").length;
                if (depth <= levels) {
                    found.add(toProperties(entry, attributes));
                }
            }
        }
        return found;
    }

    /** The domain's GUID, after checking the credential; SyMException when the check fails. */
    public String getDomainGUID(String domainName, String adDomainName, String dcName, String userName, String password, Boolean isSSL, Integer portNo) throws SyMException {
        int errorCode = validatePasswordWithErrorCode(domainName, adDomainName, dcName, userName, password, isSSL, portNo);
        if (errorCode != 0) {
            throw new SyMException(errorCode, "Directory error " + errorCode + " for domain " + domainName, null);
        }
        return readDomain(domainName).optString("guid", null);
    }

    /** 0 when the user (name, DOMAIN\name or name@domain) exists in the domain with that password; else an LDAP result code. */
    public int validatePasswordWithErrorCode(String domainName, String adDomainName, String dcName, String userName, String password, Boolean isSSL, Integer portNo) {
        JSONObject domain;
        try {
            domain = getDomain(domainName);
            if (domain == null && adDomainName != null) {
                domain = getDomain(adDomainName);
            }
        } catch (IOException e) {
            return 81;
        }
        if (domain == null) {
            return 81;
        }
        String account = userName == null ? "" : userName.substring(userName.indexOf('\\') + 1);
        for (JSONObject user : getEntries(domain, 2)) {
            if (account.equalsIgnoreCase(user.optString("sAMAccountName")) || account.equalsIgnoreCase(user.optString("userPrincipalName"))
                    || (account.contains("@") && account.substring(0, account.indexOf('@')).equalsIgnoreCase(user.optString("sAMAccountName")))) {
                return user.has("password") && user.getString("password").equals(password) ? 0 : 49;
            }
        }
        return 32;
    }

    private static JSONObject readDomain(String domainName) throws SyMException {
        try {
            JSONObject domain = getDomain(domainName);
            if (domain == null) {
                throw new SyMException(81, "Domain " + domainName + " is not in the directory", null);
            }
            return domain;
        } catch (IOException e) {
            throw new SyMException(81, e);
        }
    }
}
