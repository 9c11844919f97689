package cz.dorvezo.forms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;
import cz.dorvezo.forms.storage.PreferencesStorage;
import cz.dorvezo.forms.storage.Storage;
import cz.dorvezo.forms.widget.Widget;
import cz.dorvezo.forms.widget.WidgetList;
import cz.dorvezo.theme.Theme;

/**
 * Shows a form of the theme ("forms/&lt;name&gt;.json", named by the {@link #EXTRA_FORM_NAME}
 * extra): its widgets read and write their values in the form's {@link #getStorage() storage},
 * which is saved when the screen is left. The title comes from the {@link #EXTRA_LABEL} extra: a
 * string resource id in text form, a theme string definition (JSON) or plain text.
 */
public class FormActivity extends Activity {

    private static final Log LOG = new Log(FormActivity.class);

    public static final String EXTRA_FORM_NAME = "FORM_NAME";
    public static final String EXTRA_LABEL = "LABEL";

    /**
     * The root of the form, or null when no form could be built.
     */
    protected WidgetList mForm;
    private Storage mStorage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CharSequence title = resolveLabel(getIntent().getStringExtra(EXTRA_LABEL));
        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }
        String formName = getFormName();
        Json form = formName != null ? Theme.getForm(formName) : null;
        Json.Dict dict = form != null ? form.asDict() : null;
        if (dict == null) {
            if (formName != null) {
                LOG.error("No form %s", formName);
            }
            return;
        }
        mForm = new WidgetList(dict);
        ScrollView scroll = new ScrollView(this);
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(container);
        container.addView(mForm.createView(this, container));
        setContentView(scroll);
    }

    /**
     * The name of the form shown.
     */
    @Nullable
    protected String getFormName() {
        return getIntent().getStringExtra(EXTRA_FORM_NAME);
    }

    /**
     * The title given by a label extra: a string resource id in text form, a theme string
     * definition (JSON) or plain text.
     */
    @Nullable
    public CharSequence resolveLabel(@Nullable String label) {
        if (TextUtils.isEmpty(label)) {
            return null;
        }
        if (TextUtils.isDigitsOnly(label)) {
            try {
                return getString(Integer.parseInt(label));
            } catch (RuntimeException e) {
                return label;
            }
        }
        Json json = Json.parse(label);
        return json != null ? Widget.resolve(json) : label;
    }

    /**
     * Where the widgets keep their values; the app's preferences unless a form says otherwise.
     */
    public Storage getStorage() {
        if (mStorage == null) {
            mStorage = new PreferencesStorage();
        }
        return mStorage;
    }

    /**
     * Writes the form's values; true when they are saved.
     */
    public boolean save() {
        return getStorage().save();
    }

    /**
     * Opens a nested form or another screen of the form.
     */
    public void open(@NonNull Intent intent) {
        startActivity(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mForm != null) {
            save();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mForm != null) {
            mForm.refreshWidget();
        }
    }
}
