package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's dial action sets ({@link DialActionSet}): the gesture sets come from
 * the preferences dialActionOn* (SIP scope), gsmDialActionOn* (GSM scope) and msgDialActionOn*
 * (message scope) held by {@link Engine}.
 */
@Implements(DialActionSet.class)
public class ShadowDialActionSet {
    private static DialActionSet forGesture(String suffix) {
        final DialActionSet set = new DialActionSet();
        put(set, DialActionSet.SIP, "dialActionOn" + suffix, DialAction.AUTO_CALL);
        put(set, DialActionSet.GSM, "gsmDialActionOn" + suffix, DialAction.GSM_CALL);
        put(set, DialActionSet.MESSAGE, "msgDialActionOn" + suffix,
                suffix.equals("Tap") ? DialAction.TEXT : DialAction.SHOW_OPTIONS);
        return set;
    }

    private static void put(DialActionSet set, String scope, String key, DialAction fallback) {
        final String id = Engine.getPreference(key);
        set.put(scope, id == null || id.isEmpty() ? fallback : DialAction.from(id));
    }

    @Implementation
    protected static DialActionSet dialActionSetForSingleTap() {
        return forGesture("Tap");
    }

    @Implementation
    protected static DialActionSet dialActionSetForDoubleTap() {
        return forGesture("DoubleTap");
    }

    @Implementation
    protected static DialActionSet dialActionSetForLongPress() {
        return forGesture("LongPress");
    }

    /**
     * The action for the SIP scope; for GSM the same action where a GSM call can do it, else its
     * GSM counterpart; for messages when it is a text action.
     */
    @Implementation
    protected static DialActionSet dialActionSetForDialAction(DialAction dialAction) {
        final DialActionSet set = new DialActionSet();
        set.put(DialActionSet.SIP, dialAction);
        final DialAction gsm;
        if (dialAction.equals(DialAction.SHOW_OPTIONS) || dialAction.equals(DialAction.SHOW_CUSTOM_OPTIONS)) {
            gsm = DialAction.SHOW_GSM_OPTIONS;
        } else if (DialAction.CALL_DIAL_ACTIONS.contains(dialAction)) {
            gsm = DialAction.GSM_CALL;
        } else {
            gsm = dialAction;
        }
        set.put(DialActionSet.GSM, gsm);
        if (DialAction.TEXT_DIAL_ACTIONS.contains(dialAction) || DialActionSet.isOptions(dialAction)) {
            set.put(DialActionSet.MESSAGE, dialAction);
        }
        return set;
    }

    @Implementation
    protected static DialActionSet dialActionSetForMessageAction(DialAction dialAction) {
        final DialActionSet set = new DialActionSet();
        set.put(DialActionSet.MESSAGE, dialAction);
        return set;
    }
}
