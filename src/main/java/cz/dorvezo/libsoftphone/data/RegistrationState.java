/*
 * Lists the registration states of an account and maps each state to a localized label, looked up
 * by resource name.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

/**
 * Registration state of an account.
 */
@JNI
public enum RegistrationState {
    None,
    NotRegistered,
    Registering,
    Registered,
    Unregistering,
    Error;

    /**
     * Localized label, looked up by resource name on each call.
     */
    @NonNull
    public String getLabel() {
        // Nothing is cached here: each call asks AndroidUtil.getText for the resource named after
        // the state, so Registered reads dorvezo_registration_state_registered.
        switch (this) {
            case None:
                return AndroidUtil.getText("dorvezo_registration_state_none");
            case NotRegistered:
                return AndroidUtil.getText("dorvezo_registration_state_not_registered");
            case Registering:
                return AndroidUtil.getText("dorvezo_registration_state_registering");
            case Registered:
                return AndroidUtil.getText("dorvezo_registration_state_registered");
            case Unregistering:
                return AndroidUtil.getText("dorvezo_registration_state_unregistering");
            case Error:
                return AndroidUtil.getText("dorvezo_registration_state_error");
            default:
                // Reached only by a constant added to the enum without its own case above; it
                // throws instead of returning a wrong label.
                throw new IllegalStateException("Unknown state " + this);
        }
    }
}
