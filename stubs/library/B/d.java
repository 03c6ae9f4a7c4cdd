// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package B;

public class d {
    public Object b;

    public d(L.d... initializers) {
    }
}
