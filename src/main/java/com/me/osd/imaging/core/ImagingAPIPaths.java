/*
 * Defines the path strings for the imaging endpoints: a module base, osdeployer/images, and
 * relative segments under it. Brace-wrapped template variables scope the segments, with {imageID}
 * for one image, {replicationID} for one replication and {imageName} for a name check, while plain
 * segments such as compressionLevels take no variable.
 */
package com.me.osd.imaging.core;

public class ImagingAPIPaths {
    
    /**
     * MODULE CONSTANTS
     */
    public static final String IMAGES_MODULE                   = "osdeployer/images";
    
    /**
     * GENERIC CONSTANTS
     */
    public static final String IMAGE_ID                        = "{imageID}";
    public static final String IMAGE_NAME                      = "{imageName}";
    /**
     * Plain status with no variable, distinct from IMAGE_STATUS below, which is {imageID}/status
     * and so addresses a single image.
     */
    public static final String IMAGE_AVAILABILITY_STATUS       = "status";
    public static final String IMAGE_PARTITIONS                = "{imageID}/partitions";
    public static final String IMAGED_RESOURCE_DETAILS         = "{imageID}/resource";
    
    public static final String STOP_IMAGE_CREATION             = "{imageID}/stop";
    public static final String PAUSE_IMAGE_CREATION            = "{imageID}/pause";
    public static final String RESUME_IMAGE_CREATION           = "{imageID}/resume";
    public static final String RETRY_IMAGE_CREATION            = "{imageID}/retry";
    
    public static final String PARTITION_TYPES                 = "/partitionTypes";

    public static final String REPLICATE_IMAGE                 = "{imageID}/replicate";
    public static final String IMAGE_STATUS                    = "{imageID}/status";
    public static final String IMAGE_REPLICATIONS              = "{imageID}/replications";
    public static final String VALIDATE_IMAGE                  = "{imageID}/validate";
    public static final String COMPRESSION_LEVELS              = "compressionLevels";
    public static final String MEMORY_USAGE_LEVELS             = "memoryUsageLevels";
    /**
     * These replication paths are keyed by a replication's own ID, not the image ID, while the
     * replicate and replications segments above sit under {imageID}.
     */
    public static final String IMAGE_REPLICATION_ID            = "replications/{replicationID}";
    public static final String STOP_IMAGE_REPLICATION          = "replications/{replicationID}/stop";
    public static final String PAUSE_IMAGE_REPLICATION         = "replications/{replicationID}/pause";
    public static final String RESUME_IMAGE_REPLICATION        = "replications/{replicationID}/resume";
    public static final String START_IMAGE_REPLICATION         = "replications/{replicationID}/replicate";
    public static final String IMAGING_LOG_INFO                = "{imageID}/logs";
    public static final String IMAGING_LOGS                    = "{imageID}/imagingLogs";
    
    /**
     * Takes no variable; the name check below uses {imageName} rather than an image ID.
     */
    public static final String IMAGE_DEFAULT_NAME              = "defaultName";
    public static final String CHECK_IMAGE_NAME                = "{imageName}/checkName";
    
    /**
     * The only path here with two variables, the image to move and the target repository.
     */
    public static final String MOVE_IMAGE_TO_REPOSITORY = "{imageID}/move/{repositoryID}";
    
}
