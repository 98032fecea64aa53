// Stand-in for the host framework's scheduler service: one-off runs of a scheduler task class.
package com.me.devicemanagement.framework.server.factory;

import java.util.HashMap;
import java.util.Properties;

public interface SchedulerAPI {
    void executeAsynchronously(String className, HashMap<String, Object> taskInfo, Properties taskProps);
}
