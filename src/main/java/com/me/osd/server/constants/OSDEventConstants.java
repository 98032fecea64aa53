/*
 * Assigns integer event codes to OS deployment activity, covering imaging, templates,
 * repositories, packages, media, tasks, deployments, licensing, remote offices, replication,
 * partition shrinking and user profile backup and restore. Most codes are offsets from
 * OSD_IMAGE_CREATION_STARTED, some chain from OSD_TEMPLATE_CREATED or OSD_TEMPLATE_MODIFIED, and
 * the rest are literals. The class extends EventConstant, so that class's static constants are
 * also reachable through this class name.
 */
package com.me.osd.server.constants;

import com.me.devicemanagement.framework.server.eventlog.EventConstant;

/**
 * As a subclass, it makes every inherited static field of EventConstant available as
 * OSDEventConstants.NAME alongside the codes declared here.
 */
public class OSDEventConstants extends EventConstant {

    /**
     * This is a string, not an event code, so it sits outside the numeric scheme.
     */
    public static final String DEFAULT_USER = "OSD_USER";

    /**
     * This is the base code. Every constant written as OSD_IMAGE_CREATION_STARTED + n moves if it
     * changes, while the literal codes such as 10052 stay fixed.
     */
    public static final int OSD_IMAGE_CREATION_STARTED = 10000;
    public static final int OSD_IMAGE_CREATION_FAILED = OSD_IMAGE_CREATION_STARTED + 1;
    public static final int OSD_IMAGE_CREATION_SUCCESS = OSD_IMAGE_CREATION_STARTED + 2;
    public static final int OSD_IMAGE_CREATION_STOPPED = OSD_IMAGE_CREATION_STARTED + 3;
    public static final int OSD_IMAGE_CREATION_RETRY = OSD_IMAGE_CREATION_STARTED + 4;
    public static final int OSD_IMAGE_DELETED = OSD_IMAGE_CREATION_STARTED + 5;

    public static final int OSD_TEMPLATE_CREATED = OSD_IMAGE_CREATION_STARTED + 6;
    public static final int OSD_TEMPLATE_DELETED = OSD_IMAGE_CREATION_STARTED + 7;
    /**
     * This chains from OSD_TEMPLATE_CREATED (10000 + 6 = 10006), so it is 10006 + 24 = 10030.
     * Changing OSD_TEMPLATE_CREATED also moves this value and the constants derived from it.
     */
    public static final int OSD_TEMPLATE_MODIFIED = OSD_TEMPLATE_CREATED + 24;
    
    public static final int OSD_IMAGE_REPOSITORY_CREATED = OSD_IMAGE_CREATION_STARTED + 8;
    public static final int OSD_IMAGE_REPOSITORY_MODIFIED = OSD_IMAGE_CREATION_STARTED + 9;
    /**
     * This is OSD_TEMPLATE_CREATED + 22 = 10006 + 22 = 10028, not an offset from the base like its
     * two neighbours.
     */
    public static final int OSD_IMAGE_REPOSITORY_DELETED = OSD_TEMPLATE_CREATED + 22;

    public static final int OSD_MANUAL_DRIVER_REPOSITORY_CREATED = OSD_IMAGE_CREATION_STARTED + 10;
    public static final int OSD_MANUAL_DRIVER_REPOSITORY_MODIFIED = OSD_IMAGE_CREATION_STARTED + 11;
    /**
     * This is OSD_TEMPLATE_MODIFIED + 1 = 10030 + 1 = 10031.
     */
    public static final int OSD_MANUAL_DRIVER_REPOSITORY_DELETED = OSD_TEMPLATE_MODIFIED + 1;

    public static final int OSD_AUTOMATIC_DRIVER_REPOSITORY_CREATED = OSD_IMAGE_CREATION_STARTED + 12;
    public static final int OSD_AUTOMATIC_DRIVER_REPOSITORY_MODIFIED = OSD_IMAGE_CREATION_STARTED + 13;
    public static final int OSD_AUTOMATIC_DRIVER_REPOSITORY_DELETED = OSD_IMAGE_CREATION_STARTED + 14;

