/*
 * Renders a repository's INF table exactly as the base renderer does. The overridden renderCell
 * only adds a catch that logs a warning instead of letting an exception from the base rendering
 * escape.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryINFColumnTransformer extends DefaultTransformer{
	static Logger osdLogger = Logger.getLogger("OSDLogger");	
	
	@Override
    public void renderCell(TransformerContext tableContext){
        try {
        	super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            
        } catch (Exception e) {
            osdLogger.log(Level.WARNING,"Exception in DriverRepositoryDriversColumnTransformer : renderCell");
        }
    }

}
