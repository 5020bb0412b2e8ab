// Stand-in for the video trimmer library (package com.gowtham.library.utils), which no registry serves.
package com.gowtham.library.utils;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

public class TrimVideo {
    static final String VIDEO_URI = "trim_video_uri";
    static final String HIDE_SEEK_BAR = "trim_hide_seek_bar";
    static final String TRIM_TYPE = "trim_type";
    static final String MIN_TO_MAX = "trim_min_to_max";
    public static final String COMPRESS_OPTION = "trim_compress_option";
    static final String TRIMMED_VIDEO_PATH = "trimmed_video_path";

    public static ActivityBuilder activity(String uri) {
        return new ActivityBuilder(uri);
    }

    public static String getTrimmedVideoPath(Intent intent) {
        return intent.getStringExtra(TRIMMED_VIDEO_PATH);
    }

    public static class ActivityBuilder {
        private final Intent options = new Intent();

        ActivityBuilder(String uri) {
            options.putExtra(VIDEO_URI, uri);
        }

        /**
         * Options are only stored here, and the TrimmerActivity stub reads nothing but the video
         * URI, so seek bar, trim type, duration limits and compression have no effect, unlike the
         * library, which applies them.
         */
        public ActivityBuilder setHideSeekBar(boolean hide) {
            options.putExtra(HIDE_SEEK_BAR, hide);
            return this;
        }

        public ActivityBuilder setTrimType(TrimType trimType) {
            options.putExtra(TRIM_TYPE, trimType);
            return this;
        }

        public ActivityBuilder setMinToMax(long min, long max) {
            options.putExtra(MIN_TO_MAX, new long[]{min, max});
            return this;
        }

        public ActivityBuilder setCompressOption(CompressOption compressOption) {
            options.putExtra(COMPRESS_OPTION, compressOption);
            return this;
        }

        public void start(Activity activity, ActivityResultLauncher<Intent> launcher) {
            launcher.launch(new Intent(options).setClass(activity, TrimmerActivity.class));
        }
    }
}
