package app.bridge;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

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
        // The dialog theme follows themeName: "light" and "midnight" get their own overlays, and
        // any other value, including null, gets Dark.
        g.g_2 builder = new g.g_2(activity, Intrinsics.areEqual(activity.themeName, "light") ? R.style.ThemeOverlay_DSTRONG_Dialog_Light : Intrinsics.areEqual(activity.themeName, "midnight") ? R.style.ThemeOverlay_DSTRONG_Dialog_Midnight : R.style.ThemeOverlay_DSTRONG_Dialog_Dark);
        // A null message is shown as an empty dialog.
        if (message == null) {
            message = "";
        }
        g.c_2 params = (g.c_2) builder.b;
        params.f = message;
        params.k = false;
        // Yes confirms and No cancels, through DialogClickListener modes 0 and 1.
        DialogClickListener positiveListener = new DialogClickListener(0, result);
        params.g = params.a.getText(R.string.dialog_yes);
        params.h = positiveListener;
        DialogClickListener negativeListener = new DialogClickListener(1, result);
        params.i = params.a.getText(R.string.dialog_no);
        params.j = negativeListener;
        builder.a().show();
        // Returning true means this client shows the dialog and must resolve the result itself.
        return true;
    }

    @Override
    public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        Intrinsics.checkNotNullParameter(result, "result");
        g.g_2 builder = new g.g_2(activity, Intrinsics.areEqual(activity.themeName, "light") ? R.style.ThemeOverlay_DSTRONG_Dialog_Light : Intrinsics.areEqual(activity.themeName, "midnight") ? R.style.ThemeOverlay_DSTRONG_Dialog_Midnight : R.style.ThemeOverlay_DSTRONG_Dialog_Dark);
        if (message == null) {
            message = "";
        }
        g.c_2 params = (g.c_2) builder.b;
        params.f = message;
        params.k = false;
        // OK confirms through DialogClickListener mode 2.
        DialogClickListener positiveListener = new DialogClickListener(2, result);
        params.g = params.a.getText(R.string.dialog_ok);
        params.h = positiveListener;
        builder.a().show();
        return true;
    }
}
