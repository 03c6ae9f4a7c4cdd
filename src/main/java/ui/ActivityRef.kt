package ui

import android.content.Context

/** A reference to the activity that a deferred view is inflated for. */
class ActivityRef(val activity: Context)
