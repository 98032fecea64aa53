// Stand-in for the host framework's memory-only queue processor (entries are not written to disk).
// In this stand-in every queue is kept in memory, so it is a plain DCQueueDataProcessor.
package com.me.devicemanagement.framework.server.queue;

public class MemoryOnlyDCQueueDataProcessor extends DCQueueDataProcessor {
    public MemoryOnlyDCQueueDataProcessor() {
    }
}
