/*
 * Stores and reads per-machine deployment settings keyed by a deployed MAC address id: a settings
 * row with a computer name, plus optional links to a service tag, domain and credential, local and
 * domain users, a domain OU and USMT user profiles. CSV import runs through validateMacImport,
 * which checks the header and every row before passing all targets to addMACSettings. The form
 * path runs from addMACSettings(request) to populateCompleteMACSettings, which writes the settings
 * row and then rewrites the user, domain, profile and OU links against the settings id it reads
 * back. Read helpers map a MAC address id or a deployment id to that settings id and its linked
 * rows. All database work goes through OSDUtil's persistence, and callers share one lazily created
 * instance from getInstance.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.admin.DomainHandler;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDMETrackUtil;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.TaskTargetCsv;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class MacDeploymentSettings {

    /**
     * Created on the first getInstance call. Methods in this class also reach each other through
     * getInstance(), so they work on this same object.
     */
    private static MacDeploymentSettings macSettings = null;
    private Logger osdlogger = Logger.getLogger("OSDLogger");
    
    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized MacDeploymentSettings getInstance()
    {
        if ( macSettings == null ){
            macSettings = new MacDeploymentSettings();
        }
        return macSettings;
    }
    
    /**
     * Throws on the first failing check, with a localized message, so a CSV is imported whole or
     * not at all at the settings level. The order is: empty list, header, column counts,
     * header-only file, then per-row checks. addMACSettings runs only after every data row has
     * passed.
     */
    public void validateMacImport(List listOfValues) throws Exception 
    {
        try {
            if( ( listOfValues == null ) || ( listOfValues.isEmpty() ) ){
                osdlogger.log(Level.INFO,"List is empty. Returning false.");
                throw new Exception("The CSV file is blank");
            }

            // Element 0 is taken as the header row. getColumnIndex returns null when no
            // MAC_ADDRESS header is present, which is reported as a header error.
            String[] firstRow = (String[]) listOfValues.get(0);
            Hashtable indexHash = getColumnIndex(firstRow);

            // validate the first row of the list of values array
            if( indexHash == null ){
                osdlogger.log(Level.INFO,"The CSV file was not in recommended format. "
                        + " The header values are not present or is not as recommended");
                for (int i = 0; i < firstRow.length; i++) {
                     osdlogger.log(Level.INFO,"First Row Value (" + i + ") : "+firstRow[i]);
                }
                throw new Exception(I18N.getMsg("osd.task.target.HEADER_ERROR_MSG", new Object[0]));
            }

            // The width check runs before the header-only check, so a file whose data rows have
            // the wrong column count reports a data mismatch even if it has only a few rows.
            boolean validateRows=validateCSVRows(listOfValues,firstRow.length);
            if(!validateRows){
                throw new Exception(I18N.getMsg("osd.task.target.DATA_MISMATCH", new Object[0]));
            }
            
            // Reached only after the header validated, so a size of 1 means a valid header with no
            // data rows.
            if( listOfValues.size() <= 1 ){
                osdlogger.log(Level.INFO,"CSV with only header added");
                throw new Exception(I18N.getMsg("osd.task.target.NO_VALUES", new Object[0]));
            }

            // MAC_ADDRESS is present because indexHash passed the null check. COMPUTER_NAME and
            // SERVICE_TAG stay -1 when their headers are absent, and -1 turns off their checks
            // below.
            int macAddressIndex = (Integer) indexHash.get("MAC_ADDRESS");
            int computerNameIndex = -1;
            osdlogger.log(Level.INFO,"firstRow:"+(indexHash.get("COMPUTER_NAME") != null));
            if(indexHash.get("COMPUTER_NAME") != null){
                computerNameIndex = (Integer) indexHash.get("COMPUTER_NAME");
            }
            int serviceTagIndex = -1;
            if(indexHash.get("SERVICE_TAG") != null){
                serviceTagIndex = (Integer) indexHash.get("SERVICE_TAG");
            }
            
            
            // rowIndex only separates the header from data rows. The continue statements below
            // skip the increment, but after the header it is already non-zero, so later rows are
            // still treated as data.
            Iterator iterator = listOfValues.iterator();
            int rowIndex = 0;
            Hashtable<String,JSONObject> targetValues = new Hashtable<String,JSONObject>();
            while (iterator.hasNext()) {
                String[] values = (String[]) iterator.next();
                if (rowIndex != 0) {  // skipping the first row
                    String macAddress=null;
                    int length = values.length;
                    // A row with no fields, or a single null or blank field, is skipped, as
                    // validateCSVRows also allows. This covers trailing blank lines in the file.
                    if( length == 0 ){
                        // Skip the empty rows
                        continue;
                    }else if( (length == 1) && ( ( values[0] == null ) || ("".equals( values[0].trim() ) ) ) ){
                        continue;
                    }

                    // A row shorter than the MAC column leaves macAddress null, and that row is
                    // skipped with a log entry instead of failing the import.
                    if( length > macAddressIndex ){
                        macAddress = values[macAddressIndex];
                        macAddress=macAddress.toUpperCase();
                    }

                    if( macAddress == null ){
                        osdlogger.log(Level.INFO,"MAC Address is null. Cant add the details."
                                + "  Proceeding to the next record");
                        osdlogger.log(Level.INFO,"MAC Address : "+macAddress);
                        continue;
                    }
                    // The retired check runs on the uppercased but not yet normalized value. A
                    // retired MAC stops the whole import, not just this row.
                    if( OSDDeploymentUtil.getInstance().isMACAddressesRetired(macAddress) ){
                        throw new Exception(I18N.getMsg("osd.task.target.MAC_ADDRESS_RETIRED", new Object[0]));
                    }
                    JSONObject targetDetails = new JSONObject();

                    if( ( macAddress == null ) || (!TaskTargetCsv.getInstance().validateMAC(macAddress)) ){
                        throw new Exception(I18N.getMsg("osd.task.target.INVALID_MAC_ADDRESS", new Object[0]));
                    }

                    // Hyphens become colons after validation, so "aa-bb-cc-dd-ee-ff" is stored and
                    // keyed as "AA:BB:CC:DD:EE:FF". A later row with the colon form of the same
                    // address then counts as a duplicate.
                    macAddress=macAddress.replaceAll("-", ":");
                    targetDetails.put("MAC_ADDRESS", macAddress);
                    
                    // Add/Alter to Deployed settings table
                    Long macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress,OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
                    // By this point addDeployedMACAddress has already recorded the MAC with the
                    // not-deployed status, before the name, tag and duplicate checks. Settings
                    // rows are not written until the loop ends. When no id comes back,
                    // MAC_ADDRESS_ID is left out of targetDetails.
                    if(macAddressId != null){
                        targetDetails.put("MAC_ADDRESS_ID",macAddressId);
                    }

                    if ( computerNameIndex != -1 ){
                        String computerName = values[computerNameIndex];
                        // The name is limited to 15 characters. For example, "WORKSTATION-0001"
                        // (16 characters) is rejected before the character check.
                        if(computerName.length()>15){
                            throw new Exception(I18N.getMsg("osd.task.target.COMPUTER_LENGTH", new Object[0]));
                        }

                         // Only letters, digits and hyphens pass. For example, "PC_01" fails and
                         // "PC-01" passes.
                         if(!validateComputerName(computerName)){
                            throw new Exception(I18N.getMsg("osd.task.target.INVALID_COMPUTER_NAME", new Object[0]));
                         }
                    targetDetails.put("COMPUTER_NAME",computerName);
                    }
                    
                    if ( serviceTagIndex != -1){
                       String serviceTag = values[serviceTagIndex];
                       // validateSerialValue returns whatever is left after removing letters and
                       // digits. For example, "AB12" leaves "" and is accepted, while "AB-12"
                       // leaves "-" and is rejected. An empty tag also passes and is stored as "".
                       if(!(validateSerialValue(serviceTag)).equals("")){ 
                        throw new Exception(I18N.getMsg("osd.settings.computer.SERVICE_TAG", new Object[0]));
                       }
                       targetDetails.put("SERVICE_TAG",serviceTag);
                    }
                    
                    // To check whether the MAC Address is already there in the List, if yes, then throwing exception of duplicate values
                    if(targetValues.containsKey(macAddress)){
                        throw new Exception(I18N.getMsg("osd.task.target.DUPLICATE_VALUES", new Object[0]));
                    }
                    // Keyed by the normalized MAC, which is what the duplicate check above
                    // compares against.
                    targetValues.put(macAddress,targetDetails);
                } // end of if 
                 rowIndex++;
            } // end of while
            // Every data row has passed when this runs, so all targets are upserted together.
            addMACSettings(targetValues);
           

        } catch (Exception e) {
            // Logged and rethrown unchanged, so the caller receives the localized message chosen
            // above.
            osdlogger.log(Level.SEVERE,"Exception in validating import MAC for deployment settings:", e);
            throw e;
        }
    }
    
     /*
    * Validating the serial value is in proper format
    */
    public String validateSerialValue(String serialNo)
    {
       // Returns the characters that are not ASCII letters or digits. An empty result means the
       // value is valid. For example, "SN 42" returns " ".
       return serialNo=serialNo.replaceAll("[a-zA-Z0-9]", "");    
    }
    
    /*
     * Adding or updating the computer settings for each MAC address
     */
    public void addMACSettings(Hashtable<String,JSONObject> targetValues) throws Exception {
        // The targets are processed in Hashtable key order, which is unspecified.
        // addOrUpdateMacSetting logs and swallows its own failures, so one failing target does not
        // stop the rest.
        try{
            Set<String> keyset = targetValues.keySet();
            for (String key : keyset) {
                JSONObject values = targetValues.get(key);
                addOrUpdateMacSetting(values);
            }
                
        }
        catch (Exception e) {
            osdlogger.log(Level.SEVERE,"Exception in addMACSettings : ",e);
            throw e;
        }  
    }
    /**
     * Upserts the MACToComputerSettings row for MAC_ADDRESS_ID and its service tag mapping. It
     * expects MAC_ADDRESS_ID in macValues; getLong throws when it is missing, and that is only
     * logged. A missing COMPUTER_NAME is treated as an empty name.
     */
    public void addOrUpdateMacSetting(JSONObject macValues){
        try{
            Long macAddressId = macValues.getLong("MAC_ADDRESS_ID");
            // Left joins keep the settings row in the result even when it has no service tag
            // mapping. The tag tables are then simply absent from the DataObject.
            SelectQuery macSettingsQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
            macSettingsQuery.addJoin(new Join("MACToComputerSettings", "CompSettingsToServiceTagMap", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            macSettingsQuery.addJoin(new Join("CompSettingsToServiceTagMap", "ServiceTag", new String[]{"SERIVCE_TAG_ID"}, new String[]{"SERIVCE_TAG_ID"}, Join.LEFT_JOIN));
            Criteria crit = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"),macAddressId,QueryConstants.EQUAL);
            macSettingsQuery.setCriteria(crit);
            macSettingsQuery.addSelectColumn(new Column(null,"*"));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(macSettingsQuery);
            
            // A non-empty result means a settings row already exists for this MAC address id, so
            // it is updated in place.
            if(!dataObject.isEmpty()){
                Row macToSettingsRow=dataObject.getRow("MACToComputerSettings");
                // A blank or missing name keeps the stored computer name rather than clearing it.
                String computerName = macValues.optString("COMPUTER_NAME", "");
                if(!"".equals(computerName)){
                    macToSettingsRow.set("COMPUTER_NAME", computerName);
                }
                if(macValues.has("SERVICE_TAG")){
                    String serviceTag = macValues.getString("SERVICE_TAG");
                    if(!"".equals(serviceTag)){
                        Long serviceTagMapId = -1L;
                        // SERVICE_MAP_ID is read only when the left join returned a mapping. -1
                        // marks the case where no mapping exists.
                        if(dataObject.containsTable("CompSettingsToServiceTagMap")){
                            serviceTagMapId = Long.parseLong(dataObject.getFirstValue("CompSettingsToServiceTagMap", "SERVICE_MAP_ID").toString());
                        }
                        // With an existing mapping, the linked ServiceTag row is rewritten with
                        // the new text. A new tag row is not created.
                        if(serviceTagMapId != -1){
                            Row serviceTagRow = dataObject.getRow("ServiceTag");                        
                            serviceTagRow.set("SERVICE_TAG", serviceTag);
                            dataObject.updateRow(serviceTagRow); 
                        }else{
                            // With no mapping yet, a tag row and its map row are added right away
                            // in separate add calls. If addServiceTag fails and returns "", no
                            // link is made and the settings update still proceeds.
                            String serviceTagId = addServiceTag(serviceTag);
                            if(!"".equals(serviceTagId)){
                                Row serviceTagMapRow = new Row("CompSettingsToServiceTagMap");
                                serviceTagMapRow.set("SERIVCE_TAG_ID", serviceTagId);
                                serviceTagMapRow.set("MAC_SETTINGS_ID", macToSettingsRow.get("MAC_SETTINGS_ID"));
                                DataObject addDataObject = new WritableDataObject();
                                addDataObject.addRow(serviceTagMapRow);
                                OSDUtil.getInstance().getPersistence().add(addDataObject);
                            }
                        }    
                    }else{
                         // An empty tag removes the existing link. This depends on MAC_SETTINGS_ID
                         // being in macValues, which only populateCompleteMACSettings supplies;
                         // on the CSV import path the link is kept.
                         if(dataObject.containsTable("CompSettingsToServiceTagMap") && macValues.opt("MAC_SETTINGS_ID") != null){
                             dataObject.deleteRows("CompSettingsToServiceTagMap", new Criteria(Column.getColumn("CompSettingsToServiceTagMap", "MAC_SETTINGS_ID"), macValues.getLong("MAC_SETTINGS_ID"), QueryConstants.EQUAL));
                         }
                       
                    }                   
                }
                // The settings row and any ServiceTag change or map-row deletion made on
                // dataObject are written by this single update call.
                dataObject.updateRow(macToSettingsRow);
                OSDUtil.getInstance().getPersistence().update(dataObject);
            }else{
                // With no existing settings, a new row is built. A missing COMPUTER_NAME is stored
                // as "".
                Row macToSettingsRow=new Row("MACToComputerSettings");
                macToSettingsRow.set("COMPUTER_NAME", macValues.optString("COMPUTER_NAME", ""));
                macToSettingsRow.set("MAC_ADDRESS_ID", macAddressId);
                dataObject.addRow(macToSettingsRow);
                
                if(macValues.has("SERVICE_TAG")){
                    String serviceTag = macValues.getString("SERVICE_TAG");
                    if(serviceTag !=null && !serviceTag.isEmpty()){
                       //Adding the serivice Tag to ServiceTag Table and then adding the entry to CompSettingsToServiceTagMap Table        
                        String serviceTagId = addServiceTag(serviceTag);
                        // Unlike the update branch, a failed tag insert throws here. The catch
                        // below then logs it, and neither the settings row nor the map row is
                        // added.
                        if("".equals(serviceTagId)){
                          throw new Exception(I18N.getMsg("osd.settings.mac.MAC_SETTING_SERVICE_TAG_EXCEPTION", new Object[0]));
                        }
                        Row serviceTagMap = new Row("CompSettingsToServiceTagMap");
                        serviceTagMap.set("SERIVCE_TAG_ID", Long.parseLong(serviceTagId));
                        // The map row takes MAC_SETTINGS_ID from the settings row in the same
                        // DataObject, so both rows are written by the one add call that follows.
                        serviceTagMap.set("MAC_SETTINGS_ID", macToSettingsRow.get("MAC_SETTINGS_ID"));
                        dataObject.addRow(serviceTagMap);
                    }            
                }
                OSDUtil.getInstance().getPersistence().add(dataObject);
            }
        }catch(Exception e){
            // Exceptions are logged, not rethrown, so callers such as addMACSettings cannot tell
            // that an upsert failed.
            osdlogger.log(Level.SEVERE,"Exception to addOrUpdateMacSetting: ",e);
        };
    }
    
    /**
     * Returns the SERVICE_MAP_ID linked to a settings id. Returns -1 when there is no mapping or
     * the lookup fails.
     */
    public Long getMACServiceTagMap(Long macSettingsId){ 
        try{
          Criteria macSettingsCriteria = new Criteria(Column.getColumn("CompSettingsToServiceTagMap", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL);
          DataObject settingsMacDo = OSDUtil.getInstance().getPersistence().get("CompSettingsToServiceTagMap", macSettingsCriteria);
          if(!settingsMacDo.isEmpty()){
              return Long.parseLong(settingsMacDo.getFirstValue("CompSettingsToServiceTagMap", "SERVICE_MAP_ID").toString());
          }
        }catch(Exception e){
            osdlogger.log(Level.SEVERE,"Exception in getMACServiceTagMap: ",e);
        }
        return -1L;
    }
    
    /**
     * Inserts a ServiceTag row and returns its SERIVCE_TAG_ID, read from the DataObject after the
     * add. Returns "" on failure; both callers test for "".
     */
    public String addServiceTag(String serviceTag) throws Exception{
        try{
            Row serviceTagRow = new Row("ServiceTag");
            serviceTagRow.set("SERVICE_TAG", serviceTag);
            DataObject dataObject = new WritableDataObject();
            dataObject.addRow(serviceTagRow);
            OSDUtil.getInstance().getPersistence().add(dataObject);
            return dataObject.getFirstValue("ServiceTag", "SERIVCE_TAG_ID").toString();
        }catch(Exception e){
            osdlogger.log(Level.SEVERE,"Exception in adding service tag");
        }
        return "";
    }
    
    /**
     * Removes letters, digits and hyphens, and accepts the name only if nothing remains. For
     * example, "LAB-PC7" becomes "" and returns true. A non-empty leftover or an exception returns
     * false. An empty name also returns true.
     */
    public boolean validateComputerName(String computerName)
    {
        try{
            computerName=computerName.replaceAll("[a-zA-Z0-9]", "");
            computerName=computerName.replaceAll("-", "");
            if(computerName.isEmpty()){
                return true;
            }    
        }catch(Exception e){
            osdlogger.log(Level.SEVERE,"Exception in validateComputerName: ",e);
        }
        return false;

    }
    
    /* 
    * Validating the rows in CSV to check whether the number of columns is equal
    */
    public boolean validateCSVRows(List listOfValues,int numberOfCols)
    {
        try {
                // The numberOfCols argument is replaced by the header row's length on the first
                // iteration, so the header, not the caller, sets the expected width.
                Iterator iterator = listOfValues.iterator();
                int rowIndex = 0;
                while (iterator.hasNext()) {
                    String[] values = (String[]) iterator.next();
                if (rowIndex != 0) { // skipping the first row
                    // A data row passes if it has exactly the header's width, has no fields, or
                    // has a single null or blank field. For example, with a 3-column header, a row
                    // of 2 fields returns false.
                    if (values.length != numberOfCols && values.length != 0
                            && !(values.length == 1 && (values[0] == null || "".equals(values[0].trim())))) {
                        return false;
                    }
                }else{
                    numberOfCols=values.length;
                    rowIndex++;
                }    
            }
            return true;
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE,"Exception in validateCSVRows:", e);
        }
        // An exception during the check is logged and treated as valid, so the caller goes on to
        // the per-row checks.
        return true;
    }
    
    /**
     * Maps the recognized header names to their column positions, using case-insensitive matches.
     * When a header repeats, the later column wins. Returns null for a null row or when no
     * MAC_ADDRESS column is present.
     */
    private Hashtable getColumnIndex(String[] firstRow){
        Hashtable indexHash = new Hashtable();

        if(firstRow == null){
            return null;
        }

        int length = firstRow.length;
        for (int i = 0; i < length; i++) {
            if( "MAC_ADDRESS".equalsIgnoreCase(firstRow[i]) ){
                indexHash.put("MAC_ADDRESS", i);
            }else if( "COMPUTER_NAME".equalsIgnoreCase(firstRow[i]) ){
                indexHash.put("COMPUTER_NAME", i);
            }else if( firstRow[i].equalsIgnoreCase("SERVICE_TAG") ){
                indexHash.put("SERVICE_TAG", i);
            }
        }

        osdlogger.log(Level.INFO,"IndexHash : "+indexHash);
        // Only MAC_ADDRESS is required. COMPUTER_NAME and SERVICE_TAG may be missing and are then
        // absent from the map.
        if( indexHash.containsKey("MAC_ADDRESS") ){
            osdlogger.log(Level.INFO,"MAC Address field is there in first row of csv file");
            return indexHash;
        }else{
            osdlogger.log(Level.INFO,"MAC Address field is NOT there in first row of csv file.. Returning null" + indexHash);
            return null;
        }
    }
    
    /**
     * Gets the user selected domain info from mac settings table
     * @param macAddressId
     * @param serviceTag
     * @return
     */
    public String getDomainComputerSettingReq(Long macAddressId, String serviceTag) {
        String domainName="";
        try {
            // Reads the settings row for the MAC address id with a left join to its domain rows,
            // so settings without a domain still come back. Returns "" when no settings row
            // exists.
            SelectQuery macSettingsQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
            macSettingsQuery.addJoin(new Join("MACToComputerSettings", "MacSettingsDomains", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            Criteria crit = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"),macAddressId,QueryConstants.EQUAL);
            macSettingsQuery.setCriteria(crit);
            macSettingsQuery.addSelectColumn(new Column(null,"*"));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(macSettingsQuery);
            if(dataObject == null || dataObject.isEmpty())
            {
                return domainName;
            }
            // When service tag rows are present and a tag is given, the tag row leads to its map
            // row, then to the MAC_SETTINGS_ID, and then to that settings id's domain name.
            if(dataObject.containsTable("ServiceTag") && serviceTag != null){
                Row serviceTagRow = dataObject.getRow("ServiceTag", new Criteria(Column.getColumn("ServiceTag", "SERVICE_TAG"), serviceTag, QueryConstants.EQUAL,false));
                if(!serviceTagRow.getValues().isEmpty()){
                    Long serviceTagId = Long.parseLong(serviceTagRow.get("SERIVCE_TAG_ID").toString());
                    Long macSettingsId = Long.parseLong(dataObject.getRow("CompSettingsToServiceTagMap", new Criteria(Column.getColumn("CompSettingsToServiceTagMap", "SERIVCE_TAG_ID"), serviceTagId, QueryConstants.EQUAL)).get("MAC_SETTINGS_ID").toString());
                    return String.valueOf(dataObject.getRow("MacSettingsDomains", new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL)).get("DOMAIN_NAME"));
                }
            }
            //if Service Tag is not available, returning only domain name.
            if(!dataObject.containsTable("MacSettingsDomains")) return "";
            // Without a matching tag, the first domain name in the result is returned, or "" when
            // no domain row was joined.
            return String.valueOf(dataObject.getFirstValue("MacSettingsDomains", "DOMAIN_NAME"));
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE,"Exception getDomainComputerSettingReq:", e);
        }
        return domainName;
    }
    
    /**
     * Removes mac settings
     * @param macSettingsId
     * @throws Exception 
     */
    public void removeMacSettings(Long macSettingsId) throws Exception {
        try {
            // Deletes the settings row with this id. Failures are only logged, so the declared
            // exception is not thrown from here.
            Criteria macSettingsCrit = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(macSettingsCrit);
        } catch (Exception e) {
           osdlogger.log(Level.SEVERE,"Exception removeMacSettings:", e);
        }
    }

    
    /**
     * Upserts the single domain-and-credential row for a settings id. An existing row keeps its
     * MAC_SETTINGS_ID and gets the new domain name and credential. Otherwise a new row is added.
     */
    public void addMACSettingsTargetDomain(String domainName,
            String setCredentialId, Long macSettingId) {
        try {
             Criteria macSettingCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
             DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", macSettingCriteria);
             if(!dataObject.isEmpty()){
                 Row domainRow = dataObject.getFirstRow("MacSettingsDomains");
                 domainRow.set("DOMAIN_NAME", domainName);
                 domainRow.set("SET_CREDENTIAL_ID", setCredentialId);
                 dataObject.updateRow(domainRow);
                 OSDUtil.getInstance().getPersistence().update(dataObject);
             }else{
                 Row domainRow = new Row("MacSettingsDomains");
                 domainRow.set("DOMAIN_NAME", domainName);
                 domainRow.set("MAC_SETTINGS_ID", macSettingId);
                 domainRow.set("SET_CREDENTIAL_ID", setCredentialId);
                 dataObject.addRow(domainRow);
                 OSDUtil.getInstance().getPersistence().add(dataObject);
             }
         } catch (Exception e) {
            osdlogger.log(Level.SEVERE,"Exception in addMACSettingTargetDomain:", e);
         }
    }
    
    /**
     * Returns the domain rows for a settings id, or null when there are none or the lookup fails.
     * Callers never get an empty DataObject back.
     */
    public DataObject getMACSettingsTargetDomain(Long macSettingId) {
        try {
             Criteria macSettingCriteria = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
             DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", macSettingCriteria);
             if(dataObject.isEmpty()) return null;
             return dataObject;
         } catch (Exception e) {
            osdlogger.log(Level.SEVERE,"Exception in addMACSettingTargetDomain:", e);
         }
        return null;
    }
    
    /**
     * Returns the MAC_SETTINGS_ID for a MAC address id, using -1 for none or error. Callers in
     * this class compare the result against -1.
     */
    public Long getMacSettingId(Long macAddressId) {
        try {
            Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MACToComputerSettings", criteria);
            if(!dataObject.isEmpty()) return Long.parseLong(dataObject.getFirstValue("MACToComputerSettings", "MAC_SETTINGS_ID").toString());
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getMacSettingsId:",e);
        }
        return -1L;
    }
    
    /**
     * usersAdded is a comma-separated list of "$"-delimited entries. "local_usr$x$42" adds local
     * user id 42. Any other entry, such as "d$alice$Admins", adds domain user "alice" with group
     * "Admins". An exception on one entry ends the loop, and earlier entries stay added.
     */
    public void addMacSettingUsers( String usersAdded, Long macSettingId,Long domainId) {
        try {
            //adding local and domain users to the mac settings
            String[] userDetails = usersAdded.split(",");
            for(int index = 0; index < userDetails.length; index++){
                if(userDetails[index].startsWith("local_usr$")){
                    Long userId = Long.parseLong(userDetails[index].split("\\$")[2].toString());
                    addLocalUserSetting(macSettingId, userId);
                }else{
                    String userName = userDetails[index].split("\\$")[1];
                    String groupName = userDetails[index].split("\\$")[2];
                    addDomainUserSetting(macSettingId, userName, domainId, groupName);
                }
            }
            
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMacSettingUsers:",e);
        }
    }
    
    
    /**
     * Inserts the mapping without checking for an existing one. populateCompleteMACSettings clears
     * MacToUserMapping for the settings id before it calls addMacSettingUsers.
     */
    public void addLocalUserSetting(Long macSettingId, Long userId) {
        try {
             DataObject dataObject = new WritableDataObject();
             Row domainRow = new Row("MacToUserMapping");
             domainRow.set("DEPLOYMENT_USER_ID", userId);
             domainRow.set("MAC_SETTINGS_ID", macSettingId);
             dataObject.addRow(domainRow);
             OSDUtil.getInstance().getPersistence().add(dataObject);
         } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettingTargetDomain:", e);
         }
    }
    
    public void addDomainUserSetting(Long macSettingId, String userName, Long domainId, String groupName) {
        try {
            Hashtable<String, Object> indexHash = new Hashtable<String,Object>();
            indexHash.put("USER_NAME", userName);
            indexHash.put("GROUP_NAME", groupName);
            Long userId = -1L;
            // addDomainUserAccount turns the name and group into a DomainUserAccounts id for the
            // domain. The lookup that follows is keyed on that id and the settings id.
            userId = OSDDeploymentUtil.getInstance().addDomainUserAccount(indexHash, domainId);
            Criteria macSettingCriteria = new Criteria(Column.getColumn("MacToDomainUserMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
            macSettingCriteria = macSettingCriteria.and(Column.getColumn("MacToDomainUserMapping", "DOMAIN_USER_ACCOUNT_ID"), userId, QueryConstants.EQUAL);
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacToDomainUserMapping", macSettingCriteria);
            // A row is added only when an account id came back and this settings id is not already
            // mapped to it, so repeated calls do not create duplicate rows.
            if(userId != -1L && dataObject.isEmpty()){
                Row domainRow = new Row("MacToDomainUserMapping");
                domainRow.set("DOMAIN_USER_ACCOUNT_ID", userId);
                domainRow.set("MAC_SETTINGS_ID", macSettingId);
                dataObject.addRow(domainRow);
                OSDUtil.getInstance().getPersistence().add(dataObject);
            } else {
                osdlogger.log(Level.INFO, "---------Could not find domain user id for given domain:"+ domainId);
            }
         } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettingTargetDomain:", e);
         }
    }
    
    /**
     * Removes all user-profile links for a settings id. populateCompleteMACSettings calls this
     * before addUserProfilesinMacSettings, so the profile list is replaced, not merged.
     */
    public void removeExistingUserProfilesinMacSettings(Long macSettingID){
        try {
            Criteria userProfileCriteria = new Criteria(Column.getColumn("UserProfileToMacRel", "MAC_SETTINGS_ID"), macSettingID, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(userProfileCriteria);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in removeExistingUserProfilesinMacSettings:", e);
        }
    }
    
    public void addUserProfilesinMacSettings(Long macSettingID, Long usmtBackupID, List usmtBackupUserIDArray){
        
        try {
            DataObject usmtBackupMacDO = OSDUtil.getInstance().getPersistence().constructDataObject();
            DataObject usmtBackupMACSettingsDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupMACSettingsDO(new Criteria(Column.getColumn("USMTBackupToMacRel","MAC_SETTINGS_ID"),macSettingID,QueryConstants.EQUAL));
            // An existing backup link is updated to the new backup id and saved immediately. A
            // missing link is staged in usmtBackupMacDO with the profile rows.
            if ( usmtBackupMACSettingsDO != null && !usmtBackupMACSettingsDO.isEmpty() ){

                Row usmtBackuptoMacRel = usmtBackupMACSettingsDO.getFirstRow("USMTBackupToMacRel");
                usmtBackuptoMacRel.set("USMT_BACKUP_ID", usmtBackupID);
                usmtBackupMACSettingsDO.updateRow(usmtBackuptoMacRel);
                OSDUtil.getInstance().getPersistence().update(usmtBackupMACSettingsDO);

            }else{
                Row usmtBackuptoMacRel = new Row("USMTBackupToMacRel");
                usmtBackuptoMacRel.set("MAC_SETTINGS_ID", macSettingID);
                usmtBackuptoMacRel.set("USMT_BACKUP_ID", usmtBackupID);
                usmtBackupMacDO.addRow(usmtBackuptoMacRel);
            }
            // Each list element must be a Hashtable with USMT_BACKUP_USER_ID and, optionally,
            // USMT_USER_PASSWORD. One UserProfileToMacRel row is staged per element.
            Iterator<Hashtable<String,Object>> usmtBackupUserIter = usmtBackupUserIDArray.iterator();
            while(usmtBackupUserIter.hasNext()){
                Hashtable<String,Object> usmtBackupUserHash = usmtBackupUserIter.next();
                Row usmtUserProfileRow = new Row("UserProfileToMacRel");
                usmtUserProfileRow.set("MAC_SETTINGS_ID",macSettingID);
                usmtUserProfileRow.set("USMT_BACKUP_USER_ID",usmtBackupUserHash.get("USMT_BACKUP_USER_ID"));
                if(usmtBackupUserHash.containsKey("USMT_USER_PASSWORD")){
                    Row usmtUserPasswordRow = new Row("MacUsmtUserPassword");
                    // The password row takes USER_MAC_MAPPING_ID from the profile row staged in
                    // the same DataObject, so both are written together by the add call below.
                    usmtUserPasswordRow.set("USER_MAC_MAPPING_ID",usmtUserProfileRow.get("USER_MAC_MAPPING_ID"));
                    usmtUserPasswordRow.set("USMT_USER_PASSWORD",usmtBackupUserHash.get("USMT_USER_PASSWORD"));
                    usmtBackupMacDO.addRow(usmtUserPasswordRow);
                }
                usmtBackupMacDO.addRow(usmtUserProfileRow);
            }
            // A single add writes the staged backup link (when newly created), every profile row
            // and every password row.
            OSDUtil.getInstance().getPersistence().add(usmtBackupMacDO);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addUserProfilesinMacSettings:", e);
        }
    }
    
    /**
     * Returns false only when macSettingId is 0 and settings already exist for that MAC. A missing
     * or non-numeric parameter is caught and logged, and the method then returns true without
     * saving.
     */
    public Boolean addMACSettings( HttpServletRequest request ) {
        try {
            String macAddress = request.getParameter("macAddress").toUpperCase();
            Long domainSelectId =  Long.parseLong(request.getParameter("domainSelect"));
            String targetName =  request.getParameter("targetName");
            String serviceTag =  request.getParameter("serviceTag");
            String usersAdded = request.getParameter("usersAdded");
            String credSelect = request.getParameter("credSelect");
            String ouLabel = request.getParameter("ouLabel").trim();
            String ouValue = request.getParameter("ouValue").trim();
            Long macSettingId = Long.parseLong(request.getParameter("macSettingId").toString());
            // An id of 0 means a new entry. The MAC is registered first so its id can be checked,
            // and an address that already has settings is refused instead of being overwritten.
            if(macSettingId == 0){
                Long macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress,OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
                macSettingId = MacDeploymentSettings.getInstance().getMacSettingId(macAddressId);
                if(macSettingId != -1){
                    return false;
                }
            }
            
            Long usmtBackupId = null;
            List usmtBackupUserIDArray = null;
            String usersProfilesAdded = request.getParameter("UsmtBackupUserIDArray");
            // The profile parameter is JSON whose "head" entry holds the profile list.
            // USMT_BACKUP_ID must be numeric whenever this parameter is non-empty, or parsing
            // throws.
            if(usersProfilesAdded != null && !usersProfilesAdded.isEmpty()){
                Object userProfiles = JSONParser.getInstance().parseJson(JSONCreator.getInstance().getJson(usersProfilesAdded), new Hashtable()).get("head");
                if(userProfiles != null){
                    usmtBackupUserIDArray = (ArrayList)userProfiles;
                }
                usmtBackupId = Long.parseLong(request.getParameter("USMT_BACKUP_ID"));
            }
            populateCompleteMACSettings(macSettingId, macAddress, domainSelectId, credSelect, targetName, ouLabel, ouValue, serviceTag, usersAdded, usmtBackupId, usmtBackupUserIDArray);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettings:", e);
        }
        return true;
    }
    
    public void populateCompleteMACSettings(Long macSettingId, String macAddress, Long domainID, String credSelect, String targetName, String ouLabel, String ouValue, String serviceTag, String usersAdded, Long usmtBackupID, List usmtBackupUserIDArray) {
        try {
            // Normalizes the MAC the same way as CSV import, uppercase with hyphens turned into
            // colons, so both paths store the same form.
            macAddress = macAddress.toUpperCase();
            macAddress = macAddress.replaceAll("-", ":");
            //adding mac settings for deployment
            Long macAddressId = OSDDeploymentUtil.getInstance().addDeployedMACAddress(macAddress,OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
            JSONObject targetDetails = new JSONObject();
            targetDetails.put("MAC_ADDRESS", macAddress);
            if(macAddressId != null){
                targetDetails.put("MAC_ADDRESS_ID",macAddressId);
            }
            targetDetails.put("COMPUTER_NAME",targetName);
            targetDetails.put("SERVICE_TAG", serviceTag);
            targetDetails.put("MAC_SETTINGS_ID", macSettingId);
            Hashtable<String,JSONObject> targetValues = new Hashtable<String,JSONObject>();
            targetValues.put(macAddress,targetDetails);  
            // Reuses the CSV upsert. Because MAC_SETTINGS_ID is set here, an empty service tag
            // unlinks the stored tag on this path.
            addMACSettings(targetValues);
            
            // Re-read after the upsert, so a new entry gets the id just created, not the 0 passed
            // in. -1 means the upsert stored nothing, and the link steps below are skipped.
            macSettingId = MacDeploymentSettings.getInstance().getMacSettingId(macAddressId);
            // The domain name is resolved from domainID through DomainHandler. A blank name skips
            // the domain link below.
            String domainName = DomainHandler.getInstance().getDomainInfo(domainID).getProperty("NAME");
            //removing existing domain user and local user mappings
            Criteria macSettingCriteria = new Criteria(Column.getColumn("MacToDomainUserMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
            // Both user mapping tables are cleared before the users are re-added, so the saved
            // users match usersAdded exactly.
            OSDUtil.getInstance().getPersistence().delete(macSettingCriteria);
            macSettingCriteria = new Criteria(Column.getColumn("MacToUserMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(macSettingCriteria);
            int usmtMigrationState=0;  //0: WITHOUT_MIGRATION; 1: WITH_MIGRATION;

            // The link steps run in order: domain, users, profile reset, profiles, OU. Each step
            // logs its own failures, so one failing step does not stop the next.
            if (macSettingId != -1) {
                //adding domain
                if (!domainName.trim().isEmpty()) {
                    MacDeploymentSettings.getInstance().
                            addMACSettingsTargetDomain(domainName, credSelect, macSettingId);
                }
                //adding users
                if (usersAdded != null && !usersAdded.trim().isEmpty()) {
                    MacDeploymentSettings.getInstance().
                            addMacSettingUsers(usersAdded, macSettingId,domainID);
                }

                //remove existing usmt profile details
                MacDeploymentSettings.getInstance().
                        removeExistingUserProfilesinMacSettings(macSettingId);

                //adding user profile details
                if (usmtBackupID != null && usmtBackupUserIDArray != null) {
                    // Profiles are linked, and the migration state is set to 1, only when a backup
                    // id and a non-empty profile list were both supplied. Otherwise the profile
                    // links stay removed.
                    if(!usmtBackupUserIDArray.isEmpty()){
                        usmtMigrationState= 1;
                        MacDeploymentSettings.getInstance().
                                addUserProfilesinMacSettings(macSettingId, usmtBackupID, usmtBackupUserIDArray);
                    }
                }

                //adding domain OUs
                if (ouValue != null && !"--".equals(ouValue) && !"".equals(ouLabel)){
                   // The OU is linked only when a value was chosen other than "--" and the label
                   // is not empty.
                   MacDeploymentSettings.getInstance().
                            addMacOUSettings(ouLabel, ouValue, macSettingId);
                }
           }
           // Runs whether or not a settings id was found. It reports the migration state worked
           // out above.
           OSDMETrackUtil.getInstance().invokeMachineSettingsListener(1, usmtMigrationState);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMACSettings:", e);
        }
    }
    
    /**
     * Reuses a DomainOU row that has the same distinguished name, or adds one with the given
     * label. The settings id is then pointed at that OU, and an existing mapping row is updated
     * rather than duplicated.
     */
    public void addMacOUSettings(String ouLabel, String ouValue, Long macSettingId){
        try {
            Row ouRow = new Row("DomainOU");
            DataObject domainOUDO = OSDDeploymentUtil.getInstance().getDomainOUDO(new Criteria(Column.getColumn("DomainOU", "OU_DISTINGUISHED_NAME"), ouValue, QueryConstants.EQUAL));
            if(!domainOUDO.isEmpty()){
                ouRow = domainOUDO.getFirstRow("DomainOU");
            }else{
                ouRow.set("OU_LABEL_NAME", ouLabel);
                ouRow.set("OU_DISTINGUISHED_NAME", ouValue);
                domainOUDO.addRow(ouRow);
                OSDUtil.getInstance().getPersistence().add(domainOUDO);
            }

            Row ouMappingRow = new Row("MacToDomainOUMapping");
            DataObject ouMappingDO = OSDUtil.getInstance().getPersistence().get("MacToDomainOUMapping", new Criteria(Column.getColumn("MacToDomainOUMapping", "MAC_SETTINGS_ID"), macSettingId, QueryConstants.EQUAL));
            if(!ouMappingDO.isEmpty()){
                ouMappingRow = ouMappingDO.getFirstRow("MacToDomainOUMapping");
                ouMappingRow.set("MAC_SETTINGS_ID", macSettingId);
                // DOMAIN_OU_ID comes from ouRow, which is either the found row or the one just
                // added.
                ouMappingRow.set("DOMAIN_OU_ID", ouRow.get("DOMAIN_OU_ID"));
                ouMappingDO.updateRow(ouMappingRow);
                OSDUtil.getInstance().getPersistence().update(ouMappingDO);
            }else{
                ouMappingRow.set("MAC_SETTINGS_ID", macSettingId);
                ouMappingRow.set("DOMAIN_OU_ID", ouRow.get("DOMAIN_OU_ID"));
                ouMappingDO.addRow(ouMappingRow);
                OSDUtil.getInstance().getPersistence().add(ouMappingDO);
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in addMacOUSettings:", e);
        }
    
    }
    /*
    The following method gets the deployment users of the mac specific deployment settings details.
    The method returns list of deployment users if found.
    Or returns blank list.
    */
    public ArrayList<Hashtable<String,String>> localUsersList(Long macSettingsId){
        // Always returns a list, empty when nothing matches or on error. Each entry holds a single
        // USER_ACCOUNT key.
        ArrayList<Hashtable<String,String>> userList = new ArrayList<Hashtable<String,String>>();
        try {
            SelectQuery getUsersQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
            getUsersQuery.addJoin(new Join("MACToComputerSettings","MacToUserMapping",new String[] {"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"},1));
            getUsersQuery.addJoin(new Join("MacToUserMapping","DeploymentUsers",new String[] {"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"},1));
            getUsersQuery.addSelectColumn(Column.getColumn(null, "*"));
            getUsersQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"),macSettingsId,QueryConstants.EQUAL));

            DataObject dataObject =  OSDUtil.getInstance().getPersistence().get(getUsersQuery);

            if(!dataObject.isEmpty()){
                Iterator<Row> rowIterator =dataObject.getRows("DeploymentUsers");
                while(rowIterator.hasNext()){
                    Hashtable<String,String> userAccounts = new Hashtable<String,String>();
                    Row userRow = rowIterator.next();
                    // Built as GROUP_NAME, a backslash, then USER_NAME. For example, "WORKGROUP"
                    // and "admin" give "WORKGROUP\admin".
                    userAccounts.put("USER_ACCOUNT", userRow.get("GROUP_NAME").toString()+"\\"+userRow.get("USER_NAME").toString());
                    userList.add(userAccounts);
                }
            } 

        } catch (Exception e) {
            osdlogger.log(Level.SEVERE,"Exception in fetching user accounts for mac settings id:"+macSettingsId+" :",e);
        }
        return userList;
    }
    
    /*
    The following method gets the domain users of the mac specific deployment settings details.
    The method returns list of domain users if found.
    Or returns blank list.
    */
    public ArrayList<Hashtable<String,String>> domainUsersList(Long macSettingsId){
        // Same shape as localUsersList, but reads the domain user accounts linked to the settings
        // id.
        ArrayList<Hashtable<String,String>> userList = new ArrayList<Hashtable<String,String>>();
        try {
            SelectQuery getUsersQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
            getUsersQuery.addJoin(new Join("MACToComputerSettings","MacToDomainUserMapping",new String[] {"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"},2));
            getUsersQuery.addJoin(new Join("MacToDomainUserMapping","DomainUserAccounts",new String[] {"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"},2));           
            getUsersQuery.addSelectColumn(Column.getColumn(null, "*"));
            getUsersQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"),macSettingsId,QueryConstants.EQUAL));

            DataObject dataObject =  OSDUtil.getInstance().getPersistence().get(getUsersQuery);

            if(!dataObject.isEmpty()){
                Iterator<Row> rowIterator =dataObject.getRows("DomainUserAccounts");
                while(rowIterator.hasNext()){
                    Hashtable<String,String> userAccounts = new Hashtable<String,String>();
                    Row userRow = rowIterator.next();
                    // Built from USER_ACCOUNT_GROUP_NAME and USER_ACCOUNT_NAME. For example,
                    // "CORP" and "jdoe" give "CORP\jdoe".
                    userAccounts.put("USER_ACCOUNT", userRow.get("USER_ACCOUNT_GROUP_NAME").toString()+"\\"+userRow.get("USER_ACCOUNT_NAME").toString());
                    userList.add(userAccounts);
                }
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE,"Exception in fetching user accounts for mac settings id:"+macSettingsId+" :",e);
        }
        return userList;
    }    

    /*
    * Method returns the user profile information that has been restored for this mac settings ID.
    */
    public Hashtable<String,Object> getUsmtUserProfileDetails(Long macSettingsId){
        // Returns an empty table when the settings id has no backup link or a lookup fails.
        // Otherwise it holds the profile details plus the backup name, captured OS, file location
        // and availability flag.
        Hashtable<String,Object> usmtUserProfileDetails = new Hashtable<String,Object> ();
        try{
            DataObject usmtBackupMACSettingsDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupMACSettingsDO(new Criteria(Column.getColumn("USMTBackupToMacRel","MAC_SETTINGS_ID"),macSettingsId,QueryConstants.EQUAL));
            if ( usmtBackupMACSettingsDO != null && !usmtBackupMACSettingsDO.isEmpty() ){
                DataObject macSettingsUserProfileDO = OSDUsmtBackupUtil.getInstance().getCompleteUserProfileToMacSettingsRelDO(macSettingsId);
                usmtUserProfileDetails.put("UsmtUserProfileDetails", OSDUsmtBackupUtil.getInstance().getUserProfileDetailsInfoforMACSettingsUI(macSettingsUserProfileDO));
                // The backup id is taken from the first profile row's BackupUserProfileRel, not
                // from USMTBackupToMacRel.
                Long usmtBackupID = Long.parseLong(macSettingsUserProfileDO.getFirstValue("BackupUserProfileRel", "USMT_BACKUP_ID").toString());

                DataObject usmtBackupDetailsDO = OSDUsmtBackupUtil.getInstance().getCompleteUSMTBackupDetailsDO( new Criteria(Column.getColumn("USMTBackupDetails","USMT_BACKUP_ID"),usmtBackupID,QueryConstants.EQUAL));
                String usmtBackupName = usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "USMT_BACKUP_NAME").toString();
                String usmtBackupLocation = usmtBackupDetailsDO.getFirstValue("ShareRepository", "STORAGE_LOCATION").toString();
                // Appends the backup name and "USMT\USMT.MIG" to the share location, adding a
                // backslash only when one is missing. For example, "D:\Share" and "B1" become
                // "D:\Share\B1\USMT\USMT.MIG", and so does "D:\Share\".
                if ( usmtBackupLocation.lastIndexOf('\\')== usmtBackupLocation.length()-1 ){
                    usmtBackupLocation = usmtBackupLocation + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
                }else{
                    usmtBackupLocation = usmtBackupLocation + '\\' + usmtBackupName + '\\' + "USMT" + '\\' + "USMT.MIG";
                }
                usmtUserProfileDetails.put("USMT_BACKUP_NAME",usmtBackupName);
                usmtUserProfileDetails.put("USMT_CAPTURED_OS",usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "CAPTURED_OS"));
                usmtUserProfileDetails.put("USMT_FILE_LOCATION",usmtBackupLocation);
                usmtUserProfileDetails.put("isUsmtFileAvailable",usmtBackupDetailsDO.getFirstValue("USMTBackupDetails", "IS_USMT_FILE_AVAILABLE"));
            }

        }catch(Exception ex){
            osdlogger.log(Level.WARNING, "Exception in getUsmtUserProfileDetails", ex);
        }
        return usmtUserProfileDetails;
    }

    public void saveDeploymentSettings(Long macSettingId,Long deploymentId){
        try {
            // Deletes the deployment's existing mapping first, so the lookup below comes back
            // empty and one fresh row links the deployment to macSettingId.
            Criteria deploymentCrit = new Criteria(Column.getColumn("DeploymentToSetting", "DEPLOYMENT_ID"),deploymentId,QueryConstants.EQUAL);
            OSDUtil.getInstance().getPersistence().delete(deploymentCrit);
            
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get("DeploymentToSetting", deploymentCrit);
            if(dataObject.isEmpty()){
                Row mapRow = new Row("DeploymentToSetting");
                mapRow.set("DEPLOYMENT_ID", deploymentId);
                mapRow.set("MAC_SETTINGS_ID", macSettingId);
                dataObject.addRow(mapRow);
                OSDUtil.getInstance().getPersistence().add(dataObject);
            }
            // The listener call runs after the mapping is saved. An exception before it skips the
            // call.
            OSDMETrackUtil.getInstance().invokeMachineSettingsListener(2, null);
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in inserting saveDeploymentSetting:",e);
        }
    }
    public void saveDeploymentSettingsMac(Long macAddressId, Long deploymentId){
        try {
            Long macSettingId = MacDeploymentSettings.getInstance().getMacSettingId(macAddressId);
            // Does nothing when the MAC address has no settings row.
            if(macSettingId != -1){
                MacDeploymentSettings.getInstance().saveDeploymentSettings(macSettingId, deploymentId);
            }
        } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in inserting saveDeploymentSetting:",e);
        }
    }
    /**
     * Returns the settings id linked to a deployment, or null when there is none or the lookup
     * fails.
     */
    public Long getMacSettingDeployment(Long deploymentId) {
        try {
             Criteria macCriteria = new Criteria(Column.getColumn("DeploymentToSetting", "DEPLOYMENT_ID"), deploymentId, QueryConstants.EQUAL);
             DataObject macSettingDO = OSDUtil.getInstance().getPersistence().get("DeploymentToSetting", macCriteria);
             if(macSettingDO.isEmpty()) return null;
             return Long.parseLong(macSettingDO.getFirstValue("DeploymentToSetting", "MAC_SETTINGS_ID").toString());
         } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getting getMacSettingDeployment:",e);
         }
        return null;
    }
    
    /**
     * Goes from deployment to settings id to domain name. Returns "" when any step finds nothing
     * or throws.
     */
    public String getDomainName(Long deploymentId) {
        try {
             Long macSettingsId = MacDeploymentSettings.getInstance().getMacSettingDeployment(deploymentId);
             if(macSettingsId == null) return "";
             Criteria domainSettingCrit = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL);
             DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", domainSettingCrit);
             if(dataObject.isEmpty()) return ""; 
             return dataObject.getFirstValue("MacSettingsDomains", "DOMAIN_NAME").toString();
         } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getting getDomainName:",e);
         }
        return "";
    }

   /**
    * Same as getDomainName, but starts from a MAC address id through getMacSettingId.
    */
   public String getSettingDomainName(Long macAddressId) {
        try {
             Long macSettingsId = MacDeploymentSettings.getInstance().getMacSettingId(macAddressId);
             if(macSettingsId == null) return "";
             Criteria domainSettingCrit = new Criteria(Column.getColumn("MacSettingsDomains", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL);
             DataObject dataObject = OSDUtil.getInstance().getPersistence().get("MacSettingsDomains", domainSettingCrit);
             if(dataObject.isEmpty()) return ""; 
             return dataObject.getFirstValue("MacSettingsDomains", "DOMAIN_NAME").toString();
         } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getting getDomainName:",e);
         }
        return "";
    }

   /**
    * Returns the distinguished name of the OU linked to the MAC's settings, or null when there are
    * no settings, no OU or an error. The left joins keep settings without an OU in the result,
    * which is why DomainOU is checked separately.
    */
   public String getDomainOUForSetting(Long macAddressId) {
       try {
           SelectQuery macSettingQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
           macSettingQuery.addJoin(new Join("MACToComputerSettings", "MacToDomainOUMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
           macSettingQuery.addJoin(new Join("MacToDomainOUMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.LEFT_JOIN));
           
           Criteria criteria = new Criteria(Column.getColumn("MACToComputerSettings", "MAC_ADDRESS_ID"), macAddressId, QueryConstants.EQUAL);
           macSettingQuery.setCriteria(criteria);
           macSettingQuery.addSelectColumn(Column.getColumn(null, "*"));

           DataObject domainOUDO = OSDUtil.getInstance().getPersistence().get(macSettingQuery);
            if(domainOUDO == null || domainOUDO.isEmpty() || !domainOUDO.containsTable("DomainOU"))
            {
                return null; 
            }
            return domainOUDO.getFirstValue("DomainOU", "OU_DISTINGUISHED_NAME").toString();
       } catch (Exception e) {
            osdlogger.log(Level.SEVERE, "Exception in getDomainOUForSetting : ", e);
       }
        return null;
   }
   
    /**
     * Fetches the settings row and all linked data in one query. Returns an empty DataObject when
     * the settings id matches nothing, and null only when the query throws.
     */
    public DataObject getAllComputerSettingsDO(Long macSettingsId) {
        try {
            SelectQuery compSpecificQuery = new SelectQueryImpl(new Table("MACToComputerSettings"));
            compSpecificQuery.addJoin(
                    new Join("MACToComputerSettings", "MacSettingsDomains", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("MacSettingsDomains", "Credential", new String[]{"SET_CREDENTIAL_ID"}, new String[]{"CREDENTIAL_ID"}, Join.LEFT_JOIN));
            // The domain link joins Resource by matching the stored domain name to Resource.NAME,
            // not by an id.
            compSpecificQuery.addJoin(
                    new Join("MacSettingsDomains", "Resource", new String[]{"DOMAIN_NAME"}, new String[]{"NAME"}, Join.LEFT_JOIN));
           
            compSpecificQuery.addJoin(
                    new Join("MACToComputerSettings", "DeployedMACAddresses", new String[]{"MAC_ADDRESS_ID"}, new String[]{"MAC_ADDRESS_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("MACToComputerSettings", "MacToUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("MacToUserMapping", "DeploymentUsers", new String[]{"DEPLOYMENT_USER_ID"}, new String[]{"DEPLOYMENT_USER_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("MACToComputerSettings", "MacToDomainUserMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("MacToDomainUserMapping", "DomainUserAccounts", new String[]{"DOMAIN_USER_ACCOUNT_ID"}, new String[]{"DOMAIN_USER_ACCOUNT_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("MACToComputerSettings", "MacToDomainOUMapping", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("MacToDomainOUMapping", "DomainOU", new String[]{"DOMAIN_OU_ID"}, new String[]{"DOMAIN_OU_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("MACToComputerSettings", "CompSettingsToServiceTagMap", new String[]{"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"}, Join.LEFT_JOIN));
            compSpecificQuery.addJoin(
                    new Join("CompSettingsToServiceTagMap", "ServiceTag", new String[]{"SERIVCE_TAG_ID"}, new String[]{"SERIVCE_TAG_ID"}, Join.LEFT_JOIN));
            // Profile links are joined too, so a caller can see from this one DataObject whether
            // any user profiles are attached.
            compSpecificQuery.addJoin(new Join("MACToComputerSettings","UserProfileToMacRel",new String[] {"MAC_SETTINGS_ID"}, new String[]{"MAC_SETTINGS_ID"},1));
    
            compSpecificQuery.addSelectColumn(Column.getColumn(null, "*"));
            compSpecificQuery.setCriteria(new Criteria(Column.getColumn("MACToComputerSettings", "MAC_SETTINGS_ID"), macSettingsId, QueryConstants.EQUAL));
            DataObject dataObject = OSDUtil.getInstance().getPersistence().get(compSpecificQuery);
            return dataObject;
        } catch (Exception e) {
           osdlogger.log(Level.SEVERE,"Exception in getAllComputerSettingsDO:",e);
        }
        return null;
    }
    
}
