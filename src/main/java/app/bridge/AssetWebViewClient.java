package app.bridge;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import com.caltavel.reset.MainActivity;
import com.caltavel.reset.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import kotlin.jvm.internal.Intrinsics;

// Serves bundled assets and opens any other link outside the app.
public final class AssetWebViewClient extends WebViewClientCompat {
    public final MainActivity activity;
    public final B.d registry;

    public AssetWebViewClient(MainActivity activity, B.d registry) { this.activity = activity; this.registry = registry; }

    @Override
    public final void onPageFinished(WebView view, String url) {
        Intrinsics.checkNotNullParameter(view, "view");
        // Fades the page in over 220 ms.
        view.animate().alpha(1.0f).setDuration(220).start();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        MainActivity mainActivity = activity;
        // Posts a reminder resync at most once per 10 s of elapsedRealtime, delayed 1.2 s. For
        // example, with lastTimestamp at 0, a page finishing at 4000 ms is skipped and one
        // finishing at 10000 ms posts.
        if (elapsedRealtime - mainActivity.lastTimestamp >= 10000) {
            mainActivity.lastTimestamp = SystemClock.elapsedRealtime();
            view.postDelayed(new DeferredTask(1, view), 1200);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        Intrinsics.checkNotNullParameter(view, "view");
        Intrinsics.checkNotNullParameter(request, "request");
        Uri url = request.getUrl();
        Iterator iterator = ((List) registry.b).iterator();
        while (iterator.hasNext()) {
            T.e_2 entry = (T.e_2) iterator.next();
            entry.getClass();
            T.d handler = null;
            // https always qualifies, and http only when entry.a is true. The authority must equal
            // entry.b, and the path must start with entry.c.
            if (((!url.getScheme().equals("http") || entry.a) && (url.getScheme().equals("http") || url.getScheme().equals("https"))) && url.getAuthority().equals(entry.b) && url.getPath().startsWith(entry.c)) {
                handler = entry.d;
            }
            if (handler != null) {
                // replaceFirst reads entry.c as a regular expression. For example, the prefix
                // "/assets/" turns "/assets/index.html" into "index.html".
                String path = url.getPath().replaceFirst(entry.c, "");
                try {
                    U.l_2 assetHelper = handler.a;
                    assetHelper.getClass();
                    String assetPath = path;
                    // AssetManager paths are relative, so one leading slash is dropped. A lone "/"
                    // is kept.
                    if (assetPath.length() > 1 && assetPath.charAt(0) == '/') {
                        assetPath = assetPath.substring(1);
                    }
                    // 2 is AssetManager.ACCESS_STREAMING.
                    InputStream open = assetHelper.a.getAssets().open(assetPath, 2);
                    // .svgz assets are decompressed before they are served.
                    if (assetPath.endsWith(".svgz")) {
                        open = new GZIPInputStream(open);
                    }
                    return new WebResourceResponse(U.l_2.b(path), null, open);
                } catch (IOException e) {
                    Log.e("WebViewAssetLoader", "Error opening asset path: " + path, e);
                    // A response with no data, rather than null, keeps the failed request from
                    // going to the network.
                    return new WebResourceResponse(null, null, null);
                }
            }
        }
        // Null lets the WebView load the request normally.
        return null;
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
            // 268435456 is FLAG_ACTIVITY_NEW_TASK.
            intent.addFlags(268435456);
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
