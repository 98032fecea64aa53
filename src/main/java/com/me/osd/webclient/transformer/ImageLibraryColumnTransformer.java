/*
 * Renders the image library table. Most columns become localized text, sizes, times or durations.
 * The checkbox, action, remarks, template and remote-office columns instead get a JSON PAYLOAD for
 * the client, with template and remote-office counts fetched per row from OSDImagingUtil. The
 * status column is rewritten as text only for exports, and remarks become plain text only for
 * exports. checkIfColumnRendererable removes the checkbox, action, template and remote-office
 * columns from exports, and shows checkbox and action only to OSD_Imaging_Write users. Exceptions
 * are logged and leave the base rendering.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class ImageLibraryColumnTransformer extends DefaultTransformer {

	static Logger osdLogger = Logger.getLogger("OSDLogger");	

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap columnProperties = tableContext.getRenderedAttributes();
			String columnName = tableContext.getPropertyName();
			tableContext.getViewContext().getUniqueId();
			// Needed by the template and remote-office lookups, but read for every column.
			Long imageID = (Long)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_ID");
			if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_TYPE")) {
				String value = "";
				int imgType = (Integer) tableContext.getAssociatedPropertyValue(columnName);
				// Type 1 is online and type 2 is offline; any other type leaves an empty cell.
				if(imgType == 1){
					value = I18N.getMsg("osd.common.ONLINE");
				}
				else if(imgType == 2){
					value = I18N.getMsg("osd.common.OFFLINE");
				}
				columnProperties.put("VALUE", value);
			} else if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_SIZE")) {
				String value = "";
				long imgSize = (Long) tableContext.getAssociatedPropertyValue(columnName);
				value = OSDUtil.getInstance().getSizeString(imgSize,false);
				columnProperties.put("VALUE", value);
			} else if (columnName.equalsIgnoreCase("ImageDetails.IMAGE_INITIATED_TIME")) {
				Long initiatedTime = (Long) tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_INITIATED_TIME");
				columnProperties.put("VALUE",OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
			} else if (columnName.equalsIgnoreCase("Duration")) {
				Long initiatedTime = (Long) tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_INITIATED_TIME");
				Long createdTime = (Long) tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_CREATED_TIME");
				Long duration = null;
				// A negative created time marks an image still being built, so its duration runs
				// up to now. Example: initiated at 1,000 and created at 61,000 gives 60,000 ms;
				// created at -1 gives the time elapsed since the start.
				if (createdTime >= 0L) {
					duration = createdTime - initiatedTime;
				} else {
					duration = System.currentTimeMillis() - initiatedTime;
				}
				String durationStr = OSDUtil.getInstance().getDurationString(duration);
				columnProperties.put("VALUE", durationStr);
			}
			else if(columnName.equals("ImageDetails.REMARKS")){
				String value = tableContext.getAssociatedPropertyValue(columnName).toString();
				// On screen the visible text is left to the base renderer, and only a
				// knowledge-base link is added; a missing error code gives an empty link. An
				// export writes the remark text itself.
				if(isExport == null || isExport.equalsIgnoreCase("false")){
					Object errorCode = tableContext.getAssociatedPropertyValue("ImageErrorCode.SYSTEM_ERROR_CODE");
					String readKBURL = "";
					if(errorCode != null){
						readKBURL = OSDUtil.getInstance().getReadKBURLForErrorCode(Integer.parseInt(errorCode.toString()),"IMAGE CREATION");
					}
					JSONObject payload = new JSONObject();
					payload.put("readKBURL", readKBURL);
					columnProperties.put("PAYLOAD", payload);
				}
				else{
					columnProperties.put("VALUE", value);
				}
			}
			else if(columnName.equals("MappedTemplates")){

				DataObject templateForImageDO = OSDImagingUtil.getInstance().getTemplateDOForImage(imageID);
				JSONObject templateJSON = new JSONObject();
				// An empty data object counts as zero templates; otherwise the count is the number
				// of DeploymentTemplate rows.
				templateJSON.put("templateCount",templateForImageDO.isEmpty() ? 0 : templateForImageDO.size("DeploymentTemplate"));
				columnProperties.put("PAYLOAD", templateJSON);
			}
			else if(columnName.equalsIgnoreCase("MappedRemoteOffices")){
				Long remoteOfficeCount = OSDImagingUtil.getInstance().getImageReplicatedRoCount(imageID,false);
				JSONObject remoteOfficeJSON = new JSONObject();
				remoteOfficeJSON.put("remoteOfficeCount", remoteOfficeCount);
				columnProperties.put("PAYLOAD", remoteOfficeJSON);
			}
			else if(columnName.equals("checkbox")){
				int imgStatus = (int)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_STATUS");
				JSONObject checkboxJSON = new JSONObject();
				Boolean hideCheckbox = true;
				// Only statuses 0, 1 and 5 (failed, completed and stopped in the export labels
				// below) leave the checkbox enabled, so running, paused or transitional images
				// cannot be selected.
				if(imgStatus == 1 || imgStatus == 0 || imgStatus == 5){
					hideCheckbox = false;
				}
				checkboxJSON.put("isDisabled", hideCheckbox);
				columnProperties.put("PAYLOAD", checkboxJSON);
			}
			else if(columnName.equalsIgnoreCase("Action")){
				int imgStatus = (int)tableContext.getAssociatedPropertyValue("ImageDetails.IMAGE_STATUS");
				JSONObject actionJSON = new JSONObject();
				// Statuses -1 through 5 keep the action enabled. Statuses 6 to 9 (pausing,
				// stopping, resuming, retrying) and any other value disable it.
				actionJSON.put("isDisabled", (imgStatus >= -1 && imgStatus <= 5) ? false :true);
				columnProperties.put("PAYLOAD", actionJSON);
			}
			else if(columnName.equalsIgnoreCase("ImageDetails.IMAGE_STATUS") && (isExport != null && isExport.equalsIgnoreCase("true")) ){
				String value = "";
				int imgStatus = (int)tableContext.getAssociatedPropertyValue(columnName);
				if(imgStatus == -1){
					value = I18N.getMsg("osd.common.NOT_STARTED");
				}
				else if(imgStatus == 0){
					value = I18N.getMsg("osd.common.FAILED");
				}
				else if(imgStatus == 1){
					value = I18N.getMsg("osd.common.COMPLETED");
				}
				else if(imgStatus == 2){
					Float completedPercent = (Float) tableContext.getAssociatedPropertyValue("ImageInProgress.COMPLETED_PERCENT");
					// Rounds the percentage to two decimals through a formatted string, e.g.
					// 45.678 becomes "45.68 %"; the root locale keeps the point that parseFloat reads.
					String formatted = String.format(Locale.ROOT, "%.2f", completedPercent);
					completedPercent = Float.parseFloat(formatted);
					// Float's toString drops trailing zeros, so a value formatted as "45.50" shows
					// as "45.5 %".
					value = completedPercent+" %";
				}
				else if(imgStatus == 3){
					value = I18N.getMsg("osd.common.INTERRUPTED");
				}
				else if(imgStatus == 4){
					value = I18N.getMsg("osd.common.PAUSED");
				}
				else if(imgStatus == 5){
					value = I18N.getMsg("osd.common.STOPPED");
				}
				else if(imgStatus == 6){
					value = I18N.getMsg("osd.common.PAUSING");
				}
				else if(imgStatus == 7){
					value = I18N.getMsg("osd.common.STOPPING");
				}
				else if(imgStatus == 8){
					value = I18N.getMsg("osd.common.RESUMING");
				}
				else if(imgStatus == 9){
					value = I18N.getMsg("osd.common.RETRYING");
				}
				// Statuses outside -1 to 9 export as an empty cell.
				columnProperties.put("VALUE", value);
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Exception in ImageLibraryColumnTransformer : renderCell", e);
		}
	}

	/**
	 * Leaves the header as the base renderer draws it; exceptions are only logged.
	 */
	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
			HttpServletRequest request = tableContext.getRequest();
			String isExport = request.getParameter("isExport");
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Exception in ImageLibraryColumnTransformer : renderHeader");
		}
	}

	@Override
		protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception 
	{
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        // Exports drop these four columns whatever the user's roles.
        if (isExport!=null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox") || columnAlias.equalsIgnoreCase("MappedTemplates") || columnAlias.equalsIgnoreCase("MappedRemoteOffices")))
        {
            return false;
        }
        else
        {
        	if(columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox"))
        	{
        		// Unlike the driver-repository table, only the imaging write role shows the
        		// checkbox and action columns here.
        		return request.isUserInRole("OSD_Imaging_Write");	
        	}
        	else
        	{
        		return super.checkIfColumnRendererable(tableContext);
        	}
        }
    }
}
