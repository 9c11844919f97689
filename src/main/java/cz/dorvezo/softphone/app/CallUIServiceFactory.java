package cz.dorvezo.softphone.app;

import androidx.annotation.NonNull;

import cz.dorvezo.softphone.call.CallUIService;
import cz.dorvezo.softphone.call.CallUIServiceImpl;

/**
 * Makes the call UI service of the softphone.
 */
public class CallUIServiceFactory {
    @NonNull
    public CallUIService create() {
        return new CallUIServiceImpl();
    }
}
