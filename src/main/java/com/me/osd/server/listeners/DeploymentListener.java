/*
 * Contract for handing a deployment status, packed in a Properties object, to a listener.
 */
package com.me.osd.server.listeners;

import java.util.Properties;

public interface DeploymentListener {

    int DEPLOYMENT_STATUS_UPDATE = 0;

    void processDeploymentStatus(Properties deploymentProperties) throws Exception;
}
