package cz.dorvezo.cloudsoftphone.provisioning;

import androidx.annotation.Nullable;

import cz.dorvezo.cloudsoftphone.InitialScreen;

/**
 * Gives the sign-in screens their configuration (the initial screen).
 */
public interface InitialScreenService {

    /**
     * The initial-screen configuration, or null when the engine has none.
     */
    @Nullable
    InitialScreen getInitialScreen();
}
