/*
 * Shared helpers for the Robolectric tests. launch can first seed the store file with a first-run
 * day, then builds MainActivity through setup. The MainActivity extensions read the bridge and the
 * last evaluated script from the shadow WebView, and walk the shown views to find texts and
 * buttons. logged searches the captured log for an exact message.
 */
package com.caltavel.reset

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.bridge.JsBridge
import app.bridge.KeyValueStore
import java.io.File
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

// How the tests start the app and look at it.

val app get() = RuntimeEnvironment.getApplication()

/**
 * Whole days since the epoch: 172,800,000 ms gives 2.
 */
fun today() = System.currentTimeMillis() / 86_400_000L

fun storeFile() = File(app.filesDir, "dispx_store.json")

/** Starts MainActivity as Android does; firstRunDaysAgo gives an install whose first run lies that far back. */
fun launch(firstRunDaysAgo: Long? = null, intent: Intent? = null): ActivityController<MainActivity> {
    if (firstRunDaysAgo != null) {
        KeyValueStore.flush(2000L)
        // The seeded file holds only sub.firstRunEpochDay, as text: 3 days ago on day 20,000
        // writes "19997".
        storeFile().writeText(JSONObject().put("sub.firstRunEpochDay", (today() - firstRunDaysAgo).toString()).toString())
        // The store is reloaded only when it already points at this file.
        if (KeyValueStore.storeFile == storeFile()) KeyValueStore.load()
    }
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/**
 * The bridge is the object the activity registered under DispxNative.
 */
val MainActivity.bridge get() = shadowOf(web).getJavascriptInterface("DispxNative") as JsBridge

val MainActivity.evaluated: String? get() = shadowOf(web).lastEvaluatedJavascript

fun MainActivity.shown(): View = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)

/**
 * Depth-first, parents before children, starting at the content view's first child.
 */
fun MainActivity.views(): List<View> {
    val all = mutableListOf<View>()
    fun walk(view: View) {
        all += view
        if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
    }
    walk(shown())
    return all
}

/**
 * Buttons are TextViews too, so they are left out to keep only plain texts.
 */
fun MainActivity.texts() = views().filterIsInstance<TextView>().filter { it !is Button }.map { it.text.toString() }

fun MainActivity.button(label: String) = views().filterIsInstance<Button>().single { it.text == label }

fun logged(tag: String, message: String) = ShadowLog.getLogsForTag(tag).any { it.msg == message }
