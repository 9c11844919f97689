/*
 * Shared base for launch activities. On creation it applies the initial-screen settings from
 * InitialScreenService. It also provides a certificate-error dialog builder and the routing to the
 * home screen or the welcome wizard, which subclasses call after their own checks. The loaded
 * initial screen is kept in mInitialScreen for subclasses.
 */
package cz.dorvezo.cloudsoftphone;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.cloudsoftphone.provisioning.InitialScreenService;
import cz.dorvezo.deeplink.ActivityRouterService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.util.LocaleUtil;
import cz.dorvezo.wizard.WelcomeWizardActivity;

public class InitialActivityBase extends Activity implements Certificate.VerificationFailedListener {

    private static final Log LOG = new Log(InitialActivityBase.class);

    public static final String ALIAS_CONTENT = "cz.dorvezo.cloudsoftphone.ContentAlias";

    /**
     * Null when InitialScreenService has no initial screen; onCreate then applies neither the
     * secure flag nor the locale.
     */
    protected InitialScreen mInitialScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInitialScreen = getService(InitialScreenService.class).getInitialScreen();

        if (mInitialScreen != null) {
            if (mInitialScreen.blurScreenWhenInactive) {
                // FLAG_SECURE keeps the window out of screenshots and shows it blank in the
                // recent-apps view.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            // The configured display locale is applied only while the app is unprovisioned, so the
            // login screens appear in that language.
            if (!getService(ProvisioningService.class).isProvisioned()) {
                LocaleUtil.setTag(mInitialScreen.displayLocale);
            }
        }
    }

    @Override
    public void onCertificateVerificationFailed(Certificate.CertificateExceptionListener listener, String host, String chain) {

    }

    /**
     * Returns the builder without showing it, so the caller can add more and call show(). The host
     * is formatted into the message text, and the two listeners handle abort and trust.
     */
    public static AlertDialog.Builder createCertificateErrorDialog(Activity activity,
                                                                   String host,
                                                                   String errorMessage,
                                                                   DialogInterface.OnClickListener abortClickListener,
                                                                   DialogInterface.OnClickListener trustClickListener) {
        Resources resources = AndroidUtil.getResources();
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.certificate_invalid_title)
                .setMessage(resources.getString(R.string.certificate_invalid, host))
                .setNegativeButton(R.string.certificate_invalid_abort, abortClickListener)
                .setPositiveButton(R.string.trust, trustClickListener);
    }


    protected void startNextActivity() {
        ActivityRouterService router = getService(ActivityRouterService.class);
        Intent intent;
        // A finished wizard routes to Home without a transition animation; otherwise the wizard
        // opens again. Both routes get CLEAR_TOP, so if that activity is already on the stack, the
        // activities above it are cleared.
        if (WelcomeWizardActivity.isWizardDone(this)) {
            intent = router.intentFor(ActivityRouterService.Route.Home.INSTANCE)
                    .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        } else {
            intent = router.intentFor(ActivityRouterService.Route.WelcomeWizard.INSTANCE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }
}
