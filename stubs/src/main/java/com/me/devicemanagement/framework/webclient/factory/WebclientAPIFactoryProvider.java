// Stand-in for the host framework's web-client service factory. Its form-file service reads the
// named part of a multipart/form-data request (Servlet 3 parts) and stores it as a file under
// <server.home>/temp/uploads.
package com.me.devicemanagement.framework.webclient.factory;

import com.me.devicemanagement.framework.server.util.SyMUtil;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.MultipartConfigElement;
import javax.servlet.http.Part;

public class WebclientAPIFactoryProvider {
    private static Logger logger = Logger.getLogger(WebclientAPIFactoryProvider.class.getName());

    /** Request attribute by which Jetty finds the multipart settings of a servlet that declares none. */
    private static final String JETTY_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

    private static final FormFileAPI FORM_FILES = (request, fieldName) -> {
        try {
            File uploadDir = new File(SyMUtil.getInstallationDir(), "temp" + File.separator + "uploads");
            uploadDir.mkdirs();
            if (request.getAttribute(JETTY_MULTIPART_CONFIG) == null) {
                request.setAttribute(JETTY_MULTIPART_CONFIG, new MultipartConfigElement(uploadDir.getAbsolutePath()));
            }
            Part part = request.getPart(fieldName);
            if (part == null) {
                return null;
            }
            String submitted = part.getSubmittedFileName();
            String name = (submitted == null || submitted.isEmpty() ? fieldName : submitted).replaceAll("^.*[\\\\/]", "").replaceAll("[^A-Za-z0-9._-]", "_");
            File file = File.createTempFile("upload-", "-" + name, uploadDir);
            try (InputStream in = part.getInputStream()) {
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return file;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot read the uploaded file " + fieldName, e);
            return null;
        }
    };

    public static FormFileAPI getFormFileAPI() {
        return FORM_FILES;
    }
}
