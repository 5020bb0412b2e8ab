/*
 * Runs the app's start as a device would and prints each step. It shows the splash's visibility,
 * the URL the WebView loads, the page the WebViewClient serves for that URL and what showMainPage
 * returns. It then prints the splash again after the main looper has run the queued work.
 */
package com.obnotro.onevonelivevideocall;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebResourceResponse;

import org.junit.Test;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): starts App and MainActivity,
 * plays the page's load through the bridge and prints what the screen shows.
 * Its name keeps it out of the test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        launch();
        View splash = activity.findViewById(R.id.bg_img);
        System.out.println("splash: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("WebView loads: " + url);
        // The page is fetched through the client's request interception, the same path a WebView
        // takes for localhost URLs.
        WebResourceResponse page = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, request(url));
        byte[] html = page.getData().readAllBytes();
        System.out.println("served: " + page.getMimeType() + ", " + html.length + " bytes from files/web/index.html");
        System.out.println("page load: nativeBridge.call(\"showMainPage\") -> " + call("showMainPage", "null"));
        // Hiding the splash is queued on the main thread, so the second printout reflects it only
        // after idling.
        shadowOf(getMainLooper()).idle();
        System.out.println("splash: " + (splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
