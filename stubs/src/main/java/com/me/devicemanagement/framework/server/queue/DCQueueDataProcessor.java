// Stand-in for the host framework's queue processor: DCQueueHandler calls processData for each entry of its queue.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueDataProcessor {
    public DCQueueDataProcessor() {
    }

    public void processData(DCQueueData qData) {
    }
}
