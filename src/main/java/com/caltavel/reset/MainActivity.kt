/*
 * Hosts a page shell served from the app's assets in a WebView and decides at start-up whether
 * that shell may open. onCreate sets up the window and web view, then builds an Entitlement from a
 * stored licence or from a 30-day trial counted from the first run. An entitlement that has not
 * expired goes straight to loadShell. An expired one shows a native screen whose actions call
 * loadShell later with the store set read-only or writable. loadShell puts a JSON snapshot of
 * KeyValueStore ahead of the bootstrap script, so the page sees stored values before its own code
 * runs. Where the WebView cannot run document-start scripts, only a static layout is shown.
 */
package com.caltavel.reset

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.text.InputType
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.ActivateAction
import app.bridge.AssetWebViewClient
import app.ClickAction
import app.bridge.DeferredAction
import app.bridge.DownloadRejector
import app.Entitlement
import app.EntitlementSection
import app.EntitlementState
import app.bridge.Host
import app.bridge.JsBridge
import app.bridge.KeyValueStore
import app.bridge.MainActivityTask
import app.bridge.NotificationHelper
import app.OfferSection
import app.PasteAction
import app.bridge.ProductInfo
import app.bridge.ResultCallback
import app.ShellBackCallback
import app.ShellWindowListener
import app.bridge.ShellChromeClient
import java.io.ByteArrayOutputStream
import java.util.Locale
import org.json.JSONObject
import util.LicenseCodes

/**
 * Host implementation and target of the bridge calls. Everything that touches web or root assumes
 * onCreate took the document-start path, because only that path creates them.
 */
class MainActivity : AppCompatActivity(), Host {

    /**
     * True once reminder ids may go straight to dispatchReminder. onNewIntent otherwise parks them
     * in pendingReminderId. The expired screen's actions set it back to false just before they
     * load the shell.
     */
    @JvmField var shellReady = false
    lateinit var root: FrameLayout
    lateinit var web: WebView
    @JvmField var themeName: String = "dark"
    @JvmField var pendingReminderId: String? = null
    /**
     * File name and bytes from saveExport, held while the document picker is open. A second export
     * started before the picker answers replaces the first.
     */
    @JvmField var pendingPayload: Pair<String, ByteArray>? = null
    /**
     * Off-screen print views, kept referenced here until onDestroy destroys them.
     */
    val webViews: MutableList<WebView> = mutableListOf()
    @JvmField var resumeAfterPermission = false
    /**
     * Guards the one-time addDocumentStartJavaScript call. A later loadShell reuses the snapshot
     * taken on the first call.
     */
    var documentStartInstalled = false
    @JvmField var timestampMs = 0L

