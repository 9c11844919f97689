package cz.dorvezo.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

/**
 * Ends the application's task: started on top of it with the task cleared, it finishes at once
 * and removes the task from the recent apps.
 */
public class ExitActivity extends Activity {
    private static final Log LOG = new Log(ExitActivity.class);

    /**
     * Closes every activity of the application's task and removes the task.
     */
    public static void invoke() {
        final Context context = AndroidUtil.getApplicationContext();
        LOG.info("Exiting the application task");
        final Intent intent = new Intent(context, ExitActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                        | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
