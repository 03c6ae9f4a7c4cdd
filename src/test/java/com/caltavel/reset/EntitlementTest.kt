/*
 * Robolectric tests of the trial, expired-screen and licence paths, run against the real store and
 * activity. Most set their scenario by writing the store file or a first-run offset before launch.
 * They then check the store, the log lines and the texts on screen.
 */
package com.caltavel.reset

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.EditText
import app.bridge.KeyValueStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import util.LicenseCodes

@RunWith(RobolectricTestRunner::class)
class EntitlementTest {
    /**
     * readOnly lives on the KeyValueStore object, so it is cleared after each test; one test's
     * read-only view must not refuse the next test's writes.
     */
    @After fun reset() {
        KeyValueStore.readOnly = false
    }

    /**
     * single() fails the test unless exactly one EditText is on screen.
     */
    private fun MainActivity.key() = views().filterIsInstance<EditText>().single()

    private fun token(claims: JSONObject) =
        Base64.encodeToString(claims.toString().toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP) + ".c2lnbmF0dXJl"

    @Test fun aFreshInstallIsOnTrialAndLoadsThePage() {
        val activity = launch().get()
        assertEquals(today().toString(), KeyValueStore.get("sub.firstRunEpochDay"))
        assertSame(activity.root, activity.shown())
        assertTrue(logged("Dispx", "channel=direct state=TRIAL daysRemaining=30"))
    }

    @Test fun trialDaysCountFromTheFirstRunUntilThirtyHavePassed() {
        // 10 days in leaves 20 of 30. A first run 5 days in the future still shows 30. At 30 days
        // the trial is over and 0 remain.
        launch(firstRunDaysAgo = 10)
        assertTrue(logged("Dispx", "channel=direct state=TRIAL daysRemaining=20"))
        launch(firstRunDaysAgo = -5)
        assertTrue(logged("Dispx", "channel=direct state=TRIAL daysRemaining=30"))
        launch(firstRunDaysAgo = 30)
        assertTrue(logged("Dispx", "channel=direct state=EXPIRED daysRemaining=0"))
    }

    @Test fun aStoredLicenceThatDoesNotVerifyLeavesTheTrialRules() {
        // The file is written before launch, so hydration reads it. With the first run 40 days
        // back, a stored key that fails verification leaves the expired screen.
        storeFile().writeText(JSONObject().put("sub.license", "forged").put("sub.firstRunEpochDay", "${today() - 40}").toString())
        val activity = launch().get()
        assertTrue(logged("DispxEntitlement", "stored licence did not verify"))
        assertTrue("Your free month has ended." in activity.texts())
    }

    @Test fun licencesThatAreMalformedForAnotherDeviceOrUnsignedAreRefused() {
        val code = LicenseCodes.deviceCode(app)
        val reasons = mutableListOf<String>()
        val claims = JSONObject().put("id", "L-1").put("exp", today() + 300)
        // Four keys, one per refusal: text without a dot, a token lacking id and exp, a token for
        // a different device, and one for this device that reaches the signature check.
        for (text in listOf("not a key", token(JSONObject().put("device", code)),
                token(JSONObject(claims.toString()).put("device", "0000-0000-0000-0000")), token(claims.put("device", code)))) {
            assertNull(LicenseCodes.parseLicense(text, code) { reasons += it })
        }
        assertEquals(listOf("This is not a licence key.", "This is not a licence key.",
            "This licence is for another device.", "This licence's signature does not verify."), reasons)
    }

    @Test fun theExpiredScreenShowsTheOfferAndTheEntitlement() {
        val activity = launch(firstRunDaysAgo = 31).get()
        val texts = activity.texts()
        assertTrue("Your free month has ended." in texts)
        assertTrue("• Carry on using the tools, with their reminders." in texts)
        assertTrue("Status: Expired" in texts)
        assertTrue("Days left: 0" in texts)
        assertTrue("This device's code: ${LicenseCodes.deviceCode(activity)}" in texts)
    }

    @Test fun subscribeOpensTheVendorPageWithThisDevicesCode() {
        val activity = launch(firstRunDaysAgo = 31).get()
        activity.button("Subscribe").performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://vendor.example/subscribe?app=reset&code=" + LicenseCodes.deviceCode(activity), opened.dataString)
    }

    @Test fun activateShowsWhyAKeyIsRefusedAndStoresNothing() {
        val activity = launch(firstRunDaysAgo = 31).get()
        // The status line is the only view hidden at first.
        val status = activity.views().single { it.visibility == View.GONE }
        // An empty field never reaches parseLicense and shows the default message.
        activity.button("Activate").performClick()
        assertEquals(View.VISIBLE, status.visibility)
        assertTrue("Paste your licence key first." in activity.texts())
        activity.key().setText("not a key")
        activity.button("Activate").performClick()
        assertTrue("This is not a licence key." in activity.texts())
        assertNull(KeyValueStore.get("sub.license"))
        assertTrue(activity.texts().contains("Your free month has ended."))
    }

    @Test fun pasteFillsTheKeyFromTheClipboardAndAnEmptyOneLeavesIt() {
        val activity = launch(firstRunDaysAgo = 31).get()
        // The clipboard starts empty, so the typed text survives the first paste.
        activity.key().setText("typed")
        activity.button("Paste from clipboard").performClick()
        assertEquals("typed", activity.key().text.toString())
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The surrounding spaces and the newline are trimmed away.
        clipboard.setPrimaryClip(ClipData.newPlainText("key", " abc.def \n"))
        activity.button("Paste from clipboard").performClick()
        assertEquals("abc.def", activity.key().text.toString())
    }

    @Test fun seeAndExportMyEntriesOpensThePageReadOnly() {
        // One content entry under the page's prefix and a first run 31 days back, so the expired
        // screen comes first.
        storeFile().writeText(JSONObject().put("sub.firstRunEpochDay", "${today() - 31}").put("reset.v1.entry.a", "one").toString())
        val activity = launch().get()
        activity.button("See and export my entries").performClick()
        assertSame(activity.root, activity.shown())
        assertEquals("https://appassets.androidplatform.net/assets/shell.html", shadowOf(activity.web).lastLoadedUrl)
        activity.bridge.onShellReady()
        assertTrue(activity.evaluated!!.contains("Store._backend.read   = b.read;"))
        // In read-only mode the write is refused and the stored value stays as it was.
        assertFalse(activity.bridge.storeWrite("reset.v1.entry.a", "changed"))
        assertEquals("one", KeyValueStore.get("reset.v1.entry.a"))
    }
}
