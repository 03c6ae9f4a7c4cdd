/*
 * Plain value types for an install's entitlement; the enum lists the three states it can be in.
 */
package app

enum class EntitlementState { TRIAL, LICENSED, EXPIRED }

/** What this install may do: its state, the days left in it, the licence and this device's code. */
data class Entitlement(
    val state: EntitlementState,
    val daysRemaining: Int,
    val licenseId: String?,
    val deviceCode: String,
)
