/*
 * Tests the home screen: its provisioning gate, tab strip order and selection, the account bubble
 * and account picker, per-account network rules and the intents routed into HomeActivity. tabs,
 * find and currentTab read the UI through the views themselves: tabs reads each strip child's tag
 * in screen order, and currentTab indexes that list with the pager's current item. Tab reorders
 * are checked both on screen and after a relaunch or in userTabOrder, which shows they are saved.
 * wifi sets the device's SSID before telling the stub engine that the network changed.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ViewPagerTabStrip;
import cz.dorvezo.stubs.engine.Engine;
import cz.dorvezo.testing.AppTestCase;
import cz.dorvezo.widget.ViewPager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen, its tabs, account bubble and picker, prompts and routed intents. */
public class HomeScreenTest extends AppTestCase {

    private static List<String> tabs(HomeActivity home) {
        // The strip is searched for anywhere under R.id.tabs, so the order read is the order of
        // its children on screen.
        final ViewGroup strip = find(home.findViewById(R.id.tabs), ViewPagerTabStrip.class);
        final List<String> tags = new ArrayList<>();
        for (int i = 0; i < strip.getChildCount(); i++)
            tags.add(String.valueOf(strip.getChildAt(i).getTag()));
        return tags;
    }

    private static <T> T find(View view, Class<T> type) {
        // The root itself is tested first, then its children depth-first; the first match wins,
        // and null means no view of that type was found.
        if (type.isInstance(view))
            return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    private String currentTab(HomeActivity home) {
        // Assumes pager pages and strip children share one order, so item 1 names the second tag.
        return tabs(home).get(((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    private HomeActivity route(Intent intent) throws Exception {
        // Whatever the intent's target was, it is replaced by HomeActivity, and the started
        // activity is returned.
        return (HomeActivity) start(intent.setClass(context, HomeActivity.class));
    }

    @Test
    public void homeOpensOnlyOnceProvisioned() throws Exception {
        // As on Android, an activity that finishes in onCreate is destroyed without being resumed.
        ActivityController<HomeActivity> gated = Robolectric.buildActivity(HomeActivity.class).create();
        // Before sign-in the home screen finishes inside onCreate, and the controller destroys it
        // without resuming.
        assertTrue(gated.get().isFinishing());
        gated.destroy();
        HomeActivity home = home("alice@acme", "wonderland");
        assertFalse(home.isFinishing());
        assertTrue(home.findViewById(R.id.toolbar).isShown());
        // The bubble shows the account as user plus the domain in brackets.
        assertEquals("alice (acme)", ((TextView) home.findViewById(R.id.tvSelectAccountView)).getText().toString());
    }

    @Test
    public void tabsFollowTheOrderSelectAndSaveAReorder() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        List<String> order = tabs(home);
        // The pager opens on the keypad tab.
        assertEquals("keypad", currentTab(home));
        home.findViewById(R.id.tabs).findViewWithTag("history").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("history", currentTab(home));

        // onChildDrag(0, 1) moves the first tab to the second slot, so the first two swap.
        find(home.findViewById(R.id.tabs), ViewPagerTabStrip.class).onChildDrag(0, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(order.get(1), tabs(home).get(0));
        HomeActivity again = (HomeActivity) launch();
        // A fresh launch shows the swapped order, so the reorder was saved and not just drawn.
        assertEquals(order.get(1), tabs(again).get(0));
        assertEquals(order.get(0), tabs(again).get(1));
    }

    @Test
    public void oneDragMovesATabAcrossTwoSlots() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        List<String> order = tabs(home);
        ViewGroup strip = find(home.findViewById(R.id.tabs), ViewPagerTabStrip.class);
        // w is one tab's width; the touch stays on the strip's vertical middle.
        float w = strip.getChildAt(0).getWidth(), y = strip.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w / 2, y, 0));
        // Holding for 1 s of looper time passes the long-press timeout, which starts the drag.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // held past the long-press timeout
        for (int i = 1; i <= 8; i++) {
            // Eight moves of w/4 each end at w/2 + 2w = 2.5w, two tab widths right of the start,
            // at times from t+1100 to t+1800 ms.
            strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000 + 100 * i, MotionEvent.ACTION_MOVE, w / 2 + w * i / 4, y, 0));
            frames();
        }
        // Lifting at 2.5w drops the first tab into the third slot, so [o0, o1, o2] becomes [o1,
        // o2, o0].
        strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, w * 2.5f, y, 0));
        List<String> moved = List.of(order.get(1), order.get(2), order.get(0));
        assertEquals(moved, tabs(home).subList(0, 3));
        // The saved order is a comma-joined list that starts with the three moved tags, and more
        // tags follow after a comma.
        assertTrue(SoftphoneGuiContext.instance().userTabOrder.get().startsWith(String.join(",", moved) + ","));
    }

    @Test
    public void accountBubbleFollowsRegistrationEvents() throws Exception {
        HomeActivity home = home("alice@acme", "wonderland");
        TextView bubble = home.findViewById(R.id.tvSelectAccountView);
        String account = Instance.Registration.getDefaultAccountId();
        // The bubble's text colour is the first entry of the colour array for the account's
        // registration state, so an engine state change shows up as a colour change.
        assertEquals((int) Utils.getRegistrationStateColorArray(RegistrationState.Registered).get(0), bubble.getCurrentTextColor());
        Engine.setRegistrationState(account, RegistrationState.Error);
        ShadowLooper.idleMainLooper();
        assertEquals((int) Utils.getRegistrationStateColorArray(RegistrationState.Error).get(0), bubble.getCurrentTextColor());
        // With "CloudID" as the bubble's text source, the bubble shows the domain alone.
        Engine.setPreference("accountBubbleTextSource", "CloudID");
        ShadowLooper.idleMainLooper();
        assertEquals("acme", bubble.getText().toString());
    }

    @Test
    public void accountPickerSwitchesTheDefaultAccount() throws Exception {
        HomeActivity home = home("dave@duo", "twolines");
        TextView bubble = home.findViewById(R.id.tvSelectAccountView);
        // The default account of this two-account login is the office line.
        assertEquals("dave office", bubble.getText().toString());
        bubble.performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SelectAccountFragment");
        ListView list = picker.getDialog().findViewById(R.id.list_view);
        assertEquals(2, list.getAdapter().getCount());
        // The picker lists both accounts and shows the manage button.
        assertTrue(picker.getDialog().findViewById(R.id.accounts_manage).isShown());
        // Tapping the second row makes account "2" the default, and the bubble follows with its
        // name.
        shadowOf(list).performItemClick(1);
        ShadowLooper.idleMainLooper();
        assertEquals("2", Instance.Registration.getDefaultAccountId());
        assertEquals("dave mobile", bubble.getText().toString());
    }

    /** The device is on the Wi-Fi network of the SSID; the engine hears of the change. */
    private void wifi(String ssid) {
        // The connection info is set first and the engine told of the Wi-Fi change afterwards,
        // then the looper is idled so its reaction has run when wifi returns.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(context.getSystemService(WifiManager.class)).setConnectionInfo(info);
        Engine.setNetwork(Network.Wifi);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void accountRulesOnWifiAndNetworksDecideRegistrationAndThePickersText() throws Exception {
        // The device is on "Guest" before sign-in, so registration is decided under that network
        // from the start.
        wifi("Guest");
        HomeActivity home = home("peter@vandelay", "tps");
        home.findViewById(R.id.tvSelectAccountView).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment picker = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("SelectAccountFragment");
        ListView list = picker.getDialog().findViewById(R.id.list_view);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 2; i++)
            lines.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.state_line_1)).getText().toString());
        // On "Guest" the first account needs an allowed Wi-Fi network and the second does not
        // allow Wi-Fi at all, so neither registers.
        assertEquals(List.of("Not on an allowed Wi-Fi network", "Network not allowed"), lines);
        assertEquals(RegistrationState.NotRegistered, Instance.Registration.getRegistrationState("1"));
        assertEquals(RegistrationState.NotRegistered, Instance.Registration.getRegistrationState("2"));
        wifi("Vandelay");
        // On "Vandelay" the first account registers; the second registers only after the engine is
        // moved to the mobile network.
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("1"));
        Engine.setNetwork(Network.Mobile);
        assertEquals(RegistrationState.Registered, Instance.Registration.getRegistrationState("2"));
    }

    @Test
    public void withoutAccountsTheNewAccountFormOpens() throws Exception {
        home("alice@acme", "wonderland");
        // After the only account is removed, the next home launch opens the new-account form
        // instead.
        Engine.removeAccount(Instance.Registration.getDefaultAccountId());
        HomeActivity home = (HomeActivity) launch();
        Intent form = shadowOf(home).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), form.getComponent().getClassName());
        // The form is PreferencesActivity with INTENT_EXTRA_NEW_ACCOUNT set to true.
        assertTrue(form.getBooleanExtra(PreferencesActivity.INTENT_EXTRA_NEW_ACCOUNT, false));
    }

    @Test
    public void routedIntentsReachKeypadCallHistoryTabsAndMessages() throws Exception {
        home("alice@acme", "wonderland");
        final String router = "cz.dorvezo.softphone.ROUTER_PHONE";
        // A null dial action only fills the keypad with the number and switches to the keypad tab.
        HomeActivity home = route(new Intent(router).putExtra(router, new Parcelable[]{TelecomNumber.parse("+420601111222"), null}));
        assertEquals("keypad", currentTab(home));
        assertEquals("+420601111222", ((KeypadFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof KeypadFragment).findFirst().get()).getDialedNumber());
        // AUTO_CALL places the call itself, which shows as one call that has not terminated.
        route(new Intent(router).putExtra(router, new Parcelable[]{TelecomNumber.parse("+420601111222"), DialAction.AUTO_CALL}));
        waitFor(() -> Instance.Calls.getNonTerminalCount() == 1);

        // A missed-call intent opens the history tab, and ACTION_SHOW_TAB opens whichever tab
        // EXTRA_TAB_ID names.
        assertEquals("history", currentTab(route(new Intent(HomeActivity.ACTION_MISSED_CALL))));
        assertEquals("contacts", currentTab(route(new Intent(HomeActivity.ACTION_SHOW_TAB).putExtra(HomeActivity.EXTRA_TAB_ID, "contacts"))));
        String stream = Engine.simulateIncomingMessage("+420602333444", "Hi").getStreamKey();
        // A message intent carries the engine message's stream key, and home passes that same key
        // on to MessageDetailActivity.
        home = route(new Intent(HomeActivity.ACTION_MESSAGE).putExtra("streamKey", stream));
        Intent detail = shadowOf(home).getNextStartedActivity();
        assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(stream, detail.getStringExtra(MessageDetailActivity.Contract.EXTRA_STREAM_KEY));
    }
}
