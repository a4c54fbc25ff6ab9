// Stand-in for the host SDK's file helpers, which no registry serves.
package com.bytedance.ttgame.tob.common.host.framework.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtils {
    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    /** Copies a file into a folder under its own name; gives the copy, or null when it fails. */
    public static File copyFileToDestDir(String source, String destDir) {
        File from = new File(source);
        File to = new File(destDir, from.getName());
        try {
            to.getParentFile().mkdirs();
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return to;
        } catch (IOException e) {
            return null;
        }
    }
}
