// Stand-in for the JavaScript bridge library (package wendu.dsbridge), which no registry serves.
package wendu.dsbridge;

import android.util.Log;

public class Logs {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
