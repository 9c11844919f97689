package cz.dorvezo.telecom;

import androidx.annotation.NonNull;

/**
 * Keeps the app's telecom phone account in line with the call integration setting.
 */
public interface PhoneAccountService {
    /**
     * Which phone account the app registers.
     */
    enum PhoneAccountMode {
        /** No account: calls are not reported to telecom. */
        None,
        /** A self-managed account: telecom knows the calls, the app shows its own call UI. */
        SelfManaged,
        /** A calling account the user enables; calls appear in the system call UI. */
        SystemManaged
    }

    /**
     * The account could not be changed (no telecom, no connection service, refused by the
     * system).
     */
    class PhoneAccountException extends Exception {
        public PhoneAccountException(@NonNull String message) {
            super(message);
        }

        public PhoneAccountException(@NonNull String message, @NonNull Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Registers the account of the mode (and removes the other one).
     */
    void changePhoneAccountMode(@NonNull PhoneAccountMode mode) throws PhoneAccountException;

    /**
     * Brings the registered account in line with the current setting; failures are only logged.
     */
    void trySync();
}
