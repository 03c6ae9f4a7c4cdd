/*
 * Routes the system back gesture into the WebView's page history before letting the activity
 * handle it.
 */
package app

import androidx.activity.OnBackPressedCallback
import com.caltavel.reset.MainActivity

/** Back goes back in the page while it can; else it leaves as Android would. */
class ShellBackCallback(private val activity: MainActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (activity.web.canGoBack()) {
            activity.web.goBack()
            return
        }
        // Disabled during the dispatch so the dispatcher skips this callback instead of calling it
        // again, then re-enabled for the next press.
        isEnabled = false
        activity.onBackPressedDispatcher.onBackPressed()
        isEnabled = true
    }
}
