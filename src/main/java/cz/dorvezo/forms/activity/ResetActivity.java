/*
 * Resets the application, after optional confirmation, then restarts it or exits the process.
 * Callers build the launch intent with getResetFlowIntent and a Contract: showDialog picks the
 * confirming RESET_APP_ACTION or the unconfirmed FORCE_RESET_APP_ACTION, and an optional
 * CloudAccount is carried as an extra. onCreate restarts when either reset action or an account is
 * present, turning the account into a login intent; otherwise it exits. reset shows a
 * non-cancelable progress dialog, clears the locale, then posts the engine reset followed by
 * termination.
 */
package cz.dorvezo.forms.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.softphone.app.DeeplinkServiceImpl;
import cz.dorvezo.softphone.notification.SoftphoneNotificationService;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

/**
 * The startup framework must have reached SDKReady before this activity runs, because onCreate
 * fetches services right away.
 */
@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class ResetActivity extends cz.dorvezo.forms.activity.Activity {

    /**
     * Both action strings include the application ID and are resolved once, when the class is
     * initialised.
     */
    public static final String RESET_APP_ACTION = AndroidUtil.getResources().getString(R.string.reset_intent_action, AndroidUtil.getApplicationId());
    public static final String FORCE_RESET_APP_ACTION = AndroidUtil.getResources().getString(R.string.force_reset_intent_action, AndroidUtil.getApplicationId());
    private ResetService mResetService;
    private SoftphoneNotificationService mSoftphoneNotificationService;

    /**
     * Example: new Contract() has showDialog true and no account, so the intent gets
     * RESET_APP_ACTION and no account extra.
     */
    public static Intent getResetFlowIntent(Context context, Contract contract) {
        final Intent intent = new Intent(context, ResetActivity.class)
                .setAction(contract.showDialog ? RESET_APP_ACTION : FORCE_RESET_APP_ACTION);
        if (contract.account != null) {
            intent.putExtra(DeeplinkServiceImpl.ACTION_ROUTER_CLOUD_ACCOUNT, contract.account);
        }
        return intent;
    }

    public static Intent getResetFlowIntent(Context context) {
        return getResetFlowIntent(context, new Contract());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mResetService = getService(ResetService.class);
        mSoftphoneNotificationService = getService(SoftphoneNotificationService.class);

        getWindow().getDecorView().setBackgroundColor(Color.WHITE);

        final CloudAccount account = getAccountFromIntent();
        final boolean isResetIntent = RESET_APP_ACTION.equals(getIntent().getAction()) || FORCE_RESET_APP_ACTION.equals(getIntent().getAction());
        // An intent with neither reset action and no account leads to Exit. An account alone is
        // enough to restart.
        final boolean shouldRestart = isResetIntent || account != null;
        final boolean noConfirmationNeeded = FORCE_RESET_APP_ACTION.equals(getIntent().getAction());

        final ResetService.TerminationIntent terminationIntent = shouldRestart
                ? new ResetService.TerminationIntent.Restart(account == null ? null : getLoginIntent(account))
                : ResetService.TerminationIntent.Exit.INSTANCE;

        // The forced action skips the dialog and starts the reset right away.
        if (noConfirmationNeeded) {
            reset(terminationIntent);
            return;
        }

        final String appName = ApplicationUtil.getApplicationName();
        final String title = String.format(getString(R.string.reset_application_title), appName);
        // With an account the text describes reprovisioning; otherwise it names the application
        // being reset.
        final String description = account != null
                ? AndroidUtil.getResources().getString(R.string.reset_reprovision_description)
                : AndroidUtil.getResources().getString(R.string.reset_application_description, appName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCustomTitle(Util.createDialogTitle(this, title));
        TextView messageView = ViewUtil.API.createTextView(this, R.attr.settingsTitleTextStyle);
        messageView.setText(description);
        builder.setView(messageView);
        // Not cancelable, and back is ignored in onBackPressed, so the user can only leave through
        // OK or Cancel.
        builder.setCancelable(false);

        builder.setPositiveButton(android.R.string.ok, (dialogInterface, i) -> {
            reset(terminationIntent);
            dialogInterface.dismiss();
        });

        builder.setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {
            dialogInterface.dismiss();
            finish(); // There is nothing to reset => finish immediately
        });

        AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
        TextUtil.updateTextSizeButton(dialog);
    }

    private void reset(ResetService.TerminationIntent terminationIntent) {
        final ProgressDialog dialog = new ProgressDialog(this);
        dialog.setCancelable(false);
        dialog.setMessage(getString(R.string.resetting_please_wait));
        dialog.setIndeterminate(true);
        dialog.show();

        // Clears stored locale state before the reset.
        LocaleUtil.clear();

        // Posting lets this method return with the progress dialog already shown before the reset
        // work starts. requestReset must come before terminate.
        AndroidUtil.handler.post(() -> {
            // First request reset of the Engine
            mResetService.requestReset();
            // Then terminate the process with the given termination intent
            mResetService.terminate(terminationIntent);
        });

    }

    /**
     * Opens the ContentAlias component by class name, with the account encoded as a "content" URI.
     */
    private Intent getLoginIntent(CloudAccount account) {
        return new Intent()
                .setClassName(getPackageName(), "cz.dorvezo.cloudsoftphone.ContentAlias")
                .setData(account.toUri("content"));
    }

    private CloudAccount getAccountFromIntent() {
        final Intent intent = getIntent();
        // Returns null when the account extra is missing.
        if (intent.hasExtra(DeeplinkServiceImpl.ACTION_ROUTER_CLOUD_ACCOUNT)) {
            return intent.getParcelableExtra(DeeplinkServiceImpl.ACTION_ROUTER_CLOUD_ACCOUNT);
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // do not respond to back
    }

    /**
     * Carries the getResetFlowIntent options. The no-argument form means: show the dialog, no
     * account.
     */
    public static class Contract {
        final public boolean showDialog;
        final public CloudAccount account;

        public Contract(boolean showDialog, CloudAccount account) {
            this.showDialog = showDialog;
            this.account = account;
        }

        public Contract(boolean showDialog) {
            this.showDialog = showDialog;
            this.account = null;
        }

        public Contract() {
            this.showDialog = true;
            this.account = null;
        }
    }

}
