package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Locates the HTTP repository that holds the application packages and the driver replication
 * zips, and measures files served from it.
 */
public class OSDHttpRepositoryUtil {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDHttpRepositoryUtil osdHttpRepositoryUtil = null;

    /**
     * The web context under which the repository folder is served. Stored package URLs start with
     * it, for example "osdrepository\1\osduploads\App1\setup.exe".
     */
    private static final String CONTEXT_PATH = "osdrepository";

    /**
     * Synchronized so concurrent first calls still create only one instance.
     */
    public static synchronized OSDHttpRepositoryUtil getInstance() {
        if (osdHttpRepositoryUtil == null) {
            osdHttpRepositoryUtil = new OSDHttpRepositoryUtil();
        }
        return osdHttpRepositoryUtil;
    }

    /**
     * The folder of the current HTTP repository (the HTTPRepositoryHistory row marked current),
     * else the location recorded in the OSD parameter osdHttpRepo.loc; "" when neither exists,
     * which callers read as "no HTTP repository configured yet".
     */
    public String getOSDHttpBaseDir() {
        try {
            Criteria currentRepoCriteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "IS_CURRENT_REPO"), Boolean.TRUE, 0);
            DataObject httpRepoDO = OSDUtil.getInstance().getPersistence().get("HTTPRepositoryHistory", currentRepoCriteria);
            // A current row with a blank LOCATION falls through to the osdHttpRepo.loc parameter
            // rather than returning "".
            if (httpRepoDO != null && !httpRepoDO.isEmpty()) {
                Object location = httpRepoDO.getFirstValue("HTTPRepositoryHistory", "LOCATION");
                if (location != null && !location.toString().trim().isEmpty()) {
                    return location.toString().trim();
                }
            }
            String location = OSDUtil.getInstance().getOSDParameter("osdHttpRepo.loc");
            return location != null ? location.trim() : "";
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting OSD HTTP repository base directory...", e);
            return "";
        }
    }

    public String getContextPath() {
        return CONTEXT_PATH;
    }

    /**
     * Asks the web server for the size of the file at the URL with a HEAD request; -1 when the
     * server does not answer 200 or does not report a length.
     */
    public long getContentLength(String fileURL) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fileURL).openConnection();
            // HEAD, so only headers come back and the file itself is not downloaded.
            connection.setRequestMethod("HEAD");
            // Both timeouts are 30 seconds, so an unresponsive server costs at most about a minute
            // per call instead of blocking forever.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // The long variant reports files over 2 GB correctly; it gives -1 when the server
                // sends no length header.
                return connection.getContentLengthLong();
            }
            osdLogger.log(Level.WARNING, "HTTP repository answered {0} for {1}", new Object[]{responseCode, fileURL});
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Exception while getting content length for " + fileURL, e);
        } finally {
            // Runs on every path, including the early return on 200.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return -1L;
    }
}
