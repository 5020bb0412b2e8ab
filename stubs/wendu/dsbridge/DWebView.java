// Stand-in for the JavaScript bridge library (package wendu.dsbridge), which no registry serves.
// The page (src/main/web/index.html) speaks this protocol:
//   nativeBridge.call("namespace.method", JSON.stringify({data: arg, callbackId: id}))
// runs the @JavascriptInterface method taking (Object) or (Object, CompletionHandler) of the
// object added under that namespace (no namespace: the one added with null), hands it the parsed
// argument and returns its result as JSON text; complete(value) calls window.bridgeReturn(id, value)
// in the page. callHandler calls window.bridgeCallHandler(name, args) in the page.
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    /**
     * dsbridge itself injects its object as _dsbridge, so a page written for that library will not
     * find this one under nativeBridge.
     */
    public static final String BRIDGE_NAME = "nativeBridge";
    private static final String TAG = "DWebView";
    private final Map<String, Object> javascriptObjects = new HashMap<>();

    public DWebView(Context context) {
        this(context, null);
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    public void addJavascriptObject(Object object, String namespace) {
        javascriptObjects.put(namespace == null ? "" : namespace, object);
    }

    public <T> void callHandler(String method, Object[] args, OnReturnValue<T> handler) {
        String script = "window.bridgeCallHandler(" + JSONObject.quote(method) + ","
                + new JSONArray(Arrays.asList(args)) + ")";
        post(() -> evaluateJavascript(script, value -> {
            if (handler != null) {
                handler.onValue((T) parse(value));
            }
        }));
    }

    private static Object parse(String json) {
        try {
            return new JSONTokener(json).nextValue();
        } catch (Exception e) {
            return json;
        }
    }

    private static String toJson(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        return value instanceof String ? JSONObject.quote((String) value) : value.toString();
    }

    public class Bridge {
        @JavascriptInterface
        public String call(String method, String argumentJson) throws Exception {
            int dot = method.lastIndexOf('.');
            Object target = javascriptObjects.get(dot < 0 ? "" : method.substring(0, dot));
            String name = method.substring(dot + 1);
            JSONObject argument = new JSONObject(argumentJson);
            Object data = argument.isNull("data") ? null : argument.get("data");
            int callbackId = argument.optInt("callbackId");
            if (target != null) {
                for (Method m : target.getClass().getMethods()) {
                    if (!m.getName().equals(name) || !m.isAnnotationPresent(JavascriptInterface.class)) {
                        continue;
                    }
                    Class<?>[] types = m.getParameterTypes();
                    if (types.length == 1 && types[0] == Object.class) {
                        return toJson(m.invoke(target, data));
                    }
                    if (types.length == 2 && types[0] == Object.class && types[1] == CompletionHandler.class) {
                        CompletionHandler<Object> handler = value -> post(() -> evaluateJavascript(
                                "window.bridgeReturn(" + callbackId + "," + toJson(value) + ")", null));
                        return toJson(m.invoke(target, data, handler));
                    }
                }
            }
            Logs.e(TAG, "no method " + method);
            return "null";
        }
    }
}
