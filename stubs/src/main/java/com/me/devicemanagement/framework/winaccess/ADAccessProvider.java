// Stand-in for the host framework's Active Directory access. No directory server can be had: the
// directory is a data file named by -Dosd.directory.file (default <server.home>/conf/directory.json;
// absent = empty directory), read on every call:
// {"domains": [{"name": "CORP", "adDomainName": "corp.example.com", "guid": "...",
//   "computers": [{"name": ..., "objectGUID": ..., "dNSHostName": ..., "operatingSystem": ..., "distinguishedName": ...}],
//   "users": [{"sAMAccountName": ..., "name": ..., "objectGUID": ..., "mail": ..., "userPrincipalName": ..., "password": ...}],
//   "ous": [{"name": ..., "objectGUID": ..., "distinguishedName": ...}]}]}
// Object types: 1 computer, 2 user, 6 organizational unit. Searches filter these entries.
package com.me.devicemanagement.framework.winaccess;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class ADAccessProvider {
    private static final ADAccessProvider INSTANCE = new ADAccessProvider();

    public static ADAccessProvider getInstance() {
        return INSTANCE;
    }

    /** True when the domain has an object of that type whose name (any case) is objectName. */
    public boolean isValidADObjectName(String domainName, String objectName, int objectType) throws IOException {
        for (JSONObject entry : getEntries(getDomain(domainName), objectType)) {
            if (objectName != null && (objectName.equalsIgnoreCase(entry.optString(nameAttribute(objectType), null))
                    || objectName.equalsIgnoreCase(entry.optString("distinguishedName", null)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The domain's objects of that type whose name matches the filter ("All" or empty: every object;
     * otherwise a case-insensitive prefix, "*" matching any text), each as Properties of the asked
     * attributes it has.
     */
    public List searchAndFetchADObject(String domainName, int objectType, List attributes, String filter) throws IOException {
        StringBuilder pattern = new StringBuilder();
        if (filter != null && !filter.isEmpty() && !filter.equalsIgnoreCase("All")) {
            for (String part : filter.toLowerCase().split("\\*", -1)) {
                pattern.append(pattern.length() > 0 ? ".*" : "").append(Pattern.quote(part));
            }
        }
        pattern.append(".*");
        List<Properties> found = new ArrayList<>();
        for (JSONObject entry : getEntries(getDomain(domainName), objectType)) {
            if (entry.optString(nameAttribute(objectType)).toLowerCase().matches(pattern.toString())) {
                found.add(toProperties(entry, attributes));
            }
        }
        return found;
    }

    /** The attribute that names an object of the type. */
    protected static String nameAttribute(int objectType) {
        return objectType == 2 ? "sAMAccountName" : "name";
    }

    protected static Properties toProperties(JSONObject entry, List attributes) {
        Properties props = new Properties();
        for (Object attribute : attributes) {
            if (!"password".equals(attribute) && entry.has(attribute.toString())) {
                props.put(attribute.toString(), entry.get(attribute.toString()).toString());
            }
        }
        return props;
    }

    protected static List<JSONObject> getEntries(JSONObject domain, int objectType) {
        List<JSONObject> entries = new ArrayList<>();
        String kind = objectType == 1 ? "computers" : objectType == 2 ? "users" : objectType == 6 ? "ous" : null;
        JSONArray array = domain == null || kind == null ? null : domain.optJSONArray(kind);
        for (int i = 0; array != null && i < array.length(); i++) {
            entries.add(array.getJSONObject(i));
        }
        return entries;
    }

    /** The directory's domain whose name or AD domain name is domainName (any case); null when there is none. */
    protected static JSONObject getDomain(String domainName) throws IOException {
        File file = new File(System.getProperty("osd.directory.file",
                System.getProperty("server.home") + File.separator + "conf" + File.separator + "directory.json"));
        if (domainName == null || !file.isFile()) {
            return null;
        }
        JSONArray domains = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).optJSONArray("domains");
        for (int i = 0; domains != null && i < domains.length(); i++) {
            JSONObject domain = domains.getJSONObject(i);
            if (domainName.equalsIgnoreCase(domain.optString("name")) || domainName.equalsIgnoreCase(domain.optString("adDomainName"))) {
                return domain;
            }
        }
        return null;
    }
}
