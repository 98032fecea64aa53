/*
 * Filters package replication rows before the base table retriever runs. It keeps only packages
 * whose IS_DELETED is 0, always hides replication status -2, and optionally filters by a chosen
 * status and branch office. The filter values and the showRefreshView flag are echoed as request
 * attributes for the view. Exceptions are logged and the base call still runs.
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

public class PackageReplicationTRAction extends DCTableRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();
            String replicationStatus = request.getParameter("replicationStatus");
            String remoteOfficeId = request.getParameter("RO_ID");

            Criteria queryCriteria = query.getCriteria();
            Criteria activePackages = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), 0, QueryConstants.EQUAL);
            // Makes queryCriteria non-null, so the later direct and calls can use it.
            queryCriteria = queryCriteria != null ? queryCriteria.and(activePackages) : activePackages;

            // Status -2 rows are always hidden. Because a "-2" selection below means no status
            // filter, choosing it shows every other status.
            queryCriteria = queryCriteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), -2, QueryConstants.NOT_EQUAL));

            if ((replicationStatus != null) && (!replicationStatus.equals("")) && !replicationStatus.equals("-2")) {
                replicationStatus = replicationStatus.trim();
                // The trimmed status is compared as a string, for example "1" matches
                // REPLICATION_STATUS 1.
                Criteria replicationStatusCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "REPLICATION_STATUS"), replicationStatus, QueryConstants.EQUAL);
                queryCriteria = queryCriteria.and(replicationStatusCriteria);
            }
            // "--" or an empty value means all branch offices.
            if ((remoteOfficeId != null) && (!remoteOfficeId.equals("--")) && (!remoteOfficeId.isEmpty())) {
                Criteria remoteOfficeCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
                queryCriteria = queryCriteria.and(remoteOfficeCriteria);
            }

            query.setCriteria(queryCriteria);

            request.setAttribute("replicationStatus", replicationStatus);
            request.setAttribute("RO_ID", remoteOfficeId);
            // Passed straight through from the request with no checks.
            request.setAttribute("showRefreshView", request.getParameter("showRefreshView"));

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in PackageReplicationTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }

}
