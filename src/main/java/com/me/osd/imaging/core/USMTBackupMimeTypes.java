/*
 * Defines the media type strings for the USMT backup and password endpoints, each naming one JSON
 * payload kind with its version embedded in the type itself.
 */
package com.me.osd.imaging.core;

public class USMTBackupMimeTypes {
    
    /**
     * Every value follows application/<payload>.v1+json, so the type string alone tells which
     * payload and which version a body carries.
     */
    public static final String USMT_BACKUPS_JSON                            = "application/usmtBackups.v1+json";
    public static final String USMT_USER_PROFILES_JSON                      = "application/usmtUserProfiles.v1+json";
    public static final String USMT_RESOURCE_DETAILS_JSON                   = "application/usmtResourceDetails.v1+json";
    public static final String DEFAULT_PASSWORD_JSON                        = "application/defaultPassword.v1+json";
    public static final String DEFAULT_PASSWORD_UPDATE_STATUS_JSON          = "application/defaultPasswordUpdateStatus.v1+json";
    public static final String PASSWORD_EXPIRY_STATUS_JSON                  = "application/passwordExpiryStatus.v1+json";
    public static final String PASSWORD_EXPIRY_ENABLED_STATUS_JSON          = "application/passwordExpiryEnabledStatus.v1+json";
    public static final String PASSWORD_EXPIRY_DISABLED_STATUS_JSON         = "application/passwordExpiryDisabledStatus.v1+json";

}
