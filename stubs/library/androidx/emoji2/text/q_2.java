// Stand-in for a class of a served library (androidx lifecycle, activity, appcompat, core or emoji2)
// that the shrinker renamed: only the members that DeferredTask and DeferredAction touch, with no
// library logic. The app never builds those branches; the real library runs its own copy of them.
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
