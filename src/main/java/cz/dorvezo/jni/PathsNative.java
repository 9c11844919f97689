package cz.dorvezo.jni;

import android.content.Context;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

import java.io.File;

/**
 * The directories the engine and the app keep their files in. The engine asks for them too.
 */
public final class PathsNative {
    private PathsNative() {
    }

    /**
     * The private data directory (the app's files directory), created if missing.
     */
    @JNI
    @NonNull
    public static File data() {
        return ensure(getContext().getFilesDir());
    }

    /**
     * The private cache directory.
     */
    @JNI
    @NonNull
    public static File cache() {
        return ensure(getContext().getCacheDir());
    }

    /**
     * The directory of log files, under the data directory.
     */
    @JNI
    @NonNull
    public static File logs() {
        return ensure(new File(data(), "logs"));
    }

    private static Context getContext() {
        return AndroidUtil.getApplicationContext();
    }

    private static File ensure(File dir) {
        if (!dir.isDirectory()) {
            //noinspection ResultOfMethodCallIgnored
            dir.mkdirs();
        }
        return dir;
    }
}
