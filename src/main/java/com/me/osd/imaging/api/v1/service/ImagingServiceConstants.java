package com.me.osd.imaging.api.v1.service;

/**
 * Value sets offered and accepted by the imaging API.
 */
public class ImagingServiceConstants {

    // 0 no compression, 1 low, 2 medium, 3 high.
    public static final int[] AVAILABLE_COMPRESSION_LEVELS = {0, 1, 2, 3};

    // 0 low, 1 medium, 2 high.
    public static final int[] AVAILABLE_MEMORY_USAGE = {0, 1, 2};

    // 0 normal, 1 OS, 2 internal partition.
    public static final Integer[] PARTITION_TYPES = {0, 1, 2};

    // ImageDetails.IMAGE_TYPE: 1 online, 2 offline.
    public static final Integer[] IMAGE_TYPES = {1, 2};

    // ImageDetails.IMAGE_STATUS: -1 not started, 0 failed, 1 completed, 2 in progress.
    public static final Integer[] IMAGE_STATUS_FILTER = {-1, 0, 1, 2};

    // ImageReplicationDetails.REPLICATION_STATUS: 1 replicated, 0 failed, 3 stopped, -2 deleted;
    // -1 yet to replicate, 2 in progress, 4 paused, 5/6/7 stop/pause/resume requested, -3 queued
    // at the remote office.
    public static final int[] SUCCESS_INPROGRESS_REPLICATIONS = {4, 6, 5, 7, 1, 2, -1, -3};
    /**
     * These are the statuses of SUCCESS_INPROGRESS_REPLICATIONS less 1 (replicated): 4, 6, 5, 7,
     * 2, -1 and -3. That leaves the replications not yet finished, failed, stopped or deleted.
     */
    public static final int[] NON_TERMINATED_REPLICATIONS = {4, 6, 5, 7, 2, -1, -3};
}
