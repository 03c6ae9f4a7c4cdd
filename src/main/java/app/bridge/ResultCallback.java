/*
 * Acts as the splash screen keep-on-screen condition and as the activity result callback, with
 * mode choosing between the notification permission result and the document picked for an export.
 * Both cast target to MainActivity and read or reset its flags and pending export.
 */
package app.bridge;

import android.net.Uri;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.splashscreen.SplashScreen;

import com.caltavel.reset.MainActivity;
import com.caltavel.reset.R;

import java.io.OutputStream;

import kotlin.Pair;
import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class ResultCallback implements SplashScreen.KeepOnScreenCondition, ActivityResultCallback {
    public final int mode;
    public final KeyEvent.Callback target;
    public ResultCallback(KeyEvent.Callback target, int mode) { this.mode = mode; this.target = target; }

    @Override
    public boolean shouldKeepOnScreen() { // keeps the splash screen up until the shell is ready
        MainActivity this$0 = (MainActivity) target;
        Intrinsics.checkNotNullParameter(this$0, "this$0");
        // True until MainActivityTask mode 1 or 3 sets shellReady.
        return !this$0.shellReady;
    }

    @Override
    public void onActivityResult(Object r) {
        switch (mode) {
        case 0: { // notification permission result
            boolean granted = (Boolean) r;
            MainActivity this$0 = (MainActivity) target;
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            // The asked flag is stored whatever the answer, before refreshing state and re-routing
            // the page.
            KeyValueStore.put("notifications.asked", "true");
            Log.i("Dispx", "notification permission granted=" + granted);
            NotificationHelper.refreshState(this$0, "permission-result");
            WebView webView = this$0.web;
            if (webView != null) {
                webView.evaluateJavascript("try{App.route()}catch(e){}", null);
            }
            // resumeAfterPermission is cleared on every result, so a denial drops the resume
            // rather than keeping it for a later grant.
            if (this$0.resumeAfterPermission) {
                this$0.resumeAfterPermission = false;
                if (granted) {
                    this$0.onNotificationsReady();
                }
            }
            return;
        }
        default: { // document picked for the pending export
            Uri uri = (Uri) r;
            MainActivity this$02 = (MainActivity) target;
            Intrinsics.checkNotNullParameter(this$02, "this$0");
            Pair export = this$02.pendingPayload;
            // Cleared before the null checks, so a cancelled pick, which gives a null Uri, also
            // discards the pending export.
            this$02.pendingPayload = null;
            if (uri != null && export != null) {
                try {
                    OutputStream openOutputStream = this$02.getContentResolver().openOutputStream(uri);
                    if (openOutputStream != null) {
                        try {
                            // Only the second element of the pair, the bytes, is written;
                            // closeFinally closes the stream on both paths and keeps the write
                            // error as the one thrown.
                            openOutputStream.write((byte[]) export.getSecond());
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(openOutputStream, th);
                            throw th;
                        }
                        CloseableKt.closeFinally(openOutputStream, null);
                    }
                    String string = this$02.getString(R.string.export_saved);
                    Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                    this$02.showToast(string);
                } catch (Throwable th3) {
                    Log.e("Dispx", "export write failed", th3);
                    String string2 = this$02.getString(R.string.export_failed);
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                    this$02.showToast(string2);
                }
            }
            return;
        }
        }
    }
}
