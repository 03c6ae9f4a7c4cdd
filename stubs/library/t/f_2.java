// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package t;

import android.content.Context;
import android.graphics.Typeface;

public class f_2 {
    public static final f_2 a = new f_2();

    public Typeface l(Context context, x.h[] fonts, int style) {
        return null;
    }
}
