/*
 * Holds the string error codes for the OS deployment module as public static final constants. Each
 * code is an area prefix followed by a four-digit sequence number, for example OSDCOMMON0001 or
 * OSDIMAGE0025. The class has no methods or state, so callers refer to the constants directly. The
 * values are compile-time constants, so Java inlines them into every class that uses them, and
 * changing a value means recompiling those classes as well.
 */
package com.me.osd.common.api.response;

/**
 * Only static constants are declared here, so the class is never instantiated for its data. A new
 * code belongs in the block whose prefix matches its area and should take the next unused number
 * in that prefix.
 */
public class OSDAPIErrorCodes {
    /**
     * The OSDCOMMON block covers input shared across areas, such as computer names, domains, MAC
     * and IP addresses and remote offices. It runs without gaps from 0001 to 0020.
     */
    public static final String INVALID_COMPUTER_NAME = "OSDCOMMON0001";
    public static final String INVALID_DOMAIN = "OSDCOMMON0002";
    public static final String INVALID_AD_DOMAIN = "OSDCOMMON0003";
    public static final String INVALID_AD_DOMAIN_USER = "OSDCOMMON0004";
    public static final String INVALID_OU = "OSDCOMMON0005";
    public static final String INVALID_MAC_ADDRESS = "OSDCOMMON0006";
    public static final String EMPTY_MAC_ADDRESS = "OSDCOMMON0007";
    public static final String EMPTY_COMPUTER_NAME = "OSDCOMMON0008";
    public static final String COMPUTER_NAME_EXCEEDS_MAX = "OSDCOMMON0009";
    public static final String RESTRICTED_COMPUTER_NAME = "OSDCOMMON0010";
    public static final String RESTRICTED_CREDENTIAL = "OSDCOMMON0011";
    public static final String INVALID_ALERT_TYPE = "OSDCOMMON0012";
    public static final String INVALID_IP_ADDRESS = "OSDCOMMON0013";
    public static final String EMPTY_IP_ADDRESS = "OSDCOMMON0014";
    public static final String INVALID_REMOTE_OFFICE = "OSDCOMMON0015";
    public static final String LICENSE_RETIREMENT_LIMIT_REACHED = "OSDCOMMON0016";
    public static final String NO_DS_REMOTE_OFFICE = "OSDCOMMON0017";
    public static final String REMOTE_OFFICE_DS_NOT_INSTALLED = "OSDCOMMON0018";
    public static final String PXE_SERVER_NOT_INSTALLED_OR_RUNNING = "OSDCOMMON0019";
    /**
     * This is the last OSDCOMMON value, so the next common code would be OSDCOMMON0021.
     */
    public static final String INVALID_PAGE_CLICK = "OSDCOMMON0020";
    
    
    /**
     * The OSDUSER block, 0001 to 0013, covers user names, group names and password checks. The
     * password codes separate an empty value, one over the maximum length, one that is too short,
     * one equal to the user name and one that is not complex.
     */
    public static final String EMPTY_USER_NAME = "OSDUSER0001";
    public static final String USER_NAME_EXCEEDS_MAX = "OSDUSER0002";
    public static final String RESTRICTED_CHARS_IN_USER_NAME = "OSDUSER0003";
    public static final String RESTRICTED_USER_NAME = "OSDUSER0004";
    public static final String EMPTY_GROUP_NAME = "OSDUSER0005";
    public static final String RESTRICTED_GROUP_NAME = "OSDUSER0006";
    public static final String EMPTY_PASSWORD = "OSDUSER0007";
    public static final String PASSWORD_EXCEEDS_MAX = "OSDUSER0008";
    public static final String SHORT_COMPLEX_PASSWORD = "OSDUSER0009";
    public static final String COMPLEX_PASSWORD_SAME_AS_USER = "OSDUSER0010";
    public static final String NOT_A_COMPLEX_PASSWORD = "OSDUSER0011";
    public static final String USER_NAME_EXISTS = "OSDUSER0012";
    public static final String INVALID_LOCAL_USER = "OSDUSER0013";
    
    
    /**
     * The OSDCOMPSETTINGS block has its own numbering from 0001. Codes 0003 to 0005 cover CSV
     * input: an empty file, missing headers and invalid headers.
     */
    public static final String INVALID_COMPUTER_SETTINGS = "OSDCOMPSETTINGS0001";
    public static final String COMPUTER_SETTINGS_ALREADY_AVAILABLE = "OSDCOMPSETTINGS0002";
    public static final String COMPUTER_SETTINGS_EMPTY_CSV = "OSDCOMPSETTINGS0003";
    public static final String COMPUTER_SETTINGS_EMPTY_CSV_HEADERS = "OSDCOMPSETTINGS0004";
    public static final String COMPUTER_SETTINGS_INVALID_CSV_HEADERS = "OSDCOMPSETTINGS0005";
    
    
    /**
     * The OSDAPPLICATIONS block, 0001 to 0006, covers invalid or duplicate applications, bad
     * types, missing files and applications still referenced by a template.
     */
    public static final String INVALID_APPLICATIONS = "OSDAPPLICATIONS0001";
    public static final String APPLICATIONS_NAME_EXCEEDS_MAX = "OSDAPPLICATIONS0002";
    public static final String APPLICATIONS_ALREADY_AVAILABLE = "OSDAPPLICATIONS0003";
    public static final String INVALID_APPLICATIONS_TYPE = "OSDAPPLICATIONS0004";
    public static final String NO_APPLICATIONS_FILES = "OSDAPPLICATIONS0005";
    public static final String APPLICATIONS_USED_IN_TEMPLATE = "OSDAPPLICATIONS0006";
    
    
    /**
     * The OSDTEMPLATE block, 0001 to 0012, covers template names and use, disk, partition, machine
     * and SID actions, and the post-deployment cases.
     */
    public static final String TEMPLATE_ALREADY_AVAILABLE = "OSDTEMPLATE0001";
    public static final String INVALID_TEMPLATE = "OSDTEMPLATE0002";
    public static final String INVALID_TARGET_DISK_NUMBER = "OSDTEMPLATE0003";
    public static final String INVALID_DISK_ADJUSTMENT_ACTION = "OSDTEMPLATE0004";
    public static final String INVALID_PARTITION_DEPLOYMENT_PREFERENCE = "OSDTEMPLATE0005";
    public static final String INVALID_TARGET_PARTITION_NUMBER = "OSDTEMPLATE0006";
    public static final String INVALID_MACHINE_ACTION = "OSDTEMPLATE0007";
    public static final String INVALID_SID_ACTION = "OSDTEMPLATE0008";
    public static final String TEMPLATE_NAME_EXCEEDS_MAX = "OSDTEMPLATE0009";
    public static final String TEMPLATE_IN_USE = "OSDTEMPLATE0010";
    public static final String POST_DEPLOYMENT_WITHOUT_OS = "OSDTEMPLATE0011";
    public static final String POST_DEPLOYMENT_WITH_ENCRYPT_OS = "OSDTEMPLATE0012";
    
    
    
    
    /**
     * The OSDIMAGE block is the largest, running from 0001 to 0025. It covers image state (in
     * progress, paused, failed), replication state, file access and size, naming limits, and
     * compression and memory settings.
     */
    public static final String INVALID_IMAGE = "OSDIMAGE0001";
    public static final String INVALID_PARTITIONS = "OSDIMAGE0002";
    public static final String IMAGE_NOT_IN_PROGRESS = "OSDIMAGE0003";
    public static final String IMAGE_NOT_PAUSED = "OSDIMAGE0004";
    public static final String IMAGE_NOT_FAILED = "OSDIMAGE0005";
    public static final String IMAGE_USED_IN_TEMPLATE = "OSDIMAGE0006";
    public static final String IMAGE_USED_IN_REPLICATION = "OSDIMAGE0007";
    public static final String NO_LOCAL_IMAGE_TO_REPLICATE = "OSDIMAGE0008";
    public static final String IMAGE_FILE_NOT_ACCESSIBLE = "OSDIMAGE0009";
    public static final String IMAGE_IN_HIDDEN_SHARE = "OSDIMAGE0010";
    public static final String INVALID_IMAGE_REPLICATION = "OSDIMAGE0011";
    public static final String IMAGE_REPLICATION_NOT_IN_PROGRESS = "OSDIMAGE0012";
    public static final String IMAGE_REPLICATION_NOT_PAUSED = "OSDIMAGE0013";
    public static final String REPLICATED_IMAGE_USED_IN_DEPLOYMENT = "OSDIMAGE0014";
    public static final String IMAGE_REPLICATION_NOT_ALLOWED = "OSDIMAGE0015";
    public static final String IMAGING_LOG_NOT_FOUND = "OSDIMAGE0016";
    public static final String NO_LOCAL_IMAGE_TO_VALIDATE = "OSDIMAGE0017";
    public static final String IMAGE_MOVED_TO_ANOTHER_REMOTE_OFFICE = "OSDIMAGE0018";
    public static final String IMAGE_FILE_SIZE_MISMATCH = "OSDIMAGE0019";
    public static final String IMAGE_NAME_ALREADY_AVAILABLE = "OSDIMAGE0020";
    public static final String IMAGE_NAME_EXCEEDS_LIMIT = "OSDIMAGE0021";
    public static final String IMAGE_NAME_DISALLOWED_CHARS = "OSDIMAGE0022";
    public static final String INVALID_COMPRESSION_LEVEL = "OSDIMAGE0023";
    public static final String INVALID_MEMORY_USAGE = "OSDIMAGE0024";
    public static final String IMAGE_NOT_IN_PROGRESS_OR_PAUSED = "OSDIMAGE0025";



