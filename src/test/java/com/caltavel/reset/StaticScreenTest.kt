package com.caltavel.reset

import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// A class of its own: androidx.webkit reads the WebView's features once per process.
@RunWith(RobolectricTestRunner::class)
class StaticScreenTest {
    @Test fun withoutDocumentStartScriptsTheLoadingScreenShowsAndTheSplashGoes() {
        SupportLibReflectionUtil.setDocumentStartScriptSupported(false)
        val activity = launch().get()
        assertEquals(listOf("Loading Reset…"), activity.texts())
        assertTrue(activity.shellReady)
    }
}
