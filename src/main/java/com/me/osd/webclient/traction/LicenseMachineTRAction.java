/*
 * Replaces the query's criteria with a single filter that excludes deployed-MAC rows whose
 * LIVE_STATUS equals either of two OSDConstants status values, then calls the base setCriteria.
 * Exceptions are logged and the base call still runs.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class LicenseMachineTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            // The returned request is discarded, so no request parameter affects this filter.
            viewCtx.getRequest();
            // Both constants are converted to strings, so LIVE_STATUS is compared against their
            // string forms.
            String[] queryConstant = new String[]{OSDConstants.TARGET_NOT_DEPLOYED_STATUS.toString(), OSDConstants.NON_COMMITTED_TARGETS.toString()};
            Criteria licensedMachineCrit = new Criteria(Column.getColumn("DeployedMACAddresses", "LIVE_STATUS"), queryConstant, QueryConstants.NOT_IN);
            // Any criteria already on the query are dropped here.
            query.setCriteria(licensedMachineCrit);
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in LicenseMachineTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }
}
