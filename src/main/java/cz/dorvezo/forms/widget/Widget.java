/*
 * Builds one form element from its JSON definition, turns it into an Android view and keeps that
 * view in step with the activity's Storage under the widget's key. createView picks the view by
 * type, wires listeners that write user edits to storage, then calls refreshWidget to show the
 * stored value. refreshWidget sets mRefreshing while it writes into the views, so the listeners it
 * fires do not write the value back. Choice rows open a single-choice dialog and refresh after a
 * pick. refreshWidget does nothing until createView has set mView and mActivity.
 */
package cz.dorvezo.forms.widget;

import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.action.Action;
import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;
import java.util.List;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;

/**
 * One element of a form, read from the form definition: {@code "type"} ("checkbox", "text",
 * "password", "number", "choice", "button", "info"), {@code "key"} (the storage key),
 * {@code "title"} (a theme string definition or plain text), optional {@code "values"} and
 * {@code "labels"} for choices, and an optional {@code "action"} run on tap.
 */
public class Widget {

    private static final Log LOG = new Log(Widget.class);

    protected final String mType;
    protected final String mKey;
    protected final Json mTitle;
    protected final Action mAction;
    protected final List<String> mValues = new ArrayList<>();
    protected final List<String> mLabels = new ArrayList<>();

    protected FormActivity mActivity;
    protected View mView;
    /**
     * True only while refreshWidget is pushing stored values into views; the change listeners
     * check it so a refresh is not echoed back into storage as a user edit.
     */
    private boolean mRefreshing;

    protected Widget(@NonNull Json.Dict definition) {
        mType = definition.getString("type", "button");
        // Without a key mKey is null and every storage read and write below is skipped, so the
        // widget only displays its title.
        mKey = definition.getString("key").orElse(null);
        mTitle = definition.get("title");
        mAction = Action.fromJson(definition.getDict("action"));
        Json.Array values = definition.getArray("values");
        Json.Array labels = definition.getArray("labels");
        if (values != null) {
            for (Json value : values) {
                // Null entries become empty strings so that index i in mValues still lines up with
                // index i in mLabels.
                mValues.add(value != null ? value.getString() : "");
            }
        }
        if (labels != null) {
            for (Json label : labels) {
                // Labels are resolved to text once, here, not on each display.
                mLabels.add(resolve(label));
            }
        }
    }

    /**
     * The widget of a definition: a {@link WidgetList} for "list"/"section", else a widget.
     */
    @NonNull
    public static Widget fromJson(@NonNull Json.Dict definition) {
        String type = definition.getString("type", "");
        // A "children" array alone makes a group, e.g. type "text" with children still yields a
        // WidgetList.
        if ("list".equals(type) || "section".equals(type) || definition.getArray("children") != null) {
            return new WidgetList(definition);
        }
        return new Widget(definition);
    }

    /**
     * What a tap does, or null.
     */
    @Nullable
    public Action getAction() {
        return mAction;
    }

    /**
     * The title definition as JSON text (handed to nested forms as their label).
     */
    @Nullable
    public String getTitleJson() {
        return mTitle != null ? mTitle.toString() : null;
    }

    /**
     * The title text.
     */
    @NonNull
    public String getTitle() {
        return resolve(mTitle);
    }

    /**
     * Resolves a theme string definition; plain JSON strings stand for themselves.
     */
    @NonNull
    public static String resolve(@Nullable Json json) {
        // A missing or JSON-null title resolves to an empty string.
        if (json == null || json.isNull()) {
            return "";
        }
        String text = null;
        try {
            // A failed theme lookup is only logged; the literal fallback below then applies.
            text = Theme.getString(json);
        } catch (RuntimeException e) {
            LOG.debug("No theme string for %s", json);
        }
        // Empty or missing theme text falls back to the JSON itself: its string content for a JSON
        // string, otherwise its getString result.
        if (TextUtils.isEmpty(text)) {
            text = json.isString() ? json.asString() : json.getString();
        }
        return text != null ? text : "";
    }

