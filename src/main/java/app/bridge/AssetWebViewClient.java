package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewClientCompat;

import com.caltavel.reset.MainActivity;
import com.caltavel.reset.R;

import kotlin.jvm.internal.Intrinsics;

// Serves bundled assets and opens any other link outside the app.
public final class AssetWebViewClient extends WebViewClientCompat {
    public final MainActivity activity;
    public final WebViewAssetLoader assetLoader;

    public AssetWebViewClient(MainActivity activity, WebViewAssetLoader assetLoader) { this.activity = activity; this.assetLoader = assetLoader; }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Fades the page in over 220 ms.
        view.animate().alpha(1.0f).setDuration(220).start();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        MainActivity mainActivity = activity;
        // Posts a reminder resync at most once per 10 s of elapsedRealtime, delayed 1.2 s. For
        // example, with timestampMs at 0, a page finishing at 4000 ms is skipped and one
        // finishing at 10000 ms posts.
        if (elapsedRealtime - mainActivity.timestampMs >= 10000) {
            mainActivity.timestampMs = SystemClock.elapsedRealtime();
            view.postDelayed(new DeferredTask(1, view), 1200);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        // The loader serves what it matches under /assets/; null lets the WebView load the request normally.
        return assetLoader.shouldInterceptRequest(request.getUrl());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        MainActivity mainActivity = activity;
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Uri url = request.getUrl();
        // Only the asset host loads inside the WebView. Every other URL is handed to another app.
        if (Intrinsics.areEqual(url.getHost(), "appassets.androidplatform.net")) {
            return false;
        }
        try {
            Intent intent = new Intent("android.intent.action.VIEW", url);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mainActivity.startActivity(intent);
        } catch (Throwable th) {
            String string = mainActivity.getString(R.string.open_link_failed);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            mainActivity.showToast(string);
        }
        // Returns true even when no app handles the link, so the WebView never loads it itself.
        return true;
    }
}
