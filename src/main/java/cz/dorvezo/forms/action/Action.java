package cz.dorvezo.forms.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.forms.widget.Widget;

/**
 * What a tap on a form widget does. Read from the widget's "action" dict: {@code "type": "form"}
 * opens a nested form ({@link FormAction}), {@code "type": "activity"} starts an activity
 * ({@link ActivityAction}).
 */
public abstract class Action {

    private static final Log LOG = new Log(Action.class);

    /**
     * Runs the action for the widget of the form.
     */
    public abstract void perform(@NonNull FormActivity activity, @NonNull Widget widget);

    /**
     * The action described by the dict, or null.
     */
    @Nullable
    public static Action fromJson(@Nullable Json.Dict dict) {
        if (dict == null) {
            return null;
        }
        String type = dict.getString("type", "");
        switch (type) {
            case "form":
                return new FormAction(dict.getString("form", ""), dict.getString("formType").orElse(null),
                        loadClass(dict.getString("class").orElse(null), FormActivity.class));
            case "activity":
                Class<?> cls = loadClass(dict.getString("class").orElse(null), null);
                return cls != null ? new ActivityAction(cls) : null;
            default:
                LOG.warning("Unknown action type %s", type);
                return null;
        }
    }

    @Nullable
    static Class<?> loadClass(@Nullable String name, @Nullable Class<?> fallback) {
        if (name == null || name.isEmpty()) {
            return fallback;
        }
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            LOG.error("Unknown class %s", name);
            return fallback;
        }
    }
}
