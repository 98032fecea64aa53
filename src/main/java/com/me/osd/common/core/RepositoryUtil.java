/*
 * Holds two kinds of helpers. Query builders fetch driver and share-repository data as DataObjects
 * through OSDCommonUtil's persistence handle. Two local helpers pick a drive from a list of drives
 * and choose an unused folder path. Every query method uses inner joins only, logs a
 * DataAccessException at WARNING and returns null when it fails. One instance is created lazily by
 * getInstance.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.osd.common.utils.OSDCommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RepositoryUtil {

	Logger osdLogger = Logger.getLogger("OSDLogger");
	private static RepositoryUtil repositoryUtil = null;

	private RepositoryUtil() {
	}

	public static RepositoryUtil getInstance() {
		repositoryUtil = (repositoryUtil == null) ? new RepositoryUtil() : repositoryUtil;
		return repositoryUtil;
	}

	/**
	 * Links a driver to its hardware/OS mapping, its library path row and its owning share
	 * repository. All joins are inner, so a driver missing any link is not returned. The criteria
	 * is built here from driverDetailsID.
	 */
	public DataObject getDriverDetailsDO(Long driverDetailsID) {
		DataObject driverDO = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
			selectQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping",
					new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));

			// The mapping's DRIVER_PATH column holds the DRIVER_LIBRARY_PATH_ID of a
			// DriverLibraryPath row.
			selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryPath", new String[] { "DRIVER_PATH" },
					new String[] { "DRIVER_LIBRARY_PATH_ID" }, Join.INNER_JOIN));

			// The mapping's LIBRARY_ID column holds a SHARE_REPOSITORY_ID.
			selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository", new String[] { "LIBRARY_ID" },
					new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(
					new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), driverDetailsID, 0));
			driverDO = OSDCommonUtil.getInstance().getPersistence().get(selectQuery);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Driver details DO", e);
		}
		return driverDO;
	}

	/**
	 * The inner join returns only repositories linked to at least one branch office. The criteria
	 * may test columns of either table.
	 */
	public DataObject getShareRepositoryDO(Criteria criteria) {
		DataObject shareRepoDO = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));

			selectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(criteria);
			shareRepoDO = OSDCommonUtil.getInstance().getPersistence().get(selectQuery);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Share Repository DO", e);
		}
		return shareRepoDO;
	}

	/**
	 * It also requires a BranchOfficeDetails row and a Credential row matched by
	 * SHARE_CREDENTIAL_ID. A repository lacking either one is dropped.
	 */
	public DataObject getShareRepositoryCredentialDO(Criteria criteria) {
		DataObject shareRepoDO = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));

			selectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));

			selectQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "BranchOfficeDetails",
					new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));

			selectQuery.addJoin(new Join("ShareRepository", "Credential", new String[] { "SHARE_CREDENTIAL_ID" },
					new String[] { "CREDENTIAL_ID" }, Join.INNER_JOIN));

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(criteria);
			shareRepoDO = OSDCommonUtil.getInstance().getPersistence().get(selectQuery);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Share Repository Credential DO", e);
		}
		return shareRepoDO;
	}

	/**
	 * DriverLibrary.LIBRARY_ID is matched to the repository key. Libraries whose repository has no
	 * branch-office link are excluded.
	 */
	public DataObject getDriverLibraryDO(Criteria criteria) {
		DataObject shareRepoDO = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverLibrary"));

			selectQuery.addJoin(new Join("DriverLibrary", "ShareRepository", new String[] { "LIBRARY_ID" },
					new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));

			selectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel",
					new String[] { "SHARE_REPOSITORY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));

			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			selectQuery.setCriteria(criteria);
			shareRepoDO = OSDCommonUtil.getInstance().getPersistence().get(selectQuery);

		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while get Driver Library DO", e);
		}
		return shareRepoDO;
	}

	// Entries are "drive,freeSpace"; with several drives, the non-C: drive with the most free space wins
	public String getDriveWithMoreFreeSpace(ArrayList<String> driveList) {
		String drive = null;
		long maxSpace = 0;

		// A single entry is returned as it is, even a C: drive. An empty list skips this branch
		// and the loop, so the method returns null.
		if (driveList.size() == 1) {
			return driveList.get(0).split(",")[0];
		} else {
			for (int i = 0; i < driveList.size(); i++) {
				String[] driveDetails = driveList.get(i).split(",");
				// The text after the first comma must parse as a long; otherwise Long.parseLong
				// throws NumberFormatException. An entry with no comma throws
				// ArrayIndexOutOfBoundsException.
				long freeSpace = Long.parseLong(driveDetails[1]);
				// Entries containing C: are skipped. For "C:,900", "D:,500" and "E:,700" the
				// result is E:. Because maxSpace starts at 0, the method returns null when every
				// entry is a C: drive or no entry has free space above 0.
				if (!driveDetails[0].contains("C:")) {
					if (freeSpace > maxSpace) {
						maxSpace = freeSpace;
						drive = driveDetails[0];
					}
				}
			}
		}
		return drive;
	}

	// Looks for an unused folder name, appending a numeric suffix while the name is taken
	public File getShareFolderPath(String folderLocation) {
		// The backslash separator builds a Windows-style path.
		folderLocation += "\\OSDImages";
		File file = new File(folderLocation);
		int postFixFolder = 1;
		while (file.exists()) {
			// Suffixes run from -1 up to -49. For example, with D:\share\OSDImages and OSDImages-1
			// present, the result is D:\share\OSDImages-2. If every suffix up to -49 exists, the
			// -49 path is returned even though it exists.
			if (postFixFolder >= 50) {
				break;
			}
			file = new File(folderLocation + "-" + postFixFolder++);
		}
		// This only picks a name; no folder is created here.
		return file;
	}
}
