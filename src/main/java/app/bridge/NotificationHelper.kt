/*
 * Every change goes through schedule or unschedule, and both write the map back with
 * KeyValueStore.put. Schedule sets an alarm whose PendingIntent carries the reminder JSON and
 * records the reminder in the scheduled map. Unschedule cancels the alarms and notifications of
 * chosen ids and drops them from that map. A fired alarm reaches post through ReminderReceiver,
 * and the Snooze action leads through SnoozeActivity to snooze. The map is keyed by id, so
 * rescheduling an id replaces its entry and its alarm.
 */
package app.bridge

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.caltavel.reset.MainActivity
import com.caltavel.reset.SnoozeActivity
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reminders and their notifications. A reminder is one JSON object:
 * {"id": "r1", "at": epoch milliseconds, "title": "...", "body": "..."}; the three sets
 * (day off, check-in, review) take a JSON array of them. What is scheduled is kept under the
 * native key "notifications.reminders", so that it can be cancelled and replaced.
 */
object NotificationHelper {
    const val CHANNEL = "reminders"
    const val EXTRA_REMINDER_ID = "com.caltavel.dispatcherstrong.REMINDER_ID"
    const val EXTRA_REMINDER = "com.caltavel.reset.REMINDER"
    const val SNOOZE_MS = 10 * 60_000L
    private const val SCHEDULED = "notifications.reminders"

    @JvmStatic fun createChannels(context: Context) {
        // Creating a channel whose id already exists does not add a second one, so this can run on
        // every start.
        val channel = NotificationChannel(CHANNEL, "Reminders", NotificationManager.IMPORTANCE_DEFAULT)
        context.notifications().createNotificationChannel(channel)
    }

