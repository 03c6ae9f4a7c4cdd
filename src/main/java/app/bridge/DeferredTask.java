/*
 * Runs one deferred action picked by mode, casting payload to the type that action needs, so each
 * instance must be built with a matching mode and payload pair. The actions include a reminder
 * resync script for a finished page, a queued block run with its failure caught, and a store load
 * and flush that releases a latch. Others load the emoji font, dispatch lifecycle events and
 * recreate an activity. Only the font loading action takes a lock.
 */
package app.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.MappedByteBuffer;
import java.util.concurrent.CountDownLatch;

import k.V_2;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

public final class DeferredTask implements Runnable {
    public final int mode;            // operation selector
    public final Object payload; // payload for the operation

    /**
     * No check ties payload to mode; a mismatched pair fails with a ClassCastException only when
     * run reaches that case.
     */
    public DeferredTask(int mode, Object payload) {
        this.mode = mode;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0: {
            B.d provider = (B.d) payload;
            Intrinsics.checkNotNullParameter(provider, "$provider");
            ((J.a_2) provider.b).i();
            return;
        }
        case 1: { // onPageFinished deferred task, view = payload
            WebView webView = (WebView) payload;
            Intrinsics.checkNotNullParameter(webView, "$view");
            // Each step of the script is guarded by && and the whole is wrapped in try/catch, so a
            // page without StrongNative or its method makes this a no-op; the null callback
            // discards the result.
            webView.evaluateJavascript("try{window.StrongNative&&window.StrongNative.resyncReminders&&window.StrongNative.resyncReminders()}catch(e){}", null);
            return;
        }
        case 2: { // runs a block queued by afterReady
            Function0 block = (Function0) payload;
            Intrinsics.checkNotNullParameter(block, "$block");
            try {
                block.invoke();
            } catch (Throwable th) {
                Log.e("DispxStore", "afterReady task failed", th);
            }
            return;
        }
        case 3: { // loads and flushes the store, then releases the latch
            CountDownLatch countDownLatch = (CountDownLatch) payload;
            Intrinsics.checkNotNullParameter(countDownLatch, "$done");
            try {
                KeyValueStore.load();
                KeyValueStore.flush();
            } finally {
                countDownLatch.countDown();
            }
            return;
        }
        case 4: { // runs the pending runnable once and clears it
            androidx.activity.k_2 executor = (androidx.activity.k_2) payload;
            Intrinsics.checkNotNullParameter(executor, "this$0");
            Runnable runnable = executor.b;
            if (runnable != null) {
                // The field is cleared only after run returns normally; if the runnable throws, it
                // stays set.
                runnable.run();
                executor.b = null;
                return;
            }
            return;
        }
        case 5: {
            g.h.b((g.h) payload);
            return;
        }
        case 6: { // loads the emoji font and reports the result to the pending callback
            androidx.emoji2.text.q_2 loader = (androidx.emoji2.text.q_2) payload;
            // Exits before any font work when h is null; h is read under the lock on d here and
            // again before each callback.
            synchronized (loader.d) {
                if (loader.h == null) {
                    return;
                }
            }
            try {
                x.h fontInfo = loader.d();
                int resultCode = fontInfo.e;
                if (resultCode == 2) {
                    synchronized (loader.d) {
                    }
                }
                // Any code other than 0, including 2, throws here and reaches the outer catch,
                // which passes the error to z and still calls b.
                if (resultCode != 0) {
                    throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
                }
                androidx.emoji2.text.t_2 metadataRepo;
                // The two Trace sections nest and each ends in its own finally, so begin and end
                // calls stay balanced even when either step throws.
                try {
                    int i4 = w.f_2.a;
                    Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                    I.c_2 fontProviderHelper = loader.c;
                    Context context = loader.a;
                    fontProviderHelper.getClass();
                    Typeface typeface = t.f_2.a.l(context, new x.h[]{fontInfo}, 0);
                    MappedByteBuffer buffer = c0.a_2.v(loader.a, fontInfo.a);
                    if (buffer == null || typeface == null) {
                        throw new RuntimeException("Unable to open file.");
                    }
                    try {
                        Trace.beginSection("EmojiCompat.MetadataRepo.create");
                        metadataRepo = new androidx.emoji2.text.t_2(typeface, m0.a_2.D(buffer));
                    } finally {
                        int i6 = w.f_2.a;
                        Trace.endSection();
                    }
                } finally {
                    int i7 = w.f_2.a;
                    Trace.endSection();
                }
                synchronized (loader.d) {
                    m0.a_2 callback = loader.h;
                    if (callback != null) {
                        callback.A(metadataRepo);
                    }
                }
                loader.b();
                return;
            } catch (Throwable th4) {
                synchronized (loader.d) {
                    m0.a_2 callback = loader.h;
                    if (callback != null) {
                        callback.z(th4);
                    }
                }
                loader.b();
                return;
            }
        }
        case 7: { // dispatches pause and stop once nothing is resumed or started
            androidx.lifecycle.z_2 this$0 = (androidx.lifecycle.z_2) payload;
            Intrinsics.checkNotNullParameter(this$0, "this$0");
            // Worked example: with b at 0 and a at 1, only ON_PAUSE is sent; with both at 0,
            // ON_PAUSE then ON_STOP are sent and d is set.
            int i9 = this$0.b;
            androidx.lifecycle.t_2 registry = this$0.f;
            if (i9 == 0) {
                this$0.c = true;
                registry.d(androidx.lifecycle.l_2.ON_PAUSE);
            }
            // ON_STOP needs c true, which may remain from an earlier run even when b is no longer
            // 0.
            if (this$0.a == 0 && this$0.c) {
                registry.d(androidx.lifecycle.l_2.ON_STOP);
                this$0.d = true;
            }
            return;
        }
        case 8: { // recreates the activity, relaunching it through the activity thread before API 28
            Activity activity = (Activity) payload;
            if (!activity.isFinishing()) {
                int sdk = Build.VERSION.SDK_INT;
                // From API 28 a plain recreate is used; below that the reflective path is tried
                // first.
                if (sdk >= 28) {
                    Class recreatorClass = q.e_2.a;
                    activity.recreate();
                    return;
                }
                Class recreatorClass = q.e_2.a;
                // On API 26 and 27 the reflective relaunch method must have been found; other
                // older levels skip that need but still require e or d to be set.
                boolean needsRelaunchCall = sdk == 26 || sdk == 27;
                Method relaunchMethod = q.e_2.f;
                if ((!needsRelaunchCall || relaunchMethod != null) && (q.e_2.e != null || q.e_2.d != null)) {
                    try {
                        // A null token or thread read from these fields skips to the plain
                        // recreate at the end.
                        Object token = q.e_2.c.get(activity);
                        if (token != null) {
                            Object activityThread = q.e_2.b.get(activity);
                            if (activityThread != null) {
                                Application application = activity.getApplication();
                                q.d callbacks = new q.d(activity);
                                // The callbacks are registered before relaunching, and q.c_2 with
                                // mode 1 is posted on both the success path and the failure path
                                // before the rethrow.
                                application.registerActivityLifecycleCallbacks(callbacks);
                                Handler handler = q.e_2.g;
                                handler.post(new q.c_2(callbacks, 0, token));
                                try {
                                    if (sdk == 26 || sdk == 27) {
                                        // Nine arguments are passed positionally to the reflected
                                        // method; its signature must match them or invoke throws.
                                        relaunchMethod.invoke(activityThread, token, null, null, 0, Boolean.FALSE, null, null, Boolean.FALSE, Boolean.FALSE);
                                    } else {
                                        activity.recreate();
                                    }
                                } catch (Throwable th5) {
                                    handler.post(new q.c_2(application, callbacks, 1, false));
                                    throw th5;
                                }
                                handler.post(new q.c_2(application, callbacks, 1, false));
                                return;
                            }
                        }
                    } catch (Throwable th6) {
                        // falls back to a plain recreate below
                    }
                }
                // Reached when the reflective path is unavailable, finds a null field, or throws,
                // including a rethrown relaunch failure, so recreate also runs after a failed
                // relaunch attempt.
                activity.recreate();
            }
            return;
        }
        // Any mode above 8 lands here and only casts payload, so a wrong payload type still fails
        // with ClassCastException.
        default: {
            ((V_2) payload).getClass();
            return;
        }
        }
    }
}
