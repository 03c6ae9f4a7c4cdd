/*
 * Handles the page's console output and its JavaScript confirm and alert calls, answering the
 * dialogs with native AlertDialogs themed by the activity's themeName.
 */
package app.bridge;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.caltavel.reset.MainActivity;
import com.caltavel.reset.R;

import java.util.Objects;

import kotlin.jvm.internal.Intrinsics;

public final class ShellChromeClient extends WebChromeClient {
    public final MainActivity activity;
    public ShellChromeClient(MainActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * The message, line and level are read but not used; returning true marks the message handled,
     * so nothing is logged for it.
     */
    @Override
    public final boolean onConsoleMessage(ConsoleMessage m) {
        Intrinsics.checkNotNullParameter(m, "m");
        ConsoleMessage.MessageLevel level = m.messageLevel();
        m.message();
        m.lineNumber();
        Objects.toString(level);
        return true;
    }

    @Override
    public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        // A themeName of light or midnight picks its own overlay; any other value, null included,
        // falls to the dark one.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Intrinsics.areEqual(activity.themeName, "light") ? R.style.ThemeOverlay_DSTRONG_Dialog_Light : Intrinsics.areEqual(activity.themeName, "midnight") ? R.style.ThemeOverlay_DSTRONG_Dialog_Midnight : R.style.ThemeOverlay_DSTRONG_Dialog_Dark);
        if (message == null) {
            message = "";
        }
        builder.setMessage(message);
        // Not cancelable, so the JsResult is settled only by a button; returning true tells the
        // WebView the page must wait for it.
        builder.setCancelable(false);
        DialogClickListener positiveListener = new DialogClickListener(0, result);
        builder.setPositiveButton(R.string.dialog_yes, positiveListener);
        DialogClickListener negativeListener = new DialogClickListener(1, result);
        // Yes confirms and No cancels, which the page sees as true or false from confirm().
        builder.setNegativeButton(R.string.dialog_no, negativeListener);
        builder.create().show();
        return true;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, Intrinsics.areEqual(activity.themeName, "light") ? R.style.ThemeOverlay_DSTRONG_Dialog_Light : Intrinsics.areEqual(activity.themeName, "midnight") ? R.style.ThemeOverlay_DSTRONG_Dialog_Midnight : R.style.ThemeOverlay_DSTRONG_Dialog_Dark);
        if (message == null) {
            message = "";
        }
        builder.setMessage(message);
        builder.setCancelable(false);
        // The single OK button confirms, releasing the script blocked in alert().
        DialogClickListener positiveListener = new DialogClickListener(2, result);
        builder.setPositiveButton(R.string.dialog_ok, positiveListener);
        builder.create().show();
        return true;
    }
}
