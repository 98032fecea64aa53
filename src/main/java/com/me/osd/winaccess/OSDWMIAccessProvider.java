package com.me.osd.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * WMI queries on a remote Windows computer. The computer is reached through the same shares as
 * OSDWinAccessProvider: its drives are the administrative shares \\host\C$, \\host\D$, ..., that is
 * the folders <osd.shares.root>/host/C$, ... on this machine.
 */
public class OSDWMIAccessProvider {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDWMIAccessProvider osdWMIAccessProvider = null;

    // Error codes as Windows reports them: RPC server unavailable, file not found.
    private static final int RPC_SERVER_UNAVAILABLE = 1722;
    private static final int FILE_NOT_FOUND = 2;

    public static synchronized OSDWMIAccessProvider getInstance() {
        if (osdWMIAccessProvider == null) {
            osdWMIAccessProvider = new OSDWMIAccessProvider();
        }
        return osdWMIAccessProvider;
    }

    /**
     * The WindowsDirectory of the computer's operating system (key "WindowsDirectory", e.g.
     * "C:\Windows"): the folder of one of its drives that holds System32. A computer that cannot
     * be reached, or has no such folder, raises a SyMException with the Windows error code.
     */
    public Hashtable getWindowsDirectory(boolean isADDomain, String resourceNameOrIP, String domainName, String userName, String password) throws Exception {
        osdLogger.log(Level.INFO, "Getting Windows directory of {0} (AD domain : {1})", new Object[]{resourceNameOrIP, isADDomain});
        // Checked first, so an unreachable computer reports 1722 and not file not found.
        if (!OSDWinAccessProvider.getInstance().isComputerReachable(resourceNameOrIP, domainName, userName, password)) {
            throw new SyMException(RPC_SERVER_UNAVAILABLE, "The RPC server is unavailable.", resourceNameOrIP);
        }
        String sharesRoot = System.getProperty("osd.shares.root", System.getProperty("server.home") + File.separator + "shares");
        // Only folders named by one letter and "$" count as drives, e.g. C$. listFiles gives null
        // when the computer has no folder, which ends in FILE_NOT_FOUND.
        File[] drives = new File(sharesRoot, resourceNameOrIP).listFiles(file -> file.isDirectory() && file.getName().matches("[A-Za-z]\\$"));
        if (drives != null) {
            // Sorting makes the result repeatable: drives are searched in name order, so C$ comes
            // before D$. Within a drive, the first top-level folder in name order that holds
            // System32 wins.
            Arrays.sort(drives);
            for (File drive : drives) {
                File[] folders = drive.listFiles(File::isDirectory);
                if (folders == null) {
                    continue;
                }
                Arrays.sort(folders);
                for (File folder : folders) {
                    // System32 matches in any case but must be a folder. Only the top level of
                    // each drive is searched.
                    String[] system32 = folder.list((dir, name) -> name.equalsIgnoreCase("System32") && new File(dir, name).isDirectory());
                    if (system32 != null && system32.length > 0) {
                        Hashtable<String, String> directoryHash = new Hashtable<String, String>();
                        // Drive "c$" and folder "Windows" give "C:\Windows".
                        directoryHash.put("WindowsDirectory", drive.getName().substring(0, 1).toUpperCase() + ":\\" + folder.getName());
                        return directoryHash;
                    }
                }
            }
        }
        throw new SyMException(FILE_NOT_FOUND, "The system cannot find the file specified.", resourceNameOrIP);
    }
}
