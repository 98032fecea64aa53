/*
 * Filters USMT backup rows before the base table retriever runs. It keeps only versions with
 * STATUS 1 and a backup user id of -1 or null. It optionally limits rows to a status group or an
 * exact status, and to a captured OS. The trimmed parameters and the showRefreshView flag are
 * echoed as request attributes. Exceptions are logged and the base call still runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DCTableRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class UsmtBackupTRAction extends DCTableRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String usmtBackupStatus = request.getParameter("usmtBackupStatus");
            String osName = request.getParameter("osName");
            String osList = request.getParameter("osList");

            Criteria usmtBackupStatusCriteria = null;
            Criteria osCriteria = null;
            Criteria queryCriteria = query.getCriteria();

            Criteria usmtActiveStateCriteria = new Criteria(Column.getColumn("USMTBackupVersionDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL);
            // Makes queryCriteria non-null, so every later and can be called directly.
            queryCriteria = queryCriteria == null ? usmtActiveStateCriteria : queryCriteria.and(usmtActiveStateCriteria);

            // The list holds null as well as -1, so rows with no in-progress user id are kept too.
            Criteria usmtBackupCriteria = new Criteria(Column.getColumn("USMTBackupInProgress", "USMT_BACKUP_USER_ID"), new Long[]{-1L, null}, QueryConstants.IN);
            queryCriteria = queryCriteria.and(usmtBackupCriteria);

            // Dropdown values: -4 all, 0 failed, -1 yet to start, 2 in progress
            if ((usmtBackupStatus != null) && (!usmtBackupStatus.equals("")) && (!usmtBackupStatus.equals(Integer.toString(-4)))) {
                // Trimming happens after the empty and -4 checks, so the comparisons below use the
                // trimmed text.
                usmtBackupStatus = usmtBackupStatus.trim();
                // The "0" option covers USMT_BACKUP_STATUS 0, -2 and -3.
                if (usmtBackupStatus.equals(Integer.toString(0))) {
                    int[] usmtFailedList = new int[]{0, -2, -3};
                    usmtBackupStatusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), usmtFailedList, QueryConstants.IN);
                    queryCriteria = queryCriteria.and(usmtBackupStatusCriteria);
                } else if (usmtBackupStatus.equals(Integer.toString(-1))) {
                    // The "-1" option covers -1, 14, 11 and 10.
                    int[] usmtYettoStartList = new int[]{-1, 14, 11, 10};
                    usmtBackupStatusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), usmtYettoStartList, QueryConstants.IN);
                    queryCriteria = queryCriteria.and(usmtBackupStatusCriteria);
                } else if (usmtBackupStatus.equals(Integer.toString(2))) {
                    // The "2" option covers 2, 12 and 13.
                    int[] usmtInprogressList = new int[]{2, 12, 13};
                    usmtBackupStatusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), usmtInprogressList, QueryConstants.IN);
                    queryCriteria = queryCriteria.and(usmtBackupStatusCriteria);
                } else {
                    // Any other value is matched exactly as a string, for example "5" shows only
                    // status 5.
                    usmtBackupStatusCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_STATUS"), usmtBackupStatus, QueryConstants.EQUAL);
                    queryCriteria = queryCriteria.and(usmtBackupStatusCriteria);
                }

            }
            // An empty value or "--" means any captured OS.
            if ((osName != null) && (!osName.equals("")) && (!osName.equals("--"))) {
                osName = osName.trim();
                osCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "CAPTURED_OS"), osName, QueryConstants.EQUAL);
                queryCriteria = queryCriteria.and(osCriteria);
            }
            // osList adds no filter. It is only trimmed and echoed back to the view.
            if (osList != null) {
                osList = osList.trim();
            }

            query.setCriteria(queryCriteria);
            request.setAttribute("usmtBackupStatus", usmtBackupStatus);
            request.setAttribute("osName", osName);
            request.setAttribute("osList", osList);
            request.setAttribute("showRefreshView", request.getParameter("showRefreshView"));
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in UsmtBackupTRAction...", e);
        }
        // Runs even after an exception, so the base retriever always gets the query.
        super.setCriteria(query, viewCtx);
    }
}