    public static final int OSD_PACKAGE_CREATED = OSD_IMAGE_CREATION_STARTED + 15;
    /**
     * This is OSD_TEMPLATE_MODIFIED + 2 = 10032, while its created and deleted neighbours are
     * 10015 and 10016.
     */
    public static final int OSD_PACKAGE_MODIFIED = OSD_TEMPLATE_MODIFIED + 2;
    public static final int OSD_PACKAGE_DELETED = OSD_IMAGE_CREATION_STARTED + 16;

    public static final int OSD_MEDIA_CREATED = OSD_IMAGE_CREATION_STARTED + 17;
    public static final int OSD_MEDIA_DELETED = OSD_IMAGE_CREATION_STARTED + 18;
    public static final int OSD_MEDIA_MODIFIED = OSD_IMAGE_CREATION_STARTED + 19;
    public static final int OSD_MEDIA_DOWNLOADED = OSD_IMAGE_CREATION_STARTED + 20;
    /**
     * This is OSD_TEMPLATE_CREATED + 23 = 10029.
     */
    public static final int OSD_MEDIA_BOOTED = OSD_TEMPLATE_CREATED + 23;

    public static final int OSD_TASK_CREATED = OSD_IMAGE_CREATION_STARTED + 21;
    public static final int OSD_TASK_DELETED = OSD_IMAGE_CREATION_STARTED + 22;
    public static final int OSD_TASK_STARTED = OSD_IMAGE_CREATION_STARTED + 23;

    /**
     * These are literal codes 10054 to 10056, so changing the base code does not move them.
     */
    public static final int OSD_COMPUTER_SETTINGS_CREATED = 10054;
    public static final int OSD_COMPUTER_SETTINGS_MODIFIED = 10055;
    public static final int OSD_COMPUTER_SETTINGS_DELETED = 10056;

    /**
     * These are the base plus 24 and 25, so 10024 and 10025. The stopped code that follows is the
     * literal 10052.
     */
    public static final int OSD_DEPLOYMENT_STARTED = OSD_IMAGE_CREATION_STARTED + 24;
    public static final int OSD_DEPLOYMENT_FAILED = OSD_IMAGE_CREATION_STARTED + 25;
    public static final int OSD_DEPLOYMENT_STOPPED = 10052;

    public static final int OSD_LICENSE_ADDED = OSD_IMAGE_CREATION_STARTED + 26;
    public static final int OSD_LICENSE_MODIFIED = OSD_IMAGE_CREATION_STARTED + 27;

    /**
     * These use base offsets 33 to 41, giving 10033 to 10041. Offsets 28 to 32 are not used from
     * the base, and the values 10028 to 10032 are the ones derived above from OSD_TEMPLATE_CREATED
     * and OSD_TEMPLATE_MODIFIED.
     */
    public static final int OSD_REMOTE_OFFICE_CREATED = OSD_IMAGE_CREATION_STARTED + 33;
    public static final int OSD_REMOTE_OFFICE_MODIFIED = OSD_IMAGE_CREATION_STARTED + 34;
    public static final int OSD_REMOTE_OFFICE_DS_INSTALLED = OSD_IMAGE_CREATION_STARTED + 35;
    public static final int OSD_REMOTE_OFFICE_DS_UNINSTALLED = OSD_IMAGE_CREATION_STARTED + 36;
    public static final int OSD_REMOTE_OFFICE_PXE_SERVER_INSTALLED = OSD_IMAGE_CREATION_STARTED + 37;
    public static final int OSD_REMOTE_OFFICE_PXE_SERVER_UNINSTALLED = OSD_IMAGE_CREATION_STARTED + 38;
    public static final int OSD_REMOTE_OFFICE_PXE_SERVER_STARTED = OSD_IMAGE_CREATION_STARTED + 39;
    public static final int OSD_REMOTE_OFFICE_PXE_SERVER_STOPPED = OSD_IMAGE_CREATION_STARTED + 40;
    public static final int OSD_REMOTE_OFFICE_PXE_MEDIA_PUBLISHED = OSD_IMAGE_CREATION_STARTED + 41;

