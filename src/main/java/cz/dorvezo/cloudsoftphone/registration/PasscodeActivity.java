/*
 * Collects the verification code for account setup and turns it into a provisioning request
 * handled by the base login activity. When the initial-screen settings enable reading the PIN from
 * SMS, it starts the Google SMS Retriever and registers a broadcast receiver that copies the first
 * run of four or more digits into the code field. A timeout result offers a dialog that restarts
 * the retriever. A countdown keeps the retry button disabled and blocks the back key until it
 * ends; pressing retry closes the screen. On submit the code either goes through local
 * provisioning or triggers a download, and onDestroy releases the receiver and the timer.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.LoginActivityBase;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.commons.util.CollectionUtil;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.widget.ProgressButton;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This is the screen in the account setup flow which allows user to enter the
 * verification code
 */
 @ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
 public class PasscodeActivity extends LoginActivityBase
        implements View.OnClickListener {
    public static final String EXTRA_PHONE = "phone";

    /**
     * The string under this key is parsed as XML by getXmlExtra; the boolean under EXTRA_TEST
     * appends "*" to the cloud id.
     */
    public static final String EXTRA_RESPONSE = "response_xml";

    public static final String EXTRA_TEST = "test";
    private static final Log LOG = new Log(PasscodeActivity.class);

    /**
     * Countdown tick period in milliseconds, so the retry label is refreshed once per second.
     */
    private static final long RETRY_INTERVAL = 1000L;
    private ProgressButton mVerifyContainer;

    /**
     * Plain retry text, shown again once the countdown ends and used as the prefix of each tick's
     * label.
     */
    private CharSequence mRetryLabel;

    private EditText mPasscode;

    private Button mRetryButton;

    private RetryTimer mRetryTimer;
    /**
     * Set only when onCreate registered the receiver, so onDestroy never unregisters a receiver
     * that was never registered, which Android rejects with an IllegalArgumentException.
     */
    private boolean mReceiverRegistered;

    private AlertDialog mTryAgainDialog;
    /**
     * Handles SMS Retriever results: success fills and selects the code, timeout offers a retry,
     * and any other status is ignored.
     */
    private final BroadcastReceiver mPasscodeReceiver = new BroadcastReceiver() {
         @Override
        public void onReceive(Context context, Intent intent) {
             if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
                 Bundle extras = intent.getExtras();
                 if (extras != null && extras.containsKey(SmsRetriever.EXTRA_STATUS)) {
                     Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
                     switch (status.getStatusCode()) {
                         case CommonStatusCodes.SUCCESS:
                             String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                             // For a message such as "Your code is 482913", code is "482913"; with
                             // no digit run it is "", which clears the field and puts the cursor
                             // at 0.
                             String code = getRegistrationCode(message);
                             if (mPasscode != null) {
                                 mPasscode.setText(code);
                                 mPasscode.setSelection(code.length());
                             }
                             break;
                         case CommonStatusCodes.TIMEOUT:
                             // The check stops a second timeout from showing the dialog again
                             // while it is still open.
                             if (!mTryAgainDialog.isShowing()) {
                                 mTryAgainDialog.show();
                             }
                             break;
                     }
                 }
             }
        }
    };

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the base class already finished the activity, layout and listeners are skipped.
        if (isFinishing())
            return;

        setContentView(R.layout.login_registration_passcode);

        initControls();
        createTryAgainDialog();
        if (mInitialScreen.readPinFromSms) {
            startSMSRetriever();
            IntentFilter smsFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
            // SEND_PERMISSION limits delivery to senders holding the retriever's permission, and
            // the receiver is exported so those broadcasts can reach it.
            ContextCompat.registerReceiver(this, mPasscodeReceiver, smsFilter,
                    SmsRetriever.SEND_PERMISSION, null, ContextCompat.RECEIVER_EXPORTED);
            mReceiverRegistered = true;
        }
    }

    @Override
    public void onBackPressed() {
        // While the countdown runs the retry button stays disabled, so the back key is ignored
        // too.
        if (!mRetryButton.isEnabled())
            return;
        super.onBackPressed();
    }

    private void initControls() {
        mPasscode = findViewById(R.id.passcode);
        mVerifyContainer = findViewById(R.id.submit_container);
        mVerifyContainer.setOnClickListener(this);
        mProgressBar = findViewById(R.id.status);
        if (!TextUtils.isEmpty(mInitialScreen.passwordKeyboardType)) {
            // A null conversion leaves the input type from the layout unchanged.
            Integer variation = convertInputType(mInitialScreen.passwordKeyboardType, true);
            if (variation != null)
                mPasscode.setInputType(variation);
        }
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        mPasscode.addTextChangedListener((TextChangedListener) (s) -> {
            // Verify is enabled only while the field holds at least one character.
            mVerifyContainer.setEnabled(!s.isEmpty());
        });

        mRetryButton = findViewById(R.id.retry);
        mRetryButton.setEnabled(false);
        mRetryButton.setOnClickListener(this);
        mRetryLabel = mRetryButton.getText();
        // With time remaining the countdown starts; otherwise retry is enabled at once.
        final long timeLeft = getRetryTimeLeft();
        if (timeLeft > 0) {
            mRetryTimer = new RetryTimer(timeLeft, RETRY_INTERVAL);
            mRetryTimer.start();
        } else {
            mRetryButton.setText(mRetryLabel);
            mRetryButton.setEnabled(true);
        }

        updateSubmitButton();
    }

    public void resetCountDownTimer() {
        if (mRetryTimer != null) {
            mRetryTimer.cancel();
            // CountDownTimer.cancel does not call onFinish, so it is called here to restore the
            // label and enable retry right away.
            mRetryTimer.onFinish();
        }
    }

    private class RetryTimer extends CountDownTimer {
        public RetryTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division shows whole seconds, so 4500 ms left displays as 4.
            mRetryButton.setText(String.format(
                    getString(R.string.login_registration_retry_format),
                    mRetryLabel, millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            mRetryButton.setText(mRetryLabel);
            mRetryButton.setEnabled(true);
        }
    }

    @Override
    protected void updateSubmitButton() {
        mVerifyContainer.setProgressStatus(mDownloading);
        // During a download the button shows progress and reads Cancel; pressing it then reaches
        // cancelProvisioningDownload in onSubmitPasscode.
        final int labelId = mDownloading ? android.R.string.cancel : R.string.initial_screen_verify;
        mVerifyContainer.setSubmitText(getString(labelId));
    }

    private void onSubmitPasscode() {
        final String cloudId = getCloudId();
        final CharSequence password = mPasscode.getText();

        // Empty input is checked first, so even a cancel press with an empty field shows the
        // empty-code dialog.
        if (TextUtils.isEmpty(cloudId) || TextUtils.isEmpty(password)) {
            showDialog(DIALOG_EMPTY_CODE);
            return;
        }

        if (mDownloading) {
            cancelProvisioningDownload();
            return;
        }
        // Ends the countdown so retry and back work again while provisioning runs.
        resetCountDownTimer();
        // With a hard-coded cloud id and local provisioning present, the activationCode default in
        // prefKeys must match it; a missing or different value shows a toast and closes the
        // screen.
        if (!TextUtils.isEmpty(mHardcodedCloudId)) {
            Xml localProvisioning = getLocalProvisioning();
            if (localProvisioning != null) {
                String code = null;
                Xml[] children = localProvisioning.getChild("prefKeys").getChildren();
                if (children != null)
                    for (Xml child : children) {
                        String name = child.getAttribute("name");
                        if (name != null && name.equals("activationCode")) {
                            code = child.getAttribute("default");
                            break;
                        }
                    }
                if (code == null || !(TextUtils.isEmpty(mHardcodedCloudId) || code.equals(mHardcodedCloudId))) {
                    Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                mUseLocalProvisioning = true;
            } else {
                mUseLocalProvisioning = false;
            }
        } else {
            mUseLocalProvisioning = false;
        }
        // Refreshed from the initial-screen settings before the download starts.
        mHardcodedCloudId = mInitialScreen.hardcodedCloudId;
        downloadProvisioning();
    }

    private boolean shouldUseTestProvisioning() {
        return getIntent().getBooleanExtra(EXTRA_TEST, false);
    }

    @Override
    protected String getUsername() {
        return CollectionUtil.coalesce(RegistrationUtil.getCountryCode() + RegistrationUtil.getPhoneNumber(), "");
    }

    @Override
    protected String getPassword() {
        return mPasscode.getText().toString();
    }

    @Override
    protected String getCloudId() {
        // Special numbers use the review account domain; any other number uses the hard-coded
        // cloud id, so "acme" becomes "acme*" in test mode.
        if (isSpecialNumber(getUsername())) {
            return mInitialScreen.reviewAccountDomain;
        } else {
            String cloudId = mInitialScreen.hardcodedCloudId;
            if (shouldUseTestProvisioning()) {
                cloudId += "*";
            }
            return cloudId;
        }
    }

    @Override
    protected String getThemeCloudId() {
        // Carries the same test-mode suffix as getCloudId but never switches to the review domain.
        String cloudId = mInitialScreen.hardcodedCloudId;
        if (shouldUseTestProvisioning()) {
            cloudId += "*";
        }
        return cloudId;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.submit_container) {
            // The keyboard is hidden before submitting so it does not cover the progress shown on
            // the button.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPasscode.getWindowToken(), 0);
            onSubmitPasscode();
        } else if (v.getId() == R.id.retry) {
            // Retry simply closes this screen, returning to the previous step of the flow.
            finish();
        }
    }

    @Override
    protected Xml getXmlExtra() {
        return Xml.parse(getIntent().getStringExtra(EXTRA_RESPONSE));
    }

    @Override
    public void onThemed() {
        super.onThemed();
        // Theming can change the button text, so the stored label is read again for later ticks
        // and for the restore.
        mRetryLabel = mRetryButton.getText();
    }

    @Override
    protected void onDestroy() {
        if (mPasscodeReceiver != null && mReceiverRegistered) {
            unregisterReceiver(mPasscodeReceiver);
        }
        if (mRetryTimer != null) {
            // Stops further ticks from updating the button after the activity is gone.
            mRetryTimer.cancel();
        }

        super.onDestroy();
    }
    private String getRegistrationCode(final String message) {
        // Matches the first run of at least four consecutive digits; shorter runs such as "12" are
        // skipped.
        Pattern r = Pattern.compile("\\d{4,}");
        Matcher matcher = r.matcher(message);
        if (matcher.find()) {
            return matcher.group();
        } else {
            return "";
        }
    }
    private void startSMSRetriever() {
        // The retriever's result arrives as a broadcast to mPasscodeReceiver; only failure to
        // start it is reported here, by toast and log.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        task.addOnSuccessListener(unused -> LOG.debug("Successfully started SMS retriever"));
        task.addOnFailureListener(exception -> {
            Toast.makeText(this, R.string.passcode_retriever_fail, Toast.LENGTH_LONG).show();
            LOG.error("Failed to start SMS retriever\n %s", exception.getMessage());
        });

    }

    private void createTryAgainDialog() {
        // The positive button restarts the retriever before calling tryVerifyPhoneNumber, so a new
        // SMS can be caught; cancel just closes the dialog.
        mTryAgainDialog = new AlertDialog.Builder(AndroidUtil.getContext())
                .setTitle(R.string.passcode_try_again)
                .setPositiveButton(R.string.lbl_try, (dialog, which) -> {
                    startSMSRetriever();
                    tryVerifyPhoneNumber();
                    dialog.dismiss();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.dismiss()).create();
    }
}
