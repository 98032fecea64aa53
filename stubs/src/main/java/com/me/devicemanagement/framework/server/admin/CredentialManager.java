// Stand-in for the host framework's credential manager: credentials in the framework table Credential
// (password encrypted with the crypto API), linked to their domain through ManagedDomainCredentialRel;
// a modified credential is reported to the registered CredentialListeners.
package com.me.devicemanagement.framework.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CredentialManager {
    private static final int ENCRYPTION_TYPE = 8;
    private static final List<CredentialListener> LISTENERS = new CopyOnWriteArrayList<>();
    private static Logger logger = Logger.getLogger("CredentialManager");

    public CredentialManager() {
    }

    /** Registers a listener that is told about every credential modification. */
    public static void addCredentialListener(CredentialListener listener) {
        LISTENERS.add(listener);
    }

    /**
     * Adds the credential CredentialName, or modifies the one of id CredentialID, else of that name
     * (then the listeners are told): UserName, PassWord (kept when absent), CredentialType, Description,
     * CustomerID; links it to the managed domain DomainName (as its root credential when the domain has
     * none). Returns its id.
     */
    public Long addOrUpdateCredential(Properties props) throws DataAccessException {
        Persistence persistence = persistence();
        Long customerId = props.get("CustomerID") == null ? null : Long.valueOf(props.get("CustomerID").toString());
        Criteria nameCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_NAME"), props.getProperty("CredentialName"), QueryConstants.EQUAL);
        if (customerId != null) {
            nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("Credential", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        Criteria idCriteria = props.get("CredentialID") == null ? null : new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), props.get("CredentialID"), QueryConstants.EQUAL);
        DataObject credentialDO = persistence.get("Credential", idCriteria != null ? idCriteria : nameCriteria);
        boolean modified = !credentialDO.isEmpty();
        Row credential = modified ? credentialDO.getFirstRow("Credential") : new Row("Credential");
        credential.set("CREDENTIAL_NAME", props.getProperty("CredentialName"));
        credential.set("CRD_USERNAME", props.getProperty("UserName"));
        if (props.getProperty("PassWord") != null) {
            credential.set("CRD_PASSWORD", ApiFactoryProvider.getCryptoAPI().encrypt(props.getProperty("PassWord"), ENCRYPTION_TYPE));
            credential.set("CRD_ENC_TYPE", ENCRYPTION_TYPE);
        }
        if (props.getProperty("CredentialType") != null) {
            credential.set("CREDENTIAL_TYPE", props.getProperty("CredentialType"));
        }
        credential.set("REMARKS", props.getProperty("Description", "--"));
        if (modified) {
            credentialDO.updateRow(credential);
            persistence.update(credentialDO);
        } else {
            credential.set("CRD_STATUS", 1);
            credential.set("CUSTOMER_ID", customerId);
            DataObject newDO = persistence.constructDataObject();
            newDO.addRow(credential);
            persistence.add(newDO);
        }
        Long credentialId = (Long) credential.get("CREDENTIAL_ID");
        linkToDomain(persistence, credentialId, props.getProperty("DomainName"), customerId);
        if (modified) {
            for (CredentialListener listener : LISTENERS) {
                try {
                    listener.credentialModified(credentialId);
                } catch (Exception e) {
                    logger.log(Level.WARNING, "Credential listener failed for credential " + credentialId, e);
                }
            }
        }
        return credentialId;
    }

    /** The Credential rows matching the criteria. */
    public DataObject getCredentialDO(Criteria criteria) throws DataAccessException {
        return persistence().get("Credential", criteria);
    }

    private static void linkToDomain(Persistence persistence, Long credentialId, String domainName, Long customerId) throws DataAccessException {
        if (domainName == null) {
            return;
        }
        Long domainId = SoMADUtil.getInstance().getResourceIDForDomain(domainName, customerId);
        if (domainId == null) {
            return;
        }
        Criteria relCriteria = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialId, QueryConstants.EQUAL);
        if (!persistence.get("ManagedDomainCredentialRel", relCriteria).isEmpty()) {
            return;
        }
        Criteria rootCriteria = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), 1, QueryConstants.EQUAL));
        boolean hasRoot = !persistence.get("ManagedDomainCredentialRel", rootCriteria).isEmpty();
        Row rel = new Row("ManagedDomainCredentialRel");
        rel.set("DOMAINRESOURCE_ID", domainId);
        rel.set("CREDENTIAL_ID", credentialId);
        rel.set("IS_ROOT", hasRoot ? 0 : 1);
        DataObject relDO = persistence.constructDataObject();
        relDO.addRow(rel);
        persistence.add(relDO);
    }

    private static Persistence persistence() {
        return (Persistence) BeanUtil.lookup("OSDPersistence");
    }
}
