/*
 * Runs one MainActivity action picked by mode: opening notification settings, marking the web
 * shell ready and swapping in the native store backend, or asking for the notification permission.
 * Modes 1 and 3 both set shellReady, which ResultCallback reads to hold the splash screen, but
 * only mode 1 does the swap, and a mode 3 run first makes any later mode 1 run do nothing. Mode 2
 * hands off to ResultCallback through resumeAfterPermission when it has to ask.
 */
package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.NotificationManagerCompat;

import com.caltavel.reset.MainActivity;
import com.caltavel.reset.R;

import kotlin.Triple;
import kotlin.jvm.internal.Intrinsics;

/** {@code MainActivity} runnables; {@code mode} selects the action. */
public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public MainActivityTask(MainActivity activity, int mode) { this.mode = mode; this.activity = activity; }

    @Override public final void run() {
        switch (mode) {
        case 0: { // opens the app's notification settings, falling back to its details page
            MainActivity this$0 = activity;
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            Intent putExtra = new Intent("android.settings.APP_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE", this$0.getPackageName());
            Intrinsics.checkNotNullExpressionValue(putExtra, "putExtra(...)");
            try {
                this$0.startActivity(putExtra);
            } catch (Throwable th) {
                // Reached when the first intent throws, for example when no activity handles it; a
                // failure here too ends in a toast rather than an exception.
                try {
                    this$0.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.fromParts("package", this$0.getPackageName(), null)));
                } catch (Throwable th2) {
                    String string = this$0.getString(R.string.open_settings_failed);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    this$0.showToast(string);
                }
            }
            return;
        }
        case 1: { // marks the shell ready and swaps in the native store backend
            MainActivity this$02 = activity;
            Intrinsics.checkNotNullParameter(this$02, "this$0");
            // The guard makes the first run the only one that logs, swaps and dispatches.
            if (!this$02.shellReady) {
            this$02.shellReady = true;
            Triple counts = KeyValueStore.entryCounts();
            Log.i("Dispx", "shell ready (content=" + ((Number) counts.getFirst()).intValue() + " private=" + ((Number) counts.getSecond()).intValue() + " entitle=" + ((Number) counts.getThird()).intValue() + ", encrypted=" + KeyValueStore.encrypted + ")");
            WebView webView = this$02.web;
            if (webView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("web");
                throw null;
            }
            // The script copies four functions from the native backend into Store._backend and
            // returns skipped when either is missing; BackendSwapCallback logs the outcome.
            webView.evaluateJavascript("(function(){\n  try {\n    var b = window.__DSTRONG_NATIVE_BACKEND__;\n    if (!b || typeof Store === \"undefined\") return \"skipped\";\n    Store._backend.read   = b.read;\n    Store._backend.write  = b.write;\n    Store._backend.remove = b.remove;\n    Store._backend.keys   = b.keys;\n    return \"swapped\";\n  } catch(e) { return \"error:\" + e; }\n})();", new BackendSwapCallback());
            // A reminder held back until readiness is dispatched once and then cleared.
            String str = this$02.pendingReminderId;
            if (str != null) {
                this$02.dispatchReminder(str);
                this$02.pendingReminderId = null;
            }
        }
            return;
        }
        case 2: { // requests the notification permission when it is still missing
            MainActivity this$03 = activity;
            Intrinsics.checkNotNullParameter(this$03, "this$0");
            // Below API 33 no runtime permission is asked, so the path continues at once; from 33
            // it asks only when permissionState reports notgranted.
            if (Build.VERSION.SDK_INT < 33 || !NotificationHelper.permissionState(this$03).equals("notgranted")) {
                this$03.onNotificationsReady();
            } else {
            // Set before launching so the permission result resumes with onNotificationsReady if
            // granted.
            this$03.resumeAfterPermission = true;
            this$03.primaryLauncher.launch("android.permission.POST_NOTIFICATIONS");
        }
            return;
        }
        case 3: { // marks the shell ready
            MainActivity this$0 = activity;
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            this$0.shellReady = true;
            return;
        }
        default: { // requests the permission, or opens the settings when notifications are off
            MainActivity this$04 = activity;
            Intrinsics.checkNotNullParameter(this$04, "this$0");
            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 the permission launch happens whatever the current state; below 33,
                // disabled notifications post mode 0 to the UI thread instead.
                this$04.primaryLauncher.launch("android.permission.POST_NOTIFICATIONS");
            } else if (!NotificationManagerCompat.from(this$04).areNotificationsEnabled()) {
                this$04.runOnUiThread(new MainActivityTask(this$04, 0));
            }
            return;
        }
        }
    }
}
