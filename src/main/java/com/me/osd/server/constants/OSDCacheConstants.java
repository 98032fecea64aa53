/*
 * Holds the string keys for the OS deployment server's caches and for a few cached counters and
 * flags, as public static final constants, so every class that uses one refers to it by the same
 * text. Each value is identical to its constant name, except DEPLOYMENT_INITIATED_BY. The class
 * declares no methods.
 */
package com.me.osd.server.constants;

public class OSDCacheConstants {

	/**
	 * These are two separate keys whose names differ only by the word CACHED. Mixing them up still
	 * compiles but reaches the other entry.
	 */
	public static final String OSD_PERSISTENCE_CACHE = "OSD_PERSISTENCE_CACHE";
	public static final String OSD_CACHEDPERSISTENCE_CACHE = "OSD_CACHEDPERSISTENCE_CACHE";
	
	public static final String OSD_SERVER_INSTALL_TIME_CACHE = "OSD_SERVER_INSTALL_TIME_CACHE";

	public static final String OSD_AGENT_COPY_CACHE = "OSD_AGENT_COPY_CACHE";
	public static final String OSD_AGENT_INSTALLATION_CACHE = "OSD_AGENT_INSTALLATION_CACHE";
	public static final String OSD_AGENT_INSTALLATION_ERROR_CACHE = "OSD_AGENT_INSTALLATION_ERROR_CACHE";
	public static final String OSD_AGENT_VALIDATION_CACHE = "OSD_AGENT_VALIDATION_CACHE";
	public static final String OSD_AGENT_UNINSTALLATION_CACHE = "OSD_AGENT_UNINSTALLATION_CACHE";
	public static final String DC_AGENT_TASK_CACHE = "DC_AGENT_TASK_CACHE";
	
	/**
	 * Partition, user profile, backup-in-progress and restore-in-progress keys come in pairs: a
	 * plain key and a _HASHTABLE_ key. The two strings in a pair are distinct, so each pair names
	 * two independent entries.
	 */
	public static final String PARTITION_DETAILS_CACHE = "PARTITION_DETAILS_CACHE";
	public static final String PARTITION_DETAILS_HASHTABLE_CACHE = "PARTITION_DETAILS_HASHTABLE_CACHE";
	
	public static final String USER_PROFILE_DETAILS_CACHE = "USER_PROFILE_DETAILS_CACHE";
	public static final String USER_PROFILE_DETAILS_HASHTABLE_CACHE = "USER_PROFILE_DETAILS_HASHTABLE_CACHE";
	
	public static final String USMT_BACKUP_INPROGRESS_CACHE = "USMT_BACKUP_INPROGRESS_CACHE";
	public static final String USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE = "USMT_BACKUP_INPROGRESS_HASHTABLE_CACHE";
	
	public static final String USMT_RESTORE_INPROGRESS_CACHE = "USMT_RESTORE_INPROGRESS_CACHE";
	public static final String USMT_RESTORE_INPROGRESS_HASHTABLE_CACHE = "USMT_RESTORE_INPROGRESS_HASHTABLE_CACHE";
	
	/**
	 * This key and the next do not form a pair like the ones above. One uses PROGRESS_STATE and
	 * the other RESULT_HASHTABLE, so they are separate entries.
	 */
	public static final String USMT_ADD_TARGETS_PROGRESS_STATE_CACHE = "USMT_ADD_TARGETS_PROGRESS_STATE_CACHE";
	public static final String USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE = "USMT_ADD_TARGETS_RESULT_HASHTABLE_CACHE";
	
	public static final String USMT_BACKUP_DELETE_ALERT_CACHE = "USMT_BACKUP_DELETE_ALERT_CACHE";
	
	public static final String USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE = "USMT_AGENT_INSTALL_SCHEDULE_INPROGRESS_CACHE";
	
	public static final String IMAGE_DELETE_ALERT_CACHE = "IMAGE_DELETE_ALERT_CACHE";
	public static final String TEMPLATE_DELETE_ALERT_CACHE = "TEMPLATE_DELETE_ALERT_CACHE";
	
	public static final String SOFTWARE_PACKAGE_ALERT_CACHE = "SOFTWARE_PACKAGE_ALERT_CACHE";
	
	public static final String DEPLOYMENT_STATUS_ALERT_CACHE = "DEPLOYMENT_STATUS_ALERT_CACHE";
	
	public static final String MULTICAST_NEGATIVE_ACK_CACHE = "MULTICAST_NEGATIVE_ACK_CACHE";
	public static final String MULTICAST_DATA_COMPLETION_CACHE = "MULTICAST_DATA_COMPLETION_CACHE";
	public static final String MULTICAST_DATA_ACK_CACHE = "MULTICAST_DATA_ACK_CACHE";
	public static final String MULTICAST_DATA_RATE_CACHE = "MULTICAST_DATA_RATE_CACHE";
	
	/**
	 * These four names have no _CACHE suffix, but they are still plain string keys whose value
	 * equals the name.
	 */
	public static final String DEPLOYED_MACHINES_COUNT = "DEPLOYED_MACHINES_COUNT";
	public static final String DEPLOYED_SERVER_MACHINES_COUNT = "DEPLOYED_SERVER_MACHINES_COUNT";
	public static final String DEPLOYED_DESKTOP_MACHINES_COUNT = "DEPLOYED_DESKTOP_MACHINES_COUNT";
	public static final String LICENSE_LIMIT_EXCEEDED = "LICENSE_LIMIT_EXCEEDED";
	
	public static final String DRIVER_REPOSITORY_KEY = "DRIVER_REPOSITORY_KEY";
	
	public static final String SHRINK_PARTITION_CACHE = "SHRINK_PARTITION_CACHE";
	/**
	 * The value has a trailing underscore that the constant name lacks, so any text appended to it
	 * comes after that underscore.
	 */
	public static final String DEPLOYMENT_INITIATED_BY = "DEPLOYMENT_INITIATED_BY_";
	
}
