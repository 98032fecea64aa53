/*
 * Rewrites cells of a drivers table after the base renderer has filled them. A creation time
 * becomes a date string, the INF name becomes a span whose mouse-over tooltip shows the full share
 * path, and the ID column becomes a selection checkbox. The header of the checkbox column gets a
 * select-all box. Both checkboxes appear only on an on-screen view (no isExport parameter) for
 * users holding the OSD_Deployment_Write or OSD_Imaging_Write role. Any exception is caught and
 * logged, and the cell or header keeps the attributes the base renderer set.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.onpremise.server.factory.ApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DisplayDriversColumnTransformer extends DefaultTransformer {
	
	static Logger osdLogger = Logger.getLogger("OSDLogger");	

	/**
	 * Replaces the five HTML-significant characters with entities. The ampersand goes first so
	 * that the entities added after it are not escaped a second time.
	 */
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&#39;");
	}

	@Override
    public void renderCell(TransformerContext tableContext){
        try {
        	super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            // Read for every column because it forms the element IDs of the span and the checkbox.
            // A value that is not a Long throws, and the cell keeps the base rendering.
            Long driverID = (Long) tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_DETAILS_ID");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            if(columnName.equalsIgnoreCase("HardwareTargetOSMapping.DRIVER_CREATED_TIME")) {
            	columnProperties.put("VALUE",OSDUtil.getInstance().getDateString (Long.parseLong(tableContext.getAssociatedPropertyValue("HardwareTargetOSMapping.DRIVER_CREATED_TIME").toString())));
            }
            else if(columnName.equalsIgnoreCase("DriverLibraryDetails.DRIVER_INF_FILE_NAME")) {
                String infName = tableContext.getAssociatedPropertyValue("DriverLibraryDetails.DRIVER_INF_FILE_NAME").toString();
                String storageLocation = tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_LOCATION").toString();
                // Drops one trailing backslash so that the join below does not put two separators
                // between the share and the library path.
                if(!storageLocation.isEmpty() && storageLocation.charAt(storageLocation.length() - 1)=='\\')
			       {
                    storageLocation=storageLocation.substring(0, storageLocation.length()-1);
			       }
				String infPath = tableContext.getAssociatedPropertyValue("DriverLibraryPath.DRIVER_LIBRARY_PATH").toString();
				// Two backslash characters, which is the doubled form of one separator. It is left
				// out when the library path already begins with a backslash, because that
				// backslash's own doubling supplies the separator.
				String pathSlash = "\\\\";
				if(!infPath.isEmpty() && infPath.charAt(0)=='\\') {
					pathSlash = "";
				}
				// Each backslash is doubled because the path lands inside a single-quoted
				// JavaScript string, where a doubled backslash reads back as one. Example: share
				// "\\srv\drv\" and path "win10\net.inf" give \\\\srv\\drv\\win10\\net.inf, which
				// the script reads as \\srv\drv\win10\net.inf.
				String path = (storageLocation.replaceAll("\\\\","\\\\\\\\"))+pathSlash+(infPath.replaceAll("\\\\","\\\\\\\\"));
				// Escaped twice because the browser decodes entities once when it reads the
				// attribute, so the string handed to overlib still carries one layer. For example,
				// "a&b" becomes "a&amp;amp;b" here.
				path = escapeHtml(escapeHtml(path));
                columnProperties.put("VALUE", "<span id='inf_name_"+driverID+"' class='bodytext'  onmouseout='return nd();' onmouseover=\"return overlib('<div class=overlib >" + path + "</div>', FULLHTML);\"  >"+escapeHtml(infName)+"</span>");
            }
		    else if(columnName.equalsIgnoreCase("DriverLibraryDetails.DRIVER_DETAILS_ID")){
		    	String checkBox="";
		    	Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
		    	// Any isExport value, even "false", leaves the cell empty, as does a user without
		    	// either write role.
		    	if(isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write")|| DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))){
		    		checkBox = "<input type=\"checkbox\" id=\"driver_"+driverID+"\" value=\""+driverID+"\" name=\"object_list\" onclick=\"javascript:selectDeselectGlobalCheck(this)\">";
		    		columnProperties.put("VALUE", checkBox);
		    	}
		    	else{
		    		columnProperties.put("VALUE", "");
		    	}    	
		    }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception in DisplayDriversColumnTransformer : renderCell");
        }
    }
	
	@Override
	public void renderHeader(TransformerContext tableContext) throws Exception {
		try {
			super.renderHeader(tableContext);
	        HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
			HashMap headerProperties = tableContext.getRenderedAttributes();
			String displayName = tableContext.getDisplayName();
			// Matched against the localized label, so the checkbox header is found by its display
			// name in the current language.
			if(displayName.equals(I18N.getMsg("osd.common.CHECKBOX_COLUMN"))){
				String checkAll = "";
				 Long technicianID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
	            if(isExport == null && (DMUserHandler.isUserInRole(technicianID, "OSD_Deployment_Write")|| DMUserHandler.isUserInRole(technicianID, "OSD_Imaging_Write"))){
					checkAll = "<input type=\"checkbox\" id=\"selectAll\" value=\"SelectAll\" name=\"selectcheckbox\" onclick=\"javascript:selectAllObjects(this.checked)\">";
	            }
				headerProperties.put("VALUE", checkAll);
			}
		} catch (Exception e) {
	        osdLogger.log(Level.WARNING,"Exception in DisplayDriversColumnTransformer : renderHeader");
		}	
    }
	
}
