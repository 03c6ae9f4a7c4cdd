// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package J;

public class a_2 {
    public void i() {
    }
}
