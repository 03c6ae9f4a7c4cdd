/*
 * Fills the licence-key field from the clipboard when mode is 0; any other mode does nothing on
 * click.
 */
package app;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;

/** Mode 0 puts the clipboard's text into the key field; an empty clipboard leaves the field as it is. */
public final class PasteAction implements View.OnClickListener {
    public final ClipboardManager clipboard;
    public final Activity activity;
    public final EditText field;
    public final int mode;

    public PasteAction(ClipboardManager clipboard, Activity activity, EditText field, int mode) {
        this.clipboard = clipboard;
        this.activity = activity;
        this.field = field;
        this.mode = mode;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
        case 0: {
            // No clipboard service, no clip, or a clip with no items all end as null text, so the
            // field is left untouched.
            ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
            // coerceToText turns a non-text item, such as a URI, into text using the activity.
            CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).coerceToText(activity);
            // Whitespace-only text is ignored; otherwise the trimmed text replaces the field, so "
            // abc.def \n" becomes "abc.def".
            if (text != null && text.toString().trim().length() > 0) {
                field.setText(text.toString().trim());
            }
            return;
        }
        }
    }
}
