// Stand-in for a class of a served library (androidx lifecycle, activity, appcompat, core or emoji2)
// that the shrinker renamed: only the members that DeferredTask and DeferredAction touch, with no
// library logic. The app never builds those branches; the real library runs its own copy of them.
package androidx.lifecycle;

public class t_2 {
    public void d(l_2 event) {
    }
}
