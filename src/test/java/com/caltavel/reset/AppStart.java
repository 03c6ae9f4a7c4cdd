/*
 * Boots MainActivity under Robolectric through create, start and resume, then prints a short
 * trace. When the WebView is attached, it prints the page's URL and the start of its first
 * document-start script; otherwise it prints every text on the native screen.
 */
package com.caltavel.reset;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The README's start: launches MainActivity as a fresh install, as Android would, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View content = activity.findViewById(android.R.id.content);
        WebView web = activity.web;
        System.out.println("== Reset started");
        // The page when it is shown, else the texts of the native screen.
        if (web != null && web.getParent() != null) {
            String script = SupportLibReflectionUtil.documentStartScripts(web).get(0);
            System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
            System.out.println("document-start script: " + script.substring(0, Math.min(160, script.length())) + "…");
        } else {
            print(content);
        }
    }

    /**
     * Depth-first, so texts print in layout order. Buttons and edit fields are TextViews too, so
     * their labels and contents print as well.
     */
    private static void print(View view) {
        if (view instanceof TextView) System.out.println("text: " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
