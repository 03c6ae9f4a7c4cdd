package app.bridge;

import android.net.Uri;
import android.util.Log;
import android.webkit.DownloadListener;

// Downloads are not supported; the request is only logged.
public final class DownloadRejector implements DownloadListener {
    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Only the URL scheme is logged, not the full URL.
        Log.w("Dispx", "unexpected download request scheme=" + Uri.parse(url).getScheme());
    }
}
