package app.bridge

import android.app.AlarmManager
import android.content.Context
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import com.caltavel.reset.MainActivity
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/**
 * Every method that needs the activity casts host to MainActivity, so any other Host throws
 * ClassCastException. JavaScript calls arrive off the UI thread, which is why activity work is
 * posted with runOnUiThread.
 */
class JsBridge(ctx: Context, val host: Host) {
    @JavascriptInterface fun productId(): String = "reset"
    @JavascriptInterface fun productName(): String = "Reset"
    @JavascriptInterface fun productSwitchAvailable(): Boolean = false

    // Runs the product picker on the UI thread.
    @JavascriptInterface fun openProductPicker() {
        (host as MainActivity).runOnUiThread { ProductInfo.openProductPicker() }
    }

    // ───── Native persistence ─────

    /** Last storage error message, or null. */
    @JavascriptInterface fun storeLastError(): String? = KeyValueStore.lastError

    @JavascriptInterface fun storeWrite(key: String?, value: String?): Boolean {
        if (key == null || value == null) return false
        if (!KeyValueStore.isValidKey(key)) return false
        if (KeyValueStore.readOnly) return false
        val incoming = key.length + value.length
        val dir = (KeyValueStore.storeFile ?: KeyValueStore.fallbackFile)?.parentFile
        if (dir != null) {
            // Free space is re-read at most every 10 seconds.
            val now = System.currentTimeMillis()
            // Writes less than 10 seconds apart reuse the last reading. If usableSpace throws,
            // Long.MAX_VALUE lets the check pass.
            if (now - KeyValueStore.spaceCheckedAt > 10000L) {
                KeyValueStore.freeSpace = try { dir.usableSpace } catch (t: Throwable) { Long.MAX_VALUE }
                KeyValueStore.spaceCheckedAt = now
            }
            val stored = synchronized(KeyValueStore.lock) {
                var total = 0
                // Sizes are character counts, not bytes, plus 4 per entry. Example: 1,000 stored
                // and 200 incoming need 2,400 free.
                for ((k, v) in KeyValueStore.cache) total += k.length + v.length + 4
                total
            }
            // Refuse the write unless about twice the stored data size is free.
            val needed = (stored + incoming) * 2L
            if (KeyValueStore.freeSpace < needed) {
                Log.w("DispxStore", "refusing write: need ~$needed bytes, ${KeyValueStore.freeSpace} free")
                KeyValueStore.lastError = "storage is full"
                return false
            }
        }
        // Only the in-memory cache changes here; the file is written by the scheduled flush.
        synchronized(KeyValueStore.lock) { KeyValueStore.cache[key] = value }
        // While flushScheduled is true no further flush is queued, so a burst of writes shares one
        // scheduled flush.
        if (!KeyValueStore.flushScheduled) {
            KeyValueStore.flushScheduled = true
            KeyValueStore.executor.schedule(Runnable { KeyValueStore.flush() }, 300L, TimeUnit.MILLISECONDS)
        }
        return true
    }

    @JavascriptInterface fun storeRemove(key: String?) {
        if (key == null || !KeyValueStore.isValidKey(key)) return
        synchronized(KeyValueStore.lock) { KeyValueStore.cache.remove(key) }
        if (!KeyValueStore.flushScheduled) {
            KeyValueStore.flushScheduled = true
            KeyValueStore.executor.schedule(Runnable { KeyValueStore.flush() }, 300L, TimeUnit.MILLISECONDS)
        }
        // A removed reminder key also cancels that one reminder.
        var reminderId: String? = null
        // The first matching prefix wins. The id is the rest of the key after it and may be empty.
        for (prefix in ProductInfo.storagePrefixes) {
            val reminderPrefix = prefix + "private.reminder."
            if (key.startsWith(reminderPrefix)) {
                reminderId = key.substring(reminderPrefix.length)
                break
            }
        }
        reminderId?.let { NotificationHelper.cancel(host as MainActivity, it) }
    }

    @JavascriptInterface fun storeClear() {
        // The page's keys and the pending map are emptied under one lock, so no other thread sees
        // one cleared without the other. Native keys (licence, first run, reminders) stay.
        synchronized(KeyValueStore.lock) { KeyValueStore.cache.keys.removeAll { KeyValueStore.isValidKey(it) }; KeyValueStore.pending.clear() }
        // File deletion runs on the store executor rather than the calling thread.
        KeyValueStore.executor.execute { KeyValueStore.deleteFiles() }
        NotificationHelper.cancel(host as MainActivity, "*")   // settings wipe ⇒ cancel every reminder
    }

    // Page console messages are ignored.
    @JavascriptInterface fun log(msg: String?) {}

    @JavascriptInterface fun onShellReady() {
        val activity = host as MainActivity
        activity.runOnUiThread { activity.onShellReady() }
    }

    @JavascriptInterface fun onThemeChanged(theme: String?) {
        // A null theme is applied as "dark".
        val t = theme ?: "dark"
        val activity = host as MainActivity
        activity.runOnUiThread { activity.applyTheme(t) }
    }

    @JavascriptInterface fun notificationPermission(): String = NotificationHelper.permissionState(host as MainActivity)

