package com.me.osd.server.agent;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Gathers what an agent installation on one computer needs (the computer's name and domain from
 * OSDResource, the credential with its decrypted password, the addresses to try, the server's
 * details) and hands it to the installer for the computer, which reads these fields.
 */
public class AgentInstallServiceProvider {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * The installer reads these public fields directly. Each one stays null if its value was not
     * passed in or could not be looked up.
     */
    public HashMap<String, Object> serverDetailsHash = null;
    public Long remoteOfficeID = null;
    public Long resourceID = null;
    public String agentInstallType = null;
    public Long credentialID = null;
    public String domainCredentialUserName = null;
    public String domainCredentialPassword = null;
    // NetBIOS name of the domain the credential belongs to.
    public String credentialDomainName = null;
    public String resourceName = null;
    public String domainName = null;
    public String primaryIPAddress = null;
    public String secondaryIPAddress = null;
    public String fullyQualifiedDomainName = null;

    private AgentInstaller agentInstaller;

    /**
     * userName is the user who asks for the installation (null when the server starts it).
     * Missing details stay null; the installer then reports which one is missing.
     */
    public AgentInstallServiceProvider(Long resourceID, Long credentialID, String userName, String primaryIPAddress, String secondaryIPAddress, String fullyQualifiedDomainName, Long remoteOfficeID, String agentInstallType) {
        this.resourceID = resourceID;
        this.credentialID = credentialID;
        this.primaryIPAddress = primaryIPAddress;
        this.secondaryIPAddress = secondaryIPAddress;
        this.fullyQualifiedDomainName = fullyQualifiedDomainName;
        this.remoteOfficeID = remoteOfficeID;
        this.agentInstallType = agentInstallType;
        // userName is used only in this log line; a server-started request logs "--".
        osdLogger.log(Level.INFO, "Agent {0} for resource {1} requested by {2}", new Object[]{agentInstallType, resourceID, userName == null ? "--" : userName});
        try {
            // A failure anywhere in this block leaves the remaining fields null. The installer is
            // still created below and reports the missing detail.
            serverDetailsHash = OSDUtil.getInstance().getServerDetailsHash();
            DataObject resourceDO = OSDUtil.getInstance().getOSDResourceDO(resourceID);
            if (resourceDO != null && !resourceDO.isEmpty()) {
                resourceName = (String) resourceDO.getFirstValue("OSDResource", "COMPUTER_NAME");
                domainName = (String) resourceDO.getFirstValue("OSDResource", "COMPUTER_DOMAIN_NAME");
            }
            // The credential row is read as [0] user name, [1] encrypted password, [2] key type as
            // a decimal string, [3] domain. It is skipped when there is no credentialID or no user
            // name.
            String[] credentialDetails = credentialID == null ? null : OSDUtil.getInstance().getCredentialDetails(credentialID);
            if (credentialDetails != null && credentialDetails[0] != null) {
                domainCredentialUserName = credentialDetails[0];
                // If decrypt or parseInt throws, the user name stays set while the password and
                // credential domain stay null.
                domainCredentialPassword = ApiFactoryProvider.getCryptoAPI().decrypt(credentialDetails[1], Integer.parseInt(credentialDetails[2]));
                credentialDomainName = credentialDetails[3];
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting agent installation details of resource " + resourceID, e);
        }
        // This must come last, after the fields above are filled, because the installer reads them
        // from this object. It is always the Windows installer.
        agentInstaller = new OSDWindowsAgentInstaller(this);
    }

    public Hashtable<String, Object> copyAgentFiles() {
        return agentInstaller.copyAgentFiles();
    }

    public Hashtable<String, Object> installOrUninstallAgent(int installType, boolean agentInstall) {
        return agentInstaller.installOrUninstallAgent(installType, agentInstall);
    }

    public Hashtable<String, Object> validateAgent(int installType) {
        return agentInstaller.validateAgent(installType);
    }

    public Hashtable<String, Object> installAgent() {
        return agentInstaller.installAgent();
    }

    /**
     * Uses the IDs passed here, not the resourceID and remoteOfficeID fields.
     */
    public Hashtable<String, Object> validateAndInstallAgent(Long remoteOfficeID, Long resourceID) {
        return agentInstaller.validateAndInstallAgent(remoteOfficeID, resourceID);
    }
}
