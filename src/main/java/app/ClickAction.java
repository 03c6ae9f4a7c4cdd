/*
 * Dispatches a button click by mode. Mode 0 hands payload to DeferredAction(0, payload) and
 * invokes it at once; any other mode casts payload to a Kotlin Function0 and calls it.
 */
package app;

import android.view.View;

import app.bridge.DeferredAction;

import kotlin.jvm.functions.Function0;

/** Button listeners: mode 0 opens the subscribe page for payload (an Activity), any other mode runs payload (a function). */
public final class ClickAction implements View.OnClickListener {
    public final int mode;
    public final Object payload;

    public ClickAction(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0: {
            new DeferredAction(0, payload).invoke();
            return;
        }
        default: {
            ((Function0) payload).invoke();
            return;
        }
        }
    }
}
