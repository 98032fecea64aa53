package com.me.osd.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.me.osd.ShareRepositoryTestBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

public class ResourceApiTest extends ShareRepositoryTestBase {
    private static final String RESOURCES = "/api/osdeployer/resources/";
    private static final String COMPONENT_JSON = "application/componentInstallationResourceDetails.v1+json";
    private static final String SHRINK_JSON = "application/shrinkPartitionDetails.v1+json";
    private static long credentialID;

    @BeforeClass
    public static void addCredentialAndAgentSetup() throws Exception {
        credentialID = addDomainAndCredential();
        for (String bits : new String[] {"32bit", "64bit"}) {
            File setup = new File(serverHome, "agent/" + bits + "/OSDAgentSetup.msi");
            setup.getParentFile().mkdirs();
            Files.writeString(setup.toPath(), "msi");
        }
    }

    // R-30 (imaging resources and the image-creator component): resources are listed by type, and
    // the component is copied, validated, installed and uninstalled on a reachable computer only
    @Test
    public void resourcesAreListedAndTheComponentReachesOnlyAReachableComputer() throws Exception {
        long pc1 = addResource("PC1", "image");
        long pc2 = addResource("PC2", "usmt");
        java.util.List<Long> images = ids(array(get(RESOURCES + "?resourceType=image")));
        assertTrue(images.contains(pc1) && !images.contains(pc2));
        assertTrue(ids(array(get(RESOURCES))).containsAll(Arrays.asList(pc1, pc2)));
        JSONObject details = json(get(RESOURCES + pc1), 200);
        assertEquals("PC1", details.getString("computerName"));
        assertEquals(1, details.getInt("remoteOfficeID"));
        assertEquals(String.valueOf(pc1), json(get(RESOURCES + "0?computerName=pc1&domainName=workgrp"), 200).getString("resourceID"));
        assertFalse(json(get(RESOURCES + pc1 + "/status"), 200).getBoolean("isWSConnectionAvailable"));

        File computer = shareFolder("PC1", "C$", "Windows", "System32").getParentFile().getParentFile().getParentFile();
        String component = new JSONObject().put("remoteOfficeID", 1).put("credentialID", credentialID).put("resourceType", "image").put("initiateBy", 1).toString();
        JSONObject copied = json(call("PUT", RESOURCES + pc1 + "/copy", COMPONENT_JSON, component), 200);
        assertTrue(copied.toString(), copied.getBoolean("isImageCreatorComponentCopied"));
        JSONObject unreachable = json(call("PUT", RESOURCES + pc2 + "/copy", COMPONENT_JSON, component), 200);
        assertFalse(unreachable.getBoolean("isImageCreatorComponentCopied"));
        assertTrue(unreachable.getBoolean("isNetworkError"));
        assertEquals(Arrays.asList(5), column("SELECT AGENT_TYPE FROM OSDResource WHERE OSD_RESOURCE_ID = ?", pc2));
        assertFalse(json(get(RESOURCES + pc1 + "/copy"), 200).getBoolean("isCopyResponseReceived"));

        assertTrue(json(call("PUT", RESOURCES + pc1 + "/validate", COMPONENT_JSON, component), 200).getBoolean("isValidationInitiated"));
        assertTrue(json(call("PUT", RESOURCES + pc1 + "/install", COMPONENT_JSON, component), 200).getBoolean("isInstallationInitiated"));
        assertTrue(json(call("PUT", RESOURCES + pc1 + "/uninstall", COMPONENT_JSON, component), 200).getBoolean("isUninstallationInitiated"));
        String requests = Files.readString(new File(computer, "osdagent-requests.log").toPath());
        assertTrue(requests, requests.contains("copyAgentInstallFiles") && requests.contains("validateAgent") && requests.contains("installOSDAgent") && requests.contains("uninstallOSDAgent"));
        assertFalse(json(get(RESOURCES + pc1 + "/validate?initiatedTime=" + System.currentTimeMillis()), 200).getBoolean("isValidateResponseReceived"));
        assertTrue(json(call("PUT", RESOURCES + pc1 + "/timeout?resourceState=copy", null, null), 200).getBoolean("isResourceTimeoutUpdated"));
    }

