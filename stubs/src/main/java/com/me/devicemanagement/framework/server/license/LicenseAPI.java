// Stand-in for the host framework's licence API: the interface a product's licence implementation
// (here OSDGeneralLicenseImpl) registers under with LicenseProvider.setLicenseAPI; the framework
// asks it what the product does for a trial or free edition.
package com.me.devicemanagement.framework.server.license;

import javax.servlet.http.HttpServletRequest;

public interface LicenseAPI {
    /** Whether the licence's expiry message is shown. */
    boolean isLicenseExpiryMsgRequired();

    /** Whether the administrator is sent to the free edition's configuration page. */
    boolean isFreeEditionForwardRequired();

    /** Records whether the free edition still needs configuring. */
    void setFreeEditionConfiguredStatus();

    /** Clears what the free edition does not allow, when its configuration page is submitted. */
    boolean isClearedDetailsForFreeEdition(HttpServletRequest request);
}
