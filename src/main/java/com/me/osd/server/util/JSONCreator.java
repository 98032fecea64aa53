package com.me.osd.server.util;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONTokener;

/**
 * Turns JSON text into org.json objects.
 */
public class JSONCreator {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static JSONCreator jsonCreator = null;

    /**
     * Synchronized so that threads racing on the first call cannot each create their own instance.
     */
    public static synchronized JSONCreator getInstance() {
        if (jsonCreator == null) {
            jsonCreator = new JSONCreator();
        }
        return jsonCreator;
    }

    /**
     * Returns a JSONObject for text starting with '{' and a JSONArray for text starting with '['.
     * Text that is not JSON throws org.json.JSONException.
     */
    public Object getJson(String jsonString) {
        try {
            // A null string fails in trim with a NullPointerException, which is logged and
            // rethrown just like a parse error.
            return new JSONTokener(jsonString.trim()).nextValue();
        } catch (RuntimeException e) {
            osdLogger.log(Level.WARNING, "Caught exception while creating JSON from the string : " + jsonString, e);
            throw e;
        }
    }
}
