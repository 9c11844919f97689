package cz.dorvezo.forms.action;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.forms.widget.Widget;

/**
 * Opens a nested form: the form's activity class with the form name and the widget's title.
 */
public class FormAction extends Action {

    private final String mFormName;
    private final String mType;
    private final Class<?> mNestedFormClass;

    public FormAction(@NonNull String formName, @Nullable String type, @Nullable Class<?> nestedFormClass) {
        mFormName = formName;
        mType = type;
        mNestedFormClass = nestedFormClass != null ? nestedFormClass : FormActivity.class;
    }

    /**
     * The kind of nested form ("account", "accountList", ...), or null.
     */
    @Nullable
    public String getType() {
        return mType;
    }

    /**
     * The activity class showing the nested form.
     */
    @NonNull
    public Class<?> getNestedFormClass() {
        return mNestedFormClass;
    }

    @Override
    public void perform(@NonNull FormActivity activity, @NonNull Widget widget) {
        Intent intent = new Intent(activity, mNestedFormClass)
                .putExtra(FormActivity.EXTRA_FORM_NAME, mFormName)
                .putExtra(FormActivity.EXTRA_LABEL, widget.getTitleJson());
        activity.open(intent);
    }
}
