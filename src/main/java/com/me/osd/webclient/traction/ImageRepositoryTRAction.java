/*
 * Restricts an image table to one share repository and branch office, both taken from request
 * parameters. It also requires ImageDetails.STATUS 1 and ImageInProgress.PARTITION_ID -1. The
 * result replaces any criteria already on the query, and then the base setCriteria runs.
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

public class ImageRepositoryTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            HttpServletRequest request = viewCtx.getRequest();

            // Both parameters are required. A missing or non-numeric value makes Long.valueOf
            // throw NumberFormatException, which is logged, and the query reaches the base
            // unchanged.
            long imageRepositoryId = Long.valueOf(request.getParameter("SHARE_REPOSITORY_ID"));
            long remoteOfficeId = Long.valueOf(request.getParameter("RO"));

            Criteria imageRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), Long.valueOf(imageRepositoryId), QueryConstants.EQUAL);
            imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), Long.valueOf(remoteOfficeId), QueryConstants.EQUAL));
            imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageDetails", "STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
            imageRepositoryCriteria = imageRepositoryCriteria.and(new Criteria(Column.getColumn("ImageInProgress", "PARTITION_ID"), Integer.valueOf(-1), QueryConstants.EQUAL));
            // Replaces rather than extends the query's existing criteria, so any criteria it
            // already held are dropped.
            query.setCriteria(imageRepositoryCriteria);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in ImageRepositoryTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }
}
