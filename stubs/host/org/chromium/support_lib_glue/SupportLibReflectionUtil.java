// Stand-in for the WebView provider's support-library glue, the host's part that Robolectric's
// WebView lacks: it answers androidx.webkit's calls so that document-start scripts can be added.
// It reports DOCUMENT_START_SCRIPT and keeps each view's scripts, running none of them.
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class SupportLibReflectionUtil {
    private static final Map<WebView, List<String>> SCRIPTS = new WeakHashMap<>();
    private static boolean documentStartScript = true;

    private SupportLibReflectionUtil() {
    }

    /** A test's own call: whether this WebView has document-start scripts (before the first WebView feature check). */
    public static void setDocumentStartScriptSupported(boolean supported) {
        documentStartScript = supported;
    }

    /** The document-start scripts added to view, in order. */
    public static List<String> documentStartScripts(WebView view) {
        List<String> scripts = SCRIPTS.get(view);
        return scripts == null ? new ArrayList<>() : scripts;
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
            case "getSupportedFeatures":
                return documentStartScript ? new String[] {"DOCUMENT_START_SCRIPT:1"} : new String[0];
            case "createWebView":
                return webView((WebView) args[0]);
            default:
                return null;
            }
        };
    }

    private static InvocationHandler webView(WebView view) {
        return (proxy, method, args) -> {
            if (method.getName().equals("addDocumentStartJavaScript")) {
                // The script is only kept for documentStartScripts, and the returned handler
                // ignores every call. A device WebView instead runs each script at document start
                // and can remove it.
                SCRIPTS.computeIfAbsent(view, v -> new ArrayList<>()).add((String) args[0]);
                return (InvocationHandler) (script, scriptMethod, scriptArgs) -> null;
            }
            return null;
        };
    }
}
