/*
 * Maps scope keys to dial actions and picks the action for a scope, falling back to an options
 * action when the scope has no entry. Because it extends HashMap, entries are added and read with
 * the usual map methods. asJson turns the map into a Json.Dict of id strings. Static helpers
 * report whether an action is one of the three options actions, reading it from this map, from a
 * Json.Dict or from a message event's transients. Sets for single tap, double tap, long press or a
 * given action are built by native methods.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;
import androidx.annotation.StringDef;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.event.MessageEvent;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public final class DialActionSet extends HashMap<String, DialAction> {

    public static final String SIP = "";
    public static final String GSM = "gsm";
    public static final String MESSAGE = "msg";

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({SIP, GSM, MESSAGE})
    public @interface Scope {
    }

    /**
     * With no entry for the scope, GSM falls back to SHOW_GSM_OPTIONS and every other scope to
     * SHOW_OPTIONS. For example, an empty set asked for MESSAGE returns SHOW_OPTIONS. A key that
     * is present but mapped to null makes requireNonNull throw.
     */
    public DialAction dialActionForScope(String scope) {
        if (containsKey(scope))
            return Objects.requireNonNull(get(scope));
        return scope.equals(GSM) ? DialAction.SHOW_GSM_OPTIONS : DialAction.SHOW_OPTIONS;
    }

    public DialActionSet forScope(@Scope String scope) {
        return DialActionSet.dialActionSetForDialAction(dialActionForScope(scope));
    }

    public Json.Dict asJson() {
        Json.Dict result = new Json.Dict();
        for (Map.Entry<String, DialAction> entry : this.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

    @JNI
    public DialActionSet() {
    }

    public DialAction findDialAction(@NonNull String key) {
        return get(key);
    }

    public boolean hasOptions(@NonNull String key) {
        DialAction dialAction = findDialAction(key);
        if (dialAction == null)
            return false;

        return isOptions(dialAction);
    }

    /**
     * Returns false when the key has no string value. Otherwise the string is wrapped with from()
     * and compared against the options actions.
     */
    public static boolean hasOptions(Json.Dict dialActionJson, String key) {
        String dialActionStr = dialActionJson.getString(key).orElse(null);
        if (dialActionStr == null)
            return false;

        DialAction dialAction = DialAction.from(dialActionStr);
        return isOptions(dialAction);
    }

    /**
     * Reads the "dialAction" transient and checks its MESSAGE entry. Returns false when the
     * transient is absent or asDict gives null.
     */
    public static boolean hasOptions(MessageEvent event) {
        Json dialActionJson = event.transients.get("dialAction");
        Json.Dict dialActionMap = dialActionJson != null ? dialActionJson.asDict() : null;
        return dialActionMap != null && hasOptions(dialActionMap, DialActionSet.MESSAGE);
    }

    /**
     * The argument must not be null, because equals is called on it directly.
     */
    public static boolean isOptions(DialAction dialAction) {
        return dialAction.equals(DialAction.SHOW_OPTIONS) ||
                dialAction.equals(DialAction.SHOW_GSM_OPTIONS) ||
                dialAction.equals(DialAction.SHOW_CUSTOM_OPTIONS);
    }

    @JNI
    public static native DialActionSet dialActionSetForSingleTap();

    @JNI
    public static native DialActionSet dialActionSetForDoubleTap();

    @JNI
    public static native DialActionSet dialActionSetForLongPress();

    @JNI
    public static native DialActionSet dialActionSetForDialAction(@NonNull DialAction dialAction);

    @JNI
    public static native DialActionSet dialActionSetForMessageAction(@NonNull DialAction dialAction);
}
