/*
 * Checks MainActivity when the WebView has no document-start scripts. The feature is turned off
 * before launch, then the test checks the loading screen's single text, the ready flag and a
 * reminder tap.
 */
package com.caltavel.reset

import android.content.Intent
import app.bridge.NotificationHelper
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A class of its own: androidx.webkit reads the WebView's features once per process.
@RunWith(RobolectricTestRunner::class)
class StaticScreenTest {
    @Test fun withoutDocumentStartScriptsTheLoadingScreenShowsTheSplashGoesAndRemindersAreDropped() {
        SupportLibReflectionUtil.setDocumentStartScriptSupported(false)
        val controller = launch()
        val activity = controller.get()
        assertEquals(listOf("Loading Reset…"), activity.texts())
        // shellReady is set even though no page loads.
        assertTrue(activity.shellReady)
        // A reminder tapped while this screen shows has no page to open it in: it is dropped.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra(NotificationHelper.EXTRA_REMINDER_ID, "r-1"))
        assertEquals(listOf("Loading Reset…"), activity.texts())
    }
}
