/*
 * Adapts LicenseImpl for OSD, with each check reading the license type from LicenseProvider or the
 * free_edition_computer_defined parameter. Type "T" turns on the expiry message. For type "F",
 * desktop and server deployment counts from OSDLicenseUtil decide whether the
 * FREE_LICENSE_NOT_CONFIGURED cache flag becomes true. isFreeEditionForwardRequired uses the same
 * counts but fires the license-changed listeners when both are zero. Clearing free-edition details
 * deletes every technician except the logged-in one, then calls OSDUtil.freeTrialExpireLicense.
 */
package com.me.osd.server.license;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.license.LicenseAPI;
import com.me.devicemanagement.framework.server.license.LicenseEvent;
import com.me.devicemanagement.framework.server.license.LicenseListenerHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.onpremise.server.authentication.DMOnPremiseUserHandler;
import com.me.devicemanagement.onpremise.server.license.LicenseImpl;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OSDGeneralLicenseImpl extends LicenseImpl implements LicenseAPI{
	
	private Logger logger = Logger.getLogger(OSDGeneralLicenseImpl.class.getName());

	@Override
	public boolean isLicenseExpiryMsgRequired() {
		 String licenseType =  LicenseProvider.getInstance().getLicenseType();
		 if((licenseType != null)&&(licenseType.equals("T"))){
			 return true;
		 }
		return false;
	}
	
	@Override
	public void setFreeEditionConfiguredStatus() {
		try {
			String licenseType =  LicenseProvider.getInstance().getLicenseType();
			// The reset comes first, so the flag is false for every type but "F" and stays false
			// if a later step throws; a null type throws at the equals call below and is logged by
			// the catch.
			ApiFactoryProvider.getCacheAccessAPI().putCache("FREE_LICENSE_NOT_CONFIGURED", false);
			if(licenseType.equals("F")){
				logger.log(Level.INFO,"Fetching deployment count in Free Edition");
				int workStationLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS);
				int serverLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
				String isFreeEditionDefined = SyMUtil.getSyMParameter("free_edition_computer_defined");
				// Example: a null parameter with 0 desktop and 2 server deployments sets the flag
				// true; a parameter of "TRUE" in any case keeps it false.
				if( ((isFreeEditionDefined == null) || (isFreeEditionDefined.equalsIgnoreCase("false"))) && ((workStationLicenseDeployed > 0) || (serverLicenseDeployed>0))){
					ApiFactoryProvider.getCacheAccessAPI().putCache("FREE_LICENSE_NOT_CONFIGURED", true);
				}
			}
		} catch (Exception ex) {
			logger.log(java.util.logging.Level.INFO,"Exception in setFreeEditionConfiguredStatus ",ex);
		}
	}
	
	public boolean isClearedDetailsForFreeEdition(HttpServletRequest servletRequest)
	{
		// The request is not read; the result comes only from the private overload.
		return isClearedDetailsForFreeEdition();
	}
	private boolean isClearedDetailsForFreeEdition()
	{
		try{
			Long currentlyLoggedInUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
			// Deletion runs before the license call, so if freeTrialExpireLicense throws, the
			// technicians are already gone yet false is returned.
			DMOnPremiseUserHandler.deleteDCUsersExceptCurrent(currentlyLoggedInUserLoginId);
			logger.log(Level.INFO,"Additional Technicians Deleted(Except currently logged in user) successfully");	
			OSDUtil.getInstance().freeTrialExpireLicense();
			return true;
		}
		catch(Exception e){
			logger.log(Level.WARNING,"Exception occurred while clearing Free edition handling...", e);
			return false;
		}
	}
	
	@Override

	public boolean isFreeEditionForwardRequired() {
		// Unlike setFreeEditionConfiguredStatus, this compares case-sensitively, so a value of
		// "FALSE" skips the counts and returns false.
		if(SyMUtil.getSyMParameter("free_edition_computer_defined") == null || SyMUtil.getSyMParameter("free_edition_computer_defined").equals("false")){
			int workStationLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS);
			int serverLicenseDeployed = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
			logger.log(Level.INFO, "Workstation Deployment Count : " + workStationLicenseDeployed);
			logger.log(Level.INFO, "Server Deployment Count : " + serverLicenseDeployed);
			// With counts of 0 and 0, the listeners get a new LicenseEvent and false is returned;
			// any count above zero returns true.
			if((workStationLicenseDeployed < 1) && (serverLicenseDeployed < 1)){
				LicenseEvent licenseEvent = new LicenseEvent();
				logger.log(Level.INFO, "Invoking License Listener on Moving to Free Edition, when no Deployments are detected");
				LicenseListenerHandler.getInstance().invokeLicenseChangedListeners(licenseEvent);
			}else{
				return true;
			}
		}
		return false;
	}
}
