// Stand-in for the host framework's web-tier request handling of its Struts pages (*.do). Sign-in is
// not rebuilt: the request runs as the signed-in administrator (ApiFactoryProvider.getAuthUtilAccessAPI()),
// whose login name is the request's principal and whose roles answer isUserInRole. A multipart
// request's form fields become request parameters and its files are stored under
// <server.home>/uploads for the time of the request; their list of UploadedFile goes in the request
// attribute MULTIPART_FORM_REQUEST.
package com.me.devicemanagement.onpremise.webclient.file;

import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Principal;
import java.util.ArrayList;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.Part;

public class WebClientRequestFilter implements Filter {
    /** Jetty reads multipart bodies into parameters and parts when this attribute holds their configuration. */
    private static final String MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    public void init(FilterConfig filterConfig) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest servletRequest, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        String contentType = request.getContentType();
        ArrayList<UploadedFile> files = new ArrayList<>();
        if (contentType != null && contentType.toLowerCase().startsWith("multipart/form-data")) {
            File uploads = new File(System.getProperty("server.home", "."), "uploads");
            uploads.mkdirs();
            request.setAttribute(MULTIPART_CONFIG, new MultipartConfigElement(uploads.getAbsolutePath()));
            for (Part part : request.getParts()) {
                if (part.getSubmittedFileName() != null) {
                    File file = new File(Files.createTempDirectory(uploads.toPath(), "upload").toFile(), new File(part.getSubmittedFileName()).getName());
                    try (InputStream in = part.getInputStream()) {
                        Files.copy(in, file.toPath());
                    }
                    files.add(new UploadedFile(file));
                }
            }
            request.setAttribute("MULTIPART_FORM_REQUEST", files);
        }
        Long loginID = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        String loginName = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginName();
        try {
            chain.doFilter(loginID == null ? request : new HttpServletRequestWrapper(request) {
                public Principal getUserPrincipal() {
                    return () -> loginName;
                }

                public String getRemoteUser() {
                    return loginName;
                }

                public boolean isUserInRole(String role) {
                    return DMUserHandler.isUserInRole(loginID, role);
                }
            }, response);
        } finally {
            for (UploadedFile file : files) {
                file.getUploadedFile().delete();
                file.getUploadedFile().getParentFile().delete();
            }
        }
    }
}
