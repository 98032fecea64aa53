// Stand-in for the host framework's file service, acting on the local file system.
package com.me.devicemanagement.framework.server.factory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.apache.commons.io.FileUtils;

class LocalFileAccess implements FileAccessAPI {
    private static Logger logger = Logger.getLogger(LocalFileAccess.class.getName());

    /** Creates the destination's folder when missing and replaces an existing destination file. */
    public boolean copyFile(String sourcePath, String destinationPath) {
        try {
            File destination = new File(destinationPath);
            if (destination.getParentFile() != null) {
                destination.getParentFile().mkdirs();
            }
            Files.copy(new File(sourcePath).toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot copy " + sourcePath + " to " + destinationPath, e);
            return false;
        }
    }

    /** True when the folder is gone afterwards (also when it did not exist). */
    public Boolean deleteDirectory(String directoryPath) {
        File directory = new File(directoryPath);
        try {
            FileUtils.deleteDirectory(directory);
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot delete the folder " + directoryPath, e);
        }
        return !directory.exists();
    }

    public void deleteFile(String filePath) {
        try {
            Files.deleteIfExists(new File(filePath).toPath());
        } catch (Exception e) {
            logger.log(Level.WARNING, "Cannot delete the file " + filePath, e);
        }
    }

    public boolean isFileExists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }
}
