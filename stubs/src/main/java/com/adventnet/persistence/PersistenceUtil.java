// Stand-in for the host framework's persistence utilities: sends the process's java.util.logging
// records to a log file (appended, created with its folder if missing).
package com.adventnet.persistence;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.logging.StreamHandler;

public class PersistenceUtil {

    public static void initLog(String logFilePath) throws FileNotFoundException {
        File logFile = new File(logFilePath);
        if (logFile.getParentFile() != null) {
            logFile.getParentFile().mkdirs();
        }
        StreamHandler handler = new StreamHandler(new FileOutputStream(logFile, true), new SimpleFormatter()) {
            @Override
            public synchronized void publish(LogRecord record) {
                super.publish(record);
                flush();
            }
        };
        Logger.getLogger("").addHandler(handler);
    }
}
