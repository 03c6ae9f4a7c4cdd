/*
 * Robolectric tests of MainActivity's page side: exported files, printing, the clipboard, mail
 * drafts, themes, the page's alerts and confirms, back navigation, links and assets, load timing,
 * insets and the product answers. Most tests call the bridge, or the WebView clients taken from
 * the shadow WebView. They then check started activities, toasts, the log or the last evaluated
 * script. Timed behaviour is checked by moving the paused main looper forward with idle.
 */
package com.caltavel.reset

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.webkit.JsResult
import android.webkit.WebResourceRequest
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import app.bridge.DownloadRejector
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * Moves the main looper's clock forward by ms, running every task that falls due on the way.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * A minimal main-frame GET with a user gesture, enough for the URL checks in the WebView
     * clients.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun base64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.DEFAULT)

    /**
     * Asks to save a two-field CSV and checks that a document picker was started. It then answers
     * the picker with resultCode and target's URI as data, or with no data when target is null.
     */
    private fun MainActivity.pickExport(name: String, resultCode: Int, target: File?) {
        bridge.saveFile(name, "text/csv", base64("a,b"))
        val picker = shadowOf(this).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.action)
        shadowOf(this).receiveResult(picker, resultCode, target?.let { Intent().setData(Uri.fromFile(it)) })
    }

    @Test fun anExportGoesWhereThePickerSays() {
        val activity = launch().get()
        val target = File(app.filesDir, "export.csv")
        // The suggested title keeps only the last path segment and turns the space into an
        // underscore, so "../a b/Report 1.csv" becomes "Report_1.csv".
        activity.bridge.saveFile("../a b/Report 1.csv", "text/csv", base64("a,b"))
        assertEquals("Report_1.csv", shadowOf(activity).peekNextStartedActivityForResult().intent.getStringExtra(Intent.EXTRA_TITLE))
        activity.pickExport("Report 1.csv", Activity.RESULT_OK, target)
        // The bytes decoded from base64 land in the file the picker returned.
        assertEquals("a,b", target.readText())
        assertEquals("Export saved.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun aCancelledPickerOrBadBase64WritesNothingAndAFailedWriteSaysSo() {
        val activity = launch().get()
        // A single character is not valid base64, so no picker is started.
        activity.bridge.saveFile("a.csv", "text/csv", "a")
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        activity.pickExport("a.csv", Activity.RESULT_CANCELED, null)
        // A cancelled picker drops the held payload and shows no toast.
        assertNull(activity.pendingPayload)
        assertEquals(0, ShadowToast.shownToastCount())
        // The target's folder does not exist, so the write fails and a toast reports it.
        activity.pickExport("a.csv", Activity.RESULT_OK, File(app.filesDir, "missing/a.csv"))
        assertEquals("The export could not be saved.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun printingLoadsTheHtmlIntoAWebViewKeptUntilTheActivityGoes() {
        val controller = launch()
        val activity = controller.get()
        activity.bridge.printHtml("<p>entries</p>", "Entries")
        // The HTML goes into a WebView of its own, which stays in webViews while printing.
        val view = activity.webViews.single()
        assertEquals("<p>entries</p>", shadowOf(view).lastLoadDataWithBaseURL.data)
        shadowOf(view).webViewClient.onPageFinished(view, "about:blank")
        // Robolectric has no print service: the framework's PrintManager.print says so when called.
        assertTrue(logged("PrintManager", "Feature android.software.print not available"))
        controller.pause().stop().destroy()
        // Destroying the activity releases every print WebView.
        assertTrue(activity.webViews.isEmpty())
    }

    @Test fun copyPutsTheTextOnTheClipboard() {
        val activity = launch().get()
        activity.bridge.copyText("my entries")
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("my entries", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test fun anEmailDraftOpensOrFalseWhenNoAppTakesItOrTheJsonIsBad() {
        val activity = launch().get()
        val mail = JSONObject().put("to", "a@b.example").put("subject", "Hi & bye").put("body", "x=1").toString()
        // composeEmail returns true when the draft activity is started.
        assertTrue(activity.bridge.composeEmail(mail))
        val draft = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_SENDTO, draft.action)
        // Each field is percent-encoded: '@' becomes %40, spaces %20, '&' %26 and '=' %3D.
        assertEquals("mailto:a%40b.example?subject=Hi%20%26%20bye&body=x%3D1", draft.dataString)
        assertFalse(activity.bridge.composeEmail("{bad"))
        // With no app to take the draft, the same mail now gives false.
        shadowOf(app).checkActivities(true)
        assertFalse(activity.bridge.composeEmail(mail))
    }

    @Test fun aThemeColoursTheScreenAndThePagesDialogs() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webChromeClient
        // Each theme name with its expected colour; sepia is expected to use shell_dark.
        for ((name, colour) in listOf("light" to R.color.shell_light, "midnight" to R.color.shell_midnight, "sepia" to R.color.shell_dark)) {
            activity.bridge.onThemeChanged(name)
            assertEquals(name, activity.themeName)
            assertEquals(ContextCompat.getColor(activity, colour), (activity.root.background as android.graphics.drawable.ColorDrawable).color)
            // An alert raised after the theme change must use the new theme, so the dialog's
            // background attribute is compared with the same colour.
            client.onJsAlert(activity.web, "", "Saved", JsResult {})
            val background = android.util.TypedValue()
            ShadowDialog.getLatestDialog().context.theme.resolveAttribute(android.R.attr.background, background, true)
            assertEquals(ContextCompat.getColor(activity, colour), background.data)
        }
    }

    @Test fun thePagesAlertAndConfirmAreAnsweredByTheirButtons() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webChromeClient
        val confirmed = mutableListOf<Boolean>()
        // Three results: two for the confirms and one for the alert. Each adds its result to
        // confirmed when it is reported.
        val results = listOf(JsResult { confirmed += it.result }, JsResult { confirmed += it.result }, JsResult { confirmed += it.result })
        // zip stops at the two buttons, so only the first two results are used here; the third
        // goes to the alert below.
        for ((result, button) in results.zip(listOf(AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE))) {
            assertTrue(client.onJsConfirm(activity.web, "", "Delete it?", result))
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertEquals("No", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).text)
            dialog.getButton(button).performClick()
            // idle(0) runs the queued button work without moving the clock.
            idle(0)
        }
        // An alert with a null message is still shown.
        assertTrue(client.onJsAlert(activity.web, "", null, results[2]))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle(0)
        // The Yes and the alert's OK each report true. The No is not reported, but it marks its
        // result as cancelled.
        assertEquals(listOf(true, true), confirmed)
        assertTrue(shadowOf(results[1]).wasCancelled())
    }

    @Test fun backGoesBackInThePageWhileItCanThenLeaves() {
        val activity = launch().get()
        // While the WebView can go back, pressing back goes back once and the activity stays open.
        shadowOf(activity.web).setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.web).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no page history, the count stays at one and the activity finishes.
        assertEquals(1, shadowOf(activity.web).goBackInvocations)
        assertTrue(activity.isFinishing)
    }

    @Test fun assetsAreServedAndOtherLinksOpenElsewhere() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // Requests to the asset host are answered from the app's own files, so shell.html comes
        // back as text/html.
        val shell = client.shouldInterceptRequest(activity.web, request("https://appassets.androidplatform.net/assets/shell.html"))
        assertEquals("text/html", shell!!.mimeType)
        assertTrue(shell.data.reader().readText().contains("<title>Reset</title>"))
        // Other hosts get null, which leaves the request to the WebView.
        assertNull(client.shouldInterceptRequest(activity.web, request("https://example.org/x")))
        // Navigation within the asset host stays in the WebView. Any other link is handed to
        // another app, or ends in a toast when no app can take it.
        assertFalse(client.shouldOverrideUrlLoading(activity.web, request("https://appassets.androidplatform.net/assets/shell.html")))
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/x")))
        assertEquals("https://example.org/x", shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.web, request("https://example.org/x")))
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast())
        // A download request is refused and only logged, with its scheme.
        DownloadRejector().onDownloadStart("https://example.org/f.zip", "", "", "application/zip", 1L)
        assertTrue(logged("Dispx", "unexpected download request scheme=https"))
    }

    @Test fun theLoadedPageFadesInAndAsksForAResyncAtMostEvery10s() {
        val activity = launch().get()
        val client = shadowOf(activity.web).webViewClient
        // Ten seconds pass first, so the first finished load may ask for a resync.
        idle(10_000)
        client.onPageFinished(activity.web, "https://appassets.androidplatform.net/assets/shell.html")
        // 1.3 s is enough for the fade-in to reach full opacity.
        idle(1_300)
        assertEquals(1f, activity.web.alpha)
        assertTrue(activity.evaluated!!.contains("window.StrongNative.resyncReminders()"))
        // Marks the last evaluated script. The second load comes within 10 s, so it must leave the
        // marker and ask for no resync.
        activity.web.evaluateJavascript("other", null)
        client.onPageFinished(activity.web, "https://appassets.androidplatform.net/assets/shell.html")
        idle(2_000)
        assertEquals("other", activity.evaluated)
    }

    @Test fun thePageIsKeptClearOfTheSystemBars() {
        val activity = launch().get()
        val insets = WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build()
        // System bars of 24 at the top and 48 at the bottom become the root's padding.
        ViewCompat.dispatchApplyWindowInsets(activity.root, insets)
        assertEquals(24, activity.root.paddingTop)
        assertEquals(48, activity.root.paddingBottom)
    }

    @Test fun theProductCallsAnswerAsWritten() {
        val bridge = launch().get().bridge
        // The version name is read from the JSON that appInfo returns.
        assertEquals("1.1.1-reset2026.10", JSONObject(bridge.appInfo()).getString("versionName"))
        assertEquals("reset", bridge.productId())
        assertEquals("Reset", bridge.productName())
        assertFalse(bridge.productSwitchAvailable())
        // Only one product exists, so switching is off and a request for the picker is only
        // logged.
        bridge.openProductPicker()
        assertTrue(logged("Dispx", "product picker requested, but Reset is a single-product app"))
    }
}
