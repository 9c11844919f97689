package cz.dorvezo.forms.action;

import android.content.Intent;

import androidx.annotation.NonNull;

import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.forms.widget.Widget;

/**
 * Starts an activity of the app (e.g. the permissions screen), with the widget's title.
 */
public class ActivityAction extends Action {

    private final Class<?> mActivityClass;

    public ActivityAction(@NonNull Class<?> activityClass) {
        mActivityClass = activityClass;
    }

    @Override
    public void perform(@NonNull FormActivity activity, @NonNull Widget widget) {
        activity.open(new Intent(activity, mActivityClass).putExtra(FormActivity.EXTRA_LABEL, widget.getTitleJson()));
    }
}
