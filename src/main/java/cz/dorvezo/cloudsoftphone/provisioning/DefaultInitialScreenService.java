/*
 * Builds one InitialScreen lazily on the first call and returns that same object afterwards.
 */
package cz.dorvezo.cloudsoftphone.provisioning;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.cloudsoftphone.InitialScreen;

/**
 * Builds the initial screen from the engine's initial context once and keeps it.
 */
public class DefaultInitialScreenService implements InitialScreenService {

    private static final Log LOG = new Log(DefaultInitialScreenService.class);

    private InitialScreen mInitialScreen;

    @Nullable
    @Override
    public synchronized InitialScreen getInitialScreen() {
        if (mInitialScreen == null) {
            // A RuntimeException leaves the field null, so this call returns null and the next
            // call tries again.
            try {
                mInitialScreen = new InitialScreen();
            } catch (RuntimeException e) {
                LOG.error("Cannot read the initial screen: %s", e);
            }
        }
        return mInitialScreen;
    }
}
