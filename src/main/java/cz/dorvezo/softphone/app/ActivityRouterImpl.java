/*
 * Maps a route to an explicit intent built on the application context: the welcome-wizard route
 * opens WelcomeWizardActivity, and every other route opens HomeActivity.
 */
package cz.dorvezo.softphone.app;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.deeplink.ActivityRouterService;
import cz.dorvezo.wizard.WelcomeWizardActivity;

/**
 * Routes of the softphone: home is {@link HomeActivity}, the welcome wizard is
 * {@link WelcomeWizardActivity}.
 */
public class ActivityRouterImpl implements ActivityRouterService {
    @NonNull
    @Override
    public Intent intentFor(@NonNull Route route) {
        final Context context = AndroidUtil.getContext();
        // Only this route type is singled out; the type check decides, not any data carried by the
        // route.
        if (route instanceof Route.WelcomeWizard)
            return new Intent(context, WelcomeWizardActivity.class);
        return new Intent(context, HomeActivity.class);
    }
}
