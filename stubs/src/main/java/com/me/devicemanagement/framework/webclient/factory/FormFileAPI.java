// Stand-in for the host framework's form-file service: the file sent in a multipart request.
package com.me.devicemanagement.framework.webclient.factory;

import java.io.File;
import javax.servlet.http.HttpServletRequest;

public interface FormFileAPI {
    File getUploadedFile(HttpServletRequest request, String fieldName);
}
