/*
 * Vendor JSON media type strings of the form application/<name>.v1+json, with the version carried
 * in the .v1 part. They are grouped by the same features as OSDCommonAPIPaths, usually one status
 * type plus one type for each state change.
 */
package com.me.osd.common.core;

/**
 * Mime types.
 */
public class OSDCommonMimeTypes {

	/**
	 * Alert types: the current status and the status after disabling.
	 */
	public static final String ALERT_STATUS_JSON = "application/alertStatus.v1+json";
	public static final String ALERT_DISABLED_STATUS_JSON = "application/alertDisabledStatus.v1+json";	
	
	public static final String PXE_SERVER_STATUS_JSON = "application/pxeServerStatus.v1+json";	
	/**
	 * The PXE server uses started and stopped rather than enabled and disabled, in line with its
	 * start and stop paths.
	 */
	public static final String PXE_SERVER_STARTED_STATUS_JSON = "application/pxeServerStartedStatus.v1+json";	
	public static final String PXE_SERVER_STOPPED_STATUS_JSON = "application/pxeServerStoppedStatus.v1+json";	
	
	public static final String SECURE_COMMUNICATION_STATUS_JSON = "application/secureCommStatus.v1+json";	
	public static final String SECURE_COMMUNICATION_ENABLED_STATUS_JSON = "application/secureCommEnabledStatus.v1+json";	
	public static final String SECURE_COMMUNICATION_DISABLED_STATUS_JSON = "application/secureCommDisabledStatus.v1+json";		
	
	public static final String SERVER_INFO_JSON =  "application/serverInfo.v1+json";	
	public static final String SERVER_DOMAIN_INFO_JSON =  "application/serverDomainInfo.v1+json";	
 	public static final String SERVER_INFO_UPDATE_STATUS_JSON =  "application/serverInfoUpdateStatus.v1+json";	

 	/**
 	 * These media type names shorten the feature, autoDriverColl here and compNameADCheck below,
 	 * unlike the full path segments.
 	 */
 	public static final String AUTOMATIC_DRIVER_COLLECTION_STATUS_JSON = "application/autoDriverCollStatus.v1+json";
	public static final String AUTOMATIC_DRIVER_COLLECTION_ENABLED_STATUS_JSON = "application/autoDriverCollEnabledStatus.v1+json";	
	public static final String AUTOMATIC_DRIVER_COLLECTION_DISABLED_STATUS_JSON = "application/autoDriverCollDisabledStatus.v1+json";
	
	public static final String COMPUTER_NAME_AD_CHECK_STATUS_JSON = "application/compNameADCheckStatus.v1+json";
	public static final String COMPUTER_NAME_AD_CHECK_ENABLED_STATUS_JSON = "application/compNameADCheckEnabledStatus.v1+json";	
	public static final String COMPUTER_NAME_AD_CHECK_DISABLED_STATUS_JSON = "application/compNameADCheckDisabledStatus.v1+json";		
	
	public static final String LICENSE_RETIRED_STATUS_JSON = "application/licenseRetiredStatus.v1+json";	
	
	public static final String PAGE_CLICK_STATUS_JSON = "application/pageClickStatus.v1+json";
}
