/*
 * Decides where the app goes at launch. While a reset is running it just closes; if the app is not
 * provisioned it opens the login screen; otherwise it calls startNextActivity from
 * InitialActivityBase. In each case the activity finishes itself, so it never stays on the back
 * stack.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.Intent;
import android.os.Bundle;

import cz.dorvezo.ali.Log;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;

/**
 * Entry activity that forwards either to the login screen or to the next activity.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class InitialActivity extends InitialActivityBase {

    private static final Log LOG = new Log(InitialActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The reset check comes first, so no screen is started during a reset, whatever the
        // provisioning state.
        ResetService resetService = getService(ResetService.class);
        if (resetService.isResetting()) {
            finish();
            return;
        }

        ProvisioningService provisioningService = getService(ProvisioningService.class);
        if (!provisioningService.isProvisioned()) {
            startLoginActivity();
            finish();
            return;
        }

        startNextActivity();
        finish();
    }

    private void startLoginActivity() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Passes the launch intent's data URI on, so the login screen sees any link the app was
        // opened with.
        intent.setData(getIntent().getData());
        startActivity(intent);
    }


}
