/*
 * Starts CallActivity from any context, reusing the instance already on top.
 */
package cz.dorvezo.softphone.call;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * Opens {@link CallActivity}.
 */
public class CallUIServiceImpl implements CallUIService {
    @Override
    public void startCallActivity(@NonNull Context context) {
        final Intent intent = new Intent(context, CallActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android needs NEW_TASK to start an activity from a context that is not an activity, such
        // as a service.
        if (!(context instanceof android.app.Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
