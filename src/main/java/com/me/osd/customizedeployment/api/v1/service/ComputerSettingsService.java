/*
 * Manages settings records keyed by MAC address: it creates them from a request map or from CSV
 * rows, modifies, deletes and reads them back as maps, and validates MAC addresses, IP addresses
 * and computer names. Creation and modification run a chain of Boolean steps. Each step runs only
 * while every earlier step returned true, so the first false skips the rest and becomes the
 * reported status, while validation problems throw APIException. Creation first registers the MAC
 * and writes the base record, then stores the new ID in the request map under computerSettingsIDs
 * for the domain, OU, user account and profile backup steps that follow. Persistence goes through
 * the ComputerSettingsUtil singleton, and each completed add, modify or delete records an event
 * naming the affected MAC addresses.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.csvreader.CsvReader;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDDomainService;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.imaging.api.v1.service.USMTBackupService;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class ComputerSettingsService {

    /**
     * Domain, OU and credential checks go through this instance; it and the users service below
     * are created with each ComputerSettingsService.
     */
    OSDDomainService osdDomainService = new OSDDomainService();
    DeploymentUsersService deploymentUsersService = new DeploymentUsersService();
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Reports, under the key isComputerSettingsConfigured, whether the lookup with a null Criteria
     * returned a non-empty DataObject. Any exception is only logged and the value stays false, so
     * this call never fails.
     */
    public Hashtable isComputerSettingsConfigured() {
        Hashtable hashtable = new Hashtable();
        Boolean isComputerSettingsConfigured = Boolean.FALSE;
        try {
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDO((Criteria) null);
            isComputerSettingsConfigured = computerSettingsDO != null ? !computerSettingsDO.isEmpty() : Boolean.FALSE;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Computer Settings configured status", e);
        }
        hashtable.put("isComputerSettingsConfigured", isComputerSettingsConfigured);
        return hashtable;
    }

    /**
     * Endpoint-facing create. An APIException becomes an error response carrying its code, and any
     * other exception becomes a WebApplicationException with no body. isImport is false, so a
     * domain without credentialID is rejected instead of receiving the root credential.
     */
    public Hashtable addComputerSettings(Map computerSettingsMap, User user) {
        try {
            return addComputerSettingsMap(computerSettingsMap, Boolean.FALSE, user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            throw new WebApplicationException();
        }
    }

    /**
     * Shared by single create and CSV import. The returned map has computerSettingsAddedStatus
     * false when a step returned false without throwing. Validation problems throw instead. Any
     * non-API exception, such as a NullPointerException or ClassCastException from malformed
     * nested maps, is logged and rethrown as GENERIC0005, so callers only ever see APIException.
     */
    public Hashtable addComputerSettingsMap(Map computerSettingsMap, Boolean isImport, User user) throws APIException {
        try {
            if (computerSettingsMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            // The checks run in order, so a map missing both keys reports macAddress first.
            String missingParam = !computerSettingsMap.containsKey("macAddress") ? "macAddress" : !computerSettingsMap.containsKey("computerName") ? "computerName" : null;
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }

            Hashtable outputHash = new Hashtable();

            String macAddress = computerSettingsMap.get("macAddress").toString();
            Boolean computerSettingsStatus = validateMacAddress(macAddress);
            // validateMacAddress either throws or returns true, so the value here always has six
            // two-digit hex groups. Dashes are then rewritten as colons, e.g. 00-1A-2B-3C-4D-5E
            // becomes 00:1A:2B:3C:4D:5E, and a mixed form loses its dashes too, so the MAC is
            // stored and logged in colon form.
            macAddress = macAddress.contains("-") ? macAddress.replaceAll("-", ":") : macAddress;

            // The MAC row is added with the not-deployed status, and every settings record hangs
            // on its ID. A null or non-positive ID is reported with the same code as a badly
            // formed MAC.
            Long macAddressID = computerSettingsStatus ? OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress, OSDConstants.TARGET_NOT_DEPLOYED_STATUS) : null;

            if (macAddressID == null || macAddressID <= 0) {
                throw new APIException("OSDCOMMON0006");
            }

            // Throws OSDCOMPSETTINGS0002 when this MAC already has settings, so a MAC can carry at
            // most one settings record through this path.
            computerSettingsStatus = computerSettingsAvailability(macAddressID);

            // Every section is validated before the base record is written, so a bad domain, OU,
            // user list or backup throws before any row is created.
            computerSettingsStatus = computerSettingsStatus ? validateComputerSettingsMap(computerSettingsMap, isImport) : computerSettingsStatus;

            // Creates the base record and stores its new ID in computerSettingsMap under
            // computerSettingsIDs. Every later step reads that key, so this call must stay ahead
            // of them.
            computerSettingsStatus = computerSettingsStatus ? addComputerNameToSettings(macAddressID, computerSettingsMap) : computerSettingsStatus;

            // Optional sections are applied only when present. Unlike modify, an absent section
            // deletes nothing here, since the record was just created.
            if (computerSettingsMap.containsKey("domainInfo")) {
                computerSettingsStatus = computerSettingsStatus ? addDomainDetailsToSettings(computerSettingsMap) : computerSettingsStatus;
            }

            if (computerSettingsMap.containsKey("ouInfo")) {
                computerSettingsStatus = computerSettingsStatus ? addOUToSettings(computerSettingsMap) : computerSettingsStatus;
            }

            if (computerSettingsMap.containsKey("userAccounts")) {
                computerSettingsStatus = computerSettingsStatus ? addUserAccountsToSettings(computerSettingsMap) : computerSettingsStatus;
            }

            if (computerSettingsMap.containsKey("userProfileBackup")) {
                computerSettingsStatus = computerSettingsStatus ? addUserProfileBackupToSettings(computerSettingsMap) : computerSettingsStatus;
            }

            outputHash.put("computerSettingsAddedStatus", computerSettingsStatus);

            // The event is logged whenever no exception occurred, whichever value the status
            // holds. The third argument tells the listener whether a profile backup section was
            // supplied.
            logComputerSettingsAddedEvent(macAddress, user, computerSettingsMap.containsKey("userProfileBackup"));
            return outputHash;
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Computer Specific Settings...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Wraps the path ID in a one-element list and stores it in the caller's map, so any
     * computerSettingsIDs in the body is replaced by the ID from the path.
     */
    public Hashtable modifyComputerSettings(Long computerSettingsID, Map computerSettingsMap, User user) {
        List computerSettingsIDList = new ArrayList();
        computerSettingsIDList.add(computerSettingsID);
        computerSettingsMap.put("computerSettingsIDs", computerSettingsIDList);
        return modifyComputerSettings(computerSettingsMap, user);
    }

    /**
     * Treats the request as the full new state. Every optional section that is absent is deleted
     * from the targeted records, and every present one replaces what was stored. Errors surface as
     * WebApplicationException, with a response body only for APIException.
     */
    public Hashtable modifyComputerSettings(Map computerSettingsMap, User user) {
        try {
            if (!computerSettingsMap.containsKey("computerSettingsIDs")) {
                throw new APIException("GENERIC0003", null, new String[]{"computerSettingsIDs"});
            }
            Hashtable outputHash = new Hashtable();
            // The value is cast to ArrayList, so it must arrive as that type; another list type
            // fails with ClassCastException and ends as a bodiless error.
            List computerSettingsIDList = (ArrayList) computerSettingsMap.get("computerSettingsIDs");

            // Every ID must exist: the count of MACToComputerSettings rows found has to equal the
            // list size. For example, three IDs with only two matching rows give
            // OSDCOMPSETTINGS0001, and nothing is changed.
            Boolean computerSettingsStatus = isComputerSettingsAvailable(computerSettingsIDList);
            if (!computerSettingsStatus) {
                throw new APIException("OSDCOMPSETTINGS0001");
            }
            // MAC addresses are collected before any change so the modify event can name them.
            List computerSettingsMacToModify = DBUtil.getColumnValuesAsList(ComputerSettingsUtil.getInstance().getComputerSettingsDO(computerSettingsIDList).getRows("DeployedMACAddresses"), "MAC_ADDRESS");

            // isImport is false here, so domainInfo must carry credentialID.
            computerSettingsStatus = validateComputerSettingsMap(computerSettingsMap, Boolean.FALSE);

            // The computer name is changed only when supplied. Unlike the other sections, its
            // absence leaves the stored name alone.
            if (computerSettingsMap.containsKey("computerName")) {
                computerSettingsStatus = computerSettingsStatus ? modifyComputerNameToSettings(computerSettingsMap) : computerSettingsStatus;
            }

            // Domain handling comes before OU and user accounts. Replacing or removing the domain
            // also clears the stored OU and domain users, and the next blocks then write them
            // again from the request.
            if (computerSettingsMap.containsKey("domainInfo")) {
                computerSettingsStatus = computerSettingsStatus ? addDomainDetailsToSettings(computerSettingsMap) : computerSettingsStatus;
            } else {
                computerSettingsStatus = computerSettingsStatus ? deleteExistingDomainInfoFromSettings(computerSettingsIDList) : computerSettingsStatus;
            }

            if (computerSettingsMap.containsKey("ouInfo")) {
                computerSettingsStatus = computerSettingsStatus ? addOUToSettings(computerSettingsMap) : computerSettingsStatus;
            } else {
                computerSettingsStatus = computerSettingsStatus ? deleteExistingOUFromSettings(computerSettingsIDList) : computerSettingsStatus;
            }

            if (computerSettingsMap.containsKey("userAccounts")) {
                computerSettingsStatus = computerSettingsStatus ? addUserAccountsToSettings(computerSettingsMap) : computerSettingsStatus;
            } else {
                // Without userAccounts, both local and domain users are removed.
                computerSettingsStatus = computerSettingsStatus ? deleteExistingLocalUsersFromSettings(computerSettingsIDList) : computerSettingsStatus;
                computerSettingsStatus = computerSettingsStatus ? deleteExistingDomainUsersFromSettings(computerSettingsIDList) : computerSettingsStatus;
            }

            if (computerSettingsMap.containsKey("userProfileBackup")) {
                computerSettingsStatus = computerSettingsStatus ? addUserProfileBackupToSettings(computerSettingsMap) : computerSettingsStatus;
            } else {
                computerSettingsStatus = computerSettingsStatus ? deleteExistingUserProfilesFromSettings(computerSettingsIDList) : computerSettingsStatus;
            }
            outputHash.put("computerSettingsModifiedStatus", computerSettingsStatus);

            logComputerSettingsModifiedEvent(computerSettingsMacToModify, user);
            return outputHash;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e) {
            throw new WebApplicationException();
        }
    }

    /**
     * Throws OSDCOMMON0007 for null or empty input and OSDCOMMON0006 for anything other than six
     * two-digit hex groups separated by colons or dashes. It never returns false.
     */
    private Boolean validateMacAddress(String macAddress) throws APIException {
        if (macAddress != null && !macAddress.isEmpty()) {
            if (!macAddress.matches("^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")) {
                throw new APIException("OSDCOMMON0006");
            }
            return Boolean.TRUE;
        }

        throw new APIException("OSDCOMMON0007");
    }

    public Boolean validateIPAddress(String ipAddress) throws APIException {
        if (ipAddress != null && !ipAddress.isEmpty()) {
            if (!ipAddress.matches("^(([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9]{2}|2[0-4][0-9]|25[0-5])$")) {
                throw new APIException("OSDCOMMON0013");
            }
            return Boolean.TRUE;
        }
        throw new APIException("OSDCOMMON0014");
    }

    /**
     * Succeeds only when no settings exist yet for the MAC ID; otherwise it throws rather than
     * returning false.
     */
    private Boolean computerSettingsAvailability(Long macAddressID) throws APIException {
        DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDOForMac(macAddressID);
        if (computerSettingsDO != null && !computerSettingsDO.isEmpty()) {
            throw new APIException("OSDCOMPSETTINGS0002");
        }
        return Boolean.TRUE;
    }

    /**
     * True only when a non-empty DataObject comes back and its MACToComputerSettings row count
     * equals the number of requested IDs. A list containing any unknown ID gives false.
     */
    private Boolean isComputerSettingsAvailable(List computerSettingsIDList) {
        DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getComputerSettingsDO(computerSettingsIDList);
        if (computerSettingsDO != null && !computerSettingsDO.isEmpty()) {
            if (computerSettingsDO.size("MACToComputerSettings") == computerSettingsIDList.size()) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        }
        return Boolean.FALSE;
    }

    /**
     * Creates the base record only after the name passes. validateComputerName throws instead of
     * returning false, so the result really depends on whether the insert produced rows.
     */
    private Boolean addComputerNameToSettings(Long macAddressID, Map computerSettingsMap) throws Exception {
        if (!computerSettingsMap.containsKey("computerName")) {
            throw new APIException("GENERIC0003", null, new String[]{"computerName"});
        }

        Boolean computerNameAddition = validateComputerName(computerSettingsMap.get("computerName").toString());

        computerNameAddition = computerNameAddition ? addNewComputerSettings(macAddressID, computerSettingsMap) : computerNameAddition;

        return computerNameAddition;
    }

    /**
     * Updates the stored record for all listed IDs from the values in the map. Returns true only
     * if the util returns a non-empty DataObject.
     */
    private Boolean modifyComputerNameToSettings(Map computerSettingsMap) throws APIException {
        String missingParam = !computerSettingsMap.containsKey("computerName") ? "computerName" : !computerSettingsMap.containsKey("computerSettingsIDs") ? "computerSettingsIDs" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }

        Boolean computerNameAddition = validateComputerName(computerSettingsMap.get("computerName").toString());

        if (computerNameAddition) {
            List computerSettingsIDList = (ArrayList) computerSettingsMap.get("computerSettingsIDs");
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().modifyComputerSettings(computerSettingsIDList, computerSettingsMap);
            computerNameAddition = (computerSettingsDO != null && !computerSettingsDO.isEmpty()) ? Boolean.TRUE : Boolean.FALSE;
        }
        return computerNameAddition;
    }

    /**
     * Replaces the domain for the listed records. After the domain and its credential are checked,
     * existing domain info, including OU and domain users, is removed and the new domain is
     * mapped. credentialID is mandatory here; on the import path, validation has already filled it
     * in.
     */
    private Boolean addDomainDetailsToSettings(Map computerSettingsMap) throws Exception {
        String missingParam = !computerSettingsMap.containsKey("domainInfo") ? "domainInfo" : !computerSettingsMap.containsKey("computerSettingsIDs") ? "computerSettingsIDs" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }

        Map domainDetailsMap = (Map) computerSettingsMap.get("domainInfo");
        List computerSettingsIDList = (ArrayList) computerSettingsMap.get("computerSettingsIDs");
        // Parsed before any domain check, so a missing domainID fails here with a
        // NullPointerException, which the public callers report as a generic error.
        Long domainID = Long.parseLong(domainDetailsMap.get("domainID").toString());

        Boolean domainDetailsAddition = osdDomainService.validateExistingDomain(domainDetailsMap);

        if (domainDetailsMap.containsKey("credentialID")) {
            Long credentialID = Long.parseLong(domainDetailsMap.get("credentialID").toString());
            domainDetailsAddition = domainDetailsAddition ? osdDomainService.validateExistingDomainCredential(domainID, credentialID) : domainDetailsAddition;
        } else {
            throw new APIException("GENERIC0003", null, new String[]{"credentialID"});
        }

        domainDetailsAddition = domainDetailsAddition ? deleteExistingDomainInfoFromSettings(computerSettingsIDList) : domainDetailsAddition;

        domainDetailsAddition = domainDetailsAddition ? mapDomainDetailsToSettings(computerSettingsIDList, domainDetailsMap) : domainDetailsAddition;

        return domainDetailsAddition;
    }

    /**
     * Clears the domain, OU and domain users together, because OU and domain users are resolved
     * against the domain. Each delete returns true, so all three always run.
     */
    private Boolean deleteExistingDomainInfoFromSettings(List computerSettingsIDList) {
        Boolean domainDetailsAddition = Boolean.TRUE;

        domainDetailsAddition = domainDetailsAddition ? deleteExistingDomainDetailsFromSettings(computerSettingsIDList) : domainDetailsAddition;

        domainDetailsAddition = domainDetailsAddition ? deleteExistingOUFromSettings(computerSettingsIDList) : domainDetailsAddition;

        domainDetailsAddition = domainDetailsAddition ? deleteExistingDomainUsersFromSettings(computerSettingsIDList) : domainDetailsAddition;

        return domainDetailsAddition;
    }

    /**
     * Checks each present section without writing anything. With isImport true and no credentialID
     * in domainInfo, the domain's root credential ID is looked up and written into domainInfo so
     * the later add step finds it. A lookup result of -1 means none exists and is reported as a
     * missing credentialID.
     */
    private Boolean validateComputerSettingsMap(Map computerSettingsMap, Boolean isImport) throws Exception {
        Boolean computerSettingsMapStatus = Boolean.TRUE;

        if (computerSettingsMap.containsKey("computerName")) {
            computerSettingsMapStatus = validateComputerName(computerSettingsMap.get("computerName").toString());
        }

        if (computerSettingsMapStatus && computerSettingsMap.containsKey("domainInfo")) {
            Map domainDetailsMap = (Map) computerSettingsMap.get("domainInfo");

            computerSettingsMapStatus = osdDomainService.validateExistingDomain(domainDetailsMap);

            Long domainID = Long.parseLong(domainDetailsMap.get("domainID").toString());
            if (domainDetailsMap.containsKey("credentialID")) {
                Long credentialID = Long.parseLong(domainDetailsMap.get("credentialID").toString());
                osdDomainService.validateExistingDomainCredential(domainID, credentialID);
            } else if (isImport) {
                Long credentialID = OSDUtil.getInstance().getRootCredentialIDForDomain(domainID);
                if (credentialID == -1) {
                    throw new APIException("GENERIC0003", null, new String[]{"credentialID"});
                }
                domainDetailsMap.put("credentialID", credentialID);
                computerSettingsMap.put("domainInfo", domainDetailsMap);
            } else {
                throw new APIException("GENERIC0003", null, new String[]{"credentialID"});
            }
        }

        // An OU is validated against the domain from domainInfo, so ouInfo without domainInfo is
        // rejected. domainName, isADDomain and ouName must be present, or toString throws.
        if (computerSettingsMapStatus && computerSettingsMap.containsKey("ouInfo")) {
            if (!computerSettingsMap.containsKey("domainInfo")) {
                throw new APIException("GENERIC0003", null, new String[]{"domainInfo"});
            }

            Map domainDetailsMap = (Map) computerSettingsMap.get("domainInfo");
            Map ouMap = (Map) computerSettingsMap.get("ouInfo");

            String domainName = domainDetailsMap.get("domainName").toString();
            Boolean isADDomain = Boolean.parseBoolean(domainDetailsMap.get("isADDomain").toString());
            String ouName = ouMap.get("ouName").toString();
            if (ouMap.get("distinguishedName") == null) {
                throw new APIException("GENERIC0003", null, new String[]{"distinguishedName"});
            }

            computerSettingsMapStatus = osdDomainService.validateDomainOUName(domainName, ouName, isADDomain);
        }

        // Local users need a userIDs list, which is checked against the deployment users. Domain
        // users need domainInfo, because their names are checked against that domain.
        if (computerSettingsMapStatus && computerSettingsMap.containsKey("userAccounts")) {
            Map userAccountsMap = (Map) computerSettingsMap.get("userAccounts");

            if (userAccountsMap.containsKey("localUsers")) {
                Map localUserMap = (Map) userAccountsMap.get("localUsers");

                if (!localUserMap.containsKey("userIDs")) {
                    throw new APIException("GENERIC0003", null, new String[]{"userIDs"});
                }

                List localUserIDList = (ArrayList) localUserMap.get("userIDs");

                computerSettingsMapStatus = deploymentUsersService.validateDeploymentUserIDList(localUserIDList);
            }

            if (computerSettingsMapStatus && userAccountsMap.containsKey("domainUsers")) {
                if (!computerSettingsMap.containsKey("domainInfo")) {
                    throw new APIException("GENERIC0003", null, new String[]{"domainInfo"});
                }

                Map domainDetailsMap = (Map) computerSettingsMap.get("domainInfo");
                List domainUsersList = (ArrayList) userAccountsMap.get("domainUsers");

                computerSettingsMapStatus = deploymentUsersService.validateDomainUserName(domainUsersList, domainDetailsMap);
            }
        }

        // Profile backup content is checked by the backup service, not here.
        if (computerSettingsMapStatus && computerSettingsMap.containsKey("userProfileBackup")) {
            Map userProfileBackupMap = (Map) computerSettingsMap.get("userProfileBackup");
            computerSettingsMapStatus = new USMTBackupService().validateUserProfiles(userProfileBackupMap);
        }
        return computerSettingsMapStatus;
    }

    /**
     * Rejects null or empty names with OSDCOMMON0008 and names over 15 characters with
     * OSDCOMMON0009. Otherwise it requires letters, digits and hyphens with no leading or trailing
     * hyphen: PC-01 passes, and -PC01 throws OSDCOMMON0010, whose argument lists characters to
     * show the user.
     */
    public Boolean validateComputerName(String computerName) throws APIException {
        if (computerName != null && !computerName.isEmpty()) {
            if (computerName.length() > 15) {
                throw new APIException("OSDCOMMON0009");
            }
            if (!computerName.matches("^(([a-zA-Z0-9]|[a-zA-Z0-9][a-zA-Z0-9-]*[a-zA-Z0-9]).)*([A-Za-z0-9]|[A-Za-z0-9][A-Za-z0-9-]*[A-Za-z0-9])$")) {
                throw new APIException("OSDCOMMON0010", null, new String[]{"`~!@#$%^&*()_+=[]{};:'\"\\|,.<>/?"});
            }
            return Boolean.TRUE;
        }
        throw new APIException("OSDCOMMON0008");
    }

    /**
     * Strips template markers before normal validation, so the length and character rules apply to
     * the name without them. LAB{001} is checked as LAB001 and PC-<SERIALNO> as PC-SERIALNO.
     * Braces are removed only when the first { comes before the first }, and the SERIALNO marker
     * is stripped only when that brace case did not apply.
     */
    public Boolean validateComputerNamePattern(String computerName) throws APIException {
        if (computerName != null && !computerName.isEmpty()) {
            if (computerName.contains("{") && computerName.contains("}") && computerName.indexOf("{") < computerName.indexOf("}")) {
                computerName = computerName.replace("{", "");
                computerName = computerName.replace("}", "");
            } else if (computerName.contains("<SERIALNO>")) {
                computerName = computerName.replace("<", "");
                computerName = computerName.replace(">", "");
            }
            return validateComputerName(computerName);
        }
        throw new APIException("OSDCOMMON0008");
    }

    /**
     * The new MAC_SETTINGS_ID comes from the first MACToComputerSettings row and is stored as a
     * one-element list. That is the shape modify uses, so the shared add steps work for both.
     */
    private Boolean addNewComputerSettings(Long macAddressID, Map computerSettingsMap) throws Exception {
        DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().addComputerSettings(macAddressID, computerSettingsMap);
        if (computerSettingsDO != null && !computerSettingsDO.isEmpty()) {
            List computerIDList = new ArrayList();
            computerIDList.add(computerSettingsDO.getFirstValue("MACToComputerSettings", "MAC_SETTINGS_ID"));
            computerSettingsMap.put("computerSettingsIDs", computerIDList);
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    private Boolean deleteExistingDomainDetailsFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteDomainDetailsFromComputerSettings(computerSettingsIDList);
        return Boolean.TRUE;
    }

    /**
     * Only the domain name and credential ID are passed on for storage; domainID and isADDomain
     * from the map are not.
     */
    private Boolean mapDomainDetailsToSettings(List computerSettingsIDList, Map domainDetailsMap) {
        String domainName = domainDetailsMap.get("domainName").toString();
        Long credentialID = Long.parseLong(domainDetailsMap.get("credentialID").toString());

        DataObject domainSettingsDO = ComputerSettingsUtil.getInstance().addDomainForComputerSettings(computerSettingsIDList, domainName, credentialID);
        if (domainSettingsDO != null && !domainSettingsDO.isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Local users are replaced when localUsers is present and removed otherwise. Domain users are
     * replaced only when both domainUsers and domainInfo are present, and removed in every other
     * case.
     */
    private Boolean addUserAccountsToSettings(Map computerSettingsMap) throws Exception {
        String missingParam = !computerSettingsMap.containsKey("userAccounts") ? "userAccounts" : !computerSettingsMap.containsKey("computerSettingsIDs") ? "computerSettingsIDs" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }

        Map userAccountsMap = (Map) computerSettingsMap.get("userAccounts");
        List computerSettingsIDList = (ArrayList) computerSettingsMap.get("computerSettingsIDs");

        Boolean userAccountsAdditionStatus = Boolean.TRUE;

        if (userAccountsMap.containsKey("localUsers")) {
            userAccountsAdditionStatus = userAccountsAdditionStatus ? addLocalUsersToSettings(computerSettingsIDList, userAccountsMap) : userAccountsAdditionStatus;
        } else {
            userAccountsAdditionStatus = userAccountsAdditionStatus ? deleteExistingLocalUsersFromSettings(computerSettingsIDList) : userAccountsAdditionStatus;
        }

        if (userAccountsMap.containsKey("domainUsers") && computerSettingsMap.containsKey("domainInfo")) {
            userAccountsAdditionStatus = userAccountsAdditionStatus ? addDomainUsersToSettings(computerSettingsIDList, userAccountsMap, computerSettingsMap) : userAccountsAdditionStatus;
        } else {
            userAccountsAdditionStatus = userAccountsAdditionStatus ? deleteExistingDomainUsersFromSettings(computerSettingsIDList) : userAccountsAdditionStatus;
        }
        return userAccountsAdditionStatus;
    }

    /**
     * Revalidates the IDs, then deletes the existing local users before mapping the new list, so
     * the result replaces the old set rather than merging with it.
     */
    private Boolean addLocalUsersToSettings(List computerSettingsIDList, Map userAccountsMap) throws APIException {
        if (!userAccountsMap.containsKey("localUsers")) {
            throw new APIException("GENERIC0003", null, new String[]{"localUsers"});
        }

        Map localUserMap = (Map) userAccountsMap.get("localUsers");

        if (!localUserMap.containsKey("userIDs")) {
            throw new APIException("GENERIC0003", null, new String[]{"userIDs"});
        }

        List localUserIDList = (ArrayList) localUserMap.get("userIDs");

        Boolean localUserAdditionStatus = deploymentUsersService.validateDeploymentUserIDList(localUserIDList);

        localUserAdditionStatus = localUserAdditionStatus ? deleteExistingLocalUsersFromSettings(computerSettingsIDList) : localUserAdditionStatus;

        localUserAdditionStatus = localUserAdditionStatus ? mapLocalUsersToSettings(computerSettingsIDList, localUserIDList) : localUserAdditionStatus;

        return localUserAdditionStatus;
    }

    private Boolean deleteExistingLocalUsersFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteLocalUsersFromComputerSettings(computerSettingsIDList);
        return Boolean.TRUE;
    }

    private Boolean mapLocalUsersToSettings(List computerSettingsIDList, List localUserIDList) {
        DataObject localUserSettingsDO = ComputerSettingsUtil.getInstance().addLocalUsersForComputerSettings(computerSettingsIDList, localUserIDList);
        if (localUserSettingsDO != null && !localUserSettingsDO.isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * User names are checked against domainInfo before the old domain users are deleted, so a
     * check that returns false leaves the stored users in place.
     */
    private Boolean addDomainUsersToSettings(List computerSettingsIDList, Map userAccountsMap, Map computerSettingsMap) throws Exception {
        String missingParam = !userAccountsMap.containsKey("domainUsers") ? "domainUsers" : !computerSettingsMap.containsKey("domainInfo") ? "domainInfo" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }

        Map domainDetailsMap = (Map) computerSettingsMap.get("domainInfo");
        List domainUsersList = (ArrayList) userAccountsMap.get("domainUsers");

        Boolean domainUserAdditionStatus = osdDomainService.validateExistingDomain(domainDetailsMap);

        domainUserAdditionStatus = domainUserAdditionStatus ? deploymentUsersService.validateDomainUserName(domainUsersList, domainDetailsMap) : domainUserAdditionStatus;

        domainUserAdditionStatus = domainUserAdditionStatus ? deleteExistingDomainUsersFromSettings(computerSettingsIDList) : domainUserAdditionStatus;

        domainUserAdditionStatus = domainUserAdditionStatus ? mapDomainUsersToSettings(computerSettingsIDList, domainUsersList, domainDetailsMap) : domainUserAdditionStatus;

        return domainUserAdditionStatus;
    }

    private Boolean deleteExistingDomainUsersFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteDomainUsersFromComputerSettings(computerSettingsIDList);
        return Boolean.TRUE;
    }

    private Boolean mapDomainUsersToSettings(List computerSettingsIDList, List domainUsersList, Map domainDetailsMap) {
        DataObject domainUserSettingsDO = ComputerSettingsUtil.getInstance().addDomainUsersForComputerSettings(computerSettingsIDList, domainUsersList, domainDetailsMap);
        if (domainUserSettingsDO != null && !domainUserSettingsDO.isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * A missing ouInfo, computerSettingsIDs or domainInfo is reported as no data rather than as a
     * named missing parameter.
     */
    private Boolean addOUToSettings(Map computerSettingsMap) throws Exception {
        if (!computerSettingsMap.containsKey("ouInfo") || !computerSettingsMap.containsKey("computerSettingsIDs") || !computerSettingsMap.containsKey("domainInfo")) {
            throw APIException.noDataAvailable();
        }

        Map domainDetailsMap = (Map) computerSettingsMap.get("domainInfo");
        Map ouMap = (Map) computerSettingsMap.get("ouInfo");
        List computerSettingsIDList = (ArrayList) computerSettingsMap.get("computerSettingsIDs");

        String domainName = domainDetailsMap.get("domainName").toString();
        Boolean isADDomain = Boolean.parseBoolean(domainDetailsMap.get("isADDomain").toString());
        String ouName = ouMap.get("ouName").toString();
        // distinguishedName is required at this point. Validation rejects a request that lacks
        // it before anything is written.
        String ouDistinguishedName = ouMap.get("distinguishedName").toString();

        Boolean ouAdditionStatus = osdDomainService.validateExistingDomain(domainDetailsMap);

        ouAdditionStatus = ouAdditionStatus ? osdDomainService.validateDomainOUName(domainName, ouName, isADDomain) : ouAdditionStatus;

        // Old OU rows are deleted only after the domain and OU name pass. The OU label and its
        // distinguished name are then stored.
        ouAdditionStatus = ouAdditionStatus ? deleteExistingOUFromSettings(computerSettingsIDList) : ouAdditionStatus;

        ouAdditionStatus = ouAdditionStatus ? mapOUToSettings(computerSettingsIDList, ouName, ouDistinguishedName) : ouAdditionStatus;

        return ouAdditionStatus;
    }

    private Boolean deleteExistingOUFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteOUFromComputerSettings(computerSettingsIDList);
        return Boolean.TRUE;
    }

    private Boolean mapOUToSettings(List computerSettingsIDList, String ouName, String ouDistinguishedName) {
        DataObject ouSettingsDO = ComputerSettingsUtil.getInstance().addOUForComputerSettings(computerSettingsIDList, ouName, ouDistinguishedName);
        if (ouSettingsDO != null && !ouSettingsDO.isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Replaces any stored profile selection with the given backupID and userProfiles; both keys
     * are required.
     */
    private Boolean addUserProfileBackupToSettings(Map computerSettingsMap) throws APIException {
        if (!computerSettingsMap.containsKey("userProfileBackup")) {
            throw new APIException("GENERIC0003", null, new String[]{"userProfileBackup"});
        }

        List computerSettingsIDList = (ArrayList) computerSettingsMap.get("computerSettingsIDs");
        Map userProfileBackupMap = (Map) computerSettingsMap.get("userProfileBackup");

        String missingParam = !userProfileBackupMap.containsKey("backupID") ? "backupID" : !userProfileBackupMap.containsKey("userProfiles") ? "userProfiles" : null;
        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }

        Boolean backupAdditionStatus = deleteExistingUserProfilesFromSettings(computerSettingsIDList);
        backupAdditionStatus = backupAdditionStatus ? mapUserProfilesToSettings(computerSettingsIDList, userProfileBackupMap) : backupAdditionStatus;
        return backupAdditionStatus;
    }

    private Boolean deleteExistingUserProfilesFromSettings(List computerSettingsIDList) {
        ComputerSettingsUtil.getInstance().deleteUserProfilesFromComputerSettings(computerSettingsIDList);
        return Boolean.TRUE;
    }

    private Boolean mapUserProfilesToSettings(List computerSettingsIDList, Map userProfileBackupMap) throws APIException {
        if (!userProfileBackupMap.containsKey("userProfiles")) {
            throw new APIException("GENERIC0003", null, new String[]{"userProfiles"});
        }

        Long backupID = Long.parseLong(userProfileBackupMap.get("backupID").toString());
        List userProfilesList = (ArrayList) userProfileBackupMap.get("userProfiles");

        DataObject userProfilesDO = ComputerSettingsUtil.getInstance().addUserProfilesForComputerSettings(computerSettingsIDList, backupID, userProfilesList);
        if (userProfilesDO != null && !userProfilesDO.isEmpty()) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }

    /**
     * Single-ID delete; an APIException becomes an error response.
     */
    public Map deleteComputerSettings(Long computerSettingsID, User user) {
        try {
            List computerSettingsIDList = new ArrayList();
            computerSettingsIDList.add(computerSettingsID);
            return deleteComputerSettings(computerSettingsIDList, user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Bulk delete using the computerSettingsIDs list from the body, which is cast to ArrayList.
     */
    public Map deleteComputerSettings(Map computerSettingsIDMap, User user) {
        try {
            if (!computerSettingsIDMap.containsKey("computerSettingsIDs")) {
                throw new APIException("GENERIC0003", null, new String[]{"computerSettingsIDs"});
            }
            List computerSettingsIDList = (ArrayList) computerSettingsIDMap.get("computerSettingsIDs");
            return deleteComputerSettings(computerSettingsIDList, user);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * MACs are read before deletion, because the rows are gone afterwards and the delete event
     * needs them. A false result from the util is logged and thrown as GENERIC0005 before any
     * event is recorded. A DataAccessException while reading the MAC rows is also reported as
     * GENERIC0005.
     */
    public Map deleteComputerSettings(List computerSettingsIDList, User user) throws APIException {
        try {
            Map deleteResponseMap = new HashMap();
            List computerSettingsMacToDelete = DBUtil.getColumnValuesAsList(ComputerSettingsUtil.getInstance().getComputerSettingsDO(computerSettingsIDList).getRows("DeployedMACAddresses"), "MAC_ADDRESS");
            
            if (!ComputerSettingsUtil.getInstance().deleteComputerSettings(computerSettingsIDList)) {
                osdLogger.log(Level.WARNING, "Unable to delete Computer Specific Settings...");
                throw new APIException("GENERIC0005");
            }
            deleteResponseMap.put("computerSettingsDeleteStatus", Boolean.TRUE);
            
            logComputerSettingsDeletedEvent(computerSettingsMacToDelete, user);
            return deleteResponseMap;
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings MacAddresses.", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * A missing or empty record yields OSDCOMPSETTINGS0001 as an error response.
     */
    public Map getComputerSettingsDetails(Long computerSettingsID) {
        Map computerSettingsMap = new HashMap();
        try {
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getCompleteComputerSettingsDO(computerSettingsID);
            if (computerSettingsDO == null || computerSettingsDO.isEmpty()) {
                throw new APIException("OSDCOMPSETTINGS0001");
            }
            computerSettingsMap = getComputerSettingsDetails(computerSettingsDO);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return computerSettingsMap;
    }

    /**
     * Unlike the lookup by settings ID, a MAC without settings returns an empty map instead of an
     * error, so an empty result means no settings.
     */
    public Map getComputerSettingsDetailsForMac(Long macAddrID) throws APIException {
        Map computerSettingsMap = new HashMap();
        try {
            DataObject computerSettingsDO = ComputerSettingsUtil.getInstance().getCompleteComputerSettingsDOForMac(macAddrID);
            if (computerSettingsDO != null && !computerSettingsDO.isEmpty()) {
                computerSettingsMap = getComputerSettingsDetails(computerSettingsDO);
            }
        } catch (APIException e) {
            throw e;
        }
        return computerSettingsMap;
    }

    /**
     * Builds the response map from a loaded DataObject, and optional sections appear only when
     * their table is present. The keys match the request keys, but some shapes differ. For
     * example, userAccounts holds lists of user maps, not the localUsers.userIDs form that
     * validation expects.
     */
    public Map getComputerSettingsDetails(DataObject computerSettingsDO) throws APIException {
        Map computerSettingsMap = new HashMap();
        try {
            if (computerSettingsDO == null || computerSettingsDO.isEmpty()) {
                throw new APIException("OSDCOMPSETTINGS0001");
            }

            computerSettingsMap.put("macAddress", computerSettingsDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS"));

            computerSettingsMap.put("computerName", computerSettingsDO.getFirstValue("MACToComputerSettings", "COMPUTER_NAME"));

            if (computerSettingsDO.containsTable("MacSettingsDomains")) {
                Map domainMap = new HashMap();

                String domainName = computerSettingsDO.getFirstValue("MacSettingsDomains", "DOMAIN_NAME").toString();
                domainMap.put("domainName", domainName);

                // domainID and isADDomain appear only when the managed domain table is present;
                // credentialID always comes from the settings row.
                if (computerSettingsDO.containsTable("ManagedDomain")) {
                    domainMap.put("domainID", computerSettingsDO.getFirstValue("ManagedDomain", "RESOURCE_ID"));
                    domainMap.put("isADDomain", computerSettingsDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN"));
                }
                domainMap.put("credentialID", computerSettingsDO.getFirstValue("MacSettingsDomains", "SET_CREDENTIAL_ID"));
                if (computerSettingsDO.containsTable("Credential")) {
                    domainMap.put("credentialName", computerSettingsDO.getFirstValue("Credential", "CREDENTIAL_NAME"));
                    domainMap.put("credentialUserName", computerSettingsDO.getFirstValue("Credential", "CRD_USERNAME"));
                }
                computerSettingsMap.put("domainInfo", domainMap);
            }

            if (computerSettingsDO.containsTable("DomainOU")) {
                Map ouMap = new HashMap();
                ouMap.put("ouID", computerSettingsDO.getFirstValue("DomainOU", "DOMAIN_OU_ID"));
                ouMap.put("ouName", computerSettingsDO.getFirstValue("DomainOU", "OU_LABEL_NAME"));
                ouMap.put("distinguishedName", computerSettingsDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME"));
                computerSettingsMap.put("ouInfo", ouMap);
            }

            // Empty when neither user table is present, and then the userAccounts key is left out.
            Map userAccountsMap = getUserAccountsForComputerSettings(computerSettingsDO);
            if (!userAccountsMap.isEmpty()) {
                computerSettingsMap.put("userAccounts", userAccountsMap);
            }

            if (computerSettingsDO.containsTable("USMTBackupDetails")) {
                computerSettingsMap.put("userProfileBackup", new USMTBackupService().getUserProfileBackupDetailsForTemplate(computerSettingsDO));
            }
        } catch (APIException e) {
            throw e;
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings details.", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
        return computerSettingsMap;
    }

    /**
     * Each domain user row becomes userID, userName, groupName and guid; each local user row
     * becomes the same keys without guid. List order follows the DataObject's row iterator.
     */
    private Map getUserAccountsForComputerSettings(DataObject computerSettingsDO) throws Exception {
        Map userAccountsMap = new HashMap();
        if (computerSettingsDO.containsTable("DomainUserAccounts")) {
            List domainUsersList = new ArrayList();
            Iterator domainUserIte = computerSettingsDO.getRows("DomainUserAccounts");
            while (domainUserIte.hasNext()) {
                Row domainUserRow = (Row) domainUserIte.next();
                Map domainUserMap = new HashMap();
                domainUserMap.put("userID", domainUserRow.get("DOMAIN_USER_ACCOUNT_ID"));
                domainUserMap.put("userName", domainUserRow.get("USER_ACCOUNT_NAME"));
                domainUserMap.put("groupName", domainUserRow.get("USER_ACCOUNT_GROUP_NAME"));
                domainUserMap.put("guid", domainUserRow.get("USER_ACCOUNT_GUID"));
                domainUsersList.add(domainUserMap);
            }
            userAccountsMap.put("domainUsers", domainUsersList);
        }

        if (computerSettingsDO.containsTable("DeploymentUsers")) {
            List localUsersList = new ArrayList();
            Iterator localUserIte = computerSettingsDO.getRows("DeploymentUsers");
            while (localUserIte.hasNext()) {
                Row localUserRow = (Row) localUserIte.next();
                Map localUserMap = new HashMap();
                localUserMap.put("userID", localUserRow.get("DEPLOYMENT_USER_ID"));
                localUserMap.put("userName", localUserRow.get("USER_NAME"));
                localUserMap.put("groupName", localUserRow.get("GROUP_NAME"));
                localUsersList.add(localUserMap);
            }
            userAccountsMap.put("localUsers", localUsersList);
        }
        return userAccountsMap;
    }

    /**
     * Each row goes through the shared add path with isImport true, and an APIException counts as
     * a failure while the loop moves on. addComputerSettingsMap converts every other exception to
     * APIException, so each row lands in one count; ten rows with three rejected give 7 added and
     * 3 failed. Only a null file or a CSV-level problem fails the whole request.
     */
    public Map importComputerSettings(File computerSettingsCSVFile, User user) {
        try {
            if (computerSettingsCSVFile == null) {
                throw new APIException("OSDCOMPSETTINGS0003");
            }
            Map responseMap = new HashMap();
            List<Map> computerSettingsList = getComputerSettingsListFromCSV(computerSettingsCSVFile);
            Iterator<Map> computerSettingsIte = computerSettingsList.iterator();
            int successCount = 0, failureCount = 0;
            while (computerSettingsIte.hasNext()) {
                Map computerSettingsMap = computerSettingsIte.next();
                try {
                    addComputerSettingsMap(computerSettingsMap, Boolean.TRUE, user);
                    successCount++;
                } catch (APIException e) {
                    failureCount++;
                }
            }
            responseMap.put("addedComputerSettingsCount", successCount);
            responseMap.put("failedComputerSettingsCount", failureCount);
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * The header row must equal CSV_HEADERS exactly, in the same order and spelling. A null or
     * empty header row gives OSDCOMPSETTINGS0004 and any other mismatch OSDCOMPSETTINGS0005. Each
     * record yields only macAddress, computerName and a domainInfo holding just domainName, and an
     * IOException becomes GENERIC0005.
     */
    private List<Map> getComputerSettingsListFromCSV(File computerSettingsCSVFile) throws APIException {
        // try-with-resources closes the reader even when a header check throws.
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(computerSettingsCSVFile))) {
            CsvReader csvReader = new CsvReader(bufferedReader);
            csvReader.readHeaders();
            String[] headers = csvReader.getHeaders();
            if (headers == null || headers.length <= 0) {
                throw new APIException("OSDCOMPSETTINGS0004");
            }
            if (!Arrays.deepEquals(headers, ComputerSettingsServiceConstants.CSV_HEADERS)) {
                throw new APIException("OSDCOMPSETTINGS0005");
            }
            List<Map> computerSettingsList = new ArrayList();

            while (csvReader.readRecord()) {
                Map computerSettingsMap = new HashMap();
                if (csvReader.getIndex("MAC_ADDRESS") != -1) {
                    computerSettingsMap.put("macAddress", csvReader.get("MAC_ADDRESS"));
                }
                if (csvReader.getIndex("COMPUTER_NAME") != -1) {
                    computerSettingsMap.put("computerName", csvReader.get("COMPUTER_NAME"));
                }
                // domainInfo carries only the name here; on the import path, validation adds the
                // credentialID.
                if (csvReader.getIndex("DOMAIN_NAME") != -1) {
                    Map domainMap = new HashMap();
                    domainMap.put("domainName", csvReader.get("DOMAIN_NAME"));
                    computerSettingsMap.put("domainInfo", domainMap);
                }
                computerSettingsList.add(computerSettingsMap);
            }
            return computerSettingsList;
        } catch (IOException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Specific Settings list from csv...", e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[0]);
        }
    }

    /**
     * Errors from event logging or the listener are logged and swallowed, so a record that was
     * already saved is never reported as failed. The listener receives 1 when isUSMTAdded is true
     * and 0 otherwise.
     */
    private void logComputerSettingsAddedEvent(String macAddress, User user, Boolean isUSMTAdded) {
        try {
            String i18nKey = "osd.settings.CREATE_COMPUTER_SETTINGS_EVENT";
            Object i18nArgs = macAddress;
            DCEventLogUtil.getInstance().addEvent(10054, user.getName(), null, i18nKey, i18nArgs, false);
            OSDMETrackUtil.getInstance().invokeMachineSettingsListener(1, (isUSMTAdded ? 1 : 0));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Computer Settings added event...", e);
        }
    }

    /**
     * Joins the MACs with commas to form the event argument; for example, two records give
     * 00:1A:2B:3C:4D:5E,00:1A:2B:3C:4D:5F. Errors here are only logged.
     */
    private void logComputerSettingsModifiedEvent(List computerSettingsMacList, User user) {
        try {
            StringJoiner macAddressess = new StringJoiner(",");
            Iterator macItr = computerSettingsMacList.iterator();

            while (macItr.hasNext()) {
                Object macAddress = macItr.next();
                macAddressess.add(macAddress.toString());
            }
            String i18nKey = "osd.settings.MODIFY_COMPUTER_SETTINGS_EVENT";
            Object i18nArgs = macAddressess.toString();
            DCEventLogUtil.getInstance().addEvent(10055, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Computer Settings modified event...", e);
        }
    }

    /**
     * Works like the modify event but uses the delete message key; an empty MAC list yields an
     * empty argument string.
     */
    private void logComputerSettingsDeletedEvent(List computerSettingsMacList, User user) {
        try {
            StringJoiner macAddressess = new StringJoiner(",");
            Iterator macItr = computerSettingsMacList.iterator();

            while (macItr.hasNext()) {
                Object macAddress = macItr.next();
                macAddressess.add(macAddress.toString());
            }
            String i18nKey = "osd.settings.DELETE_COMPUTER_SETTINGS_EVENT";
            Object i18nArgs = macAddressess.toString();
            DCEventLogUtil.getInstance().addEvent(10056, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Computer Settings deleted event...", e);
        }
    }
}
