package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;

import cz.dorvezo.libsoftphone.event.CallEvent;

import java.util.Set;

/**
 * Decides which functions the call screen offers for a call.
 */
public interface CallFunctionsFactory {
    /** A function of the call screen. */
    enum CallFunction {
        Mute,
        Hold,
        Dtmf,
        Speaker,
        Transfer,
        AddCall,
        Record
    }

    /** The functions offered for the call. */
    @NonNull
    Set<CallFunction> create(@NonNull CallEvent call);
}
