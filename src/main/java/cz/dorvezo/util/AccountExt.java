package cz.dorvezo.util;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Stream-friendly access to the configured accounts.
 */
public final class AccountExt {

    /**
     * Which accounts {@link #filterAccounts(AccountFilter)} gives.
     */
    public enum AccountFilter {
        /** Accounts that are enabled. */
        Enabled,
        /** Accounts that are disabled. */
        Disabled,
        /** Every account. */
        All
    }

    private AccountExt() {
    }

    /**
     * The accounts matching the filter, in the engine's order. Ids the engine lists but can no
     * longer resolve are left out.
     */
    @NonNull
    public static Stream<AccountInfo> filterAccounts(@NonNull AccountFilter filter) {
        final String[] ids;
        switch (filter) {
            case Enabled:
                ids = Instance.Registration.getEnabledAccounts();
                break;
            case Disabled:
                ids = Instance.Registration.getDisabledAccounts();
                break;
            default:
                ids = Instance.Registration.getAccounts();
                break;
        }
        if (ids == null) {
            return Stream.empty();
        }
        return Arrays.stream(ids)
                .map(AccountExt::findAccount)
                .filter(Optional::isPresent)
                .map(Optional::get);
    }

    /**
     * The default account, if one is set and exists.
     */
    @NonNull
    public static Optional<AccountInfo> findDefaultAccount() {
        return findAccount(Instance.Registration.getDefaultAccountId());
    }

    /**
     * The account of the given id; empty for a null or empty id or an unknown account.
     */
    @NonNull
    public static Optional<AccountInfo> findAccount(@Nullable String id) {
        if (TextUtils.isEmpty(id)) {
            return Optional.empty();
        }
        final AccountXml account = Instance.Registration.getAccount(id);
        return account == null ? Optional.empty() : Optional.of(new AccountInfo(id, account));
    }

    /**
     * An account as read when it was looked up.
     */
    public static final class AccountInfo {
        private final String mId;
        private final AccountXml mAccount;

        AccountInfo(@NonNull String id, @NonNull AccountXml account) {
            mId = id;
            mAccount = account;
        }

        /**
         * The account id.
         */
        @NonNull
        public String getId() {
            return mId;
        }

        /**
         * The account's value of the named property ("title", "username", ...); empty when it is
         * not set or empty.
         */
        @NonNull
        public Optional<String> getStringProp(@NonNull String name) {
            final String value = mAccount.getString(name);
            return TextUtils.isEmpty(value) ? Optional.empty() : Optional.of(value);
        }

        /**
         * Accounts are the same when their ids are.
         */
        @Override
        public boolean equals(Object o) {
            return o instanceof AccountInfo && mId.equals(((AccountInfo) o).mId);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mId);
        }

        @NonNull
        @Override
        public String toString() {
            return "AccountInfo{" + mId + "}";
        }
    }
}
