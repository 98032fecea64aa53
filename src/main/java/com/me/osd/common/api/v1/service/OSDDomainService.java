/*
 * Backs the OS deployment domain endpoints. It lists managed domains from the database, fetches
 * Active Directory users, computers and OUs or workgroup computers, and checks domains, object
 * names and stored credentials. Public endpoint methods wrap an APIException in a
 * WebApplicationException built from APIResponse.errorResponse, while helper and validate methods
 * throw APIException to their callers. An AD fetch first passes the requested attributes through
 * getADObjectParameterList, which forces key attributes and drops any not on a fixed allow list.
 * processAndSortADObjects then orders and renames the results. The only instance state is the
 * logger, so one instance can serve concurrent calls.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.devicemanagement.framework.server.exception.SyMException;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.devicemanagement.framework.server.util.SoMADUtil;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.onpremise.winaccess.ADAccessProvider;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.OSDDomainUtil;
import com.me.osd.winaccess.OSDNetworkElementProvider;
import com.me.osd.winaccess.OSDWinAccessProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

public class OSDDomainService {
    /**
     * Shared by every method; it receives warnings for failures and FINE notes when request
     * parameters are replaced with defaults.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Pairs the i-th Resource row with the i-th ManagedDomain row of the unfiltered managed-domain
     * data object, so each entry is correct only if both row sets come back in the same domain
     * order.
     */
    public List<Hashtable> getDomainList() {
        List<Hashtable> domainList = new ArrayList<>();
        try {
            DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(null);
            Iterator<Row> resourceItr = managedDomainDO.getRows("Resource");
            Iterator<Row> managedDomainItr = managedDomainDO.getRows("ManagedDomain");
            // Stops at the shorter of the two row sets, so with 3 Resource rows and 2
            // ManagedDomain rows the list holds 2 entries.
            while (resourceItr.hasNext() && managedDomainItr.hasNext()) {
                Row resRow = resourceItr.next();
                Row mdRow = managedDomainItr.next();
                Hashtable resourceHash = new Hashtable();
                resourceHash.put("domainID", resRow.get("RESOURCE_ID"));
                resourceHash.put("domainName", resRow.get("NAME"));                
                resourceHash.put("isADDomain", mdRow.get("IS_AD_DOMAIN"));                
                resourceHash.put("guid", mdRow.get("GUID"));
                domainList.add(resourceHash);
            }
        }
        catch (Exception e) { //NOSONAR
            osdLogger.log(Level.WARNING, "Caught exception while getting managed domain list from db", e);
            // Any failure, including a null data object, becomes a WebApplicationException with no
            // entity, which JAX-RS reports as a 500.
            throw new WebApplicationException();
        }
        return domainList;
    }

    /**
     * Validates the name here so an empty name reports GENERIC0003 for domainName before any AD
     * call; errors from getADObjects are wrapped the same way.
     */
    public List<Hashtable> getDomainUsers(String domainName, String filterChar, String adObjectParameters, String sortBy) {
        try {
            if (domainName == null || domainName.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"domainName"});
            }
            return getADObjects(domainName, filterChar, adObjectParameters, sortBy, Boolean.TRUE);
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * When isADDomain is omitted, it is read from the stored domain record, so callers may pass
     * only the domain name.
     */
    public List<Hashtable> getDomainComputers(String domainName, Boolean isADDomain, String filterChar, String adObjectParameters, String sortBy) {
        try {
            String missingParam = domainName == null || domainName.isEmpty() ? "domainName" : null;
            if (missingParam == null) {
                if (isADDomain == null) {
                    // The lookup matches on Resource.NAME with the extra false flag, so the name
                    // must match a stored domain.
                    Criteria criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
                    DataObject managedDomainDO = SoMADUtil.getInstance().getManagedDomainsDO(criteria);
                    if (managedDomainDO == null || managedDomainDO.isEmpty()) {
                        // An unknown domain is reported as a missing isADDomain parameter, because
                        // the AD/workgroup choice cannot be made without it.
                        missingParam = "isADDomain";
                    } else {
                        // The stored value is parsed through toString, so anything other than
                        // "true" (any case) selects the workgroup path.
                        isADDomain = Boolean.parseBoolean(managedDomainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN").toString());
                    }
                }
            }
            // A missing domainName wins, because the database lookup above is skipped when the
            // name is absent.
            if (missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            List<Hashtable> computerlist;
            if (isADDomain) {
                computerlist = getADObjects(domainName, filterChar, adObjectParameters, sortBy, Boolean.FALSE);
            } else {
                computerlist = getWGObjects(domainName);
            }
            return computerlist;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e) { //NOSONAR
            osdLogger.log(Level.WARNING, "Caught exception while getting domain computers", e);
            throw new WebApplicationException();
        }
    }

    /**
     * Builds name/guid entries for workgroup computers from the network elements returned by
     * addNEChildren for this domain.
     */
    public List<Hashtable> getWGObjects(String domainName) throws APIException{
        try {
            List computerList = OSDWinAccessProvider.getInstance().addNEChildren(domainName, domainName, "", 2);
            List<Hashtable> wgObjects = new ArrayList<>();
            for (Object computerObj : computerList) {
                OSDNetworkElementProvider nep = (OSDNetworkElementProvider) computerObj;
                // Drops the first two characters of each element name, so a 6-character name
                // yields its last 4; a name shorter than 2 characters throws
                // StringIndexOutOfBoundsException, which this method does not catch.
                String computerName = nep.name.substring(2);
                Hashtable wgObjectHash = new Hashtable();
                wgObjectHash.put("name", computerName);
                // Workgroup machines get a synthetic guid made by appending the literal
                // "objectGUID" to the name, e.g. "PC01" becomes "PC01objectGUID".
                wgObjectHash.put("guid", computerName + "objectGUID");
                wgObjects.add(wgObjectHash);
            }
            return  wgObjects;
        }
        catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching WG Objects",e);
            // The I18N message is split so that element 0 becomes the error message and element 1
            // its single argument; a message giving fewer than two parts would fail with an index
            // error.
            String[] errorMsg = I18NUtil.parseI18NString(e.getMessage());
            throw new APIException("GENERIC0005", errorMsg[0], new String[]{errorMsg[1]});
        }
    }

    /**
     * Shared by user and computer listing. isUser picks the AD resource type, the forced
     * attributes and the default sort key.
     */
    public List<Hashtable> getADObjects(String domainName, String filterChar,String adObjectParameters,String sortBy, Boolean isUser) throws APIException{
        try {
            // A null or empty filter is replaced with "All".
            filterChar = filterChar == null || filterChar.isEmpty() ? "All" : filterChar;
            List<String> adObjectParameterList = getADObjectParameterList(adObjectParameters, isUser);
            // Users use type 2 and computers type 1, the same codes the user and computer name
            // validators pass to isValidADObjectName.
            int resourceType = isUser ? 2 : 1;
            List adObjectList = ADAccessProvider.getInstance().searchAndFetchADObject(domainName, resourceType, adObjectParameterList, filterChar);
            return processAndSortADObjects(adObjectList, adObjectParameterList, sortBy, isUser);
        } catch (SyMException e) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching AD Objects",e);
            String[] errorMsg = I18NUtil.parseI18NString(e.getMessage());
            throw new APIException("GENERIC0005"/*No I18N*/, errorMsg[0], new String[]{errorMsg[1]});
        } catch (Exception e){ //NOSONAR
            osdLogger.log(Level.WARNING, "Exception occurred while fetching AD Objects",e);
            throw new APIException("GENERIC0005"/*No I18N*/, e.getMessage(), new String[]{});
        }
    }

    /**
     * Example: "mail,foo" for a user gives [mail, foo, objectGUID, sAMAccountName]. The difference
     * with the allow list is [foo], so [mail, objectGUID, sAMAccountName] is returned.
     */
    private List<String> getADObjectParameterList(String adObjectParameters, Boolean isUser){
        List<String> allowedADObjectParameterList = getAllowedADObjectParameters();
        List<String> adObjectParameterList;
        if(adObjectParameters != null && !adObjectParameters.isEmpty()) {
            // Splits on commas without trimming, so "mail, name" yields " name", which fails the
            // allow check and is dropped.
            adObjectParameterList = new ArrayList<>(Arrays.asList(adObjectParameters.split(",")));
        } else {
            adObjectParameterList = new ArrayList<>();
        }
        // The check is case-sensitive, so a request for "objectguid" still gets objectGUID
        // appended, and the lower-case entry is later removed as not allowed.
        if(!adObjectParameterList.contains("objectGUID")) {
            adObjectParameterList.add("objectGUID");
        }
        // The key attribute is forced in so that processAndSortADObjects always has the default
        // sort key among the parameters: sAMAccountName for users, name for computers.
        if(isUser) {
            if(!adObjectParameterList.contains("sAMAccountName")) {
                adObjectParameterList.add("sAMAccountName");
            }
        } else {
            if(!adObjectParameterList.contains("name")){
                adObjectParameterList.add("name");
            }
        }
        // The disallowed entries are computed on a copy so the result list is not altered until
        // they are known.
        List<String>  adObjectParameterListCopy = new ArrayList<>(adObjectParameterList);
        adObjectParameterListCopy.removeAll(allowedADObjectParameterList);
        if (!adObjectParameterListCopy.isEmpty()) {
            osdLogger.log(Level.FINE, "Incorrect AD Object parameters found. Response set for default parameters.");
            // removeAll drops every occurrence of each disallowed entry; duplicates of allowed
            // entries stay and later map to the same key twice.
            adObjectParameterList.removeAll(adObjectParameterListCopy);
        }
        return adObjectParameterList;
    }

    /**
     * Builds a new list on every call, so callers may change it freely; OU queries use
     * getAllowedOUObjectParameters instead.
     */
    private List<String> getAllowedADObjectParameters(){
        List<String> adObjectParameterList = new ArrayList<>();
        adObjectParameterList.add("objectGUID");
        adObjectParameterList.add("name");
        adObjectParameterList.add("sAMAccountName");
        adObjectParameterList.add("dNSHostName");
        adObjectParameterList.add("mail");
        adObjectParameterList.add("operatingSystem");
        adObjectParameterList.add("userPrincipalName");
        return adObjectParameterList;
    }

    /**
     * Orders the raw AD Properties by the sort attribute and copies only the requested attributes
     * into each output Hashtable.
     */
    private List<Hashtable> processAndSortADObjects(List adObjectList, List<String> adObjectParameterList, String sortBy, Boolean isUser) throws Exception {
        try {
            // A sort key that was not requested, or was dropped as disallowed, falls back to the
            // forced default key, which is always in the list.
            if (sortBy == null || sortBy.isEmpty() || !adObjectParameterList.contains(sortBy)) {
                osdLogger.log(Level.FINE, "Unable to find sort column for AD Objects. Hence sorting by default.");
                sortBy = isUser ? "sAMAccountName" : "name";
            }

            // First pass: gather one sort value per object, so the sorted list and adObjectList
            // have the same size.
            Iterator adObjectIte = adObjectList.iterator();
            List<Hashtable> sortedADObjectList = new ArrayList<Hashtable>();
            List sortedNameList = new ArrayList();
            while (adObjectIte.hasNext()) {
                Properties adObjectProps = (Properties) adObjectIte.next();
                Object sortValue = adObjectProps.get(sortBy);
                sortedNameList.add(sortValue == null ? "" : sortValue);
            }
            // Natural-order sort of the raw attribute values, so the values must be mutually
            // Comparable; a missing value is sorted as an empty string.
            Collections.sort(sortedNameList);
            // Second pass: for each sorted value, rescan the remaining objects for its first
            // match. The cost is quadratic in the number of objects.
            Iterator sortedNameIte = sortedNameList.iterator();
            Iterator sortIter;
            // Because matched objects are removed from adObjectList, the caller's list shrinks as
            // it is consumed and must support Iterator.remove.
            while (sortedNameIte.hasNext()) {
                Object sortedNameObj = sortedNameIte.next();
                String name = sortedNameObj.toString();
                sortIter = adObjectList.iterator();
                while (sortIter.hasNext()) {
                    Properties adObjectProps = (Properties) sortIter.next();
                    // Each sorted value is matched back to its AD object with toString() equality
                    // on the sort attribute; an object without that attribute is matched as an
                    // empty string.
                    Object sortValue = adObjectProps.get(sortBy);
                    if (name.equals(sortValue == null ? "" : sortValue.toString())) {
                        Hashtable adObjectHash = new Hashtable();
                        Iterator adObjectParameterIte = adObjectParameterList.iterator();
                        while (adObjectParameterIte.hasNext()) {
                            String adObjectParameter = adObjectParameterIte.next().toString();
                            // The match on sAMAccountName and objectGUID ignores case. They are
                            // exposed as userName and guid, and other attributes keep their AD
                            // names.
                            String adObjectParameterName = adObjectParameter.equalsIgnoreCase("sAMAccountName") ? "userName" : adObjectParameter.equalsIgnoreCase("objectGUID") ? "guid" : adObjectParameter;
                            // Hashtable rejects null values, so an object lacking any requested
                            // attribute makes put throw NullPointerException, which getADObjects
                            // reports as GENERIC0005.
                            adObjectHash.put(adObjectParameterName, adObjectProps.get(adObjectParameter));
                        }
                        sortedADObjectList.add(adObjectHash);
                        // consume the matched object so objects with equal sort values are each emitted once
                        sortIter.remove();
                        break;
                    }
                }
            }
            return sortedADObjectList;
        } catch (Exception e){
            throw e;
        }
    }


    /**
     * Resolves a domain from domainID or domainName and writes the stored domainName, domainID,
     * isADDomain and adDomainName back into the caller's map.
     */
    public Boolean validateExistingDomain(Map domainDetailsMap) throws Exception{

        // The branch runs only when neither key is present, so the reported missing parameter is
        // always domainID.
        if ((!domainDetailsMap.containsKey("domainID")) && (!domainDetailsMap.containsKey("domainName"))) {
            String missingParam = domainDetailsMap.containsKey("domainID") ? "domainName" : "domainID";
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }

        DataObject domainDO = null;

        // An ID lookup comes first; if the ID is unknown but a name is also given, the name lookup
        // below is still tried.
        if (domainDetailsMap.containsKey("domainID")) {
            Criteria domainCriteria = new Criteria(Column.getColumn("ManagedDomain", "RESOURCE_ID"), domainDetailsMap.get("domainID"), QueryConstants.EQUAL);
            domainDO = SoMADUtil.getInstance().getManagedDomainsDO(domainCriteria);
            if (domainDO != null && !domainDO.isEmpty()) {
                domainDetailsMap.remove("domainName");
                // The stored name replaces whatever name the caller sent, and the values are raw
                // column objects that callers parse through toString.
                domainDetailsMap.put("domainName", domainDO.getFirstValue("Resource", "NAME"));
                domainDetailsMap.put("isADDomain", domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN"));
                domainDetailsMap.put("adDomainName", domainDO.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME"));
                return Boolean.TRUE;
            }
        }
        if (domainDetailsMap.containsKey("domainName")) {
            // Throws NullPointerException if the map holds the domainName key with a null value.
            domainDO =  SoMADUtil.getInstance().getManagedDomainDO(domainDetailsMap.get("domainName").toString());
            if(domainDO != null && !domainDO.isEmpty()) {
                domainDetailsMap.remove("domainID");
                domainDetailsMap.put("domainID", domainDO.getFirstValue("ManagedDomain", "RESOURCE_ID"));
                domainDetailsMap.put("isADDomain", domainDO.getFirstValue("ManagedDomain", "IS_AD_DOMAIN"));
                domainDetailsMap.put("adDomainName", domainDO.getFirstValue("ManagedDomain", "AD_DOMAIN_NAME"));
                return Boolean.TRUE;
            }
        }
        // Neither lookup found a domain; this is the same code getDomainGUID uses for an unknown
        // domain.
        throw new APIException("OSDCOMMON0002");
    }

    /**
     * Returns true or throws: OSDCOMMON0003 for workgroup domains and OSDCOMMON0004 for unknown
     * users. A null isADDomain fails on unboxing before the try block.
     */
    public Boolean validateDomainUserName(String domainName, String domainUserName, Boolean isADDomain) throws APIException {
        if(!isADDomain) {
            throw new APIException("OSDCOMMON0003");
        }
        try {
            boolean isValidDomainUser = ADAccessProvider.getInstance().isValidADObjectName(domainName, domainUserName, 2);
            if (!isValidDomainUser) {
                throw new APIException("OSDCOMMON0004");
            }
            return true;
        }catch (APIException e) {
            throw e;
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while validating domain user name...",e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Endpoint form: it resolves the domain by name, then delegates. The response value is always
     * TRUE, because the three-argument overload throws instead of returning false.
     */
    public Map validateDomainComputerName(String domainName, String computerName) {
        try {
            Map domainMap = validateExistingDomain(domainName);
            // The map value comes from the database via validateExistingDomain, so it is parsed as
            // text.
            Boolean isADDomain = Boolean.parseBoolean(domainMap.get("isADDomain").toString());
            Map responseMap = new HashMap();
            responseMap.put("isValidDomainComputer", validateDomainComputerName(domainName, computerName, isADDomain));
            return responseMap;
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        } catch (Exception e){ //NOSONAR
            osdLogger.log(Level.WARNING, "Exception occurred while validating domain computer name...",e);
            throw new WebApplicationException();
        }
    }

    /**
     * Only domainName is seeded, so resolution always takes the name branch; the returned map also
     * carries domainID, isADDomain and adDomainName.
     */
    public Map validateExistingDomain(String domainName) throws Exception{
        Map domainMap = new HashMap();
        domainMap.put("domainName", domainName);
        validateExistingDomain(domainMap);
        return domainMap;
    }

    /**
     * Same pattern as validateDomainUserName, with type 1 for computers and OSDCOMMON0001 for
     * unknown names.
     */
    public Boolean validateDomainComputerName(String domainName, String domainComputerName, Boolean isADDomain) throws APIException{
        if(!isADDomain) {
            throw new APIException("OSDCOMMON0003");
        }
        try {
            boolean isValidDomainName = ADAccessProvider.getInstance().isValidADObjectName(domainName, domainComputerName, 1);
            if (!isValidDomainName) {
                throw new APIException("OSDCOMMON0001");
            }
            return true;
        }catch (APIException e) {
            throw e;
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while validating domain computer name...",e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Same pattern with type 6 for organisational units and OSDCOMMON0005 for unknown names.
     */
    public Boolean validateDomainOUName(String domainName, String domainOUName, Boolean isADDomain) throws APIException {
        if(!isADDomain) {
            throw new APIException("OSDCOMMON0003");
        }
        try {
            boolean isValidDomainUser = ADAccessProvider.getInstance().isValidADObjectName(domainName, domainOUName, 6);
            if (!isValidDomainUser) {
                throw new APIException("OSDCOMMON0005");
            }
            return true;
        }catch (APIException e) {
            throw e;
        }catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception occurred while validating domain ou name...",e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Reads the stored connection settings for an AD domain and asks the directory for its GUID,
     * returned under "guid".
     */
    public Hashtable getDomainGUID(String domainName) {
        Hashtable outputHash = new Hashtable();
        try {
            if (domainName == null || domainName.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"domainName"});
            }
            Properties domainInfo = null;
            try{
                domainInfo = DomainHandler.getInstance().getDomainInfo(domainName);
            }catch(SyMException e) {
                osdLogger.log(Level.WARNING, "Exception occurred while getting domain info for domain : "+domainName,e);
                throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
            }
            // A missing domain gives OSDCOMMON0002 and a workgroup domain gives OSDCOMMON0003, so
            // GUID lookup is done only for AD domains.
            if(domainInfo == null || domainInfo.isEmpty()) {
                throw new APIException("OSDCOMMON0002");
            } else {
                if(!Boolean.parseBoolean(domainInfo.get("IS_AD_DOMAIN").toString())) {
                    throw new APIException("OSDCOMMON0003");
                }
            }

            String adDomainName = domainInfo.getProperty("AD_DOMAIN_NAME");
            String userName = domainInfo.getProperty("USER_NAME");
            String password = domainInfo.getProperty("PASSWORD");
            String dcName = domainInfo.getProperty("DC_NAME");
            // USE_SSL and PORT_NO must be present; a non-numeric port throws
            // NumberFormatException, which passes through uncaught because only APIException is
            // handled here.
            Boolean isSSL = Boolean.parseBoolean(domainInfo.get("USE_SSL").toString());
            Integer portNo = Integer.parseInt(domainInfo.get("PORT_NO").toString());

            try{
                // The stored account and password are used as they come from getDomainInfo.
                String domainGUID = ADAccessProvider.getInstance().getDomainGUID(domainName, adDomainName, dcName, userName, password, isSSL, portNo);
                outputHash.put("guid", domainGUID);
            }catch(SyMException e) {
                osdLogger.log(Level.WARNING, "Exception occurred while getting domain guid for domain : "+domainName,e);
                throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
            }
        } catch(APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        return outputHash;
    }

    /**
     * Returns {"data": [...]} with one tree node per OU found below distinguishedName.
     */
    public Map getDomainOUTree(String domainName, String distinguishedName, Integer searchLevel) {
        try {
            // domainName is checked first, so when both are missing only domainName is reported.
            String missingParam = domainName == null || domainName.isEmpty() ? "domainName" : distinguishedName == null || distinguishedName.isEmpty() ? "distinguishedName" : null;
            if(missingParam != null) {
                throw new APIException("GENERIC0003", null, new String[]{missingParam});
            }
            // A null or non-positive level becomes 1, e.g. 0 becomes 1 and 3 stays 3.
            searchLevel = searchLevel == null || (searchLevel < 1) ? 1 :searchLevel ;
            try{
                Map responseMap = new HashMap();

                List adOUList = new ArrayList();
                // Type 6 selects OUs, and only objectGUID, name and distinguishedName are
                // requested.
                List ouList = ADAccessProvider.getInstance().getADObjects(domainName, 6, distinguishedName, getAllowedOUObjectParameters(), searchLevel);
                for (Object ou : ouList) {
                    Properties ouDetails = (Properties) ou;
                    String adGUID = (String) ouDetails.get("objectGUID");
                    String ouDistinguishedName = (String) ouDetails.get("distinguishedName");
                    String name = (String) ouDetails.get("name");

                    Map ouData = new HashMap();
                    ouData.put("id", adGUID);
                    // Every node gets the requested distinguishedName as its parent, whatever
                    // level it was found at.
                    ouData.put("parent", distinguishedName);
                    ouData.put("label", name);
                    ouData.put("distinguishedName", ouDistinguishedName);
                    ouData.put("domainName", domainName);
                    ouData.put("guid", adGUID);
                    // targetType is the OU type code as a string, matching the type used in the
                    // query.
                    ouData.put("targetType", String.valueOf(6));
                    Map ouDataProperties = new HashMap();
                    ouDataProperties.put("isSelected", Boolean.FALSE);
                    ouDataProperties.put("selectable", Boolean.TRUE);
                    ouDataProperties.put("expandable", Boolean.TRUE);
                    ouData.put("properties", ouDataProperties);
                    adOUList.add(ouData);
                }
                responseMap.put("data", adOUList);
                return responseMap;
            } catch(SyMException e) {
                osdLogger.log(Level.WARNING, "Exception occurred while fetching OU for domain : "+domainName,e);
                String[] errorMsg = I18NUtil.parseI18NString(e.getMessage());
                // Unlike the other AD failures in this class, this one is sent with status 400.
                throw new APIException(Response.Status.BAD_REQUEST,"GENERIC0005", errorMsg[0], new String[]{errorMsg[1]});
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
    }

    /**
     * Groups credentials by domain name; the result maps each name to its list of credential
     * entries.
     */
    public Hashtable<String, List<Hashtable>> getDomainCredentials(Long domainID, String domainName, User user){
        Hashtable<String, List<Hashtable>> domainCredentialsHash = new Hashtable<>();
        try {
            Criteria criteria = null;
            if (domainID != null) {
                criteria = new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), domainID, QueryConstants.EQUAL);
            }
            if(domainName != null && !domainName.isEmpty()) {
                // When both ID and name are given, the name criterion replaces the ID criterion
                // instead of being combined with it.
                criteria = new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false);
            }
            Criteria userCredentialCriteria = OSDDomainUtil.getInstance().getUserCredentialCriteria(user);
            if (userCredentialCriteria != null) {
                // The user-specific criterion is ANDed in when present; if no ID, name or user
                // criterion applies, criteria stays null.
                criteria = (criteria != null) ? criteria.and(userCredentialCriteria) : userCredentialCriteria;
            }
            DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(criteria);
            // Only a null data object is an error; an empty one yields an empty map.
            if(credentialDO == null) {
                osdLogger.log(Level.WARNING, "Not a valid domain : "+ domainName);
                throw new APIException("GENERIC0005");
            }
            // A HashSet removes repeated names, so each domain appears once, in no fixed order.
            Object[] domainNames = new HashSet<>(DBUtil.getColumnValuesAsList(credentialDO.getRows("Resource"), "NAME")).toArray();
            for (Object domainNameObj : domainNames) {
                List<Hashtable> credentialsList = new ArrayList<>();
                Row resourceRow = credentialDO.getRow("Resource", new Criteria(Column.getColumn("Resource", "NAME"), domainNameObj, QueryConstants.EQUAL, false));
                // Credential rows are matched to this domain through
                // ManagedDomainCredentialRel.DOMAINRESOURCE_ID.
                Iterator credentialIte = credentialDO.getRows("Credential", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), resourceRow.get("RESOURCE_ID"), QueryConstants.EQUAL,false));
                while (credentialIte.hasNext()) {
                    Hashtable credentialHash = new Hashtable();
                    Row credentialRow = (Row) credentialIte.next();
                    Row domainCredentialRow = credentialDO.getRow("ManagedDomainCredentialRel", new Criteria(Column.getColumn("ManagedDomainCredentialRel", "CREDENTIAL_ID"), credentialRow.get("CREDENTIAL_ID"), QueryConstants.EQUAL));
                    credentialHash.put("credentialID", credentialRow.get("CREDENTIAL_ID"));
                    credentialHash.put("credentialName", credentialRow.get("CREDENTIAL_NAME"));
                    credentialHash.put("credentialUserName", credentialRow.get("CRD_USERNAME"));
                    credentialHash.put("credentialType", credentialRow.get("CREDENTIAL_TYPE"));
                    // True only when the stored IS_ROOT object equals Integer 1; a missing
                    // relation row throws, which ends in the bare 500 below.
                    credentialHash.put("isRootCredential", domainCredentialRow.get("IS_ROOT").equals(1));
                    credentialsList.add(credentialHash);
                }
                domainCredentialsHash.put(domainNameObj.toString(), credentialsList);
            }
        } catch (APIException e) {
            throw new WebApplicationException(APIResponse.errorResponse(e));
        }
        catch (Exception e) { //NOSONAR
            throw new WebApplicationException();
        }
        return domainCredentialsHash;
    }

    private List<String> getAllowedOUObjectParameters(){
        List<String> ouObjectParameterList = new ArrayList<>();
        ouObjectParameterList.add("objectGUID");
        ouObjectParameterList.add("name");
        ouObjectParameterList.add("distinguishedName");
        return ouObjectParameterList;
    }

    /**
     * True only when exactly one relation row links this credential ID to this domain ID;
     * otherwise OSDCOMMON0011.
     */
    public Boolean validateExistingDomainCredential(Long domainID, Long credentialID) throws APIException{
        Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
        credentialCriteria = credentialCriteria.and(new Criteria(Column.getColumn("ManagedDomainCredentialRel", "DOMAINRESOURCE_ID"), domainID, QueryConstants.EQUAL));
        DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(credentialCriteria);
        if(credentialDO != null && !credentialDO.isEmpty() && credentialDO.size("ManagedDomainCredentialRel") == 1) {
            return true;
        }
        throw new APIException("OSDCOMMON0011");
    }

    /**
     * Returns username, the stored encrypted password, its encryption type and the decrypted
     * password, plus the owning domain's NetBIOS name and AD flag.
     */
    public Map getCredentialDetails(Long credentialID) throws APIException {
        try {
            Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
            DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(credentialCriteria);
            if (credentialDO.isEmpty()) {
                throw new APIException("OSDCOMMON0011");
            }

            Map credentialMap = new HashMap();
            // The criteria select a single credential, so the first row of each table is taken to
            // be the credential, its domain and its resource.
            Row credentialRow = credentialDO.getFirstRow("Credential");
            Row domainRow = credentialDO.getFirstRow("ManagedDomain");
            Row resourceRow = credentialDO.getFirstRow("Resource");
            String encryptedPassword = credentialRow.get("CRD_PASSWORD").toString();
            Integer encryptionType = Integer.parseInt(credentialRow.get("CRD_ENC_TYPE").toString());
            credentialMap.put("userName", credentialRow.get("CRD_USERNAME").toString());
            credentialMap.put("encryptedPassword", encryptedPassword);
            credentialMap.put("encryptionType", encryptionType);
            // Decryption uses the encryption type stored with the credential, so both values must
            // come from the same row.
            credentialMap.put("password", ApiFactoryProvider.getCryptoAPI().decrypt(encryptedPassword, encryptionType));
            credentialMap.put("domainName", resourceRow.get("DOMAIN_NETBIOS_NAME").toString());
            credentialMap.put("isADDomain", Boolean.parseBoolean(domainRow.get("IS_AD_DOMAIN").toString()));
            return credentialMap;
        } catch (DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while getting credential details...",e);
            throw new APIException("GENERIC0005", e.getMessage(), new String[]{});
        }
    }

    /**
     * Checks existence only; unlike validateExistingDomainCredential it does not check which
     * domain owns the credential.
     */
    public Boolean validateExistingCredential(Long credentialID) throws APIException {
        Criteria credentialCriteria = new Criteria(Column.getColumn("Credential", "CREDENTIAL_ID"), credentialID, QueryConstants.EQUAL);
        DataObject credentialDO = OSDDomainUtil.getInstance().getDomainCredentialDO(credentialCriteria);
        if (credentialDO.isEmpty()) {
            throw new APIException("OSDCOMMON0011");
        }
        return Boolean.TRUE;
    }
}
