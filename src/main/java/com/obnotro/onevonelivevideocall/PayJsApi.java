/*
 * Forwards purchase follow-up calls from the web page to MainActivity's billing methods.
 * orderCheck passes the handler's complete method as the callback for checking in-app orders.
 * exist and success both pull a purchaseToken out of a nested JSON string and hand it to consume.
 */
package com.obnotro.onevonelivevideocall;

import android.webkit.JavascriptInterface;

import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.Logs;

public class PayJsApi {

    private MainActivity mainActivity;

    public PayJsApi(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    @JavascriptInterface
    public void orderCheck(Object obj, CompletionHandler<JSONObject> completionHandler){
        // The obj argument is ignored; only the inapp product type is checked.
        mainActivity.orderCheck("inapp", completionHandler::complete);
    }

    @JavascriptInterface
    public void exist(Object obj, CompletionHandler<JSONObject> completionHandler){
        try {
            JSONObject jsonObject = (JSONObject) obj;
            Logs.e(MainActivity.PURCHASE_TAG, "exist  " + jsonObject.toString());
            // tr holds a JSON document as a string, e.g. {"tr":"{\"purchaseToken\":\"abc\"}"}, so
            // it is parsed a second time to reach the token "abc".
            String tr = jsonObject.getString("tr");
            String purchaseToken = new JSONObject(tr).getString("purchaseToken");
            // A missing tr or purchaseToken throws JSONException before consume is reached, so
            // nothing is consumed.
            mainActivity.consume(purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void success(Object obj, CompletionHandler<JSONObject> completionHandler){
        try {
            JSONObject jsonObject = (JSONObject) obj;
            Logs.e(MainActivity.PURCHASE_TAG, "success  " + jsonObject.toString());
            String tr = jsonObject.getString("tr");
            // Uses the same token extraction as exist, so both paths end by consuming the
            // purchase.
            String purchaseToken = new JSONObject(tr).getString("purchaseToken");
            mainActivity.consume(purchaseToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void restore(Object obj, CompletionHandler<JSONObject> completionHandler){
        JSONObject jsonObject = (JSONObject) obj;

    }
}
