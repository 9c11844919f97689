package cz.dorvezo.ali;

import android.app.Application;

import androidx.annotation.Nullable;

import java.lang.reflect.Method;

/**
 * Reaches the hidden platform holders of the running application by reflection.
 */
public final class AppGlobalsReflect {
    private AppGlobalsReflect() {
    }

    /**
     * The application the process started with, or null before it exists. Tries
     * {@code android.app.AppGlobals.getInitialApplication()}, then
     * {@code android.app.ActivityThread.currentApplication()}.
     */
    @Nullable
    public static Application getInitialApplication() {
        // Not cached: a test host may start a new application in the same process.
        Application application = invoke("android.app.AppGlobals", "getInitialApplication");
        if (application == null) {
            application = invoke("android.app.ActivityThread", "currentApplication");
        }
        return application;
    }

    @Nullable
    private static Application invoke(String className, String methodName) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName);
            method.setAccessible(true);
            Object result = method.invoke(null);
            return result instanceof Application ? (Application) result : null;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            return null;
        }
    }
}
