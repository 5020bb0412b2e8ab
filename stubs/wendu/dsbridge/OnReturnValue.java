// Stand-in for the JavaScript bridge library (package wendu.dsbridge), which no registry serves.
package wendu.dsbridge;

/** Receives what a page handler started by DWebView.callHandler answered. */
public interface OnReturnValue<T> {
    void onValue(T retValue);
}
