package cz.dorvezo.libsoftphone;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.support.Listeners;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Application preferences kept by the engine. Each preference is a {@link Key} (read/write) or
 * {@link ROKey} (read only, set by provisioning) declared as a field of a subclass.
 * <p>
 * Values are stored by key name as text; two key objects with the same name read and write the
 * same value (and are equal). The value type of a key is taken from the generic type of the field
 * that holds it ({@code Key<Boolean>}, {@code Key<Integer>}, {@code Key<Long>}, {@code Key<String>},
 * {@code Key<File>}, {@code Key<DialAction>}). A value nobody stored reads as the default: the one set
 * by {@link Key#overrideDefault}, else the engine's default for the name, else false / 0 / "" for
 * Boolean / numbers / String (null for File and DialAction).
 * <p>
 * Writing a different value reports {@link Listeners.OnSettingsChanged}; during that report
 * {@link Key#hasChanged()} is true for each key changed in the update.
 */
public abstract class Preferences {
    private static final Log LOG = new Log(Preferences.class);

    /** Value types by key name, filled from the fields of the preferences object. */
    private static final Map<String, Class<?>> sTypes = new HashMap<>();
    /** Defaults replaced by {@link Key#overrideDefault}, by key name. */
    private static final Map<String, Object> sOverriddenDefaults = new HashMap<>();
    /** Names changed in the update being reported now. */
    private static Set<String> sChangedNow = new HashSet<>();
    /** Names changed while a report runs, reported next. */
    private static final Set<String> sPending = new HashSet<>();
    private static boolean sDispatching;

    /* Keys of the SDK itself */
    public final Key<String> incomingCallsMode = new Key<>("incomingCallsMode");
    public final Key<Integer> samplingRateOverride = new Key<>("samplingRateOverride");
    public final Key<Boolean> echoSuppression = new Key<>("echoSuppression");
    public final Key<String> contactSources = new Key<>("contactSources");
    public final Key<String> contactSortOrder = new Key<>("contactSortOrder");
    public final Key<Boolean> importFavorites = new Key<>("importFavorites");
    public final Key<String> callIntegrationMode = new Key<>("callIntegrationMode");
    public final ROKey<Boolean> useLegacyStream = new ROKey<>("useLegacyStream");

    @JNI
    protected Preferences() {
    }

    /**
     * Called by the engine once, after construction and before {@link #onInitialized()}; subclasses
     * override defaults here and must call super.
     */
    @JNI
    protected void overrideDefaults() {
    }

    /**
     * Called once the SDK is up and this object is {@link Instance#preferences}.
     */
    public void onInitialized() {
    }

    /**
     * Logs an exception that the engine or the app caught.
     */
    public void logException(Throwable e) {
        LOG.error("Exception: %s", Log.getStackTrace(e));
    }

    /**
     * Asked by the engine for each incoming event: 0 accepts it, 1 rejects it as busy.
     */
    @JNI
    protected int canAcceptIncomingEvent(Event event) {
        return 0;
    }

    /**
     * Records the value type of every key held by a field of this object (the engine calls it
     * after construction).
     */
    final void bindKeys() {
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!ROKey.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                try {
                    field.setAccessible(true);
                    final ROKey<?> key = (ROKey<?>) field.get(this);
                    final Type type = field.getGenericType();
                    if (key != null && type instanceof ParameterizedType) {
                        final Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                        if (arg instanceof Class) {
                            synchronized (Preferences.class) {
                                sTypes.putIfAbsent(key.getName(), (Class<?>) arg);
                            }
                        }
                    }
                } catch (ReflectiveOperationException | RuntimeException e) {
                    LOG.warning("Cannot bind key field %s: %s", field.getName(), e);
                }
            }
        }
    }

    /* Engine store */

    /** The stored text of a preference, or null when none is stored. */
    @JNI
    static native String getStoredValue(String name);

    /** Stores the text of a preference; null removes it. */
    @JNI
    static native void setStoredValue(String name, @Nullable String value);

    /** The engine's default text for a preference, or null when it has none. */
    @JNI
    static native String getDefaultValue(String name);

    /**
     * Reports that the named preferences changed (the engine calls it when provisioning or a
     * settings import changed them).
     */
    @JNI
    public static void notifyChanged(@NonNull Set<String> names) {
        if (names.isEmpty()) {
            return;
        }
        synchronized (Preferences.class) {
            sPending.addAll(names);
            if (sDispatching) {
                return;
            }
            sDispatching = true;
        }
        try {
            while (true) {
                synchronized (Preferences.class) {
                    if (sPending.isEmpty()) {
                        sChangedNow = new HashSet<>();
                        return;
                    }
                    sChangedNow = new HashSet<>(sPending);
                    sPending.clear();
                }
                dispatchNow();
            }
        } finally {
            synchronized (Preferences.class) {
                sDispatching = false;
            }
        }
    }

    private static void dispatchNow() {
        // Called directly, not posted: hasChanged() is only true while the report runs.
        final Object prefs = Instance.preferences;
        if (prefs instanceof Listeners.OnSettingsChanged && !Listeners.isRegistered(prefs)) {
            ((Listeners.OnSettingsChanged) prefs).onSettingsChanged();
        }
        Listeners.dispatchNow(Listeners.OnSettingsChanged.class, Listeners.OnSettingsChanged::onSettingsChanged);
    }

    @Nullable
    static Object convert(String name, @Nullable String text) {
        if (text == null) {
            return null;
        }
        final Class<?> type;
        synchronized (Preferences.class) {
            type = sTypes.get(name);
        }
        try {
            if (type == null || type == String.class) {
                return text;
            } else if (type == Boolean.class) {
                return text.equals("1") || text.equalsIgnoreCase("true") || text.equalsIgnoreCase("yes");
            } else if (type == Integer.class) {
                return text.isEmpty() ? 0 : Integer.valueOf(text.trim());
            } else if (type == Long.class) {
                return text.isEmpty() ? 0L : Long.valueOf(text.trim());
            } else if (type == File.class) {
                return text.isEmpty() ? null : new File(text);
            } else if (type == DialAction.class) {
                return text.isEmpty() ? null : DialAction.from(text);
            }
        } catch (NumberFormatException e) {
            LOG.warning("Preference %s has a bad value '%s'", name, text);
            return null;
        }
        return text;
    }

    @Nullable
    static String toText(@Nullable Object value) {
        if (value == null) {
            return null;
        } else if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        } else if (value instanceof File) {
            return ((File) value).getAbsolutePath();
        }
        return value.toString();
    }

    @Nullable
    static Object typeDefault(String name) {
        final Class<?> type;
        synchronized (Preferences.class) {
            type = sTypes.get(name);
        }
        if (type == Boolean.class) {
            return Boolean.FALSE;
        } else if (type == Integer.class) {
            return 0;
        } else if (type == Long.class) {
            return 0L;
        } else if (type == null || type == String.class) {
            return "";
        }
        return null;
    }

    /**
     * A read-only preference.
     */
    public static class ROKey<T> {
        private final String mName;

        public ROKey(@NonNull String name) {
            mName = Objects.requireNonNull(name);
        }

        @NonNull
        public String getName() {
            return mName;
        }

        /**
         * The stored value, else the default.
         */
        @SuppressWarnings("unchecked")
        public T get() {
            final Object value = convert(mName, getStoredValue(mName));
            if (value != null) {
                return (T) value;
            }
            return getDefault();
        }

        @SuppressWarnings("unchecked")
        protected T getDefault() {
            synchronized (Preferences.class) {
                if (sOverriddenDefaults.containsKey(mName)) {
                    return (T) sOverriddenDefaults.get(mName);
                }
            }
            final Object engineDefault = convert(mName, getDefaultValue(mName));
            return (T) (engineDefault != null ? engineDefault : typeDefault(mName));
        }

        /**
         * True while the settings change that includes this key is being reported.
         */
        public boolean hasChanged() {
            synchronized (Preferences.class) {
                return sChangedNow.contains(mName);
            }
        }

        @Override
        public boolean equals(@Nullable Object obj) {
            return obj instanceof ROKey && mName.equals(((ROKey<?>) obj).mName);
        }

        @Override
        public int hashCode() {
            return mName.hashCode();
        }

        @NonNull
        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * A preference the app may change.
     */
    public static class Key<T> extends ROKey<T> {
        public Key(@NonNull String name) {
            super(name);
        }

        /**
         * Stores the value; a different value from the current one is reported as a settings change.
         */
        public void set(@Nullable T value) {
            final T before = get();
            setStoredValue(getName(), toText(value));
            if (!Objects.equals(before, get())) {
                notifyChanged(Set.of(getName()));
            }
        }

        /**
         * Drops the stored value, so the default applies again.
         */
        public void reset() {
            final T before = get();
            setStoredValue(getName(), null);
            if (!Objects.equals(before, get())) {
                notifyChanged(Set.of(getName()));
            }
        }

        /**
         * Replaces the default of this preference (stored values still win).
         */
        public void overrideDefault(@Nullable T value) {
            synchronized (Preferences.class) {
                sOverriddenDefaults.put(getName(), value);
            }
        }
    }

    /**
     * Forgets the key types and overridden defaults (when the SDK is torn down).
     */
    static void resetState() {
        synchronized (Preferences.class) {
            sTypes.clear();
            sOverriddenDefaults.clear();
            sChangedNow = new HashSet<>();
            sPending.clear();
            sDispatching = false;
        }
    }
}
