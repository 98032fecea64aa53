// Stand-in for the host framework's scheduler service: runs the named SchedulerExecutionInterface
// class once, on a worker thread of the pool that the task info names ("poolName", else the
// default pool), at the task info's "schedulerTime" (epoch milliseconds; now when absent or past).
package com.me.devicemanagement.framework.server.factory;

import com.me.devicemanagement.framework.server.scheduler.SchedulerExecutionInterface;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

class OneTimeScheduler implements SchedulerAPI {
    private static Logger logger = Logger.getLogger(OneTimeScheduler.class.getName());

    private static final String DEFAULT_POOL = "default";

    private final Map<String, ScheduledExecutorService> pools = new ConcurrentHashMap<>();

    private ScheduledExecutorService pool(String poolName) {
        return pools.computeIfAbsent(poolName, name -> Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "scheduler-" + name);
            thread.setDaemon(true);
            return thread;
        }));
    }

    public void executeAsynchronously(String className, HashMap<String, Object> taskInfo, Properties taskProps) {
        Object poolName = taskInfo == null ? null : taskInfo.get("poolName");
        Object schedulerTime = taskInfo == null ? null : taskInfo.get("schedulerTime");
        long delay = schedulerTime == null ? 0L : Math.max(0L, Long.parseLong(schedulerTime.toString()) - System.currentTimeMillis());
        Properties props = taskProps == null ? new Properties() : taskProps;
        ClassLoader callerLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader loader = callerLoader != null ? callerLoader : OneTimeScheduler.class.getClassLoader();
        pool(poolName == null ? DEFAULT_POOL : poolName.toString()).schedule(() -> {
            try {
                Class<?> taskClass = Class.forName(className, true, loader);
                SchedulerExecutionInterface task = (SchedulerExecutionInterface) taskClass.getDeclaredConstructor().newInstance();
                task.executeTask(props);
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Scheduled task " + className + " failed", e);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }
}