    // disk info, shrink and start of imaging go to the agent over the websocket channel; with
    // no agent connected they answer OSDRESOURCE0004 and nothing is stored
    @Test
    public void agentRequestsAreRefusedWithoutAConnectedAgent() throws Exception {
        long pc = addResource("PC3", "image");
        String shrink = "{\"diskNumber\":0,\"partitions\":[{\"partitionLetter\":\"C\",\"partitionName\":\"System\",\"startOffset\":0,\"endOffset\":100}]}";
        assertError(call("PUT", RESOURCES + pc + "/diskInfo", null, null), 400, "OSDRESOURCE0004");
        assertError(call("PUT", RESOURCES + pc + "/shrinkAvailability", SHRINK_JSON, shrink), 400, "OSDRESOURCE0004");
        assertError(call("PUT", RESOURCES + pc + "/shrink", SHRINK_JSON, shrink), 400, "OSDRESOURCE0004");
        assertError(call("POST", RESOURCES + pc + "/image", "application/imageResourceDetails.v1+json", "{\"imageName\":\"NewImage\"}"), 400, "OSDRESOURCE0004");
        assertEquals(Arrays.asList(), column("SELECT 1 FROM ImageDetails WHERE OSD_RESOURCE_ID = ?", pc));
        assertFalse(json(get(RESOURCES + pc + "/diskInfo?initiatedTime=0"), 200).getBoolean("isDiskInfoResponseReceived"));
        assertFalse(json(get(RESOURCES + pc + "/shrinkAvailability"), 200).getBoolean("isShrinkAvailabilityResponseReceived"));
        assertFalse(json(get(RESOURCES + pc + "/shrink"), 200).getBoolean("isShrinkResponseReceived"));
    }

    // unknown resources, missing or unknown parameters, and a computer busy with imaging
    @Test
    public void invalidResourceRequestsAnswerTheirErrorCodes() throws Exception {
        for (String path : new String[] {"9999", "9999/status", "9999/copy", "9999/shrink"}) {
            assertError(get(RESOURCES + path), 404, "OSDRESOURCE0001");
        }
        String noDomain = "{\"computerName\":\"PC9\",\"remoteOfficeID\":1,\"resourceType\":\"image\"}";
        assertError(call("POST", RESOURCES, "application/resourceDetails.v1+json", noDomain), 400, "GENERIC0003");
        String unknownDomain = "{\"computerName\":\"PC9\",\"domainName\":\"NODOMAIN\",\"remoteOfficeID\":1,\"resourceType\":\"image\"}";
        assertError(call("POST", RESOURCES, "application/resourceDetails.v1+json", unknownDomain), 400, "OSDCOMMON0002");
        assertError(get(RESOURCES + "0?domainName=WORKGRP"), 400, "GENERIC0003");

        long busy = addResource("BUSYPC", "image");
        assertError(get(RESOURCES + busy + "/validate"), 400, "GENERIC0003");
        assertError(call("PUT", RESOURCES + busy + "/timeout?resourceState=reboot", null, null), 400, "GENERIC0003");
        shareFolder("fileserver", "busy");
        long repository = addImageRepository("BusyRepo", "\\\\fileserver\\busy", credentialID, 1);
        sql("INSERT INTO ImageDetails (IMAGE_NAME, IMAGE_STATUS, IMAGE_TYPE, STATUS, OSD_RESOURCE_ID, IMAGE_LOCATION_ID) VALUES ('Busy', 2, 1, 1, ?, ?)", busy, repository);
        assertTrue(json(get(RESOURCES + busy + "/status"), 200).getBoolean("isImageCreationInProgress"));
        String component = new JSONObject().put("remoteOfficeID", 1).put("credentialID", credentialID).put("resourceType", "image").toString();
        assertError(call("PUT", RESOURCES + busy + "/copy", COMPONENT_JSON, component), 400, "OSDRESOURCE0002");
        assertError(call("PUT", RESOURCES + busy + "/copy", COMPONENT_JSON, "{\"remoteOfficeID\":1}"), 400, "GENERIC0003");
    }

    private static java.util.List<Long> ids(JSONArray resources) {
        java.util.List<Long> ids = new java.util.ArrayList<Long>();
        for (int i = 0; i < resources.length(); i++) {
            ids.add(resources.getJSONObject(i).getLong("resourceID"));
        }
        return ids;
    }
}
