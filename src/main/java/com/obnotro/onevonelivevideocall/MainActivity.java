package com.obnotro.onevonelivevideocall;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.gowtham.library.utils.CompressOption;
import com.gowtham.library.utils.LogMessage;
import com.gowtham.library.utils.TrimType;
import com.gowtham.library.utils.TrimVideo;
import com.gowtham.library.utils.TrimmerUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import wendu.dsbridge.CompletionHandler;
import wendu.dsbridge.DWebView;
import wendu.dsbridge.Logs;
import wendu.dsbridge.OnReturnValue;

/**
 * The activity is also the billing client's PurchasesUpdatedListener, so every purchase started by
 * launchBillingFlow reports back through onPurchasesUpdated on this instance.
 */
public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {
    DWebView webView;
    /**
     * Time in milliseconds of the last back press that reached the exit check; it starts at 0, so
     * the first press never counts as a double press.
     */
    long lastClickTime;
    /**
     * Static so other code can tell whether this activity is in the foreground; only onResume and
     * onPause change it.
     */
    public static boolean isFront = false;
    /**
     * Pending "customInfo" extra from the launching intent; an empty string or null means there is
     * nothing to forward, and passToWeb clears it after one delivery.
     */
    public static String pushMsg = "";

    private WebChromeClient.CustomViewCallback mCustomViewCallback = null;

    private FrameLayout mFullScreenContainer = null;
    private View mCustomView = null;

    /**
     * The WebView permission request waiting for Android's runtime permission answer; a new
     * request overwrites it, and onRequestPermissionsResult grants or denies it and then drops it.
     */
    private PermissionRequest mPermissionRequest = null;

    /**
     * Set in onShowFileChooser and answered in onActivityResult under REQUEST_CODE_PICKER.
     */
    private ValueCallback<Uri[]> mFilePathCallback = null;
    /**
     * Receives the result of captureVideo or pickVideo: code 1 with Base64 fileData on success, 0
     * on cancel, -1 or -2 when camera or microphone permission is refused; every completion checks
     * it for null first.
     */
    public CompletionHandler<JSONObject> videoCallback = null;
    /**
     * Activity request codes must stay distinct from each other, because onActivityResult tells
     * the picker, camera, album and trim results apart only by these values.
     */
    public final static int REQUEST_CODE_CAMERA_VIDEO = 1;
    public final static int REQUEST_CODE_ALBUM_VIDEO = 2;

    /**
     * Permission request codes are kept apart from the activity codes; onRequestPermissionsResult
     * chooses its branch by them.
     */
    private final static int REQUEST_CODE_PERMISSION = 1000;
    private final static int REQUEST_CODE_PERMISSION_CAPTURE = 1001;
    private final static int REQUEST_CODE_PICKER = 0;
    private static final int REQUEST_CODE_TRIM = 3;
    /**
     * Built once in onCreate; every billing method reaches it through connect so the service is
     * ready before use.
     */
    private BillingClient billingClient;

    /**
     * Only the callback from the most recent buyProduct call is kept, so an earlier caller gets no
     * result once a later purchase starts.
     */
    private Callback<JSONObject> purchaseCallback;
    public static final String PURCHASE_TAG = "purchase_flow";

    /**
     * The trailing slash matters: mapUrlToLocalPath cuts off all but the last character of this
     * prefix, so the remaining path keeps its leading slash.
     */
    private static final String V_HOST = "http://localhost/";
    /**
     * Set in initWebView to files/web, the same directory unzipRes extracts into.
     */
    private File baseDir;

    @Override
    protected void onResume() {
        super.onResume();
        isFront = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        isFront = false;
    }

    @Override
    protected void onNewIntent(@NonNull Intent intent) {
        super.onNewIntent(intent);
        try {
            // Reset first so an intent without the extra cannot resend an older message; getString
            // may give null, which passToWeb treats like empty.
            pushMsg = "";
            Bundle bundle = intent.getExtras();
            if (null != bundle) {
                pushMsg = bundle.getString("customInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The page is already loaded when a new intent arrives, so the message is forwarded at
        // once instead of waiting for showMainPage.
        passToWeb();

    }

    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        try {
            // Only read here; forwarding waits until showMainPage, because the page must be
            // running before its handler can be called.
            pushMsg = "";
            Bundle bundle = getIntent().getExtras();
            if (null != bundle) {
                pushMsg = bundle.getString("customInfo");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logs.e(MyFirebaseMessagingService.PUSH_TAG, new Gson().toJson(getIntent()));
        // 全屏视频相关
        mFullScreenContainer = findViewById(R.id.fullscreen_container);
        // The app-specific TrimmedVideo directory is handed to FileUtils.cleanDirectory on every
        // start; any failure is only logged.
        try {
            File dir = getExternalFilesDir("TrimmedVideo");
            if (dir != null) {
                FileUtils.cleanDirectory(dir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 初始化WebView

        try {
            // Must run before initWebView, since index.html is served from the extracted files; an
            // IOException is only logged and the page is still loaded.
            unzipRes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        initWebView();
        // Pending purchases are enabled for one-time products, and this activity is the listener
        // that receives purchase updates.
        billingClient = BillingClient.newBuilder(MainActivity.this)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder()
                        .enableOneTimeProducts()
                        .build()
                )
                .setListener(MainActivity.this)
                .build();

        pushPermission();
        keyboards();
    }

    /**
     * Shrinks the WebView while the soft keyboard is up so focused fields stay visible; the
     * listener runs on every insets change.
     */
    private void keyboards() {
        rootView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(webView, new OnApplyWindowInsetsListener() {
            @Override
            public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
                // The bottom inset of the system bars is used as the navigation bar height and
                // kept as a bottom margin in both branches.
                int currentNavigationBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                boolean imeVisible = insets.isVisible(WindowInsetsCompat.Type.ime());
                int imeBottomInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                // Example: root height 2400 px and keyboard inset 900 px give the WebView a height
                // of 1500 px. When the keyboard hides, the height returns to MATCH_PARENT.
                if (imeVisible) {
                    // Offset the height by the Navigation Bar height as the view extends behind it in edge-to-edge mode.
                    int newHeight = rootView.getHeight() - imeBottomInset;
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newHeight);
                    layoutParams.bottomMargin = currentNavigationBarHeight;
                    webView.setLayoutParams(layoutParams);

                } else {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    layoutParams.bottomMargin = currentNavigationBarHeight;
                    webView.setLayoutParams(layoutParams);
                }

                // The insets are returned unconsumed so child views still see them.
                return insets;
            }
        });
    }

    /**
     * Turns on Firebase messaging auto-init and analytics collection, then asks for
     * POST_NOTIFICATIONS on Android 13 and later when it is not yet granted.
     */
    private void pushPermission() {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a dialog comes first and the permission is
            // only requested if the user taps Continue.
            if (shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) {
                new AlertDialog.Builder(this)
                        .setTitle("Notifications Are Important")
                        .setMessage("We use notifications to alert you about time-sensitive updates. Please enable them to stay in the loop!")
                        .setPositiveButton("Continue", (dialog, which) -> {
                            requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
                            dialog.dismiss();
                        })
                        .setNegativeButton("Cancel", (dialog, which) -> dialog.dismiss())
                        .show();
            } else {
                // 直接请求权限
                requestPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
            }
        }
    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the activity is started; the result is ignored.
     */
    private final ActivityResultLauncher<String> requestPermissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {

            });

    /**
     * Extracts the asset web.zip into files/web, the root that shouldInterceptRequest serves from.
     */
    private void unzipRes() throws IOException {

        ZipUtil.unzipFromAssets(this, "web.zip", new File(getFilesDir(), "web").getAbsolutePath(), true);
    }

    /**
     * Hides the bg_img view and delivers any notification payload held in pushMsg.
     */
    public void showMainPage() {
        findViewById(R.id.bg_img).setVisibility(View.GONE);
        passToWeb();
    }

    /**
     * Sends pushMsg as the single argument of the page's userClickNotification handler and clears
     * it right after the call, not when the page replies, so each message is sent once.
     */
    private void passToWeb() {
        if (!TextUtils.isEmpty(pushMsg)) {
            Logs.e(MyFirebaseMessagingService.PUSH_TAG, "send to web :" + pushMsg);
            webView.callHandler("userClickNotification", new String[]{pushMsg},
                    new OnReturnValue<Object>() {
                        @Override
                        public void onValue(Object retValue) {
                            Logs.e(PURCHASE_TAG, "dsbridge" + retValue.toString());
                        }
                    });
            pushMsg = "";
        }

    }

    /**
     * Copies the whole stream and returns the byte count, or -1 when the count exceeds
     * Integer.MAX_VALUE; the copy itself completes either way, and neither stream is closed.
     */
    public static int copy(InputStream input, OutputStream output) throws IOException {
        final long count = copyLarge(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        } else {
            return (int) count;
        }
    }

    /**
     * Reads in 4096-byte chunks until read returns -1, summing into a long so counts past 2 GB are
     * kept exact.
     */
    public static long copyLarge(final InputStream input, final OutputStream output)
            throws IOException {
        final byte[] buffer = new byte[4096];
        long count = 0;
        int n;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    private void initWebView() {
        baseDir = new File(getFilesDir(), "web");
        // init webView
        webView = findViewById(R.id.webview);
        // File, content and cross-origin file access are switched on, mixed content is always
        // allowed, and media may play without a user gesture.
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(true);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBlockNetworkImage(false);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBlockNetworkLoads(false);
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NORMAL);
        // jsapi
        webView.addJavascriptObject(new JsApi(this), null);
        webView.addJavascriptObject(new PayJsApi(this), "payAsyn");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onLoadResource(final WebView view, String url) {
                super.onLoadResource(view, url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String urlString = url.toString();

                if (isVirtualHost(urlString)) {
                    // The MIME type comes from the file extension; an unknown extension gives
                    // null, and the charset is always reported as UTF-8.
                    String fileExtension = MimeTypeMap.getFileExtensionFromUrl(urlString);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    File file = mapUrlToLocalPath(urlString);
                    // A null result tells the WebView to load the URL itself; this happens when
                    // the path resolves outside baseDir.
                    if (file == null) {
                        return null;
                    }

                    try {
                        // A missing file throws FileNotFoundException, an IOException, so it ends
                        // in the catch and also falls back to a null response.
                        InputStream inputStream = new FileInputStream(file);
                        return new WebResourceResponse(mimeType, "UTF-8", inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            // Returning true means this code takes on the WebView's rule that onReceiveValue must
            // be called, which onActivityResult does for every outcome of REQUEST_CODE_PICKER.
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                mFilePathCallback = filePathCallback;

                Intent intent = fileChooserParams.createIntent();
                startActivityForResult(intent, REQUEST_CODE_PICKER);
                return true;
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
                // The custom view is dismissed as soon as it is offered, so the page's fullscreen
                // requests never take over the screen.
                callback.onCustomViewHidden();
            }

            @Override
            public void onHideCustomView() {
                super.onHideCustomView();
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                super.onGeolocationPermissionsHidePrompt();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                mPermissionRequest = request;
                ArrayList<String> permissionArray = new ArrayList<>();
                for (String res : request.getResources()) {
                    if (res.equals(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                        permissionArray.add(Manifest.permission.RECORD_AUDIO);
                        permissionArray.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                    }
                    if (res.equals(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                        permissionArray.add(Manifest.permission.RECORD_AUDIO);
                        permissionArray.add(Manifest.permission.MODIFY_AUDIO_SETTINGS);
                        permissionArray.add(Manifest.permission.CAMERA);
                    }

                }
                // The answer arrives in onRequestPermissionsResult under REQUEST_CODE_PERMISSION,
                // which grants or denies the stored request as a whole.
                ActivityCompat.requestPermissions(MainActivity.this, permissionArray.toArray(new String[0]), REQUEST_CODE_PERMISSION);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                super.onPermissionRequestCanceled(request);
            }
        });
        // Uses the virtual host, so shouldInterceptRequest serves the page from files/web.
        webView.loadUrl("http://localhost/index.html");


        // The FCM token is stored in the "sp" preferences under "deviceToken" only when the task
        // succeeds; a failure is only logged.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            Logs.e(MyFirebaseMessagingService.PUSH_TAG, "getToken addOnCompleteListener task " + task.isSuccessful() + "," + task.getException());
            if (task.isSuccessful()) {
                String token = task.getResult();
                Logs.e(MyFirebaseMessagingService.PUSH_TAG, "getToken addOnCompleteListener " + token);
                SharedPreferences sp = getSharedPreferences("sp", MODE_PRIVATE);
                sp.edit().putString("deviceToken", token).apply();
            }
        });
    }

    /**
     * Tries the system photo picker limited to videos; if starting it throws, it falls back to
     * ACTION_GET_CONTENT. Both report under REQUEST_CODE_ALBUM_VIDEO.
     */
    public void pickVideo() {
        try {
            Intent i = new Intent(MediaStore.ACTION_PICK_IMAGES);
            i.setType("video/*");
            startActivityForResult(i, REQUEST_CODE_ALBUM_VIDEO);
        } catch (Exception e) {
            e.printStackTrace();
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.setType("video/*");
            startActivityForResult(i, REQUEST_CODE_ALBUM_VIDEO);
        }
    }

    private File mapUrlToLocalPath(String urlString) {
        String relativePath = urlString.substring(V_HOST.length() - 1);
        File file = new File(baseDir, relativePath);
        try {
            String basePath = baseDir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Comparing canonical paths against basePath plus a separator rejects paths that climb
            // out with "..", and also baseDir itself.
            if (!filePath.startsWith(basePath + File.separator)) {
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return file;
    }

    private boolean isVirtualHost(String urlString) {
        return urlString.startsWith(V_HOST);
    }

    /**
     * Back first walks the web history; only when there is none does the double-press exit check
     * apply.
     */
    @Override
    public void onBackPressed() {
        // to web history back
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // double click to exit
        long currentTime = System.currentTimeMillis();
        long deltaTime = currentTime - lastClickTime;
        // Example: presses at 10000 ms and 11500 ms give a delta of 1500, so the activity closes.
        // A press 2000 ms or more after the last one only resets the timer. The toast shows even
        // on the exiting press.
        if (0 < deltaTime && deltaTime < 2000) {
            super.onBackPressed();
        }
        lastClickTime = currentTime;
        Toast.makeText(MainActivity.this, "press again to exit", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Every outcome answers the file chooser: one Uri on success, an empty array on cancel or
        // with no intent.
        if (requestCode == REQUEST_CODE_PICKER) {
            if (resultCode == RESULT_OK) {
                if (null != mFilePathCallback) {
                    if (intent != null) {
                        mFilePathCallback.onReceiveValue(new Uri[]{intent.getData()});
                    } else {
                        mFilePathCallback.onReceiveValue(new Uri[0]);
                    }
                }
            } else if (null != mFilePathCallback) {
                mFilePathCallback.onReceiveValue(new Uri[0]);
            }
        }

        if (requestCode == REQUEST_CODE_CAMERA_VIDEO) {
            if (resultCode == RESULT_OK) {
                // The camera screen returns the recorded file's path in the "filePath" extra; that
                // path is read and encoded by the String overload of videoSuccess.
                String filePath = intent.getStringExtra("filePath");
                try {
                    videoSuccess(filePath);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // Cancelling the camera completes videoCallback with code 0.
                JSONObject result = new JSONObject();
                try {
                    result.put("code", 0);
                    if (null != videoCallback) videoCallback.complete(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (requestCode == REQUEST_CODE_ALBUM_VIDEO) {
            if (resultCode == RESULT_OK) {
                Uri videoUri = intent.getData();
                if (videoUri == null) {
                    return;
                }
                // Reads the source dimensions so the trim step can compress to a capped size.
                MediaMetadataRetriever metaRet = new MediaMetadataRetriever();
                metaRet.setDataSource(this, videoUri);
                CompressOption compressOption = new CompressOption();


                String height = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                String width = metaRet.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                int videoWidth = TrimmerUtils.clearNull(width).isEmpty() ? 0 : Integer.parseInt(width);
                int videoHeight = TrimmerUtils.clearNull(height).isEmpty() ? 0 : Integer.parseInt(height);
                int rotationDegrees = TrimmerUtils.getVideoRotation(MainActivity.this, videoUri);

                // A rotation of 90 or 270 degrees means the stored frame is sideways, so width and
                // height are swapped to match the upright picture.
                if (rotationDegrees == 90 || rotationDegrees == 270) {
                    int temp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = temp;
                }
                // Width is capped at 720 and height scaled by the same factor. Example: a
                // 1920x1080 clip rotated 90 degrees becomes 1080x1920, giving 720 and
                // 720/1080*1920 = 1280.
                int tempVideoWidth = Math.min(videoWidth, 720);
                int tempVideoHeight = (int) (tempVideoWidth * 1.0f / videoWidth * videoHeight);

                // When either dimension is unknown, the default CompressOption is used. The NaN
                // from dividing by a zero width, cast to 0, is then never used.
                if (0 == videoWidth || 0 == videoHeight) {
                    compressOption = new CompressOption();
                } else {
                    compressOption = new CompressOption(20, "1M",
                            tempVideoWidth, tempVideoHeight);
                }

                // Trimming is limited to clips of 1 to 20 seconds. The result comes back through
                // the startForResult launcher, not onActivityResult.
                TrimVideo.activity(String.valueOf(videoUri))
                        .setHideSeekBar(true)
                        .setTrimType(TrimType.MIN_MAX_DURATION)
                        .setMinToMax(1, 20)
                        .setCompressOption(compressOption)
                        .start(this, startForResult);
                try {
                    metaRet.close();  // 关闭MediaMetadataRetriever
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Cancelling the picker completes videoCallback with code 0.
                JSONObject result = new JSONObject();
                try {
                    result.put("code", 0);
                    if (null != videoCallback) videoCallback.complete(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }


        }

        // A trim result under REQUEST_CODE_TRIM arrives as a content Uri, so the Uri overload of
        // videoSuccess reads it.
        if (requestCode == REQUEST_CODE_TRIM) {
            if (resultCode == RESULT_OK) {
                Uri videoUri = intent.getData();
                try {
                    videoSuccess(videoUri);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


    }

    /**
     * Receives the trimmer's result and encodes the file at the trimmed path. On cancel or missing
     * data it only logs.
     */
    ActivityResultLauncher<Intent> startForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK && null != result.getData()) {
                    String path = TrimVideo.getTrimmedVideoPath(result.getData());
                    try {
                        videoSuccess(path);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    LogMessage.v("videoTrimResultLauncher data is null");
                }
            });

    /**
     * Reads the whole video into memory and Base64-encodes it without line breaks. Example: a 3 MB
     * clip becomes a string of about 4 MB, since Base64 turns every 3 bytes into 4 characters. The
     * callback then gets code 1 and fileData.
     */
    private void videoSuccess(Uri videoUri) throws Exception {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        try (InputStream inputStream = getContentResolver().openInputStream(videoUri)) {
            byte[] data = new byte[1024];
            int read;
            while ((read = inputStream.read(data)) != -1) {
                byteBuffer.write(data, 0, read);
            }
        }
        byte[] videoBytes = byteBuffer.toByteArray();
        String base64String = Base64.encodeToString(videoBytes, Base64.NO_WRAP);


        byteBuffer.close();

        if (null != videoCallback) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", 1);
                result.put("fileData", base64String);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            videoCallback.complete(result);
        }
    }

    /**
     * Same encoding as the Uri overload, but reading from a file path. The camera path and the
     * trimmed path are Strings, so they take this overload.
     */
    private void videoSuccess(String filePath) throws IOException {

        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        try (FileInputStream fis = new FileInputStream(
                new File(filePath))) {
            byte[] data = new byte[1024];
            int read;
            while ((read = fis.read(data)) != -1) {
                byteBuffer.write(data, 0, read);
            }
        }
        byte[] videoBytes = byteBuffer.toByteArray();
        String base64String = Base64.encodeToString(videoBytes, Base64.NO_WRAP);


        byteBuffer.close();

        if (null != videoCallback) {
            JSONObject result = new JSONObject();
            try {
                result.put("code", 1);
                result.put("fileData", base64String);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            videoCallback.complete(result);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // All requested permissions must be granted for the page's request to be granted with
        // every resource it asked for; any single denial denies the whole request.
        if (requestCode == REQUEST_CODE_PERMISSION) {

            boolean grantCheck = true;
            for (int grant : grantResults) {
                if (grant == PackageManager.PERMISSION_DENIED) {
                    grantCheck = false;
                    break;
                }
            }
            if (grantCheck) {
                if (mPermissionRequest != null) {
                    mPermissionRequest.grant(mPermissionRequest.getResources());
                }
            } else {
                if (mPermissionRequest != null) {
                    mPermissionRequest.deny();
                }
            }
            mPermissionRequest = null;
        }

        // The indices follow the order in captureVideo: 0 is CAMERA and 1 is RECORD_AUDIO.
        if (requestCode == REQUEST_CODE_PERMISSION_CAPTURE) {
            try {
                // An empty result means the permission dialog was interrupted; this is reported as
                // code 0, like a cancel.
                if (grantResults.length == 0) {
                    JSONObject result = new JSONObject();
                    result.put("code", 0);
                    if (null != videoCallback) videoCallback.complete(result);
                    return;
                }
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    JSONObject result = new JSONObject();
                    result.put("code", -1);
                    if (null != videoCallback) videoCallback.complete(result);
                    return;
                }
                if (grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    JSONObject result = new JSONObject();
                    result.put("code", -2);
                    if (null != videoCallback) videoCallback.complete(result);
                    return;
                }
                // Only when both permissions are granted does the recording screen open; its
                // result comes back under REQUEST_CODE_CAMERA_VIDEO.
                CameraActivity.Companion.startForResult(MainActivity.this, REQUEST_CODE_CAMERA_VIDEO);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Recording is started from onRequestPermissionsResult, not here; the array order must match
     * the index checks there.
     */
    public void captureVideo() {

        requestPermissions(new String[]{
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        }, REQUEST_CODE_PERMISSION_CAPTURE);
    }

    /**
     * Posts connect retries on the main thread.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * One retry counter shared by all connect calls; it is only reset once it exceeds 5.
     */
    private int attempt = 0;

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        JSONObject result = new JSONObject();
        // A null list is replaced so the log line and the size check cannot throw.
        if (purchases == null) purchases = new ArrayList<>();
        Logs.e(PURCHASE_TAG, "onPurchasesUpdated " + billingResult + "," + Arrays.toString(purchases.toArray()));
        // The page sees code 2 for a user cancel, code 1 for success, and code 0 with
        // "[responseCode]debugMessage" for any other failure.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            try {
                result.put("code", 2);
                if (purchaseCallback != null) purchaseCallback.onCallback(result);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the first purchase is reported, as tid (the order id) and tr (the purchase
            // JSON). An OK result with no purchases sends nothing.
            if (purchases.size() > 0) {
                try {
                    result.put("code", 1);

                    Purchase purchase = purchases.get(0);
                    result.put("tid", purchase.getOrderId());
                    result.put("tr", purchase.getOriginalJson());

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (purchaseCallback != null) purchaseCallback.onCallback(result);
            }
        } else {
            try {
                result.put("code", 0);
                result.put("msg", "[" + billingResult.getResponseCode() + "]" + billingResult.getDebugMessage());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (purchaseCallback != null) purchaseCallback.onCallback(result);
            Toast.makeText(this, billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * If the client is ready, the callback gets a synthetic OK at once. Otherwise a connection is
     * started, and each finished setup schedules another connect one second later until the
     * counter passes 5.
     */
    private void connect(Callback<BillingResult> callback) {
        if (billingClient.isReady()) {
            callback.onCallback(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build());
        } else {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // Only logs; the next connect call starts a new connection because isReady is
                    // then false.
                    Logs.e(PURCHASE_TAG, "connect onBillingServiceDisconnected");

                }

                @Override
                public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

                    // Trace from attempt 0 with setup never succeeding: retries run at attempts 1
                    // to 6, and at 6 the last result is delivered and the counter reset, about six
                    // seconds after the first call. If setup succeeds, the next retry finds the
                    // client ready and reports OK.
                    if (attempt > 5) {
                        attempt = 0;
                        callback.onCallback(billingResult);
                    } else {
                        mHandler.postDelayed(() -> {
                            attempt++;
                            connect(callback);
                        }, 1000);
                    }
                }
            });
        }
    }

    /**
     * Queries every SKU with the same product type and replies with code 1 and a data array, or
     * code 0 with the response code and debug message.
     */
    public void queryProduct(List<String> skuList, String type, Callback<JSONObject> callback) {
        Logs.e(PURCHASE_TAG, "queryProduct " + Arrays.toString(skuList.toArray()) + "," + type);

        connect(billingResult -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            skuList.forEach(sku -> {
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(sku)
                        .setProductType(type)
                        .build());
            });
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();

            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (res, productDetailsList) -> {
                Logs.e(PURCHASE_TAG, "queryProduct : " + res.toString());
                if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    try {
                        JSONObject result = new JSONObject();
                        result.put("code", 1);
                        JSONArray arr = new JSONArray();
                        for (ProductDetails productDetails : productDetailsList) {
                            JSONObject map = new JSONObject();
                            map.put("productId", productDetails.getProductId());
                            map.put("name", productDetails.getName());
                            ProductDetails.OneTimePurchaseOfferDetails offerDetails =
                                    productDetails.getOneTimePurchaseOfferDetails();
                            // Only one-time products carry these offer details, so subscription
                            // entries are left without price keys. priceAmountMicro is in
                            // millionths of the currency unit, so 1.99 is 1990000.
                            if (offerDetails == null) {
                                Logs.e(PURCHASE_TAG, "queryProduct iapp oneTimePurchaseOfferDetails is null");
                            } else {
                                map.put("formattedPrice", offerDetails.getFormattedPrice());
                                map.put("priceAmountMicro", offerDetails.getPriceAmountMicros());
                                map.put("privacyCurrencyCode", offerDetails.getPriceCurrencyCode());
                            }
                            arr.put(map);
                        }
                        result.put("data", arr);
                        callback.onCallback(result);
                        Logs.e(PURCHASE_TAG, "queryProduct result" + result.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    JSONObject result = new JSONObject();
                    try {
                        result.put("code", 0);
                        result.put("msg", "[" + res.getResponseCode() + "]" + res.getDebugMessage());
                        callback.onCallback(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        });
    }

    /**
     * The purchase result is not returned here: the callback is stored in purchaseCallback and
     * called from onPurchasesUpdated.
     */
    public void buyProduct(String sku, String type, Callback<JSONObject> callback) {
        Logs.e(PURCHASE_TAG, "buyProduct," + sku + "," + type);
        this.purchaseCallback = callback;
        getSkuDetail(sku, type, productDetails -> {
            Logs.e(PURCHASE_TAG, productDetails.toString());

            List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList
            = new ArrayList<>();
            // Subscriptions need an offer token, so the first offer's token is used, or an empty
            // string when the product has none; one-time products go in without one.
            if(BillingClient.ProductType.SUBS.equals(type)) {
                String offerToken = "";
                if (productDetails.getSubscriptionOfferDetails() != null && productDetails.getSubscriptionOfferDetails().size() > 0) {
                    offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                }
                Logs.e(PURCHASE_TAG, "buyProduct ,offerToken = " + offerToken);
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                // retrieve a value for "productDetails" by calling queryProductDetailsAsync()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build());

            }else{
                productDetailsParamsList.add(BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .build());

            }
            Logs.e(PURCHASE_TAG, "buyProduct flowParams = " + Arrays.toString(productDetailsParamsList.toArray()));
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList

                    )
                    .build();
            billingClient.launchBillingFlow(MainActivity.this, billingFlowParams);
        });


    }

    /**
     * Queries a single product and passes the first details entry on. On a failed query the
     * callback is never called and only a toast with the debug message is shown.
     */
    private void getSkuDetail(String sku, String type, Callback<ProductDetails> callback) {
        Logs.e(PURCHASE_TAG, "getSkuDetail," + sku + "," + type);
        connect(billingResult -> {

            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            products.add(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(sku)
                            .setProductType(type)
                            .build());
            QueryProductDetailsParams queryProductDetailsParams =
                    QueryProductDetailsParams.newBuilder()
                            .setProductList(products)
                            .build();
            billingClient.queryProductDetailsAsync(queryProductDetailsParams, (res, productDetailsList) -> {
                if (res.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Logs.e(PURCHASE_TAG, "getSkuDetail,ok," + productDetailsList.size());
                    callback.onCallback(productDetailsList.get(0));
                } else {
                    Logs.e(PURCHASE_TAG, "getSkuDetail," + res.toString());
                    Toast.makeText(this, res.getDebugMessage(), Toast.LENGTH_SHORT).show();

                }
            });
        });


    }

    /**
     * Replies with code 1 and trInfoList holding tr and tid for each owned purchase of the type,
     * which may be an empty array, or code 0 with the error. An exception while building the JSON
     * is only logged, and the callback is then skipped.
     */
    public void orderCheck(String type, Callback<JSONObject> callback) {
        Logs.e(PURCHASE_TAG, "orderCheck " + type);
        connect(billingResult -> billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build(), (checkResult, purchaseList) -> {

            JSONObject result = new JSONObject();
            try {
                if (checkResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    result.put("code", 1);
                    JSONArray array = new JSONArray();
                    for (Purchase purchase : purchaseList) {
                        JSONObject map = new JSONObject();
                        map.put("tr", purchase.getOriginalJson());
                        map.put("tid", purchase.getOrderId());
                        array.put(map);

                    }
                    result.put("trInfoList", array);
                } else {
                    result.put("code", 0);
                    result.put("msg", "[" + checkResult.getResponseCode() + "]" + checkResult.getDebugMessage());
                }
                callback.onCallback(result);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }));

    }

    /**
     * Consuming a one-time purchase lets it be bought again. The outcome is only logged, and no
     * caller is notified.
     */
    public void consume(String purchaseToken) {
        Logs.e(PURCHASE_TAG, "consume purchaseToken = " + purchaseToken);
        connect(billingResult -> {
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchaseToken)
                            .build();
            billingClient.consumeAsync(consumeParams, (result, purchaseToken1) -> {
                Logs.e(PURCHASE_TAG, "consume " + result.getResponseCode() + "," + result.getDebugMessage());

            });
        });
    }

}
