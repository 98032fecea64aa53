/*
 * Queues immediate OSD tasks on one daemon worker thread shared by every instance, so tasks run
 * one at a time in queue order while the caller returns without waiting. The worker parses
 * operationType and dispatches on it; only agent installation is handled, and other types are
 * logged and dropped. For installation, all listed resources are loaded in one query. Each one is
 * then either handed to its remote office or gets the agent files copied and installed from here.
 * A failure on one resource is logged and the loop moves on.
 */
package com.me.osd.server.taskengine;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.osd.common.core.ResourceUtil;
import com.me.osd.server.agent.AgentInstallServiceProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs immediate OSD tasks one after the other on a worker thread. Operation type 11 installs the
 * OSD agent on the listed OSD resources ("devices") with the given credential.
 */
public class OSDTaskExecutor {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static final int AGENT_INSTALLATION = 11;

    /**
     * Being a daemon, the worker does not keep the JVM alive, so tasks still queued when it exits
     * are not run.
     */
    private static final ExecutorService TASK_EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread taskThread = new Thread(runnable, "OSDTaskExecutor");
        taskThread.setDaemon(true);
        return taskThread;
    });

    public OSDTaskExecutor() {
    }

    /**
     * Queues the task described by the properties (operationType and its own keys) and returns at
     * once.
     */
    public void executeNow(Properties taskProperties) {
        // The copy is shallow: later changes to the caller's Properties don't reach the queued
        // task, but objects inside it, such as the devices list, are shared.
        final Properties properties = (Properties) taskProperties.clone();
        TASK_EXECUTOR.submit(() -> execute(properties));
        osdLogger.log(Level.INFO, "Immediate task of operation type {0} queued from {1}", new Object[]{properties.get("operationType"), properties.get("calledFrom")});
    }

    private void execute(Properties taskProperties) {
        try {
            // A missing or non-numeric operationType throws here; the catch below logs it and the
            // task is dropped.
            int operationType = Integer.parseInt(taskProperties.get("operationType").toString());
            switch (operationType) {
                case AGENT_INSTALLATION:
                    installAgents(taskProperties);
                    break;
                default:
                    osdLogger.log(Level.WARNING, "Unknown operation type {0} for immediate task", operationType);
                    break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in executing immediate task : ", e);
        }
    }

    /**
     * Each device of the local office gets the agent copied and installed from this server; a
     * device of a remote office is handed to that office's distribution server.
     */
    private void installAgents(Properties taskProperties) throws Exception {
        List<Long> resourceIDs = new ArrayList<>();
        // devices must be a List whose entries read as whole numbers; one bad entry aborts the
        // whole task before any install starts.
        for (Object device : (List<?>) taskProperties.get("devices")) {
            resourceIDs.add(Long.valueOf(device.toString()));
        }
        // Returning before credentialID is read means an empty device list needs no credential.
        if (resourceIDs.isEmpty()) {
            return;
        }
        String userName = (String) taskProperties.get("userName");
        Long credentialID = Long.valueOf(taskProperties.get("credentialID").toString());
        // One IN query for all IDs; each resource's rows, including its branch office relation,
        // are then picked from this single result.
        DataObject resourceDO = ResourceUtil.getInstance().getResourceDO(new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
        for (Long resourceID : resourceIDs) {
            try {
                // With no result at all, every resource is skipped with its own warning.
                Row resourceRow = resourceDO == null ? null : resourceDO.getRow("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                if (resourceRow == null) {
                    osdLogger.log(Level.WARNING, "Agent installation skipped, no OSD resource with ID {0}", resourceID);
                    continue;
                }
                Row roRow = resourceDO.getRow("OSDResourceBranchOfficeRel", new Criteria(Column.getColumn("OSDResourceBranchOfficeRel", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
                // A resource without a relation row is treated as local.
                Long remoteOfficeID = roRow == null ? OSDConstants.LOCAL_OFFICE : Long.valueOf(roRow.get("BRANCH_OFFICE_ID").toString());
                Object ipAddress = resourceRow.get("IP_ADDRESS");
                // "--" stands for no address and is passed on as null.
                String primaryIP = (ipAddress == null || "--".equals(ipAddress.toString())) ? null : ipAddress.toString();
                // Office IDs above LOCAL_OFFICE are remote; that office does the install, so
                // nothing more is done here for this resource.
                if (remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
                    OSDRemoteOfficeUtil.getInstance().installAgent(String.valueOf(resourceRow.get("COMPUTER_NAME")), String.valueOf(resourceRow.get("COMPUTER_DOMAIN_NAME")), primaryIP, null, null, credentialID, remoteOfficeID, "remoteOffice");
                    osdLogger.log(Level.INFO, "Agent installation for resource {0} handed to remote office {1}", new Object[]{resourceID, remoteOfficeID});
                    continue;
                }
                AgentInstallServiceProvider agentInstaller = new AgentInstallServiceProvider(resourceID, credentialID, userName, primaryIP, null, null, remoteOfficeID, "automatic");
                Hashtable<String, Object> copyResult = agentInstaller.copyAgentFiles();
                // Install runs only after a successful copy. The status is read as text, so
                // Boolean true or "true" counts, and anything else, including a missing result, is
                // a failure.
                if (copyResult == null || !Boolean.parseBoolean(String.valueOf(copyResult.get("OSD_AGENT_COPY_STATUS")))) {
                    osdLogger.log(Level.WARNING, "Agent copy failed for resource {0} : {1}", new Object[]{resourceID, copyResult == null ? null : copyResult.get("OSD_AGENT_COPY_REMARKS")});
                    continue;
                }
                Hashtable<String, Object> installResult = agentInstaller.validateAndInstallAgent(remoteOfficeID, resourceID);
                boolean installed = installResult != null && Boolean.parseBoolean(String.valueOf(installResult.get("OSD_AGENT_INSTALL_STATUS")));
                // A failed install is only logged; there is no retry.
                osdLogger.log(installed ? Level.INFO : Level.WARNING, "Agent installation for resource {0} by {1} : {2}", new Object[]{resourceID, userName, installResult == null ? null : installResult.get("OSD_AGENT_INSTALL_REMARKS")});
            } catch (Exception e) {
                // Caught per resource, so one failure doesn't stop installs on the rest.
                osdLogger.log(Level.WARNING, "Exception in installing agent on resource " + resourceID + " : ", e);
            }
        }
    }
}
