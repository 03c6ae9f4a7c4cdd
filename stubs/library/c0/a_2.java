// Stand-in for a served library's class (androidx or Kotlin) renamed by the shrinker: only the
// members that DeferredTask and DeferredAction touch, no library logic; the app never runs them.
package c0;

import android.content.Context;
import java.nio.MappedByteBuffer;

public class a_2 {
    public static MappedByteBuffer v(Context context, android.net.Uri uri) {
        return null;
    }
}
