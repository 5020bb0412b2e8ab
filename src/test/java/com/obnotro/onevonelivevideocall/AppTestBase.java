/*
 * Shared Robolectric harness. launch builds MainActivity through its whole lifecycle, answers the
 * notification permission prompt it raises, and drops the intents started during startup. call
 * plays the page's synchronous bridge call, and lastScript reads what the activity evaluated back
 * into the WebView. resetStatics clears MainActivity's static fields and Firebase instances, so
 * that one test's state does not carry into the next.
 */
package com.obnotro.onevonelivevideocall;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebResourceRequest;

import com.google.firebase.FirebaseApp;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.Map;

import wendu.dsbridge.DWebView;

/** Starts App and MainActivity as Android does, and plays the page's side of the bridge. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * controller, activity and webView are only set by launch, so every test must call launch
     * before touching them.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected DWebView webView;

    protected void launch(Intent intent) {
        // setup drives the activity through create, start and resume and makes it visible, so its
        // views are laid out by the time the test runs.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        answerPermissions(PackageManager.PERMISSION_GRANTED); // the notification permission asked at start
        // Only what the test itself triggers afterwards is returned by getNextStartedActivity.
        shadowOf(activity).clearNextStartedActivities();
    }

    protected void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    /** Answers the last permission request as Android does once the user has answered it. */
    protected void answerPermissions(int... results) {
        // Precondition: a permission request must have been made. The results must follow the
        // order of request.requestedPermissions, one entry per permission.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The answer is dispatched under the framework's permission-request key with the original
        // request code, so the activity's permission handling receives it as it would on a device.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:",
                request.requestCode, Activity.RESULT_OK, answer);
    }

    /**
     * What the page's callNative does: the answer of a synchronous method, as JSON text.
     * lastScript() then shows only what reached the page since this call.
     */
    protected String call(String method, String argumentJson) throws Exception {
        // Evaluating an empty script makes it the last evaluated JavaScript. A later lastScript
        // therefore returns an empty string unless this call sent something to the page.
        webView.evaluateJavascript("", null);
        DWebView.Bridge bridge = (DWebView.Bridge) shadowOf(webView).getJavascriptInterface(DWebView.BRIDGE_NAME);
        // The argument is wrapped as the data field. Callback id 7 is what the asynchronous
        // answers echo back as window.bridgeReturn(7,...).
        return bridge.call(method, "{\"data\":" + argumentJson + ",\"callbackId\":7}");
    }

    /** The last script that reached the page, once the main looper has run. */
    protected String lastScript() {
        // Work the activity posted to the main thread runs only when the looper is idled, so
        // idling comes before the read.
        shadowOf(getMainLooper()).idle();
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    /** A request as the WebView hands it to its WebViewClient. */
    protected static WebResourceRequest request(String url) {
        // Only the URL matters to the code under test. The other methods answer as for a plain
        // main-frame GET with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @After
    public void resetStatics() {
        // These statics outlive the activity, so a foreground flag or a pending push message would
        // otherwise leak into the next test.
        MainActivity.isFront = false;
        MainActivity.pushMsg = "";
        FirebaseApp.clearInstancesForTest();
    }
}
