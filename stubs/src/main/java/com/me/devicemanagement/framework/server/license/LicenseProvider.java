// Stand-in for the host framework's licence provider. There is no licence key: it answers the free
// (unpaid) edition, licence type "F", product type "Free", no endpoint service. No start, setting or
// date changes that; only a test's own call to the package-private setEdition sets another edition.
// The product's licence behaviour registers with setLicenseAPI at its start; under the free edition
// the provider then has it record whether the free edition still needs configuring.
package com.me.devicemanagement.framework.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.Persistence;

public class LicenseProvider {
    private static final LicenseProvider INSTANCE = new LicenseProvider();
    private volatile String licenseType = "F";
    private volatile String productType = "Free";
    private volatile boolean endpointServiceEnabled = false;
    private volatile LicenseAPI licenseAPI = null;

    private final DCLicenseAPI dcLicenseAPI = (macAddress, customerId) -> {
        // The host product's managed computers and their MAC addresses (framework tables).
        SelectQuery query = new SelectQueryImpl(Table.getTable("ManagedComputerMacAddress"));
        query.addJoin(new Join("ManagedComputerMacAddress", "Resource", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn(null, "*"));
        Criteria criteria = new Criteria(Column.getColumn("ManagedComputerMacAddress", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false);
        if (customerId != null) {
            criteria = criteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerId, QueryConstants.EQUAL));
        }
        query.setCriteria(criteria);
        return !((Persistence) BeanUtil.lookup("OSDPersistence")).get(query).isEmpty();
    };

    public static LicenseProvider getInstance() {
        return INSTANCE;
    }

    /** "F" free, "T" trial, "R" registered. */
    public String getLicenseType() {
        return licenseType;
    }

    public DCLicenseAPI getDCLicenseAPI() {
        return dcLicenseAPI;
    }

    public String getProductType() {
        return productType;
    }

    public boolean isEndpointServiceEnabled() {
        return endpointServiceEnabled;
    }

    /** The product's licence behaviour, or null before the product registered one. */
    public LicenseAPI getLicenseAPI() {
        return licenseAPI;
    }

    public void setLicenseAPI(LicenseAPI licenseAPI) {
        this.licenseAPI = licenseAPI;
        if ("F".equals(licenseType)) {
            licenseAPI.setFreeEditionConfiguredStatus();
        }
    }

    /** For tests only: sets another edition. */
    void setEdition(String licenseType, String productType, boolean endpointServiceEnabled) {
        this.licenseType = licenseType;
        this.productType = productType;
        this.endpointServiceEnabled = endpointServiceEnabled;
    }
}
