/*
 * Links form keys to the app's preference keys by reflection. findField searches the fields of
 * Instance.preferences and its superclasses for a key object. getValue reads that key's value as
 * text. setValue turns the form's text into the key's type argument, such as Boolean, Integer or
 * Long, and sets it. Read-only keys can be read but not written.
 */
package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.Preferences;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * The storage of the settings form: the app's preferences ({@code Instance.preferences}). A form
 * key names a preference key by its stored name or by its field name; values are converted to the
 * key's type (text, boolean, whole number). Preferences are stored at once, so {@link #save()} has
 * nothing left to write.
 */
public class PreferencesStorage extends Storage {

    private static final Log LOG = new Log(PreferencesStorage.class);

    public PreferencesStorage() {
    }

    @Nullable
    @Override
    public String getValue(@NonNull String key) {
        Field field = findField(key);
        if (field == null) {
            return null;
        }
        try {
            // The field holds a key object; the value is that key's current value, returned as its
            // toString.
            Object value = ((Preferences.ROKey<?>) field.get(Instance.preferences)).get();
            return value != null ? value.toString() : null;
        } catch (IllegalAccessException e) {
            LOG.error("Cannot read %s: %s", key, e);
            return null;
        }
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public boolean setValue(@NonNull String key, @Nullable String value) {
        Field field = findField(key);
        // Only keys of type Key can be written, so a read-only ROKey is turned down here.
        if (field == null || !Preferences.Key.class.isAssignableFrom(field.getType())) {
            LOG.warning("Cannot set %s", key);
            return false;
        }
        try {
            Preferences.Key preferenceKey = (Preferences.Key) field.get(Instance.preferences);
            preferenceKey.set(convert(value, valueType(field)));
            return true;
        } catch (IllegalAccessException | RuntimeException e) {
            LOG.error("Cannot set %s to %s: %s", key, value, e);
            return false;
        }
    }

    @Override
    public boolean save() {
        return true;
    }

    @Nullable
    private static Field findField(@NonNull String key) {
        Object preferences = Instance.preferences;
        if (preferences == null) {
            return null;
        }
        // A key's stored name wins over a field's name. A match on the stored name returns at
        // once, while a match on the field name is only kept as a fallback until every class has
        // been searched.
        Field byFieldName = null;
        // Walks up the superclasses so that keys declared in a parent class are found too.
        for (Class<?> c = preferences.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Preferences.ROKey.class.isAssignableFrom(field.getType())) {
                    continue;
                }
                // Makes private fields readable for the field.get calls that follow.
                field.setAccessible(true);
                try {
                    Preferences.ROKey<?> k = (Preferences.ROKey<?>) field.get(preferences);
                    if (k != null && key.equals(k.getName())) {
                        return field;
                    }
                } catch (IllegalAccessException e) {
                    continue;
                }
                if (byFieldName == null && field.getName().equals(key)) {
                    byFieldName = field;
                }
            }
        }
        return byFieldName;
    }

    @Nullable
    private static Type valueType(Field field) {
        Type type = field.getGenericType();
        if (type instanceof ParameterizedType) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            // For example, Key<Boolean> gives Boolean. A raw or unparameterized field gives null,
            // so convert passes the text through as it is.
            return args.length == 1 ? args[0] : null;
        }
        return null;
    }

    @Nullable
    private static Object convert(@Nullable String value, @Nullable Type type) {
        if (value == null) {
            return null;
        }
        if (type == Boolean.class) {
            // "true" in any case, or "1", gives true; any other text gives false.
            return Boolean.parseBoolean(value) || "1".equals(value);
        }
        if (type == Integer.class) {
            // Empty text clears the value to null, and " 42 " gives 42 after the trim. Text made
            // only of spaces is not empty, so it trims to "" and valueOf throws.
            return value.isEmpty() ? null : Integer.valueOf(value.trim());
        }
        if (type == Long.class) {
            return value.isEmpty() ? null : Long.valueOf(value.trim());
        }
        return value;
    }
}
