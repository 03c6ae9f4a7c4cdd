/*
 * Runs a payload-free action chosen by mode: mode 0 logs a warning, 1 flushes the key-value store,
 * 2 loads then flushes it, and any other mode only loads.
 */
package app.bridge;

import android.util.Log;

/** Runnables without captured state; {@code mode} selects the action. */
public final class BackendTask implements Runnable {
    public final int mode;
    public BackendTask(int mode) { this.mode = mode; }

    @Override public final void run() {
        switch (mode) {
        case 0: {
            Log.w("Dispx", "product picker requested, but Reset is a single-product app");
            return;
        }
        case 1: {
            // Flushes without loading first.
            KeyValueStore.flush();
            return;
        }
        case 2: {
            KeyValueStore.load();
            KeyValueStore.flush();
            return;
        }
        default: {
            KeyValueStore.load();
            return;
        }
        }
    }
}
