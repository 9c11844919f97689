package cz.dorvezo.forms.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;

/**
 * The storage of an account form: the values of one account, edited on a copy and saved to the
 * engine ({@code Instance.Registration.saveAccount}).
 */
public class AccountStorage extends Storage {

    private final AccountXml mAccount;
    private boolean mChanged;

    /**
     * @param account the account edited (a copy is made)
     * @param isNew   a new account, saved even without changes
     */
    public AccountStorage(@NonNull AccountXml account, boolean isNew) {
        mAccount = account.clone();
        mChanged = isNew;
    }

    @Nullable
    @Override
    public String getValue(@NonNull String key) {
        return mAccount.has(key) ? mAccount.getString(key) : null;
    }

    @Override
    public boolean setValue(@NonNull String key, @Nullable String value) {
        if (mAccount.mergeValue(key, value, MergeableNodeAttributes.gui())) {
            mChanged = true;
        }
        return true;
    }

    @Override
    public boolean save() {
        if (mChanged) {
            Instance.Registration.saveAccount(mAccount);
            mChanged = false;
        }
        return true;
    }
}
