/*
 * Callbacks into the activity. Without exact-alarm permission, NotificationHelper.schedule falls
 * back to inexact alarms.
 */
package app.bridge

/** What JsBridge asks of the activity that shows the page. MainActivity is the one host. */
interface Host {
    fun showToast(message: String)
    fun openReminder(id: String)
    fun openFeedbackComposer(to: String, subject: String, body: String): Boolean
    fun requestExactAlarmPermission()
}
