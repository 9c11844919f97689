package cz.dorvezo.libsoftphone.badge;

import androidx.annotation.NonNull;

/**
 * Unread counts shown as badges (on tabs and the launcher icon). Counts are kept per address
 * ({@link BadgeChannel#getAddress()}); the count of an address includes the counts below it, so
 * "calls" is the sum of "calls" and every "calls/&lt;account&gt;".
 */
public interface BadgeService {
    /**
     * The count of the address, including the addresses below it.
     */
    int getCount(@NonNull String address);

    void increment(@NonNull String address);

    /**
     * Lowers the count of exactly this address by one; it does not go below zero.
     */
    void decrement(@NonNull String address);

    /**
     * Sets the address and every address below it to zero.
     */
    void clearCount(@NonNull String address);
}
