/*
 * Follows selectVideo through its two sources. Type 1 asks for two permissions and then records
 * through CameraActivity. Any other type, including none, picks a video and runs it through the
 * trimmer with a compression size. Each started activity is built and run by hand, and its result
 * is handed back to MainActivity. The page finally receives code 1 with the file's bytes in
 * Base64, or a code for a denial or a cancel.
 */
package com.obnotro.onevonelivevideocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import com.gowtham.library.utils.CompressOption;
import com.gowtham.library.utils.TrimVideo;
import com.gowtham.library.utils.TrimmerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;

public class SelectVideoTest extends AppTestBase {
    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;
    /**
     * These bytes are served as the recorded or picked file, and the page must receive exactly
     * them, Base64-encoded.
     */
    private final byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 7, 9};

    private String pageGetsVideo() {
        // The bytes are encoded without line breaks because the answer carries them inside a JSON
        // string.
        return "window.bridgeReturn(7,{\"code\":1,\"fileData\":\"" + Base64.encodeToString(video, Base64.NO_WRAP) + "\"})";
    }

    /** Starts the activity that an activity asked for, as Android does. */
    private static Activity runStarted(Class<? extends Activity> type, IntentForResult started) {
        // Checks that the intent targets the expected class before building that activity from it.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /** Hands the finished activity's result back to MainActivity. */
    private void handBack(IntentForResult started, Activity finished) {
        // The started activity must have finished. The result code and intent it set are passed on
        // to MainActivity unchanged.
        assertTrue(finished.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** selectVideo({type:1}) with both permissions granted, the camera app answering resultCode. */
    private void recordWithCamera(int resultCode, Intent cameraAnswer) throws Exception {
        call("selectVideo", "{\"type\":1}");
        // The two permissions answer differently when denied: a denied first permission answers -1
        // and a denied second one answers -2.
        answerPermissions(GRANTED, GRANTED);
        IntentForResult toCamera = shadowOf(activity).getNextStartedActivityForResult();
        Activity camera = runStarted(CameraActivity.class, toCamera);
        IntentForResult capture = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.intent.getAction());
        // The camera app's answer goes to CameraActivity, which copies the video and finishes.
        shadowOf(camera).receiveResult(capture.intent, resultCode, cameraAnswer);
        handBack(toCamera, camera);
    }

    @Test
    public void recordedVideoReachesThePage() throws Exception {
        launch();
        Uri recorded = Uri.parse("content://media/external/video/media/1");
        // CameraActivity opens this Uri through the content resolver, so the bytes are registered
        // under it.
        shadowOf(activity.getContentResolver()).registerInputStream(recorded, new ByteArrayInputStream(video));
        recordWithCamera(Activity.RESULT_OK, new Intent().setData(recorded));
        assertEquals(pageGetsVideo(), lastScript());
    }

    @Test
    public void deniedPermissionOrCancelledRecordingAnswersItsCode() throws Exception {
        launch();
        call("selectVideo", "{\"type\":1}");
        answerPermissions(DENIED, GRANTED);
        assertEquals("window.bridgeReturn(7,{\"code\":-1})", lastScript());
        call("selectVideo", "{\"type\":1}");
        answerPermissions(GRANTED, DENIED);
        assertEquals("window.bridgeReturn(7,{\"code\":-2})", lastScript());
        // A recording cancelled in the camera app answers code 0.
        recordWithCamera(Activity.RESULT_CANCELED, null);
        assertEquals("window.bridgeReturn(7,{\"code\":0})", lastScript());
    }

    @Test
    public void pickedVideoIsTrimmedAndReachesThePage() throws Exception {
        launch();
        call("selectVideo", "{\"type\":2}");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("video/*", pick.intent.getType());
        Uri picked = Uri.parse("content://media/picker/0/video/9");
        // Metadata is registered for the picked Uri, and MainActivity reads it to size the
        // compression.
        DataSource source = DataSource.toDataSource(activity, picked);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1920");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1080");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(video));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));

        IntentForResult toTrimmer = shadowOf(activity).getNextStartedActivityForResult();
        // Rotation 90 swaps 1920x1080 to 1080x1920. Scaling that to 720 wide gives 720x1280, since
        // 1920 × 720 / 1080 = 1280.
        CompressOption compress = (CompressOption) toTrimmer.intent.getSerializableExtra(TrimVideo.COMPRESS_OPTION);
        assertEquals(720, compress.width); // portrait: 1920x1080 turned by 90 degrees, at most 720 wide
        assertEquals(1280, compress.height);
        Activity trimmer = runStarted(TrimmerActivity.class, toTrimmer);
        // The trimmer's result names a file in the app's external TrimmedVideo folder.
        File trimmed = new File(TrimVideo.getTrimmedVideoPath(shadowOf(trimmer).getResultIntent()));
        assertEquals(activity.getExternalFilesDir("TrimmedVideo"), trimmed.getParentFile());
        handBack(toTrimmer, trimmer);
        assertEquals(pageGetsVideo(), lastScript());
    }

    @Test
    public void cancelledPickAnswersCodeZero() throws Exception {
        launch();
        // An empty argument takes the pick path, like type 2, and a cancelled pick answers code 0.
        call("selectVideo", "{}");
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals("window.bridgeReturn(7,{\"code\":0})", lastScript());
    }
}
