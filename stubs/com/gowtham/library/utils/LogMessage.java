// Stand-in for the video trimmer library (package com.gowtham.library.utils), which no registry serves.
package com.gowtham.library.utils;

import android.util.Log;

public class LogMessage {
    private static final String TAG = "VideoTrimmer";

    public static void v(String msg) {
        Log.v(TAG, msg);
    }
}
