package cz.dorvezo.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.widget.EditText;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.stubs.engine.StartupProvisioning;
import cz.dorvezo.stubs.provisioning.ProvisioningServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: each test starts with a fresh engine stand-in and the provisioning
 * server stand-in running, and drives the app from its launcher as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected Context context;

    @Before
    public void freshApp() throws Exception {
        if (Instance.isInitialized()) {
            Instance.teardown();
        }
        Engine.reset();
        StartupProvisioning.reset();
        ProvisioningServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** Sends the launcher intent and returns the first screen that stays open. */
    protected Activity launch() throws Exception {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity activity = start(intent);
        while (activity.isFinishing()) {
            activity = next(activity);
        }
        return activity;
    }

    /** Starts the activity that the intent names (an alias resolves to its target). */
    protected Activity start(Intent intent) throws Exception {
        ActivityInfo info = context.getPackageManager().getActivityInfo(intent.getComponent(), 0);
        String name = info.targetActivity != null ? info.targetActivity : info.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent)
                .setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Starts the activity that the given one started last. */
    protected Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        assertTrue("no activity started by " + from, intent != null);
        return start(intent);
    }

    /** Types the credentials into the sign-in form and submits it. */
    protected void submit(LoginActivity login, String cloudId, String password) {
        ((EditText) login.findViewById(R.id.cloud_id)).setText(cloudId);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.submit_container).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Signs in from the app's start and waits until the app is provisioned. */
    protected LoginActivity signIn(String cloudId, String password) throws Exception {
        LoginActivity login = (LoginActivity) launch();
        submit(login, cloudId, password);
        waitFor(() -> Embryo.getService(ProvisioningService.class).isProvisioned());
        return login;
    }

    /** Runs the main looper until the condition holds (the engine stand-in works on its own threads). */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        assertTrue("condition not reached", condition.getAsBoolean());
    }
}
