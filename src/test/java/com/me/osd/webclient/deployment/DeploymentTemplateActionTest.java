/*
 * Exercises the deployment template actions at /deploymentTemplate.do against one image built once
 * for the class. It covers creating templates from JSON details, looking up their IDs by name,
 * showing, validating, deleting and modifying them, and checks the rows and event log entries they
 * leave. createImage registers a credential, an imaging computer and a repository, then starts
 * imaging Win10Base and keeps the image's partition IDs. template builds the deploymentDetails
 * JSON that create and the tests post. Template names differ from test to test because templateID
 * finds a template only by its name.
 */
package com.me.osd.webclient.deployment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.me.osd.webclient.WebActionTestBase;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class DeploymentTemplateActionTest extends WebActionTestBase {
    /**
     * Set once in createImage and read by template, so template gives a valid IMAGE_ID only after
     * class setup has run.
     */
    private static long imageID;
    /**
     * Partition IDs as text in ascending order; the tests use indexes 0 and 1, so the image must
     * have at least two partitions.
     */
    private static List<String> partitionIDs;

    @BeforeClass
    public static void createImage() throws Exception {
        long credentialID = addWorkgroupCredential("WORKGROUP", "wg");
        long resourceID = addImagingComputer("WKS-1", "WORKGROUP", credentialID);
        // The agent is needed only while startImage runs and is closed straight after, since no
        // test here waits for agent messages.
        Agent agent = new Agent(resourceID);
        imageID = startImage(agent, resourceID, "Win10Base", addImageRepository("Images", "\\\\server1\\images", credentialID));
        agent.close();
        // Ordering by PARTITION_ID keeps index 0 and index 1 pointing at the same partitions on
        // every run.
        partitionIDs = rows("SELECT PARTITION_ID FROM ImagePartitions WHERE IMAGE_ID = ? ORDER BY PARTITION_ID", imageID);
    }

    /**
     * Partitions may be bare IDs or objects holding PARTITION_ID, and both end up in the
     * PARTITION_ID array: Sales below sends objects, while Lab sends a bare ID.
     */
    private static String template(String name, Object... partitions) {
        return new JSONObject().put("TEMPLATE_NAME", name).put("IMAGE_ID", imageID).put("PARTITION_ID", new JSONArray(Arrays.asList(partitions))).toString();
    }

    private static String create(String name, Object... partitions) throws Exception {
        // Returns the raw response body: "true" on success, or an HTML error page with a <title>
        // when the create is refused.
        return body("/deploymentTemplate.do", "actionToCall", "createDeploymentTemplate", "deploymentDetails", template(name, partitions));
    }

    private static String templateID(String name) throws Exception {
        // Gives the ID as text, or an empty string when no template has that name.
        return body("/deploymentTemplate.do", "actionToCall", "getTemplateID", "templateName", name);
    }

    // S-1
    @Test
    public void templatesAreCreatedShownAndDeletedTogether() throws Exception {
        assertEquals("true", create("Sales", new JSONObject().put("PARTITION_ID", partitionIDs.get(0)), new JSONObject().put("PARTITION_ID", partitionIDs.get(1))));
        assertEquals("true", create("Lab", partitionIDs.get(0)));
        String sales = templateID("Sales");
        String lab = templateID("Lab");
        // One DeploymentPartitions row is expected per partition sent, so two for Sales.
        assertEquals(2, rows("SELECT * FROM DeploymentPartitions WHERE TEMPLATE_ID = ?", sales).size());

        String page = body("/deploymentTemplate.do", "actionToCall", "showDeploymentTemplate", "templateID", sales);
        assertTrue(page, page.contains("<li>TEMPLATE_NAME: Sales</li>") && page.contains("<li>IMAGE_NAME: Win10Base</li>"));
        page = body("/deploymentTemplate.do", "actionToCall", "showTemplates");
        assertTrue(page, page.contains("<li>showtemplate: false</li>") && page.contains("<li>SHOW_MESSAGE: true</li>"));

        // templateIDs is a comma-separated list, and both templates go in one call.
        assertEquals("true", body("/deploymentTemplate.do", "actionToCall", "deleteTemplates", "templateIDs", sales + "," + lab));
        assertEquals(Arrays.asList(), rows("SELECT TEMPLATE_ID FROM DeploymentTemplate WHERE TEMPLATE_ID IN (?, ?)", sales, lab));
        // Event 10007 carries the deleted names joined by commas in the order given, so
        // "Sales,Lab".
        assertTrue(rows("SELECT REMARKS_ARGS FROM EventLog WHERE EVENT_CODE = 10007").contains("Sales,Lab"));
    }

    // S-1: name and partition checks, lookups and a refused duplicate
    @Test
    public void namesAndPartitionsAreChecked() throws Exception {
        assertEquals("true", create("Check", partitionIDs.get(0)));
        // "true" means the name is already taken; "check" matches "Check", so the test expects the
        // comparison to ignore case.
        assertEquals("true", body("/deploymentTemplate.do", "actionToCall", "validateTemplateName", "templateName", "check"));
        assertEquals("false", body("/deploymentTemplate.do", "actionToCall", "validateTemplateName", "templateName", "Other"));
        // An unknown name yields an empty body rather than an error page.
        assertEquals("", body("/deploymentTemplate.do", "actionToCall", "getTemplateID", "templateName", "Other"));
        // A second template named Check is refused with an error page, and the count below
        // confirms that no row was added.
        assertTrue(body("/deploymentTemplate.do", "actionToCall", "createDeploymentTemplate", "deploymentDetails", template("Check", partitionIDs.get(1))).contains("<title>"));
        assertEquals(1, rows("SELECT * FROM DeploymentTemplate WHERE TEMPLATE_NAME = 'Check'").size());

        // Each partition must belong to IMAGE_ID; partition 999 is not one of the image's, so the
        // next call answers "false".
        String partitions = new JSONObject().put("IMAGE_ID", imageID).put("PARTITION_ID", new JSONArray().put(new JSONObject().put("PARTITION_ID", partitionIDs.get(1)))).toString();
        assertEquals("true", body("/deploymentTemplate.do", "actionToCall", "validatePartitionsWithImage", "deploymentDetails", partitions));
        partitions = new JSONObject().put("IMAGE_ID", imageID).put("PARTITION_ID", new JSONArray().put(new JSONObject().put("PARTITION_ID", 999))).toString();
        assertEquals("false", body("/deploymentTemplate.do", "actionToCall", "validatePartitionsWithImage", "deploymentDetails", partitions));

        JSONObject listed = json("/deploymentTemplate.do", "actionToCall", "ListImagePartitions", "imageID", String.valueOf(imageID));
        // The ImagePartitions value is a JSON string that itself holds an ImagePartitions array,
        // so it is parsed a second time.
        assertEquals(2, new JSONObject(listed.getString("ImagePartitions")).getJSONArray("ImagePartitions").length());
        // For an unknown image the same key holds the number 404 instead of a string.
        assertEquals(404, json("/deploymentTemplate.do", "actionToCall", "ListImagePartitions", "imageID", "999").getInt("ImagePartitions"));
        // An unknown actionToCall falls through to an error page.
        assertTrue(body("/deploymentTemplate.do", "actionToCall", "unknown").contains("<title>"));
    }

    // S-1: a template of a committed task stays, one of a finished task is hidden, modify makes a new version
    @Test
    public void usedTemplatesAreKeptAndModifyAddsAVersion() throws Exception {
        create("Used", partitionIDs.get(0));
        create("Finished", partitionIDs.get(0));
        String used = templateID("Used");
        String finished = templateID("Finished");
        // A task with COMMITTED 0 still uses its template; the task with -2 below counts as
        // finished.
        sql("INSERT INTO OSDDeploymentTaskInfo (TASK_NAME, TEMPLATE_ID, COMMITTED) VALUES ('t1', ?, 0)", used);
        sql("INSERT INTO OSDDeploymentTaskInfo (TASK_NAME, TEMPLATE_ID, COMMITTED) VALUES ('t2', ?, -2)", finished);
        // "500" comes back when the list holds a template still in use by a task.
        assertEquals("500", body("/deploymentTemplate.do", "actionToCall", "deleteTemplates", "templateIDs", used + "," + finished));
        assertEquals("true", body("/deploymentTemplate.do", "actionToCall", "deleteTemplates", "templateIDs", finished));
        // The used template keeps STATUS 1, and the finished one stays in the table with STATUS 0
        // instead of being removed as in the first test.
        assertEquals(Arrays.asList("1", "0"), rows("SELECT STATUS FROM DeploymentTemplate WHERE TEMPLATE_ID IN (?, ?) ORDER BY TEMPLATE_ID", used, finished));

        // With no templateID the form opens for a new template and proposes a label starting with
        // "Template".
        String label = body("/deploymentTemplate.do", "actionToCall", "addDeploymentTemplate");
        assertTrue(label, label.contains("<li>modify: false</li>") && label.contains("<li>LABEL: Template"));
        // Modify details are the template JSON plus the TEMPLATE_ID of the template being changed.
        String details = new JSONObject(template("Used v2", partitionIDs.get(1))).put("TEMPLATE_ID", Long.parseLong(used)).toString();
        assertEquals("true", body("/deploymentTemplate.do", "actionToCall", "modifyDeploymentTemplate", "deploymentDetails", details));
        // Modify keeps the old row as version 1 with STATUS 2 and adds a new row with its own ID,
        // STATUS 1 and VERSION 2, linked to the old row by the same UNIQUE_TEMPLATE_ID.
        assertEquals(Arrays.asList(used + "|2|1", templateID("Used v2") + "|1|2"),
                rows("SELECT TEMPLATE_ID, STATUS, VERSION FROM DeploymentTemplate WHERE UNIQUE_TEMPLATE_ID = (SELECT UNIQUE_TEMPLATE_ID FROM DeploymentTemplate WHERE TEMPLATE_ID = ?) ORDER BY VERSION", used));
        // The uncommitted task t1 now points at the new version's ID.
        assertEquals(Arrays.asList(templateID("Used v2")), rows("SELECT TEMPLATE_ID FROM OSDDeploymentTaskInfo WHERE TASK_NAME = 't1'"));
        // With a templateID the form opens in modify mode and embeds the template's JSON.
        String page = body("/deploymentTemplate.do", "actionToCall", "addDeploymentTemplate", "templateID", templateID("Used v2"));
        assertTrue(page, page.contains("<li>modify: true</li>") && page.contains("\"TEMPLATE_NAME\":\"Used v2\""));
    }
}
