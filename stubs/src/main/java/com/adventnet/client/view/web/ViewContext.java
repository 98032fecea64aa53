// Stand-in for the host framework's view context: the view being rendered and the request it serves.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {
    private final String viewName;
    private final HttpServletRequest request;

    public ViewContext(String viewName, HttpServletRequest request) {
        this.viewName = viewName;
        this.request = request;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** The name of the view in the module's view definitions. */
    public String getUniqueId() {
        return viewName;
    }
}
