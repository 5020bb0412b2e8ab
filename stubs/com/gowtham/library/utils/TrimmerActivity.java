// Stand-in for the video trimmer library (package com.gowtham.library.utils), which no registry serves.
// Trimming and compressing are not rebuilt: this activity copies the chosen video whole into the
// app's external files folder "TrimmedVideo" and answers that file's path.
package com.gowtham.library.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

public class TrimmerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri videoUri = Uri.parse(getIntent().getStringExtra(TrimVideo.VIDEO_URI));
        File output = new File(getExternalFilesDir("TrimmedVideo"), "trimmed_" + System.currentTimeMillis() + ".mp4");
        try (InputStream input = getContentResolver().openInputStream(videoUri)) {
            Files.copy(input, output.toPath());
            setResult(RESULT_OK, new Intent().putExtra(TrimVideo.TRIMMED_VIDEO_PATH, output.getAbsolutePath()));
        } catch (Exception e) {
            LogMessage.v("trim failed " + e);
            setResult(RESULT_CANCELED);
        }
        // Finishes inside onCreate, so no screen is ever shown, unlike the library's activity,
        // where the user picks the cut.
        finish();
    }
}
