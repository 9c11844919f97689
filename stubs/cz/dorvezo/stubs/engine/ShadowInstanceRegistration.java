package cz.dorvezo.stubs.engine;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.data.Balance;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.data.RegistrationState;
import cz.dorvezo.libsoftphone.data.Voicemail;
import cz.dorvezo.libsoftphone.support.Listeners;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the engine's account store and registration ({@link Instance.Registration}), over
 * {@link Engine#accounts}. Accounts register at once.
 */
@Implements(Instance.Registration.class)
public class ShadowInstanceRegistration {
    @Implementation
    protected static String[] getAccounts() {
        return Engine.accountIds();
    }

    @Implementation
    protected static AccountXml getAccount(String accountId) {
        if (accountId == null) {
            return null;
        }
        final AccountXml account = Engine.accounts.get(accountId);
        return account != null ? account.clone() : null;
    }

    @Implementation
    protected static void saveAccount(AccountXml account) {
        if (account != null) {
            Engine.addAccount(account);
        }
    }

    @Implementation
    protected static String getDefaultAccountId() {
        final String id = Engine.defaultAccountId;
        if (id != null && Engine.accounts.containsKey(id)) {
            return id;
        }
        final String[] ids = Engine.accountIds();
        return ids.length > 0 ? ids[0] : null;
    }

    @Implementation
    protected static void setDefaultAccount(String accountId) {
        if (accountId != null && Engine.accounts.containsKey(accountId)) {
            Engine.defaultAccountId = accountId;
            Engine.onMain(() -> Listeners.dispatch(Listeners.OnAccountSettingsChanged.class,
                    l -> l.onAccountSettingsChanged(accountId)));
        }
    }

    @Implementation
    protected static RegistrationState getRegistrationState(String accountId) {
        if (accountId == null) {
            return RegistrationState.None;
        }
        final RegistrationState state = Engine.registrationStates.get(accountId);
        return state != null ? state : RegistrationState.None;
    }

    @Implementation
    protected static Voicemail.Record getVoicemail(String accountId) {
        return accountId == null ? null : Engine.voicemails.get(accountId);
    }

    @Implementation
    protected static Balance.Record getBalance(String accountId) {
        final String balance = accountId == null ? null : Engine.balances.get(accountId);
        return new Balance.Record(balance != null ? balance : "");
    }

    @Implementation
    protected static BusyLampField getBlf(String accountId, String uri) {
        if (accountId == null || uri == null) {
            return new BusyLampField(BusyLampField.State.Unknown, uri);
        }
        final BusyLampField.State state = Engine.blfStates.get(accountId + "|" + uri);
        if (state != null) {
            return new BusyLampField(state, uri);
        }
        // The subscription of a registered account answers at once: nobody is on a call.
        return new BusyLampField(Engine.registrationStates.get(accountId) == RegistrationState.Registered
                ? BusyLampField.State.Idle : BusyLampField.State.Unknown, uri);
    }

    @Implementation
    protected static void updateAll() {
        Engine.registerAll();
    }
}
