/*
 * Handles USMT user-profile progress. A type 1 item's payload is parsed as JSON into a Hashtable
 * and its ClientID is read as a long. Both the ID and the whole parsed map then go to
 * OSDAgentUtil.processUSMTUserProfileRequestdata.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.JSONCreator;
import com.me.osd.server.util.JSONParser;
import com.me.osd.server.util.OSDAgentUtil;

import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDUsmtProgressProcessor extends DCQueueDataProcessor{

	private Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override

	public void processData(DCQueueData qData) {
		try {
			switch(qData.queueDataType) {			
			case 1:
				Object json = JSONCreator.getInstance().getJson(qData.queueData.toString());
				Hashtable<String, Object> parsedJson = JSONParser.getInstance().parseJson(json, new Hashtable<>());
				// A missing ClientID key raises a NullPointerException, and a non-numeric value
				// raises a NumberFormatException. Either one is caught below and logged, and the
				// request is dropped.
				Long clientID = Long.parseLong(parsedJson.get("ClientID").toString());

				OSDAgentUtil.getInstance().processUSMTUserProfileRequestdata(clientID, parsedJson);
				break;
			}
		}catch (Exception e) {
			osdLogger.log(Level.WARNING,"Caught exception in processData() of OSDUsmtProgressProcessor ",e);
		}
	}
}
