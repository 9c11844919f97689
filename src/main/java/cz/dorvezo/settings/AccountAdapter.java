package cz.dorvezo.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.util.AccountUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the accounts (name and registration state), and tells registered
 * {@link OnAccountsChanged} listeners whenever an account's settings or state change.
 */
public class AccountAdapter extends BaseAdapter {
    /** Told when an account changed. */
    public interface OnAccountsChanged {
        void accountChanged();
    }

    private static final List<OnAccountsChanged> sListeners = new ArrayList<>();

    /** Forwards the engine's account reports to the listeners while any is registered. */
    private static final Object sEngineListener = new EngineListener();

    private static final class EngineListener implements Listeners.OnAccountSettingsChanged,
            Listeners.OnRegistrationStateChanged {
        @Override
        public void onAccountSettingsChanged(String accountId) {
            notifyAccountsChanged();
        }

        @Override
        public void onRegistrationStateChanged(String accountId, RegistrationState state) {
            notifyAccountsChanged();
        }
    }

    public static synchronized void addOnAccountsChangedListener(@NonNull OnAccountsChanged listener) {
        if (!sListeners.contains(listener))
            sListeners.add(listener);
        Listeners.add(sEngineListener);
    }

    public static synchronized void removeOnAccountsChangedListener(@NonNull OnAccountsChanged listener) {
        sListeners.remove(listener);
        if (sListeners.isEmpty())
            Listeners.remove(sEngineListener);
    }

    /** Tells every listener that accounts changed. */
    public static void notifyAccountsChanged() {
        final List<OnAccountsChanged> listeners;
        synchronized (AccountAdapter.class) {
            listeners = new ArrayList<>(sListeners);
        }
        for (OnAccountsChanged listener : listeners)
            listener.accountChanged();
    }

    private final LayoutInflater mInflater;
    private final List<String> mAccountIds = new ArrayList<>();

    public AccountAdapter(@NonNull Context context) {
        mInflater = LayoutInflater.from(context);
        reload();
    }

    /** Reads the accounts again. */
    public void reload() {
        mAccountIds.clear();
        final String[] ids = Instance.Registration.getAccounts();
        if (ids != null)
            mAccountIds.addAll(Arrays.asList(ids));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mAccountIds.size();
    }

    @Override
    public String getItem(int position) {
        return mAccountIds.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View view = convertView != null ? convertView
                : mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        final String id = getItem(position);
        ((TextView) view.findViewById(android.R.id.text1)).setText(AccountUtil.getAccountName(id).orElse(id));
        final RegistrationState state = Instance.Registration.getRegistrationState(id);
        ((TextView) view.findViewById(android.R.id.text2)).setText(state != null ? state.getLabel() : "");
        return view;
    }
}
