package cz.dorvezo.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.content.GuiContext;

import java.util.Optional;

/**
 * Account helpers for the user interface.
 */
public final class AccountUtil {
    private AccountUtil() {
    }

    /**
     * The name to show for the account: its title, else its user name. Empty for a null or
     * unknown id, or when the account has neither.
     */
    @NonNull
    public static Optional<String> getAccountName(@Nullable String accountId) {
        return AccountExt.findAccount(accountId).flatMap(account -> {
            Optional<String> title = account.getStringProp("title");
            return title.isPresent() ? title : account.getStringProp("username");
        });
    }

    /**
     * True when the configuration allows more than one account ({@code maxAccounts} above 1).
     * False before the preferences are loaded.
     */
    public static boolean isMultipleAccountEnabled() {
        final GuiContext context = GuiContext.peekInstance();
        if (context == null) {
            return false;
        }
        final Integer maxAccounts = context.maxAccounts.get();
        return maxAccounts != null && maxAccounts > 1;
    }
}
