// Stand-in for the host framework's domain handler: reads and writes the managed domains in the
// framework tables Resource (RESOURCE_TYPE 5), ManagedDomain and ManagedDomainConfig; a domain's user
// name and password are those of its root credential (ManagedDomainCredentialRel.IS_ROOT = 1).
package com.me.devicemanagement.framework.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SoMADUtil;

import java.util.Properties;

public class DomainHandler {
    private static final DomainHandler INSTANCE = new DomainHandler();
    private static final String[] DOMAIN_COLUMNS = {"IS_AD_DOMAIN", "AD_DOMAIN_NAME", "GUID"};
    private static final String[] CONFIG_COLUMNS = {"DC_NAME", "USE_SSL", "PORT_NO", "DNS_SUFFIX", "COMPUTER_RESOLVED_BY", "HAS_MANAGED_COMPUTERS"};

    public static DomainHandler getInstance() {
        return INSTANCE;
    }

    /** The managed domain's details (see SoMADUtil.constructManagedDomainProps, plus USER_NAME and PASSWORD); empty when it is not managed. */
    public Properties getDomainInfo(Long domainId) throws SyMException {
        return getDomainInfo(new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainId, QueryConstants.EQUAL));
    }

    public Properties getDomainInfo(String domainName) throws SyMException {
        return getDomainInfo(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
    }

    private Properties getDomainInfo(Criteria criteria) throws SyMException {
        try {
            DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(criteria);
            if (domainDO.isEmpty()) {
                return new Properties();
            }
            Row resourceRow = domainDO.getFirstRow("Resource");
            Properties props = SoMADUtil.getInstance().constructManagedDomainProps(resourceRow, domainDO.getFirstRow("ManagedDomain"),
                    domainDO.containsTable("ManagedDomainConfig") ? domainDO.getFirstRow("ManagedDomainConfig") : null);
            if (domainDO.containsTable("ManagedDomainCredentialRel")) {
                Row rootRel = domainDO.getRow("ManagedDomainCredentialRel", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "IS_ROOT"), 1, QueryConstants.EQUAL));
                if (rootRel != null) {
                    Row credential = domainDO.getRow("Credential", new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), rootRel.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
                    if (credential != null) {
                        props.put("USER_NAME", credential.get("CRD_USERNAME"));
                        props.put("PASSWORD", ApiFactoryProvider.getCryptoAPI().decrypt((String) credential.get("CRD_PASSWORD"),
                                ((Number) credential.get("CRD_ENC_TYPE")).intValue()));
                    }
                }
            }
            return props;
        } catch (DataAccessException e) {
            throw new SyMException(1001, e);
        }
    }

    /**
     * Adds the domain DOMAIN_NETBIOS_NAME of CUSTOMER_ID (Resource, ManagedDomain, ManagedDomainConfig)
     * when it is missing, and sets the ManagedDomain / ManagedDomainConfig columns the props name.
     */
    public void addOrUpdateManagedDomain(Properties props) throws SyMException {
        try {
            String domainName = props.getProperty("DOMAIN_NETBIOS_NAME");
            Object customerId = props.get("CUSTOMER_ID");
            Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL));
            if (customerId != null) {
                criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
            }
            DataObject domainDO = getDomainsDO(criteria);
            Persistence persistence = persistence();
            DataObject newRows = persistence.constructDataObject();
            boolean updated = false;
            Row resourceRow;
            if (domainDO.isEmpty()) {
                resourceRow = new Row("Resource");
                resourceRow.set("NAME", domainName);
                resourceRow.set("DOMAIN_NETBIOS_NAME", domainName);
                resourceRow.set("RESOURCE_TYPE", 5);
                resourceRow.set("CUSTOMER_ID", customerId);
                newRows.addRow(resourceRow);
            } else {
                resourceRow = domainDO.getFirstRow("Resource");
            }
            Row domainRow = domainDO.containsTable("ManagedDomain") ? domainDO.getFirstRow("ManagedDomain") : null;
            if (domainRow == null) {
                domainRow = new Row("ManagedDomain");
                domainRow.set("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
                domainRow.set("IS_AD_DOMAIN", Boolean.FALSE);
                set(domainRow, DOMAIN_COLUMNS, props);
                newRows.addRow(domainRow);
            } else if (set(domainRow, DOMAIN_COLUMNS, props)) {
                domainDO.updateRow(domainRow);
                updated = true;
            }
            Row configRow = domainDO.containsTable("ManagedDomainConfig") ? domainDO.getFirstRow("ManagedDomainConfig") : null;
            if (configRow == null) {
                configRow = new Row("ManagedDomainConfig");
                configRow.set("RESOURCE_ID", resourceRow.get("RESOURCE_ID"));
                // Until told otherwise: plain LDAP on its standard port, no DNS suffix, not resolved yet.
                configRow.set("USE_SSL", Boolean.FALSE);
                configRow.set("PORT_NO", 389);
                configRow.set("DNS_SUFFIX", "--");
                configRow.set("COMPUTER_RESOLVED_BY", 0);
                set(configRow, CONFIG_COLUMNS, props);
                newRows.addRow(configRow);
            } else if (set(configRow, CONFIG_COLUMNS, props)) {
                domainDO.updateRow(configRow);
                updated = true;
            }
            if (updated) {
                persistence.update(domainDO);
            }
            if (!newRows.isEmpty()) {
                persistence.add(newRows);
            }
        } catch (DataAccessException e) {
            throw new SyMException(1001, e);
        }
    }

    /** Domain resources (Resource) with their ManagedDomain and ManagedDomainConfig rows where present. */
    public DataObject getDomainsDO(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("Resource", "ManagedDomainConfig", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        query.setCriteria(criteria);
        return persistence().get(query);
    }

    /** Text for an error code of ADAccessProvider.validatePasswordWithErrorCode (LDAP result codes). */
    public String getErrorMessageForErrorID(int errorId) {
        switch (errorId) {
            case 0:
                return "The credential is valid.";
            case 32:
                return "The user does not exist in the domain.";
            case 49:
                return "The user name or password is incorrect.";
            case 81:
                return "The domain controller could not be reached.";
            default:
                return "The credential could not be validated (error " + errorId + ").";
        }
    }

    /** True when the customer's domain of that name (any case) has its Resource and ManagedDomain rows. */
    public boolean isDomainDetailsAvailableInDB(String domainName, Long customerId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL));
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        DataObject domainDO = getDomainsDO(criteria);
        return !domainDO.isEmpty() && domainDO.containsTable("ManagedDomain");
    }

    /** Sets each of the columns that props holds; true when one was set. */
    private static boolean set(Row row, String[] columns, Properties props) {
        boolean changed = false;
        for (String column : columns) {
            if (props.containsKey(column)) {
                row.set(column, props.get(column));
                changed = true;
            }
        }
        return changed;
    }

    private static Persistence persistence() {
        return (Persistence) BeanUtil.lookup("OSDPersistence");
    }
}
