// Stand-in for the host framework's REST error: an error code, the HTTP status it answers and a
// description. The status comes from the constructor or else from api-error-status.properties on
// the class path (code=status); a code not listed there is a client error (400). The description
// is the given message (or, when none is given, the code) resolved as a message key with the
// arguments (I18N.getMsg).
package com.me.ems.framework.common.api.utils;

import com.adventnet.i18n.I18N;
import java.io.InputStream;
import java.util.Properties;
import javax.ws.rs.core.Response;

public class APIException extends Exception {
    private static final String STATUS_FILE = "api-error-status.properties";
    /** Code of a request that brings no data at all. */
    private static final String NO_DATA_AVAILABLE = "GENERIC0001";
    private static Properties statusOfCode = null;

    private final String errorCode;
    private final Response.Status status;
    private final String errorDescription;

    public APIException(String errorCode) {
        this(null, errorCode, null, null);
    }

    public APIException(String errorCode, String message, String[] args) {
        this(null, errorCode, message, args);
    }

    public APIException(String errorCode, String message) {
        this(null, errorCode, message, null);
    }

    public APIException(Response.Status status, String errorCode, String message, String[] args) {
        super(describe(errorCode, message, args));
        this.errorCode = errorCode;
        this.status = status != null ? status : statusOf(errorCode);
        this.errorDescription = describe(errorCode, message, args);
    }

    public static APIException noDataAvailable() {
        return new APIException(NO_DATA_AVAILABLE);
    }

    private static String describe(String errorCode, String message, String[] args) {
        String key = message != null ? message : errorCode;
        try {
            return args == null || args.length == 0 ? I18N.getMsg(key) : I18N.getMsg(key, args);
        } catch (Exception e) {
            return key;
        }
    }

    private static synchronized Response.Status statusOf(String errorCode) {
        if (statusOfCode == null) {
            Properties loaded = new Properties();
            try (InputStream in = APIException.class.getClassLoader().getResourceAsStream(STATUS_FILE)) {
                if (in != null) {
                    loaded.load(in);
                }
            } catch (Exception e) {
                // no file: every code is a client error
            }
            statusOfCode = loaded;
        }
        String status = errorCode == null ? null : statusOfCode.getProperty(errorCode);
        Response.Status mapped = status == null ? null : Response.Status.fromStatusCode(Integer.parseInt(status.trim()));
        return mapped != null ? mapped : Response.Status.BAD_REQUEST;
    }

    public String getErrorCode() { return errorCode; }
    public Response.Status getStatus() { return status; }
    public String getErrorDescription() { return errorDescription; }
}
