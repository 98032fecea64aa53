// Stand-in for the host framework's file service: file operations on the server's disk.
package com.me.devicemanagement.framework.server.factory;

public interface FileAccessAPI {
    boolean copyFile(String sourcePath, String destinationPath);
    Boolean deleteDirectory(String directoryPath);
    void deleteFile(String filePath);
    boolean isFileExists(String filePath);
}
