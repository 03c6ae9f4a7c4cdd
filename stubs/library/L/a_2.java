// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package L;

public class a_2 extends b_2 {
    public static final a_2 b = new a_2();
}