    // Open this app's notification settings.
    @JavascriptInterface fun openNotificationSettings() {
        val activity = host as MainActivity
        activity.runOnUiThread { activity.openNotificationSettings() }
    }

    // Request notification permission now.
    @JavascriptInterface fun requestNotificationPermission() {
        val activity = host as MainActivity
        activity.runOnUiThread { activity.requestNotificationAccess() }
    }

    // Exact-alarm capability on API 31+, where SCHEDULE_EXACT_ALARM is grantable.
    @JavascriptInterface fun exactAlarmPermission(): String {
        val activity = host as MainActivity
        if (Build.VERSION.SDK_INT >= 31) {
            // canScheduleExactAlarms exists only from API 31, so the version check must guard this
            // call.
            val alarmGranted = (activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager).canScheduleExactAlarms()
            if (!alarmGranted) return "notgranted"
        }
        return "granted"   // below API 31: no separate grant
    }

    // Open the exact-alarm grant flow on the UI thread.
    @JavascriptInterface fun requestExactAlarmPermission() {
        val activity = host as MainActivity
        activity.runOnUiThread { activity.requestExactAlarmPermission() }
    }

    // Schedule one reminder from its JSON description.
    @JavascriptInterface fun scheduleReminder(json: String?) {
        // Null or blank JSON is dropped without scheduling anything.
        if (json == null || json.isBlank()) return
        val activity = host as MainActivity
        activity.runOnUiThread { NotificationHelper.scheduleOne(activity, json) }
    }
    // Cancel one reminder by its key, or everything ("*").
    @JavascriptInterface fun cancelReminder(key: String?) {
        if (key == null || key.isBlank()) return
        NotificationHelper.cancel(host as MainActivity, key)
    }
    @JavascriptInterface fun cancelAllReminders() {
        NotificationHelper.cancel(host as MainActivity, "*")
    }
    // Day-off reminders; null is ignored. Dispatched to the UI thread.
    @JavascriptInterface fun setDayOffReminders(json: String?) {
        if (json != null) {
            val activity = host as MainActivity
            activity.runOnUiThread { activity.setDayOffReminders(json) }
        }
    }

    // Check-in reminders.
    @JavascriptInterface fun setCheckinReminders(json: String?) {
        if (json != null) {
            val activity = host as MainActivity
            activity.runOnUiThread { activity.setCheckinReminders(json) }
        }
    }
    @JavascriptInterface fun setReviewReminders(json: String?) {
        if (json != null) {
            val activity = host as MainActivity
            activity.runOnUiThread { activity.setReviewReminders(json) }
        }
    }

    @JavascriptInterface fun appInfo(): String =
        JSONObject().put("versionName", "1.1.1-reset2026.10").toString()

    @JavascriptInterface fun saveFile(fileName: String?, mimeType: String?, base64Data: String?) {
        // A blank name or null data saves nothing. mimeType is not used here. Malformed Base64
        // throws, is logged and drops the export.
        if (fileName == null || fileName.isBlank() || base64Data == null) return
        val bytes = try { Base64.decode(base64Data, Base64.DEFAULT) } catch (t: Throwable) { Log.e("DispxBridge", "export decode failed", t); return }
        // Reduce the web-content filename to one safe file name component.
        val safe = fileName.substringAfterLast('/').substringAfterLast('\\').replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "reset_export" }
        // Hand off to the main thread to save the export.
        val activity = host as MainActivity
        // Example: "../a b/Report 1.csv" becomes "Report_1.csv", and "dir/" falls back to
        // "reset_export".
        activity.runOnUiThread { activity.saveExport(safe, bytes) }
    }

    // Print an HTML document; a blank job name falls back to the product name.
    @JavascriptInterface fun printHtml(html: String?, jobName: String?) {
        if (html.isNullOrEmpty()) return
        val safeJobName = jobName?.takeIf { it.isNotBlank() } ?: run { ProductInfo.initialize(); "Reset" }
        val activity = host as MainActivity
        activity.runOnUiThread { activity.startPrint(html, safeJobName) }
    }

    @JavascriptInterface fun copyText(text: String?) {
        // A null text is copied as an empty string.
        val t = text ?: ""
        val activity = host as MainActivity
        activity.runOnUiThread { activity.copyText(t) }
    }

    // Open an e-mail draft from a JSON payload with "to", "subject" and "body".
    @JavascriptInterface fun composeEmail(json: String?): Boolean {
        if (json == null) return false
        // optString turns missing fields into empty strings. Malformed JSON or any exception from
        // the composer returns false.
        return try {
            val o = JSONObject(json)
            (host as MainActivity).openFeedbackComposer(o.optString("to"), o.optString("subject"), o.optString("body"))
        } catch (t: Throwable) {
            android.util.Log.e("DispxBridge", "composeEmail: bad payload", t); false
        }
    }

    // Debug hooks; release builds ignore them.
    @JavascriptInterface fun debugApplyLicense(token: String): String = "release build: ignored"
    @JavascriptInterface fun debugEntitlement(): String = "{}"
    @JavascriptInterface fun debugAgeTrial(days: Int): String = "release build: ignored"
    @JavascriptInterface fun debugClearLicense(): String = "release build: ignored"
}
