/*
 * Turns a list of driver folders into one zip file per folder for remote office replication.
 * createZipFileByExecJar parses the list and resolves each folder path against its share. It maps
 * that path to a local folder with toLocalFile, and zipFolder writes the zip into the HTTP
 * repository folder. Each folder is handled on its own: a failure is logged and added to the error
 * text while the rest go on, and the JSON answer lists only the zips made.
 */
package com.me.osd.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Zips driver folders for remote office replication.
 */
public class OSDZipUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDZipUtil osdZipUtil = null;

    /**
     * Synchronized lazy creation; the class keeps no state, so one instance serves all callers.
     */
    public static synchronized OSDZipUtil getInstance() {
        if (osdZipUtil == null) {
            osdZipUtil = new OSDZipUtil();
        }
        return osdZipUtil;
    }

    /**
     * Takes the driver folder list as a JSON array whose double quotes are escaped (\"), as it
     * would be passed on a command line. Each entry names the share (STORAGE_LOCATION,
     * SHARE_REPOSITORY_ID), the folder (DRIVER_LIBRARY_PATH, DRIVER_LIBRARY_PATH_ID,
     * DRIVER_DETAILS_ID) and the folder the zip goes to (httpRepositoryPath). Every folder becomes
     * one zip. Returns JSON {"zipFileDetails":[{zipFileName, zipFileSize, folderSize,
     * SHARE_REPOSITORY_ID, DRIVER_LIBRARY_PATH_ID, DRIVER_DETAILS_ID, STORAGE_LOCATION}],
     * "errorString": the failures, empty when none}.
     */
    public String createZipFileByExecJar(String driverFolderList) {
        JSONObject result = new JSONObject();
        JSONArray zipFileDetailsArray = new JSONArray();
        StringBuilder errorString = new StringBuilder();
        // Replacing \" with " turns the escaped text back into JSON, so
        // [{\"STORAGE_LOCATION\":...}] becomes [{"STORAGE_LOCATION":...}]. Text that is still not
        // a JSON array throws out of the method.
        JSONArray driverFolders = new JSONArray(driverFolderList.replace("\\\"", "\""));
        // One time for the whole call, so every zip made together shares the suffix; for example,
        // path ID 12 at time 5000 gives Driver_12_5000.zip.
        long createdTime = System.currentTimeMillis();
        for (int index = 0; index < driverFolders.length(); index++) {
            // Called outside the try, so an entry that is not a JSON object ends the whole call
            // with an exception.
            JSONObject driverFolder = driverFolders.getJSONObject(index);
            try {
                String storageLocation = driverFolder.get("STORAGE_LOCATION").toString();
                String driverPath = driverFolder.get("DRIVER_LIBRARY_PATH").toString();
                // A path not starting with \\ is taken as relative to the share; for example,
                // share \\srv\osd and path drivers\nic give \\srv\osd\drivers\nic.
                if (!driverPath.startsWith("\\\\")) {
                    driverPath = storageLocation + "\\" + driverPath;
                }
                File sourceFolder = toLocalFile(driverPath);
                if (!sourceFolder.isDirectory()) {
                    throw new IOException("Driver folder " + driverPath + " not found");
                }
                File targetFolder = new File(driverFolder.get("httpRepositoryPath").toString());
                // mkdirs also creates missing parent folders, and the isDirectory check first
                // keeps an existing folder from counting as a failure.
                if (!targetFolder.isDirectory() && !targetFolder.mkdirs()) {
                    throw new IOException("Unable to create " + targetFolder);
                }
                String zipFileName = "Driver_" + driverFolder.get("DRIVER_LIBRARY_PATH_ID") + "_" + createdTime + ".zip";
                File zipFile = new File(targetFolder, zipFileName);
                zipFolder(sourceFolder, zipFile);

                JSONObject zipFileDetails = new JSONObject();
                zipFileDetails.put("zipFileName", zipFileName);
                // Read after zipFolder has closed the stream, so this is the length of the
                // finished zip.
                zipFileDetails.put("zipFileSize", zipFile.length());
                // Size of the uncompressed source files, reported beside the zip size.
                zipFileDetails.put("folderSize", FileUtils.sizeOfDirectory(sourceFolder));
                zipFileDetails.put("SHARE_REPOSITORY_ID", driverFolder.get("SHARE_REPOSITORY_ID"));
                zipFileDetails.put("DRIVER_LIBRARY_PATH_ID", driverFolder.get("DRIVER_LIBRARY_PATH_ID"));
                zipFileDetails.put("DRIVER_DETAILS_ID", driverFolder.get("DRIVER_DETAILS_ID"));
                zipFileDetails.put("STORAGE_LOCATION", storageLocation);
                zipFileDetailsArray.put(zipFileDetails);
            } catch (Exception e) {
                osdLogger.log(Level.WARNING, "Caught exception while zipping the driver folder " + driverFolder + " : ", e);
                // Messages are joined with "; ", so two failures give "A; B"; a null message is
                // appended as "null".
                errorString.append(errorString.length() == 0 ? "" : "; ").append(e.getMessage());
            }
        }
        result.put("zipFileDetails", zipFileDetailsArray);
        result.put("errorString", errorString.toString());
        return result.toString();
    }

    private void zipFolder(File sourceFolder, File zipFile) throws IOException {
        Path sourcePath = sourceFolder.toPath();
        try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(zipFile));
                Stream<Path> paths = Files.walk(sourcePath)) {
            // Files.walk also yields folders; only regular files become entries, so empty folders
            // are not in the zip.
            for (Path path : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Entry names are relative to the source folder and use '/' whatever the platform
                // separator is, so x\y.inf becomes x/y.inf.
                zipOutputStream.putNextEntry(new ZipEntry(sourcePath.relativize(path).toString().replace(File.separatorChar, '/')));
                Files.copy(path, zipOutputStream);
                zipOutputStream.closeEntry();
            }
        } catch (IOException e) {
            // No half-written zip is left for the replication to pick up.
            FileUtils.deleteQuietly(zipFile);
            // The streams are already closed when this catch runs, so the file can be removed; the
            // error then goes to the caller's per-folder handling.
            throw e;
        }
    }

    // A UNC path \\host\share\dir is the folder <osd.shares.root>/host/share/dir on this machine.
    private File toLocalFile(String path) {
        if (path.startsWith("\\\\")) {
            // Without osd.shares.root, the root is a shares folder under server.home.
            String sharesRoot = System.getProperty("osd.shares.root", System.getProperty("server.home") + File.separator + "shares");
            return new File(sharesRoot, path.substring(2).replace('\\', File.separatorChar));
        }
        // A path that does not start with \\ is used as it is.
        return new File(path);
    }
}
