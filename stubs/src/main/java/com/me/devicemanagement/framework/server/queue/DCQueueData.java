// Stand-in for the host framework's queue entry: the data a producer hands to DCQueueHandler.addToQueue.
package com.me.devicemanagement.framework.server.queue;

public class DCQueueData {
    public Object queueData = null;
    public int queueDataType = 0;
    public String fileName = null;
    public Long customerID = null;
    public long postTime = 0;
    public Boolean priority = null;

    public DCQueueData() {
    }
}
