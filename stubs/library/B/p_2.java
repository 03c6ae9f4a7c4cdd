// Stand-in for a class of a served library (androidx lifecycle, activity, appcompat, core or emoji2)
// that the shrinker renamed: only the members that DeferredTask and DeferredAction touch, with no
// library logic. The app never builds those branches; the real library runs its own copy of them.
package B;

public class p_2 {
    public p_2(androidx.lifecycle.M_2 store, d factory, L.b_2 extras) {
    }

    public Object c(String key, Class<?> modelClass) {
        return null;
    }
}
