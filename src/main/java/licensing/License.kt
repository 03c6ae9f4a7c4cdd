/*
 * A verified licence as a value. Its companion only forwards to LicenseCodes.deviceCode, and
 * @JvmStatic lets Java call it as License.code(context).
 */
package licensing

import android.content.Context
import util.LicenseCodes

/** A licence that verified: its id, the device it is for and its last day (a UTC epoch day). */
data class License(val licenseId: String, val deviceCode: String, val expiresEpochDay: Long) {
    companion object {
        /** This device's code, as the subscribe page takes it: LicenseCodes.deviceCode. */
        @JvmStatic fun code(context: Context) = LicenseCodes.deviceCode(context)
    }
}
