// Stand-in for the JavaScript bridge library (package wendu.dsbridge), which no registry serves.
package wendu.dsbridge;

/** Hands an asynchronous bridge method's answer back to the page. */
public interface CompletionHandler<T> {
    /**
     * This stub has only complete(T); dsbridge's interface also has complete() and
     * setProgressData(T).
     */
    void complete(T retValue);
}
