/*
 * Collects a phone number and calling code for registration, then hands off to passcode
 * verification. onCreate stops early if the activity is finishing or already provisioned,
 * registers the passcode launcher and builds the form. It then jumps straight to the passcode
 * screen when a retry period is still running, and otherwise offers the phone-number hint picker,
 * falling back to reading the device line number. While the user types, a text watcher calls
 * evaluate to detect the country from the digits, and leaving the field or pressing Done reformats
 * it. Next calls tryVerifyPhoneNumber, whose answer arrives in onPhoneNumberConfirmed and opens
 * PasscodeActivity. The flags mIgnoreChange, mEditing and mFormatting keep the watcher from
 * reacting to the activity's own writes.
 */
package cz.dorvezo.cloudsoftphone.registration;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.auth.api.credentials.CredentialPickerConfig;
import com.google.android.gms.auth.api.credentials.Credentials;
import com.google.android.gms.auth.api.credentials.CredentialsClient;
import com.google.android.gms.auth.api.credentials.CredentialsOptions;
import com.google.android.gms.auth.api.credentials.HintRequest;
import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.browser.BrowserUtil;
import cz.dorvezo.cloudsoftphone.LoginActivityBase;
import cz.dorvezo.cloudsoftphone.R;
import cz.dorvezo.cloudsoftphone.whitelabel.schema.WhitelabelSchema;
import cz.dorvezo.forms.widget.FixedHintTextInputLayout;
import cz.dorvezo.forms.widget.WrapTextInput;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.telecom.TelecomUtil;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.util.WhitelabelUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class PhoneActivity extends LoginActivityBase implements View.OnClickListener {

    private static final Log LOG = new Log(PhoneActivity.class);

    /**
     * Main-frame URL that last failed in the embedded web view; the snackbar's Retry action
     * reloads it, or webRegistrationUrl when it is null.
     */
    private Uri mFailedRequestUrl;
    /**
     * Supported countries built from the initial screen; evaluate checks detected countries
     * against this list, and the country picker shows it.
     */
    private ArrayList<CountryData> mCountriesList;
    /**
     * Holds whichever country displayCountryInfo showed last, not only the first default; evaluate
     * shows it again when the typed digits resolve to no country.
     */
    private CountryData mDefaultCountryData;
    private CountryPicker mCountryPicker;
    /**
     * True while formatPhoneNumber rewrites the field, so a nested call returns at once and the
     * watcher does not read the inserted separators as user input.
     */
    private boolean mEditing = false;
    /**
     * Automatic country detection stays on until the user inserts or removes a non-digit, and
     * comes back on only once the field is empty.
     */
    private boolean mFormatting = true;
    protected String mText;

    private Button mBtnNext;
    private EditText mPhoneNumber;
    private WrapTextInput mCountryCode;
    private TextView mCountryTitle;
    private ImageView mFlag;
    /**
     * One-shot flag set just before evaluate's own setText; the watcher skips that change and
     * afterTextChanged clears the flag, so it covers exactly one edit.
     */
    private boolean mIgnoreChange;
    private View mMainLayout;
    private Snackbar mSnackbar;
    private ActivityResultLauncher<Intent> mRequestPasscodeLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The base onCreate may already have finished the activity; inflating the layout would
        // then be wasted work.
        if (isFinishing()) {
            return;
        }

        if (getService(ProvisioningService.class).isProvisioned()) {
            finish();
            return;
        }

        // Registered here because AndroidX requires registerForActivityResult before the activity
        // is started. An OK result from the passcode screen closes this one; any other result
        // leaves the form open for correction.
        this.mRequestPasscodeLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                finish();
            }
        });

        setContentView(R.layout.login_registration_phone);
        initControls();
        // Must run after the launcher is registered, because moveToPasscodeVerification launches
        // through it.
        this.checkRegistrationState();
        this.showPhoneHintPicker();
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.getService(ResetService.class).requestReset();
    }

    private void checkRegistrationState() {
        // A positive retry time means the form is skipped. The passcode screen reopens with the
        // response, number and code that RegistrationUtil stored during the earlier attempt, in
        // tryVerifyPhoneNumber and onPhoneNumberConfirmed.
        if (this.getRetryTimeLeft() > 0) {
            this.moveToPasscodeVerification(
                    RegistrationUtil.getResponse(),
                    RegistrationUtil.getPhoneNumber(),
                    RegistrationUtil.getCountryCode());
        }
    }

    private void initControls() {

        this.mCountryCode = this.findViewById(R.id.country_code);
        this.mPhoneNumber = this.findViewById(R.id.phone);
        this.mCountryTitle = this.findViewById(R.id.country_title);
        this.mFlag = this.findViewById(R.id.flag);
        // mProgressBar belongs to the base class; displayProgressbar and hideProgressbar act on
        // it.
        this.mProgressBar = this.findViewById(R.id.status);

        FixedHintTextInputLayout countryCodeLayout = this.findViewById(R.id.country_code_layout);
        LinearLayout countryLayout = this.findViewById(R.id.country_layout);
        this.mMainLayout = findViewById(R.id.main_layout);

        this.mPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (mIgnoreChange) {
                    return;
                }

                // Next is enabled as soon as the trimmed text is non-empty, whether or not
                // formatting is still active.
                mBtnNext.setEnabled(!s.toString().trim().isEmpty());

                // Inserted text that holds a non-digit, such as a typed dash or letter, turns
                // formatting off. mEditing exempts the spaces written by formatPhoneNumber.
                if (!mEditing && mFormatting && count > 0 && hasNonDigit(s, start, count)) {
                    mFormatting = false;
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (mIgnoreChange) {
                    return;
                }

                // Also turns formatting off when the text being removed or replaced holds a
                // non-digit, for example when the user deletes a separator.
                if (!mEditing && mFormatting && count > 0 && hasNonDigit(s, start, count)) {
                    mFormatting = false;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mIgnoreChange) {
                    mIgnoreChange = false;
                    return;
                }

                // Once off, formatting stays off until the field becomes empty. Even then, that
                // clearing change does not run evaluate; only the next change does.
                if (!mFormatting) {
                    mFormatting = s.length() == 0;
                    return;
                }

                evaluate();
            }
        });

        this.mPhoneNumber.setOnEditorActionListener((v, actionId, event) -> {

            // Hardware Enter or the IME Done action reformats the field. Returning false leaves
            // the event unconsumed, so the default action still runs.
            if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                    || actionId == EditorInfo.IME_ACTION_DONE) {
                formatPhoneNumber(mPhoneNumber.getText().toString());
            }

            return false;
        });

        // Losing focus also reformats, so the number is formatted even when the user taps
        // elsewhere instead of pressing Done.
        this.mPhoneNumber.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                formatPhoneNumber(mPhoneNumber.getText().toString());
            }
        });

        this.mCountryCode.setWrap(true, false);
        this.mCountryCode.setOnClickListener(v -> openCountryPicker());

        countryCodeLayout.setOnClickListener(v -> openCountryPicker());

        countryLayout.setOnClickListener(view -> openCountryPicker());

        this.mBtnNext = this.findViewById(R.id.next);
        this.mBtnNext.setOnClickListener(this);

        // Starts disabled; the watcher and formatPhoneNumber enable it once there is text.
        this.mBtnNext.setEnabled(false);
        // Must come before readInitialScreen, which moves focus to the number only when the code
        // field is already filled.
        this.setCountryInfo();
        this.readInitialScreen();

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * Resolves the code plus the typed digits as one address. For example, with code "+4" and
     * number "20601234567", if the resolver reports code "420", then codeDiff is "20" and those
     * two digits move from the number field into the code, leaving "601234567".
     */
    private void evaluate() {
        ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(this.mCountryCode.getText().toString() + mPhoneNumber.getText().toString());
        // An empty address leaves title, code and flag unchanged.
        if (resolvedPeerAddress.isEmpty())
            return;

        // No country found: the last displayed country is shown again, which also replaces an
        // earlier unsupported-country message in the title.
        if (TextUtils.isEmpty(resolvedPeerAddress.getCountryIso2())) {
            this.displayCountryInfo(this.mDefaultCountryData);
            return;
        }

        if (CountryInfoUtil.isCountryAvailable(mCountriesList, resolvedPeerAddress.getCountryIso2())) {
            String oldCallCode = this.mCountryCode.getText().toString();
            // A '+' is added when missing, so the new code's length lines up with the code field
            // text when codeDiff is cut out.
            String newCallCode = resolvedPeerAddress.getCountryCode().startsWith("+") ? resolvedPeerAddress.getCountryCode() : "+" + resolvedPeerAddress.getCountryCode();
            String codeDiff = newCallCode.substring(oldCallCode.length());

            if (!TextUtils.isEmpty(codeDiff)) {
                // don't process this event to evaluate the phone number again
                this.mIgnoreChange = true;
                this.mPhoneNumber.setText(this.mPhoneNumber.getText().toString().substring(codeDiff.length()));
            }

            this.displayCountryInfo(new CountryData(
                        resolvedPeerAddress.getCountryTitle(),
                        newCallCode,
                        resolvedPeerAddress.getCountryIso2(),
                        resolvedPeerAddress.getCountryOlympicCode()));
        } else {
            // The unsupported-country text goes both to the title and to mError, which
            // onPrepareDialog puts into the error dialogs. The code and number fields stay as
            // typed.
            this.mError = String.format(getString(R.string.login_registration_country_unsupported), resolvedPeerAddress.getCountryTitle());
            this.mCountryTitle.setText(this.mError);
        }
    }


    /**
     * Null is ignored. Otherwise title, code and flag are updated together, and the country is
     * remembered as the fallback for evaluate.
     */
    private void displayCountryInfo(CountryData countryData) {
        if (countryData == null) {
            return;
        }

        this.mCountryTitle.setText(countryData.getName());
        this.mCountryCode.setText(countryData.getCallCode());
        // getFlagDrawable returns null for a missing code, which clears the flag image.
        this.mFlag.setImageDrawable(getFlagDrawable(countryData.getOlympicCode()));
        this.mDefaultCountryData = countryData;
    }

    private void readInitialScreen() {
        // The number field takes focus only when a calling code is already shown.
        if (!TextUtils.isEmpty(this.mCountryCode.getText().toString())) {
            this.mPhoneNumber.requestFocus();
        }

        this.setLinkNodes(this.mInitialScreen.cloudLinksTree);
        // The privacy-policy link comes from the whitelabel resources, with a built-in default
        // when none is configured.
        this.setPrivacyPolicy(
                WhitelabelUtil.getResValue(
                        AndroidUtil.getContext(),
                        WhitelabelSchema.privacyPolicyLink,
                        "https://vendor.example/privacy-policy/"),
                this.mInitialScreen.privacyPolicyTextColor);

        // The web view is added only when a first-screen URL is configured and WebView is usable.
        // Height 0 with weight 1 makes it fill the remaining height of link_container.
        if (!TextUtils.isEmpty(this.mInitialScreen.firstScreenUrl) && Util.isWebViewAvailable(this)) {
            WebView webView = new WebView(this);
            LinearLayout linkContainer = this.findViewById(R.id.link_container);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            params.weight = 1;
            params.topMargin = getResources().getDimensionPixelSize(R.dimen.login_margin_vertical);

            linkContainer.addView(webView, params);

            webView.setVerticalScrollBarEnabled(true);

            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Each page navigation hides the soft keyboard, so the page is not covered.
                    hideKeyBoard(view);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // A failed image or script keeps the page as it is; only the page's own failure is shown.
                    if (!request.isForMainFrame()) {
                        // Errors from subresources such as images or scripts do not reach the code
                        // below.
                        return;
                    }

                    // The failing URL is stored before the snackbar is built, because its Retry
                    // action reads this field when tapped.
                    PhoneActivity.this.mFailedRequestUrl = request.getUrl();

                    Snackbar snackbar = Snackbar.make(PhoneActivity.this.mMainLayout, R.string.login_registration_web_error, Snackbar.LENGTH_INDEFINITE);
                    snackbar.setAction(R.string.login_registration_web_retry, v -> {
                        if (PhoneActivity.this.mFailedRequestUrl != null) {
                            webView.loadUrl(PhoneActivity.this.mFailedRequestUrl.toString());
                        } else {
                            webView.loadUrl(PhoneActivity.this.mInitialScreen.webRegistrationUrl);
                        }
                    });
                    ViewUtil.applyFontToSnackbar(snackbar);
                    snackbar.show();

                    // Always replace the error page with the local one.
                    BrowserUtil.getLocalHTML(
                            WebRegistrationActivity.PATH_ERROR_LOCAL,
                            WebRegistrationActivity.LOCAL_ERROR_FILENAME,
                            WebRegistrationActivity.ERROR_LOCAL_FORMATS
                        ).map(html -> {
                            // The custom-message placeholder in the local page is replaced with
                            // the localized error text. The HTML is loaded as base64 so that '#'
                            // and '%' in it need no escaping for loadData. If no local page is
                            // found, nothing is loaded.
                            return BrowserUtil.replaceCustomErrorMessageInHTML(
                                html,
                                WebRegistrationActivity.ERROR_CUSTOM_MESSAGE,
                                () -> PhoneActivity.this.getString(R.string.login_registration_error_message)
                            );
                        }
                        ).ifPresent(html ->
                            webView.loadData(Base64.encodeToString(html.getBytes(), Base64.NO_PADDING), "text/html", "base64")
                        );
                }
            });
            // With multiple windows enabled, pages that open a new window go to the chrome
            // client's onCreateWindow instead of loading in this view.
            webView.getSettings().setSupportMultipleWindows(true);
            webView.setWebChromeClient(getWebChromeClientForWebView());
            webView.loadUrl(this.mInitialScreen.firstScreenUrl);
        }
    }

    /**
     * A null view is ignored; otherwise the keyboard attached to that view's window is hidden.
     */
    public void hideKeyBoard(View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void setCountryInfo() {
        // The supported-country list is always built. The default country is shown only when one
        // exists; otherwise the fields keep their layout values.
        this.mCountriesList = CountryInfoUtil.fetchCountryData(this.mInitialScreen.supportedCountries);

        CountryData defaultCountryData = CountryInfoUtil.getDefaultCountryInfo(this.mInitialScreen);

        if (defaultCountryData != null) {
            displayCountryInfo(defaultCountryData);
        }
    }

    @Override
    protected boolean tryVerifyPhoneNumber() {
        // The progress bar is shown first. It is hidden here only when the base call fails to
        // start; otherwise onPhoneNumberConfirmed hides it.
        this.displayProgressbar();

        // The number and code are stored before the request, so a later checkRegistrationState can
        // reopen the passcode screen with them.
        RegistrationUtil.setPhoneNumber(this.mPhoneNumber.getText().toString());
        RegistrationUtil.setCountryCode(this.mCountryCode.getText().toString());

        boolean result = super.tryVerifyPhoneNumber();

        if (!result) {
            this.hideProgressbar();
        }

        return result;
    }

    /**
     * Strips a trailing asterisk from the number and passes it on as a flag. For example,
     * "601234567*" becomes "601234567" with EXTRA_TEST true, and the stored number has no
     * asterisk. Launching through mRequestPasscodeLauncher means an OK result finishes this
     * activity.
     */
    public void moveToPasscodeVerification(String xml, String phoneNumber, String countryCode) {
        Bundle extras = new Bundle();

        // a trailing '*' marks a test number
        boolean testNumber = phoneNumber.endsWith("*");

        if (testNumber) {
            phoneNumber = phoneNumber.substring(0, phoneNumber.length() - 1);
        }

        RegistrationUtil.setPhoneNumber(phoneNumber);
        RegistrationUtil.setCountryCode(countryCode);

        extras.putString(PasscodeActivity.EXTRA_PHONE, phoneNumber);
        extras.putBoolean(PasscodeActivity.EXTRA_TEST, testNumber);
        extras.putString(PasscodeActivity.EXTRA_RESPONSE, xml);

        Intent intent = new Intent(this, PasscodeActivity.class).putExtras(extras);

        this.mRequestPasscodeLauncher.launch(intent);
    }

    @Override
    public void finish() {
        // Closes any activity this one started with request code 2000 before this one finishes.
        this.finishActivity(2000);
        super.finish();
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        // The error dialogs' message is refreshed from mError each time they are shown; the
        // base's other dialogs keep their own message.
        if ((id == DIALOG_ERROR_PROVISIONING || id == DIALOG_ERROR_COUNTRY) && dialog instanceof AlertDialog) {
            ((AlertDialog) dialog).setMessage(this.mError);
        }
    }

    @Override
    public void onClick(View v) {
        // Only the Next button is handled; other views passing this listener are ignored.
        if (v.getId() != R.id.next) {
            return;
        }

        // The keyboard is hidden before verification only when the initial screen sets
        // readPinFromSms.
        if (this.mInitialScreen.readPinFromSms) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mPhoneNumber.getWindowToken(), 0);
        }

        this.tryVerifyPhoneNumber();
    }

    /**
     * Formats the number by resolving the code alone and the code plus number, then dropping the
     * code's readable prefix from the full result. If the resolver gives "+1" and "+1
     * 202-555-0123", the field becomes "202-555-0123".
     */
    private void formatPhoneNumber(String s) {

        if (this.mEditing) {
            return;
        }

        try {
            this.mEditing = true;

            String input = this.mCountryCode.getText().toString();
            ResolvedPeerAddress countryOnlyAddress = new ResolvedPeerAddress(input);

            input += s;
            ResolvedPeerAddress resolvedPeerAddress = new ResolvedPeerAddress(input);
            // trimmed: the separator between code and number must not lead the number field
            String formatted = resolvedPeerAddress.getHumanReadable().substring(countryOnlyAddress.getHumanReadable().length()).trim();

            // The cursor is kept in place by counting the separators inserted before it, using the
            // text that was before the cursor.
            int start = this.mPhoneNumber.getSelectionStart();
            int offset = getFormattingOffset(s.substring(0, start), formatted);
            this.mPhoneNumber.setText(formatted);

            if (offset != -1) {
                this.mPhoneNumber.setSelection(start + offset);
            } else {
                // An offset of -1 means the characters before the cursor could not all be matched,
                // so the cursor moves to the end.
                this.mPhoneNumber.setSelection(this.mPhoneNumber.getText().length());
            }
        } finally {
            // The finally block clears mEditing even if resolving throws, so later formatting is
            // not blocked for good.
            this.mEditing = false;
        }

        // The button state follows the unformatted input passed in, not the formatted text.
        this.mBtnNext.setEnabled(!TextUtils.isEmpty(s));
    }

    /**
     * A new picker is created on each open. Picking a country displays it and clears mError, which
     * evaluate may have set for an unsupported country.
     */
    private void openCountryPicker() {
        this.mCountryPicker = CountryPicker.create(mCountriesList);
        mCountryPicker.show(getSupportFragmentManager(), "CountryPicker");
        this.mCountryPicker.setListener(country -> {
            displayCountryInfo(country);
            this.mError = "";
            this.mCountryPicker.dismiss();
        });
    }

    /**
     * Checks only the range from start up to start + count, which is the inserted or removed text
     * reported by the watcher.
     */
    private boolean hasNonDigit(CharSequence s, int start, int count) {
        for (int i = start; i < start + count; i++) {
            if (!Character.isDigit(s.charAt(i))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Walks the formatted text while matching the original characters in order, and counts each
     * unmatched formatted character as an insertion. For example, "2025" against "202-555-0123"
     * matches "202", counts "-", then matches "5", so the offset is 1 and a cursor at 4 moves to
     * 5.
     */
    private int getFormattingOffset(String original, String formatted) {

        int ptr2 = 0;

        int offset = 0;

        for (int ptr1 = 0; ptr1 < formatted.length() && ptr2 < original.length(); ptr1++) {

            if (original.charAt(ptr2) == formatted.charAt(ptr1)) {
                ptr2++;
                continue;
            }

            offset++;
        }

        // The original was not fully consumed, so no reliable offset exists.
        if (ptr2 != original.length()) {
            return -1;
        } else {
            return offset;
        }
    }

    @Override
    public void onPhoneNumberConfirmed(String error, Xml xml) {
        super.onPhoneNumberConfirmed(error, xml);
        if (error == null) {
            RegistrationUtil.setResponse(xml.toString());
            this.moveToPasscodeVerification(xml.toString(),
                    this.mPhoneNumber.getText().toString(),
                    this.mCountryCode.getText().toString());
        }
        this.hideProgressbar();
    }

    /**
     * Asks the Credentials API hint picker for a phone number. A chosen ID fills the field.
     * Cancelling, or a result with no ID, falls back to reading the line number under permission.
     * A failure to launch is only logged, with no fallback.
     */
    private void showPhoneHintPicker() {
        HintRequest hintRequest = new HintRequest.Builder()
                .setHintPickerConfig(new CredentialPickerConfig.Builder()
                        .setShowCancelButton(true)
                        .build())
                .setPhoneNumberIdentifierSupported(true)
                .build();

        CredentialsOptions.Builder optionsBuilder = new CredentialsOptions.Builder();
        optionsBuilder.forceEnableSaveDialog();
        CredentialsOptions options = optionsBuilder.build();
        CredentialsClient credentialsClient = Credentials.getClient(this, options);
        PendingIntent intent = credentialsClient.getHintPickerIntent(hintRequest);

        // Registered during onCreate, as registerForActivityResult requires, next to the passcode
        // launcher.
        ActivityResultLauncher<IntentSenderRequest> hintPickerLauncher = registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
            if (result != null) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    Credential credential = data.getParcelableExtra(Credential.EXTRA_KEY);
                    if (credential == null || TextUtils.isEmpty(credential.getId())) {
                        this.checkPermissionAndGetPhoneNumber();
                    } else {
                        this.fillNumber(credential.getId());
                    }
                } else {
                    this.checkPermissionAndGetPhoneNumber();
                }
            }
        });

        try {
            IntentSenderRequest senderRequest = new IntentSenderRequest.Builder(intent.getIntentSender()).build();
            hintPickerLauncher.launch(senderRequest);
        } catch (Throwable e) {
            LOG.error("Error while launching phone hint picker : %s", e.getMessage());
        }
    }

    private String getPermissionForReadingPhoneNumber() {

        // Up to Android Q, READ_PHONE_STATE is enough. Later versions need READ_PHONE_NUMBERS
        // declared in the manifest, or a RuntimeException is thrown and propagates to the caller.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return Manifest.permission.READ_PHONE_STATE;
        }

        try {
            PackageInfo info = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), PackageManager.GET_PERMISSIONS);
            List<String> permissions = Arrays.asList(info.requestedPermissions);
            if (permissions.contains(Manifest.permission.READ_PHONE_NUMBERS)) {
                return Manifest.permission.READ_PHONE_NUMBERS;
            } else {
                throw new RuntimeException("Missing " + Manifest.permission.READ_PHONE_NUMBERS + " permission in manifest");
            }

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("This should have never happened.", e);
        }
    }

    private void checkPermissionAndGetPhoneNumber() {
        if (AndroidUtil.checkPermission(this.getPermissionForReadingPhoneNumber())) {
            this.getPhoneNumber();
        } else {
            // While the system permission request runs, a snackbar explains the prefill. The
            // request's callback dismisses it.
            String content = this.getString(R.string.auto_prefill_number, ApplicationUtil.getApplicationName());

            this.mSnackbar = Snackbar.make(getContentView(), content, Snackbar.LENGTH_INDEFINITE);
            ViewUtil.applyFontToSnackbar(this.mSnackbar);
            this.mSnackbar.show();
            this.askPermissionAndGetPhoneNumber();
        }
    }

    private void askPermissionAndGetPhoneNumber() {
        // The callback runs whether or not access was granted, so the permission is checked again
        // before reading.
        Permissions.PHONE.request(result -> {
            if (this.mSnackbar != null) {
                this.mSnackbar.dismiss();
            }

            if (AndroidUtil.checkPermission(this.getPermissionForReadingPhoneNumber())) {
                this.getPhoneNumber();
            }
        });
    }

    private void getPhoneNumber() {
        // Returns early without permission. fillNumber ignores an empty or null line number.
        if (!AndroidUtil.checkPermission(this.getPermissionForReadingPhoneNumber())) {
            return;
        }

        TelecomUtil.getTelephonyService().ifAvailable(tm -> {
            this.fillNumber(tm.getLine1Number());
        });
    }

    /**
     * Reduces a full number to its national part for the number field. With code "+420":
     * "+420601234567" loses '+' and then "420"; "00420601234567" loses "00" and then "420";
     * "0601234567" loses only its single leading '0'. The result is "601234567" in each case. An
     * empty code strips nothing further.
     */
    private void fillNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return;
        }

        String callCode = this.mCountryCode.getText().toString();

        if (callCode.startsWith("+")) {
            callCode = callCode.substring(1);
        }

        if (number.startsWith("+") || (number.startsWith("0") && !number.startsWith("00"))) {
            number = number.substring(1);
        }

        if (number.startsWith("00")) {
            number = number.substring(2);
        }

        if (number.startsWith(callCode)) {
            number = number.substring(number.indexOf(callCode) + callCode.length());
        }

        this.mPhoneNumber.setText(number);
        // Setting the text triggers the watcher, so evaluate may then adjust the country. The
        // cursor goes to the end.
        this.mPhoneNumber.setSelection(this.mPhoneNumber.length());
    }

    public static Drawable getFlagDrawable(String countryOlympicCode) {
        if (TextUtils.isEmpty(countryOlympicCode)) {
            return null;
        }

        return Theme.getDrawable("@flag_" + countryOlympicCode.toLowerCase(Locale.ROOT));
    }
}
