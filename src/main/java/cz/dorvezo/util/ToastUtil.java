/*
 * Every entry point, whether given a string resource id or text, long or short, goes through show;
 * show builds the toast with the application context and runs it at once on the main thread, or
 * else posts it to the shared handler.
 */
package cz.dorvezo.util;

import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import cz.dorvezo.ali.AndroidUtil;

/**
 * Shows toasts with the application context, from any thread (they are shown on the main thread).
 */
public final class ToastUtil {
    private ToastUtil() {
    }

    public static void longToast(@StringRes int text) {
        show(AndroidUtil.getResources().getText(text), Toast.LENGTH_LONG);
    }

    public static void longToast(@NonNull CharSequence text) {
        show(text, Toast.LENGTH_LONG);
    }

    public static void shortToast(@StringRes int text) {
        show(AndroidUtil.getResources().getText(text), Toast.LENGTH_SHORT);
    }

    private static void show(CharSequence text, int duration) {
        final Runnable task = () -> Toast.makeText(AndroidUtil.getApplicationContext(), text, duration).show();
        // Toast.makeText needs a thread with a Looper, so callers off the main thread post the
        // same task instead of running it.
        if (AndroidUtil.isMainThread()) {
            task.run();
        } else {
            AndroidUtil.handler.post(task);
        }
    }
}
