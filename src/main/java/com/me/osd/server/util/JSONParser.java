/*
 * Converts JSON, given as text or as org.json values, into plain Java collections. parseJson turns
 * a String into an org.json value through JSONCreator, then copies a JSONObject key by key.
 * getValue does the work for each value: it calls back into parseJson for a nested object and
 * loops over an array, so the two methods recurse into each other down the whole tree. Parsing
 * failures are logged and rethrown. isValidJSONString is a separate check that parses without
 * building any result.
 */
package com.me.osd.server.util;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Copies org.json objects into Hashtables and ArrayLists. A JSON object becomes a Hashtable of its
 * keys, a JSON array an ArrayList; a top-level array is stored under the key "head". Keys whose
 * value is JSON null are left out, since a Hashtable cannot hold null.
 */
public class JSONParser {

    private static Logger osdLogger = Logger.getLogger("OSDLogger");

    private static JSONParser jsonParser = null;

    public static synchronized JSONParser getInstance() {
        if (jsonParser == null) {
            jsonParser = new JSONParser();
        }
        return jsonParser;
    }

    /**
     * The caller's table is filled in place and returned, so passing a non-empty table merges into
     * it and overwrites equal keys. A value that is neither an object nor an array, such as the
     * text 42, leaves the table unchanged. Example: [1,{"a":null}] gives {head=[1, {}]}.
     */
    public Hashtable<String, Object> parseJson(Object json, Hashtable parsedJson) {
        try {
            if (json instanceof String) {
                json = JSONCreator.getInstance().getJson((String) json);
            }
            if (json instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) json;
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object value = getValue(jsonObject.get(key));
                    if (value != null) {
                        parsedJson.put(key, value);
                    }
                }
            } else if (json instanceof JSONArray) {
                parsedJson.put("head", getValue(json));
            }
        } catch (RuntimeException e) {
            osdLogger.log(Level.WARNING, "Caught exception while parsing JSON : ", e);
            throw e;
        }
        return parsedJson;
    }

    public boolean isValidJSONString(String jsonString) {
        if (jsonString == null) {
            return false;
        }
        try {
            JSONTokener tokener = new JSONTokener(jsonString.trim());
            // Only an object or an array counts, so a bare 42 or "x" gives false. Malformed text
            // makes the tokener throw, and that becomes false without being logged.
            Object json = tokener.nextValue();
            // Anything after the first value makes the text invalid.
            return (json instanceof JSONObject || json instanceof JSONArray) && tokener.nextClean() == 0;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private Object getValue(Object value) {
        if (value instanceof JSONObject) {
            return parseJson(value, new Hashtable<String, Object>());
        }
        if (value instanceof JSONArray) {
            JSONArray jsonArray = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<Object>();
            for (int index = 0; index < jsonArray.length(); index++) {
                // A JSON null inside an array stays as a null element, because ArrayList accepts
                // null; only object keys drop it.
                list.add(getValue(jsonArray.get(index)));
            }
            return list;
        }
        if (value == null || JSONObject.NULL.equals(value)) {
            return null;
        }
        return value;
    }
}
