/*
 * Relative path segments for common endpoints under the osdeployer module name. Each switchable
 * feature has a base segment, and its status, enable/disable or start/stop paths are built by
 * appending a suffix; the remaining entries are single segments.
 */
package com.me.osd.common.core;

public class OSDCommonAPIPaths {
	
	public static final String OSD_MODULE = "osdeployer";
	/**
	 * The alert entries are plain segments, not built from a shared base.
	 */
	public static final String ALERT_STATUS = "alertStatus";
	public static final String DISABLE_ALERT = "disableAlert";
	
	public static final String PXE_SERVER = "pxeServer";	
	/**
	 * Concatenating constants still yields a compile-time constant, so PXE_SERVER_STATUS is
	 * "pxeServer/status" and can be used where Java requires constants, such as annotation values.
	 */
	public static final String PXE_SERVER_STATUS = PXE_SERVER+"/status";	
	public static final String START_PXE_SERVER = PXE_SERVER+"/start";	
	public static final String STOP_PXE_SERVER = PXE_SERVER+"/stop";	
 	
	public static final String SECURE_COMMUNICATION = "secureComm";	
	public static final String SECURE_COMMUNICATION_STATUS = SECURE_COMMUNICATION+"/status";	
	public static final String ENABLE_SECURE_COMMUNICATION = SECURE_COMMUNICATION+"/enable";	
	public static final String DISABLE_SECURE_COMMUNICATION = SECURE_COMMUNICATION+"/disable";	
	
	public static final String SERVER_INFO = "serverInfo";
	public static final String SERVER_DOMAIN_INFO = "serverDomainInfo";

	public static final String AUTOMATIC_DRIVER_COLLECTION = "autoDriverCollection";	
	public static final String AUTOMATIC_DRIVER_COLLECTION_STATUS = AUTOMATIC_DRIVER_COLLECTION+"/status";	
	public static final String ENABLE_AUTOMATIC_DRIVER_COLLECTION = AUTOMATIC_DRIVER_COLLECTION+"/enable";	
	public static final String DISABLE_AUTOMATIC_DRIVER_COLLECTION = AUTOMATIC_DRIVER_COLLECTION+"/disable";		
		
	public static final String COMPUTER_NAME_AD_CHECK = "computerNameADCheck";
	public static final String COMPUTER_NAME_AD_CHECK_STATUS = COMPUTER_NAME_AD_CHECK+"/status"; 	
	public static final String ENABLE_COMPUTER_NAME_AD_CHECK = COMPUTER_NAME_AD_CHECK+"/enable"; 	
	public static final String DISABLE_COMPUTER_NAME_AD_CHECK = COMPUTER_NAME_AD_CHECK+"/disable";
	
	public static final String RETIRE_LICENSE = "retireLicense";
    
    /**
     * A bare segment; the remote office paths define their own DOWNLOAD_COMPONENT prefixed with
     * {remoteOfficeID}.
     */
    public static final String DOWNLOAD_COMPONENT = "downloadComponent";
    
    public static final String PAGE_CLICK = "pageClick";

}
