/*
 * Checks the synchronous bridge methods the page calls for device facts, links and constants. Each
 * return is JSON text, so strings arrive quoted. Methods that open something are checked through
 * the next intent the activity started.
 */
package com.obnotro.onevonelivevideocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.LocaleList;
import android.provider.Settings;

import org.junit.Test;

import java.util.Locale;

public class JsApiTest extends AppTestBase {

    @Test
    public void deviceFactsReachThePage() throws Exception {
        launch();
        // The id is set after launch, which shows it is read when the call is made rather than
        // cached at startup.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // With French listed first, getLanguage lists each locale's language in that order, and
        // getRegion takes the country of the first locale.
        LocaleList.setDefault(new LocaleList(Locale.FRANCE, Locale.US));
        assertEquals("\"a1b2c3d4\"", call("getUuid", "null"));
        assertEquals("[\"fr\",\"en\"]", call("getLanguage", "null"));
        assertEquals("\"FR\"", call("getRegion", "null"));
    }

    @Test
    public void linksStartTheirViewOrSendIntents() throws Exception {
        launch();
        call("showTerms", "null");
        assertStarted(Intent.ACTION_VIEW, "http://www.app-site.example/terms.html");
        call("showPrivacy", "null");
        assertStarted(Intent.ACTION_VIEW, "http://www.app-site.example/privacy.html");
        call("openFeedback", "null");
        assertStarted(Intent.ACTION_SENDTO, "mailto:support@app-site.example");
        call("openExternUrl", "{\"url\":\"https://example.org/help\"}");
        assertStarted(Intent.ACTION_VIEW, "https://example.org/help");
        // An argument without a url starts nothing.
        call("openExternUrl", "{}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rateUsOpensTheStoreAppElseTheWebStore() throws Exception {
        launch();
        // With activity checks off, which is Robolectric's default, starting the market intent
        // succeeds, so it is the first choice.
        call("openRateUs", "null");
        assertStarted(Intent.ACTION_VIEW, "market://details?id=com.obnotro.onevonelivevideocall");

        String webStore = "https://play.google.com/store/apps/details?id=com.obnotro.onevonelivevideocall";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "org.example.browser";
        browser.activityInfo.name = "org.example.browser.Browser";
        // Only the web store URL resolves to an activity. Once checkActivities is on, starting an
        // unresolved intent throws, so the market intent fails and the method falls back to the
        // web store.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(webStore)), browser);
        shadowOf(activity.getApplication()).checkActivities(true);
        call("openRateUs", "null");
        assertStarted(Intent.ACTION_VIEW, webStore);
    }

    @Test
    public void constantsAndTheStoredTokenReachThePage() throws Exception {
        launch();
        // Nothing has stored a token in this test, so getDeviceToken answers an empty string.
        assertEquals("\"\"", call("getDeviceToken", "null"));
        assertEquals("\"2\"", call("getChannelId", "null"));
        // getChannelld is checked as a method name of its own, and it answers the same value as
        // getChannelId.
        assertEquals("\"2\"", call("getChannelld", "null"));
        assertEquals("\"2.5\"", call("getClientVersion", "null"));
        assertEquals("\"Android\"", call("getPlatform", "null"));
    }

    /**
     * Each call consumes the next started intent, so successive asserts check intents in the order
     * they were started. If no intent was started, started is null and the call fails.
     */
    private void assertStarted(String action, String uri) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, started.getAction());
        assertEquals(uri, started.getDataString());
    }
}