    /**
     * The OSDDEPLOYMENT block has four codes. Two of them report a missing deployment log or a
     * missing post-deployment log.
     */
    public static final String INVALID_DEPLOYED_DRIVER = "OSDDEPLOYMENT0001";
    public static final String INVALID_DEPLOYMENT = "OSDDEPLOYMENT0002";
    public static final String DEPLOYMENT_LOG_NOT_FOUND = "OSDDEPLOYMENT0003";
    public static final String POST_DEPLOYMENT_LOG_NOT_FOUND = "OSDDEPLOYMENT0004";

    /**
     * The OSDREPO block covers driver and other repositories: names, paths, credentials and
     * remote-office checks.
     */
    public static final String INVALID_AUTO_DRIVER_REPO = "OSDREPO0001";
    public static final String INVALID_REPOSITORY = "OSDREPO0002";
    public static final String INVALID_REPOSITORY_PATH = "OSDREPO0003";
    public static final String NO_SPACE_FOR_AUTO_DRIVER_REPO = "OSDREPO0004";
    public static final String REPOSITORY_NAME_ALREADY_AVAILABLE = "OSDREPO0005";
    public static final String REPOSITORY_NAME_EXCEEDS_MAX = "OSDREPO0006";
    public static final String REPOSITORY_PATH_ALREADY_AVAILABLE = "OSDREPO0007";
    public static final String RESTRICTED_REPOSITORY_NAME = "OSDREPO0008";
    public static final String EXISTING_CREDENTIAL_SELECTED = "OSDREPO0009";
    public static final String DELETE_CONFIGURED_AUTO_DRIVER_REPO = "OSDREPO0010";
    public static final String REMOTE_OFFICE_REPOSITORY_VALIDATE = "OSDREPO0011";
    /**
     * Numbers do not have to follow declaration order. This constant holds 0013 while the next one
     * holds 0012. What keeps codes distinct is that no two constants share a value, not their
     * position in the file.
     */
    public static final String EXISTING_REPOSITORY_DETAILS_ON_MODIFY = "OSDREPO0013";
    public static final String SAME_REPOSITORY_SELECTED = "OSDREPO0012";
    
    
    /**
     * The two codes with the OSDUSMT prefix sit together with the OSDRESOURCE codes below. Each
     * prefix still numbers its codes from 0001.
     */
    public static final String INVALID_BACKUP = "OSDUSMT0001";
    public static final String INVALID_USER_PROFILE = "OSDUSMT0002";
    /**
     * The OSDRESOURCE block, 0001 to 0004, covers an invalid resource, imaging or USMT work
     * already in progress on a resource, and a missing resource connection.
     */
    public static final String INVALID_RESOURCE = "OSDRESOURCE0001";
    public static final String IMAGE_PROGRESS_IN_RESOURCE = "OSDRESOURCE0002";
    public static final String USMT_PROGRESS_IN_RESOURCE = "OSDRESOURCE0003";
    public static final String NO_RESOURCE_CONNECTION = "OSDRESOURCE0004";
}
