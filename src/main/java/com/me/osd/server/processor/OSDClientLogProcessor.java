/*
 * Routes queued client log items of type 1 to OSDLogUtil.processLogFileData, passing the whole
 * queue item rather than only its payload. Other type codes are ignored, and any exception is
 * logged at WARNING level and swallowed.
 */
package com.me.osd.server.processor;

import com.me.devicemanagement.framework.server.queue.DCQueueData;
import com.me.devicemanagement.framework.server.queue.DCQueueDataProcessor;
import com.me.osd.server.util.OSDLogUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Extends DCQueueDataProcessor, unlike the memory-only base used by the progress processors.
 */
public class OSDClientLogProcessor extends DCQueueDataProcessor{
    private Logger osdLogger = Logger.getLogger("OSDClientLogger");
    public void processData(DCQueueData qData){
        try {
            switch(qData.queueDataType){
            case 1:
                osdLogger.log(Level.INFO, "Processing started for : "+qData.fileName);
                OSDLogUtil.getInstance().processLogFileData(qData);
            break;
            }
        } catch (Exception e) {
            osdLogger.log(Level.WARNING, "Caught exception in OSDClientLogProcessor.processData() : ", e);
        }
    }
}
