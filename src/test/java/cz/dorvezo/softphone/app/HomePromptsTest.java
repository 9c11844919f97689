/*
 * Covers what the home screen prompts for and offers: the battery-optimisation request, push-token
 * handling with and without Play services, location nags, the external browser button and the
 * back-to-call bar. Each test signs in through home and then builds fresh HomeActivity instances,
 * or pauses and resumes one, after changing engine preferences, because the prompts are checked on
 * creation or resume. PlayServicesAvailable is a shadow that only one test installs, to report
 * Play services as usable.
 */
package cz.dorvezo.softphone.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.softphone.call.CallActivity;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen's prompts, browser button and back-to-call bar. */
public class HomePromptsTest extends AppTestCase {

    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches a case-insensitive substring of each view's text, so a nag
        // counts as shown if any view's text contains it.
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void batteryPromptOnceAndPushTokenRefreshOnSwitchToPush() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        Intent battery = shadowOf(home).getNextStartedActivity();
        // The first home after sign-in asks to ignore battery optimisation.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());

        ActivityController<HomeActivity> again = Robolectric.buildActivity(HomeActivity.class).setup();
        // A second home starts no activity, so the battery prompt appears only once.
        assertNull(shadowOf(again.get()).getNextStartedActivity());
        // No Play services here: the refresh finds push unavailable and falls back.
        Engine.setPreference("incomingCallsMode", "push");
        assertEquals("push", Engine.getPreference("incomingCallsMode"));
        // Pause then resume brings the push check again; without Play services push is unavailable
        // and the mode falls back to "keepAwake".
        again.pause().resume();
        assertEquals("keepAwake", Engine.getPreference("incomingCallsMode"));
    }

    /** A device whose Play services are installed and current. */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesAvailable {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context context) {
            // Reports Play services as present and current on every call.
            return ConnectionResult.SUCCESS;
        }
    }

    /** With Play services push stays chosen and Firebase is asked for a token (which fails here: no Firebase server). */
    @Test
    @Config(shadows = PlayServicesAvailable.class)
    public void pushTokenIsRequestedFromFirebaseWithPlayServices() throws Exception {
        home("alice@acme", "wonderland");
        Engine.setPreference("incomingCallsMode", "push");
        Robolectric.buildActivity(HomeActivity.class).setup();
        // No Firebase server answers, so the token task fails, and that failure in the log shows
        // that the token was requested.
        waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("Result: Task{status: failed")));
        // Even when the token fails, "push" stays the chosen mode while Play services are
        // available.
        assertEquals("push", Engine.getPreference("incomingCallsMode"));
    }

    @Test
    public void locationPolicyNagsForPermissionThenForLocation() throws Exception {
        home("alice@acme", "wonderland");
        // "required" makes the home screen ask for the location permission while it is missing.
        Engine.setPreference("locationPolicy", "required");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        String nag = context.getString(R.string.grant_location_permission_default_text);
        assertTrue(shows(home.get().getWindow().getDecorView(), nag));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With permission granted but location switched off, the next resume moves from the
        // permission nag to a dialog asking for location.
        shadowOf(locations).setLocationEnabled(false);
        home.pause().resume();
        // dialogSaying finds the dialog with this text, and it stays open until location is on.
        androidx.appcompat.app.AlertDialog dialog = dialogSaying(context.getString(R.string.please_enable_location));
        shadowOf(locations).setLocationEnabled(true);
        // Enabling location alone does not close the dialog; it closes once
        // PROVIDERS_CHANGED_ACTION is broadcast and handled.
        context.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void browserButtonOpensTheConfiguredUrl() throws Exception {
        home("alice@acme", "wonderland");
        // Both preferences are set before the home screen is built, which gives it a browser
        // button for this URL.
        Engine.setPreference("externalBrowserTab", "1");
        Engine.setPreference("customTabUrl", "https://tab.example/home");
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://tab.example/home"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // A fake browser registered for the exact VIEW intent lets it resolve on the test device.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, browser);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.browser_btn).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The click starts ACTION_VIEW for the configured URL itself.
        assertEquals(view.getData(), started.getData());
    }

    @Test
    public void backToCallBarShowsAnOngoingCallAndReturnsToIt() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        View bar = home.findViewById(R.id.back_to_call);
        // With no call the bar is hidden.
        assertFalse(bar.isShown());
        Engine.setCallState(Engine.simulateIncomingCall("+420601111222"), Call.State.Established);
        // The bar shows within 200 ms of main-looper time after the call is established.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(bar.isShown());
        while (shadowOf(home).getNextStartedActivity() != null) ;
        bar.performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