    /**
     * Creates the widget's view in the form.
     */
    @NonNull
    public View createView(@NonNull FormActivity activity, @NonNull ViewGroup parent) {
        mActivity = activity;
        final Storage storage = activity.getStorage();
        // 12 dp in pixels, truncated by the cast, e.g. 36 px at density 3.0.
        final int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        switch (mType) {
            case "checkbox": {
                CheckBox checkBox = new CheckBox(activity);
                checkBox.setText(getTitle());
                checkBox.setPadding(padding, padding, padding, padding);
                checkBox.setOnCheckedChangeListener((button, checked) -> {
                    // Runs for user taps; refresh-driven changes are filtered out by mRefreshing.
                    if (!mRefreshing && mKey != null) {
                        storage.setValue(mKey, String.valueOf(checked));
                    }
                });
                mView = checkBox;
                break;
            }
            case "text":
            case "password":
            case "number": {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(padding, padding, padding, 0);
                TextView title = new TextView(activity);
                title.setText(getTitle());
                layout.addView(title);
                EditText edit = new EditText(activity);
                // Password gets the text class with the password variation, number the number
                // class, and text plain text.
                edit.setInputType("password".equals(mType)
                        ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD
                        : "number".equals(mType) ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
                edit.addTextChangedListener((TextChangedListener) s -> {
                    if (!mRefreshing && mKey != null) {
                        storage.setValue(mKey, s);
                    }
                });
                layout.addView(edit);
                mView = layout;
                break;
            }
            case "choice": {
                LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.setPadding(padding, padding, padding, padding);
                TextView title = new TextView(activity);
                title.setText(getTitle());
                layout.addView(title);
                TextView value = new TextView(activity);
                layout.addView(value);
                // Tapping anywhere on the row opens the dialog; the second child TextView shows
                // the current label and is filled by refreshWidget.
                layout.setOnClickListener(v -> showChoices(storage));
                mView = layout;
                break;
            }
            default: {
                TextView text = new TextView(activity);
                text.setText(getTitle());
                text.setPadding(padding, padding, padding, padding);
                text.setTextSize(16);
                if (mAction != null) {
                    // Only this default branch (button, info and unknown types) runs an action on
                    // tap.
                    text.setOnClickListener(v -> mAction.perform(activity, this));
                }
                mView = text;
                break;
            }
        }
        // Every branch has set mView by now, so the initial stored value is shown at once.
        refreshWidget();
        return mView;
    }

    private void showChoices(Storage storage) {
        String current = mKey != null ? storage.getValue(mKey) : null;
        String[] labels = new String[mValues.size()];
        for (int i = 0; i < labels.length; i++) {
            // Missing labels fall back to the raw value, e.g. values [a, b, c] with labels [A]
            // show A, b, c.
            labels[i] = i < mLabels.size() ? mLabels.get(i) : mValues.get(i);
        }
        new AlertDialog.Builder(mActivity)
                .setTitle(getTitle())
                .setSingleChoiceItems(labels, mValues.indexOf(current), (dialog, which) -> {
                    if (mKey != null) {
                        storage.setValue(mKey, mValues.get(which));
                    }
                    dialog.dismiss();
                    // Redraws the row so it shows the label of the value just stored.
                    refreshWidget();
                })
                .show();
    }

    /**
     * Shows the stored value again.
     */
    public void refreshWidget() {
        // Before createView, or for a widget without a key, there is nothing to show.
        if (mView == null || mActivity == null || mKey == null) {
            return;
        }
        String value = mActivity.getStorage().getValue(mKey);
        mRefreshing = true;
        try {
            switch (mType) {
                case "checkbox":
                    ((CheckBox) mView).setChecked("true".equalsIgnoreCase(value) || "1".equals(value));
                    break;
                case "text":
                case "password":
                case "number": {
                    // Child 1 is the EditText added after the title in createView, so that child
                    // order must stay.
                    EditText edit = (EditText) ((ViewGroup) mView).getChildAt(1);
                    String text = value != null ? value : "";
                    // Skips setText when the field already holds the value, e.g. right after the
                    // user typed it.
                    if (!text.contentEquals(edit.getText())) {
                        edit.setText(text);
                    }
                    break;
                }
                case "choice": {
                    int index = mValues.indexOf(value);
                    // A value without a label shows as itself, e.g. a value found at an index past
                    // the end of mLabels or not among the values at all; null shows as empty.
                    String label = index >= 0 && index < mLabels.size() ? mLabels.get(index) : (value != null ? value : "");
                    ((TextView) ((ViewGroup) mView).getChildAt(1)).setText(label);
                    break;
                }
                default:
                    break;
            }
        } finally {
            // Cleared in finally so that an exception during refresh does not leave the listeners
            // muted.
            mRefreshing = false;
        }
    }
}
