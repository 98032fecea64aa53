package com.me.osd.customizedeployment.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.OSDApiTestSupport;

import java.net.http.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment templates. Images and their partitions come from image creation, and
 * deployment tasks and deployments from other parts of the product: they go in with JDBC.
 */
public class DeploymentTemplateApiTest extends OSDApiTestSupport {
    private static final String TEMPLATES = "/api/osdeployer/templates";
    private static final String DETAILS_JSON = "application/deploymentTemplateDetails.v1+json";
    private static final String ERASE_DISK = "\"imageID\":1,\"diskInfo\":{\"isDiskErase\":true,\"partitions\":[{\"partitionID\":1},{\"partitionID\":2}]}";
    private static long localUser;

    @BeforeClass
    public static void addImages() throws Exception {
        sql("INSERT INTO ShareRepository (SHARE_REPOSITORY_ID, SHARE_REPOSITORY_NAME, STORAGE_LOCATION, STORAGE_TYPE) VALUES (1, 'MainRepo', '\\\\localhost\\osd\\images', 0)");
        sql("INSERT INTO ShareRepoToBranchOfficeRel VALUES (1, 1)");
        sql("INSERT INTO ImageDetails (IMAGE_ID, IMAGE_NAME, IMAGE_STATUS, STATUS, IMAGE_TYPE, IMAGE_LOCATION_ID, IS_IMAGE_AVAILABLE, CAPTURED_OS) VALUES "
                + "(1, 'Win10', 1, 1, 1, 1, TRUE, 'Windows 10'), (2, 'Win11', 1, 1, 1, 1, TRUE, 'Windows 11'), (3, 'Failed', 2, 1, 1, 1, FALSE, 'Windows 11')");
        sql("INSERT INTO ImagePartitions (PARTITION_ID, IMAGE_ID, PARTITION_TYPE, IS_ENCRYPTED, PARTITION_NAME) VALUES "
                + "(1, 1, 2, FALSE, 'System Reserved'), (2, 1, 1, FALSE, 'OS'), (3, 2, 1, FALSE, 'OS'), (4, 3, 1, FALSE, 'OS')");
        localUser = new JSONObject(call("POST", "/api/osdeployer/deploymentusers", "application/deploymentUserDetails.v1+json",
                "{\"userName\":\"tech\",\"password\":\"x\",\"groupName\":\"Users\",\"isPasswordComplexityEnabled\":false}").body()).getLong("userID");
    }