    /**
     * These give 10042 to 10047 in declaration order. The manual replication code after them is
     * the literal 10053.
     */
    public static final int OSD_IMAGE_REPLICATION_SUCCESS = OSD_IMAGE_CREATION_STARTED + 42;
    public static final int OSD_IMAGE_REPLICATION_STOPPED = OSD_IMAGE_CREATION_STARTED + 43;
    public static final int OSD_IMAGE_REPLICATION_FAILED = OSD_IMAGE_CREATION_STARTED + 44;
    public static final int OSD_IMAGE_REPLICATION_PAUSED = OSD_IMAGE_CREATION_STARTED + 45;
    public static final int OSD_IMAGE_REPLICATION_RESUMED = OSD_IMAGE_CREATION_STARTED + 46;
    public static final int OSD_IMAGE_REPLICATION_DELETED = OSD_IMAGE_CREATION_STARTED + 47;
    public static final int OSD_IMAGE_REPLICATION_MANUAL = 10053;

    /**
     * These use base offsets 48 to 51, giving 10048 to 10051.
     */
    public static final int OSD_SHRINK_PARTITION_SUCCESS = OSD_IMAGE_CREATION_STARTED + 48;
    public static final int OSD_SHRINK_PARTITION_FAILED = OSD_IMAGE_CREATION_STARTED + 49;
    public static final int OSD_SHRINK_PARTITION_REVERT_SUCCESS = OSD_IMAGE_CREATION_STARTED + 50;
    public static final int OSD_SHRINK_PARTITION_REVERT_FAILED = OSD_IMAGE_CREATION_STARTED + 51;

    /**
     * These are literal codes 10057 to 10062, set directly rather than derived from the base.
     */
    public static final int OSD_PACKAGE_REPLICATION_STARTED = 10057;
    public static final int OSD_PACKAGE_REPLICATION_STOPPED = 10058;
    public static final int OSD_PACKAGE_REPLICATION_FAILED = 10059;
    public static final int OSD_PACKAGE_REPLICATION_PAUSED = 10060;
    public static final int OSD_PACKAGE_REPLICATION_RESUMED = 10061;
    public static final int OSD_PACKAGE_REPLICATION_DELETE = 10062;

    /**
     * These are all literals. Backup runs from 10052 to 10058 and restore from 10060 to 10066, and
     * 10059 is not used in this block.
     */
    public static final int OSD_USMT_USER_PROFILE_BACKUP_STARTED = 10052;
    public static final int OSD_USMT_USER_PROFILE_BACKUP_STOPPED = 10053;
    public static final int OSD_USMT_USER_PROFILE_BACKUP_PAUSED = 10054;
    public static final int OSD_USMT_USER_PROFILE_BACKUP_RESUMED = 10055;
    public static final int OSD_USMT_USER_PROFILE_BACKUP_SUCCESS = 10056;
    public static final int OSD_USMT_USER_PROFILE_BACKUP_FAILED = 10057;
    public static final int OSD_USMT_USER_PROFILE_BACKUP_DELETED = 10058;    
    public static final int OSD_USMT_USER_PROFILE_RESTORE_STARTED = 10060;
    public static final int OSD_USMT_USER_PROFILE_RESTORE_STOPPED = 10061;
    public static final int OSD_USMT_USER_PROFILE_RESTORE_PAUSED = 10062;
    public static final int OSD_USMT_USER_PROFILE_RESTORE_RESUMED = 10063;
    public static final int OSD_USMT_USER_PROFILE_RESTORE_SUCCESS = 10064;
    public static final int OSD_USMT_USER_PROFILE_RESTORE_FAILED = 10065;
    public static final int OSD_USMT_USER_PROFILE_RESTORE_DELETED = 10066;
    
}
