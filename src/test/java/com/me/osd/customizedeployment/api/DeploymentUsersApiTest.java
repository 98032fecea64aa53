package com.me.osd.customizedeployment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.OSDApiTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Local users that a deployment creates on the target computer. */
public class DeploymentUsersApiTest extends OSDApiTestSupport {
    private static final String USERS = "/api/osdeployer/deploymentusers";

    //
    @Test
    public void addsListsAndDeletesDeploymentUsers() throws Exception {
        JSONArray groups = new JSONArray(get(USERS + "/allowedGroups").body());
        assertEquals(3, groups.length());
        assertEquals("Administrators", groups.getJSONObject(0).getString("groupName"));

        long tech = new JSONObject(add("tech1", "Passw0rd!", "Administrators", true).body()).getLong("userID");
        JSONObject guest = new JSONObject(add("guest2", "x", "Guests", false).body());
        assertTrue(guest.getBoolean("deploymentUserAdditionStatus"));
        String list = get(USERS).body();
        assertTrue(list, list.contains("{\"userID\":" + tech + ",\"isPasswordComplexityEnabled\":true,\"userName\":\"tech1\",\"groupName\":\"Administrators\"}"));
        assertTrue(list, list.contains("\"isPasswordComplexityEnabled\":false,\"userName\":\"guest2\",\"groupName\":\"Guests\"}"));

        assertEquals("{\"deploymentUserDeleteStatus\":true}", call("DELETE", USERS + "/" + guest.getLong("userID"), null, null).body());
        list = get(USERS).body();
        assertFalse(list, list.contains("guest2"));
        assertTrue(list, list.contains("tech1"));
    }

    // name, group and password rules, and one user per name and group
    @Test
    public void invalidUsersAreRefused() throws Exception {
        assertError(400, "GENERIC0001", call("POST", USERS, "application/deploymentUserDetails.v1+json", "{}"));
        assertError(400, "GENERIC0003", call("POST", USERS, "application/deploymentUserDetails.v1+json", "{\"userName\":\"a\",\"password\":\"b\",\"groupName\":\"Users\"}"));
        assertError(400, "OSDUSER0001", add("", "x", "Users", false));
        assertError(400, "OSDUSER0002", add("u".repeat(21), "x", "Users", false));
        assertError(400, "OSDUSER0003", add("bad name", "x", "Users", false));
        assertError(400, "OSDUSER0004", add("guests", "x", "Users", false));
        assertError(400, "OSDUSER0006", add("ops", "x", "Operators", false));
        assertError(400, "OSDUSER0007", add("ops", "", "Users", false));
        assertError(400, "OSDUSER0008", add("ops", "p".repeat(128), "Users", false));
        assertError(400, "OSDUSER0009", add("ops", "Ab1!", "Users", true));
        assertError(400, "OSDUSER0010", add("ops", "Xops12!", "Users", true));
        assertError(400, "OSDUSER0011", add("ops", "abcdef123", "Users", true));
        assertEquals(200, add("ops", "abcdef", "Users", false).statusCode());
        assertError(400, "OSDUSER0012", add("ops", "other", "Users", false));
        assertEquals(200, add("ops", "abcdef", "Guests", false).statusCode());
        assertEquals(2, get(USERS).body().split("\"userName\":\"ops\"", -1).length - 1);
    }

    private static HttpResponse<String> add(String name, String password, String group, boolean complex) throws Exception {
        return call("POST", USERS, "application/deploymentUserDetails.v1+json", new JSONObject().put("userName", name).put("password", password).put("groupName", group)
                .put("isPasswordComplexityEnabled", complex).toString());
    }
}
