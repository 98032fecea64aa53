/*
 * Requests the driver library action over HTTP from the test server and checks that the forwarded
 * page lists the request attributes as items.
 */
package com.me.osd.webclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.OSDTestServer;

import java.net.http.HttpResponse;

import org.junit.Test;

public class OSDViewTest extends OSDTestServer {
    // The view every forward goes to (osdView.jsp) shows the attributes the action set.
    @Test
    public void forwardedPageShowsTheActionsAttributes() throws Exception {
        HttpResponse<String> page = get("/driverLibrary.do?actionToCall=showLibrarySelectAlert&libraryID=7");
        assertEquals(200, page.statusCode());
        // Passing the body as the assertion message shows the whole page if the check fails.
        assertTrue(page.body(), page.body().contains("<li>libraryID: 7</li>"));
        assertTrue(page.body(), page.body().contains("<li>selectedTreeElem: DriverLibrary</li>"));
    }
}
