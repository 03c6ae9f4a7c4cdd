/*
 * Robolectric tests of KeyValueStore as the page uses it through the bridge. They cover writes,
 * removes and clears, and reading the file back after a restart or when it is broken. They also
 * cover the snapshot and bootstrap script installed before the page loads, the shell-ready
 * handover, timed and on-pause flushing, and refused writes. Results are read through
 * KeyValueStore.get, the store file, and the document-start scripts that the stub keeps for each
 * WebView.
 */
package com.caltavel.reset

import app.bridge.KeyValueStore
import app.bridge.ResultCallback
import java.io.File
import org.chromium.support_lib_glue.SupportLibReflectionUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreTest {
    /**
     * readOnly and spaceCheckedAt live on KeyValueStore, not on an activity. They are put back
     * after each test so one test's settings don't reach the next.
     */
    @After fun reset() {
        KeyValueStore.readOnly = false
        KeyValueStore.spaceCheckedAt = 0L
    }

    @Test fun thePageStoresRemovesAndClearsItsDataAndFindsItAfterARestart() {
        val first = launch()
        val bridge = first.get().bridge
        assertTrue(bridge.storeWrite("reset.v1.entry.a", "one"))
        assertTrue(bridge.storeWrite("reset.v1.entry.b", "two"))
        bridge.storeRemove("reset.v1.entry.b")
        first.pause().stop().destroy()
        // The process ends: only the file is left.
        synchronized(KeyValueStore.lock) { KeyValueStore.cache.clear() }
        // The emptied cache is refilled from the file alone, as a new process would see it.
        KeyValueStore.load()
        val again = launch().get()
        // The first document-start script carries the snapshot of stored values.
        val snapshot = SupportLibReflectionUtil.documentStartScripts(again.web)[0]
        assertTrue(snapshot.contains("\"reset.v1.entry.a\":\"one\""))
        assertFalse(snapshot.contains("entry.b"))
        again.bridge.storeClear()
        assertNull(KeyValueStore.get("reset.v1.entry.a"))
        // After storeClear, the first-run day is still there and reads today's epoch day.
        assertEquals(today().toString(), KeyValueStore.get("sub.firstRunEpochDay"))
    }

    @Test fun aBrokenFileIsReadFromItsLastGoodCopy() {
        // The main file holds broken JSON while the .bak copy holds good JSON, so the value comes
        // from the copy.
        storeFile().writeText("{broken")
        File(app.filesDir, "dispx_store.json.bak").writeText("""{"reset.v1.entry.a":"kept"}""")
        launch()
        assertEquals("kept", KeyValueStore.get("reset.v1.entry.a"))
    }

    @Test fun storedValuesAndTheBootstrapAreInstalledBeforeThePageLoads() {
        storeFile().writeText("""{"reset.v1.entry.a":"one"}""")
        val activity = launch().get()
        val scripts = SupportLibReflectionUtil.documentStartScripts(activity.web)
        assertEquals(1, scripts.size)
        // Snapshot and bootstrap are one script, with the snapshot first.
        assertTrue(scripts[0].startsWith("window.__DSTRONG_SNAPSHOT__={"))
        assertTrue(scripts[0].contains("\"reset.v1.entry.a\":\"one\""))
        assertTrue(scripts[0].contains("window.__DSTRONG_NATIVE_BACKEND__ = {"))
        assertEquals("https://appassets.androidplatform.net/assets/shell.html", shadowOf(activity.web).lastLoadedUrl)
    }

    @Test fun shellReadyReleasesTheSplashAndSwapsInTheNativeBackendOnce() {
        val activity = launch().get()
        // ResultCallback(activity, 2) is taken here as the splash's keep-on-screen condition,
        // which holds until onShellReady.
        val splash = ResultCallback(activity, 2)
        assertTrue(splash.shouldKeepOnScreen())
        activity.bridge.onShellReady()
        assertFalse(splash.shouldKeepOnScreen())
        assertTrue(activity.evaluated!!.contains("Store._backend.read   = b.read;"))
        // A marker script: a second onShellReady must evaluate nothing more, so the backend swap
        // runs only once.
        activity.web.evaluateJavascript("other", null)
        activity.bridge.onShellReady()
        assertEquals("other", activity.evaluated)
    }

    @Test fun writesAreFlushedAbout300msAfterAndOnPause() {
        val controller = launch()
        val bridge = controller.get().bridge
        bridge.storeWrite("reset.v1.entry.a", "one")
        // A real one-second wait, well past the delay of about 300 ms, before the file is read.
        Thread.sleep(1000)
        assertTrue(storeFile().readText().contains("\"reset.v1.entry.a\":\"one\""))
        bridge.storeWrite("reset.v1.entry.b", "two")
        // pause writes the second value at once, with no wait.
        controller.pause()
        assertTrue(storeFile().readText().contains("\"reset.v1.entry.b\":\"two\""))
    }

    @Test fun writesAreRefusedForOtherKeysWhenStorageIsFullAndWhenReadOnly() {
        val bridge = launch().get().bridge
        // The page can write only reset.v1. keys that have something after the prefix. Other keys
        // and the bare prefix are refused and store nothing.
        assertFalse(bridge.storeWrite("sub.license", "x"))
        assertFalse(bridge.storeWrite("notifications.asked", "x"))
        assertFalse(bridge.storeWrite("reset.v1.", "x"))
        assertNull(KeyValueStore.get("sub.license"))
        // A freeSpace of 10 with a check time of now counts as fresh, so the write is refused and
        // the last error says storage is full. Zeroing spaceCheckedAt afterwards keeps that
        // reading from refusing later writes.
        KeyValueStore.freeSpace = 10L
        KeyValueStore.spaceCheckedAt = System.currentTimeMillis()
        assertFalse(bridge.storeWrite("reset.v1.entry.a", "one"))
        assertEquals("storage is full", bridge.storeLastError())
        KeyValueStore.spaceCheckedAt = 0L
        KeyValueStore.readOnly = true
        assertFalse(bridge.storeWrite("reset.v1.entry.a", "one"))
        KeyValueStore.readOnly = false
        assertTrue(bridge.storeWrite("reset.v1.entry.a", "one"))
    }
}
