package cz.dorvezo.util;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.io.File;

/**
 * Lets the user keep or send the log with an app of their choice (mail, files, ...).
 */
public class SaveLog implements ShareLogOption {
    private final Activity mActivity;

    public SaveLog(@NonNull Activity activity) {
        mActivity = activity;
    }

    @Override
    public boolean share(@NonNull File logFile, @NonNull String logText) {
        return DeviceLogFiles.startChooser(mActivity,
                DeviceLogFiles.createSendIntent(mActivity, logFile, logText, null));
    }
}
