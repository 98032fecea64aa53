// Stand-in for the host framework's licence API: the interface a product's licence implementation
// (here OSDGeneralLicenseImpl) registers under.
package com.me.devicemanagement.framework.server.license;

public interface LicenseAPI {
}
