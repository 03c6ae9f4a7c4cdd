/*
 * Logs the swap script's result, which evaluateJavascript delivers as JSON text, such as a quoted
 * string.
 */
package app.bridge;

import android.util.Log;
import android.webkit.ValueCallback;

public final class BackendSwapCallback implements ValueCallback {
    // Swap result, just logged.
    @Override
    public final void onReceiveValue(Object r) {
        String str = (String) r;
        Log.i("Dispx", "Store._backend swap -> " + str);
    }
}
