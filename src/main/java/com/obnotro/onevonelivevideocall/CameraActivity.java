/*
 * Records a video for MainActivity without any UI of its own. A caller starts it through
 * Companion.startForResult, and it immediately hands off to the device's video capture app. When
 * the capture app answers, it copies the returned content into the app's cache. It then always
 * finishes, with either the cached file's path or a cancelled result.
 */
package com.obnotro.onevonelivevideocall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/** Records a video through the device's camera app and answers a copy of it in "filePath". */
public class CameraActivity extends Activity {
    public static final Companion Companion = new Companion();
    /**
     * This is the only request the activity ever makes, which is why onActivityResult does not
     * check the request code.
     */
    private static final int REQUEST_CODE_CAPTURE = 1;

    public static final class Companion {
        public void startForResult(Activity activity, int requestCode) {
            activity.startActivityForResult(new Intent(activity, CameraActivity.class), requestCode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The capture app is asked for only on a fresh start. After a recreation, the earlier
        // request is still pending, and launching it again would open a second camera.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), REQUEST_CODE_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled is set first. A user cancel, a missing Uri or a failed copy all leave it in
        // place, so only a finished copy turns the result into RESULT_OK.
        setResult(RESULT_CANCELED);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // A millisecond timestamp is part of the name, so successive recordings don't
            // overwrite each other's cache files.
            File file = new File(getCacheDir(), "record_" + System.currentTimeMillis() + ".mp4");
            try (InputStream input = getContentResolver().openInputStream(data.getData());
                 OutputStream output = new FileOutputStream(file)) {
                MainActivity.copy(input, output);
                setResult(RESULT_OK, new Intent().putExtra("filePath", file.getAbsolutePath()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The activity finishes in every case, so the caller's onActivityResult always receives
        // whichever result was set above.
        finish();
    }
}
