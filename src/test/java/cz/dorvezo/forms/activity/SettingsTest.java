/*
 * Drives the settings, account and permission screens by finding rows by their visible text and
 * tapping them, then checks what reached the stubbed engine and the account store. row walks the
 * view tree depth-first and returns the first row that can be tapped, field reads the text box
 * inside a labelled row, and started looks for the next launched intent first on the activity and
 * then on the application. Tests reach screens through the home menu and the next() helper, and
 * some set engine preferences directly to check that reopened screens read their values back.
 */
package cz.dorvezo.forms.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.widget.PermissionView;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.permission.PermissionRequestActivity;
import cz.dorvezo.softphone.app.HomeActivity;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    /** The tappable widget showing the text (a text field's row), or null. */
    private static View row(View view, String text) {
        // The match is exact and case-sensitive; contentEquals is used because getText() returns a
        // CharSequence that may be styled.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            ViewGroup parent = (ViewGroup) view.getParent();
            // A label that cannot be clicked stands for its parent when that parent is clickable
            // or holds an EditText as second child, which is how a text field's row is recognised;
            // otherwise null is returned and the search goes on with the next sibling, so a later
            // label with the same text can still be found.
            return view.isClickable() ? view
                    : parent.isClickable() || parent.getChildAt(1) instanceof EditText ? parent : null;
        }
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
        // the search here with zero iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = row(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View row(Activity activity, String text) {
        return row(activity.getWindow().getDecorView(), text);
    }

    private static EditText field(Activity activity, String title) {
        // The text box is taken as child 1 of the row, beside the label at child 0; a missing row
        // or a different layout ends in a NullPointerException or ClassCastException instead of a
        // null.
        return (EditText) ((ViewGroup) row(activity, title)).getChildAt(1);
    }

    /**
     * The click is followed by next(), and the tests use its result as the screen that the tapped
     * row opened.
     */
    private Activity tap(Activity activity, String text) throws Exception {
        row(activity, text).performClick();
        return next(activity);
    }

    private static Intent started(Activity activity) {
        // An intent started from the activity's context is recorded on the activity shadow, and
        // one started from the application context on the application shadow; each get removes the
        // intent it returns, so a second call yields the next launch.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent != null ? intent : shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    private Activity settings(HomeActivity home) throws Exception {
        shadowOf(home).clickMenuItem(HomeActivity.MENU_SETTINGS);
        return next(home);
    }

    @Test
    public void aChangedSettingIsStoredInTheEngineAndShownAgain() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        Activity settings = settings(home);
        assertEquals("Settings", settings.getTitle().toString());
        row(settings, "Confirm exit").performClick();
        row(settings, "Sort contacts by").performClick();
        // Item 2 is the third choice in the sort-order dialog; the next assertions show it is
        // stored as "lastName" and listed as "Last name".
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        assertEquals("1", Engine.getPreference("confirmExit"));
        assertEquals("lastName", Engine.getPreference("contactSortOrder"));

        // Setting the value behind the screen's back, then reopening settings, shows that the
        // check boxes read the engine and not a cached copy.
        Engine.setPreference("showTabTitles", "0");
        Activity again = settings(home);
        assertTrue(((CheckBox) row(again, "Confirm exit")).isChecked());
        assertFalse(((CheckBox) row(again, "Show tab titles")).isChecked());
        assertNotNull(row(again, "Last name"));
    }

    @Test
    public void subFormsGetTheAccountAndTheResetAction() throws Exception {
        Activity settings = settings(home("alice@acme", "wonderland"));
        ListView accounts = tap(settings, "Accounts").findViewById(R.id.account_list);
        // The account list shows a single account named after the signed-in user, with the domain
        // in brackets.
        assertEquals("alice (acme)", accounts.getAdapter().getItem(0));

        Activity account = tap(settings, "My account");
        // The account form is opened for the default account, whose id travels in the intent
        // extra.
        assertEquals(Instance.Registration.getDefaultAccountId(), account.getIntent().getStringExtra(AccountActivity.EXTRA_ACCOUNT_ID));
        assertEquals("alice", field(account, "Username").getText().toString());
        row(account, "Incoming calls").performClick();
        // Item 0 of the incoming-calls choice becomes "off" in the account's "icm" value once menu
        // item 1 is pressed to store the form.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        shadowOf(account).clickMenuItem(1);
        assertEquals("off", Instance.Registration.getDefaultAccount().getString("icm"));

        Activity reset = tap(settings, "Reset application");
        // Resetting the application is a separate screen reached by its own action string, and it
        // opens with a confirmation dialog already showing.
        assertEquals("cz.dorvezo.cloudsoftphone.RESET_APP", reset.getIntent().getAction());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void changesOfTheAppAndTheUserTakeOverProvisionedValues() throws Exception {
        home("peter@vandelay", "tps");
        // No Play services: a restart in push mode switches the provisioned push account to auto
        Engine.setPreference("incomingCallsMode", "push");
        // Launching again is the restart that the comment above describes.
        HomeActivity home = (HomeActivity) launch();
        assertEquals("auto", Instance.Registration.getDefaultAccount().getString("icm"));

        Activity account = tap(settings(home), "My account");
        // Changing a provisioned value in the form and storing it must replace that value in the
        // account.
        field(account, "Account name").setText("Desk");
        shadowOf(account).clickMenuItem(1);
        assertEquals("Desk", Instance.Registration.getDefaultAccount().getString("title"));
    }

    @Test
    public void withNoAccountTheNewAccountFormOpensAndSavingAddsIt() throws Exception {
        Activity activity = next(signIn("alice@acme", "wonderland"));
        // Deleting every account after sign-in leaves the app with nothing to open, so the flow
        // must end in the new-account form.
        for (String id : Engine.accountIds()) {
            Engine.removeAccount(id);
        }
        // Each pass either presses the wizard's Next button, when the screen has one and is not
        // finishing, or moves to the activity started next, until the account form appears.
        while (!(activity instanceof AccountActivity)) {
            View wizardNext = activity.findViewById(R.id.wizard_next);
            if (wizardNext != null && !activity.isFinishing()) {
                wizardNext.performClick();
                ShadowLooper.idleMainLooper();
            } else {
                activity = next(activity);
            }
        }
        assertEquals("New account", activity.getTitle().toString());
        field(activity, "Username").setText("zed");
        // Storing the new form adds the account at index 0, holding the typed username.
        shadowOf(activity).clickMenuItem(1);
        assertEquals("zed", Instance.Registration.getAccount(0).getString("username"));
    }

    @Test
    public void theEngineOpensKnownAccountsOnly() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        // Intents queued during sign-in are dropped first, so only what editAccount starts is seen
        // below.
        shadowOf(home).clearNextStartedActivities();
        GuiContext.instance().editAccount("no-such-account");
        // An unknown account id starts no activity at all.
        assertNull(started(home));
        String id = Instance.Registration.getDefaultAccountId();
        GuiContext.instance().editAccount(id);
        Intent intent = started(home);
        assertEquals(id, intent.getStringExtra(AccountActivity.EXTRA_ACCOUNT_ID));
        // The default of -1 makes a missing mode extra fail the assertion instead of matching by
        // chance.
        assertEquals(AccountActivity.MODE_EDIT, intent.getIntExtra(AccountActivity.EXTRA_MODE, -1));
    }

    @Test
    public void permissionRowsFollowTheManifestAndTheGrants() throws Exception {
        Activity settings = settings(home("alice@acme", "wonderland"));
        row(settings, "Permissions").performClick();
        // A controller is used instead of start() so the screen can be paused and resumed later in
        // the test.
        ActivityController<PermissionActivity> controller =
                Robolectric.buildActivity(PermissionActivity.class, started(settings)).setup();
        PermissionActivity screen = controller.get();
        // These rows are expected to show and the three below to be hidden for the permissions and
        // device that the test setup gives.
        for (int id : new int[]{R.id.notification, R.id.camera, R.id.contacts, R.id.location, R.id.microphone,
                R.id.phone, R.id.bluetooth, R.id.dnd, R.id.battery_optimization}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
        for (int id : new int[]{R.id.storage, R.id.alarm, R.id.xiaomi_autostart}) {
            assertEquals(View.GONE, screen.findViewById(id).getVisibility());
        }
        PermissionView camera = screen.findViewById(R.id.camera);
        camera.findViewById(R.id.permission_request).performClick();
        assertEquals(PermissionRequestActivity.class.getName(), started(screen).getComponent().getClassName());
        // Granting camera and then pausing and resuming the screen hides the request button, so
        // the rows are refreshed on resume.
        shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        controller.pause().resume();
        assertEquals(View.GONE, camera.findViewById(R.id.permission_request).getVisibility());

        // The package manager is given an activity for the notification-policy access intent
        // before that row is tapped.
        ResolveInfo settingsApp = new ResolveInfo();
        settingsApp.activityInfo = new ActivityInfo();
        settingsApp.activityInfo.packageName = "com.android.settings";
        settingsApp.activityInfo.name = "Settings";
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS), settingsApp);
        screen.findViewById(R.id.dnd).findViewById(R.id.permission_request).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS, started(screen).getAction());
        screen.findViewById(R.id.battery_optimization).findViewById(R.id.permission_request).performClick();
        // The battery-optimization row asks with the standard exemption request action.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started(screen).getAction());
    }
}
