/*
 * Contract through which status updates for the OSD areas reach a listener, one Properties object
 * per call. The areas are agent installation, imaging, templates, deployments, deployment tasks,
 * WinPE media, driver repositories, remote offices, shared repositories and USMT.
 */
package com.me.osd.server.listeners;

import java.util.Properties;

public interface OSDMETrackListener {
    /**
     * Update type codes run from 1 to 11, and the same numbers appear as literal MODULE_ID values
     * in the queries of MEOSDTrackerCommonImpl. DEPLOYMENT_STATUS_UPDATE is 4 here but 0 in
     * DeploymentListener, so the two constants are not interchangeable.
     */
    int AGENT_INSTALLATION_STATUS_UPDATE = 1;
    int IMAGING_STATUS_UPDATE = 2;
    int TEMPLATE_STATUS_UPDATE = 3;
    int DEPLOYMENT_STATUS_UPDATE = 4;
    int DEPLOYMENT_TASK_UPDATE = 5;
    int WINPE_MEDIA_UPDATE = 6;
    int DRIVER_REPOSITORY_UPDATE = 7;
    int REMOTE_OFFICE_UPDATE = 8;
    int REMOTE_OFFICE_DRIVER_UPDATE = 9;
    int SHARE_REPOSITORY_UPDATE = 10;
    int USMT_STATUS_UPDATE = 11;


    void processAgentInstallationStatus(Properties agentInstallationProperties) throws Exception;

    void processImagingStatus(Properties imagingProperties) throws Exception;

    void processTemplateStatus(Properties templateProperties) throws Exception;

    void processDeploymentStatus(Properties deploymentProperties) throws Exception;

    void processDeploymentTaskStatus(Properties deploymentTaskProperties) throws Exception;

    void processWinPEMEdiaStatus(Properties mediaProperties) throws Exception;

    void processDriverRepositoryStatus(Properties driverProperties) throws Exception;

    void processRemoteOfficeStatus(Properties roProperties) throws Exception;

    void processRemoteOfficeDriverReplStatus(Properties roDriverProperties) throws Exception;

    void processRemoteOfficePackageStatus(Properties roPackageProperties) throws Exception;

    void processShareRepositoryStatus(Properties sharedRepoProperties) throws Exception;

    void processUsmtStatus(Properties usmtProperties) throws Exception;

}
