// Stand-in for the host framework's scheduled-task interface: the scheduler calls executeTask on
// each class that the module's schedule definitions (osd-schedules.properties) name.
package com.me.devicemanagement.framework.server.scheduler;

import java.util.Properties;

public interface SchedulerExecutionInterface {
    void executeTask(Properties taskProps);
}
