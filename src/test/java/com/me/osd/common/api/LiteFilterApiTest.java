/*
 * Exercises the filter endpoint /api/filters/osdeployer/<name> against rows inserted with SQL. The
 * endpoint answers an object with a filterKey and a values array of key and displayName entries.
 * The cases cover values taken distinct from a table, values limited to rows joined to another
 * table, fixed code lists, an unknown filter and an unknown module.
 */
package com.me.osd.common.api;

import static org.junit.Assert.assertEquals;

import com.me.osd.server.ServerJobTestBase;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LiteFilterApiTest extends ServerJobTestBase {

    /**
     * Every call through this helper must answer 200, including the call for an unknown filter
     * name.
     */
    private static JSONObject filter(String name) throws Exception {
        HttpResponse<String> response = get("/api/filters/osdeployer/" + name);
        assertEquals(200, response.statusCode());
        return new JSONObject(response.body());
    }

    // FLT-1: the list filter of the captured operating systems, each listed once.
    @Test
    public void operatingSystemFilterListsEachCapturedSystemOnce() throws Exception {
        sql("INSERT INTO ImageDetails(IMAGE_NAME, CAPTURED_OS) VALUES ('a', 'Windows 10'), ('b', 'Windows 11'), ('c', 'Windows 10')");
        JSONObject filter = filter("operatingSystem");
        assertEquals("operatingSystem", filter.getString("filterKey"));
        JSONArray values = filter.getJSONArray("values");
        // There are three images but only two distinct systems, so Windows 10 appears once.
        assertEquals(2, values.length());
        // The keys are sorted before comparing, so the order in which the endpoint returns them is
        // not tested.
        assertEquals("[Windows 10, Windows 11]", java.util.stream.IntStream.range(0, 2).mapToObj(i -> values.getJSONObject(i).getString("key")).sorted().toList().toString());
    }

    // FLT-1: offices only with a distribution server row; drivers' makers and models only when mapped.
    @Test
    public void tableFiltersListOnlyJoinedRows() throws Exception {
        sql("INSERT INTO BranchOfficeDetails(BRANCH_OFFICE_ID, BRANCH_OFFICE_NAME) VALUES (20, 'Pune'), (21, 'Oslo')");
        sql("INSERT INTO OSDDSDetails(BRANCH_OFFICE_ID, DS_STATUS) VALUES (20, 1)");
        sql("INSERT INTO Manufacturer(MANUFACTURER_ID, MANUFACTURER_NAME) VALUES (30, 'Acme'), (31, 'Unused')");
        sql("INSERT INTO Model(MODEL_ID, MODEL_NAME) VALUES (40, 'X1'), (41, 'X2')");
        sql("INSERT INTO DriverModelMapping(DRIVER_DETAILS_ID, MANUFACTURER_ID, MODEL_ID) VALUES (1, 30, 40), (1, 30, 41)");
        // Oslo has no OSDDSDetails row and Unused has no mapping, so each list holds one entry;
        // the lists are compared as JSON text.
        assertEquals("[{\"displayName\":\"Pune\",\"key\":20}]", filter("remoteOffice").getJSONArray("values").toString());
        assertEquals("[{\"displayName\":\"Acme\",\"key\":30}]", filter("driverManufacturer").getJSONArray("values").toString());
        // Both mappings use maker 30, which gives models 40 and 41.
        assertEquals(2, filter("driverModel").getJSONArray("values").length());
    }

    // FLT-1: fixed code lists, an unknown filter (empty) and a module that registered no source (404).
    @Test
    public void codeListsUnknownFilterAndUnknownModule() throws Exception {
        JSONArray libraryTypes = filter("driverLibraryType").getJSONArray("values");
        assertEquals(0, libraryTypes.getJSONObject(0).getInt("key"));
        assertEquals(1, libraryTypes.getJSONObject(1).getInt("key"));
        assertEquals(4, filter("imageStatus").getJSONArray("values").length());
        assertEquals(-1, filter("imageStatus").getJSONArray("values").getJSONObject(0).getInt("key"));
        JSONObject unknown = filter("noSuchFilter");
        assertEquals(0, unknown.getJSONArray("values").length());
        // A module other than osdeployer answers 404 rather than an empty list.
        assertEquals(404, get("/api/filters/otherModule/imageStatus").statusCode());
    }
}
