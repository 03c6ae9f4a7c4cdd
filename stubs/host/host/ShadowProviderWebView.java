// Stand-in for the device's WebView provider, which Robolectric's WebView lacks: WebView's class
// loader is this one, so that androidx.webkit finds the provider glue stand-in
// (org.chromium.support_lib_glue.SupportLibReflectionUtil). Listed in robolectric.properties.
package host;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowProviderWebView extends ShadowWebView {
    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        // The shadow's own loader, unlike WebView, which returns the installed provider's loader.
        return ShadowProviderWebView.class.getClassLoader();
    }
}
