// Stand-in for the host framework's uploaded file: one file of a multipart request, as stored on
// the server. The web tier puts the list of a request's files in its attribute
// MULTIPART_FORM_REQUEST.
package com.me.devicemanagement.onpremise.webclient.file;

import java.io.File;

public class UploadedFile {
    private final File file;

    public UploadedFile(File file) {
        this.file = file;
    }

    public File getUploadedFile() {
        return file;
    }
}
