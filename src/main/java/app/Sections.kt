/*
 * Two section fillers for the expired screen, each a function of a card LinearLayout that fits
 * LicenseCodes.addSection's section parameter. Both lay out a bold 15sp heading followed by 14sp
 * lines, each 6 dp below the one before.
 */
package app

import android.content.Context
import android.widget.LinearLayout
import java.util.Locale
import util.LicenseCodes

/** The expired screen's card of what a subscription gives. */
class OfferSection(private val context: Context) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        LicenseCodes.addText(context, card, "With a subscription", 15f, -1382436, true)
        for (line in listOf(
            "Carry on using the tools, with their reminders.",
            "Everything you have written stays here and stays yours.",
            "Read and export your entries at any time.",
        )) LicenseCodes.addText(context, card, "• $line", 14f, -5786948, topDp = 6)
    }
}

/** The expired screen's card of this install's entitlement: its state, the days left, the device code. */
class EntitlementSection(private val context: Context, private val entitlement: Entitlement) : (LinearLayout) -> Unit {
    override fun invoke(card: LinearLayout) {
        // Title-cases the enum name with Locale.ROOT so the result does not vary with the device
        // language: EXPIRED becomes "expired" and then "Expired".
        val state = entitlement.state.name.lowercase(Locale.ROOT).replaceFirstChar { it.titlecase(Locale.ROOT) }
        LicenseCodes.addText(context, card, "Status: $state", 15f, -1382436, true)
        LicenseCodes.addText(context, card, "Days left: ${entitlement.daysRemaining}", 14f, -5786948, topDp = 6)
        LicenseCodes.addText(context, card, "This device's code: ${entitlement.deviceCode}", 14f, -5786948, topDp = 6)
    }
}
