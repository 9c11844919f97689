package cz.dorvezo.libsoftphone.internal.process;

import android.content.ComponentName;

import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * Short component names for logs.
 */
public final class ComponentNameUtil {
    private ComponentNameUtil() {
    }

    /**
     * The class name without its package, e.g. "CallService"; "null" for null.
     */
    public static String getSimpleName(@Nullable ComponentName component) {
        if (component == null) {
            return "null";
        }
        String className = component.getClassName();
        int dot = className.lastIndexOf('.');
        return dot >= 0 ? className.substring(dot + 1) : className;
    }

    /**
     * The simple names joined, e.g. "[CallService, PushService]".
     */
    public static String getSimpleNameList(@Nullable Collection<ComponentName> components) {
        if (components == null) {
            return "[]";
        }
        return components.stream()
                .map(ComponentNameUtil::getSimpleName)
                .collect(Collectors.joining(", ", "[", "]"));
    }
}
