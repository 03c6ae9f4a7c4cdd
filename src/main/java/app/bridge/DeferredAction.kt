/*
 * Packs one of four deferred jobs into a callable object: invoke picks the job by kind and casts
 * arg to the type that job needs, so pairing a kind with the wrong arg type throws
 * ClassCastException. Kind 0 opens a subscription URL with the licence code appended, kind 1 runs
 * a stored lambda, kind 2 builds an H_2 instance from the owner's store, and any other kind
 * inflates a layout.
 */
package app.bridge

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.H_2
import androidx.lifecycle.K_2
import androidx.lifecycle.M_2
import androidx.lifecycle.N_2
import com.caltavel.reset.R
import licensing.License
import ui.ActivityRef

class DeferredAction(val kind: Int, val arg: Any) : () -> Any {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any = when (kind) {
        0 -> {
            val ctx = arg as Activity
            val url = "https://vendor.example/subscribe?app=reset&code=" + License.code(ctx)
            // Any failure to start the view intent, such as no app handling the URL, is swallowed
            // and the branch still returns Unit.
            try { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (e: Exception) {}
            Unit
        }
        1 -> {
            (arg as () -> Any?)()
            Unit
        }
        2 -> {
            val owner = arg as N_2
            val initializers = ArrayList<L.d>()
            initializers.add(L.d(H_2::class.java))
            val factory = B.d(*initializers.toTypedArray())
            val store: M_2 = owner.b()
            val extras: L.b_2
            // Only owners that are androidx.lifecycle.h get extras filled from the activity; every
            // other owner gets the shared L.a_2.b instance.
            if (owner is androidx.lifecycle.h) {
                // Build creation extras from the owning activity.
                val activity = owner as androidx.activity.n_2
                val mutableExtras = L.c_2(L.a_2.b)
                val map = mutableExtras.a
                // A null application is left out of the map instead of being stored as null.
                if (activity.application != null) {
                    map[K_2.a] = activity.application
                }
                map[androidx.lifecycle.F_2.a] = activity
                map[androidx.lifecycle.F_2.b] = activity
                // Intent extras are added only when the intent and its extras are both non-null.
                val defaultArgs = activity.intent?.extras
                if (defaultArgs != null) {
                    map[androidx.lifecycle.F_2.c] = defaultArgs
                }
                extras = mutableExtras
            } else {
                extras = L.a_2.b
            }
            B.p_2(store, factory, extras).c("androidx.lifecycle.internal.SavedStateHandlesVM", H_2::class.java) as H_2
        }
        else -> View.inflate((arg as ActivityRef).activity as Activity, R.layout.backend_fragment, null) as ViewGroup
    }
}
