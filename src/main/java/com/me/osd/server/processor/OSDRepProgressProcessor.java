/*
 * Dispatches replication-progress queue items by type code. Types 1 and 2 carry remote office
 * status JSON and file operation status JSON, and both go to OSDRemoteOfficeUtil as strings. Type
 * 3 carries package replication status, which is parsed here and passed to OSDPackageUtil as a
 * Hashtable. Unknown codes are ignored, and exceptions are logged and swallowed.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDRemoteOfficeUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDRepProgressProcessor extends DCQueueDataProcessor {

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void processData(DCQueueData qData) {
		try {
			Hashtable<String, Object> roStatusHash = null;
			switch (qData.queueDataType) {
			case 1:
				OSDRemoteOfficeUtil.getInstance().processRemoteOfficeStatusJSON(qData.queueData.toString());
				break;
			case 2:
				// to process ROF file operation status
				OSDRemoteOfficeUtil.getInstance().processROFileOperationStatusJSON(qData.queueData.toString());
				break;
			case 3:
				Object json = JSONCreator.getInstance().getJson(qData.queueData.toString()); 
				Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<>());
				// Only the ROPackageReplicationStatus entry of the parsed JSON is passed on. If
				// that key is absent, the value is null and is handed over as null.
				roStatusHash = (Hashtable<String, Object>) parsedJson.get("ROPackageReplicationStatus"); 

				OSDPackageUtil.getInstance().processROPackageStatusJSON(roStatusHash);
				break;
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred in OSDRepProgressProcessor...", e);
		}
	}
}
