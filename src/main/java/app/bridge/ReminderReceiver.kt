/*
 * Bridges a fired reminder alarm to NotificationHelper.post.
 */
package app.bridge

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Delivers a reminder at its time: its alarm brings it here, and it is posted as a notification. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without the reminder extra returns here, posting nothing.
        NotificationHelper.post(context, intent.getStringExtra(NotificationHelper.EXTRA_REMINDER) ?: return)
    }
}
