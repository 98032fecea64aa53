/*
 * Replaces the task-name cell of a missed-deployments table with a localized deployment type. A
 * row with a task name reads as a scheduled deployment followed by the name in parentheses; a row
 * without one reads as a manual deployment. Other columns keep the base rendering, and exceptions
 * are logged with their stack trace.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverMissedDeploymentsColumnTransformer extends DefaultTransformer {
	
	static Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
    public void renderCell(TransformerContext tableContext){
        try {
        	super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            if(columnName.equalsIgnoreCase("OSDDeploymentTaskInfo.TASK_NAME")) {
            	Object objectValue = tableContext.getAssociatedPropertyValue(columnName);
            	String value;
            	// A null task name marks a deployment started by hand. A name such as "nightly"
            	// gives the scheduled label followed by " (nightly)".
            	if(objectValue != null){
            		value = I18N.getMsg("osd.deployment.type.SCHEDULED_DEPLOYMENT")+" ("+objectValue.toString()+")";
            	}
            	else{
            		value = I18N.getMsg("osd.deployment.type.MANUAL_DEPLOYMENT");
            	}
            	columnProperties.put("VALUE",value);
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception in DriverMissedDeploymentsColumnTransformer : renderCell",e);
        }
    }
}
