// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package B;

public class p_2 {
    public p_2(androidx.lifecycle.M_2 store, d factory, L.b_2 extras) {
    }

    public Object c(String key, Class<?> modelClass) {
        return null;
    }
}
