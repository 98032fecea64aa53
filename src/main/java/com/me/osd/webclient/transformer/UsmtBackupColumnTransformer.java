/*
 * Renders each cell of a backup listing table, turning raw row values into HTML for the web page,
 * or into plain text when the request's isExport parameter asks for an export. renderCell first
 * lets the DefaultTransformer base render the cell, then picks a branch by column name and
 * overwrites the VALUE entry of the rendered attributes map; columns it does not match keep the
 * base output. renderHeader does the same for the select-all checkbox header.
 * checkIfColumnRendererable decides whether a column is shown at all: on export it hides the
 * action, checkbox, count and mapping columns, and otherwise it hides the Action column from users
 * without the OSD_Imaging_Write role. Any exception in either render method is logged as a warning
 * and swallowed. Several branches read the same status code, so the status labels, checkbox
 * disabling and Action link must be changed together.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDUsmtBackupUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * The Class UsmtBackupColumnTransformer.
 */
public class UsmtBackupColumnTransformer extends DefaultTransformer{
	
	/** The osd logger. */
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/* (non-Javadoc)
	 * @see com.adventnet.client.components.table.web.DefaultTransformer#renderCell(com.adventnet.client.components.web.TransformerContext)
	 */
	@SuppressWarnings("rawtypes")
	@Override
	public void renderCell(TransformerContext tableContext) {
		// Everything below runs in one try, so a missing or mistyped row value, such as a null
		// unboxed to a primitive or a failed cast, only logs a warning; the VALUE written by the
		// base renderer then stays in place for that cell.
		try{
			// The base renderer runs first so the rendered attributes map is filled; each branch
			// below only overwrites its VALUE key.
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			// Branches test this parameter differently: some treat null or "false" as HTML mode,
			// the status column treats only "true" in any case as export, and the checkbox column
			// requires it to be null.
			String isExport=request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();
			// Read once for every column because the name link, checkbox value, action link and
			// both count lookups key on the backup ID.
			Long usmtBackupID = (Long)tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_ID");
			
			if(columnName.equalsIgnoreCase("USMTBackupDetails.USMT_BACKUP_NAME")){
				// toString throws on a null name, which ends in the catch below.
				String value = tableContext.getAssociatedPropertyValue(columnName).toString();
				if(isExport==null || isExport.equals("false")){
					// Escaped before any markup is wrapped around it, so the name cannot add tags
					// to the page; in export mode the name stays raw text.
					value = encodeHtml(value);
					boolean isUsmtFileAvailable = (Boolean) tableContext.getAssociatedPropertyValue("USMTBackupDetails.IS_USMT_FILE_AVAILABLE");
					String usmtFileAvailableStr = "";
					// In HTML mode the name is always prefixed with an ON or OFF share icon whose
					// hover message is localized.
					if(isUsmtFileAvailable){
						usmtFileAvailableStr="<span onmouseover=\"javascript:showCustomMessage('"+I18N.getMsg("osd.usmtLib.BACKUP_FILE_AVAILABLE")+"', this, 'backupFileAvailable')\" onmouseout=\"hideCustomMessage()\"><img src=\"/images/osdeployer/share1_ON.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable'/></span>&nbsp;&nbsp;&nbsp;&nbsp;";
					}
					else{
						usmtFileAvailableStr="<span onmouseover=\"javascript:showCustomMessage('"+I18N.getMsg("osd.usmtLib.BACKUP_FILE_NOT_AVAILABLE")+"', this, 'backupFileNotAvailable')\" onmouseout=\"hideCustomMessage()\"><img src=\"/images/osdeployer/share1_OFF.png\" height=\"13\" width=\"13\" border=\"0\" style=\"display: inline;\" class='shareAvailable' /></span>&nbsp;&nbsp;&nbsp;&nbsp;";
					}
					// The name becomes a link to the backup details page only when at least one
					// user profile row relates to this backup; otherwise it is plain escaped text
					// after the icon.
					DataObject backupUserProfileRelDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID);
					if(backupUserProfileRelDO!=null && !backupUserProfileRelDO.isEmpty()){
						String url = "/usmt.do?actionToCall=backupDetails&usmtBackupID="+usmtBackupID;  // No I18N
						value = usmtFileAvailableStr+"<a href=\""+url+"\">"+value+"</a>";   //No I18N
					}
					else{
						value = usmtFileAvailableStr+value;
					}
				}
				columnProperties.put("VALUE", value);
			}
			else if(columnName.equalsIgnoreCase("USMTBackupDetails.USMT_BACKUP_FILE_SIZE")){
				String value = "";
				// The value -1 is a marker that renders as "--"; any other value picks the largest
				// unit it reaches.
				long backupFileSize = (long) tableContext.getAssociatedPropertyValue(columnName);
				long kbsize = 1024;
				long mbsize = kbsize * 1024;
				long gbsize = mbsize * 1024;
				long tbsize = gbsize * 1024;
				if(backupFileSize == -1){
					value = "--"; //No I18N
				}
				else if(backupFileSize >= kbsize ){
					if(backupFileSize >= tbsize ){
						// String.format without a Locale uses the JVM default locale, so the
						// decimal separator may be a comma.
						value = String.format("%.2f",((float)backupFileSize/tbsize))+" TB"; //No I18N
					}
					else if(backupFileSize >= gbsize && backupFileSize < tbsize ){
						value = String.format("%.2f",((float)backupFileSize/gbsize))+" GB"; //No I18N
					}
					else if(backupFileSize >= mbsize && backupFileSize < gbsize ){
						value = String.format("%.2f",((float)backupFileSize/mbsize))+" MB"; //No I18N
					}
					else if(backupFileSize >= kbsize && backupFileSize < mbsize ){
						value = String.format("%.2f",((float)backupFileSize/kbsize))+" KB"; //No I18N
					}					
				}
				else{
					// Values below 1024 other than -1, including zero and other negatives, show as
					// a raw byte count, for example "500 Bytes".
					value = backupFileSize+" Bytes"; //No I18N
				}
				columnProperties.put("VALUE", value);
			}
			else if (columnName.equalsIgnoreCase("USMTBackupDetails.USMT_BACKUP_STATUS")) {
				String value = "";
				// Several codes share a label: -1, 10, 11 and 14 all show Not Started, and 0, -2
				// and -3 all show Failed. Each case gives the bare localized text for export and
				// an icon plus text span for the page.
				int usmtBackupStatus = (int) tableContext.getAssociatedPropertyValue(columnName);
				switch (usmtBackupStatus) {
				case -1:
				case 10:
				case 11:
				case 14:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.NOT_STARTED");
					}
					else{
						value =  "<span class=\"bodytext\"><img src=\"/images/alert-small.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;"+I18N.getMsg("osd.common.NOT_STARTED")+"</span>";
					}
					break;

				case 1:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.COMPLETED");
					}
					else{
						value =  "<span class=\"bodytext\"><img src=\"/images/sdp-blue/success.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+I18N.getMsg("osd.common.COMPLETED")+"</span>";						
					}
					break;

				case 2:
					// Progress is read from the in-progress table column only for status 2.
					Float completedPercent = (Float)tableContext.getAssociatedPropertyValue("USMTBackupInProgress.COMPLETED_PERCENT");
					// Locale.ROOT guarantees a dot separator so parseFloat can read the text back;
					// the round trip rounds to two decimals, then Float.toString drops trailing
					// zeros. Example: 45.678 becomes "45.68" and prints as 45.68, while 50.0
					// becomes "50.00" and prints as 50.0.
					String formattedPercent = String.format(Locale.ROOT,"%.2f",completedPercent);
					completedPercent = Float.parseFloat(formattedPercent);
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = completedPercent+" %";
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/s_progressbar.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ completedPercent +"%&nbsp;</span>";						
					}
					break;

