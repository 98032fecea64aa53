/*
 * Holds the fixed strings OSDCommonUtil relies on: persistence bean names and their cache keys,
 * the service query command prefix and the client data folder name.
 */
package com.me.osd.common.utils;

public class OSDCommonConstants {

    public static final String OSD_PERSISTENCE_BEAN_NAME = "OSDPersistence";
    public static final String OSD_CACHEDPERSISTENCE_BEAN_NAME = "OSDCachedPersistence";
    public static final String OSD_PERSISTENCE_CACHE = "OSD_PERSISTENCE_CACHE";
    public static final String OSD_CACHEDPERSISTENCE_CACHE = "OSD_CACHEDPERSISTENCE_CACHE";
    public static final String SERVICE_CONTROLLER_QUERY_RUN_CMD = "sc query";
    public static final String OSD_CLIENT_DATA_DIR_NAME = "osDeployer";
}
