/*
 * Defines path strings for the USMT backup endpoints: a module base, osdeployer/usmtbackups, plus
 * segments either scoped to one backup through {backupID} or, for the password settings, taking no
 * variable.
 */
package com.me.osd.imaging.core;

public class USMTBackupAPIPaths {
    
    /**
     * MODULE CONSTANTS
     */
    public static final String USMT_BACKUP_MODULE               = "osdeployer/usmtbackups";
    
    /**
     * GENERIC CONSTANTS
     */
    public static final String BACKUP_ID                        = "{backupID}";
    public static final String BACKUP_USER_PROFILES             = "{backupID}/userProfiles";
    public static final String BACKUP_RESOURCE_DETAILS          = "{backupID}/resource";
    
    public static final String DEFAULT_PASSWORD                 = "defaultPassword";
    public static final String PASSWORD_EXPIRY                  = "passwordExpiry";
    /**
     * Status, enable and disable all nest under the passwordExpiry segment defined just above.
     */
    public static final String PASSWORD_EXPIRY_STATUS           = "passwordExpiry/status";
    public static final String ENABLE_PASSWORD_EXPIRY           = "passwordExpiry/enable";
    public static final String DISABLE_PASSWORD_EXPIRY          = "passwordExpiry/disable";
    

}
