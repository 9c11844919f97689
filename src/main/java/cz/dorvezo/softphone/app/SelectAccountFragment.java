/*
 * Shows a dialog that lists the enabled accounts with their live status, with a do-not-disturb
 * switch, a "manage accounts" entry and an optional custom action button. onCreateView builds and
 * sizes the dialog, and the three update methods fill it from settings and registration data.
 * Tapping an account makes it the default. Tapping manage accounts opens the account list. Both,
 * and the custom button, close the dialog. From onStart until the matching stop event, SDK
 * listener callbacks re-run the update methods so the list, switch and button follow changes while
 * the dialog is visible.
 */
package cz.dorvezo.softphone.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Lifecycle;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.commons.LifecycleDisposableHolder;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.forms.activity.AccountListActivity;
import cz.dorvezo.forms.activity.FormActivity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.dnd.DnDService;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.message.MessageUtil;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.util.Units;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Select account fragment.
 **/
public class SelectAccountFragment extends DialogFragment implements
        Listeners.OnRegistrationStateChanged, Listeners.OnBalance, Listeners.OnSettingsChanged, Listeners.OnAccountSettingsChanged {

    /**
     * Computed once when the class loads, multiplying before dividing to keep integer precision; a
     * 2000 px tall screen gives 1600 px.
     */
    public static final int DIALOG_MAX_HEIGHT = AndroidUtil.getScreenHeight() * 4 / 5;

    /**
     * Created in onCreateView; every update method relies on it, so they must not run before the
     * view exists.
     */
    private SelectAccountWithStatusAdapter mAdapter;

    final private DnDService mDnDService = Embryo.getService(DnDService.class);

    private SwitchCompat mDndSwitch;
    private ViewGroup mDndContainer;

    private ListView mListView;
    private View mCustomActionButton;

    public SelectAccountFragment() {
    }

    public static SelectAccountFragment newInstance() {
        SelectAccountFragment fragment = new SelectAccountFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.select_account_fragment, container, false);
        // The title bar is removed on the dialog's window so the layout's own title view is the
        // only heading.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        mListView = layout.findViewById(R.id.list_view);
        TextView des = layout.findViewById(R.id.dnd_des_view);
        LinearLayout accountsManage = layout.findViewById(R.id.accounts_manage);
        TextView title = layout.findViewById(R.id.title);
        mDndContainer = layout.findViewById(R.id.dnd_container);
        mDndSwitch = layout.findViewById(R.id.dnd_switch);
        mCustomActionButton = layout.findViewById(R.id.custom_action_button);

        // The description changes when messaging is ready, matching a DnD mode that also covers
        // message sounds.
        des.setText(MessageUtil.isReadyForMessaging() ? R.string.immediate_dnd_description_with_sound : R.string.immediate_dnd_description);

        // Hide manage accounts in single account mode
        accountsManage.setVisibility(SoftphoneGuiContext.instance().maxAccounts.get() > 1 ? View.VISIBLE : View.GONE);
        // With one account allowed, the dialog becomes a single account detail view rather than a
        // picker.
        title.setText(SoftphoneGuiContext.instance().maxAccounts.get() > 1 ? R.string.accounts_select : R.string.account_detail);

        mAdapter = new SelectAccountWithStatusAdapter(requireActivity().getLayoutInflater());
        mListView.setAdapter(mAdapter);
        // Position indexes the adapter's current list of enabled account ids, so the tapped row's
        // id becomes the default account.
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            String accountId = mAdapter.getData().get(position);
            Instance.Registration.setDefaultAccount(accountId);
            dismiss();
        });
        accountsManage.setOnClickListener(v -> {
            Intent intent = new Intent(getActivity(), AccountListActivity.class);
            intent.putExtra(FormActivity.EXTRA_LABEL, String.valueOf(R.string.accounts));
            startActivity(intent);
            dismiss();
        });

        // The list must be filled before measuring, because the height cap below depends on the
        // item count.
        updateAccountsDisplay();
        if (mAdapter.getCount() > 0) {
            // the following operations are used to limit the size of Dialog
            // so that it can display contents without being occupied all the screen
            View item = mAdapter.getView(0, null, mListView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            title.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            accountsManage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int listSize = item.getMeasuredHeight() * mAdapter.getCount();
            int totalSize = Units.dp(48) + accountsManage.getMeasuredHeight() + title.getMeasuredHeight() + listSize;
            if (totalSize > DIALOG_MAX_HEIGHT) {
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mListView.getLayoutParams();
                params.height = listSize - (totalSize - DIALOG_MAX_HEIGHT);
                mListView.setLayoutParams(params);
            }
        }

        // This hint shows only when at least one account is disabled, since those accounts are
        // left out of the list.
        final View someDisabled = layout.findViewById(R.id.some_disabled);

        someDisabled.setVisibility(
                Instance.Registration.getDisabledAccounts().length > 0 ? View.VISIBLE : View.GONE);

        updateAccountsDisplay();
        updateDndDisplay();
        updateCustomActionButton();

        return layout;
    }

    /**
     * Reads the enabled account ids fresh on each call and replaces the adapter contents, which
     * also redraws every row.
     */
    private void updateAccountsDisplay() {
        // Apply the filter that displays only enabled accounts
        List<String> enabledAccounts = Arrays.stream(Instance.Registration.getEnabledAccounts())
                .collect(Collectors.toList());
        mAdapter.updateData(enabledAccounts);
    }

    private void updateDndDisplay() {
        // The switch reflects and controls the global DnD state. Hiding it also detaches the
        // listener, so a hidden switch cannot change DnD.
        if (SoftphoneGuiContext.instance().showImmediateDnd.get()) {
            mDndContainer.setVisibility(View.VISIBLE);
            mDndSwitch.setChecked(mDnDService.isDnDGlobalEnabled());
            // A new listener replaces the previous one on each refresh, so repeated callbacks do
            // not stack listeners.
            mDndSwitch.setOnCheckedChangeListener((compoundButton, enabled) -> setDnd(enabled));
        } else {
            mDndContainer.setVisibility(View.GONE);
            mDndSwitch.setOnCheckedChangeListener(null);
        }
    }

    private void updateCustomActionButton() {
        final String customActionUri = SoftphoneGuiContext.instance().customAccountDialogButton0Action.get();
        // A null or empty setting hides the button and clears its click listener; any other value
        // is parsed as a URI when tapped.
        final boolean hasCustomDeeplink = !TextUtils.isEmpty(customActionUri);
        mCustomActionButton.setVisibility(hasCustomDeeplink ? View.VISIBLE : View.GONE);
        mCustomActionButton.setOnClickListener(hasCustomDeeplink ? view -> {
            handleCustomAppAction(Uri.parse(customActionUri));
            dismiss();
        } : null);
    }

    private void setDnd(boolean enabled) {
        mDnDService.setDnDGlobal(enabled);
    }

    /**
     * The URI is wrapped in a VIEW intent and passed to the deeplink service. Only the "app"
     * scheme is marked as a command deeplink; other schemes go through as plain view intents.
     */
    private void handleCustomAppAction(Uri action) {
        Intent intent = new Intent(Intent.ACTION_VIEW, action);
        if (Objects.equals(action.getScheme(), "app")) {
            // this button will be only active if there is a deeplink specified
            // so we can assume this is a valid deeplink.
            intent.putExtra(DeeplinkServiceImpl.EXTRA_DEEPLINK_TYPE, SupportedScheme.Type.Command);
        }
        final DeeplinkService deeplinkService = Embryo.getService(DeeplinkService.class);
        deeplinkService.tryHandleDeeplink(requireContext(), intent);
    }

    @Override
    public void onSettingsChanged() {
        updateAccountsDisplay();
        updateDndDisplay();
        updateCustomActionButton();
    }

    @Override
    public void onAccountSettingsChanged(String account) {
        updateAccountsDisplay();
        updateDndDisplay();
        updateCustomActionButton();
    }

    /**
     * Balance and registration changes refresh the account rows and the DnD switch but leave the
     * custom button unchanged.
     */
    @Override
    public void onBalance(String account, Balance.Record balance) {
        updateAccountsDisplay();
        updateDndDisplay();
    }

    @Override
    public void onRegistrationStateChanged(String accountId, RegistrationState state) {
        updateAccountsDisplay();
        updateDndDisplay();
    }

    @Override
    public void onStart() {
        super.onStart();
        LifecycleDisposableHolder
                .disposeOn(this, Lifecycle.Event.ON_STOP,
                        Embryo.getService(SDKListenersService.class).register(this));
    }
}
