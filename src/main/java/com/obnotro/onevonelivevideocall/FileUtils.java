/*
 * Empties a folder recursively. Subfolders are emptied depth-first, because File.delete only
 * removes a folder once it is empty.
 */
package com.obnotro.onevonelivevideocall;

import java.io.File;
import java.io.IOException;

public class FileUtils {

    /** Deletes everything inside the folder and keeps the folder. */
    public static void cleanDirectory(File directory) throws IOException {
        File[] files = directory.listFiles();
        // listFiles answers null when the path is not a readable folder, so nothing is deleted in
        // that case.
        if (files == null) {
            throw new IOException("not a folder: " + directory);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                cleanDirectory(file);
            }
            // The first delete that fails aborts the whole clean and leaves the remaining files in
            // place.
            if (!file.delete()) {
                throw new IOException("can't delete " + file);
            }
        }
    }
}
