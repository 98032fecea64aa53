// Stand-in for the host framework's queue handler: addToQueue hands each entry, in order, to the
// processor that the module's queue definitions (classpath osd-queues.properties: queue name =
// processor class) name for that queue, on one worker thread per queue.
package com.me.devicemanagement.framework.server.queue;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DCQueueHandler {
    private static final String DEFINITIONS = "osd-queues.properties";
    private static Logger logger = Logger.getLogger("DCQueueHandler");
    private static Properties definitions = null;
    private static final Map<String, ExecutorService> WORKERS = new ConcurrentHashMap<>();
    private static final Map<String, DCQueueDataProcessor> PROCESSORS = new ConcurrentHashMap<>();

    /**
     * Queues the entry for the named queue. A non-null text is the entry's payload (the framework
     * reads it back as queueData). Throws when no processor is defined for the queue.
     */
    public static void addToQueue(String queueName, DCQueueData qData, String text) throws Exception {
        if (text != null) {
            qData.queueData = text;
        }
        DCQueueDataProcessor processor = getProcessor(queueName);
        ExecutorService worker = WORKERS.computeIfAbsent(queueName, name -> Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "queue-" + name);
            t.setDaemon(true);
            return t;
        }));
        worker.execute(() -> {
            try {
                processor.processData(qData);
            } catch (Throwable e) {
                logger.log(Level.WARNING, "Queue " + queueName + ": processing of " + qData.fileName + " failed", e);
            }
        });
    }

    private static synchronized DCQueueDataProcessor getProcessor(String queueName) throws Exception {
        DCQueueDataProcessor processor = PROCESSORS.get(queueName);
        if (processor == null) {
            String className = getDefinitions().getProperty(queueName);
            if (className == null) {
                throw new IllegalArgumentException("No processor defined for queue " + queueName + " in " + DEFINITIONS);
            }
            processor = (DCQueueDataProcessor) Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            PROCESSORS.put(queueName, processor);
        }
        return processor;
    }

    private static Properties getDefinitions() throws Exception {
        if (definitions == null) {
            Properties props = new Properties();
            try (InputStream in = DCQueueHandler.class.getClassLoader().getResourceAsStream(DEFINITIONS)) {
                if (in != null) {
                    props.load(in);
                }
            }
            definitions = props;
        }
        return definitions;
    }
}
