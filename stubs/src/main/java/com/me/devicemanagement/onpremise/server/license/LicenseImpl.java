// Stand-in for the host framework's on-premise licence implementation: the base of a product's
// licence behaviour (OSDGeneralLicenseImpl overrides all of it). Reads the edition from LicenseProvider.
package com.me.devicemanagement.onpremise.server.license;

import com.me.devicemanagement.framework.server.license.LicenseProvider;

public class LicenseImpl {
    public LicenseImpl() {
    }

    /** The base product has no free-edition configuration page to forward to. */
    public boolean isFreeEditionForwardRequired() {
        return false;
    }

    /** A trial licence ("T") expires, so its expiry message is shown. */
    public boolean isLicenseExpiryMsgRequired() {
        return "T".equals(LicenseProvider.getInstance().getLicenseType());
    }

    /** The base product records nothing about the free edition's configuration. */
    public void setFreeEditionConfiguredStatus() {
    }
}
