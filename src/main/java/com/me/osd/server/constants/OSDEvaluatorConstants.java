/*
 * Defines the string identifiers for OS deployment actions as public static final constants,
 * grouped by area: imaging, driver repositories, media, packages, logs and licensing, deployments,
 * templates, and applications with computer settings. The class holds no methods or state.
 */
package com.me.osd.server.constants;

public class OSDEvaluatorConstants {
    public static final String OS_DEPLOYMENT = "OS_DEPLOYMENT";    
    
    public static final String CREATE_IMAGE = "CREATE_IMAGE";    
    public static final String CREATE_IMAGE_HOME = "CREATE_IMAGE_HOME";
    public static final String GET_COMPUTER_DETAILS = "GET_COMPUTER_DETAILS";
    public static final String START_IMAGING = "START_IMAGING";
    public static final String DOWNLOAD_IMAGE_CREATOR = "DOWNLOAD_IMAGE_CREATOR";
    public static final String DOWNLOAD_BRANCH_OFFICE = "DOWNLOAD_BRANCH_OFFICE";
        
    /**
     * The value is SHOW_SHRINK_IMAGE, not the constant's own name, so code that matches on the raw
     * string must use that text.
     */
    public static final String SHOW_SHRINK_IMAGING = "SHOW_SHRINK_IMAGE";
    public static final String SHRINK_AND_START_IMAGING = "SHRINK_AND_START_IMAGING";    
    
    public static final String ADD_REPOSITORY = "ADD_REPOSITORY";
    public static final String RE_SCAN_REPOSITORY = "RE_SCAN_REPOSITORY";
    public static final String VIEW_INF_DRIVERS = "VIEW_INF_DRIVERS";
    
    public static final String CREATE_MEDIA = "CREATE_MEDIA";
    public static final String CREATE_MEDIA_HOME = "CREATE_MEDIA_HOME";
    public static final String MODIFY_MEDIA = "MODIFY_MEDIA";
    
    public static final String CREATE_PACKAGES = "CREATE_PACKAGES";
    
    /**
     * The value is OSD_ACTION_LOG_VIEWER, which differs from the constant name OSD_ACTION_LOGS.
     */
    public static final String OSD_ACTION_LOGS = "OSD_ACTION_LOG_VIEWER";
    public static final String OSD_LICENSE_DETAILS = "OSD_LICENSE_DETAILS";
    
    public static final String CREATE_DEPLOYMENT = "CREATE_DEPLOYMENT";
    public static final String CREATE_DEPLOYMENT_HOME = "CREATE_DEPLOYMENT_HOME";
    public static final String MODIFY_DEPLOYMENT = "MODIFY_DEPLOYMENT";
    
    public static final String CREATE_TEMPLATE = "CREATE_TEMPLATE";
    public static final String CREATE_TEMPLATE_HOME = "CREATE_TEMPLATE_HOME";
    public static final String MODIFY_TEMPLATE = "MODIFY_TEMPLATE";
    
    public static final String ADD_APPLICATIONS = "ADD_APPLICATIONS";
    public static final String ADD_COMPUTER_SETTINGS = "ADD_COMPUTER_SETTINGS";
    
}
