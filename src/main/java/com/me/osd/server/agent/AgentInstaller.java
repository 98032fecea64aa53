package com.me.osd.server.agent;

import java.util.Hashtable;

/**
 * An agent installer for one target computer (OSDWindowsAgentInstaller for Windows computers). It
 * takes its attributes from the AgentInstallServiceProvider that created it, and each operation
 * returns a Hashtable of status, code and remarks instead of throwing.
 */
public interface AgentInstaller {

    Hashtable<String, Object> installAgent();

    Hashtable<String, Object> validateAgent(int installType);

    Hashtable<String, Object> copyAgentFiles();

    Hashtable<String, Object> installOrUninstallAgent(int installType, boolean agentInstall);

    /**
     * Returns a raw Hashtable, unlike the other operations.
     */
    Hashtable unInstallAgent();

    String getServerAgentVersion();

    String checkAgentInstallCode(int installCode);

    /**
     * remoteOfficeID is a primitive long, so a caller passing a null Long gets a
     * NullPointerException on unboxing.
     */
    Hashtable<String, Object> validateAndInstallAgent(long remoteOfficeID, Long resourceID);
}
