/*
 * Robolectric tests of MainActivity's notification and reminder side, driven through the page
 * bridge the way the page would call it. Each test launches the activity, calls bridge methods,
 * then checks the shadow AlarmManager and NotificationManager, the log and the store.
 * answerPermission answers a permission request, so it must follow a call that asks for one.
 * Reminders are JSON built by reminder and set one hour ahead, and scheduledIds reads them back by
 * id.
 */
package com.caltavel.reset

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.bridge.KeyValueStore
import app.bridge.NotificationHelper
import app.bridge.ReminderReceiver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    /**
     * One hour ahead (3,600,000 ms), so every reminder a test schedules lies in the future.
     */
    private val at = System.currentTimeMillis() + 3_600_000L
    /**
     * Getters, so each use takes the shadow of the current application's service.
     */
    private val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /**
     * A reminder as the page sends it, as a JSON string: its id, its trigger time in epoch
     * milliseconds, a title and a body.
     */
    private fun reminder(id: String) = JSONObject().put("id", id).put("at", at).put("title", "Walk").put("body", "Time to walk").toString()

    /**
     * Ids of all scheduled alarms, read from their PendingIntents and sorted, so a test can
     * compare them whatever order they were set in.
     */
    private fun scheduledIds() = alarms.scheduledAlarms.map { it.operation!!.intentData() }.sorted()

    /**
     * The part of the saved intent's data URI after the scheme, where the tests find the reminder
     * id; it fails if the intent has no data.
     */
    private fun android.app.PendingIntent.intentData() = shadowOf(this).savedIntent.data!!.schemeSpecificPart

    /**
     * Answers the latest request as the user would. It checks that only POST_NOTIFICATIONS was
     * asked for, grants the permission to the shadow app first when granted so later checks see
     * it, and passes the matching result code to onRequestPermissionsResult.
     */
    private fun MainActivity.answerPermission(granted: Boolean) {
        val request = shadowOf(this).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        if (granted) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // Android's own dispatch ends the request, so that another can be made.
        ReflectionHelpers.setField(this, "mHasCurrentPermissionsRequest", false)
    }

    @Test fun channelsAreCreatedAtStart() {
        launch()
        // Exactly one channel exists right after launch, and its creation is logged with that
        // count.
        assertEquals(1, notifications.notificationChannels.size)
        assertTrue(logged("Dispx", "notification channels ready (1)"))
    }

    @Test fun thePermissionIsReportedAskedForAndTheAnswerRecorded() {
        val activity = launch().get()
        // Before any answer, the bridge reports "notgranted".
        assertEquals("notgranted", activity.bridge.notificationPermission())
        activity.bridge.requestNotificationPermission()
        activity.answerPermission(granted = true)
        // Asking is recorded in the store, and once the answer comes the page is told to route
        // again.
        assertEquals("true", KeyValueStore.get("notifications.asked"))
        assertEquals("try{App.route()}catch(e){}", activity.evaluated)
        assertEquals("granted", activity.bridge.notificationPermission())
        // A plain request has no pending reminder to resume, so the ready line is not logged.
        assertFalse(logged("Dispx", "notification permission granted (ready)"))
    }

    @Test fun aReminderSetWaitsForThePermissionAndGoesOnOnlyWhenGranted() {
        val activity = launch().get()
        activity.bridge.setCheckinReminders("[${reminder("c1")}]")
        // Setting reminders without the permission asks for it and marks the activity to go on
        // once it is answered.
        assertTrue(activity.resumeAfterPermission)
        activity.answerPermission(granted = false)
        // A denial clears that mark and logs nothing.
        assertFalse(activity.resumeAfterPermission)
        assertFalse(logged("Dispx", "notification permission granted (ready)"))
        activity.bridge.setCheckinReminders("[${reminder("c1")}]")
        activity.answerPermission(granted = true)
        // Only a grant that answers a reminder's request logs the ready line and stores the
        // answer.
        assertTrue(logged("Dispx", "notification permission granted (ready)"))
        assertEquals("granted", KeyValueStore.get("notifications.permission"))
    }

    @Test fun notificationSettingsOpenOrAToastSaysTheyCannot() {
        val activity = launch().get()
        activity.bridge.openNotificationSettings()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, opened.action)
        assertEquals(activity.packageName, opened.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        // From here startActivity fails when no activity matches the intent, so the second call
        // falls back to the toast.
        shadowOf(app).checkActivities(true)
        activity.bridge.openNotificationSettings()
        assertEquals("Could not open the notification settings.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun exactAlarmsAreReportedAndAskedForWhenNotAllowed() {
        val activity = launch().get()
        // A static switch on the shadow; while it is false, the bridge reports notgranted and asks
        // by opening the exact-alarm settings.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertEquals("notgranted", activity.bridge.exactAlarmPermission())
        activity.bridge.requestExactAlarmPermission()
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(activity).nextStartedActivity.action)
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertEquals("granted", activity.bridge.exactAlarmPermission())
    }

    @Test fun aReminderIsPostedAtItsTimeAndItsTapOpensItInThePage() {
        val controller = launch()
        val activity = controller.get()
        activity.bridge.onShellReady()
        activity.bridge.scheduleReminder(reminder("r1"))
        // The alarm fires exactly at the reminder's at time.
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(at, alarm.triggerAtTime)
        // Handing the alarm's saved intent to a new ReminderReceiver posts the notification, as
        // the alarm itself would.
        ReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        val posted = notifications.allNotifications.single()
        assertEquals("Walk", posted.extras.getString(Notification.EXTRA_TITLE))
        // A tap is imitated by delivering the notification's content intent to the running
        // activity.
        controller.newIntent(shadowOf(posted.contentIntent).savedIntent)
        assertEquals("try{App.remOpen('r1')}catch(e){}", activity.evaluated)
    }

    @Test fun aReminderIdIsHeldUntilTheShellIsReadyAndOneWithNothingSafeIsDropped() {
        // The first id holds quotes and brackets. After the second intent, only r-2 is held while
        // the activity waits for onShellReady.
        val intent = Intent(app, MainActivity::class.java).putExtra(NotificationHelper.EXTRA_REMINDER_ID, "r-1'); x('")
        val controller = launch(intent = intent)
        val activity = controller.get()
        controller.newIntent(Intent(intent).putExtra(NotificationHelper.EXTRA_REMINDER_ID, "r-2"))
        assertEquals("r-2", activity.pendingReminderId)
        activity.bridge.onShellReady()
        assertEquals("try{App.remOpen('r-2')}catch(e){}", activity.evaluated)
        // onShellReady opens the held id and then forgets it, so the id opens once.
        assertNull(activity.pendingReminderId)
        // An id made only of quotes, brackets and spaces evaluates nothing, so the last script is
        // still the r-2 one.
        controller.newIntent(Intent(intent).putExtra(NotificationHelper.EXTRA_REMINDER_ID, "'); (' "))
        assertEquals("try{App.remOpen('r-2')}catch(e){}", activity.evaluated)
    }

    @Test fun remindersAreCancelledByIdByTheirKeyAndAllAtOnce() {
        val bridge = launch().get().bridge
        for (id in listOf("r1", "r2", "r3")) bridge.scheduleReminder(reminder(id))
        // r1 is also posted, so the test can see that cancelling it removes its notification.
        NotificationHelper.post(app, reminder("r1"))
        bridge.cancelReminder("r1")
        assertEquals(listOf("r2", "r3"), scheduledIds())
        assertTrue(notifications.allNotifications.isEmpty())
        // Removing a reminder's private store key cancels its alarm too.
        bridge.storeRemove("reset.v1.private.reminder.r2")
        assertEquals(listOf("r3"), scheduledIds())
        bridge.cancelAllReminders()
        assertEquals(emptyList<String>(), scheduledIds())
        bridge.scheduleReminder(reminder("r4"))
        // Clearing the store also cancels the alarms.
        bridge.storeClear()
        assertEquals(emptyList<String>(), scheduledIds())
    }

    @Test fun aSetOfRemindersReplacesOnlyThatSet() {
        val bridge = launch().get().bridge
        bridge.setDayOffReminders("[${reminder("d1")}]")
        bridge.setReviewReminders("[${reminder("v1")}]")
        bridge.setCheckinReminders("[${reminder("c1")}, ${reminder("c2")}]")
        // The second check-in set replaces c1 and c2 but leaves the day-off and review sets in
        // place.
        bridge.setCheckinReminders("[${reminder("c3")}]")
        assertEquals(listOf("c3", "d1", "v1"), scheduledIds())
    }

    @Test fun badRemindersAreDropped() {
        val bridge = launch().get().bridge
        // Broken JSON, a blank id and a value that is not a list each schedule nothing.
        bridge.scheduleReminder("{bad")
        bridge.scheduleReminder(JSONObject(reminder("r1")).put("id", " ").toString())
        bridge.setReviewReminders("not a list")
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test fun snoozePutsTheReminderOffAndItsDialogButtonFinishes() {
        val intent = Intent(app, SnoozeActivity::class.java).putExtra(NotificationHelper.EXTRA_REMINDER, reminder("r1"))
        val snooze = Robolectric.buildActivity(SnoozeActivity::class.java, intent).setup().get()
        // The snooze alarm is about ten minutes off: 600,000 ms less the time spent since it was
        // set, which the range allows up to 10 s.
        val due = alarms.scheduledAlarms.single().triggerAtTime - System.currentTimeMillis()
        assertTrue(due in 590_000L..600_000L)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the queued main-looper work so the click has its effect before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(snooze.isFinishing)
    }
}
