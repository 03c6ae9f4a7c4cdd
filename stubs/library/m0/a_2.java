// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package m0;

import java.nio.MappedByteBuffer;

public class a_2 {
    public static Object D(MappedByteBuffer buffer) {
        return null;
    }

    public void A(androidx.emoji2.text.t_2 repo) {
    }

    public void z(Throwable error) {
    }
}
