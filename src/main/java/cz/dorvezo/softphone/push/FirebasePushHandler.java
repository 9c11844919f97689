/*
 * Fetches a push token from Firebase Messaging when Google Play services are present and passes
 * any non-empty token to the PushService obtained from Embryo. requestToken starts an asynchronous
 * getToken call with this object as its completion listener. onComplete logs the outcome, forwards
 * the token and sets the flag that gotPushToken reports. Without Play services, it only logs and
 * asks the current GuiContext, if one exists, to put ICM into a valid state.
 */
package cz.dorvezo.softphone.push;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.push.PushHandler;
import cz.dorvezo.push.PushService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.GoogleApiUtilKt;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * A default handler for push tokens.
 *
 */
public class FirebasePushHandler implements PushHandler, OnCompleteListener<String> {

    private static final Log LOG = PushLogProvider.createLog(FirebasePushHandler.class);

    /**
     * Set only after a non-empty token is forwarded and never reset, so a later failed request
     * leaves it true.
     */
    private boolean mRegistered = false;

    public FirebasePushHandler() {
    }

    @Override
    public void requestToken() {
        if (!isAvailable()) {
            LOG.warning("Play services not available on this device.");
            GuiContext guiContext = GuiContext.peekInstance();
            if (guiContext != null)
                guiContext.ensureICMInValidState();
            return;
        }

        LOG.debug("Requesting push token from Firebase");
        // The result arrives later in onComplete, not here.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this);
    }

    @Override
    public boolean isAvailable() {
        return GoogleApiUtilKt.isGooglePlayServicesAvailable(null);
    }

    @Override
    public void onComplete(Task<String> task) {
        // Logged before the success check so failed requests are recorded with their stack trace.
        LOG.info("Result: %s", dumpTaskResult(task));
        if (!task.isSuccessful()) {
            return;
        }
        String token = task.getResult();
        // A null or empty token is dropped and the handler stays unregistered.
        if (!TextUtils.isEmpty(token)) {
            Embryo.getService(PushService.class).handleNewPushToken(token);
            mRegistered = true;
        }
    }

    @Override
    public boolean gotPushToken() {
        return mRegistered;
    }

    /**
     * Any Throwable is caught, so logging cannot throw out of onComplete; a failed task with no
     * exception gives "Task{status: failed, exception: null}".
     */
    private static String dumpTaskResult(Task<String> task) {
        try {
            if (task == null)
                return "Task{null}";
            if (!task.isComplete())
                return "Task{status: incomplete}";
            if (task.isSuccessful())
                return String.format("Task{status: complete, result: \"%s\"}", task.getResult());
            Exception e = task.getException();
            String excepionString;
            if (e == null) {
                excepionString = "null";
            } else {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                excepionString = sw.toString();
            }
            return String.format("Task{status: failed, exception: %s}", excepionString);
        } catch (Throwable e) {
            StringWriter sw = new StringWriter();
            e.printStackTrace(new PrintWriter(sw));
            return "Task{exception: " + sw + "}";
        }
    }
}
