/*
 * Adds no filtering at all: the query reaches the base retriever's setCriteria unchanged. The try
 * block only fetches the request and discards it.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MACSettingsTRAction extends DMViewRetrieverAction {

    private Logger osdLogger = Logger.getLogger("OSDLogger");

    @Override
    public void setCriteria(SelectQuery query, ViewContext viewCtx) {
        try {
            viewCtx.getRequest();

        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught Exception in OSDPackageTRAction...", e);
        }
        super.setCriteria(query, viewCtx);
    }
}
