// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package androidx.emoji2.text;

import android.graphics.Typeface;

public class t_2 {
    public t_2(Typeface typeface, Object metadata) {
    }
}
