/*
 * Names the keys under which the OSD tracker publishes its per-module JSON counts in the
 * properties it returns.
 */
package com.me.osd.server.metracker;

import com.me.devicemanagement.onpremise.server.metrack.MEDMTracker;

public interface MEOSDTracker extends MEDMTracker {

    String AGENT_INSTALLATION_COUNT = "AGENT_INSTALLATION_COUNT";

    String IMAGES_COUNT = "IMAGES_COUNT";

    String TEMPLATES_COUNT = "TEMPLATES_COUNT";

    String DEPLOYMENT_COUNT = "DEPLOYMENT_COUNT";

    String WOL_DEPLOYMENT_TASK_COUNT = "WOL_DEPLOYMENT_TASK_COUNT";

    String WINPE_MEDIA_COUNT = "WINPE_MEDIA_COUNT";

    String DRIVER_REPOSITORY_COUNT = "DRIVER_REPOSITORY_COUNT";

    /**
     * The string values of these two keys differ from the constant names, so readers of the
     * tracker output must look up RO_Details and USMT_COUNT.
     */
    String REMOTE_OFFICE_DATA_COUNT = "RO_Details";

    String USMT_DATA_COUNT = "USMT_COUNT";
}