				case 13:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS");
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/s_progressbar.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.usmtLib.FETCHING_USER_PROFILE_DETAILS") +"&nbsp;</span>";		
					}
					break;
					
				case 12:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.usmtLib.INSTALLING_AGENT");
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/s_progressbar.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.usmtLib.INSTALLING_AGENT") +"&nbsp;</span>";						
					}
					break;

				case 3:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.INTERRUPTED");
					}
					else{
						value = "<span class=\"bodyboldred\"><img src=\"/images/failed.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.common.INTERRUPTED") +"&nbsp;</span>";						
					}
					break;

				case 0:
				case -2:
				case -3:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.FAILED");
					}
					else{
						value =  "<span class=\"bodyboldred\"><img src=\"/images/failed.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+I18N.getMsg("osd.common.FAILED")+"&nbsp;</span>";						
					}
					break;

				case 4:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.PAUSED");
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/pause.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.common.PAUSED") +"&nbsp;</span>";						
					}
					break;

				case 5:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.STOPPED");
					}
					else{
						value = "<span class=\"bodyboldred\"><img src=\"/images/call_error.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.common.STOPPED") +"&nbsp;</span>";						
					}
					break;

				case 9:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.RETRYING");
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/s_progressbar.gif\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.common.RETRYING") +"&nbsp;</span>";						
					}
					break;

				case 6:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.PAUSING");
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/pause.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.common.PAUSING") +"&nbsp;</span>";						
					}
					break;

				case 8:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.RESUMING");
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/osdeployer/resume.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.common.RESUMING") +"&nbsp;</span>";						
					}
					break;

				case 7:
					if(isExport != null && isExport.equalsIgnoreCase("true")){
						value = I18N.getMsg("osd.common.STOPPING");
					}
					else{
						value = "<span class=\"bodytext\"><img src=\"/images/call_error.png\" width=\"14\" height=\"14\" align=\"absmiddle\">&nbsp;&nbsp;&nbsp;"+ I18N.getMsg("osd.common.STOPPING") +"&nbsp;</span>";						
					}
					break;
				// Unknown codes leave value empty, so the cell renders blank rather than keeping
				// the base output.
				default:
					break;
				}
				columnProperties.put("VALUE", value);
			}
			else if(columnName.equalsIgnoreCase("USMTBackupDetails.BACKUP_INITIATED_TIME")){
				Long initiatedTime = (Long)tableContext.getAssociatedPropertyValue("USMTBackupDetails.BACKUP_INITIATED_TIME");
				// Formatting of the stored time value is left to OSDUtil.
				columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
			}
			else if (columnName.equalsIgnoreCase("Duration")) {
				Long initiatedTime = (Long)tableContext.getAssociatedPropertyValue("USMTBackupDetails.BACKUP_INITIATED_TIME");
				Long createdTime = (Long)tableContext.getAssociatedPropertyValue("USMTBackupDetails.BACKUP_CREATED_TIME");
				long duration = 0;
				// A created time of -1 means the backup is still running
				if(createdTime == -1){
					// For a running backup the shown duration grows on each render, measured
					// against the server clock.
					duration = System.currentTimeMillis() - initiatedTime;
				}
				else{
					duration = createdTime - initiatedTime;
				}
				// Each part is a whole count taken modulo its parent unit. Example: 93784000 ms
				// gives days 1, hours 2, mins 3, secs 4, rendered as the localized "1 DAY 2 HR 3
				// MIN 4 SEC " with a trailing space.
				long days = duration / (24 * 3600 * 1000);
				long hours = (duration / (3600 * 1000)) % 24;
				long mins = (duration / (60 * 1000)) % 60;
				long secs = (duration / (1000)) % 60;

				String durationStr = "";
				// Days choose a singular or plural label; hours and minutes use the same label
				// whatever the count.
				if(days > 1){
					durationStr +=  days+" "+I18N.getMsg("osd.common.DAYS")+" ";
				}
				else if (days == 1){
					durationStr +=  days+" "+I18N.getMsg("osd.common.DAY")+" ";
				}
				if(hours > 0){
					if(hours == 1){
						durationStr +=  hours+" "+I18N.getMsg("osd.common.HR")+" ";
					}
					else{
						durationStr +=  hours+" "+I18N.getMsg("osd.common.HR")+" ";
					}
				}
				if(mins > 1){
					durationStr +=  mins+" "+I18N.getMsg("osd.common.MIN")+" ";
				}
				else if (mins == 1){
					durationStr +=  mins+" "+I18N.getMsg("osd.common.MIN")+" ";
				}
				if(secs > 0){
					durationStr +=  secs+" "+I18N.getMsg("osd.common.SEC")+" ";
				}
				// Any duration below one second, including any negative one, leaves every part at
				// zero or below, so "0" with the seconds label is shown instead.
				if(durationStr.isEmpty()){
					durationStr = 0+" "+I18N.getMsg("osd.common.SEC");
				}
				columnProperties.put("VALUE", durationStr);
			}
			else if(columnName.equals("USMTBackupDetails.USMT_BACKUP_ID")){
				// The checkbox appears only when isExport is absent, not merely "false", and only
				// for a login that holds the OSD_Imaging_Write role; otherwise the cell is
				// emptied.
				Long technicianID 		 = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
				if(isExport == null && DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")){
					String checkBox = "";
					// Codes 2, 6, 7, 8, 9, 12 and 13 are the in-progress, pausing, stopping,
					// resuming, retrying, installing and fetching states named in the status
					// column.
					int usmtBackupStatus = (int) tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_STATUS");
					// Backups in a transitional state cannot be selected
					if(usmtBackupStatus ==  2 
							|| usmtBackupStatus ==  8 
							|| usmtBackupStatus ==  6
							|| usmtBackupStatus ==  7
							|| usmtBackupStatus ==  9
							|| usmtBackupStatus ==  12
							|| usmtBackupStatus ==  13){
						// Both variants carry the backup ID as value and share the object_list
						// name; only the disabled attribute differs.
						checkBox = "<input type=\"checkbox\" value=\""+ usmtBackupID +"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\" disabled>";  // No I18N
					}
					else{
						checkBox = "<input type=\"checkbox\" value=\""+ usmtBackupID +"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";  // No I18N
					}
					columnProperties.put("VALUE", checkBox);
				}
				else{
					columnProperties.put("VALUE", "");
				}
			}
			else if(columnName.equals("Action")){
				// Statuses 6 to 9, pausing through retrying in the status column, get a div with
				// the disableTable class and the imageAction handler; every other status,
				// including unknown ones, uses listUSMTBackupAction.
				int usmtBackupStatus = (int) tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_STATUS");
				String actionStr = "";
				if(usmtBackupStatus >= 6 && usmtBackupStatus <= 9){
					actionStr = "<div style=\"padding-left:10px\" class=\"disableTable\"><a href=\"javascript:imageAction('"+usmtBackupID+"','"+usmtBackupStatus+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				}
				else{
					actionStr = "<div style=\"padding-left:10px\" ><a href=\"javascript:listUSMTBackupAction('"+usmtBackupID+"','"+usmtBackupStatus+"')\"><img src=\"/images/action_dropdown.png\" width=\"20\" height=\"16\" hspace=\"3\" vspace=\"0\" align=\"absmiddle\"></a></div>";
				}
				columnProperties.put("VALUE", actionStr);
			}
			else if(columnName.equals("USMTBackupDetails.REMARKS")){
				// The stored remark is used unless the status is -1, which replaces it with a
				// localized not-started message.
				String value = tableContext.getAssociatedPropertyValue(columnName).toString();
				if(isExport == null || isExport.equalsIgnoreCase("false")){
					int usmtBackupStatus = (int) tableContext.getAssociatedPropertyValue("USMTBackupDetails.USMT_BACKUP_STATUS");
					String kbUrl = "";
					// The error code may be null when no error row is joined; the KB lookup
					// happens only for failed statuses 0, -2 and -3 with a code present.
					Object errorCodeObject = tableContext.getAssociatedPropertyValue("USMTBackupErrorCode.SYSTEM_ERROR_CODE");
					if(usmtBackupStatus == -1){
						value = I18N.getMsg("osd.usmtLib.BACKUP_NOT_STARTED_REMARKS");
					}
					else if((usmtBackupStatus == 0 || (usmtBackupStatus == -2) || (usmtBackupStatus == -3)) && errorCodeObject != null){
						int errorCode = (int) errorCodeObject;
						kbUrl =  OSDUtil.getInstance().getReadKBForErrorCode(errorCode,"IMAGE CREATION");
					}
					// Long remarks are cut, and the full escaped text goes into the title tooltip.
					// With a KB link the cut keeps 22 characters instead of 28, leaving room for
					// the link. Example: a 40-character remark without a link shows its first 28
					// characters plus "...", 31 in all.
					if(value.length() > 30){
						String trimValue = kbUrl.isEmpty() ? value.substring(0,28) + "..." : value.substring(0,22) + "...";
						// kbUrl is appended as returned by OSDUtil without escaping; when empty it
						// adds nothing.
						value = "<span title=\""+encodeHtml(value)+"\">"+encodeHtml(trimValue)+kbUrl+"</span>";
					}
					else{
						value = "<span>"+encodeHtml(value)+kbUrl+"</span>";
					}
				}
				columnProperties.put("VALUE", value);
			}
			else if (columnName.equals("USMTBackupDetails.USMT_USER_SETTINGS")) {
				// Codes 1, 2 and 3 map to all, domain and local users; any other value shows "--".
				int usmtUserSettings = (int) tableContext.getAssociatedPropertyValue(columnName);
				String value = "--";
				if (usmtUserSettings == 1) {
					value = I18N.getMsg("osd.usmtLib.USER_TYPE_ALL_USERS");
				} else if (usmtUserSettings == 2) {
					value = I18N.getMsg("osd.usmtLib.USER_TYPE_DOMAIN_USERS");
				} else if (usmtUserSettings == 3) {
					value = I18N.getMsg("osd.usmtLib.USER_TYPE_LOCAL_USERS");
				}
				columnProperties.put("VALUE", value);
			}
			else if(columnName.equals("UserCount")) {
				String value = "";
				// In export mode value stays empty here, and checkIfColumnRendererable drops this
				// column anyway.
				if(isExport == null || isExport.equalsIgnoreCase("false")){
					// Same relation lookup as the name column; the number shown is the count of
					// BackupUserProfileRel rows, and a click opens the details page through
					// openURLQuickLoad.
					DataObject backupUserProfileRelDO = OSDUsmtBackupUtil.getInstance().getBackupUserProfileRelDO(usmtBackupID);
					if(backupUserProfileRelDO != null && !backupUserProfileRelDO.isEmpty()){										
						String url = "openURLQuickLoad(\"usmt.do?actionToCall=backupDetails&usmtBackupID="+usmtBackupID+"\")"; //No I18N
						value = "<span class='bluetxt cursorPointer' onmouseover=\"javascript:showCustomMessage('"+I18N.getMsg("osd.usmtLib.VIEW_USER_PROFILES")+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\" onclick='"+url+"'>"+backupUserProfileRelDO.size("BackupUserProfileRel")+"</span>";
					}
					else{
						value = "<span onmouseover=\"javascript:showCustomMessage('"+I18N.getMsg("osd.usmtLib.USER_PROFILES_NOT_AVAILABLE")+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\">"+0+"</span>";
					}
				}
				columnProperties.put("VALUE",value);
			}
			else if(columnName.equals("MappedTemplates")){
				String value = "";
				if(isExport == null || isExport.equalsIgnoreCase("false")){
					// The number shown is the count of DeploymentTemplate rows in the returned
					// object; a click passes the backup ID to showMappedTemplates.
					DataObject usmtBackupTemplateDO = OSDUsmtBackupUtil.getInstance().getUsmtBackupTemplateDO(usmtBackupID);
					if(usmtBackupTemplateDO != null && !usmtBackupTemplateDO.isEmpty()){
						value = "<span class='bluetxt cursorPointer' onmouseover=\"javascript:showCustomMessage('"+I18N.getMsg("osd.deployment.template.VIEW_MAPPED_TEMPLATES")+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\" onclick='showMappedTemplates("+usmtBackupID+")'>"+usmtBackupTemplateDO.size("DeploymentTemplate")+"</span>";
					}
					else{
						value = "<span onmouseover=\"javascript:showCustomMessage('"+I18N.getMsg("osd.task.deployment.TEMPLATES_NOT_AVALIABLE")+"', this, 'imageAvailable')\" onmouseout=\"hideCustomMessage()\">"+0+"</span>";
					}
				}
				columnProperties.put("VALUE", value);
			}
		}catch(Exception e){
			// The exception itself is not passed to the logger, so only the method name is
			// recorded.
			osdLogger.log(Level.WARNING, "Exception in UsmtBackupColumnTransformer : renderCell");  // No I18N
		}
	}
	
	/* (non-Javadoc)
	 * @see com.adventnet.client.components.table.web.DefaultTransformer#renderHeader(com.adventnet.client.components.web.TransformerContext)
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try{
			// Header rendering follows the cell pattern: base header first, then the VALUE
			// override.
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport=request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
			// The checkbox column is recognized by comparing its display name with the localized
			// label, so both must come from the same message key.
			if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))){
				String checkAll = "";
    			Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
    			// Same condition as the row checkboxes: no isExport parameter and the
    			// OSD_Imaging_Write role; otherwise the header is emptied.
    			if(isExport == null && DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write")){
    				checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";  // No I18N
	    		}
				columnProperties.put("VALUE",checkAll);
			}
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Exception in UsmtBackupColumnTransformer : renderHeader");  // No I18N
		}
	}
	
	/**
	 * Escapes the five characters &, <, >, double quote and single quote into entities and copies
	 * every other character unchanged; for example Tom's <PC> becomes Tom&#39;s &lt;PC&gt;. The
	 * builder starts at the input length and grows as entities are added. A null argument throws
	 * NullPointerException, which the render methods catch.
	 */
	private static String encodeHtml(String text) {
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; // No I18N
			case '<': sb.append("&lt;"); break; // No I18N
			case '>': sb.append("&gt;"); break; // No I18N
			case '"': sb.append("&quot;"); break; // No I18N
			case '\'': sb.append("&#39;"); break; // No I18N
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	/**
	 * Decides per column whether it is rendered. On export, meaning isExport equals "true" in any
	 * case, the Action, checkbox, UserCount, MappedTemplates and MappedRemoteOffices columns are
	 * dropped; otherwise Action depends on the role check and every other column defers to the
	 * base class.
	 */
	@Override
    protected boolean checkIfColumnRendererable(final TransformerContext tableContext) throws Exception{
		 String columnAlias = tableContext.getPropertyName();
		 HttpServletRequest request = tableContext.getRequest();
		 String isExport=request.getParameter("isExport");
		 if((isExport != null && isExport.equalsIgnoreCase("true")) && (columnAlias.equalsIgnoreCase("Action") || 
				 																						columnAlias.equalsIgnoreCase("USMTBackupDetails.USMT_BACKUP_ID") || 
				 																						columnAlias.equalsIgnoreCase("UserCount") || 
				 																						columnAlias.equalsIgnoreCase("MappedTemplates") ||
				 																						columnAlias.equalsIgnoreCase("MappedRemoteOffices"))) {
			 return false;
		 }
		 else if(columnAlias.equalsIgnoreCase("Action")){
			 // This uses the servlet container's role check on the request, while the checkbox
			 // column and header use DMUserHandler with the login ID.
			 return request.isUserInRole("OSD_Imaging_Write");
		 }
		 else{
			 return super.checkIfColumnRendererable(tableContext);
		 }
	}
}
