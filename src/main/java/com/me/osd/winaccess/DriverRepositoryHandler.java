package com.me.osd.winaccess;

import com.me.devicemanagement.framework.server.exception.SyMException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * Folder and file work on the network shares of the repositories. Whether a share can be reached
 * with the credential is asked of OSDWinAccessProvider; the work itself is done on the folder the
 * share stands for on this machine (\\host\share\dir is <osd.shares.root>/host/share/dir). A
 * failure raises a SyMException carrying the Windows error code.
 */
public class DriverRepositoryHandler {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static DriverRepositoryHandler driverRepositoryHandler = null;

    // Windows error codes.
    private static final int ERROR_FILE_NOT_FOUND = 2;
    private static final int ERROR_PATH_NOT_FOUND = 3;
    private static final int ERROR_ACCESS_DENIED = 5;
    private static final int ERROR_WRITE_FAULT = 29;
    private static final int ERROR_NOT_CONNECTED = 2250;

    // Share paths (lower case) with an open network connection.
    private final Set<String> openConnections = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized DriverRepositoryHandler getInstance() {
        if (driverRepositoryHandler == null) {
            driverRepositoryHandler = new DriverRepositoryHandler();
        }
        return driverRepositoryHandler;
    }

    /** Free bytes of the volume that holds the share folder. */
    public long GetShareFolderFreeSpace(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain) throws SyMException {
        checkShareAccess(sharePath, computerName, domainName, userName, password, isADDomain, false);
        // The share check runs first, so an unreachable share raises its Windows error code.
        // File.getUsableSpace gives 0 rather than an error for a folder that is not there.
        return toLocalFile(sharePath).getUsableSpace();
    }

    /**
     * Creates the test item (a folder when isFolder, else a file) in the share folder and removes
     * it again; returns OSDWinAccessProvider.SHARE_FULL_CONTROL when that worked.
     */
    public int CheckWriteAccessOnShareFolder(String sharePath, String computerName, String domainName, String userName, String password, Boolean isADDomain, String testItemName, Boolean isFolder) throws SyMException {
        checkShareAccess(sharePath, computerName, domainName, userName, password, isADDomain, false);
        File testItem = new File(toLocalFile(sharePath), testItemName);
        boolean created;
        try {
            // Both mkdir and createNewFile give false when the item already exists, so a test item
            // left over from an earlier check makes this one report access denied.
            created = Boolean.TRUE.equals(isFolder) ? testItem.mkdir() : testItem.createNewFile();
        } catch (IOException e) {
            created = false;
        }
        if (!created) {
            osdLogger.log(Level.INFO, "No write access on share {0}", sharePath);
            throw new SyMException(ERROR_ACCESS_DENIED, "Access is denied.", sharePath);
        }
        // The test item is removed the way the module removes files and folders from shares.
        String testItemPath = sharePath + "\\" + testItemName;
        try {
            if (Boolean.TRUE.equals(isFolder)) {
                OSDWinAccessProvider.getInstance().DeleteFolderFromRemote(Boolean.TRUE.equals(isADDomain), computerName, userName, domainName, password, testItemPath);
            } else {
                OSDWinAccessProvider.getInstance().DeleteFileFromRemote(Boolean.TRUE.equals(isADDomain), computerName, userName, domainName, password, testItemPath);
            }
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Cannot remove the write test item " + testItemPath, e);
        }
        return OSDWinAccessProvider.SHARE_FULL_CONTROL;
    }

