// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package androidx.emoji2.text;

import android.content.Context;

public class q_2 {
    public Context a;
    public I.c_2 c;
    public final Object d = new Object();
    public m0.a_2 h;

    public x.h d() {
        return null;
    }

    public void b() {
    }
}