    //
    @Test
    public void createsShowsModifiesAndDeletesTemplates() throws Exception {
        String defaultName = new JSONObject(get(TEMPLATES + "/defaultName").body()).getString("defaultTemplateName");
        assertNotEquals(defaultName, new JSONObject(get(TEMPLATES + "/defaultName").body()).getString("defaultTemplateName"));
        assertEquals(2, new JSONArray(get(TEMPLATES + "/diskAdjustmentActions").body()).length());
        assertEquals(2, new JSONArray(get(TEMPLATES + "/postDeploymentMachineActions").body()).length());
        assertEquals(2, new JSONArray(get(TEMPLATES + "/postDeploymentSIDActions").body()).length());

        long lab = create("{\"templateName\":\"Lab\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true,\"machineAction\":1,\"sidAction\":1,"
                + "\"computerName\":\"LAB-{SERIAL}\",\"userAccounts\":{\"deleteExistingUsers\":true,\"localUsers\":{\"userIDs\":[" + localUser + "]}}}}");
        long office = create("{\"templateName\":\"Office\",\"imageID\":2,\"diskInfo\":{\"diskNumber\":1,\"isDiskErase\":false,\"diskAdjustmentAction\":0,"
                + "\"partitions\":[{\"partitionID\":3,\"isPartitionOverwrite\":true,\"partitionNumber\":3}]},\"postDeploymentActions\":{\"retainTemplateSettings\":false}}");
        assertEquals("{\"isTemplateCreated\":true}", get(TEMPLATES + "/status").body());
        assertEquals("{\"isTemplateNameAvailable\":false}", get(TEMPLATES + "/lab/checkName").body());

        JSONObject details = new JSONObject(get(TEMPLATES + "/" + lab).body());
        assertEquals("Win10", details.getJSONObject("imageDetails").getString("imageName"));
        assertEquals(2, details.getJSONObject("diskInfo").getJSONArray("partitions").length());
        JSONObject actions = details.getJSONObject("postDeploymentActions");
        assertEquals("LAB-{SERIAL}", actions.getString("computerName"));
        assertEquals(1, actions.getInt("sidAction"));
        assertEquals("tech", actions.getJSONObject("userAccounts").getJSONArray("localUsers").getJSONObject(0).getString("userName"));
        JSONObject officeDisk = new JSONObject(get(TEMPLATES + "/" + office).body()).getJSONObject("diskInfo");
        assertEquals(1, officeDisk.getInt("diskNumber"));
        assertEquals(3, officeDisk.getJSONArray("partitions").getJSONObject(0).getInt("partitionNumber"));

        sql("INSERT INTO OSDDeploymentTaskInfo (TASK_NAME, TEMPLATE_ID, COMMITTED) VALUES ('Nightly', ?, 0), ('Weekly', ?, 0)", lab, lab);
        HttpResponse<String> modified = call("PUT", TEMPLATES + "/" + lab, DETAILS_JSON, "{\"templateName\":\"Lab\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true,\"sidAction\":0}}");
        long labV2 = new JSONObject(modified.body()).getLong("templateID");
        assertTrue(new JSONObject(modified.body()).getBoolean("templateModifiedStatus"));
        assertEquals(2, number("SELECT STATUS FROM DeploymentTemplate WHERE TEMPLATE_ID = " + lab));
        assertEquals(2, number("SELECT VERSION FROM DeploymentTemplate WHERE TEMPLATE_ID = " + labV2));
        assertEquals(0, new JSONObject(get(TEMPLATES + "/" + labV2).body()).getJSONObject("postDeploymentActions").getInt("sidAction"));
        JSONObject associated = new JSONObject(get(TEMPLATES + "/" + labV2 + "/associatedDetails").body());
        assertEquals(2, associated.getInt("templateToTaskMappedCount"));
        assertEquals("[" + labV2 + "]", get(TEMPLATES + "/associatedTemplates?templateIDs=" + labV2 + "," + office).body());

        assertEquals("{\"templateDeleteStatus\":true}", call("DELETE", TEMPLATES + "/" + office, null, null).body());
        assertEquals(0, number("SELECT COUNT(*) FROM DeploymentTemplate WHERE TEMPLATE_ID = " + office));
        sql("UPDATE OSDDeploymentTaskInfo SET COMMITTED = 1 WHERE TEMPLATE_ID = ?", labV2);
        assertEquals("{\"templateDeleteStatus\":true}", call("DELETE", TEMPLATES, "application/deploymentTemplateIDs.v1+json", "{\"templateIDs\":[" + labV2 + "]}").body());
        assertEquals(0, number("SELECT COUNT(*) FROM DeploymentTemplate WHERE TEMPLATE_ID IN (" + lab + ", " + labV2 + ")"));
        assertEquals(404, get(TEMPLATES + "/" + labV2).statusCode());
    }

