/*
 * Fills cells of a driver-repository table, either by replacing the displayed VALUE or by
 * attaching a JSON PAYLOAD for the client. The payloads carry the checkbox's disabled state and
 * remark, whether a row is the current automatic driver library, and that library's ID for the
 * action column. Sizes, storage types, scan times and credential names become readable text.
 * checkIfColumnRendererable decides beforehand whether the checkbox and action columns appear at
 * all, hiding them from exports and from users without an OSD write role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.osd.server.admin.OSDDriverLibrary;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class DriverRepositoryColumnTransformer extends DefaultTransformer {
	
	static Logger osdLogger = Logger.getLogger("OSDLogger");	

	@Override
    public void renderCell(TransformerContext tableContext){
        try {
        	super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            String value  = "";
            
            // Checkbox and Action have no data column of their own. For every other column, a null
            // value throws here, and the cell keeps the base rendering.
            if(!columnName.equalsIgnoreCase("Action") && !columnName.equalsIgnoreCase("checkbox"))
            {
            value = tableContext.getAssociatedPropertyValue(columnName).toString();
            }
            if(columnName.equalsIgnoreCase("checkbox"))
    		{
            	int storageType = (int)tableContext.getAssociatedPropertyValue("ShareRepository.STORAGE_TYPE");
                
            	JSONObject driverRepoJSON = new JSONObject();
                // Type 2, which the STORAGE_TYPE branch shows as automatic collection, gets a
                // disabled checkbox and the scan-library remark. Other types get an enabled box
                // with an empty remark.
                driverRepoJSON.put("isDisabled", storageType == 2 ? true : false);
                driverRepoJSON.put("remarks", storageType == 2 ? I18N.getMsg("osd.drivers.library.SCAN_DRIVER_LIBRARY") : "");
                columnProperties.put("PAYLOAD", driverRepoJSON);			
    		}
            else if(columnName.equalsIgnoreCase("ShareRepository.SHARE_REPOSITORY_NAME"))
        	{	
        		long repositoryID = (long)tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");
        		// Flags the row whose repository ID equals the current driver library ID; every
        		// other row gets false.
        		JSONObject driverRepoJSON = new JSONObject()
        												.put("isCurrentAutoDriverRepo", repositoryID == OSDDriverLibrary.getInstance().getCurrentDriverLibraryID() ? true : false);			
        		
        		columnProperties.put("PAYLOAD", driverRepoJSON);			
        	}
        	else if(columnName.equalsIgnoreCase("ShareRepository.REPOSITORY_FREE_SIZE"))
       	 	{
        		columnProperties.put("VALUE", OSDUtil.getInstance().getSizeString(Long.parseLong(value), false));
        	}
        	else if(columnName.equalsIgnoreCase("Credential.CREDENTIAL_NAME"))
        	{
        		String userName = tableContext.getAssociatedPropertyValue("Credential.CRD_USERNAME").toString();
        		// On screen the user name is appended, so "cred1" with user "user1" shows "cred1 /
        		// user1". Only a missing parameter or the exact string "false" counts as on
        		// screen; any other value gives the bare name.
        		if(isExport == null || isExport.equals("false")){
        			value = value+ " / "+userName;
        		}
        		columnProperties.put("VALUE" , value);
        	}
            else if(columnName.equals("Action")){
            	JSONObject driverRepoJSON = new JSONObject()
            											.put("currentAutoDriverRepoID", OSDDriverLibrary.getInstance().getCurrentDriverLibraryID());			
            		
            		columnProperties.put("PAYLOAD", driverRepoJSON);
            } else if(columnName.equalsIgnoreCase("ShareRepository.STORAGE_TYPE")){
            	int storageType = Integer.parseInt(value);
            	// Only 1 reads as manual; every other number, not just 2, reads as automatic
            	// collection.
            	if(storageType == 1){
            		columnProperties.put("VALUE" , I18N.getMsg("osd.common.MANUAL_DRIVER_COLLECTION"));
            	}
            	else{
            		columnProperties.put("VALUE" , I18N.getMsg("osd.common.AUTOMATIC_DRIVER_COLLECTION"));
            	}
            } else if(columnName.equalsIgnoreCase("ShareRepository.LAST_SCANNED_TIME")){
            	columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(Long.valueOf(value)));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception in DriverRepositoryColumnTransformer : renderCell",e);
        }
    }
	
	/**
	 * Leaves the header exactly as the base renderer draws it; exceptions are only logged.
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
	        osdLogger.log(Level.WARNING,"Exception in DriverRepositoryColumnTransformer : renderHeader");
		}	
    }
	
	@Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception 
	{
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        // With isExport "true" in any letter case, the checkbox and action columns are dropped
        // whatever the user's roles.
        if (isExport!=null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox")))
        {
            return false;
        }
        else
        {
        	if(columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("checkbox"))
        	{
        		// Checks the servlet container's roles for the current request; either write role
        		// shows both columns.
        		return request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write");	
        	}
        	else
        	{
        		// Every other column follows the base renderer's rule.
        		return super.checkIfColumnRendererable(tableContext);
        	}
        }
    }
	
}
