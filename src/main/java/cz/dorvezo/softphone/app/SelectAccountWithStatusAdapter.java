/*
 * Turns a list of account ids into status rows for the account picker. Each row shows the account
 * name, a DnD/auto indicator, up to two status lines, a coloured ring around the name and
 * voicemail counts. The default account's row is highlighted. updateData swaps in a copy of the
 * ids and redraws, and getView rebuilds a row's content from the registration, network and
 * forwarding state current at that moment. One animator field is shared by all rows: a pulsing
 * colour starts a new animation and ends any earlier one.
 */
package cz.dorvezo.softphone.app;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.network.Network;
import cz.dorvezo.softphone.call.CallControlFeaturesService;
import cz.dorvezo.softphone.call.CallForwardingType;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.DndAutoView;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.AccountUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.widget.NoThemeAppCompatTextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class SelectAccountWithStatusAdapter extends BaseAdapter {
    private final LayoutInflater mLayoutInflater;
    /**
     * Owned copy of the ids; callers read it through getData as an unmodifiable view, and
     * positions in the ListView index into it.
     */
    private final List<String> mAccounts;
    private ValueAnimator mValueAnimator;
    private final CallControlFeaturesService mCallControlFeaturesService
            = Embryo.getService(CallControlFeaturesService.class);

    public SelectAccountWithStatusAdapter(LayoutInflater layoutInflater) {
        mAccounts = new ArrayList<>();
        mLayoutInflater = layoutInflater;
    }

    public void updateData(List<String> accounts) {
        mAccounts.clear();
        mAccounts.addAll(accounts);
        notifyDataSetChanged();
    }

    public List<String> getData() {
        return Collections.unmodifiableList(mAccounts);
    }

    @Override
    public int getCount() {
        return mAccounts.size();
    }

    @Override
    public Object getItem(int position) {
        // No item object or stable id is provided; callers look up a row's account via
        // getData().get(position).
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        SelectAccountViewHolder holder;

        // A recycled row keeps its holder in the tag, so the findViewById lookups run only when a
        // row is first inflated.
        if (rowView == null) {
            rowView = mLayoutInflater.inflate(R.layout.select_account_with_status_item, parent, false);

            holder = new SelectAccountViewHolder();
            holder.mAccount = rowView.findViewById(R.id.tvSelectAccountView);
            holder.mAccountLayout = rowView.findViewById(R.id.account_oval);
            holder.mStateLine1 = rowView.findViewById(R.id.state_line_1);
            holder.mStateLine2 = rowView.findViewById(R.id.state_line_2);
            holder.mVoicemail = rowView.findViewById(R.id.voicemail);
            holder.mDndAutoView = rowView.findViewById(R.id.dnd_auto_view);
            rowView.setTag(holder);
        } else {
            holder = (SelectAccountViewHolder) rowView.getTag();
        }
        // populate views
        String account = mAccounts.get(position);
        String defaultAccount = Instance.Registration.getDefaultAccountId();
        Voicemail.Record vmRecord = Instance.Registration.getVoicemail(account);
        // With no voicemail record, both counts default to 0, but the voicemail line is then
        // hidden anyway.
        int newVmCount = vmRecord != null ? vmRecord.newMessages : 0;
        int oldVmCount = vmRecord != null ? vmRecord.oldMessages : 0;

        Optional<String> accountName = AccountUtil.getAccountName(account);
        holder.mAccount.setText(accountName.orElse(""));

        holder.mDndAutoView.checkForDndAndAuto(account);

        RegistrationState state = Instance.Registration.getRegistrationState(account);

        // Uses the parent's context so the strings resolve against the list's own resources.
        final StateText stateText = getStateText(parent.getContext(), account, state);

        if (stateText.line1 != null) {
            holder.mStateLine1.setVisibility(View.VISIBLE);
            holder.mStateLine1.setText(stateText.line1);
        } else {
            holder.mStateLine1.setVisibility(View.GONE);
        }

        if (stateText.line2 != null) {
            holder.mStateLine2.setVisibility(View.VISIBLE);
            holder.mStateLine2.setText(stateText.line2);
        } else {
            holder.mStateLine2.setVisibility(View.GONE);
        }

        setRegistrationState(holder.mAccountLayout, holder.mAccount, state, account);

        if (vmRecord != null) {
            holder.mVoicemail.setText(AndroidUtil.getResources().
                    getString(R.string.voicemail_new_old, newVmCount, oldVmCount));
            holder.mVoicemail.setVisibility(View.VISIBLE);
        } else {
            holder.mVoicemail.setVisibility(View.GONE);
        }
        rowView.setBackgroundColor(Objects.equals(defaultAccount, account) ?
                AndroidUtil.getColor(R.color.menu_pressed_color) : Color.TRANSPARENT);
        return rowView;
    }

    private StateText getStateText(Context context, String account, RegistrationState state) {
        if (Instance.Network.get() == Network.None) {
            return StateText.of(context.getString(R.string.alert_no_network), null);
        } else {
            final String forwardingText = getAccountForwardingLabel(context, account);

            if (RegistrationState.NotRegistered == state) {
                SoftphoneGuiContext guiContext = SoftphoneGuiContext.instance();

                if (!guiContext.isCurrentWifiSSIDAllowed(account)) {
                    return StateText.of(context.getString(R.string.not_on_configure_ssid), forwardingText);
                } else if (!guiContext.isCommunicationAllowed(account)) {
                    return StateText.of(context.getString(R.string.network_not_allowed), forwardingText);
                }
            }
            return StateText.of(state.getLabel(), forwardingText);
        }
    }

    /**
     * One colour draws a static 1 dp ring and text in that colour. Restrictions on SSID or
     * communication turn it to the error colour, and a registered account with forwarding then
     * switches to the forwarding colour, overriding the error colour. With two or more colours,
     * the first two pulse back and forth every 600 ms until ended. The view's background must be a
     * GradientDrawable.
     */
    public void setRegistrationState(View statusView, TextView textView, RegistrationState state, String account) {
        final List<Integer> colorArr = Utils.getRegistrationStateColorArray(state);
        if (colorArr.size() == 1) {
            if (mValueAnimator != null) {
                mValueAnimator.end();
                mValueAnimator = null;
            }
            int color = colorArr.get(0);
            if (!TextUtils.isEmpty(account)) {
                if (!SoftphoneGuiContext.instance().isCurrentWifiSSIDAllowed(account)
                        || !SoftphoneGuiContext.instance().isCommunicationAllowed(account)) {
                    color = Theme.getColorInt("@status_error");
                }
            }

            if (state == RegistrationState.Registered && mCallControlFeaturesService.isForwardingEnabled(account)) {
                color = Theme.getColorInt("@status_forwarding");
            }

            ((GradientDrawable) statusView.getBackground()).setStroke(Units.dp(1), color);
            textView.setTextColor(color);
        } else {
            // Ending the previous animator stops it from updating the views it was bound to before
            // this row takes over the shared field.
            if (mValueAnimator != null) {
                mValueAnimator.end();
            }
            mValueAnimator = new ValueAnimator();
            mValueAnimator.setIntValues(colorArr.get(0), colorArr.get(1));
            mValueAnimator.setEvaluator(new ArgbEvaluator());
            mValueAnimator.addUpdateListener(valueAnimator -> {
                Integer color = (Integer) valueAnimator.getAnimatedValue();
                ((GradientDrawable) statusView.getBackground()).setStroke(Units.dp(1), color);
                textView.setTextColor(color);
            });
            mValueAnimator.setRepeatMode(ValueAnimator.REVERSE);
            mValueAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mValueAnimator.setDuration(600);
            mValueAnimator.start();
        }
    }

    /**
     * Disabled returns null, which hides the second status line. Any type without a case here
     * falls back to its enum constant name.
     */
    private String getAccountForwardingLabel(Context context, String account) {
        CallForwardingType accountForwardingType = mCallControlFeaturesService.getCallForwardingType(account);
        switch (accountForwardingType) {
            case Disabled:
                return null;
            case Always:
                return context.getString(R.string.account_forwarding);
            case Busy:
                return context.getString(R.string.account_forwarding_busy);
            case NoAnswer:
                return context.getString(R.string.account_forwarding_no_answer);
            case NotReachable:
                return context.getString(R.string.account_forwarding_when_not_reachable);
            default:
                return accountForwardingType.name();
        }
    }

    /**
     * Caches a row's child views so that rebinding a recycled row needs no view lookups.
     */
    public static class SelectAccountViewHolder {
        public NoThemeAppCompatTextView mAccount;
        public ViewGroup mAccountLayout;
        public TextView mStateLine1;
        public TextView mStateLine2;
        public TextView mVoicemail;
        public DndAutoView mDndAutoView;
    }

    /**
     * Either line may be null, and getView hides the matching TextView in that case.
     */
    public static final class StateText {
        String line1;
        String line2;

        public static StateText of(String line1, String line2) {
            final StateText stateText = new StateText();
            stateText.line1 = line1;
            stateText.line2 = line2;
            return stateText;
        }
    }
}
