/*
 * Looks up computers, branch offices, replication policies, proxy settings and distribution-server
 * rows through the persistence handle from OSDUtil, and uses those lookups to decide whether an
 * install can be pushed to an agent. The install paths chain together: getDCResourceID resolves a
 * resource by name, domain and customer, and isDCAgentInstalledWithSameAgentVersion checks
 * ManagedComputer status and version against DCServerInfo. generateMSTForDC then prepares the
 * 32-bit and 64-bit MST files, and a method on RemoteResourceUtil is called by name through
 * reflection. Other methods report whether a domain or credential is referenced by OSD data, and
 * record OSD-to-DC resource mappings. Depending on the method, failures are either logged and
 * turned into null, -1, false or a partial result, or logged and rethrown.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.devicemanagement.framework.server.util.Encoder;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.admin.OSDShareRepository;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCOSDUtil {

	/**
	 * Instance logger named "OSDLogger"; every catch block that logs in this class writes here.
	 */
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	private static final int DRIVER_REPLICATION_DS_HANDLER_ID = 104;

	/**
	 * Lazily created shared instance, set only inside the synchronized getInstance.
	 */
	private static DCOSDUtil dcOSDUtil = null;

	/**
	 * Public, so callers may also build their own instances; the only per-instance state is the
	 * logger, so they behave the same as the shared one.
	 */
	public DCOSDUtil() {

	}

	/**
	 * Synchronized on the class, so concurrent first calls still create exactly one shared
	 * instance.
	 */
	public synchronized static DCOSDUtil getInstance() {
		if (dcOSDUtil == null) {
			dcOSDUtil = new DCOSDUtil();
		}
		return dcOSDUtil;
	}

	/**
	 * Name and domain are matched with the trailing false flag, which turns off case sensitivity.
	 * Type must be 1 and the customer must match. If several rows match, the first row's
	 * RESOURCE_ID is returned. Returns null both when nothing matches and when the query throws,
	 * so callers must null-check.
	 */
	public Long getDCResourceID(String computerName, String domainName, Long customerID) {
		Long dcResourceID = null;
		try {
			Criteria dcResourceCriteria = new Criteria(Column.getColumn("Resource", "NAME"), computerName, QueryConstants.EQUAL, false);
			dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL, false));
			dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), Integer.valueOf(1), QueryConstants.EQUAL));
			dcResourceCriteria = dcResourceCriteria.and(new Criteria(Column.getColumn("Resource", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));

			DataObject dcResourceDO = OSDUtil.getInstance().getPersistence().get("Resource", dcResourceCriteria);
			if (!dcResourceDO.isEmpty()) {
				dcResourceID = (Long) dcResourceDO.getFirstValue("Resource", "RESOURCE_ID");
			}
		} catch (Exception ex) {
			// Swallowed after logging; the caller cannot tell a failed query from a missing
			// computer.
			osdLogger.log(Level.SEVERE, "Caught exception while getting resource ID for customerID : " + customerID + " computer: " + computerName + " in domain :" + domainName, ex);
		}
		return dcResourceID;
	}

	public Long getDCResourceID(String computerName, String domainName) {
		// Uses the customer ID that CustomerInfoUtil reports for the current context.
		return getDCResourceID(computerName, domainName, CustomerInfoUtil.getInstance().getCustomerId());
	}

	public boolean isDCAgentInstalled(String computerName, String domainName) {
		// A null ID from the lookup is passed unchanged into the version check.
		Long dcResourceID = getDCResourceID(computerName, domainName);
		return isDCAgentInstalledWithSameAgentVersion(dcResourceID);
	}

	public boolean isDCAgentInstalledWithSameAgentVersion(Long dcResourceID) {
		// Starts as true, and any failed condition flips it to false. The conditions are a missing
		// ManagedComputer row, INSTALLATION_STATUS other than 22, a version mismatch, or any
		// exception.
		boolean installed = true;

		Criteria criteria = new Criteria(Column.getColumn("ManagedComputer", "RESOURCE_ID"), dcResourceID, QueryConstants.EQUAL);

		try {
			DataObject dobj = OSDUtil.getInstance().getPersistence().get("ManagedComputer", criteria);
			if (!dobj.isEmpty()) {
				// Agent must be fully installed and match the server's agent version
				int status = (Integer) dobj.getFirstValue("ManagedComputer", "INSTALLATION_STATUS");
				if (status != 22) {
					installed = false;
				} else {
					// Both versions are compared as text, ignoring case: agent "10.1.2" against
					// server "10.1.2" gives true, and "10.1.1" gives false. A null version fails
					// in toString and falls into the catch.
					String currentAgentVersion = dobj.getFirstValue("ManagedComputer", "AGENT_VERSION").toString();
					String originalAgentVersion = SyMUtil.getDCServerInfoDO().getFirstValue("DCServerInfo", "AGENT_VERSION").toString();
					if (!currentAgentVersion.equalsIgnoreCase(originalAgentVersion)) {
						installed = false;
					}
				}
			} else {
				installed = false;
			}
		} catch (Exception e) {
			installed = false;
		}

		return installed;
	}

	/**
	 * Resolves the resource for the current customer, requires a matching agent, makes sure the
	 * MST files for the given remote office exist, and then returns the Boolean from
	 * RemoteResourceUtil.executeOSDImageCreatorInstall. Any exception, including reflection
	 * failures, is logged and gives false.
	 */
	public boolean installImageCreator(String computerName, String domainName, Long remoteOfficeID) {
		try {
			Long dcResourceID = getDCResourceID(computerName, domainName);
			if (dcResourceID == null) {
				osdLogger.log(Level.INFO, "DC Agent not found for " + domainName + "\\" + computerName);
				return false;
			} else {
				osdLogger.log(Level.INFO, "DC Agent found for " + domainName + "\\" + computerName + " with ResourceID : " + dcResourceID);

				// Because of the short-circuit ||, MST generation runs only after the agent check
				// has passed.
				if (!isDCAgentInstalledWithSameAgentVersion(dcResourceID) || !generateMSTForDC(remoteOfficeID)) {   // generate MST if not already generated
					osdLogger.log(Level.INFO, "DC Agent with different version found.");
					return false;
				} else {
					osdLogger.log(Level.INFO, "DC Agent with same version found.");
					return invokeRemoteResourceUtilClass("executeOSDImageCreatorInstall", dcResourceID);
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while installing Image Creator through DC Agent..", e);
			return false;
		}
	}

	/**
	 * Same gate as installImageCreator, but the caller supplies the resource ID. MST files are
	 * always generated for OSDConstants.LOCAL_OFFICE, so generateMSTForDC keeps its default
	 * _DC.mst paths under the shared agent directory.
	 */
	public boolean installDriverCollector(Long dcResourceID) {
		try {
			if (dcResourceID == null) {
				return false;
			} else {
				if (!isDCAgentInstalledWithSameAgentVersion(dcResourceID) || !generateMSTForDC(OSDConstants.LOCAL_OFFICE)) {   // generate MST if not already generated
					osdLogger.log(Level.INFO, "DC Agent with different version found.");
					return false;
				} else {
					osdLogger.log(Level.INFO, "DC Agent with same version found.");
					return invokeRemoteResourceUtilClass("executeOSDDriverCollectorInstall", dcResourceID);
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while installing Driver Collector through DC Agent..", e);
			return false;
		}
	}

	/**
	 * Loads the class by name at run time and calls a public method taking one Long on a fresh
	 * instance made with newInstance. ClassNotFound, NoSuchMethod and invocation errors propagate
	 * to the caller's catch. A null return value fails when it is unboxed to boolean.
	 */
	private boolean invokeRemoteResourceUtilClass(String methodName, Long dcResourceID) throws Exception {
		Class remoteResourceUtilClass = Class.forName("com.adventnet.sym.server.util.RemoteResourceUtil");
		return (Boolean) remoteResourceUtilClass.getMethod(methodName, Long.class).invoke(remoteResourceUtilClass.newInstance(), dcResourceID);
	}

	/**
	 * Same as the two-argument form, but it looks up a (Long, Integer) method; the int handler ID
	 * is autoboxed to Integer for invoke.
	 */
	private boolean invokeRemoteResourceUtilClass(String methodName, Long dcResourceID, int dsHandlerId) throws Exception {
		Class remoteResourceUtilClass = Class.forName("com.adventnet.sym.server.util.RemoteResourceUtil");
		return (Boolean) remoteResourceUtilClass.getMethod(methodName, Long.class, Integer.class).invoke(remoteResourceUtilClass.newInstance(), dcResourceID, dsHandlerId);
	}

	/**
	 * The MSI inputs always come from <client data parent>/agent/32bit and 64bit. By default the
	 * MST outputs sit beside them as OSDAgentSetup_DC.mst. For a remote office, the outputs move
	 * to the OSD client data dir, for example ID 5 gives remoteOffice/5/64bit/OSDAgentSetup.mst.
	 * The result is true unless either generation returns -1 or anything throws.
	 */
	public boolean generateMSTForDC(Long remoteOfficeID) {
		try {
			String osdAgentPath = DCMetaDataUtil.getInstance().getClientDataParentDir() + File.separator + "agent";
			String osdAgentMSTPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup" + "_DC.mst";
			String osdAgentMSTPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup" + "_DC.mst";
			String osdAgentMSIPath32 = osdAgentPath + File.separator + "32bit" + File.separator + "OSDAgentSetup" + ".msi";
			String osdAgentMSIPath64 = osdAgentPath + File.separator + "64bit" + File.separator + "OSDAgentSetup" + ".msi";

			// Unboxes remoteOfficeID, so a null ID throws here and the method returns false. Only
			// IDs greater than LOCAL_OFFICE take the per-office paths.
			if (remoteOfficeID > OSDConstants.LOCAL_OFFICE) {
				String remoteOfficePath = OSDImagingUtil.getInstance().getOSDClientDataDir() + File.separator + "remoteOffice" + File.separator + remoteOfficeID;
				String ro32_directory = remoteOfficePath + File.separator + "32bit";
				String ro64_directory = remoteOfficePath + File.separator + "64bit";

				// Both directories are created before generation so the MST writer has somewhere
				// to put each file.
				if (!new File(ro32_directory).exists()) {
					OSDUtil.getInstance().createDir(ro32_directory);
				}if (!new File(ro64_directory).exists()) {
					OSDUtil.getInstance().createDir(ro64_directory);
				}

				osdAgentMSTPath32 = ro32_directory + File.separator + "OSDAgentSetup" + ".mst";
				osdAgentMSTPath64 = ro64_directory + File.separator + "OSDAgentSetup" + ".mst";
			}

			HashMap<String, Object> serverDetailsHash = OSDUtil.getInstance().getServerDetailsHash();
			// The 64-bit call runs even when the 32-bit one failed; only a -1 status counts as
			// failure, and any other value is treated as success.
			Long creationStatus32 = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath32, osdAgentMSTPath32, "dcAgent", remoteOfficeID);
			Long creationStatus64 = OSDAgentUtil.getInstance().checkAndGenerateAgentMST(serverDetailsHash, osdAgentMSIPath64, osdAgentMSTPath64, "dcAgent", remoteOfficeID);

			// Comparing a Long with the int literal unboxes it, so this is a numeric check; a null
			// status would throw and end in the catch.
			if (creationStatus32 == -1 || creationStatus64 == -1) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while generating MST for DC Agent..", e);
			return false;
		}
	}

	/**
	 * Returns every BranchOfficeDetails row with this ID, or an empty DataObject if none exist.
	 * Only DataAccessException is logged before it is rethrown; other exceptions propagate
	 * unlogged.
	 */
	public DataObject getRemoteOfficeDetailsDO(Long roID) throws Exception {
		try {
			return OSDUtil.getInstance().getPersistence().get("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Branch Office DO..." + e);
			throw e;
		}
	}

	/**
	 * Same as the ID form, but with a caller-built criteria, which getRemoteOfficeId uses to
	 * search by name.
	 */
	public DataObject getRemoteOfficeDetailsDO(Criteria remoteOfficeCriteria) throws Exception {
		try {
			return OSDUtil.getInstance().getPersistence().get("BranchOfficeDetails", remoteOfficeCriteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Branch Office DO..." + e);
			throw e;
		}
	}

	public DataObject getOSDRemoteOfficeDO(Criteria remoteOfficeCriteria) throws Exception {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
			// The inner join limits results to branch offices that also have an OSDDSDetails row
			// with the same BRANCH_OFFICE_ID.
			selectQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			// Selects all columns of both joined tables.
			selectQuery.addSelectColumn(new Column(null, "*"));
			// With a null criteria, every joined row is returned.
			if (remoteOfficeCriteria != null) {
				selectQuery.setCriteria(remoteOfficeCriteria);
			}
			return OSDUtil.getInstance().getPersistence().get(selectQuery);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting OSD Remote Office DO...", ex);
			throw ex;
		}
	}

	/**
	 * Get Replication Policy DO for the given policy ID.
	 *
	 * @param policyID Replication Policy ID.
	 * @return Replication Policy DO.
	 * @throws Exception
	 */
	public DataObject getReplicationPolicyDO(Long policyID) throws Exception {
		try {
			// Yields an empty DataObject for an unknown ID rather than throwing.
			return OSDUtil.getInstance().getPersistence().get("ReplicationPolicyDetails", new Criteria(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"), policyID, QueryConstants.EQUAL));
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting Replication Policy DO..." + e);
			throw e;
		}
	}

	public String getRemoteOfficeName(Long roID) throws Exception {
		try {
			// An unknown ID gives no row, so getFirstValue or toString fails; the exception is
			// logged and rethrown instead of returning null.
			return getRemoteOfficeDetailsDO(roID).getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME").toString();
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting Branch Office Name..." + e);
			throw e;
		}
	}

	public Hashtable<String, Object> getReplicationPolicyDetails(Long policyID) throws Exception {
		// Filled one key at a time. Hashtable rejects null values, so a null column throws and
		// stops the copy. Any failure, including an unknown policy whose row is null, is logged,
		// and the partially filled or empty table is returned.
		Hashtable<String, Object> policyDetails = new Hashtable<String, Object>();
		try {
			Row policyRow = getReplicationPolicyDO(policyID).getFirstRow("ReplicationPolicyDetails");
			policyDetails.put("POLICY_NAME", policyRow.get("POLICY_NAME"));
			policyDetails.put("DATA_TRANSFER_RATE", policyRow.get("DATA_TRANSFER_RATE"));
			policyDetails.put("REP_DAYS_OF_WEEK", policyRow.get("REP_DAYS_OF_WEEK"));
			policyDetails.put("REP_WINDOW_START_TIME", policyRow.get("REP_WINDOW_START_TIME"));
			policyDetails.put("REP_WINDOW_END_TIME", policyRow.get("REP_WINDOW_END_TIME"));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting Replication Policy details.." + e);
		}
		return policyDetails;
	}

	public Long getDSResourceIDForRemoteOffice(Long remoteOfficeID) {
		// -1 is the not-found sentinel, returned both when no DisServerResource row exists and
		// when the query fails. When several rows exist, the first row's RESOURCE_ID is used.
		Long dsResourceID = -1L;
		Criteria criteria = new Criteria(Column.getColumn("DisServerResource", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL);
		try {
			DataObject dobj = OSDUtil.getInstance().getPersistence().get("DisServerResource", criteria);
			if (!dobj.isEmpty()) {
				dsResourceID = (Long) dobj.getFirstValue("DisServerResource", "RESOURCE_ID");
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting DS Resource ID for Remote Office..." + e);
		}
		return dsResourceID;
	}

	public boolean initiateOnDemandImageReplication(Long remoteOfficeID) {
		try {
			Long dsResourceID = getDSResourceIDForRemoteOffice(remoteOfficeID);
			// The Long is unboxed for the -1 comparison; the null check before it prevents an
			// unboxing failure.
			if (dsResourceID == null || dsResourceID == -1) {
				osdLogger.log(Level.INFO, "Distribution Server not found for Remote Office : " + remoteOfficeID);
				return false;
			} else {
				osdLogger.log(Level.INFO, "Distribution Server found for Remote Office : " + remoteOfficeID + " with DSResourceID : " + dsResourceID);
				// Hands the distribution server's resource ID to
				// RemoteResourceUtil.executeOSDImageReplication and returns its result.
				return invokeRemoteResourceUtilClass("executeOSDImageReplication", dsResourceID);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Caught Exception while initiating on demand Image replication..", e);
			return false;
		}
	}

	public DataObject getOSDRemoteOfficeDetailsDO(Criteria criteria) {
		try {
			SelectQuery osdRemoteOfficeSelectQuery = new SelectQueryImpl(Table.getTable("OSDPolicyToBranchOfficeRel"));
			// Both joins are inner joins, so only offices linked to a policy whose
			// ReplicationPolicyDetails row exists are returned.
			osdRemoteOfficeSelectQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
			osdRemoteOfficeSelectQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ReplicationPolicyDetails", new String[]{"POLICY_ID"}, new String[]{"POLICY_ID"}, Join.INNER_JOIN));
			List selectColumns = new ArrayList();
			selectColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"));
			selectColumns.add(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "POLICY_NAME"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "POLICY_ID"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "DATA_TRANSFER_RATE"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "REP_DAYS_OF_WEEK"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "REP_WINDOW_START_TIME"));
			selectColumns.add(Column.getColumn("ReplicationPolicyDetails", "REP_WINDOW_END_TIME"));
			selectColumns.add(Column.getColumn("OSDPolicyToBranchOfficeRel", "BRANCH_OFFICE_ID"));
			selectColumns.add(Column.getColumn("OSDPolicyToBranchOfficeRel", "POLICY_ID"));
			osdRemoteOfficeSelectQuery.addSelectColumns(selectColumns);
			osdRemoteOfficeSelectQuery.setCriteria(criteria);
			// Only the ten listed columns are fetched, so rows in the result carry no other
			// fields.
			return OSDUtil.getInstance().getPersistence().get(osdRemoteOfficeSelectQuery);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception while getting all OSD remote office details : ", ex);
		}
		// Null here means the query failed; no matches gives an empty DataObject instead.
		return null;
	}

	/**
	 * Get the OSD status DO of remote offices whose OSD_ENABLED_STATUS is set as true. If remote office id is
	 * given, only the respective remote office is considered.
	 *
	 * @param remoteOfficeId Optional parameter.If not null, respective remote office status is given otherwise,list of enabled remote office is given.
	 * @return remote office OSD status DO.
	 * @throws Exception
	 */
	public DataObject getOSDEnabledRoDO(Long remoteOfficeId) throws Exception {
		try {
			// Compares OSD_ENABLED_STATUS with Boolean true; without an office ID, every enabled
			// office row is returned.
			Criteria osdEnabledRemoteOffice = new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "OSD_ENABLED_STATUS"), true, QueryConstants.EQUAL);
			if (remoteOfficeId != null) {
				osdEnabledRemoteOffice = osdEnabledRemoteOffice.and(new Criteria(Column.getColumn("BranchOfficeStatusForOSD", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
			}
			return OSDUtil.getInstance().getPersistence().get("BranchOfficeStatusForOSD", osdEnabledRemoteOffice);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception while getting remote office with osd enabled status ", ex);
			throw ex;
		}
	}

	/**
	 * Returns true if no OSD enabled remote office is found. If remote office ID is given, only the respective
	 * remote office is checked; otherwise all remote offices are checked.
	 *
	 * @param remoteOfficeId remote office ID, may be null.
	 * @return true if no matching OSD enabled remote office exists.
	 * @throws Exception
	 */
	public boolean getOSDRoCreatedStatus(Long remoteOfficeId) throws Exception {
		try {
			DataObject osdEnabledRemoteOfficeDO = null;
			if (remoteOfficeId != null) {
				osdEnabledRemoteOfficeDO = getOSDEnabledRoDO(remoteOfficeId);
			} else {
				osdEnabledRemoteOfficeDO = getOSDEnabledRoDO(null);
			}
			// A null DataObject gives false, the same answer as when enabled offices exist.
			if (osdEnabledRemoteOfficeDO == null) {
				return false;
			}
			return osdEnabledRemoteOfficeDO.isEmpty();
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting osd enabled remote office... ", ex);
			throw ex;
		}

	}

	/**
	 * Exact match on BRANCH_OFFICE_NAME. Returns null when no row matches and also when anything
	 * fails, because the exception is logged but not rethrown despite the throws clause.
	 */
	public Long getRemoteOfficeId(String remoteOfficeName) throws Exception {
		try {
			Criteria remoteOfficeNameCriteia = new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME"), remoteOfficeName, QueryConstants.EQUAL);
			DataObject remoteOfficeDO = getRemoteOfficeDetailsDO(remoteOfficeNameCriteia);
			if (remoteOfficeDO.isEmpty()) {
				return null;
			}
			// With duplicate names, getRow returns the first matching row's ID.
			return ((Long) remoteOfficeDO.getRow("BranchOfficeDetails").get("BRANCH_OFFICE_ID")).longValue();
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception getRemoteOfficeId : ", ex);
		}
		return null;
	}

	/**
	 * When a proxy row exists, the table holds IsEnabled, ServerName, Port, UserName and Password.
	 * Otherwise it holds only IsEnabled=false, so callers must check IsEnabled before reading the
	 * other keys.
	 */
	public Hashtable getProxyDetailsForRO(Long roID) throws Exception {
		try {
			Hashtable roProxyHash = new Hashtable();
			DataObject roProxyDO = OSDUtil.getInstance().getPersistence().get("BranchOffProxyDetails", new Criteria(Column.getColumn("BranchOffProxyDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));

			if (!roProxyDO.isEmpty()) {
				Row roProxyRow = roProxyDO.getFirstRow("BranchOffProxyDetails");
				roProxyHash.put("IsEnabled", roProxyRow.get("IS_PROXY"));
				// A null server name, user name or password fails in toString with an exception
				// that is not a DataAccessException, so it propagates without being logged.
				roProxyHash.put("ServerName", roProxyRow.get("PROXY_SERVER_NAME").toString());
				roProxyHash.put("Port", roProxyRow.get("PROXY_PORT_NUMBER"));
				roProxyHash.put("UserName", roProxyRow.get("PROXY_USERNAME").toString());
				// The stored password is passed through Encoder.convertFromBase, so the table
				// holds the converted value, not the stored text.
				roProxyHash.put("Password", Encoder.convertFromBase(roProxyRow.get("PROXY_PASSWORD").toString()));
			} else {
				roProxyHash.put("IsEnabled", false);
			}

			return roProxyHash;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception while getting proxy details for Remote Office..." + e);
			throw e;
		}
	}

	/**
	 * Method to check whether the Domain can be deleted.
	 *
	 * @param domainID   - Domain Resource ID
	 * @param domainName - Domain Name
	 * @return Boolean, true if Domain is used in OSD.
	 * @throws Exception.
	 */
	public Boolean isDomainUsedInOSD(Long domainID, String domainName) throws Exception {
		try {
			//Check whether Domain is used in any image share repositories with status 0 or -2.
			Criteria activeShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new Object[]{Integer.valueOf(0), Integer.valueOf(-2)}, QueryConstants.IN);
			// Collects the credential IDs of those repositories; the domain then counts as used
			// when a managed domain with this name is bound to one of them.
			List credentialIDList = DBUtil.getColumnValuesAsList(OSDShareRepository.getInstance().getShareRepositoryDO(activeShareRepoCriteria).getRows("ShareRepository"), "SHARE_CREDENTIAL_ID");
			Criteria credentialCri = new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialIDList.toArray(), QueryConstants.IN);
			// The domain name is compared with case sensitivity off, as in getDCResourceID.
			Criteria domainCri = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
			DataObject domainDO = SoMADUtil.getInstance().getManagedDomainsDO(credentialCri.and(domainCri));
			// The checks run in order, and the first hit returns TRUE without running the later
			// queries.
			if (!domainDO.isEmpty()) {
				return Boolean.TRUE;
			}

			//Check whether Domain is used in any images.
			DataObject imageDomainDO = OSDImagingUtil.getInstance().getImageDomainDO(domainName);
			if (!imageDomainDO.isEmpty()) {
				return Boolean.TRUE;
			}

			//Check whether Domain is used in any active templates.
			Criteria templateDomainCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
			// This check matches by domain resource ID, while the others match by name, so callers
			// must pass an ID and a name for the same domain.
			templateDomainCriteria = templateDomainCriteria.and(new Criteria(Column.getColumn("TargetComputerDetails", "SET_DOMAIN_ID"), domainID, QueryConstants.EQUAL));
			DataObject templateDomainDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(templateDomainCriteria);
			if (!templateDomainDO.isEmpty()) {
				return Boolean.TRUE;
			}

			//Check whether Domain is used in any mac settings.
			DataObject macSettingsDomainDO = OSDDeploymentUtil.getInstance().getMacSettingsDomainDO(domainName);
			if (!macSettingsDomainDO.isEmpty()) {
				return Boolean.TRUE;
			}
			return Boolean.FALSE;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while checking whether domain '" + domainName + "' is used in OSD...", e);
			throw e;
		}
	}

	/**
	 * Method to check whether the Credential can be deleted.
	 *
	 * @param credentialID is the Credential Resource ID
	 * @return status of credential.
	 * @throws Exception
	 */
	public int credentialStatusInOSD(Long credentialID) throws Exception {
		try {
			int credentialStatus = 0;
			// Loads all templates that reference the credential once; the active and inactive
			// checks below filter those rows in memory with getRow, without new queries.
			DataObject templateCredentialDO = OSDDeploymentUtil.getInstance().getTemplateDomainCredentialDO(new Criteria(Column.getColumn("TargetComputerDetails", "SET_CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));
			Criteria activeTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
			Criteria notActiveTemplateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), Integer.valueOf(1), QueryConstants.NOT_EQUAL);

			// An active template (status 1) gives 1; otherwise any other template gives -1. An
			// active repository below also gives 1; an inactive one gives -1 only when nothing
			// active was found.
			if (templateCredentialDO.getRow("DeploymentTemplate", activeTemplateCriteria) != null) {
				credentialStatus = 1;
			} else {
				if (templateCredentialDO.getRow("DeploymentTemplate", notActiveTemplateCriteria) != null) {
					credentialStatus = -1;
				}
			}
			Criteria activeShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new Object[]{Integer.valueOf(0), Integer.valueOf(-2)}, QueryConstants.IN);
			Criteria notActiveShareRepoCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), new Object[]{Integer.valueOf(0), Integer.valueOf(-2)}, QueryConstants.NOT_IN);
			DataObject shareRepoDO = OSDShareRepository.getInstance().getShareRepositoryDO(new Criteria(Column.getColumn("ShareRepository", "SHARE_CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL));

			// For example, an inactive template (-1) plus an active repository gives 1. An active
			// template plus an inactive repository stays 1. No template plus an inactive
			// repository gives -1, and no references at all gives 0.
			if (shareRepoDO.getRow("ShareRepository", activeShareRepoCriteria) != null) {
				credentialStatus = 1;
			} else {
				if (credentialStatus == 0 && shareRepoDO.getRow("ShareRepository", notActiveShareRepoCriteria) != null) {
					credentialStatus = -1;
				}
			}
			return credentialStatus;
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while checking whether credential '" + credentialID + "' is used in OSD...", e);
			throw e;
		}
	}

	/**
	 * Get the remote office relation DO for the given resource ID.We can use this method for DC agent
	 * resources only.
	 *
	 * @param dcResourceID DC Agent resource ID.
	 * @return remote office relation DO of the DC Agent.
	 * @throws Exception
	 */
	public DataObject getResourceRemoteOfficeRelDO(Long dcResourceID) throws Exception {
		try {
			Criteria resourceRelCriteria = new Criteria(Column.getColumn("BranchMemberResourceRel", "RESOURCE_ID"), dcResourceID, QueryConstants.EQUAL);
			return OSDUtil.getInstance().getPersistence().get("BranchMemberResourceRel", resourceRelCriteria);
		} catch (Exception ex) {
			// The {0} and {1} placeholders are filled from the Object array by the logger's
			// message formatting.
			osdLogger.log(Level.WARNING, "Exception in getting remote office ID for DC resource {0} ex : {1}", new Object[]{dcResourceID, ex});
			throw ex;
		}
	}

	/**
	 * Selects only computers with MANAGED_STATUS 61 in the given NetBIOS domain, with no case flag
	 * on the domain. The result feeds getManagedComputerID, which filters it in memory. Returns
	 * null on failure.
	 */
	public DataObject getManagedComputerDO(String domainName) {
		try {
			Table baseTable = Table.getTable("MANAGEDCOMPUTER");
			SelectQuery query = new SelectQueryImpl(baseTable);
			query.addJoin(new Join("MANAGEDCOMPUTER", "RESOURCE", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("MANAGEDCOMPUTER", "MANAGED_STATUS"), 61, QueryConstants.EQUAL);
			// Uses the and(Column, value, comparator) overload, so no separate Criteria object is
			// built for the domain.
			criteria = criteria.and(Column.getColumn("RESOURCE", "DOMAIN_NETBIOS_NAME"), domainName, QueryConstants.EQUAL);
			query.setCriteria(criteria);
			query.addSelectColumn(Column.getColumn("MANAGEDCOMPUTER", "FULL_NAME"));
			query.addSelectColumn(Column.getColumn("MANAGEDCOMPUTER", "GUID"));
			query.addSelectColumn(Column.getColumn("MANAGEDCOMPUTER", "RESOURCE_ID"));
			query.addSelectColumn(Column.getColumn("RESOURCE", "DOMAIN_NETBIOS_NAME"));
			query.addSelectColumn(Column.getColumn("RESOURCE", "RESOURCE_ID"));
			return OSDUtil.getInstance().getPersistence().get(query);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getDomainComputersList : ", ex);
			return null;
		}
	}

	/**
	 * Searches the supplied DataObject in memory and does not query the database. Returns -1 when
	 * either argument is null, when no row matches, or when anything throws, such as a null
	 * DataObject.
	 */
	public Long getManagedComputerID(String computerName, String computerGUID, DataObject managedComputerDO) {
		Long computerID = -1L;
		try {
			if (computerName != null && computerGUID != null) {
				// Full name is matched with case sensitivity off.
				Criteria criteria = new Criteria(new Column("MANAGEDCOMPUTER", "FULL_NAME"), computerName, QueryConstants.EQUAL, Boolean.FALSE);
				// A GUID containing "COMPUTER_DN" is not compared, so such computers are matched
				// by name alone: "PC1" with "COMPUTER_DN=x" matches any PC1 row.
				if (computerGUID.indexOf("COMPUTER_DN") == -1) {
					Criteria CriteriaGUID = new Criteria(new Column("MANAGEDCOMPUTER", "GUID"), computerGUID, QueryConstants.EQUAL);
					criteria = criteria.and(CriteriaGUID);
				}

				Row row = managedComputerDO.getRow("MANAGEDCOMPUTER", criteria);
				if (row != null) {
					computerID = Long.parseLong(row.get("RESOURCE_ID").toString());
				}
			}
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getManagedComputerID : ", ex);
		}
		return computerID;
	}

	/**
	 * Upserts one OSDResourceRelation row keyed by the resource pair. If no row exists for the
	 * pair, a new row with the status is added; otherwise only the first row's STATUS is updated.
	 * Failures are logged and not reported to the caller.
	 */
	public void mapOSDAndDCResource(long osdResourceID, long dcResourceID, int status) {
		try {
			DataObject dataObject;
			Criteria criteria = new Criteria(Column.getColumn("OSDResourceRelation", "RESOURCE_ID"), Long.valueOf(dcResourceID), QueryConstants.EQUAL);
			criteria = criteria.and(new Criteria(Column.getColumn("OSDResourceRelation", "OSD_RESOURCE_ID"), Long.valueOf(osdResourceID), QueryConstants.EQUAL));
			dataObject = OSDUtil.getInstance().getPersistence().get("OSDResourceRelation", criteria);
			if (dataObject.isEmpty()) {
				Row mappingRow = new Row("OSDResourceRelation");
				mappingRow.set("RESOURCE_ID", dcResourceID);
				mappingRow.set("OSD_RESOURCE_ID", osdResourceID);
				mappingRow.set("STATUS", status);
				// The empty DataObject from the lookup is reused as the container for the new row.
				dataObject.addRow(mappingRow);
				OSDUtil.getInstance().getPersistence().add(dataObject);
			} else {
				Row mappingRow = dataObject.getFirstRow("OSDResourceRelation");
				mappingRow.set("STATUS", status);
				dataObject.updateRow(mappingRow);
				OSDUtil.getInstance().getPersistence().update(dataObject);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception caught in mapOSDAndDCResource() " + e);
		}
	}

	/**
	 * Returns null on failure instead of rethrowing, despite the throws clause.
	 */
	public DataObject getDSServerDetailsDO(long remoteOfficeId) throws Exception {
		try {
			Criteria dsCriteria = new Criteria(Column.getColumn("DisServerDetails", "BRANCH_OFFICE_ID"), Long.valueOf(remoteOfficeId), QueryConstants.EQUAL);
			return OSDUtil.getInstance().getPersistence().get("DisServerDetails", dsCriteria);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting DS Server details DO");
		}
		return null;
	}

	public String getDSBaseURL(long remoteOfficeId) throws Exception {
		try {
			DataObject dsDO = getDSServerDetailsDO(remoteOfficeId);
			// A null DataObject from getDSServerDetailsDO throws here; the exception is logged and
			// rethrown below.
			if (dsDO.isEmpty()) {
				return null;
			}
			Row row = dsDO.getFirstRow("DisServerDetails");
			return "http://" + row.get("DS_IPADDRESS").toString().split(",")[0] + ":" + row.get("DS_PORT");
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in getting Base url for remote office : " + remoteOfficeId);
			throw ex;
		}
	}

	/**
	 * Returns an empty DataObject for an unknown ID and null only when the query throws.
	 */
	public DataObject getResourceDO(long resourceId) {
		try {
			Criteria dcResourceCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), Long.valueOf(resourceId), QueryConstants.EQUAL);
			return OSDUtil.getInstance().getPersistence().get("Resource", dcResourceCriteria);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception  in getting resource DO : ", ex);
			return null;
		}
	}
}
