package cz.dorvezo.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Where a troubleshooting log goes: a default action, and actions chosen by a selector that
 * matches the log text.
 */
public final class TroubleshootingSetting {

    /**
     * What is done with the log.
     */
    public enum ActionMode {
        /** Nothing. */
        Off,
        /** Sent by HTTP POST to the target address. */
        Post,
        /** Sent by e-mail to the target address. */
        Email
    }

    /**
     * One way of handing on a log: a mode and its target (an URL for Post, an e-mail address
     * for Email).
     */
    public static final class Action {
        private final ActionMode mMode;
        @Nullable
        private final String mTarget;

        public Action(@NonNull ActionMode mode, @Nullable String target) {
            mMode = Objects.requireNonNull(mode, "mode is null");
            mTarget = target;
        }

        @NonNull
        public ActionMode getMode() {
            return mMode;
        }

        @Nullable
        public String getTarget() {
            return mTarget;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Action && mMode == ((Action) o).mMode && Objects.equals(mTarget, ((Action) o).mTarget);
        }

        @Override
        public int hashCode() {
            return Objects.hash(mMode, mTarget);
        }

        @NonNull
        @Override
        public String toString() {
            return mMode + (mTarget != null ? " " + mTarget : "");
        }
    }

    /**
     * An action used when its selector (a regular expression) is found in the log text.
     */
    public static final class ActionWithSelector {
        private final Action mAction;
        @Nullable
        private final String mSelector;

        public ActionWithSelector(@NonNull Action action, @Nullable String selector) {
            mAction = Objects.requireNonNull(action, "action is null");
            mSelector = selector;
        }

        @NonNull
        public Action getAction() {
            return mAction;
        }

        /**
         * True when the selector is found in the text. An empty selector matches everything; an
         * invalid expression is searched for as plain text.
         */
        public boolean matches(@Nullable String text) {
            if (mSelector == null || mSelector.isEmpty()) {
                return true;
            }
            if (text == null) {
                return false;
            }
            try {
                return Pattern.compile(mSelector).matcher(text).find();
            } catch (PatternSyntaxException e) {
                return text.contains(mSelector);
            }
        }
    }

    private final Action mDefaultAction;
    private final List<ActionWithSelector> mItems;

    public TroubleshootingSetting(@NonNull Action defaultAction, @Nullable List<ActionWithSelector> items) {
        mDefaultAction = Objects.requireNonNull(defaultAction, "defaultAction is null");
        mItems = items == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * The action of the first item whose selector is found in the log text, else the default.
     */
    @NonNull
    public Action resolve(@Nullable String logText) {
        for (ActionWithSelector item : mItems) {
            if (item.matches(logText)) {
                return item.getAction();
            }
        }
        return mDefaultAction;
    }
}
