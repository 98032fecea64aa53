/*
 * Holds the JSON keys, table and column names and integer status codes that OSDRemoteOfficeService
 * uses. The service builds response maps, query criteria and its PXE publish checks from them. The
 * status codes are compared with the DS_STATUS and PXE_SERVER_STATUS values read from
 * OSDDSDetails.
 */
package com.me.osd.common.api.v1.service;

public class OSDRemoteOfficeServiceConstants {

    /**
     * Key for the office id in list and detail maps, and in the one-office list passed to
     * repository validation and replication.
     */
    public static final String REMOTE_OFFICE_ID = "remoteOfficeID";

    public static final String REMOTE_OFFICE_NAME = "remoteOfficeName";
    public static final String REMOTE_OFFICE_IDS = "remoteOfficeIDs";
	/**
	 * Used both as a requested field name in fieldsStr and as the response key of the nested
	 * policy map.
	 */
	public static final String REPLICATION_POLICY_DETAILS = "replicationPolicyDetails";
	public static final String POLICY_ID = "policyID";
	public static final String POLICY_NAME = "policyName";
	public static final String NEXT_REPLICATION_DAY = "nextReplicationDay";
	public static final String NEXT_REPLICATION_TIME = "nextReplicationTime";

    public static final String EXCLUDE_REPLICATED_IMAGES = "excludeReplicatedImages";

    public static final String REMOTE_OFFICE_DETAILS = "remoteOfficeDetails";


    /**
     * Request body key whose text value is read with Boolean.parseBoolean.
     */
    public static final String IS_ON_DEMAND_REPLICATION = "isOnDemandReplication";
    /**
     * Request body key required only when on-demand replication is true.
     */
    public static final String DATA_TRANSFER_RATE = "dataTransferRate";

    public static final String IS_OSD_ENABLED = "isOSDEnabled";
    public static final String DS_STATUS = "dsStatus";
    public static final String DS_PXE_SERVER_STATUS = "dsPXEServerStatus";
    public static final String DS_PXE_MEDIA_PUBLISH_STATUS = "dsPXEMediaPublishStatus";
    public static final String RO_MEDIA_NAME = "roMediaName";

    public static final String IS_RO_PXE_MEDIA_PUBLISH_INITIATED = "isROPXEPublishInitiated";

    //Table Names

    public static final String BRANCH_OFFICE_TABLE_NAME = "BranchOfficeDetails";
    /**
     * Used as the office id column in BranchOfficeDetails and in the relation tables.
     */
    public static final String BRANCH_OFFICE_ID_COLUMN_NAME = "BRANCH_OFFICE_ID";
    public static final String BRANCH_OFFICE_NAME_COLUMN_NAME = "BRANCH_OFFICE_NAME";

    public static final String REPLICATION_POLICY_TABLE_NAME = "ReplicationPolicyDetails";
    /**
     * Shared by ReplicationPolicyDetails and OSDPolicyToBranchOfficeRel to join an office to its
     * policy.
     */
    public static final String REPLICATION_POLICY_ID_COLUMN_NAME = "POLICY_ID";
    public static final String REPLICATION_POLICY_NAME_COLUMN_NAME = "POLICY_NAME";

    public static final String DISTRIBUTION_SERVER_TABLE_NAME = "DisServerDetails";
    public static final String OSD_RO_STATUS_TABLE_NAME = "BranchOfficeStatusForOSD";
    /**
     * Text value read as a boolean; a missing row counts as disabled.
     */
    public static final String OSD_RO_STATUS_COLUMN_NAME = "OSD_ENABLED_STATUS";

    // DS Installation status
    public static final int DS_NOT_INSTALLED = -1;
    public static final int DS_INSTALLATION_FAILED = 0;
    /**
     * The only DS status that lets PXE media be published.
     */
    public static final int DS_INSTALLATION_SUCCESS = 1;
    public static final int DS_UNINSTALLATION_SUCCESS = 2;
    public static final int DS_UNINSTALLATION_FAILED = -2;

    // PXE Server Installation status
    public static final int PXE_SERVER_UNINSTALLATION_FAILED = -3;
    public static final int PXE_SERVER_INSTALLATION_FAILED = -2;
    public static final int PXE_SERVER_NOT_INSTALLED = -1;
    public static final int PXE_SERVER_UNINSTALLED = 0;
    public static final int PXE_SERVER_INSTALLED = 1;
    public static final int PXE_SERVER_RUNNING = 2;
    public static final int PXE_SERVER_STOPPED = 3;
    public static final int PXE_SERVER_BLOCKED = 4;

    /**
     * The PXE statuses that allow publishing; 0, 4 and the negative codes are refused.
     */
    public static final int[] PXE_SERVER_LIVE = {PXE_SERVER_INSTALLED, PXE_SERVER_RUNNING, PXE_SERVER_STOPPED};


}
