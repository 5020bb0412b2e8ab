/*
 * Checks what launch sets up: the Application registered with MyUtils, a visible splash, the page
 * unzipped into files/web and loaded from localhost, the notification permission asked, and the
 * channel created. It also checks that localhost requests are served only from files/web, and that
 * showMainPage hides the splash.
 */
package com.obnotro.onevonelivevideocall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;

public class StartTest extends AppTestBase {

    @Test
    public void startShowsSplashUnzipsPageAndLoadsIt() {
        launch();
        assertSame(RuntimeEnvironment.getApplication(), MyUtils.getInstance().application);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bg_img).getVisibility());
        assertTrue(new File(activity.getFilesDir(), "web/index.html").isFile());
        // The page is loaded from localhost, and the WebViewClient answers that URL from the
        // unzipped files.
        assertEquals("http://localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        assertTrue(manager.getNotificationChannel(activity.getString(R.string.default_notification_channel_id)) != null);
    }

    @Test
    public void localhostIsServedFromFilesWebOnly() throws Exception {
        launch();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        WebResourceResponse page = client.shouldInterceptRequest(webView, request("http://localhost/index.html"));
        assertEquals("text/html", page.getMimeType());
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("showMainPage"));
        // A path that climbs out of files/web with .. is not served. The null answer leaves the
        // request to the WebView itself.
        assertNull(client.shouldInterceptRequest(webView, request("http://localhost/../shared_prefs/sp.xml")));
    }

    @Test
    public void showMainPageFromThePageHidesTheSplash() throws Exception {
        launch();
        // showMainPage returns nothing, which the bridge sends back as the JSON text null.
        assertEquals("null", call("showMainPage", "null"));
        shadowOf(getMainLooper()).idle();
        // The splash is hidden only after the main looper runs, because the bridge call queues
        // that work.
        assertEquals(View.GONE, activity.findViewById(R.id.bg_img).getVisibility());
    }
}
