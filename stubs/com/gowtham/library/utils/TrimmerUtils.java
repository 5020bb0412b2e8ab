// Stand-in for the video trimmer library (package com.gowtham.library.utils), which no registry serves.
package com.gowtham.library.utils;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

public class TrimmerUtils {
    public static String clearNull(String value) {
        return value == null ? "" : value.trim();
    }

    /** The video's rotation in degrees from its metadata, 0 when it has none. */
    public static int getVideoRotation(Context context, Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            String rotation = clearNull(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            return rotation.isEmpty() ? 0 : Integer.parseInt(rotation);
        } catch (Exception e) {
            LogMessage.v("getVideoRotation " + e);
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
