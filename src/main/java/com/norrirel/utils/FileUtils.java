/*
 * Small file helpers: a recursive delete, getting a name from a path, and a rename, each returning
 * the platform's boolean result.
 */
package com.norrirel.utils;

import java.io.File;

public class FileUtils {
    /** Deletes a file, or a folder with all it holds. */
    public static boolean deleteFile(File file) {
        // listFiles is null for a plain file, which ends the recursion. The children's results are
        // ignored, so the value returned says only whether the top entry was removed.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static boolean deleteFile(String path) {
        return deleteFile(new File(path));
    }

    public static String getFileName(String path) {
        return new File(path).getName();
    }

    public static boolean renameFile(String from, String to) {
        return new File(from).renameTo(new File(to));
    }
}
