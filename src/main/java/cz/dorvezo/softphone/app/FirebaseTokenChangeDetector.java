package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.softphone.push.GoogleServicesJsonChangeDetector;

import java.util.Objects;

/**
 * Notices that the Firebase project of the app (from its google-services configuration) changed
 * since the token was received.
 */
public class FirebaseTokenChangeDetector implements GoogleServicesJsonChangeDetector {
    private static final String PREFS = "push";
    private static final String KEY_PROJECT = "firebaseProject";

    @Override
    public boolean hasChanged() {
        return !Objects.equals(currentProject(), prefs().getString(KEY_PROJECT, null));
    }

    @Override
    public void remember() {
        prefs().edit().putString(KEY_PROJECT, currentProject()).apply();
    }

    /**
     * Project and sender of the google-services configuration (the resources {@code project_id}
     * and {@code gcm_defaultSenderId}), null without one.
     */
    @Nullable
    private static String currentProject() {
        final Context context = AndroidUtil.getApplicationContext();
        final String project = configValue(context, "project_id");
        final String sender = configValue(context, "gcm_defaultSenderId");
        return project == null && sender == null ? null : project + "/" + sender;
    }

    @Nullable
    private static String configValue(Context context, String name) {
        final int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }

    private static SharedPreferences prefs() {
        return AndroidUtil.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
