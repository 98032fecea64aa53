/*
 * Hands queued agent-install progress items of type 1 to OSDAgentUtil.processAgentInstall, logging
 * the item's file name first. Items with any other type code fall through the switch and are
 * ignored.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.MemoryOnlyDCQueueDataProcessor;
import com.me.osd.server.util.OSDAgentUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDAgentInstallProgressProcessor extends MemoryOnlyDCQueueDataProcessor{
    private Logger osdLogger = Logger.getLogger("OSDLogger");
    public void processData(DCQueueData qData){
        try {
            switch(qData.queueDataType){
            case 1:
                osdLogger.log(Level.INFO, "Processing started for : "+qData.fileName);
                // The payload goes over as its toString() form, so queueData may hold any object
                // type.
                OSDAgentUtil.getInstance().processAgentInstall((String) qData.queueData.toString());
            break;
            }
        } catch (Exception e) {
            // The exception is logged and swallowed, so processData returns normally even when
            // processing fails.
            osdLogger.log(Level.WARNING, "Caught exception in OSDClientLogProcessor.processData() : ", e);
        }
    }
}
