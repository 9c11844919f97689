package cz.dorvezo.actionbutton;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's action buttons (their actions, in order), kept in the app's preferences.
 */
public class ActionButtonStorage {
    private static final String PREFS = "action_buttons";
    private static final String KEY_ACTIONS = "actions";
    /** Separates stored actions; it cannot occur in an action id. */
    private static final String SEPARATOR = "\n";

    private final List<String> mActions = new ArrayList<>();

    public ActionButtonStorage() {
        final String stored = prefs().getString(KEY_ACTIONS, "");
        if (!stored.isEmpty())
            mActions.addAll(Arrays.asList(stored.split(SEPARATOR)));
    }

    /** The actions in order. */
    @NonNull
    public synchronized List<String> getActions() {
        return new ArrayList<>(mActions);
    }

    /** Replaces the actions and saves them. */
    public synchronized void setActions(@NonNull List<String> actions) {
        mActions.clear();
        for (String action : actions) {
            if (action != null && !action.isEmpty() && !action.contains(SEPARATOR))
                mActions.add(action);
        }
        prefs().edit().putString(KEY_ACTIONS, String.join(SEPARATOR, mActions)).apply();
    }

    private static SharedPreferences prefs() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