    /** Creates the folder in the share folder unless it is there already. */
    public void CreateFolderOnShare(String sharePath, String computerName, String domainName, String userName, String password, Boolean isADDomain, String folderName) throws SyMException {
        checkShareAccess(sharePath, computerName, domainName, userName, password, isADDomain, false);
        File folder = new File(toLocalFile(sharePath), folderName);
        // An existing folder is no error. mkdirs also creates missing parent folders, and it fails
        // when a file already has that name.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new SyMException(ERROR_ACCESS_DENIED, "Access is denied.", sharePath + "\\" + folderName);
        }
    }

    /** Closes the connection opened to the share: 0, or ERROR_NOT_CONNECTED when none was open. */
    public int CloseNetworkConnection(String sharePath) {
        // Paths are kept lower-cased, so a close matches an open written in another case. A second
        // close, or a close without an open, gives ERROR_NOT_CONNECTED.
        return openConnections.remove(sharePath.toLowerCase()) ? 0 : ERROR_NOT_CONNECTED;
    }

    /** Total bytes of the files in the folder and its subfolders. */
    public Long GetShareFolderSize(String folderPath, String computerName, String domainName, String userName, String password, Boolean isADDomain) throws SyMException {
        checkShareAccess(folderPath, computerName, domainName, userName, password, isADDomain, false);
        File folder = toLocalFile(folderPath);
        // Checked here so that a missing folder, or a file in its place, raises path-not-found
        // rather than the IllegalArgumentException of FileUtils.sizeOfDirectory.
        if (!folder.isDirectory()) {
            throw new SyMException(ERROR_PATH_NOT_FOUND, "The system cannot find the path specified.", folderPath);
        }
        return FileUtils.sizeOfDirectory(folder);
    }

    /**
     * Moves the contents of the source folder into the destination folder (created when missing,
     * merged when present), each share accessed with its own credential; the source folder is
     * removed afterwards.
     */
    public void MoveDirectory(String sourcePath, String sourceComputerName, String sourceDomainName, String sourceUserName, String sourcePassword, Boolean sourceIsADDomain,
            String destinationPath, String destinationComputerName, String destinationDomainName, String destinationUserName, String destinationPassword, Boolean destinationIsADDomain) throws SyMException {
        // The source share is checked with its own credential before anything is touched. The
        // destination is checked further down with the destination credential.
        checkShareAccess(sourcePath, sourceComputerName, sourceDomainName, sourceUserName, sourcePassword, sourceIsADDomain, false);
        File source = toLocalFile(sourcePath);
        File destination = toLocalFile(destinationPath);
        if (!source.isDirectory()) {
            throw new SyMException(ERROR_PATH_NOT_FOUND, "The system cannot find the path specified.", sourcePath);
        }
        if (!destination.isDirectory() && !destination.mkdirs()) {
            throw new SyMException(ERROR_ACCESS_DENIED, "Access is denied.", destinationPath);
        }
        checkShareAccess(destinationPath, destinationComputerName, destinationDomainName, destinationUserName, destinationPassword, destinationIsADDomain, false);
        try {
            // copyDirectory merges into an existing destination and overwrites files of the same
            // name. The source is deleted only after the whole copy succeeded. If the delete
            // fails, the destination already holds the full copy, the source may be partly left,
            // and the failure is raised as ERROR_WRITE_FAULT.
            FileUtils.copyDirectory(source, destination);
            FileUtils.deleteDirectory(source);
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Exception while moving " + sourcePath + " to " + destinationPath, e);
            throw new SyMException(ERROR_WRITE_FAULT, e);
        }
        osdLogger.log(Level.INFO, "Moved {0} to {1}", new Object[]{sourcePath, destinationPath});
    }

    /** Opens a connection to the share with the credential: 0, or the Windows error code. */
    public int OpenNetworkConnection(String sharePath, String computerName, String domainName, String userName, String password, boolean isADDomain) {
        try {
            checkShareAccess(sharePath, computerName, domainName, userName, password, isADDomain, false);
            // Only a passed check records the connection. Because it is a set, repeated opens keep
            // one entry, and one close removes it.
            openConnections.add(sharePath.toLowerCase());
            return 0;
        } catch (SyMException e) {
            osdLogger.log(Level.INFO, "Cannot connect to share {0} : {1}", new Object[]{sharePath, e.getMessage()});
            // The caller gets the SyMException's Windows error code, so 0 means success and
            // nothing else does.
            return e.getErrorCode();
        }
    }

    /** Size in bytes of the file on the share. */
    public Long getShareFileSize(String filePath, String computerName, String domainName, String userName, String password, boolean isADDomain) throws SyMException {
        checkShareAccess(filePath, computerName, domainName, userName, password, isADDomain, true);
        File file = toLocalFile(filePath);
        // A folder with that name also counts as file not found.
        if (!file.isFile()) {
            throw new SyMException(ERROR_FILE_NOT_FOUND, "The system cannot find the file specified.", filePath);
        }
        return file.length();
    }

    /**
     * Asks OSDWinAccessProvider whether the share path can be reached, as the other share checks
     * do: user "domain\\user" for an AD domain, "computer\\user" otherwise, none without a user.
     */
    private void checkShareAccess(String path, String computerName, String domainName, String userName, String password, Boolean isADDomain, boolean isFile) throws SyMException {
        String userNameWithDomain = null;
        if (userName != null) {
            // A null isADDomain counts as not an AD domain, so the computer name is used, e.g.
            // "PC01\\admin".
            userNameWithDomain = (Boolean.TRUE.equals(isADDomain) ? domainName : computerName) + "\\" + userName;
        }
        int accessStatus = OSDWinAccessProvider.getInstance().nativeIsShareAccessible(null, userNameWithDomain, password, path, userName != null, isFile);
        if (accessStatus == OSDWinAccessProvider.SHARE_FULL_CONTROL) {
            return;
        }
        if (accessStatus == OSDWinAccessProvider.SHARE_ACCESS_DENIED) {
            throw new SyMException(ERROR_ACCESS_DENIED, "Access is denied.", path);
        }
        if (accessStatus == OSDWinAccessProvider.SHARE_FILE_NOTEXIST) {
            throw isFile ? new SyMException(ERROR_FILE_NOT_FOUND, "The system cannot find the file specified.", path)
                    : new SyMException(ERROR_PATH_NOT_FOUND, "The system cannot find the path specified.", path);
        }
        // Any other status is passed on as the error code itself.
        throw new SyMException(accessStatus, "The share cannot be reached.", path);
    }

    // A UNC path \\host\share\dir is the folder <osd.shares.root>/host/share/dir on this machine.
    private File toLocalFile(String path) {
        // Only paths starting with two backslashes are mapped. With the root /srv/shares,
        // \\host\share\dir becomes /srv/shares/host/share/dir. Any other path is used as it
        // stands.
        if (path.startsWith("\\\\")) {
            // The property is read on every call, so a changed osd.shares.root applies at once.
            String sharesRoot = System.getProperty("osd.shares.root", System.getProperty("server.home") + File.separator + "shares");
            return new File(sharesRoot, path.substring(2).replace('\\', File.separatorChar));
        }
        return new File(path);
    }
}
