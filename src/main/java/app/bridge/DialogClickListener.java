package app.bridge;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.JsResult;

import com.caltavel.reset.SnoozeActivity;

import kotlin.jvm.internal.Intrinsics;

/**
 * Dialog button listeners: mode 0 confirms a JS confirm dialog, 1 cancels it,
 * 2 confirms a JS alert, any other mode finishes the {@code SnoozeActivity}.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final Object payload;               // JsResult or Activity, per mode

    public DialogClickListener(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    /**
     * Each JsResult should be confirmed or cancelled exactly once. Until then, the page's script
     * stays blocked on the dialog.
     */
    @Override
    public final void onClick(DialogInterface dialog, int i) {
        switch (mode) {
        case 0: { // payload=JsResult, confirm
            JsResult jsResult = (JsResult) payload;
            Intrinsics.checkNotNullParameter(jsResult, "$result");
            jsResult.confirm();
            return;
        }
        case 1: { // payload=JsResult, cancel
            JsResult jsResult2 = (JsResult) payload;
            Intrinsics.checkNotNullParameter(jsResult2, "$result");
            jsResult2.cancel();
            return;
        }
        // Alerts have only an OK button, so this mode confirms.
        case 2: { // payload=JsResult, confirm
            JsResult jsResult3 = (JsResult) payload;
            Intrinsics.checkNotNullParameter(jsResult3, "$result");
            jsResult3.confirm();
            return;
        }
        default: { // payload=Activity, finish
            // This mode requires a SnoozeActivity payload. Any other Activity fails at the cast.
            Activity this$0 = (SnoozeActivity) payload;
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            this$0.finish();
            return;
        }
        }
    }
}
