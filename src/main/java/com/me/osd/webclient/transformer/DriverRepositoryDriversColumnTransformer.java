/*
 * Formats the driver-creation time of a repository's drivers table through OSDUtil's transformer
 * time formatter and leaves every other column as the base renderer made it. A missing or non-Long
 * time ends in a logged warning, and the cell keeps the base value.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DriverRepositoryDriversColumnTransformer extends DefaultTransformer {
	
	static Logger osdLogger = Logger.getLogger("OSDLogger");	

	@Override
    public void renderCell(TransformerContext tableContext){
        try {
        	super.renderCell(tableContext);
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            if(columnName.equalsIgnoreCase("HardwareTargetOSMapping.DRIVER_CREATED_TIME")) {
            	Long initiatedTime = (Long) tableContext.getAssociatedPropertyValue("HardwareTargetOSMapping.DRIVER_CREATED_TIME");
            	columnProperties.put("VALUE",OSDUtil.getInstance().getTimeForTransformer(initiatedTime));
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception in DriverRepositoryDriversColumnTransformer : renderCell");
        }
    }
}
