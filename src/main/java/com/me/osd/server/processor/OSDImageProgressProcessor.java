/*
 * Forwards in-progress imaging details from queue items of type 1 to
 * OSDAgentUtil.processInProgressDetails, and ignores other type codes.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.MemoryOnlyDCQueueDataProcessor;
import com.me.osd.server.util.OSDAgentUtil;

import java.util.Hashtable;
import java.util.logging.Logger;

public class OSDImageProgressProcessor extends MemoryOnlyDCQueueDataProcessor{

	private Logger osdLogger = Logger.getLogger("OSDLogger");
	
	@Override
	public void processData(DCQueueData qData) {
    	switch(qData.queueDataType){
        case 1:
        	// The raw cast expects queueData to be a Hashtable. Any other payload throws
        	// ClassCastException, and with no try block here that exception leaves processData.
        	Hashtable<String,Object> inProgressHash = (Hashtable)qData.queueData;
        	OSDAgentUtil.getInstance().processInProgressDetails(inProgressHash);
			break;
    	}
	}

}
