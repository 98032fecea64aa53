// Stand-in for the host framework's managed-domain utility: the managed domains in the framework
// tables Resource (RESOURCE_TYPE 5), ManagedDomain, ManagedDomainConfig, ManagedDomainCredentialRel
// and Credential.
package com.me.devicemanagement.framework.server.util;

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
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class SoMADUtil {
    private static final SoMADUtil INSTANCE = new SoMADUtil();
    private static final String[] RESOURCE_COLUMNS = {"RESOURCE_ID", "NAME", "DOMAIN_NETBIOS_NAME", "CUSTOMER_ID"};
    private static final String[] DOMAIN_COLUMNS = {"IS_AD_DOMAIN", "AD_DOMAIN_NAME", "GUID"};
    private static final String[] CONFIG_COLUMNS = {"DC_NAME", "USE_SSL", "PORT_NO", "DNS_SUFFIX", "COMPUTER_RESOLVED_BY", "HAS_MANAGED_COMPUTERS"};
    private volatile Properties currentDomainDetails = null;

    public static SoMADUtil getInstance() {
        return INSTANCE;
    }

    /** Managed domains (Resource, ManagedDomain, ManagedDomainConfig, their credentials) matching the criteria; null = all. */
    public DataObject getManagedDomainsDO(Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedDomain", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addJoin(new Join("ManagedDomain", "ManagedDomainConfig", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDomain", "ManagedDomainCredentialRel", new String[]{"RESOURCE_ID"}, new String[]{"DOMAINRESOURCE_ID"}, Join.LEFT_JOIN));
        query.addJoin(new Join("ManagedDomainCredentialRel", "Credential", new String[]{"CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        if (criteria != null) {
            query.setCriteria(criteria);
        }
        return persistence().get(query);
    }

    /** Remembers the domain the user is working on. */
    public void setCurrentDomainDetails(Properties domainDetails) {
        currentDomainDetails = domainDetails;
    }

    /** The domain's details from its Resource, ManagedDomain and ManagedDomainConfig rows (any may be null). */
    public Properties constructManagedDomainProps(Row resourceRow, Row domainRow, Row configRow) {
        Properties props = new Properties();
        copy(resourceRow, RESOURCE_COLUMNS, props);
        copy(domainRow, DOMAIN_COLUMNS, props);
        copy(configRow, CONFIG_COLUMNS, props);
        return props;
    }

    /** The details (constructManagedDomainProps) of every managed domain of the customer; null = all customers. */
    public List<Properties> getAllManagedDomains(Long customerId) throws SyMException {
        try {
            Criteria criteria = customerId == null ? null : new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL);
            DataObject domainDO = getManagedDomainsDO(criteria);
            List<Properties> domains = new ArrayList<>();
            Iterator<Row> resources = domainDO.getRows("Resource");
            while (resources.hasNext()) {
                Row resourceRow = resources.next();
                Criteria idCriteria = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL);
                Row configRow = domainDO.containsTable("ManagedDomainConfig")
                        ? domainDO.getRow("ManagedDomainConfig", new Criteria(Column.getColumn("ManagedDomainConfig", "RESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL)) : null;
                domains.add(constructManagedDomainProps(resourceRow, domainDO.getRow("ManagedDomain", idCriteria), configRow));
            }
            return domains;
        } catch (DataAccessException e) {
            throw new SyMException(1001, e);
        }
    }

    /** The managed domain of that name (any case). */
    public DataObject getManagedDomainDO(String domainName) throws DataAccessException {
        return getManagedDomainsDO(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
    }

    /** The details of the managed domain of that name, null when it is not managed. */
    public Properties getManagedDomainInfo(String domainName) throws SyMException {
        Properties props = DomainHandler.getInstance().getDomainInfo(domainName);
        return props.isEmpty() ? null : props;
    }

    /** The resource id of the customer's domain of that name (any case), null when there is none. */
    public Long getResourceIDForDomain(String domainName, Long customerId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
        criteria = criteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 5, QueryConstants.EQUAL));
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        DataObject resourceDO = persistence().get("Resource", criteria);
        return resourceDO.isEmpty() ? null : (Long) resourceDO.getFirstValue("Resource", "RESOURCE_ID");
    }

    private static void copy(Row row, String[] columns, Properties props) {
        if (row != null) {
            for (String column : columns) {
                Object value = row.get(column);
                if (value != null) {
                    props.put(column, value);
                }
            }
        }
    }

    static Persistence persistence() {
        return (Persistence) BeanUtil.lookup("OSDPersistence");
    }
}
