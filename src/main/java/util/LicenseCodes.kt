/*
 * Licence checking and the expired screen's native views share this object. The check ties a key
 * to a device by comparing its "device" claim with the code the caller passes. Every view helper
 * goes through params, so each added view spans its parent's width and takes its top margin in dp.
 */
package util

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.provider.Settings
import android.util.Base64
import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import java.security.MessageDigest
import kotlin.math.roundToInt
import licensing.License
import org.json.JSONObject

/** This device's code, the licences that the vendor signs for it, and the expired screen's views. */
object LicenseCodes {

    /** Four groups of four hex digits, from this install's Android id. */
    fun deviceCode(context: Context): String {
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        // A fixed prefix is hashed with the id. The first 8 of the 32 digest bytes become 16
        // uppercase hex digits in four dash-joined groups, such as 1A2B-3C4D-5E6F-7081, and the
        // same id always gives the same code.
        val hash = MessageDigest.getInstance("SHA-256").digest("reset:$androidId".toByteArray())
        return hash.take(8).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
    }

    /**
     * The licence in [text] when it is for [deviceCode] and carries the vendor's signature, else
     * null; [refused] hears why. A key is base64url(JSON {"id", "device", "exp"}) "." base64url(signature).
     */
    fun parseLicense(text: String, deviceCode: String, refused: (String) -> Unit = {}): License? {
        val parts = text.trim().split('.')
        val claims = try {
            // takeIf makes claims null unless there were exactly two parts, so parts[1] below is
            // read only when it exists. Bad base64 or bad JSON also end as null.
            JSONObject(String(Base64.decode(parts[0], Base64.URL_SAFE), Charsets.UTF_8)).takeIf { parts.size == 2 }
        } catch (e: Exception) {
            null
        }
        val id = claims?.optString("id").orEmpty()
        // A missing exp reads as -1 and is refused with negative values; exp 0 passes this check.
        val expires = claims?.optLong("exp", -1L) ?: -1L
        // Checks run in order, so only the first failure is reported: format, then device, then
        // signature. A missing device claim never matches a code from deviceCode.
        when {
            id.isEmpty() || expires < 0 -> refused("This is not a licence key.")
            claims?.optString("device") != deviceCode -> refused("This licence is for another device.")
            !signedByVendor(parts[0], parts[1]) -> refused("This licence's signature does not verify.")
            else -> return License(id, deviceCode, expires)
        }
        return null
    }

    // The vendor's signing key is not part of this source, so no signature verifies here.
    @Suppress("UNUSED_PARAMETER")
    private fun signedByVendor(payload: String, signature: String) = false

    /**
     * Rounds to the nearest pixel: 16 dp at density 2.625 is 42.
     */
    fun dp(context: Context, value: Int): Int = (value * context.resources.displayMetrics.density).roundToInt()

    fun addText(
        context: Context, parent: LinearLayout, text: String, sizeSp: Float, color: Int,
        bold: Boolean = false, topDp: Int = 0,
    ): TextView {
        val view = TextView(context).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            // Set only when bold, so other text keeps the TextView's default typeface.
            if (bold) typeface = Typeface.DEFAULT_BOLD
        }
        parent.addView(view, params(context, topDp))
        return view
    }

    fun addButton(
        context: Context, parent: LinearLayout, label: String, primary: Boolean, topDp: Int,
        onClick: View.OnClickListener,
    ): Button {
        val button = Button(context).apply {
            text = label
            // Labels keep their own case instead of the platform button's all caps.
            isAllCaps = false
            setTextColor(if (primary) -16116706 else -1382436)
            background = GradientDrawable().apply {
                setColor(if (primary) -2575778 else -15786453)
                cornerRadius = dp(context, 10).toFloat()
            }
            // At least 48 dp tall, whatever the label.
            minHeight = dp(context, 48)
            setOnClickListener(onClick)
        }
        parent.addView(button, params(context, topDp))
        return button
    }

    /** A card in [parent] that [section] fills. */
    fun addSection(context: Context, parent: LinearLayout, section: (LinearLayout) -> Unit) {
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(context, 16), dp(context, 14), dp(context, 16), dp(context, 14))
            background = GradientDrawable().apply {
                setColor(-15786453)
                cornerRadius = dp(context, 12).toFloat()
            }
        }
        // The section fills the card before the card joins the parent, 18 dp below the previous
        // view.
        section(card)
        parent.addView(card, params(context, 18))
    }

    private fun params(context: Context, topDp: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = dp(context, topDp) }
}
