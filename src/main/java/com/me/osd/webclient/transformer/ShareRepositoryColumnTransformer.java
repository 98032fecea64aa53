/*
 * Rewrites the displayed values of a share repository table: the credential name joined with its
 * user name, free and consumed sizes as size strings, and the creation time formatted. renderCell
 * runs the superclass rendering, reads the raw column value, then replaces the "VALUE" rendered
 * attribute for the columns it knows. Consumed size is computed for each row by OSDImagingUtil
 * from the row's repository id. The Action column is hidden on export and otherwise shown only to
 * users in the OSD_Imaging_Write role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.me.osd.server.util.OSDImagingUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class ShareRepositoryColumnTransformer extends DefaultTransformer {

    static Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void renderCell(TransformerContext tableContext) {
        try {
            super.renderCell(tableContext);
            HttpServletRequest request = tableContext.getRequest();
            String isExport = request.getParameter("isExport");
            HashMap columnProperties = tableContext.getRenderedAttributes();
            String columnName = tableContext.getPropertyName();
            String value = "";
            // Action and ConsumedSize skip the raw read; for any other column a null value throws
            // here, before any branch runs, and the cell keeps the superclass output.
            if (!columnName.equalsIgnoreCase("Action") && !columnName.equalsIgnoreCase("ConsumedSize"))
            {
                value = tableContext.getAssociatedPropertyValue(columnName).toString();
            }
            if(columnName.equalsIgnoreCase("Credential.CREDENTIAL_NAME"))
            {
                String userName = tableContext.getAssociatedPropertyValue("Credential.CRD_USERNAME").toString();
                // Only a null or exactly "false" isExport appends the user name, giving for
                // example "cred / user"; an export shows the credential name alone.
                if(isExport == null || isExport.equals("false"))
                {
                    value = value + " / " + userName;
                }
                columnProperties.put("VALUE",value);
            }
            else if (columnName.equalsIgnoreCase("ShareRepository.REPOSITORY_FREE_SIZE"))
            {
                // A non-numeric value makes parseLong throw, which the catch below logs.
                columnProperties.put("VALUE", OSDUtil.getInstance().getSizeString(Long.parseLong(value), false));
            }
            else if (columnName.equalsIgnoreCase("ConsumedSize"))
            {
                // Stays 0 when the row has no repository id, so the cell then shows a zero size.
                long consumedSize=0;
                Object shareRepoIDObj = tableContext.getAssociatedPropertyValue("ShareRepository.SHARE_REPOSITORY_ID");
                if(shareRepoIDObj!=null)
                {
                    Long shareRepoID = Long.parseLong(shareRepoIDObj.toString());
                    consumedSize= OSDImagingUtil.getInstance().getConsumedSizeForImageRepository(shareRepoID);
                }
                columnProperties.put("VALUE", OSDUtil.getInstance().getSizeString(consumedSize, false));
            }
            else if(columnName.equalsIgnoreCase("ShareRepository.CREATED_TIME"))
            {
                columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(Long.valueOf(value)));
            }
        }
        catch(Exception e)
        {
            // Only the exception's text is appended to the message; no stack trace is logged.
            osdLogger.log(Level.WARNING,"Exception in ShareRepositoryColumnTransformer : renderCell"+e);
        }
    }

    @Override
    protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
        String columnAlias = tableContext.getPropertyName();
        HttpServletRequest request = tableContext.getRequest();
        String isExport = request.getParameter("isExport");
        if(isExport != null && isExport.equalsIgnoreCase("true") && columnAlias.equalsIgnoreCase("Action")) {
            return false;
        }
        if (columnAlias.equalsIgnoreCase("Action")) {
            // Outside export the Action column depends on the caller's role and never reaches the
            // superclass check.
            return request.isUserInRole("OSD_Imaging_Write");
        }
        return super.checkIfColumnRendererable(tableContext);
    }
}
