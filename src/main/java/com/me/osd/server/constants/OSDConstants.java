package com.me.osd.server.constants;

/**
 * Numbers the module stores in its tables and compares against. Boxed values are kept where
 * callers call intValue() or compare Long objects; the small values stay inside the boxing cache,
 * so == between boxed values still holds.
 */
public class OSDConstants {

    // BranchOfficeDetails.BRANCH_OFFICE_ID of the local office; remote offices have larger IDs.
    public static final Long LOCAL_OFFICE = 1L;

    /**
     * Boxed so that Long database values can be compared with equals().
     */
    public static final Long LONG_ONE = 1L;
    public static final Long LONG_TWO = 2L;
    public static final Long LONG_THREE = 3L;

    // ShareRepository.STORAGE_TYPE: 0 image repository, 1 manual driver repository
    // (DriverRepository rows), 2 automatic driver library (DriverLibrary rows).
    public static final Integer STORAGE_TYPE_SHARE = 0;
    public static final Integer STORAGE_TYPE_DRIVER_REPOSITORY = 1;
    public static final Integer STORAGE_TYPE_DRIVER_LIBRARY = 2;
    /**
     * Same value as STORAGE_TYPE_DRIVER_REPOSITORY, as a primitive for int comparisons and switch
     * cases.
     */
    public static final int STORAGE_TYPE_DRIVER = 1;

    // ShareRepository.STATUS: 0 active, -2 added but not validated yet, -1 deleted.
    public static final Integer STORAGE_STATUS_ENABLED = 0;
    /**
     * Same value as STORAGE_STATUS_ENABLED; both mean an active share.
     */
    public static final Integer ACTIVE_SHARE_STATUS = 0;
    public static final Integer VALIDATION_PENDING_SHARE_STATUS = -2;

    // OSDResource.OS_TYPE and DeployedMACAddresses.MACHINE_TYPE: 1 server, 2 workstation.
    public static final Integer SERVER_OS_STATUS = 1;
    public static final Integer DESKTOP_OS_STATUS = 2;
    // Licence type of a MAC address that has not taken a licence yet.
    public static final Integer LICENSE_NOT_DEPLOYED = 0;

    // DeployedMACAddresses.LIVE_STATUS.
    public static final Integer NON_COMMITTED_TARGETS = -1;
    public static final Integer TARGET_NOT_DEPLOYED_STATUS = 0;
    /**
     * Primitive, unlike the two values above. Comparing a boxed LIVE_STATUS against this with ==
     * unboxes; against the Integer values == relies on the boxing cache (-128 to 127).
     */
    public static final int TARGET_DEPLOYED_STATUS = 1;
    public static final int TARGET_RETIRED_STATUS = 2;

    // OSDResource.OS_ARCHITECTURE is stored as the bare bit count.
    public static final int OS_ARCHITECTURE_32 = 32;
    /**
     * The compression ratios below are indexed by level - 1: level 2 reads 2L, and a level of 0 or
     * 4 throws ArrayIndexOutOfBoundsException.
     */
    public static final int OS_ARCHITECTURE_64 = 64;

    // Expected size ratio of an image for the compression levels 1 (low), 2 (medium), 3 (high),
    // indexed by level - 1.
    public static final Long[] COMPRESSION_RATIO = {1L, 2L, 3L};
}
