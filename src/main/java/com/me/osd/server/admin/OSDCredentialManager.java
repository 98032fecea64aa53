/*
 * Turns Credential rows into Properties of text values, with the password column dropped, for two
 * lists: every active credential, and the domain credentials a login may use. For the domain list,
 * whether the login is an administrator decides the criteria passed to OSDDomainUtil. Each
 * credential's ManagedDomainCredentialRel row then leads to the Resource and ManagedDomain rows
 * that add the domain name, NetBIOS name and AD flag. The JSON form wraps the same list. A failure
 * in either list logs a warning to OSDLogger and returns what was gathered before the error.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.CredentialManager;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.osd.common.core.OSDDomainUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The credentials the pages offer: the active credentials, and the domain credentials a user may
 * use (an administrator every one, another user those mapped to him in UserCredentialMapping). A
 * credential is given by its Credential columns (the password left out) and, for a domain
 * credential, the domain's DOMAIN_NAME, DOMAIN_NETBIOS_NAME and IS_AD_DOMAIN.
 */
public class OSDCredentialManager extends CredentialManager {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    public OSDCredentialManager() {
        super();
    }

    /** The domain credentials of the login as a JSON array of credential objects. */
    public JSONArray getDomainUserCredentialDOJSON(Long loginID) {
        // Built from the Properties list, so an empty or failed lookup gives an empty array rather
        // than an error. Each Properties entry becomes one JSON key with a string value.
        JSONArray credentials = new JSONArray();
        for (Properties credential : getDomainUserCredentialDOProps(loginID)) {
            credentials.put(new JSONObject(credential));
        }
        return credentials;
    }

    /** The domain credentials of the login, one Properties per credential. */
    public List<Properties> getDomainUserCredentialDOProps(Long loginID) {
        List<Properties> credentials = new ArrayList<Properties>();
        try {
            Criteria userCriteria = null;
            // Administrators keep a null criteria, which is passed on unfiltered. Any other login
            // is narrowed to the credentials mapped to its user ID, which is resolved from the
            // login ID.
            if (!DMUserHandler.isUserInAdminRole(loginID)) {
                userCriteria = new Criteria(Column.getColumn("UserCredentialMapping", "USER_ID"), DMUserHandler.getUserIdForLoginId(loginID), QueryConstants.EQUAL);
            }
            DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(userCriteria);
            // No data object means no domain credentials, and the empty list is returned.
            if (credentialDO == null) {
                return credentials;
            }
            Iterator<Row> credentialRows = credentialDO.getRows("Credential");
            while (credentialRows.hasNext()) {
                Row credentialRow = credentialRows.next();
                Properties credential = getCredentialProps(credentialRow);
                // The relation row ties the credential to its domain, and both the ManagedDomain
                // and Resource rows are looked up by its DOMAINRESOURCE_ID. A credential without a
                // relation row is still returned, with only its own columns.
                Row relRow = credentialDO.getRow("ManagedDomainCredentialRel", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
                Row domainRow = relRow == null ? null : credentialDO.getRow("ManagedDomain", new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), relRow.get("DOMAINRESOURCE_ID"), QueryConstants.EQUAL));
                Row resourceRow = relRow == null ? null : credentialDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), relRow.get("DOMAINRESOURCE_ID"), QueryConstants.EQUAL));
                if (resourceRow != null) {
                    // String.valueOf turns a missing column value into the text null rather than
                    // leaving the key out.
                    credential.setProperty("DOMAIN_NAME", String.valueOf(resourceRow.get("NAME")));
                    credential.setProperty("DOMAIN_NETBIOS_NAME", String.valueOf(resourceRow.get("DOMAIN_NETBIOS_NAME")));
                }
                if (domainRow != null) {
                    credential.setProperty("IS_AD_DOMAIN", String.valueOf(domainRow.get("IS_AD_DOMAIN")));
                }
                credentials.add(credential);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting domain credentials of login " + loginID, e);
        }
        return credentials;
    }

    /** Every active credential, one Properties per credential. */
    public List<Properties> getCredentialDOProps() {
        List<Properties> credentials = new ArrayList<Properties>();
        try {
            // CRD_STATUS 1 selects the active credentials.
            DataObject credentialDO = getCredentialDO(new Criteria(Column.getColumn("Credential", "CRD_STATUS"), 1, QueryConstants.EQUAL));
            Iterator<Row> credentialRows = credentialDO.getRows("Credential");
            while (credentialRows.hasNext()) {
                credentials.add(getCredentialProps(credentialRows.next()));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting credentials", e);
        }
        return credentials;
    }

    /**
     * Copies each non-null column as text under its column name and skips CRD_PASSWORD. Nulls are
     * skipped because Properties, being a Hashtable, rejects null values.
     */
    private Properties getCredentialProps(Row credentialRow) {
        Properties credential = new Properties();
        for (Object column : credentialRow.getColumns()) {
            Object value = credentialRow.get(column.toString());
            if (value != null && !"CRD_PASSWORD".equals(column.toString())) {
                credential.setProperty(column.toString(), value.toString());
            }
        }
        return credential;
    }
}
