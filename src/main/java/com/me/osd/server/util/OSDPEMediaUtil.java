package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Boot (WinPE) media: created media rows, the PXE media published from this server and its copy
 * for remote offices, and the WinPE tool kit the media are built with.
 */
public class OSDPEMediaUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDPEMediaUtil osdPEMediaUtil = null;

    // PEMediaDetails.PE_MEDIA_TYPE of PXE media.
    private static final int PXE_MEDIA_TYPE = 1;

    // PEMediaDetails.MEDIA_STATUS values of a created, usable media (the set the remote office
    // page checks for a PXE media).
    private static final int[] MEDIA_CREATED_STATUSES = {2, 5, 9, 14, 13};

    // PEToolInstallationDetails.PE_TOOL_STATUS values while the tool kit downloads or installs.
    private static final int[] TOOL_DOWNLOAD_STATUSES = {2, 3};

    // OSDDSDetails.PXE_MEDIA_PUBLISH_STATUS once the media zip is handed to the remote office;
    // the office reports the final state in its status messages.
    private static final int PXE_MEDIA_PUBLISH_INITIATED = 2;

    /**
     * Created lazily on first call; the lock ensures one instance.
     */
    public static synchronized OSDPEMediaUtil getInstance() {
        if (osdPEMediaUtil == null) {
            osdPEMediaUtil = new OSDPEMediaUtil();
        }
        return osdPEMediaUtil;
    }

    /**
     * Logs the failure and rethrows it, so callers decide how to handle a failed read.
     */
    public DataObject getMediaCreationDO(Criteria criteria) throws Exception {
        try {
            return OSDUtil.getInstance().getPersistence().get("PEMediaDetails", criteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting PE media DO...", e);
            throw e;
        }
    }

    /**
     * Number of boot media that were created successfully; 0 on failure.
     */
    public int getMediaSuccessCount() {
        try {
            DataObject mediaDO = getMediaCreationDO(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), MEDIA_CREATED_STATUSES, 8));
            // Counts PEMediaDetails rows whose status is one of MEDIA_CREATED_STATUSES.
            return mediaDO.isEmpty() ? 0 : mediaDO.size("PEMediaDetails");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting PE media success count...", e);
            return 0;
        }
    }

    /**
     * The newest created PXE media, which is the one served to PXE clients; null when none.
     */
    public Long getPublishedPxeMediaId() throws Exception {
        try {
            SelectQuery query = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            query.addSelectColumn(new Column(null, "*"));
            Criteria pxeMediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), PXE_MEDIA_TYPE, 0);
            pxeMediaCriteria = pxeMediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), MEDIA_CREATED_STATUSES, 8));
            query.setCriteria(pxeMediaCriteria);
            // Sorting by PE_MEDIA_ID descending makes the first row the one with the highest ID.
            query.addSortColumn(new SortColumn(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), false));
            DataObject mediaDO = OSDUtil.getInstance().getPersistence().get(query);
            return mediaDO.isEmpty() ? null : (Long) mediaDO.getFirstValue("PEMediaDetails", "PE_MEDIA_ID");
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting published PXE media...", e);
            throw e;
        }
    }

    /**
     * Zips the files of the media (folder osdeployer/PEMedia/<mediaID> of the installation) into
     * <type>.zip in the remote office's client-data folder, links the media to the office,
     * marks the office's publish status as initiated and asks the office to fetch it.
     */
    public void createPxeZipForRemoteOffices(Long mediaID, Long remoteOfficeID, String zipType) throws Exception {
        try {
            // A null ID is what getPublishedPxeMediaId returns when no PXE media was created.
            if (mediaID == null) {
                throw new Exception("No created PXE media to publish");
            }
            File mediaFolder = new File(SyMUtil.getInstallationDir() + File.separator + "osdeployer" + File.separator + "PEMedia" + File.separator + mediaID);
            if (!mediaFolder.isDirectory()) {
                throw new Exception("PXE media files not found in " + mediaFolder);
            }
            File remoteOfficeFolder = new File(OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID);
            // Does nothing when the folder exists.
            Files.createDirectories(remoteOfficeFolder.toPath());
            File zipFile = new File(remoteOfficeFolder, zipType + ".zip");
            // The zip is written before any database change, so a zip failure leaves the office's
            // media link and status as they were. An existing zip of the same name is overwritten.
            zipFolder(mediaFolder.toPath(), zipFile);

            // Old links go first, so after this the office is linked to exactly this media.
            OSDUtil.getInstance().getPersistence().delete(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeID, 0));
            DataObject mediaRelDO = new WritableDataObject();
            Row mediaRelRow = new Row("PeMediaToBranchOfficeRel");
            mediaRelRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            mediaRelRow.set("PE_MEDIA_ID", mediaID);
            mediaRelDO.addRow(mediaRelRow);
            OSDUtil.getInstance().getPersistence().add(mediaRelDO);

            DataObject dsDO = OSDRemoteOfficeUtil.getInstance().getDSDO(remoteOfficeID);
            // Without a distribution server row no status is set, but the config change and
            // request below are still sent.
            if (!dsDO.isEmpty()) {
                Row dsRow = dsDO.getFirstRow("OSDDSDetails");
                dsRow.set("PXE_MEDIA_PUBLISH_STATUS", PXE_MEDIA_PUBLISH_INITIATED);
                dsDO.updateRow(dsRow);
                OSDUtil.getInstance().getPersistence().update(dsDO);
            }
            // The current time as version gives a new value on every publish, even of the same
            // media.
            OSDRemoteOfficeUtil.getInstance().modifyROConfigJSON(remoteOfficeID, "PXEMediaVersion", System.currentTimeMillis());
            OSDRemoteOfficeUtil.getInstance().sendOnDemandRequestToRO(remoteOfficeID);
            osdLogger.log(Level.INFO, "PXE media {0} zipped for remote office {1} : {2}", new Object[]{mediaID, remoteOfficeID, zipFile});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in creating PXE media zip for remote office : " + remoteOfficeID, e);
            throw e;
        }
    }

    /**
     * Folder of the installed WinPE 10 tool kit (Windows ADK) as the system reports it; null when
     * it is not installed.
     */
    public String getWinPE10ToolPath() {
        try {
            String toolPath = OSDWinAccessProvider.getInstance().getPEInstallPath();
            // The path counts only when, trimmed, it names an existing folder. Blank or stale
            // paths give null.
            if (toolPath != null && !toolPath.trim().isEmpty() && new File(toolPath.trim()).isDirectory()) {
                return toolPath.trim();
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in getting WinPE 10 tool path...", e);
        }
        return null;
    }

    public boolean isToolDownloadInProgress() {
        try {
            DataObject toolDO = OSDUtil.getInstance().getPersistence().get("PEToolInstallationDetails", new Criteria(Column.getColumn("PEToolInstallationDetails", "PE_TOOL_STATUS"), TOOL_DOWNLOAD_STATUSES, 8));
            return !toolDO.isEmpty();
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception in checking PE tool download status...", e);
            // On error this reports no download in progress.
            return false;
        }
    }

    private void zipFolder(Path folder, File zipFile) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(folder)) {
            // Only regular files are zipped, so empty folders are left out. Sorting gives a stable
            // entry order.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        try (ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (Path file : files) {
                // Entry names are relative to the media folder and use "/" on every platform, e.g.
                // "a\b.txt" becomes "a/b.txt".
                zipOut.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zipOut);
                zipOut.closeEntry();
            }
        }
    }
}
