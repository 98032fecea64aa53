// Stand-in for the host framework's start-up helpers: reads a properties file.
package com.me.devicemanagement.onpremise.start;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class StartupUtil {
    private static Logger logger = Logger.getLogger(StartupUtil.class.getName());

    /** The file's properties; empty when the file does not exist or cannot be read. */
    public static Properties getProperties(String filePath) {
        Properties props = new Properties();
        File file = new File(filePath);
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (Exception e) {
                logger.log(Level.WARNING, "Cannot read " + filePath, e);
            }
        }
        return props;
    }
}
