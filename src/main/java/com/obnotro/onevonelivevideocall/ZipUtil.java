/*
 * Extracts a zip packaged in the app's assets into a folder, one entry at a time. Each file's
 * bytes are streamed straight from the ZipInputStream through MainActivity.copy.
 */
package com.obnotro.onevonelivevideocall;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipUtil {

    /** Unpacks the asset zip into outputDir; files already there are written again when reWrite. */
    public static void unzipFromAssets(Context context, String assetName, String outputDir, boolean reWrite) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(context.getAssets().open(assetName))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                // Entry names are joined to outputDir as they stand. For example, an entry
                // web/index.html lands in outputDir/web/index.html.
                File file = new File(outputDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else if (reWrite || !file.exists()) {
                    // Parent folders are made here as well, because a zip may list a file without
                    // a separate entry for its folder.
                    file.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(file)) {
                        // This relies on copy reading only to the end of the current entry and
                        // leaving the zip stream open, because getNextEntry continues reading from
                        // that stream.
                        MainActivity.copy(zip, output);
                    }
                }
            }
        }
    }
}
