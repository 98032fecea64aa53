/*
 * Writes status lines and uploaded agent log text into rotating per-ID log files, and deletes log
 * folders whose record is gone. The public log methods build one line each through writeLogLine.
 * processLogFileData decodes queued agent data. Both choose a folder with getLogFolder and a file
 * name with getLogFilePrefix, and both end in appendToLog, which rotates and appends while holding
 * the singleton's lock. cleanupOSDeployerLogs walks each type's parent folder and looks up each
 * numeric folder name in its table through the persistence layer. It removes folders with no
 * matching row and records each one through addLogDeletionEntry, which also writes through
 * appendToLog into the osDeployer root.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.me.devicemanagement.framework.server.queue.DCQueueData;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;

/**
 * The module's own log folders under server.home/logs/osDeployer:
 * <ul>
 * <li>imagingLogs/&lt;imageID&gt;/imaging&lt;n&gt;.log</li>
 * <li>deploymentLogs/&lt;deploymentID&gt;/deployment&lt;n&gt;.log and
 * deploymentLogs/&lt;deploymentID&gt;/postDeploymentLogs/osdPatcher&lt;n&gt;.log</li>
 * <li>agentLogs/&lt;resourceID&gt;/agent&lt;n&gt;.log (image creator validate, copy, install)</li>
 * <li>usmtBackupLogs/&lt;backupID&gt;/usmtBackup&lt;n&gt;.log and
 * usmtRestoreLogs/&lt;restoreID&gt;/usmtRestore&lt;n&gt;.log</li>
 * <li>logDeletion&lt;n&gt;.log, one line per deleted log folder</li>
 * </ul>
 * The server writes its own status lines into these files and appends the log text the agents
 * upload. File 0 is the current one; once it passes MAX_LOG_FILE_SIZE it becomes file 1, file 1
 * becomes file 2 and so on, keeping MAX_LOG_FILES files.
 */
