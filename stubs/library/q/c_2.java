// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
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
