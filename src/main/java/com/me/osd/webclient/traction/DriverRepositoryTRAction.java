/*
 * Filters a driver repository table by the storage type picked in the driverRepositoryType
 * parameter, and for some choices also limits LIBRARY_USE. It echoes the choice as a request
 * attribute before calling the base setCriteria. Exceptions are logged and the base call still
 * runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DriverRepositoryTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();

            String repositoryType = request.getParameter("driverRepositoryType");
            Criteria queryCriteria = query.getCriteria();
            Criteria repositoryTypeCriteria = null;
            // Null, empty or "-1" means no type was chosen, and these checks run before trimming.
            if ((repositoryType != null) && (!repositoryType.equals("")) && (!repositoryType.equals("-1"))) {
                repositoryType = repositoryType.trim();
                repositoryTypeCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), repositoryType, QueryConstants.EQUAL);
                queryCriteria = queryCriteria != null ? queryCriteria.and(repositoryTypeCriteria) : repositoryTypeCriteria;
                // Storage type "2" also sets DRIVER_SCAN_DETAILS so the view can show scan
                // details.
                if (repositoryType.trim().equals("2")) {
                    request.setAttribute("DRIVER_SCAN_DETAILS", "true");
                }
            } else {
                // With no type chosen, storage types 1 and 2 are both shown.
                repositoryTypeCriteria = new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), new int[]{1, 2}, QueryConstants.IN);
                queryCriteria = queryCriteria != null ? queryCriteria.and(repositoryTypeCriteria) : repositoryTypeCriteria;
            }
            // Both branches above leave queryCriteria non-null. Tracing the condition: null, "-1"
            // or "2" add LIBRARY_USE IN {0, 1, null}, while "1" or an empty string add no
            // LIBRARY_USE filter.
            if (null == repositoryType || "-1".equals(repositoryType) || "2".equals(repositoryType)) {
                queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("DriverLibrary", "LIBRARY_USE"), new Long[]{0L, 1L, null}, QueryConstants.IN));
            }
            query.setCriteria(queryCriteria);

            // Holds the trimmed value when a type was chosen, otherwise the raw parameter.
            request.setAttribute("driverRepositoryType", repositoryType);

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in DriverRepositoryTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }
}
