/*
 * A snooze tap lands here, reschedules the reminder from the intent's JSON and reports the result
 * in a dialog that back and outside taps cannot dismiss.
 */
package com.caltavel.reset

import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.bridge.DialogClickListener
import app.bridge.KeyValueStore
import app.bridge.NotificationHelper

/** Opened by a reminder's Snooze action: puts the reminder off and says so; OK closes it. */
class SnoozeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app may not be running: the scheduled reminders are read from the store.
        KeyValueStore.hydrate(this)
        val reminder = intent.getStringExtra(NotificationHelper.EXTRA_REMINDER)
        // Hydration matters here because schedule rewrites the whole scheduled map; starting from
        // an empty cache would keep only this reminder.
        val snoozed = reminder != null && NotificationHelper.snooze(this, reminder)
        AlertDialog.Builder(this)
            .setMessage(if (snoozed) "Reminder snoozed for 10 minutes." else "This reminder could not be snoozed.")
            .setCancelable(false)
            .setPositiveButton(R.string.dialog_ok, DialogClickListener(3, this))
            .show()
    }
}
