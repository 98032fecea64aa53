// Stand-in for the host framework's device-management view retriever: the same table-view Action as
// DCTableRetrieverAction (view definitions from osd-views.json, setCriteria hook, transformer, HTML table).
package com.adventnet.client.components.table.web;

public class DMViewRetrieverAction extends DCTableRetrieverAction {
    public DMViewRetrieverAction() {
    }
}
