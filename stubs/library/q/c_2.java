// Stand-in for a class of a served library (androidx lifecycle, activity, appcompat, core or emoji2)
// that the shrinker renamed: only the members that DeferredTask and DeferredAction touch, with no
// library logic. The app never builds those branches; the real library runs its own copy of them.
package q;

import android.app.Application;

public class c_2 implements Runnable {
    public c_2(d callbacks, int mode, Object token) {
    }

    public c_2(Application application, d callbacks, int mode, boolean flag) {
    }

    @Override
    public void run() {
    }
}