public class OSDLogUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDLogUtil osdLogUtil = null;

    /**
     * 1000 * 1024 = 1,024,000 bytes, the size at which the current file is rotated.
     */
    private static final long MAX_LOG_FILE_SIZE = 1000L * 1024L;

    /**
     * Files are numbered 0 to 9. When a rotation happens, the file numbered MAX_LOG_FILES - 1 is
     * the one discarded.
     */
    private static final int MAX_LOG_FILES = 10;

    // Log types, as passed to addLogDeletionEntry and in the LOG_TYPE of an uploaded client log.
    private static final int IMAGING_LOG = 1;
    private static final int DEPLOYMENT_LOG = 2;
    private static final int POST_DEPLOYMENT_LOG = 3;
    private static final int AGENT_LOG = 4;
    private static final int USMT_BACKUP_LOG = 5;
    private static final int USMT_RESTORE_LOG = 6;

    /**
     * Lazily created singleton. appendToLog synchronizes on this one instance, so its
     * rotate-then-append steps are only serialized for writers that go through getInstance.
     */
    public static synchronized OSDLogUtil getInstance() {
        if (osdLogUtil == null) {
            osdLogUtil = new OSDLogUtil();
        }
        return osdLogUtil;
    }

    public boolean isFileAvailableEx(File file) {
        return file != null && file.exists();
    }

    /**
     * Deletes the folder with everything in it. Returns true when the folder is still there
     * afterwards, i.e. when the deletion failed.
     */
    public boolean deleteDirectory(File directory) {
        // deleteQuietly swallows failures, so the only sign that the deletion failed is the exists
        // check that follows it.
        FileUtils.deleteQuietly(directory);
        return directory.exists();
    }

    /** Number of log files directly inside the folder (sub folders are not counted). */
    public Object getLogFilesCount(File logDirectory) {
        // Keeps only regular files whose names end in ".log". listFiles returns null when the path
        // is not a readable folder, and that case counts as 0.
        File[] logFiles = logDirectory.listFiles((dir, name) -> name.endsWith(".log") && new File(dir, name).isFile());
        return Integer.valueOf(logFiles == null ? 0 : logFiles.length);
    }

    public boolean isImagingLogAvailable(Long imageID) {
        // Only file 0 is checked. A rotation recreates file 0 in the same appendToLog call by
        // appending to it, so file 0 exists once any write has succeeded.
        return isFileAvailableEx(new File(getLogFolder(IMAGING_LOG, imageID), "imaging0.log"));
    }

    /** The whole text of the file, or an empty string when it is not there. */
    public String getStringFromFileWritten(String filePath) {
        try {
            File file = new File(filePath);
            // isFile is false for a missing path and for a folder, and both cases fall through to
            // the empty string.
            if (file.isFile()) {
                return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Caught exception while reading the file " + filePath + " : ", e);
        }
        return "";
    }

    public void logImageCreation(Long imageID, String imageName, String computerName, long time, String status, String remarks) {
        writeLogLine(IMAGING_LOG, imageID, time, "Image creation of " + imageName + " on " + computerName, status, remarks);
    }

    public void logImageDeployment(Long deploymentID, String macAddress, long time, String status, String remarks) {
        writeLogLine(DEPLOYMENT_LOG, deploymentID, time, "Deployment to " + macAddress, status, remarks);
    }

    public void logUsmtBackup(Long usmtBackupID, String backupName, String computerName, long time, String status, Object remarks) {
        writeLogLine(USMT_BACKUP_LOG, usmtBackupID, time, "User profile backup " + backupName + " of " + computerName, status, remarks);
    }

    public void logUsmtRestore(Long usmtRestoreID, String macAddress, long time, String status, Object remarks) {
        writeLogLine(USMT_RESTORE_LOG, usmtRestoreID, time, "User profile restore to " + macAddress, status, remarks);
    }

    public void logValidateAgent(Long resourceID, String resourceName, String domainName, String userName, String validatedBy, long time, String status, String remarks) {
        // getTarget builds the text after the operation, for example "PC1 (DOM) as admin by tech",
        // where each of the last two parts is left out when its value is null.
        writeLogLine(AGENT_LOG, resourceID, time, "Validate image creator on " + getTarget(resourceName, domainName, userName, validatedBy), status, remarks);
    }

    public void logCopyAgent(Long resourceID, String resourceName, String domainName, String userName, String copiedBy, long time, String status, String remarks) {
        writeLogLine(AGENT_LOG, resourceID, time, "Copy image creator to " + getTarget(resourceName, domainName, userName, copiedBy), status, remarks);
    }

    public void logInstallOrUninstallAgent(boolean isInstall, Long resourceID, String resourceName, String domainName, String userName, String installedBy,
            long time, String status, String remarks) {
        writeLogLine(AGENT_LOG, resourceID, time, (isInstall ? "Install image creator on " : "Uninstall image creator from ")
                + getTarget(resourceName, domainName, userName, installedBy), status, remarks);
    }

    /**
     * Records a deleted log folder: its log type (1 imaging, 2 deployment, 3 post deployment,
     * 4 image creator, 5 user profile backup, 6 user profile restore), the image/deployment/...
     * ID, the time span of the deleted files (0 when not known) and the size of the folder.
     */
    public void addLogDeletionEntry(int logType, Long referenceID, long oldestLogTime, long latestLogTime, Long logFolderSize) {
        // The entry goes into logDeletion<n>.log in the osDeployer root, so it is rotated the same
        // way as the per-ID logs.
        StringBuilder entry = new StringBuilder().append(formatTime(System.currentTimeMillis())).append(" Deleted logs - type: ").append(logType)
                .append(", ID: ").append(referenceID).append(", size: ").append(logFolderSize).append(" bytes");
        // getTimeSpan returns 0 for both ends when the folder held no files, so in that case the
        // from/to part is left out.
        if (oldestLogTime > 0L || latestLogTime > 0L) {
            entry.append(", from: ").append(formatTime(oldestLogTime)).append(", to: ").append(formatTime(latestLogTime));
        }
        appendToLog(getOsdLogsDir(), "logDeletion", entry.append(System.lineSeparator()).toString());
    }

    /**
     * Deletes the log folders whose image, deployment, computer or user profile backup/restore no
     * longer exists in the data base, and records each deletion.
     */
    public void cleanupOSDeployerLogs() {
        osdLogger.log(Level.INFO, "OS deployment log clean up started");
        // Post deployment logs have no pass of their own because they live under
        // deploymentLogs/<id>/postDeploymentLogs and are removed together with their deployment
        // folder.
        cleanupLogFolders(IMAGING_LOG, "ImageDetails", "IMAGE_ID");
        cleanupLogFolders(DEPLOYMENT_LOG, "DeploymentDetails", "DEPLOYMENT_ID");
        cleanupLogFolders(AGENT_LOG, "OSDResource", "OSD_RESOURCE_ID");
        cleanupLogFolders(USMT_BACKUP_LOG, "USMTBackupDetails", "USMT_BACKUP_ID");
        cleanupLogFolders(USMT_RESTORE_LOG, "USMTRestoreDetails", "USMT_RESTORE_ID");
        osdLogger.log(Level.INFO, "OS deployment log clean up completed");
    }

    /**
     * Appends a log uploaded by an agent. The queue data is the JSON text (or the parsed
     * Hashtable) with LOG_TYPE (1 imaging, 2 deployment, 3 post deployment), IMAGE_ID for an
     * imaging log or DEPLOYMENT_ID for the others, and LOG_DATA, the log text.
     */
    public void processLogFileData(DCQueueData queueData) {
        try {
            Map logDetails;
            // Queued data may arrive already parsed as a Map. Anything else is parsed from its
            // text form.
            if (queueData.queueData instanceof Map) {
                logDetails = (Map) queueData.queueData;
            } else {
                logDetails = JSONParser.getInstance().parseJson(queueData.queueData.toString(), new Hashtable<String, Object>());
            }
            // A missing LOG_TYPE throws NullPointerException here, and a non-numeric one throws
            // NumberFormatException. Both are handled by the outer catch, which logs a warning and
            // drops the upload.
            int logType = Integer.parseInt(logDetails.get("LOG_TYPE").toString());
            Object logData = logDetails.get("LOG_DATA");
            // Type 1 reads IMAGE_ID. Every other type reads DEPLOYMENT_ID, because post deployment
            // logs are kept under their deployment's folder.
            Object referenceID = logDetails.get(logType == IMAGING_LOG ? "IMAGE_ID" : "DEPLOYMENT_ID");
            // Types 4 to 6 are written only by the server itself, so an upload carrying them is
            // rejected along with any upload missing its ID or text.
            if ((logType != IMAGING_LOG && logType != DEPLOYMENT_LOG && logType != POST_DEPLOYMENT_LOG) || referenceID == null || logData == null) {
                osdLogger.log(Level.WARNING, "Client log {0} has no valid LOG_TYPE, ID or LOG_DATA; ignored", queueData.fileName);
                return;
            }
            String text = logData.toString();
            // Ending the chunk with a line break keeps the next appended chunk or status line from
            // starting mid-line.
            if (!text.endsWith("\n")) {
                text = text + System.lineSeparator();
            }
            // A non-numeric ID makes Long.valueOf throw, and the outer catch logs the upload and
            // skips it.
            appendToLog(getLogFolder(logType, Long.valueOf(referenceID.toString())), getLogFilePrefix(logType), text);
            osdLogger.log(Level.INFO, "Client log {0} added to the log folder of {1}", new Object[]{queueData.fileName, referenceID});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception while processing the client log " + queueData.fileName + " : ", e);
        }
    }

    private void cleanupLogFolders(int logType, String tableName, String idColumn) {
        // Passing null gives the type's parent folder. listFiles returns null when that folder
        // does not exist yet, and the method then has nothing to clean.
        File[] logFolders = getLogFolder(logType, null).listFiles(File::isDirectory);
        if (logFolders == null) {
            return;
        }
        for (File logFolder : logFolders) {
            try {
                // Only folders named by a number are treated as per-ID folders. Any other folder
                // name throws NumberFormatException and is skipped by the catch below.
                Long referenceID = Long.valueOf(logFolder.getName());
                Criteria criteria = new Criteria(Column.getColumn(tableName, idColumn), referenceID, 0);
                if (OSDUtil.getInstance().getPersistence().get(tableName, criteria).isEmpty()) {
                    // The time span and the size are measured before the deletion, because nothing
                    // is left to measure afterwards.
                    long[] timeSpan = getTimeSpan(logFolder);
                    Long logFolderSize = FileUtils.sizeOfDirectory(logFolder);
                    // deleteDirectory returns true when the folder is still there. A deletion
                    // entry is written only when the folder is actually gone.
                    if (deleteDirectory(logFolder)) {
                        osdLogger.log(Level.INFO, "Log folder {0} could not be deleted", logFolder);
                    } else {
                        addLogDeletionEntry(logType, referenceID, timeSpan[0], timeSpan[1], logFolderSize);
                        osdLogger.log(Level.INFO, "Deleted the log folder {0}, its {1} no longer exists", new Object[]{logFolder, tableName});
                    }
                }
            } catch (NumberFormatException e) {
                osdLogger.log(Level.INFO, "Skipping {0}, not a log folder of an ID", logFolder);
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Caught exception while cleaning up the log folder " + logFolder + " : ", e);
            }
        }
    }

    // Oldest and latest modification time of the files in the folder.
    private long[] getTimeSpan(File logFolder) {
        // 0 marks "not seen yet" for the oldest time. For example, files modified at 500 and then
        // 200 give {500, 500} and then {200, 500}. A folder with no files keeps {0, 0}.
        long[] timeSpan = {0L, 0L};
        // The recursive listing also includes files in sub folders such as postDeploymentLogs.
        for (File logFile : FileUtils.listFiles(logFolder, null, true)) {
            long modified = logFile.lastModified();
            timeSpan[0] = (timeSpan[0] == 0L) ? modified : Math.min(timeSpan[0], modified);
            timeSpan[1] = Math.max(timeSpan[1], modified);
        }
        return timeSpan;
    }

    private void writeLogLine(int logType, Long referenceID, long time, String operation, String status, Object remarks) {
        // The line has the form "<time> <operation> - <status>", with " - <remarks>" added only
        // when remarks is not null.
        StringBuilder line = new StringBuilder().append(formatTime(time)).append(" ").append(operation).append(" - ").append(status);
        if (remarks != null) {
            line.append(" - ").append(remarks);
        }
        appendToLog(getLogFolder(logType, referenceID), getLogFilePrefix(logType), line.append(System.lineSeparator()).toString());
    }

    /**
     * synchronized keeps the size check, the renames and the append of one call from interleaving
     * with another call's on the same instance.
     */
    private synchronized void appendToLog(File logFolder, String filePrefix, String text) {
        try {
            // The folder and its parents are created on first use. If they can't be created, the
            // text is dropped and a warning is logged.
            if (!logFolder.isDirectory() && !logFolder.mkdirs()) {
                osdLogger.log(Level.WARNING, "Unable to create the log folder {0}", logFolder);
                return;
            }
            File currentLog = new File(logFolder, filePrefix + 0 + ".log");
            // The size check adds the text's character count to the file's byte count. An empty
            // file never rotates, so a single chunk larger than the limit is still written whole.
            // For example, a 1,000,000-byte file plus 30,000 characters gives 1,030,000, which is
            // over 1,024,000, so the files rotate first.
            if (currentLog.exists() && currentLog.length() > 0L && currentLog.length() + text.length() > MAX_LOG_FILE_SIZE) {
                // The oldest file is deleted first so that index 8 can take its name.
                FileUtils.deleteQuietly(new File(logFolder, filePrefix + (MAX_LOG_FILES - 1) + ".log"));
                // Renaming runs from the highest index down, so no file is renamed onto a file
                // that has not moved yet. After the loop there is no file 0, and the append below
                // creates a fresh one.
                for (int index = MAX_LOG_FILES - 2; index >= 0; index--) {
                    File logFile = new File(logFolder, filePrefix + index + ".log");
                    if (logFile.exists()) {
                        logFile.renameTo(new File(logFolder, filePrefix + (index + 1) + ".log"));
                    }
                }
            }
            // Appends in UTF-8 and creates the file if it is missing.
            FileUtils.writeStringToFile(currentLog, text, StandardCharsets.UTF_8, true);
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Caught exception while writing to the log folder " + logFolder + " : ", e);
        }
    }

    // The folder of one ID, or the parent folder of all IDs of the type when referenceID is null.
    private File getLogFolder(int logType, Long referenceID) {
        String folderName;
        // Post deployment shares the deployment folder. The default branch covers USMT restore and
        // also any unknown type.
        switch (logType) {
            case IMAGING_LOG:
                folderName = "imagingLogs";
                break;
            case DEPLOYMENT_LOG:
            case POST_DEPLOYMENT_LOG:
                folderName = "deploymentLogs";
                break;
            case AGENT_LOG:
                folderName = "agentLogs";
                break;
            case USMT_BACKUP_LOG:
                folderName = "usmtBackupLogs";
                break;
            default:
                folderName = "usmtRestoreLogs";
                break;
        }
        File logFolder = new File(getOsdLogsDir(), folderName);
        if (referenceID == null) {
            return logFolder;
        }
        logFolder = new File(logFolder, String.valueOf(referenceID));
        // For example, type 3 with ID 42 resolves to
        // osDeployer/deploymentLogs/42/postDeploymentLogs. With a null ID, type 3 returns
        // deploymentLogs itself.
        return (logType == POST_DEPLOYMENT_LOG) ? new File(logFolder, "postDeploymentLogs") : logFolder;
    }

    private String getLogFilePrefix(int logType) {
        switch (logType) {
            case IMAGING_LOG:
                return "imaging";
            case DEPLOYMENT_LOG:
                return "deployment";
            case POST_DEPLOYMENT_LOG:
                return "osdPatcher";
            case AGENT_LOG:
                return "agent";
            case USMT_BACKUP_LOG:
                return "usmtBackup";
            default:
                return "usmtRestore";
        }
    }

    private File getOsdLogsDir() {
        // The installation path from OSDUtil is used when present. Otherwise the server.home
        // system property decides the root.
        String serverHome = OSDUtil.getInstance().getServerInstallationPath();
        if (serverHome == null) {
            serverHome = System.getProperty("server.home");
        }
        return new File(serverHome + File.separator + "logs" + File.separator + "osDeployer");
    }

    private String getTarget(String resourceName, String domainName, String userName, String accessedBy) {
        StringBuilder target = new StringBuilder().append(resourceName).append(" (").append(domainName).append(")");
        if (userName != null) {
            target.append(" as ").append(userName);
        }
        if (accessedBy != null) {
            target.append(" by ").append(accessedBy);
        }
        return target.toString();
    }

    private String formatTime(long time) {
        // A new formatter is made on every call, so no SimpleDateFormat instance is shared between
        // threads. It uses the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
    }
}
