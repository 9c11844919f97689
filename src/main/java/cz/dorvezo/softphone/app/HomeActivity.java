/*
 * The home screen activity that shows the top-level tabs in a pager and the account bubble in the
 * toolbar. It builds the tab fragments from the configured or user-reordered tab order, and it
 * refreshes the bubble's name, balance and registration-state color whenever the registration,
 * balance, network and settings listeners fire. It also routes incoming intents (phone deep links,
 * missed calls, show-tab requests, messages) to the right tab or activity. The tab fragments live
 * in a TabFragmentHandler shared with the inner PagerAdapter, and mCurrentTabOrder maps tabs to
 * positions; showTabs rebuilds both when a freshly built order differs. onCreate binds the views
 * and services that onResume then relies on to recheck location permission, the push token, the
 * account display and the tabs.
 */
package cz.dorvezo.softphone.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.browser.UrlCommandService;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.deeplink.entity.TelecomNumber;
import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.forms.activity.PreferencesActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountType;
import cz.dorvezo.libsoftphone.call.CallRedirectionManager;
import cz.dorvezo.libsoftphone.call.RedirectState;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.Call;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.provisioning.PreferenceKeyService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.push.PushService;
import cz.dorvezo.softphone.call.CallControlFeaturesService;
import cz.dorvezo.softphone.call.CallUIService;
import cz.dorvezo.softphone.call.GuiCallHandler;
import cz.dorvezo.softphone.chime.MeetingActivity;
import cz.dorvezo.softphone.chime.controller.MeetingController;
import cz.dorvezo.softphone.contact.ContactPicker;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.history.fragment.HistoryFragment;
import cz.dorvezo.softphone.keypad.KeypadFragment;
import cz.dorvezo.softphone.keypad.T9ContactsControl;
import cz.dorvezo.softphone.message.MessageDetailActivity;
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract;
import cz.dorvezo.softphone.util.CheatSheet;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.util.ViewWeightHandler;
import cz.dorvezo.softphone.widget.BackToCallView;
import cz.dorvezo.softphone.widget.DndAutoView;
import cz.dorvezo.softphone.widget.HomeActionBarAdapter;
import cz.dorvezo.softphone.widget.ViewPagerTabStrip;
import cz.dorvezo.softphone.widget.ViewPagerTabs;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountExt;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.BatteryOptimizationUtil;
import cz.dorvezo.util.ExitActivity;
import cz.dorvezo.util.FileChooser;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.widget.DorvezoWebView;
import cz.dorvezo.widget.NoThemeAppCompatTextView;
import cz.dorvezo.wizard.fragment.LocationPermissionFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kotlin.NotImplementedError;

/**
 * Dashboard showing user the possibility to select what to do.
 * <p><p>
 * It is designed to show few tabs (So-called top level screen - <b>TLS</b>)
 * that aims to provide the focus on the resources or possible actions
 * <p><p>
 * Tabs can be reordered by the user.
 */
