package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Call control features of accounts, such as call forwarding.
 */
public interface CallControlFeaturesService {
    /** Whether the account forwards calls in any way. */
    boolean isForwardingEnabled(@Nullable String accountId);

    /** How the account forwards calls; {@link CallForwardingType#Disabled} when it does not. */
    @NonNull
    CallForwardingType getCallForwardingType(@Nullable String accountId);
}
