package cz.dorvezo.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

import cz.dorvezo.cloudsoftphone.LoginActivity;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.internal.process.ProcessServiceManager;
import cz.dorvezo.libsoftphone.internal.process.RestartedServiceRegistry;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.softphone.app.HomeActivity;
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
        Listeners.clear();
        // A new process starts without the prompt shown.
        Field shown = HomeActivity.class.getDeclaredField("sNewAccountDialogShown");
        shown.setAccessible(true);
        shown.set(null, false);
        Engine.reset();
        StartupProvisioning.reset();
        ProvisioningServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    /** The process ends with the test: its service manager and record of restarts go with it. */
    @After
    public void endProcess() {
        ReflectionHelpers.setStaticField(ProcessServiceManager.class, "sInstance", null);
        RestartedServiceRegistry restarts = RestartedServiceRegistry.getInstance();
        ReflectionHelpers.setField(restarts, "mRestartedServices", new MutableLiveData<>());
        ReflectionHelpers.<Set<?>>getField(restarts, "mRecorded").clear();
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

    /** Signs in, clicks through the welcome wizard and returns the home screen. */
    protected HomeActivity home(String cloudId, String password) throws Exception {
        Activity activity = next(signIn(cloudId, password));
        for (int i = 0; i < 10 && !(activity instanceof HomeActivity); i++) {
            while (!activity.isFinishing()) {
                activity.findViewById(R.id.wizard_next).performClick();
                ShadowLooper.idleMainLooper();
            }
            activity = next(activity);
        }
        return (HomeActivity) activity;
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

    /** Waits until a dialog shows the message and returns it. */
    protected static androidx.appcompat.app.AlertDialog dialogSaying(String text) throws InterruptedException {
        waitFor(() -> {
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            android.widget.TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
            return message != null && dialog.isShowing() && text.equals(message.getText().toString());
        });
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Answers the activity's last permission request as the system's dialog does (grant or deny). */
    protected static void answerPermissionRequest(Activity activity, boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity).grantPermissions(request.requestedPermissions);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ClassParameter.from(int.class, request.requestCode), ClassParameter.from(Intent.class, new Intent()
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results)));
        ShadowLooper.idleMainLooper();
    }

    /** Lets the screen draw its frames (layout runs then). */
    protected static void frames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Selects Home's tab with the given tag and returns the view of its fragment. */
    protected static View openTab(HomeActivity home, String tag, Class<? extends Fragment> type) {
        home.findViewById(R.id.tabs).findViewWithTag(tag).performClick();
        frames();
        View view = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                view = f.requireView();
            }
        }
        return view;
    }
}
