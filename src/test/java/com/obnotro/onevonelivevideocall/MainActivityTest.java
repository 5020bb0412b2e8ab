/*
 * Drives MainActivity's WebView integration without a real page: the back key, the
 * WebChromeClient's file chooser and its bridging of camera and microphone permissions, and how
 * the layout reacts to keyboard insets. Clients are taken from the WebView's shadow and called
 * directly with hand-made requests. Android's answers are fed back through the shadow activity.
 */
package com.obnotro.onevonelivevideocall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestBase {

    /**
     * Sends a full press, key-down then key-up, as a device would deliver it.
     */
    private void pressBack() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backGoesBackInHistoryElseExitsOnSecondPressWithinTwoSeconds() throws Exception {
        launch();
        // While there is history, back navigates the WebView and shows no toast.
        shadowOf(webView).setCanGoBack(true);
        pressBack();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());

        shadowOf(webView).setCanGoBack(false);
        pressBack();
        assertEquals("press again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting past two seconds makes the next press count as a first press again, so it does
        // not finish the activity.
        Thread.sleep(2100);
        pressBack();
        assertFalse(activity.isFinishing());
        // The next press comes 10 ms after the previous one, well inside the two-second window, so
        // it exits.
        Thread.sleep(10);
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputGetsThePickedFileOrNothingOnCancel() {
        launch();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        // This is the intent the params create, and the client must start exactly this intent for
        // a result.
        Intent chooser = new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return chooser; }
        };
        List<Uri[]> received = new ArrayList<>();
        Uri picked = Uri.parse("content://media/external/file/7");

        // Returning true tells the WebView that the client took over the chooser and will call
        // back.
        assertTrue(client.onShowFileChooser(webView, received::add, params));
        assertEquals(chooser, shadowOf(activity).peekNextStartedActivityForResult().intent);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // A second chooser is answered with a cancel. The client must still call back, with an
        // empty array, or received.get(1) fails.
        client.onShowFileChooser(webView, received::add, params);
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);

        assertArrayEquals(new Uri[]{picked}, received.get(0));
        assertArrayEquals(new Uri[0], received.get(1));
    }

    @Test
    public void cameraAndMicrophoneRequestIsGrantedOnlyWhenAndroidGrantsAll() {
        launch();
        WebChromeClient client = shadowOf(webView).getWebChromeClient();
        String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE};
        List<String> answers = new ArrayList<>();
        PermissionRequest request = new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("http://localhost/"); }
            public String[] getResources() { return resources; }
            public void grant(String[] granted) { answers.add("grant " + Arrays.toString(granted)); }
            public void deny() { answers.add("deny"); }
        };

        client.onPermissionRequest(request);
        // The Android permissions asked for must include camera, record-audio and
        // modify-audio-settings. Extra permissions are allowed.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).containsAll(Arrays.asList(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS)));
        // A fresh int array is all zeros, which equals PERMISSION_GRANTED, so this answer grants
        // every permission asked.
        answerPermissions(new int[asked.length]);

        client.onPermissionRequest(request);
        int[] oneDenied = new int[asked.length];
        // A single denial among the answers is enough for the page's request to be denied outright
        // rather than partly granted.
        oneDenied[0] = PackageManager.PERMISSION_DENIED;
        answerPermissions(oneDenied);

        // The first request is granted exactly the resources it asked for. The second is only
        // denied.
        assertEquals(Arrays.asList("grant " + Arrays.toString(resources), "deny"), answers);
    }

    @Test
    public void keyboardResizesTheWebViewAboveIt() {
        launch();
        // The test needs the root laid out taller than the 200-pixel keyboard inset.
        int rootHeight = activity.findViewById(android.R.id.content).getHeight();
        assertTrue(rootHeight > 200);
        ViewCompat.dispatchApplyWindowInsets(webView, insets(true));
        FrameLayout.LayoutParams shown = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // With the keyboard up, the WebView gets a fixed height of the root minus the keyboard, so
        // a 1000-pixel root gives 800. This keeps the page above the keyboard.
        assertEquals(rootHeight - 200, shown.height);
        // The 48-pixel system bar inset becomes the bottom margin in both keyboard states.
        assertEquals(48, shown.bottomMargin);

        ViewCompat.dispatchApplyWindowInsets(webView, insets(false));
        FrameLayout.LayoutParams hidden = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // When the keyboard hides, the height goes back to filling the parent.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, hidden.height);
        assertEquals(48, hidden.bottomMargin);
    }

    /**
     * Builds insets with a 48-pixel bottom system bar. The keyboard inset is 200 pixels and
     * visible when imeVisible is true, and zero and hidden otherwise.
     */
    private static WindowInsetsCompat insets(boolean imeVisible) {
        return new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 0, 0, 48))
                .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, imeVisible ? 200 : 0))
                .setVisible(WindowInsetsCompat.Type.ime(), imeVisible)
                .build();
    }
}
