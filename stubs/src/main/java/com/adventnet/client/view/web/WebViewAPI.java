// Stand-in for the host framework's view response helper: finishes a response that the action
// wrote itself.
package com.adventnet.client.view.web;

import java.io.IOException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.apache.struts.action.ActionForward;

public class WebViewAPI {
    /**
     * Sets the content type when one is given, appends the text when it is not empty, and flushes
     * the response. No forward follows (null). The flag is false at every call site and changes
     * nothing here.
     */
    public static ActionForward sendResponse(HttpServletRequest request, HttpServletResponse response, boolean flag,
            String text, String contentType) throws IOException {
        if (contentType != null && !response.isCommitted()) {
            response.setContentType(contentType);
        }
        if (text != null && !text.isEmpty()) {
            response.getWriter().print(text);
        }
        response.flushBuffer();
        return null;
    }
}
