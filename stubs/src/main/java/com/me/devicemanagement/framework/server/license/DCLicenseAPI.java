// Stand-in for the host framework's licence API of the host product's managed computers.
package com.me.devicemanagement.framework.server.license;

public interface DCLicenseAPI {
    /** True when the MAC address belongs to a computer the host product manages for the customer. */
    boolean isManagedMacAddress(String macAddress, Long customerId) throws Exception;
}
