/*
 * Turns a click into a licence check. The trimmed key goes to LicenseCodes.parseLicense together
 * with this device's code. The refusal callback writes its reason into a one-slot array, which the
 * status line then shows.
 */
package app;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.bridge.KeyValueStore;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import licensing.License;
import util.LicenseCodes;

/**
 * Activate on the expired screen: a key that verifies for this device is stored as "sub.license" and
 * onActivated goes on; any other shows why in the status line and stores nothing.
 */
public final class ActivateAction implements View.OnClickListener {
    public final Activity activity;
    public final EditText key;
    public final Function0 onActivated;
    public final TextView status;

    public ActivateAction(Activity activity, EditText key, Function0 onActivated, TextView status) {
        this.activity = activity;
        this.key = key;
        this.onActivated = onActivated;
        this.status = status;
    }

    @Override
    public final void onClick(View view) {
        String text = key.getText().toString().trim();
        // A one-element array, because the Java lambda below may only capture effectively final
        // locals. It starts with the message for an empty field, which is shown when parseLicense
        // is never called.
        String[] reason = {"Paste your licence key first."};
        License license = text.isEmpty() ? null : LicenseCodes.INSTANCE.parseLicense(text, LicenseCodes.INSTANCE.deviceCode(activity), why -> {
            reason[0] = why;
            return Unit.INSTANCE;
        });
        if (license == null) {
            status.setText(reason[0]);
            status.setVisibility(View.VISIBLE);
            return;
        }
        KeyValueStore.put("sub.license", text);
        // Blocks the click for up to 4000 ms so the key is on disk before onActivated runs.
        KeyValueStore.flush(4000L);
        status.setVisibility(View.GONE);
        onActivated.invoke();
    }
}
