// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package L;

import java.util.HashMap;
import java.util.Map;

public class c_2 extends b_2 {
    public final Map<Object, Object> a = new HashMap<>();

    public c_2(b_2 initial) {
    }
}