    // a template's name, image, disk and post-deployment values are checked
    @Test
    public void invalidTemplatesAreRefused() throws Exception {
        create("{\"templateName\":\"Kiosk\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true}}");
        assertError(400, "OSDTEMPLATE0001", post("{\"templateName\":\"KIOSK\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true}}"));
        assertError(400, "OSDTEMPLATE0009", post("{\"templateName\":\"" + "T".repeat(101) + "\"," + ERASE_DISK + "}"));
        assertError(400, "GENERIC0001", post("{}"));
        assertError(400, "GENERIC0003", post("{\"templateName\":\"T1\",\"imageID\":1}"));
        assertError(400, "GENERIC0003", post("{\"templateName\":\"T1\",\"imageID\":1,\"diskInfo\":{\"partitions\":[{\"partitionID\":1}]}}"));
        assertError(404, "OSDIMAGE0001", post("{\"templateName\":\"T1\",\"imageID\":99,\"diskInfo\":{\"isDiskErase\":true,\"partitions\":[{\"partitionID\":4}]}}"));
        assertError(400, "OSDIMAGE0002", post("{\"templateName\":\"T1\",\"imageID\":1,\"diskInfo\":{\"isDiskErase\":true,\"partitions\":[{\"partitionID\":2},{\"partitionID\":3}]}}"));
        String disk = "\"imageID\":1,\"diskInfo\":{\"isDiskErase\":false,\"partitions\":[{\"partitionID\":2,\"isPartitionOverwrite\":true,\"partitionNumber\":%d}],\"diskNumber\":%d,\"diskAdjustmentAction\":%d}";
        assertError(400, "OSDTEMPLATE0006", post("{\"templateName\":\"T1\"," + String.format(disk, 0, 0, 1) + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true}}"));
        assertError(400, "OSDTEMPLATE0003", post("{\"templateName\":\"T1\"," + String.format(disk, 1, 129, 1) + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true}}"));
        assertError(400, "OSDTEMPLATE0004", post("{\"templateName\":\"T1\"," + String.format(disk, 1, 0, 5) + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true}}"));
        assertError(400, "GENERIC0003", post("{\"templateName\":\"T1\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"machineAction\":1}}"));
        assertError(400, "OSDTEMPLATE0007", post("{\"templateName\":\"T1\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true,\"machineAction\":9}}"));
        assertError(400, "OSDTEMPLATE0008", post("{\"templateName\":\"T1\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true,\"sidAction\":3}}"));
        assertError(400, "OSDCOMMON0010", post("{\"templateName\":\"T1\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true,\"computerName\":\"-PC-{SERIAL}\"}}"));
        assertError(404, "OSDAPPLICATIONS0001", post("{\"templateName\":\"T1\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true,\"applications\":{\"applicationsIDs\":[77]}}}"));
        assertError(404, "OSDTEMPLATE0002", call("PUT", TEMPLATES + "/999", DETAILS_JSON, "{\"templateName\":\"T1\"," + ERASE_DISK + "}"));
        assertError(404, "OSDTEMPLATE0002", get(TEMPLATES + "/999/associatedDetails"));
        assertEquals(0, number("SELECT COUNT(*) FROM DeploymentTemplate WHERE TEMPLATE_NAME = 'T1' OR TEMPLATE_NAME = 'KIOSK'"));
    }

    // a template of an uncommitted task stays; one that a deployment used is only hidden
    @Test
    public void templatesInUseAreKeptOrHidden() throws Exception {
        long tasked = create("{\"templateName\":\"Tasked\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true}}");
        long deployed = create("{\"templateName\":\"Deployed\"," + ERASE_DISK + ",\"postDeploymentActions\":{\"retainTemplateSettings\":true}}");
        sql("INSERT INTO OSDDeploymentTaskInfo (TASK_NAME, TEMPLATE_ID, COMMITTED) VALUES ('Pending', ?, 0)", tasked);
        sql("INSERT INTO DeployedMACAddresses (MAC_ADDRESS) VALUES ('AA:BB:CC:DD:EE:01')");
        sql("INSERT INTO DeploymentDetails (MAC_ADDRESS_ID, TEMPLATE_ID, DEPLOYMENT_STATUS) VALUES ((SELECT MAX(MAC_ADDRESS_ID) FROM DeployedMACAddresses), ?, 3)", deployed);

        assertError(400, "OSDTEMPLATE0010", call("DELETE", TEMPLATES + "/" + tasked, null, null));
        assertError(400, "OSDTEMPLATE0010", call("DELETE", TEMPLATES, "application/deploymentTemplateIDs.v1+json", "{\"templateIDs\":[" + deployed + "," + tasked + "]}"));
        assertEquals(2, number("SELECT COUNT(*) FROM DeploymentTemplate WHERE STATUS = 1 AND TEMPLATE_ID IN (" + tasked + ", " + deployed + ")"));
        assertEquals("{\"templateDeleteStatus\":true}", call("DELETE", TEMPLATES + "/" + deployed, null, null).body());
        assertEquals(0, number("SELECT STATUS FROM DeploymentTemplate WHERE TEMPLATE_ID = " + deployed));
        assertEquals("{\"isTemplateNameAvailable\":true}", get(TEMPLATES + "/Deployed/checkName").body());
        assertError(404, "OSDTEMPLATE0002", call("DELETE", TEMPLATES + "/999", null, null));
        assertError(400, "GENERIC0003", call("DELETE", TEMPLATES, "application/deploymentTemplateIDs.v1+json", "{}"));
    }

    private static long create(String body) throws Exception {
        HttpResponse<String> response = post(body);
        assertEquals(response.body(), 200, response.statusCode());
        return new JSONObject(response.body()).getLong("templateID");
    }

    private static HttpResponse<String> post(String body) throws Exception {
        return call("POST", TEMPLATES, DETAILS_JSON, body);
    }
}
