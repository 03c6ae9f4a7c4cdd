// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package androidx.lifecycle;

public class z_2 {
    public int a;
    public int b;
    public boolean c;
    public boolean d;
    public t_2 f;
}
