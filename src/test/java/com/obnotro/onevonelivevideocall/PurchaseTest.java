/*
 * Exercises the billing paths when no store can be connected. Queries and purchases fail with the
 * billing error once MainActivity.connect gives up retrying. Purchase outcomes are injected
 * straight into onPurchasesUpdated. Answers reach the page as window.bridgeReturn(7, json)
 * scripts, which pageAnswer unwraps into a JSONObject.
 */
package com.obnotro.onevonelivevideocall;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

public class PurchaseTest extends AppTestBase {
    /**
     * Error messages carry the billing response code in brackets before the debug message. Here
     * the code is -1, for a disconnected service.
     */
    private static final String NO_STORE = "[-1]Service connection is disconnected.";

    /** Runs MainActivity.connect's retries to their end. */
    private void pastConnectRetries() {
        // This advances the looper's simulated clock by ten seconds rather than waiting, so every
        // scheduled retry runs and fails.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private JSONObject pageAnswer() throws Exception {
        String script = lastScript();
        assertTrue(script, script.startsWith("window.bridgeReturn(7,"));
        // Strips the call prefix and the final closing parenthesis, leaving only the JSON
        // argument.
        return new JSONObject(script.substring("window.bridgeReturn(7,".length(), script.length() - 1));
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    @Test
    public void productQueryAndOrderCheckWithoutStoreAnswerTheBillingError() throws Exception {
        launch();
        for (String[] query : new String[][]{{"queryProductAsync", "{\"list\":[\"coins_100\",\"coins_500\"]}"},
                {"payAsyn.orderCheck", "{}"}}) {
            call(query[0], query[1]);
            pastConnectRetries();
            JSONObject answer = pageAnswer();
            // Code 0 means failure. Both the product query and the order check report it with the
            // same message.
            assertEquals(0, answer.getInt("code"));
            assertEquals(NO_STORE, answer.getString("msg"));
        }
    }

    @Test
    public void purchaseAnswersThePageForBoughtCancelledAndFailed() throws Exception {
        launch();
        call("payAsyn", "{\"productId\":\"coins_100\"}");
        pastConnectRetries();
        assertEquals("Service connection is disconnected.", ShadowToast.getTextOfLatestToast());
        // A purchase that cannot start only shows the bare debug message as a toast. The page
        // receives nothing, so the empty script left by call is still the last one.
        assertEquals("", lastScript());

        String json = "{\"orderId\":\"GPA.1234-5678\",\"productId\":\"coins_100\",\"purchaseToken\":\"tok-1\"}";
        // Reports a bought purchase as the billing listener would receive it.
        activity.onPurchasesUpdated(result(BillingResponseCode.OK, ""), List.of(new Purchase(json, "sig")));
        JSONObject bought = pageAnswer();
        // Code 1 means bought. The order id arrives as tid and the purchase's full JSON as tr.
        assertEquals(1, bought.getInt("code"));
        assertEquals("GPA.1234-5678", bought.getString("tid"));
        assertEquals(json, bought.getString("tr"));

        activity.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, ""), null);
        // A user cancel answers code 2 with no other fields.
        assertEquals("{\"code\":2}", pageAnswer().toString());

        activity.onPurchasesUpdated(result(BillingResponseCode.ERROR, "Play Store error"), null);
        JSONObject failed = pageAnswer();
        assertEquals(0, failed.getInt("code"));
        // Any other error answers code 0 with the code-prefixed message, while the toast shows the
        // message alone.
        assertEquals("[6]Play Store error", failed.getString("msg"));
        assertEquals("Play Store error", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void existAndSuccessConsumeThePurchaseToken() throws Exception {
        launch();
        // tr holds the purchase JSON as a string, and the token read from it is what gets
        // consumed.
        call("payAsyn.exist", "{\"tr\":\"{\\\"purchaseToken\\\":\\\"tok-1\\\"}\"}");
        pastConnectRetries();
        call("payAsyn.success", "{\"tr\":\"{\\\"purchaseToken\\\":\\\"tok-2\\\"}\"}");
        pastConnectRetries();
        // A tr without a purchaseToken must consume nothing.
        call("payAsyn.success", "{\"tr\":\"{}\"}");
        pastConnectRetries();
        String log = ShadowLog.getLogsForTag(MainActivity.PURCHASE_TAG).toString();
        assertTrue(log.contains("consume purchaseToken = tok-1"));
        assertTrue(log.contains("consume purchaseToken = tok-2"));
        // split yields one more piece than there are matches, so subtracting 1 counts the
        // disconnected consume attempts. Exactly two means the tokenless call consumed nothing.
        assertEquals(2, log.split("consume -1,").length - 1); // both handed to consumeAsync
        assertFalse(log.contains("consume purchaseToken = null"));
    }
}
