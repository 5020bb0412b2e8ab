/*
 * Exposes device data, page navigation and in-app purchase actions to JavaScript running in the
 * web view through the dsbridge bridge. Every @JavascriptInterface method takes the caller's
 * argument as obj. Synchronous methods return their value directly. Asynchronous ones take a
 * CompletionHandler and pass its complete method to MainActivity as the callback. Calls that touch
 * the activity's state or start screens are posted with runOnUiThread, because bridge methods are
 * invoked on a background thread.
 */
package com.obnotro.onevonelivevideocall;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.Logs;

public class JsApi {
    private static final String TAG = "JsApi";
    /**
     * Static, so the cached value is shared by every JsApi instance; if the Settings lookup
     * returns empty, the next getUuid call retries it.
     */
    private static String androidId = "";
    private final MainActivity mainActivity;

    public JsApi(MainActivity activity) {
        this.mainActivity = activity;
    }

    @JavascriptInterface
    public String getUuid(Object obj) {
        if (TextUtils.isEmpty(androidId)) {
            // Requires MyUtils.init to have stored the application before the first call, since
            // its content resolver is used here.
            androidId = Settings.Secure.getString(MyUtils.getInstance().application.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return androidId;
    }

    @JavascriptInterface
    public JSONArray getLanguage(Object obj) {
        // Walks the user's preferred locales in priority order and keeps only the language code,
        // so en-US followed by en-GB yields ["en","en"]; duplicates are not removed.
        LocaleListCompat localeList = LocaleListCompat.getDefault();
        JSONArray langList = new JSONArray();
        for (int i = 0; i < localeList.size(); i++) {
            Locale locale = localeList.get(i);
            String lang = locale.getLanguage();
            String country = locale.getCountry();
            Logs.d("SupportedLocales", "Language: " + lang + ", Country: " + country);
            langList.put(lang);
        }
        return langList;
    }

    @JavascriptInterface
    public String getRegion(Object obj) {
        // Returns an empty string when the default locale has no country set.
        return Locale.getDefault().getCountry();
    }

    @JavascriptInterface
    public void showTerms(Object obj) {
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("http://www.app-site.example/terms.html"));
            intent.setAction(Intent.ACTION_VIEW);
            this.mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void showPrivacy(Object obj) {
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("http://www.app-site.example/privacy.html"));
            intent.setAction(Intent.ACTION_VIEW);
            this.mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openRateUs(Object obj) {
        try {
            // Tries the store app's market URI first; if no activity can handle it, the
            // ActivityNotFoundException branch opens the web store page instead, and any other
            // exception is only logged.
            this.mainActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + this.mainActivity.getPackageName())));
        } catch (ActivityNotFoundException unused) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + this.mainActivity.getPackageName()));
            this.mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void openFeedback(Object obj) {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:support@app-site.example"));
        if (this.mainActivity != null) {
            this.mainActivity.startActivity(emailIntent);
        }
    }

    @JavascriptInterface
    public void selectVideo(Object obj, CompletionHandler<JSONObject> completionHandler) {
        // Runs on the UI thread because it writes videoCallback on the activity and then starts a
        // capture or picker screen; the handler is stored before either is started.
        this.mainActivity.runOnUiThread(() -> {
           // Type 1 captures a new video; any other value, or a missing key (defaulting to 2),
           // picks an existing one.
           int type = ((JSONObject) obj).optInt("type", 2);
           this.mainActivity.videoCallback = completionHandler;
           if (type == 1) {
               this.mainActivity.captureVideo();
           } else {
               this.mainActivity.pickVideo();
           }
        });
    }

    @JavascriptInterface
    public void showMainPage(Object obj) {
        // Bridge calls arrive off the main thread, so the activity method is posted to the UI
        // thread.
        this.mainActivity.runOnUiThread(this.mainActivity::showMainPage);
    }

    @JavascriptInterface
    public void openExternUrl(Object obj) {
        try {
            // A missing url key or a non-JSONObject argument throws here, is only logged, and
            // nothing is opened.
            String url = ((JSONObject) obj).getString("url");
            Intent intent = new Intent();
            intent.setData(Uri.parse(url));
            intent.setAction(Intent.ACTION_VIEW);
            // The browsable category plus the cleared component and selector mean the VIEW intent
            // resolves only to activities that accept browsable links.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            this.mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void queryProductAsync(Object obj, CompletionHandler<JSONObject> completionHandler) {
        try {
            JSONObject jsonObject = (JSONObject) obj;
            Logs.e(MainActivity.PURCHASE_TAG, "queryProductAsync  " + jsonObject.toString());
            // Expects {"list":["id1","id2"]}; each entry is read as a string and the whole list is
            // queried as type inapp.
            JSONArray list = jsonObject.getJSONArray("list");
            ArrayList<String> skuList = new ArrayList<>();
            for (int i = 0; i < list.length(); i++) {
                skuList.add(list.getString(i));
            }
            // The query result is passed unchanged to the JavaScript caller through complete.
            this.mainActivity.queryProduct(skuList, "inapp", completionHandler::complete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void payAsyn(Object obj, CompletionHandler<JSONObject> completionHandler) {
        try {
            JSONObject jsonObject = (JSONObject) obj;
            Logs.e(MainActivity.PURCHASE_TAG, "payAsyn  " + jsonObject.toString());
            String productId = jsonObject.getString("productId");
            mainActivity.buyProduct(productId, "inapp", completionHandler::complete);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public String getDeviceToken(Object obj) {
        // Reads the token MyFirebaseMessagingService.onNewToken saves under the same "sp" file and
        // "deviceToken" key, or an empty string before any token has arrived.
        return mainActivity.getSharedPreferences("sp", Context.MODE_PRIVATE)
                .getString("deviceToken", "");
    }

    @JavascriptInterface
    public String getChannelId(Object obj) {
        return "2";
    }

    @JavascriptInterface
    public String getChannelld(Object obj) {
        // Returns the same fixed value as getChannelId.
        return "2";
    }

    @JavascriptInterface
    public String getClientVersion(Object obj) {
        // Reports the version name from BuildConfig.
        return BuildConfig.VERSION_NAME;
    }

    @JavascriptInterface
    public String getPlatform(Object obj) {
        return "Android";
    }
}