    @JvmStatic fun permissionState(context: Context): String {
        // Granted needs the app-wide notification switch and, from Android 13 (TIRAMISU) on, the
        // POST_NOTIFICATIONS runtime permission.
        val allowed = NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED)
        return if (allowed) "granted" else "notgranted"
    }

    /** Records the permission as it is now ("notifications.permission"). */
    @JvmStatic fun refreshState(context: Context, reason: String) {
        val state = permissionState(context)
        KeyValueStore.put("notifications.permission", state)
        Log.i("Dispx", "notification permission $state ($reason)")
    }

    @JvmStatic fun scheduleOne(context: Context, json: String) {
        val reminder = try { JSONObject(json) } catch (e: Exception) {
            Log.w("Dispx", "reminder dropped: bad JSON")
            return
        }
        schedule(context, reminder)
    }

    /** Cancels the reminder [id] (its alarm and its notification), or every one for "*". */
    @JvmStatic fun cancel(context: Context, id: String) =
        unschedule(context) { scheduled -> if (id == "*") scheduled.keys().asSequence().toList() else listOf(id) }

    /** Replaces the reminders of [set] with those in [json], an array of reminders. */
    @JvmStatic fun replaceSet(context: Context, set: String, json: String) {
        val reminders = try { JSONArray(json) } catch (e: Exception) {
            Log.w("Dispx", "$set reminders dropped: bad JSON")
            return
        }
        // The bad-JSON check comes first, so a malformed array leaves the current set scheduled.
        // Ids are collected into a list before unschedule removes them, so the map never changes
        // while its keys are being iterated.
        unschedule(context) { scheduled ->
            scheduled.keys().asSequence().filter { scheduled.getJSONObject(it).optString("set") == set }.toList()
        }
        for (i in 0 until reminders.length()) {
            // Non-object elements are skipped. Each kept reminder is tagged with its set so the
            // next replaceSet can find it, and schedule drops any without an id or a positive
            // time.
            reminders.optJSONObject(i)?.let { schedule(context, it.put("set", set)) }
        }
    }

    /** Puts the reminder in [json] off by [SNOOZE_MS]; false when it is not a reminder. */
    @JvmStatic fun snooze(context: Context, json: String): Boolean {
        val reminder = try { JSONObject(json) } catch (e: Exception) { return false }
        // Clears the shown notification, using the same tag id and number 0 as post, before
        // rescheduling.
        context.notifications().cancel(reminder.optString("id"), 0)
        // The id is unchanged, so schedule replaces its alarm and map entry: at now = 1,000,000
        // the new time is 1,600,000.
        return schedule(context, reminder.put("at", System.currentTimeMillis() + SNOOZE_MS))
    }

    /** The receiver's part: posts the reminder's notification, which opens it in the page. */
    @JvmStatic fun post(context: Context, json: String) {
        val reminder = try { JSONObject(json) } catch (e: Exception) { return }
        val id = reminder.optString("id")
        val open = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_REMINDER_ID, id)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        // The reminder itself comes from this intent's JSON extra. Its reminder: data URI keeps
        // the PendingIntents of different ids apart.
        val snooze = Intent(context, SnoozeActivity::class.java)
            .setData(reminderUri(id))
            .putExtra(EXTRA_REMINDER, json)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // Both PendingIntents use the id's hash as request code but target different activities,
        // so neither replaces the other. A missing body shows as empty text.
        val notification = Notification.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle(reminder.optString("title", "Reset"))
            .setContentText(reminder.optString("body"))
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(context, id.hashCode(), open, flags))
            .addAction(Notification.Action.Builder(null, "Snooze",
                PendingIntent.getActivity(context, id.hashCode(), snooze, flags)).build())
            .build()
        // Tagged with the id and numbered 0, so each reminder has one notification that snooze and
        // unschedule cancel by the same pair.
        context.notifications().notify(id, 0, notification)
    }

    private fun schedule(context: Context, reminder: JSONObject): Boolean {
        val id = reminder.optString("id")
        val at = reminder.optLong("at")
        // optLong gives 0 for a missing or non-numeric "at", so both are refused here, as is a
        // blank id.
        if (id.isBlank() || at <= 0) {
            Log.w("Dispx", "reminder dropped: it needs an id and a time")
            return false
        }
        val am = context.alarms()
        val alarm = alarmIntent(context, id, reminder.toString())
        // Uses an exact alarm below Android 12 (S) or when exact alarms are allowed; otherwise an
        // inexact one that may fire after at.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()) {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm)
        } else {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarm)
        }
        // Records the reminder, including any "set" tag, under its id, replacing an earlier entry
        // with that id.
        KeyValueStore.put(SCHEDULED, scheduled().put(id, reminder).toString())
        return true
    }

    // Cancels the alarm and the notification of each id and takes it off the scheduled list.
    private fun unschedule(context: Context, ids: (JSONObject) -> List<String>) {
        val scheduled = scheduled()
        for (id in ids(scheduled)) {
            // The alarm is found without the JSON, because PendingIntent matching ignores extras
            // and compares action, data and component.
            context.alarms().cancel(alarmIntent(context, id, null))
            context.notifications().cancel(id, 0)
            scheduled.remove(id)
        }
        KeyValueStore.put(SCHEDULED, scheduled.toString())
    }

    /**
     * A missing key and JSON that fails to parse both give an empty map, which the next write then
     * stores.
     */
    private fun scheduled(): JSONObject =
        KeyValueStore.get(SCHEDULED)?.let { try { JSONObject(it) } catch (e: Exception) { null } } ?: JSONObject()

    private fun Context.notifications() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    private fun Context.alarms() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

    private fun reminderUri(id: String) = Uri.fromParts("reminder", id, null)

    // One alarm per id: the intents differ in their data, so each id has its own PendingIntent.
    private fun alarmIntent(context: Context, id: String, json: String?): PendingIntent {
        val intent = Intent(context, ReminderReceiver::class.java).setData(reminderUri(id)).putExtra(EXTRA_REMINDER, json)
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }
}