public class HomeActivity extends SoftphoneActivity implements
        Listeners.OnBalance,
        Listeners.OnCallHoldStateChanged,
        Listeners.OnCallRepositoryChanged,
        Listeners.OnCallStateChanged,
        Listeners.OnRegistrationStateChanged,
        Listeners.OnNetworkChangeDetected,
        Listeners.OnSettingsChanged,
        Listeners.OnAccountSettingsChanged,
        ViewPagerTabStrip.OnTabOrderChangedCallback,
        ViewPager.OnPageChangeListener,
        HomeActionBarAdapter.HomeActionBarActivity,
        EditModeFragment.EditModeActivity,
        GuiCallHandler.Listener,
        IntentDispatchingActivity {

    private static final Log LOG = new Log(HomeActivity.class);

    /**
     * Bundle keys used only by onSaveInstanceState and the restore branch of onCreate.
     */
    private static final String NEW_ACCOUNT_SHOWN = "NEW_ACCOUNT_SHOWN";
    private static final String LAST_TAB_POSITION = "LAST_TAB_POSITION";
    private static final String CURRENT_TAB_ORDER = "CURRENT_TAB_ORDER";
    /**
     * Set on an intent once onNewIntent has handled it, so the same Intent object delivered again
     * is ignored.
     */
    public static final String EXTRA_INTENT_PROCESSED = "cz.dorvezo.softphone.INTENT_PROCESSED";
    /**
     * Read only for ACTION_SHOW_TAB: the tab tag to select, plus an optional Uri that is parsed
     * into a URL command for that tab's fragment.
     */
    public static final String EXTRA_TAB_ID = "cz.dorvezo.softphone.TAB_ID";
    public static final String EXTRA_TAB_QUERY_PARAMS = "cz.dorvezo.softphone.TAB_QUERY_PARAMS";
    public static final String ACTION_MISSED_CALL = "cz.dorvezo.softphone.MISSED_CALL";
    public static final String ACTION_SHOW_TAB = "cz.dorvezo.softphone.SHOW_TAB";
    public static final String ACTION_MESSAGE = "cz.dorvezo.softphone.MESSAGE";
    /**
     * Group id for overflow menu items of tabs beyond the pager; each such item uses its tab
     * position as its item id.
     */
    public static final int MENU_GROUP_TABS = 1;
    /**
     * Used both as the group id and the item id of the Settings entry.
     */
    public static final int MENU_SETTINGS = 0;

    /** Number of live instances; all web views are destroyed when the last one goes away. */
    private static int sInstanceCounter;

    /**
     * Whether the new account dialog was already shown.
     */
    protected static boolean sNewAccountDialogShown = false;

    /**
     * Services are looked up in onCreate and stay null before it runs.
     */
    @Nullable
    private ProvisioningService mProvisioningService;
    @Nullable
    private UrlCommandService mUrlCommandService;
    @Nullable
    CallControlFeaturesService mCallControlFeaturesService;

    private final ContactPicker mContactPicker = new ContactPicker(this);
    private final FileChooser mFileChooser = new FileChooser(this, getSupportFragmentManager());

    /**
     * Owns the tab fragments and the current logical tab position; the PagerAdapter reads it for
     * every count and item.
     */
    @Nullable
    private TabFragmentHandler mTabFragmentHandler;
    private PagerAdapter mPagerAdapter;
    @Nullable
    private cz.dorvezo.widget.ViewPager mViewPager;
    @Nullable
    private ViewPagerTabs mViewPagerTabs;
    @Nullable
    private ImageView mBrowserButton;
    private NoThemeAppCompatTextView mSelectAccountButton;
    private FrameLayout mAccountLayout;
    private View mLineAfterAccountButton;
    private AppCompatTextView mBalanceView;
    private InputMethodManager mInputMethodManager;
    @Nullable
    private ValueAnimator mValueAnimator;
    /**
     * Set by onTabOrderChanged so that the next tab-related preference callback keeps the user's
     * order instead of rebuilding from config; that callback clears it again.
     */
    private boolean mTabSwiped;
    /**
     * Null until onCreate restores it or showTabs first builds it; showTabs compares it with a
     * freshly built order to decide whether to rebuild.
     */
    private TabOrder mCurrentTabOrder;
    private BackToCallView mBackToCallView;
    @Nullable private DndAutoView mDndAutoView;
    private T9ContactsControl mT9ContactsControl;

    @Nullable
    private Toolbar mToolbar;
    @Nullable
    private HomeActionBarAdapter mHomeActionBarAdapter;

    /**
     * Last seen incoming calls mode, used to refresh the push token when it switches to push, see {@link HomeActivity#onResume()}
     */
    private String mLastIncomingCallMode;
    /**
     * Kept so that repeated onResume calls reuse the visible denied-permission snackbar instead of
     * stacking new ones.
     */
    private Snackbar mDeniedSnack;
    /**
     * Built lazily once and reused, so both the resume path and the receiver show the same dialog.
     */
    private AlertDialog mEnableLocationDialog;
    /**
     * Registered only after location permission is found granted, and unregistered in onDestroy.
     */
    private LocationSwitchStateReceiver mLocationSwitchStateReceiver;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Services are fetched after super.onCreate so the activity base is set up before
        // getService is used.
        super.onCreate(savedInstanceState);
        mProvisioningService = getService(ProvisioningService.class);
        mUrlCommandService = getService(UrlCommandService.class);
        mCallControlFeaturesService = getService(CallControlFeaturesService.class);
        // Counted before the early exit below, because onDestroy decrements for every instance,
        // including one that finished at once.
        ++sInstanceCounter;

        // While a reset runs or provisioning is missing, the activity exits before any view is
        // bound, so no later code in onCreate runs.
        if (getService(ResetService.class).isResetting()
                || !getService(ProvisioningService.class).isProvisioned()) {
            ExitActivity.invoke();
            finish();
            return;
        }
        setContentView(R.layout.home);

        mInputMethodManager =(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        mToolbar = findViewById(R.id.toolbar);
        mHomeActionBarAdapter = new HomeActionBarAdapter(this, mToolbar);

        setSupportActionBar(mToolbar);
        // The title is hidden and the insets are zeroed so that the custom toolbar content fills
        // the whole bar.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mToolbar.setContentInsetsAbsolute(0, 0);

        mViewPager = findViewById(R.id.pager);
        mViewPagerTabs = findViewById(R.id.tabs);
        mSelectAccountButton = findViewById(R.id.tvSelectAccountView);
        CheatSheet.setup(mSelectAccountButton);
        mBalanceView = findViewById(R.id.tv_account_balance);
        mAccountLayout = findViewById(R.id.account_layout);
        CheatSheet.setup(mAccountLayout);
        mLineAfterAccountButton = findViewById(R.id.line_after_account_button);
        mBackToCallView = findViewById(R.id.back_to_call);
        mBrowserButton = findViewById(R.id.browser_btn);
        mDndAutoView = findViewById(R.id.dnd_auto_view);
        mT9ContactsControl = findViewById(R.id.t9_contacts_control);
        if (mTabFragmentHandler == null || savedInstanceState == null)
            mTabFragmentHandler = new TabFragmentHandler(this, this);
        // On recreation, the saved position and tab order come back and the saved flag is ORed
        // into the static one so it never turns back to false.
        if (savedInstanceState != null) {
            mTabFragmentHandler.updateCurrentPosition(savedInstanceState.getInt(LAST_TAB_POSITION));
            mCurrentTabOrder = savedInstanceState.getParcelable(CURRENT_TAB_ORDER);
            sNewAccountDialogShown |= savedInstanceState.getBoolean(NEW_ACCOUNT_SHOWN, false);
            // Reconstruct the tab fragments if there are none
            if (mTabFragmentHandler.getTabFragmentsCount() <= 0) {
                mTabFragmentHandler.createTabs(mCurrentTabOrder);
            }
        }

        // The editable label is shown only for test provisioning.
        if (mProvisioningService.isTestProvisioning()) {
            findViewById(R.id.editable_label).setVisibility(View.VISIBLE);
        }

        // Remove old fragments
        for (final Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null) {
                final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.remove(fragment);
                ft.commitNow();
            }
        }

        mPagerAdapter = new PagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        mViewPagerTabs.setViewPager(mViewPager);
        mViewPagerTabs.setTabOrderChangedCallback(this);
        // Fragments aren't saved nor restored, saving and restoring tab positions only
        mViewPager.setSaveEnabled(false);
        mViewPagerTabs.setSaveEnabled(false);
        mViewPager.addOnPageChangeListener(this);
        // Setting the adapter and wiring the tab strip before this notify lets the strip draw the
        // current fragment count at once.
        mViewPager.getAdapter().notifyDataSetChanged();

        // The external browser button appears only when that option is set. It opens
        // Utils.getTabUrl() and checks first that some activity resolves the intent, so
        // startActivity is never called without a target.
        if (SoftphoneGuiContext.instance().externalBrowserTab.get()) {
            mBrowserButton.setVisibility(View.VISIBLE);
            mBrowserButton.setOnClickListener(v -> {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(Utils.getTabUrl()));
                if (getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL) != null)
                    startActivity(intent);
                else
                    LOG.warning("Could not find activity for browser button intent.");
            });
        }

        // One listener is shared by the bubble, the balance and the account text, so a tap on any
        // of them opens the account selection dialog.
        final View.OnClickListener accountSelectionListener =
                v -> SelectAccountFragment.newInstance()
                        .show(getSupportFragmentManager(), "SelectAccountFragment");

        mAccountLayout.setOnClickListener(accountSelectionListener);
        mBalanceView.setOnClickListener(accountSelectionListener);
        mSelectAccountButton.setOnClickListener(accountSelectionListener);
        SoftphoneGuiContext context = SoftphoneGuiContext.instance();
        PreferenceKeyService pks = getService(PreferenceKeyService.class);
        // Changing the tab-title setting only retitles the strip; the fragments are kept.
        disposeWhenDestroyed(pks.onKeyChanged(context.showTabTitles, (
                showTabTitles) -> {
            if (mViewPagerTabs != null)
                mViewPagerTabs.setTabTitles();
        }));
        // Any change to the contact sources, message activation, initial tab or config tab order
        // rebuilds the tabs. showTabs is posted so that it runs after the preference callback
        // returns, and mTabSwiped is cleared after each call, so only the first callback after a
        // user swap is skipped.
        disposeWhenDestroyed(pks.onKeysChanged(new HashSet<>(Arrays.asList(
                context.contactSources,
                context.messageActivationState,
                context.initialTab,
                context.tabOrder
        )), () -> { // Re-create all tabs if tab sources or home tab order has changed
            if (!mTabSwiped) {
                /* since user didn't manually change order of the tabs, reset it to the config default */
                AndroidUtil.handler.post(this::showTabs);
            }
            mTabSwiped = false;
        }));
        // Merges a new config tab order into the saved user order. For example, user
        // "keypad,history,contacts" with config "history,keypad,messages" drops contacts and then
        // appends messages, giving "keypad,history,messages". An empty user order is left alone,
        // so the config order applies as is.
        disposeWhenDestroyed(pks.onKeyChanged(context.tabOrder, (newTabOrder) -> {
            final String currentTabOrder = context.userTabOrder.get();
            if (TextUtils.isEmpty(currentTabOrder)) {
                return;
            }

            final List<String> newTabOrderList = new ArrayList<>(Arrays.asList(newTabOrder.split(",")));
            final List<String> oldTabOrderList = new ArrayList<>(Arrays.asList(currentTabOrder.split(",")));

            /* Remove items which are not contained in the config tab order */
            oldTabOrderList.removeAll(oldTabOrderList.stream()
                    .filter(tabName -> !newTabOrderList.contains(tabName))
                    .collect(Collectors.toList()));

            /* Add new items which are contained in the config tab order, but not present in the user tab order.
             * They will be shifted to the end */
            oldTabOrderList.addAll(newTabOrderList.stream()
                    .filter(tabName -> !oldTabOrderList.contains(tabName))
                    .collect(Collectors.toList()));

            // Joins the merged names with commas and no trailing separator before saving them as
            // the user order.
            final StringBuilder updatedTabOrderString = new StringBuilder();
            for (final String tabName : oldTabOrderList) {
                if (!TextUtils.isEmpty(updatedTabOrderString.toString())) {
                    updatedTabOrderString.append(",");
                }
                updatedTabOrderString.append(tabName);
            }
            context.userTabOrder.set(updatedTabOrderString.toString());
        }));

        // The back-to-call bar opens the meeting screen during a meeting. Otherwise it cancels a
        // redirect whose source is already assigned and then opens the in-call screen.
        mBackToCallView.setOnClickListener(v -> {
            if (MeetingController.Companion.getInstance().isInMeeting().getValue()) {
                triggerMeeting();
            }else {
                final CallRedirectionManager service = getService(CallRedirectionManager.class);
                if (service.getState() == RedirectState.SourceAssigned)
                    service.cancelRedirect();
                triggerInCallScreen();
            }
        });

        // Fills the bubble once at start; the listeners and onResume keep it current after that.
        updateAccountStateDisplay();
    }

    private void checkForDndAndAuto(){
        mDndAutoView.checkForDndAndAutoAllAccounts();
    }

    /**
     * A tab at position getMaxTabs() means the order holds more tabs than the pager shows, so the
     * options menu is rebuilt to list the extra tabs.
     */
    public void createTabs(@NonNull TabOrder tabOrder) {
        this.mTabFragmentHandler.createTabs(tabOrder);
        if (tabOrder.tabForPosition(TabOrder.getMaxTabs()) != null) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Shows current selected account or asks user for creating new account if there's no account created yet.
     * Does nothing if the dialog was already shown.
     */
    public void showAccount() {
        // Runs at most once per process because of the static flag. With no account, or only a
        // single GSM account, it first lets a pending reset take over and otherwise opens the
        // new-account form; in every case it resets the tab position, rebuilds the tabs and sets
        // the flag.
        if (!sNewAccountDialogShown) {
            int accNum = Instance.Registration.getAccountCount();
            if (accNum < 1 || (accNum == 1 && Instance.Registration.getAccount(0).getType() == AccountType.GSM)) {
                if (getService(ResetService.class).doResetIfNeeded(this))
                    return;
                createNewAccount();
            }
            else
                updateAccountStateDisplay();

            this.mTabFragmentHandler.resetCurrentPosition();
            showTabs();

            HomeActivity.setNewAccountShown();
        }
    }

    /**
     * Static so that it can run without an activity instance; it starts from the application
     * context returned by AndroidUtil.getContext().
     */
    public static void createNewAccount() {
        final Context context = AndroidUtil.getContext();
        context.startActivity(new Intent(context, PreferencesActivity.class)
                .putExtra(FormActivity.EXTRA_FORM_NAME, PreferencesActivity.ENTRY_FORM_NAME)
                .putExtra(PreferencesActivity.INTENT_EXTRA_NEW_ACCOUNT, true)
                .putExtra(FormActivity.EXTRA_LABEL, String.valueOf(R.string.settings))
        );
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Only while a location policy applies. A missing permission leads to the denied snackbar.
        // A granted one builds an all-granted result for each location permission string and
        // reuses handlePermissionResult, so registering the receiver and showing the GPS dialog
        // follow the same path as a real grant.
        if(LocationPermissionFragment.checkIfLocationPolicyRequired()){
            if (!AndroidUtil.checkPermission(Permissions.LOCATION)) {
                handlePermissionDenied(Permissions.LOCATION.getPermissionStrings()[0]);
            } else {
                final Map<String, Permission.Status> permissionResult = new HashMap<>();
                final String[] permissions = Permissions.LOCATION.getPermissionStrings();
                for (String permission : permissions) {
                    permissionResult.put(permission, Permission.Status.Granted);
                }
                handlePermissionResult(AggregatePermissionResult.of(permissionResult));
            }
        }

        // Still no account after setup returns: showAccount may open the form again, unless the
        // static flag is already set.
        if (Instance.Registration.getAccountCount() <= 0)
            showAccount();

        final String incomingCallsMode = GuiContext.instance().incomingCallsMode.get();
        // The push token is refreshed only on a switch into push mode. The field starts null, so
        // the first resume in push mode also refreshes, while later resumes that stay in push mode
        // do not.
        if (!"push".equals(mLastIncomingCallMode) && "push".equals(incomingCallsMode)) {
            getService(PushService.class).refreshPushToken();
        }
        mLastIncomingCallMode = GuiContext.instance().incomingCallsMode.get();

        updateAccountStateDisplay();
        // Runs on each resume to pick up configuration changes; showTabs rebuilds only when the
        // computed order differs.
        showTabs();
        updateTabTitles();

        final boolean hasAccount = AccountExt.filterAccounts(AccountExt.AccountFilter.Enabled)
                .findAny()
                .isPresent();

        final boolean noCall = Instance.Calls.getNonTerminalCount() <= 0;
        // The battery-optimization prompt starts only when an enabled account exists and no call
        // is in a non-terminal state.
        if (hasAccount && noCall && BatteryOptimizationUtil.shouldShowDialogOnHomeScreen()) {
            startActivity(BatteryOptimizationUtil.getIgnoreIntent());
        }
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        // The observer is bound to this activity's lifecycle, and its callback only refreshes the
        // back-to-call bar when a meeting ends.
        MeetingController.Companion.getInstance().isInMeeting().observe(this, this::isInMeetingLiveDataTriggered);
        mBackToCallView.updateView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Marks the intent as handled on first delivery, so a second delivery of the same Intent
        // object returns here.
        if(intent.getBooleanExtra(EXTRA_INTENT_PROCESSED, false))
            return;
        else
            intent.putExtra(EXTRA_INTENT_PROCESSED, true);

        // ignore launches from history
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
            return;

        final String action = intent.getAction();
        // An intent without an action is ignored, because the switch below could not match it.
        if(action == null)
            return;

        switch (action) {
            case Intent.ACTION_MAIN:
                break;
            // The extra holds a TelecomNumber at index 0 and a DialAction at index 1;
            // onPhoneNumber accepts the action as null, which puts the number on the keypad
            // instead of dialing.
            case DeeplinkServiceImpl.ACTION_ROUTER_PHONE: { // route phone call
                final Parcelable[] params = intent.getParcelableArrayExtra(DeeplinkServiceImpl.ACTION_ROUTER_PHONE);
                onPhoneNumber((TelecomNumber) params[0], (DialAction) params[1]);
                break;
            }
            // The history fragment's last-seen timestamp is updated before the tab switch, if that
            // fragment exists.
            case ACTION_MISSED_CALL: {
                final HistoryFragment historyFragment = this.mTabFragmentHandler.findTabFragment(HistoryFragment.class);
                if (historyFragment != null)
                    historyFragment.setStreamLastSeenTimestamp();
                this.tryChangeTabTo(Tab.HISTORY, null);
                break;
            }
            // A missing tab id leaves the tab unchanged; a present one is selected, and the parsed
            // query is handed to that tab's fragment.
            case ACTION_SHOW_TAB: {
                final String tabId = intent.getStringExtra(EXTRA_TAB_ID);
                if (tabId != null) {
                    final Uri data = intent.getParcelableExtra(EXTRA_TAB_QUERY_PARAMS);
                    final UrlCommandService.URLCommand urlCommand = mUrlCommandService.parseURLCommand(data);
                    this.tryChangeTabTo(tabId, urlCommand);
                }
                break;
            }
            // Always switches to the messages tab; with a stream key it also opens that
            // conversation and forwards every extra of the incoming intent.
            case ACTION_MESSAGE: {
                this.tryChangeTabTo(Tab.MESSAGES, null);
                final String streamKey = intent.getStringExtra("streamKey");
                if (streamKey == null)
                    break;
                startActivity(MessageDetailActivity.Contract.displayConversation(streamKey).build(this).putExtras(intent.getExtras()));
                break;
            }
            default:
                LOG.error("Unhandled action: " + action);
                break;

        }
    }

    /**
     * Does nothing before the pager and the tab order exist. Otherwise it scrolls smoothly to the
     * tab's position and passes the command, which may be null, to that tab's fragment.
     */
    private void tryChangeTabTo(Tab tab, @Nullable UrlCommandService.URLCommand urlCommand) {
        cz.dorvezo.widget.ViewPager viewPager = this.mViewPager;
        TabOrder tabOrder = this.mCurrentTabOrder;
        if (viewPager != null && tabOrder != null) {
            viewPager.setCurrentItem(tabOrder.getTabPosition(tab), true);
            final HomeFragment fragment = this.mTabFragmentHandler.getFragment(tab);
            if (fragment != null)
                fragment.handleUrlCommand(urlCommand);
        }
    }

    /**
     * Resolves the tag through the current tab order; without an order nothing happens.
     */
    private void tryChangeTabTo(String tabId, @Nullable UrlCommandService.URLCommand query) {
        TabOrder tabOrder = this.mCurrentTabOrder;
        if (tabOrder != null)
            this.tryChangeTabTo(tabOrder.findTabByTag(tabId), query);
    }

    /**
     * The positive button asks for contacts permission and runs the action only when every
     * requested permission is granted; the negative button just closes the dialog.
     */
    private void showContactsPermissionDialog(@NonNull Runnable execute) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.contacts_intent_permissions_message));
        builder.setPositiveButton(R.string.grant,
                (dialog, which) -> Permissions.CONTACT.request(result -> {
                    if (result.allGranted()) {
                        LOG.info("Contact permission granted");
                        execute.run();
                    }
                }));
        builder.setNegativeButton(R.string.dismiss, (dialog, which) -> {
        });
        builder.show();
    }


    /**
     * Reads the phone number column of the first row at the contact URI; with no cursor or no row
     * it parses an empty number. try-with-resources closes the cursor on every path.
     */
    @NonNull
    private TelecomNumber getContact(@NonNull TelecomNumber tn) {
        final String number;
        try (final Cursor cursor = getContentResolver().query(tn.getContactUri(), new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                number = cursor.getString(0);
            }
            else {
                number = "";
            }
        }
        return TelecomNumber.parse(number);
    }

    /**
     * Wraps the single action in an action set and performs it with "dialer" as the call source.
     */
    private void dialViaIntent(@NonNull TelecomNumber num, @NonNull DialAction dialAction) {
        Utils.performCallAction(num.toString(),
                DialActionSet.dialActionSetForDialAction(dialAction),
                "dialer",
                null);
    }

    /**
     * Switches to the keypad tab first, so the number fills the keypad fragment if that fragment
     * exists.
     */
    private void showNumberOnDialPad(@NonNull TelecomNumber num) {
        tryChangeTabTo(Tab.KEYPAD, null);
        KeypadFragment keypadFragment = mTabFragmentHandler.findTabFragment(KeypadFragment.class);
        if (keypadFragment != null)
            keypadFragment.fillNumber(num.toString());
    }

    /**
     * A number that refers to a contact is first resolved through the contacts provider and then
     * passed back in. This needs READ_CONTACTS; without it a dialog asks for the permission and
     * reruns the lookup after a grant. Other numbers are dialed when an action is given, and
     * otherwise shown on the keypad.
     */
    private void onPhoneNumber(@NonNull TelecomNumber number, @Nullable DialAction dialAction) {
        final Runnable dialer = () -> {
            if (dialAction != null) {
                dialViaIntent(number, dialAction);
                hideActivityTaskIfApplicable();
            } else {
                showNumberOnDialPad(number);
            }
        };
        if (number.isFromContacts()) {
            final Runnable process = () -> {
                TelecomNumber normalizedNum = getContact(number);
                onPhoneNumber(normalizedNum, dialAction);
            };

            if (!AndroidUtil.checkPermission(android.Manifest.permission.READ_CONTACTS)) {
                LOG.warning("Contacts permission missing.");
                showContactsPermissionDialog(process);
                return;
            }

            process.run();
        } else {
            dialer.run();
        }
    }

    @Override
    @NonNull
    public ContactPicker getContactPicker() {
        return this.mContactPicker;
    }

    @Override
    @NonNull
    public FileChooser getFileChooser() {
        return this.mFileChooser;
    }

    /**
     * The bottom edge of the tab strip, in its parent's coordinates.
     */
    public int getTabHeight() {
        return mViewPagerTabs.getBottom();
    }

    @Override
    public HomeActionBarAdapter getHomeActionBarAdapter() {
        return mHomeActionBarAdapter;
    }

    /**
     * Swiping is turned off during edit mode, so drags act on the edited content instead of
     * changing pages.
     */
    @Override
    public void onEditModeChange(boolean isEditEnabled) {
        if (mViewPager != null)
            mViewPager.setSwipingEnabled(!isEditEnabled);
    }

    /**
     * Swaps the two tabs in the user tab order.
     */
    @Override
    public void onTabOrderChanged(Tab fromTab, Tab toTab) {
        // Starts from the persisted order, not the pager, and swaps the two tabs. For example,
        // "keypad,history,contacts" with from contacts and to keypad becomes
        // "contacts,history,keypad". If either tab is missing, it logs and leaves the order
        // unchanged.
        List<Tab> currentTabOrder = Arrays.stream(TabOrder.getTabOrderValue().split(","))
                .map(Tab::from)
                .collect(Collectors.toList());

        int fromPosition = currentTabOrder.indexOf(fromTab);
        int toPosition = currentTabOrder.indexOf(toTab);

        if (fromPosition < 0 || toPosition < 0) {
            LOG.error("Failed change tab order from: %s to: %s", fromTab, toTab);
            return;
        }

        // Tells the preference listener in onCreate not to reset the order on its next call.
        mTabSwiped = true; // user has changed the tab order

        Collections.swap(currentTabOrder, fromPosition, toPosition);
        String newTabOrder = currentTabOrder.stream()
                .map(tab -> tab.tag)
                .collect(Collectors.joining(","));
        // The fragments are reordered and the adapter notified before the new order is saved.
        this.mTabFragmentHandler.updateFragmentsOrder(mCurrentTabOrder, newTabOrder);
        mPagerAdapter.notifyDataSetChanged();
        SoftphoneGuiContext.instance().userTabOrder.set(newTabOrder);
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        // Only the options panel is built here; other panels go to the default handling.
        if (featureId != Window.FEATURE_OPTIONS_PANEL)
            return super.onCreatePanelMenu(featureId, menu);
        // Cleared and rebuilt on every call, with Settings first. Each tab at position
        // getMaxTabs() or later becomes an item whose id is its position, until tabForPosition
        // returns null. For example, with five pager slots and seven tabs, the items get ids 5 and
        // 6.
        menu.clear();
        super.onCreatePanelMenu(featureId, menu);

        menu.add(MENU_SETTINGS, MENU_SETTINGS, 0, R.string.settings);
        int tabIdx = TabOrder.getMaxTabs();
        Tab tab = mCurrentTabOrder.tabForPosition(tabIdx);
        while (tab != null) {
            menu.add(MENU_GROUP_TABS, tabIdx, 0, Tab.getTabNameRes(tab));
            ++tabIdx;
            tab = mCurrentTabOrder.tabForPosition(tabIdx);
        }

        ViewUtil.API.applyFontToMenu(menu, /*subMenusOnly */ false);

        // Returning false when nothing is visible keeps the overflow button hidden.
        return menu.hasVisibleItems();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // A tab item opens that tab alone in TabActivity, found by its tag.
        if (item.getGroupId() == MENU_GROUP_TABS) {
            Tab tab = mCurrentTabOrder.tabForPosition(item.getItemId());
            if (tab != null) {
                startActivity(
                        new Intent(this, TabActivity.class)
                                .putExtra(TabActivity.INTENT_EXTRA_TAB, tab.tag));
                return true;
            }
        }
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, PreferencesActivity.class)
                    .putExtra(FormActivity.EXTRA_FORM_NAME, PreferencesActivity.ENTRY_FORM_NAME)
                    .putExtra(FormActivity.EXTRA_LABEL, String.valueOf(R.string.settings)));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back first goes to the current tab's fragment, which can consume it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final int position = mViewPagerTabs.getCurrentTab();
            final HomeFragment fragment = this.mTabFragmentHandler.getTabFragment(position);
            if (position >= 0 && fragment != null && fragment.onBackPressed())
                return true;
        }

        // While the keypad tab is shown, the keypad fragment gets every key-up (including back not
        // consumed above) before the default handling.
        final int keypadPosition = mCurrentTabOrder.getTabPosition(Tab.KEYPAD);
        if (mViewPagerTabs.getCurrentTab() == keypadPosition) {
            KeypadFragment keypadFragment = this.mTabFragmentHandler.findTabFragment(KeypadFragment.class);
            if (keypadFragment != null) {
                if (keypadFragment.onKeyUp(keyCode, event))
                    return true;
            }
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The color list decides the style. One color gives a fixed stroke and text color, after any
     * running pulse animation is ended. Two or more colors pulse between the first two.
     */
    public void setRegistrationState(@NonNull View view, @NonNull RegistrationState state) {

        List<Integer> colors = Utils.getRegistrationStateColorArray(state);

        if (colors.size() == 1) {
            if (mValueAnimator != null) {
                mValueAnimator.end();
            }

            // For the default account, a disallowed Wi-Fi SSID or disallowed communication shows
            // the error color, and a registered account with forwarding enabled shows the
            // forwarding color. Anything else, including no default account, falls back to the
            // state's own color.
            int color = AccountExt.findDefaultAccount().flatMap(acc -> {
                if (!SoftphoneGuiContext.instance().isCurrentWifiSSIDAllowed(acc.getId())) {
                    return Optional.of(Theme.getColorInt("@status_error"));
                } else if (!SoftphoneGuiContext.instance().isCommunicationAllowed(acc.getId())) {
                    return Optional.of(Theme.getColorInt("@status_error"));
                }

                if (state == RegistrationState.Registered) {
                    if (mCallControlFeaturesService.isForwardingEnabled(acc.getId())) {
                        return Optional.of(Theme.getColorInt("@status_forwarding"));
                    }
                }

                return Optional.empty();
            }).orElseGet(() -> colors.get(0));

            ((GradientDrawable) view.getBackground()).setStroke(Units.dp(1f), color);
            mSelectAccountButton.setTextColor(color);

        } else {
            if (mValueAnimator != null) {
                mValueAnimator.end();
            }

            // The pulse interpolates ARGB from the first to the second color over 600 ms, then
            // reverses and repeats until setRegistrationState ends it on its next call.
            mValueAnimator = new ValueAnimator();
            mValueAnimator.setIntValues(colors.get(0), colors.get(1));
            mValueAnimator.setEvaluator(new ArgbEvaluator());
            mValueAnimator.addUpdateListener(animator -> {
                        Integer color = (Integer) animator.getAnimatedValue();
                        ((GradientDrawable) view.getBackground()).setStroke(Units.dp(1f), color);
                        mSelectAccountButton.setTextColor(color);
            });

            mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(600);

            mValueAnimator.start();
        }
    }

    private void updateAccountStateDisplay() {
        // The state stays None when there is no default account or when that account is disabled.
        RegistrationState state = RegistrationState.None;
        final String defaultAccountId = Instance.Registration.getDefaultAccountId();
        final Map<ViewWeightHandler, Float> viewLoadMap = new HashMap<>();

        String text = getString(R.string.registration_state_no_account);

        if (defaultAccountId != null) {
            final SoftphoneGuiContext context = SoftphoneGuiContext.instance();
            text = AccountUtil.getAccountName(defaultAccountId).orElse(null);
            final Balance.Record balance = Instance.Registration.getBalance(defaultAccountId);
            // The balance shows only when it has text and the show-balance setting is on; its text
            // length feeds the width weighting below.
            final boolean showBalance = !TextUtils.isEmpty(balance.balanceString) && context.showBalance.get();

            if (showBalance) {
                viewLoadMap.put(new ViewWeightHandler(mBalanceView, 0.5f, 0.3f), (float) balance.balanceString.length());
            }

            mLineAfterAccountButton.setVisibility(showBalance ? View.VISIBLE : View.GONE);
            mBalanceView.setVisibility(showBalance ? View.VISIBLE : View.GONE);
            mBalanceView.setText(balance.balanceString);

            if (Instance.Registration.isAccountEnabled(defaultAccountId)) {
                state = Instance.Registration.getRegistrationState(defaultAccountId);
            }

            // The keypad's voicemail button is refreshed for the current default account whenever
            // the display refreshes.
            KeypadFragment fragment = this.mTabFragmentHandler.findTabFragment(KeypadFragment.class);
            if (fragment != null)
                fragment.setupVoicemailButtonForAccount(defaultAccountId, Instance.Registration.getVoicemail(defaultAccountId));
        } else {
            mLineAfterAccountButton.setVisibility(View.GONE);
            mBalanceView.setText(null);
        }

        // The bubble's text length is weighted as well, so Utils.adjustViewWeights can split the
        // toolbar width between bubble and balance by how long each text is.
        mSelectAccountButton.setText(getAccountOvalText(text));
        viewLoadMap.put(new ViewWeightHandler(mSelectAccountButton, 0.7f, 0.5f), (float) (text != null ? text.length() : 0));
        Utils.adjustViewWeights(viewLoadMap);
        // The accessibility description combines the shown bubble text with the state label.
        mAccountLayout.setContentDescription(AndroidUtil.getResources().getString(R.string.tb_account_status, mSelectAccountButton.getText(), state.getLabel()));

        setRegistrationState(mAccountLayout.findViewById(R.id.account_oval), state);

        checkForDndAndAuto();
    }

    @Nullable
    private String getAccountOvalText(String username) {
        final String type = SoftphoneGuiContext.instance().accountBubbleText.get();
        switch (type) {
            case "Username":
                return username;
            case "CloudID":
                return getService(ProvisioningService.class).getCurrentCloudId();
            case "TranslationKey":
                return getString(R.string.account_bubble_text);
            default:
                throw new NotImplementedError("Unknown account bubble text type!");
        }
    }

    @Override
    public void onBackPressed() {
        // While any call is in a non-terminal state, back opens the in-call screen. Otherwise the
        // default back runs only when the tab handler returns true.
        if (Instance.Calls.getNonTerminalCount() > 0) {
            triggerInCallScreen();
        } else if (this.mTabFragmentHandler.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_SETTLING) {
            // hide soft keyboard on the swipe
            mInputMethodManager.hideSoftInputFromWindow(getContentView().getWindowToken(), 0);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // Converts the pager's display position to the logical position. Selecting the current
        // page again skips both the menu rebuild and the handler update.
        position = mPagerAdapter.getRtlPosition(position);
        if (mTabFragmentHandler.isPositionSameAsCurrent(position))
            return;

        invalidateOptionsMenu();
        this.mTabFragmentHandler.onPageSelected(position);
    }

    @Override
    public void onCallStateChanged(CallEvent event, Call.State state) {

        switch (state) {
            // Postpone updating the view for ringing and trying calls
            case IncomingRinging:
            case Trying:
                // All other states refresh the bar at once.
                AndroidUtil.handler.postDelayed(() -> mBackToCallView.updateView(), 100);
                break;
            default:
                mBackToCallView.updateView();
                break;

        }
    }

    @Override
    public void onControlledCallChanged(CallEvent event, boolean controlled) {
        mBackToCallView.updateView();
    }

    @Override
    public void onCallHoldStateChanged(CallEvent event, Call.HoldStates state) {
        mBackToCallView.updateView();
    }

    @Override
    public void onCallRepositoryChanged() {
        mBackToCallView.updateView();
    }

    @Override
    public void onSettingsChanged() {
        updateAccountStateDisplay();
    }

    @Override
    public void onAccountSettingsChanged(final String accountId) {
        updateAccountStateDisplay();
    }

    @Override
    public void onBalance(String accountId, Balance.Record balance) {
        updateAccountStateDisplay();
    }

    @Override
    public void onRegistrationStateChanged(final String accountId, RegistrationState registrationState) {
        updateAccountStateDisplay();
    }

    @Override
    public void onNetworkChangeDetected(Network newNetwork) {
        updateAccountStateDisplay();
    }

    /**
     * Moves the task to back if the activity was started by another app
     */
    private void hideActivityTaskIfApplicable() {
        // Moves the task back only when the referrer is known and is not this package, so after
        // dialing for another app, that app is shown again.
        final String referrer = getReferrer() != null ? getReferrer().toString() : null;
        if (referrer != null && !referrer.contains(getPackageName()))
            moveTaskToBack(true);
    }

    private void updateTabTitles() {
        mViewPagerTabs.setTabTitles();
    }

    /**
     * Maps pager display positions to the handler's logical tab fragments, mirroring them in
     * right-to-left layouts.
     */
    public class PagerAdapter extends FragmentStatePagerAdapter {

        public PagerAdapter() {
            super(getSupportFragmentManager());
        }

        @NonNull
        @Override
        public HomeFragment getItem(int position) {
            // Throws if the handler has no fragment at the mirrored position.
            return Objects.requireNonNull(mTabFragmentHandler.getTabFragment(getRtlPosition(position)));
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            // Fragments the handler no longer holds report POSITION_NONE, so a data-set change
            // lets the pager drop them.
            final int pos = (object instanceof HomeFragment) ? mTabFragmentHandler.getFragmentPos((HomeFragment) object) : -1;
            return pos < 0 ? POSITION_NONE : pos;
        }

        @Override
        public int getCount() {
            return mTabFragmentHandler.getTabFragmentsCount();
        }

        public Tab getTab(int position) {
            final Tab tab =  mCurrentTabOrder.tabForPosition(position);
            if (tab == null)
                throw new IndexOutOfBoundsException(String.format(Locale.ROOT, "Wrong tab #%d of %d", position, mTabFragmentHandler.getTabFragmentsCount()));
            return tab;
        }

        public int getTabPosition(Tab tab){
            return mCurrentTabOrder.getTabPosition(tab);
        }

        public void removeFragment(HomeFragment fragment) {
            mTabFragmentHandler.removeTabFragment(fragment);
            notifyDataSetChanged();
        }

        public void addFragment(HomeFragment fragment) {
            addFragment(mTabFragmentHandler.getTabFragmentsCount(), fragment);
        }

        public void addFragment(int position, HomeFragment fragment) {
            mTabFragmentHandler.addTabFragment(position, fragment);
            notifyDataSetChanged();
        }

        /**
         * Mirrors positions only in right-to-left layouts. With four tabs, 0 maps to 3 and 1 maps
         * to 2; in left-to-right layouts the position is returned as is.
         */
        private int getRtlPosition(int position) {
            /* RTL layout */
            if (ViewUtil.API.isRtl()) {
                return mTabFragmentHandler.getTabFragmentsCount() - 1 - position;
            }

            return position;
        }
    }

    private void showTabs(){
        // A null current order never equals the built one, so the first call always creates the
        // tabs. The initial tab counts as changed only when an earlier order existed and its
        // initial tab differs.
        final TabOrder tabOrder = TabOrder.build(this);
        int tabPosition;
        boolean initialTabChanged = mCurrentTabOrder != null && tabOrder.getInitialTab() != mCurrentTabOrder.getInitialTab();
        if (!tabOrder.equals(mCurrentTabOrder)) {
            createTabs(tabOrder);
            mCurrentTabOrder = tabOrder;
            mViewPager.setAdapter(mPagerAdapter);
            mViewPagerTabs.setViewPager(mViewPager);
            /* notify the pager that something has changed */
            mPagerAdapter.notifyDataSetChanged();
        }

        int currentPosition = mTabFragmentHandler.getCurrentPosition();
        // With a changed initial tab, or no current position, the initial tab is selected,
        // mirrored for right-to-left layouts.
        if (initialTabChanged || currentPosition == -1) {
            tabPosition = mPagerAdapter.getRtlPosition(tabOrder.getInitialTabPos());
        } else {
            // Otherwise the same tab is kept: its tab is found in the new order (or the pager's
            // item when the mirrored position is -1), and its new position is used, or the initial
            // tab when that tab is gone.
            final int rtlPosition = mPagerAdapter.getRtlPosition(currentPosition);
            Tab currentTab = tabOrder.tabForPosition(rtlPosition == -1 ? mViewPager.getCurrentItem() : rtlPosition);
            tabPosition = tabOrder.getTabPosition(currentTab);
            tabPosition = currentTab != null && tabPosition >= 0 ? tabPosition : tabOrder.getInitialTabPos();
            mTabFragmentHandler.updateCurrentPosition(rtlPosition);
        }

        mViewPager.setCurrentItem(tabPosition);
        // The offscreen limit equals the tab count, so every tab fragment stays alive when the
        // user swipes away.
        mViewPager.setOffscreenPageLimit(mPagerAdapter.getCount());

        // Runs the selection logic directly, so the handler and menu follow even when
        // setCurrentItem fires no page change.
        onPageSelected(tabPosition);
    }

    public T9ContactsControl getT9ContactsControl() {
        return mT9ContactsControl;
    }

    public void clearDialedNumber() {
        KeypadFragment keypadFragment = this.mTabFragmentHandler.findTabFragment(KeypadFragment.class);
        if (keypadFragment != null)
            keypadFragment.clearDialedNumber();
    }

    public static void setNewAccountShown(){
        sNewAccountDialogShown = true;
    }


    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the position, the new-account flag and the tab order are saved; the fragments are
        // rebuilt on restore.
        outState.putInt(LAST_TAB_POSITION, this.mTabFragmentHandler.getCurrentPosition());
        outState.putBoolean(NEW_ACCOUNT_SHOWN, sNewAccountDialogShown);
        outState.putParcelable(CURRENT_TAB_ORDER, mCurrentTabOrder);
    }

    @Override
    protected void onDestroy() {
        // Decrementing first lets the check below see whether any other instance is still alive;
        // the last one destroys all web views.
        --sInstanceCounter;
        if (mLocationSwitchStateReceiver != null) {
            unregisterReceiver(mLocationSwitchStateReceiver);
        }
        if (sInstanceCounter == 0)
            DorvezoWebView.destroyAllWebViews();
        super.onDestroy();
    }

    private void handlePermissionDenied(String permission) {
        // With a snackbar already shown or queued, it is dismissed if permission has since been
        // granted, and otherwise kept; a second snackbar is never built here.
        if (mDeniedSnack != null && mDeniedSnack.isShownOrQueued()) {
            if (AndroidUtil.checkPermission(permission)) {
                mDeniedSnack.dismiss();
                mDeniedSnack = null;
            }
            return;
        }

        // show grant location snack
        final String actionText;
        final Runnable action;
        // When no rationale should be shown, the action opens the app settings. Otherwise it asks
        // again and passes the result to handlePermissionResult.
        if (!Permission.shouldShowPermissionRationale(permission, this)) {
            actionText = AndroidUtil.getResources().getString(R.string.settings);
            action = Util::showAppSettings;
        }else {
            actionText = AndroidUtil.getResources().getString(R.string.grant);
            action = () -> Permissions.LOCATION.request(this::handlePermissionResult);
        }

        // The snackbar appears only when Permissions allows it for this permission, and its
        // callback reports the outcome to tracking.
        if (Permissions.shouldShowPermissionDeniedSnack(permission)) {
            mDeniedSnack = new Permissions.PermissionDeniedSnackBarBuilder(this, getContentView())
                    .withMessage(R.string.grant_location_permission_default_text)
                    .withAction(actionText, action)
                    .withCallback(SoftphoneTrackingContract.INSTANCE.permissionSnack(getService(TrackingService.class), permission))
                    .buildAndShow();
        } else {
            mDeniedSnack = null;
        }
    }

    private void handlePermissionResult(@NonNull AggregatePermissionResult result) {
        // Acts only when every permission is granted. The provider-change receiver is registered
        // once per activity, then the GPS dialog is shown or closed to match the location setting.
        if (result.allGranted()) {
            if(mLocationSwitchStateReceiver == null){
                mLocationSwitchStateReceiver = new LocationSwitchStateReceiver();
                ContextCompat.registerReceiver(this, mLocationSwitchStateReceiver,
                        new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION),
                        ContextCompat.RECEIVER_EXPORTED);
            }
            if (!isLocationEnabled()) {
                showEnableGpsLocationDialog();
            } else {
                closeEnableGpsLocationDialog();
            }
        }
    }

    private boolean isLocationEnabled(){
        // Reads the location on/off setting through the compat helper rather than checking a
        // single provider.
        return LocationManagerCompat.isLocationEnabled((LocationManager) getSystemService(Context.LOCATION_SERVICE));
    }

    private void showEnableGpsLocationDialog(){
        if(mEnableLocationDialog == null){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder
                    .setTitle(R.string.form_permissions_location)
                    .setMessage(R.string.please_enable_location)
                    .setPositiveButton(R.string.settings, (dialog ,which) -> {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    })
                    .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                        dialog.dismiss();
                    });
            mEnableLocationDialog = builder.create();
            ViewUtil.setDialogShowListener(mEnableLocationDialog);
        }
        // Showing only when not already visible keeps calls from resume and the receiver from
        // stacking dialogs.
        if(!mEnableLocationDialog.isShowing()){
            mEnableLocationDialog.show();
        }
    }

    private void closeEnableGpsLocationDialog(){
        if(mEnableLocationDialog != null && mEnableLocationDialog.isShowing()){
            mEnableLocationDialog.dismiss();
        }
    }


    /**
     * Keeps the GPS dialog in step with the location switch: it closes once location turns on, and
     * appears when location turns off while permission is still held.
     */
    private class LocationSwitchStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction()) ) {
                if(isLocationEnabled()){
                    closeEnableGpsLocationDialog();
                }else if(AndroidUtil.checkPermission(Permissions.LOCATION)){
                    showEnableGpsLocationDialog();
                }
            }
        }
    }

    private void isInMeetingLiveDataTriggered(boolean inMeeting){
        // Only the end of a meeting refreshes the bar; entering a meeting changes nothing here.
        if(!inMeeting){
            mBackToCallView.updateView();
        }
    }

    private void triggerInCallScreen() {
        // Opens the in-call screen only when a controlled call exists; otherwise the tap does
        // nothing.
        if (getService(GuiCallHandler.class).getControlledCall() != null) {
            getService(CallUIService.class).startCallActivity(this);
        }
    }

    private void triggerMeeting(){
        final Intent intent = new Intent(this, MeetingActivity.class);
        // The meeting screen starts in a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }
}
