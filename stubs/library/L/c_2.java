// Stand-in for a class of a served library (androidx lifecycle, activity, appcompat, core or emoji2)
// that the shrinker renamed: only the members that DeferredTask and DeferredAction touch, with no
// library logic. The app never builds those branches; the real library runs its own copy of them.
package L;

import java.util.HashMap;
import java.util.Map;

public class c_2 extends b_2 {
    public final Map<Object, Object> a = new HashMap<>();

    public c_2(b_2 initial) {
    }
}
