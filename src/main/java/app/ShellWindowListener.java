/*
 * Holds no state, so one instance can serve as both window hooks.
 */
package app;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.splashscreen.SplashScreenViewProvider;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

/**
 * MainActivity's insets listener, which pads the page clear of the system bars and the cutout, and
 * its splash exit listener, which takes the splash away once the shell is ready.
 */
public final class ShellWindowListener implements OnApplyWindowInsetsListener, SplashScreen.OnExitAnimationListener {
    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The union of system bars and display cutout gives the larger inset on each side, so the
        // page clears both.
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
        // Returning CONSUMED keeps the views below from applying the same insets a second time.
        return WindowInsetsCompat.CONSUMED;
    }

    @Override
    public final void onSplashScreenExit(SplashScreenViewProvider provider) {
        // Removes the splash view at once, with no exit animation of its own.
        provider.remove();
    }
}