    @Suppress("UNCHECKED_CAST")
    @JvmField val primaryLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission(), ResultCallback(this, 0) as ActivityResultCallback<Boolean>)

    @Suppress("UNCHECKED_CAST")
    val secondaryLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*"), ResultCallback(this, 1) as ActivityResultCallback<Uri?>)

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        splash.setKeepOnScreenCondition(ResultCallback(this, 2))
        splash.setOnExitAnimationListener(ShellWindowListener())
        // From API 30 the decor is told not to fit system windows. Older versions instead add
        // flags to the existing systemUiVisibility value with or, leaving the flags already set in
        // place.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            val decorView = window.decorView
            decorView.systemUiVisibility = decorView.systemUiVisibility or 0x700
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            window.attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // Without document-start scripts the snapshot cannot reach the page before it runs, so a
        // static layout is shown instead. shellReady is set so that onNewIntent passes ids to
        // dispatchReminder, which returns at once because web was never created.
        if (!WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            setContentView(R.layout.activity_main)
            findViewById<TextView>(R.id.loading_brand)?.let {
                ProductInfo.ensureLoaded()
                it.text = getString(R.string.loading_brand, "Reset")
            }
            shellReady = true
            return
        }

        root = FrameLayout(this).apply {
            id = R.id.rootView
            setBackgroundColor(themeColor("dark"))
        }
        web = WebView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(themeColor("dark"))
            isVerticalScrollBarEnabled = false
            overScrollMode = View.OVER_SCROLL_NEVER
            // Starts fully transparent; loadShell's 8-second fallback makes it visible if nothing
            // else has by then.
            alpha = 0f
        }
        root.addView(web)
        ViewCompat.setOnApplyWindowInsetsListener(root, ShellWindowListener())

        web.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = false
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            cacheMode = WebSettings.LOAD_NO_CACHE
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mediaPlaybackRequiresUserGesture = true
            setGeolocationEnabled(false)
            // Follows the system font scale within 85 to 200 percent. For example, a scale of 0.8
            // gives 80, which becomes 85, and a scale of 1.3 gives 130, which is kept.
            textZoom = (resources.configuration.fontScale * 100)
                .toInt().coerceIn(85, 200)
            builtInZoomControls = false
            displayZoomControls = false
        }
        // webkit 1.4.0 has no ALGORITHMIC_DARKENING feature: the platform setting stands for it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            web.settings.isAlgorithmicDarkeningAllowed = false
        }

        onBackPressedDispatcher.addCallback(this, ShellBackCallback(this))

        // Serves files under /assets/ from the APK on the appassets.androidplatform.net origin
        // that loadShell loads and that the startup script is limited to.
        val loader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
            .build()
        web.webViewClient = AssetWebViewClient(this, loader)

        web.webChromeClient = ShellChromeClient(this)

        // The page reaches JsBridge under the name DispxNative.
        web.addJavascriptInterface(JsBridge(this, this), "DispxNative")

        web.setDownloadListener(DownloadRejector())

        NotificationHelper.createChannels(this)

        val channels = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notificationChannels.size
        Log.i("Dispx", "notification channels ready ($channels)")

        // Reminder id from the launching intent; later intents arrive through onNewIntent.
        pendingReminderId = intent?.getStringExtra("com.caltavel.dispatcherstrong.REMINDER_ID")

        if (!KeyValueStore.isHydrated()) {
            Log.e("Dispx", "store not hydrated before load; the shell may see an empty store")
        }

        Log.i("Dispx", "product=reset (Reset) prefix=reset.v1.")

        val store = KeyValueStore
        store.hydrate(this)
        // The device code is passed into licence parsing, so a licence string is checked against
        // this device. The same code goes into every Entitlement built below.
        val deviceCode = LicenseCodes.deviceCode(this)
        val lic = run {
            val stored = store.get("sub.license")
            val parsed = stored?.let { s ->
                LicenseCodes.parseLicense(s, deviceCode).also {
                    // A stored licence that fails to verify is logged and then treated as absent,
                    // so the trial branch decides the state.
                    if (it == null) Log.w("DispxEntitlement", "stored licence did not verify")
                }
            }
            if (parsed != null) {
                // Whole days since the Unix epoch in UTC, from integer division by 86,400,000 ms.
                val today = System.currentTimeMillis() / 86_400_000L
                val days = (parsed.expiresEpochDay - today).toInt()
                // The expiry day itself still counts. If expiresEpochDay is 19010 and today is
                // 19010, days is 0 and the state is LICENSED; on day 19011 days is -1 and the
                // state is EXPIRED.
                if (days >= 0) Entitlement(EntitlementState.LICENSED, days, parsed.licenseId, deviceCode)
                else Entitlement(EntitlementState.EXPIRED, 0, parsed.licenseId, deviceCode)
            } else {
                // 30-day trial counted from the first recorded run
                val firstRunRaw = store.get("sub.firstRunEpochDay")?.toLongOrNull()
                val firstRun = firstRunRaw
                    ?: (System.currentTimeMillis() / 86_400_000L).also { store.put("sub.firstRunEpochDay", it.toString()) }
                val today = System.currentTimeMillis() / 86_400_000L
                // A clock set earlier than the recorded first run counts as zero elapsed days
                // rather than adding days.
                val elapsed = (today - firstRun).let { if (it < 0) 0L else it }
                // Example: first run on day 19000 and today 19012 gives an elapsed of 12 and 18
                // remaining, so the state is TRIAL. On day 19030 remaining is 0, so the state is
                // EXPIRED.
                val remaining = (30 - elapsed).toInt()
                if (remaining > 0) Entitlement(EntitlementState.TRIAL, remaining, null, deviceCode)
                else Entitlement(EntitlementState.EXPIRED, 0, null, deviceCode)
            }
        }
        val verdict = lic
        Log.i("Dispx", "channel=direct state=${verdict.state} daysRemaining=${verdict.daysRemaining}")
        if (verdict.state != EntitlementState.EXPIRED) {
            loadShell()
        } else {
            // Marked ready so reminder ids reaching onNewIntent while this screen shows go to
            // dispatchReminder rather than being parked.
            shellReady = true
            // Reading and exporting past entries loads the shell with the store read-only. A
            // successful activation loads it with writes allowed again. Both clear shellReady
            // first, because the shell has to report ready once more.
            val onVault = DeferredAction(1, { KeyValueStore.readOnly = true; shellReady = false; loadShell() })
            val onActivated = DeferredAction(1, { KeyValueStore.readOnly = false; shellReady = false; loadShell() })
            val scroll = ScrollView(this).apply {
                setBackgroundColor(-16116706)
                isFillViewport = true
            }
            val col = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    LicenseCodes.dp(this@MainActivity, 24),
                    LicenseCodes.dp(this@MainActivity, 40),
                    LicenseCodes.dp(this@MainActivity, 24),
                    LicenseCodes.dp(this@MainActivity, 32)
                )
            }
            scroll.addView(col, ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            ProductInfo.ensureLoaded()
            LicenseCodes.addText(this, col, "Reset".uppercase(Locale.ROOT), 12f, -2575778, true).letterSpacing = 0.18f
            LicenseCodes.addText(this, col, "Your free month has ended.", 26f, -1382436, true, 10)
            LicenseCodes.addText(this, col, "Everything you have written is still here and still yours. Subscribe to carry on using the tools, or open your entries to read and export them at any time.", 15f, -5786948, topDp = 10)
            LicenseCodes.addSection(this, col, OfferSection(this))
            LicenseCodes.addButton(this, col, "Subscribe", true, 18, ClickAction(0, this))
            LicenseCodes.addText(this, col, "Already subscribed? Paste the licence key from your receipt.", 14f, -5786948, topDp = 22)
            val key = EditText(this).apply {
                hint = "Licence key"
                setHintTextColor(-9667961)
                setTextColor(-1382436)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
                minHeight = LicenseCodes.dp(this@MainActivity, 52)
                inputType = InputType.TYPE_CLASS_TEXT or
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE or
                    InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                setPadding(
                    LicenseCodes.dp(this@MainActivity, 14), LicenseCodes.dp(this@MainActivity, 12),
                    LicenseCodes.dp(this@MainActivity, 14), LicenseCodes.dp(this@MainActivity, 12)
                )
                background = GradientDrawable().apply {
                    setColor(-15786453)
                    cornerRadius = LicenseCodes.dp(this@MainActivity, 10).toFloat()
                    setStroke(LicenseCodes.dp(this@MainActivity, 1), -14403769)
                }
                contentDescription = "Licence key"
            }
            col.addView(key, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = LicenseCodes.dp(this@MainActivity, 10) })
            // Message line for the activation flow. It starts GONE, so it takes no space until it
            // is made visible.
            val status = TextView(this).apply {
                setTextColor(-1528736)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                visibility = View.GONE
            }
            col.addView(status, LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = LicenseCodes.dp(this@MainActivity, 8) })
            LicenseCodes.addButton(this, col, "Activate", false, 10, ActivateAction(this, key, onActivated, status))
            // A nullable cast, so a missing clipboard service gives null here rather than an
            // exception.
            val cm = getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
            LicenseCodes.addButton(this, col, "Paste from clipboard", false, 8, PasteAction(cm, this, key, 0))
            LicenseCodes.addSection(this, col, EntitlementSection(this, verdict))
            LicenseCodes.addButton(this, col, "See and export my entries", false, 22, ClickAction(1, onVault))
            ProductInfo.ensureLoaded()
            LicenseCodes.addText(this, col, "Reset is not an emergency service and does not provide medical diagnosis or treatment. In a crisis, call or text 988 in the US, or call 911.", 12f, -5786948, topDp = 24).gravity = Gravity.CENTER
            setContentView(scroll)
        }
    }

    override fun onDestroy() {
        // Print views are destroyed and the list is emptied before the main view.
        webViews.forEach { it.destroy() }
        webViews.clear()
        // web exists on both the shell and expired paths and is missing only when document-start
        // scripts are unsupported. It is detached from its parent before destroy().
        if (::web.isInitialized) {
            (web.parent as? ViewGroup)?.removeView(web)
            web.destroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent, so later getIntent() calls see this one rather than the
        // launching intent.
        setIntent(intent)
        val id = intent.getStringExtra("com.caltavel.dispatcherstrong.REMINDER_ID") ?: return
        // An id arriving before the shell is ready overwrites any id still pending, so only the
        // most recent one is kept.
        if (shellReady) dispatchReminder(id) else pendingReminderId = id
    }

    override fun onPause() {
        super.onPause()
        // The web view is never created when the WebView lacks document-start scripts
        if (::web.isInitialized) {
            web.onPause()
            // pauseTimers acts on every WebView in the process, including any print views that are
            // still loading.
            web.pauseTimers()
        }
        // Called on every pause, on all three onCreate paths, whether or not a web view exists.
        KeyValueStore.flush(4000L)
    }

    override fun onResume() {
        super.onResume()
        if (::web.isInitialized) {
            web.resumeTimers()
            web.onResume()
        }
    }

    /**
     * Called directly from onCreate, or later from the expired screen's deferred actions. Each
     * call swaps the content view to root and reloads the page.
     */
    fun loadShell() {
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT") && !documentStartInstalled) {
            documentStartInstalled = true
            val boot = assets.open("bootstrap.js").use {
                val out = ByteArrayOutputStream()
                it.copyTo(out)
                out.toString("UTF-8")
            }
            // The snapshot is taken under the store's lock, so the cache is not read while another
            // thread changes it.
            val snapshot = synchronized(KeyValueStore.lock) {
                JSONObject(KeyValueStore.cache).toString()
            }
            // The shell starts with the stored values already in place
            val combined = "window.__DSTRONG_SNAPSHOT__=$snapshot;\n$boot"
            // The script is injected only into frames whose origin matches the asset loader's
            // origin.
            WebViewCompat.addDocumentStartJavaScript(
                web,
                combined,
                setOf("https://appassets.androidplatform.net")
            )
            val c = KeyValueStore.counts()
            Log.i("Dispx", "document-start script installed (product=reset content=${c.first} private=${c.second} entitle=${c.third})")
        }
        setContentView(root)
        web.loadUrl("https://appassets.androidplatform.net/assets/shell.html")
        web.postDelayed({
            // If the page has not made itself visible after 8 s, it is shown at once, with no
            // fade.
            if (web.alpha < 0.01f) {
                web.animate().alpha(1f).setDuration(0).start()
            }
        }, 8000L)
    }

    // Host contract

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun openReminder(id: String) {
        // WebView methods have to be called on the UI thread, so dispatchReminder is posted there.
        runOnUiThread { dispatchReminder(id) }
    }

    override fun openFeedbackComposer(to: String, subject: String, body: String): Boolean {
        // Each part is URI-encoded, so an ampersand or question mark in the subject or body cannot
        // split the query.
        val uri = Uri.parse(
            "mailto:" + Uri.encode(to) +
            "?subject=" + Uri.encode(subject) +
            "&body=" + Uri.encode(body)
        )
        val intent = Intent(Intent.ACTION_SENDTO, uri)
        return try {
            startActivity(intent)
            Log.i("Dispx", "feedback composer opened")
            true
        } catch (_: ActivityNotFoundException) {
            Log.i("Dispx", "no email app; shell will show the address instead")
            false
        }
    }

    override fun requestExactAlarmPermission() {
        // Exact alarms need no grant below API 31, and the settings screen and
        // canScheduleExactAlarms only exist from that level.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return
        val am = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) return
        // Any failure to open the settings screen falls back to a toast rather than propagating.
        try {
            startActivity(Intent(
                Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                Uri.fromParts("package", packageName, null)
            ))
        } catch (_: Throwable) {
            showToast(getString(R.string.exact_alarm_toast))
        }
    }

    fun dispatchReminder(id: String) {
        // Keeps only letters, digits, underscore, hyphen and dot, so no quote or backslash can end
        // the string literal below. For example, rem-1'); x becomes rem-1x.
        val safe = id.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }
        if (safe.isEmpty()) return
        // The static loading screen has no web view, so an id that arrives while it shows is dropped.
        if (!::web.isInitialized) return
        // Errors thrown by the page are caught in the script itself, and no result callback is
        // passed.
        web.evaluateJavascript("try{App.remOpen('$safe')}catch(e){}", null)
        Log.i("Dispx", "opened reminder $safe from a notification")
    }

    // Bridge calls, on the UI thread

    fun onShellReady() = MainActivityTask(this, 1).run()

    fun openNotificationSettings() = MainActivityTask(this, 0).run()

    fun requestNotificationAccess() = MainActivityTask(this, 4).run()

    fun onNotificationsReady() = NotificationHelper.refreshState(this, "ready")

    /**
     * Each setter replaces one named set of reminders: dayoff, checkin or review.
     */
    fun setDayOffReminders(json: String) = setReminders("dayoff", json)

    fun setCheckinReminders(json: String) = setReminders("checkin", json)

    fun setReviewReminders(json: String) = setReminders("review", json)

    // A set of reminders wants notifications: they are asked for when missing (MainActivityTask mode 2).
    private fun setReminders(set: String, json: String) {
        NotificationHelper.replaceSet(this, set, json)
        MainActivityTask(this, 2).run()
    }

    fun saveExport(name: String, bytes: ByteArray) {
        // Held until the picker answers (ResultCallback mode 1).
        pendingPayload = name to bytes
        // The name becomes the suggested title in the create-document picker, which accepts any
        // MIME type.
        secondaryLauncher.launch(name)
    }

    fun startPrint(html: String, jobName: String) {
        // Never attached to the window; it exists only to lay out the HTML for the print
        // framework.
        val view = WebView(this)
        webViews.add(view)
        view.webViewClient = object : WebViewClient() {
            // The print job starts once the page has finished loading, using default print
            // attributes.
            override fun onPageFinished(page: WebView, url: String?) {
                val printManager = getSystemService(Context.PRINT_SERVICE) as PrintManager
                printManager.print(jobName, page.createPrintDocumentAdapter(jobName), PrintAttributes.Builder().build())
            }
        }
        // A null base URL loads the HTML without giving it the shell's asset origin.
        view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
    }

    fun copyText(text: String) {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("Reset", text))
    }

    fun applyTheme(name: String) {
        // Needs both root and web, which exist only when onCreate took the document-start path.
        themeName = name
        val colour = themeColor(name)
        root.setBackgroundColor(colour)
        web.setBackgroundColor(colour)
    }

    /**
     * Any name other than light or midnight falls back to the dark colour, so an unknown name such
     * as sepia gives shell_dark.
     */
    fun themeColor(name: String): Int = ContextCompat.getColor(this, when (name) {
        "light" -> R.color.shell_light
        "midnight" -> R.color.shell_midnight
        else -> R.color.shell_dark
    })
}
