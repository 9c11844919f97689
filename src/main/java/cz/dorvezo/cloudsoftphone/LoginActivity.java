/*
 * Runs the sign-in screen that turns a cloud id, a username and a password into a provisioning
 * download, with its layout shaped by the InitialScreen configuration. The getters override the
 * base class and parse the single cloud id field, whose text can carry a username before the last
 * '@' and a portal specifier after the last ';'. QR scans, NFC tags, router broadcasts and alias
 * links all reach handleCloudAccount, which fills both fields and calls onSubmit. onCreate must
 * keep its order: it may finish early for a deep link or a registration wizard, and
 * readInitialScreen runs only when checkPhoneRegistrationWizard allows it. NFC accounts wait in a
 * field until the next onResume, so each tag is submitted once.
 */
package cz.dorvezo.cloudsoftphone;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.nfc.NfcTagParser;
import cz.dorvezo.cloudsoftphone.registration.PhoneActivity;
import cz.dorvezo.cloudsoftphone.registration.WebRegistrationActivity;
import cz.dorvezo.cloudsoftphone.whitelabel.schema.WhitelabelSchema;
import cz.dorvezo.deeplink.DeeplinkService;
import cz.dorvezo.deeplink.entity.CloudAccount;
import cz.dorvezo.deeplink.entity.SupportedScheme;
import cz.dorvezo.libsoftphone.internal.util.TextChangedListener;
import cz.dorvezo.libsoftphone.permission.AggregatePermissionResult;
import cz.dorvezo.libsoftphone.permission.OnPermissionResult;
import cz.dorvezo.libsoftphone.permission.Permission;
import cz.dorvezo.libsoftphone.tracking.TrackingService;
import cz.dorvezo.qrcode.QRBitmapExtractor;
import cz.dorvezo.qrcode.QRCodeActivity;
import cz.dorvezo.qrcode.QRCodeUtils;
import cz.dorvezo.qrcode.QRScanningProcessor;
import cz.dorvezo.softphone.app.DeeplinkServiceImpl;
import cz.dorvezo.softphone.tracking.SoftphoneTrackingContract;
import cz.dorvezo.startup.ActivityNeedsStartupState;
import cz.dorvezo.startup.StartupLifecycle;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.Permissions;
import cz.dorvezo.util.TextUtil;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Units;
import cz.dorvezo.util.ViewUtil;
import cz.dorvezo.util.WhitelabelUtil;
import cz.dorvezo.widget.ProgressButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

@ActivityNeedsStartupState(StartupLifecycle.State.SDKReady)
public class LoginActivity extends LoginActivityBase implements OnPermissionResult {

    /**
     * Intent extra whose string, when present, fills the disabled cloud id field and starts a
     * special flow. In that flow getCloudId returns the fixed special id, and getUsername takes
     * the whole input when it has no '@'.
     */
    public static final String EXTRA_SPECIAL_FLOW_CONTENT = "special_flow_content";

    private static final Log LOG = new Log(LoginActivity.class);

    protected TextView mCloudIdField;
    protected TextView mPasswordField;
    protected View mScan;
    protected ViewGroup mScanLayout;
    protected boolean mAllowEmptyProvisioning;
    private ProgressButton mSubmitContainer;
    /**
     * The camera permission that the scan button requests; the answer comes back through
     * onPermission.
     */
    private final Permission mPermission = Permission.fromStrings(Manifest.permission.CAMERA);
    /**
     * Assumed true until onCreate asks the package manager. That check runs before
     * readInitialScreen uses the value to choose between the scanner and the form.
     */
    protected boolean mCameraAvailable = true;
    /**
     * Set by checkPhoneRegistrationWizard. It stays false when the configuration is missing or the
     * screen was handed to a registration activity, so readInitialScreen is skipped.
     */
    private boolean mReadInitialScreen = false;
    /**
     * null outside a special flow; read once from the launch intent in onCreate.
     */
    private String mSpecialFlowContent = null;
    /** The accounts of an arrived NFC tag, which the next resume submits once; empty once read. */
    private List<CloudAccount> mNfcAccounts = new ArrayList<>();

    /**
     * Looked up in onCreate; it handles deep links and supplies the provisioning schemes that
     * processQrCodes accepts.
     */
    private DeeplinkService mDeeplinkService;
    private ActivityResultLauncher<Void> mQrScanLauncher;

    /**
     * Trimmed raw text of the cloud id field, which most of the parsing getters below start from.
     */
    protected String getCloudIdFieldUserInput() {
        return mCloudIdField.getText().toString().trim();
    }

    /**
     * the cloud id entered by user, extracted from cloud id field
     */
    protected String getUserEnteredCloudId() {
        String input = getCloudIdFieldUserInput();
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        // Takes the text between the last '@' and the last ';' and percent-decodes it.
        // "alice@acme;web" gives "acme", "acme" alone gives "acme", and "a;b@c" gives "c" because
        // a ';' before the '@' is ignored.
        int at = input.lastIndexOf('@');
        int semi = input.lastIndexOf(';');

        // With no '@' the cloud id starts at index 0; otherwise it starts just past the '@'.
        if (at == -1) {
            at = 0;
        }
        else {
            at++;
        }

        String cloudId;

        // A ';' that is missing, or that lies inside the username part, does not end the cloud id.
        if (semi == -1 || semi < at) {
            cloudId = input.substring(at);
        }
        else {
            cloudId = input.substring(at, semi);
        }
        return Uri.decode(cloudId);
    }

    @Override
    protected String getUsername() {
        // A username fixed by the configuration wins over anything typed.
        if (!TextUtils.isEmpty(mInitialScreen.hardcodedUsername)) {
            return mInitialScreen.hardcodedUsername;
        }
        String input = getCloudIdFieldUserInput();
        if (TextUtils.isEmpty(input)) {
            return "";
        }
        final String[] usernameAndCloudId = splitFromBack(input, '@');
        // Element 0 is read as the username and element 1 as the host. Any length other than one
        // or two yields an empty username.
        switch (usernameAndCloudId.length) {
            case 1:
                // Without an '@', the input counts as a username only when the configuration fixes
                // the cloud id or a special flow supplies it. Otherwise the whole input is read as
                // a bare cloud id and the username is empty.
                if (!TextUtils.isEmpty(mHardcodedCloudId)) {
                    return Uri.decode(usernameAndCloudId[0]);
                }
                // in a special flow, the whole input is used as the username
                if (mSpecialFlowContent != null) {
                    return Uri.decode(usernameAndCloudId[0]);
                }
                return "";
            case 2:
                // With a fixed cloud id, the part after '@' is compared to it, ignoring case and a
                // trailing '*', so "bob@ACME*" against a fixed "acme" gives "bob". A host that
                // matches neither the fixed id nor a special input keeps the whole decoded input,
                // '@' included, as the username.
                if (!TextUtils.isEmpty(mHardcodedCloudId)) {
                    String host = Uri.decode(usernameAndCloudId[1]);
                    if (host.endsWith("*")) {
                        host = host.substring(0, host.length() - 1);
                    }
                    if (host.equalsIgnoreCase(mHardcodedCloudId) || isSpecialInput(host)) {
                        return Uri.decode(usernameAndCloudId[0]);
                    }
                    return Uri.decode(input);
                }
                return Uri.decode(usernameAndCloudId[0]);
        }
        return "";
    }

    @Override
    protected String getPassword() {
        // A password fixed by the configuration replaces the field's text. Unlike the cloud id,
        // the typed password is not trimmed.
        if (!TextUtils.isEmpty(mInitialScreen.hardcodedPassword)) {
            return mInitialScreen.hardcodedPassword;
        }
        return mPasswordField.getText().toString();
    }

    @Override
    protected int getWebPortalType() {
        final String input = mCloudIdField.getText().toString().trim();
        String specifiedPortal = "";
        if (!TextUtils.isEmpty(input)) {
            // The last element after splitting on ';' names the portal. It is lowercased with the
            // root locale, so the match does not depend on the device language: "alice@acme;Web"
            // looks up "web".
            final String[] usernameAndLoginSpecifiers = splitFromBack(input, ';');
            if (usernameAndLoginSpecifiers.length > 0) {
                specifiedPortal = usernameAndLoginSpecifiers[usernameAndLoginSpecifiers.length - 1];
            }
        }
        int portalType = InitialScreen.getWebPortalTypeFromString(specifiedPortal.toLowerCase(Locale.ROOT));
        // Zero or negative means the text named no known portal, so the base class's type applies.
        if (portalType <= 0) {
            portalType = super.getWebPortalType();
        }
        return portalType;
    }

    @Override
    protected String getCloudId() {
        final String cloudId = getUserEnteredCloudId();

        // The special cases are checked first, so a special flow or a special input overrides even
        // a cloud id fixed by configuration.
        if (mSpecialFlowContent != null) {
            // special flows (like Google login)
            // use abstract "special" cloudId
            return "GOOGLE";
        }
        if (isSpecialInput(cloudId)) {
            // special flows (like Google login)
            // use abstract "special" cloudId
            return "GOOGLE";
        }
        if (TextUtils.isEmpty(mHardcodedCloudId)) {
            return cloudId;
        }
        // A trailing '*' typed by the user carries over to the fixed id: typed "acme*" with a
        // fixed "corp" gives "corp*".
        String hardcodedCloudId = mHardcodedCloudId;
        if (cloudId.endsWith("*")) {
            hardcodedCloudId = hardcodedCloudId + "*";
        }
        return hardcodedCloudId;
    }

    @Override
    protected String getThemeCloudId() {
        String cloudId = getUserEnteredCloudId();
        if (TextUtils.isEmpty(mHardcodedCloudId)) {
            // Special inputs and special numbers are themed with the first supported cloud id from
            // the configuration. When that list is empty they use the fixed special id instead.
            if (isSpecialInput(cloudId) || isSpecialNumber(cloudId)) {
                if (mInitialScreen.supportedCloudIds.length != 0) {
                    cloudId = mInitialScreen.supportedCloudIds[0];
                } else {
                    cloudId = "GOOGLE";
                }
            }
            return cloudId;
        }
        String hardcodedCloudId = mHardcodedCloudId;
        if (cloudId.endsWith("*")) {
            hardcodedCloudId = hardcodedCloudId + "*";
        }
        return hardcodedCloudId;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The base onCreate may already have finished the activity; no views are set up in that
        // case.
        if (isFinishing()) {
            return;
        }

        mSpecialFlowContent = getIntent().getStringExtra(EXTRA_SPECIAL_FLOW_CONTENT);

        mDeeplinkService = getService(DeeplinkService.class);
        // A provisioning link from outside (a browser's, through LoginAlias) goes on to the web
        // registration when the app registers on the web; the form below takes it otherwise.
        if (getIntent().getData() != null && !isProvisioningFromOutside() && mInitialScreen != null
                && !TextUtils.isEmpty(mInitialScreen.webRegistrationUrl)
                && mDeeplinkService.tryHandleDeeplink(this, getIntent())) {
            // The deep link service took the intent, so this screen closes before its layout is
            // inflated.
            finish();
            return;
        }

        setContentView(R.layout.login);

        // Must be known before readInitialScreen decides whether the QR option falls back to the
        // form.
        mCameraAvailable = isCameraAvailable();

        mCloudIdField = findViewById(R.id.cloud_id);
        mPasswordField = findViewById(R.id.password);
        mProgressBar = findViewById(R.id.status);
        mSubmitContainer = findViewById(R.id.submit_container);
        mSubmitContainer.setOnClickListener(view -> {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(mCloudIdField.getWindowToken(), 0);
            onSubmit();
        });

        mScan = findViewById(R.id.scan_image);
        mScanLayout = findViewById(R.id.scan_layout);
        // Tapping scan only asks for the camera; onPermission launches the scanner once access is
        // granted.
        mScan.setOnClickListener(view -> mPermission.request(LoginActivity.this));

        // Disabled until the field has text. The listener also enables it while a download runs,
        // so the button can cancel it, or when empty provisioning is allowed.
        mSubmitContainer.setEnabled(false);
        mCloudIdField.addTextChangedListener((TextChangedListener) editable -> mSubmitContainer.setEnabled(mDownloading || !editable.isEmpty() || mAllowEmptyProvisioning));

        // Provisioning links from outside stay on this screen rather than going to the
        // registration wizard, which would start another activity and finish this one.
        if (!isProvisioningFromOutside()) {
            checkPhoneRegistrationWizard();
        }

        // Stays false when the wizard finished the activity or the configuration is missing.
        if (mReadInitialScreen) {
            readInitialScreen(mInitialScreen);
        }

        // Registered in onCreate, as the activity result API requires before the activity starts.
        // A null result is ignored.
        mQrScanLauncher = registerForActivityResult(new QRCodeActivity.Contract(), result -> {
            if (result != null) {
                processQrCodes(result);
            }

        });
        if (!isFinishing()) handleIntent(getIntent()); // a fresh launch carries its account too
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A tag, account or link that arrives while the screen exists goes through the same
        // dispatch as the launch intent.
        handleIntent(intent);
    }

    /**
     * True only for an intent whose URI has a scheme and whose target is the alias component named
     * by ALIAS_CONTENT.
     */
    private boolean isProvisioningFromOutside() {
        Intent intent = getIntent();
        Uri data = intent.getData();
        if (data == null) {
            return false;
        }
        final String scheme = data.getScheme();
        if (scheme == null) {
            return false;
        }
        return ALIAS_CONTENT.equals(intent.getComponent().getClassName());
    }

    private void checkPhoneRegistrationWizard() {
        if (mInitialScreen == null) {
            return;
        }

        // A special flow always shows this screen, whatever registration the configuration sets.
        if (mSpecialFlowContent != null) {
            mReadInitialScreen = true;
            return;
        }

        // A web registration URL takes precedence over a phone number confirmer, and either one
        // replaces this screen.
        if (mInitialScreen.phoneNumberConfirmer != null || !TextUtils.isEmpty(mInitialScreen.webRegistrationUrl)) {
            mReadInitialScreen = false;
            if(!TextUtils.isEmpty(mInitialScreen.webRegistrationUrl)) {
                startActivity(new Intent(this, WebRegistrationActivity.class));
            } else {
                startActivity(new Intent(this, PhoneActivity.class));
            }
            finish();
            return;
        }

        mReadInitialScreen = true;
    }

    private boolean isCameraAvailable() {
        // Any camera, front or back, counts.
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
    }

    protected void handleCloudAccount(final CloudAccount account) {
        if (account == null) {
            return;
        }
        // Missing parts become empty text, so no earlier input is kept, and the form is submitted
        // at once.
        mCloudIdField.setText(account.hasAuthority() ? account.getAuthority() : "");
        mPasswordField.setText(account.hasPassword() ? account.getPassword() : "");
        onSubmit();
    }

    protected void handleIntent(Intent intent) {
        // Checked in this order: NFC tag accounts, a router broadcast's account, provisioning from
        // outside, then any other URI as a LoginAlias link. Only the first case that applies runs.
        final List<CloudAccount> tagAccounts = NfcTagParser.parseIntent(intent);
        if (!tagAccounts.isEmpty()) {
            mNfcAccounts = tagAccounts; // submitted at the next resume, once; its URI data is no link
        } else if (DeeplinkServiceImpl.ACTION_ROUTER_CLOUD_ACCOUNT.equals(intent.getAction())) {
            // The extra's key is the action name itself; a null account is ignored by
            // handleCloudAccount.
            handleCloudAccount(intent.getParcelableExtra(DeeplinkServiceImpl.ACTION_ROUTER_CLOUD_ACCOUNT));
        } else if (isProvisioningFromOutside()) {
            Uri uri = intent.getData();
            final String scheme = uri.getScheme();
            // A content URI is first read as an account. If that fails, it is treated like a file
            // URI, as an image holding a QR code. Other schemes from outside do nothing.
            if ("content".equals(scheme)) {
                CloudAccount cloudAccount = CloudAccount.parse(uri);
                if (cloudAccount != null) {
                    handleCloudAccount(cloudAccount);
                    return;
                }
            }
            if ("content".equals(scheme) || "file".equals(scheme)) {
                // Only a successful decode is acted on; failures and detection updates are
                // dropped, so an unreadable image gives no feedback.
                final QRScanningProcessor processor = new QRScanningProcessor(new QRScanningProcessor.OnQrCodeResultListener() {
                    @Override
                    public void onQrCodeSuccess(ArrayList<String> result) {
                        processQrCodes(result);
                    }

                    @Override
                    public void onQrCodeFailure(ArrayList<String> result) {
                        // ignored
                    }

                    @Override
                    public void onDetection(boolean detected) {
                        // ignored
                    }
                });
                // The bitmap read from the URI goes to the processor, whose success callback
                // reaches processQrCodes just as a camera scan does.
                final Bitmap bitmap = new QRBitmapExtractor(this, uri).getQRBitmap();
                processor.detectBarCodeFromBitmap(bitmap);
                return;
            }
        } else if (intent.getData() != null) { // a LoginAlias link
            handleCloudAccount(CloudAccount.parse(intent.getData()));
        }
    }

    private void setTextAlignmentForView(final int alignment, final View view) {
        // anything other than right or center aligns to the left
        boolean rtl = ViewUtil.API.isRtl(view);
        switch(alignment) {
            case InitialScreen.TEXT_ALIGNMENT_RIGHT:
                // In right-to-left layouts a view's start is its right edge, so right alignment
                // maps to start there and to end otherwise. The default case maps to the left edge
                // in the same way.
                view.setTextAlignment(rtl? View.TEXT_ALIGNMENT_VIEW_START : View.TEXT_ALIGNMENT_VIEW_END);
                break;
            case InitialScreen.TEXT_ALIGNMENT_CENTER:
                view.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                break;
            default:
                view.setTextAlignment(rtl? View.TEXT_ALIGNMENT_VIEW_END : View.TEXT_ALIGNMENT_TEXT_START);
                break;
        }
        // Text direction follows the layout direction of the view, not its content.
        view.setTextDirection(rtl? View.TEXT_DIRECTION_RTL : View.TEXT_DIRECTION_LTR);
    }

    protected void readInitialScreen(InitialScreen initialScreen) {
        mInitialScreen = initialScreen;

        setTextAlignmentForView(mInitialScreen.cloudIdTextAlignment, findViewById(R.id.cloud_id));
        setTextAlignmentForView(mInitialScreen.passwordTextAlignment, findViewById(R.id.password));

        boolean showForm = false;
        boolean showScan = false;


        // A local copy, because a special flow changes it below without touching the
        // configuration's own value.
        int signInOption = mInitialScreen.signInOption;

        final boolean useBundledProvisioning = mInitialScreen.useBundledProvisioning;

        // Input fields show the form, QR code shows the scanner, and both shows both. QR code falls
        // back to the form when the device has no camera. None shows neither, but it keeps the
        // submit button. Bundled provisioning hides both the form and the scanner.
        if (!useBundledProvisioning && (signInOption == InitialScreen.SIGN_IN_OPTIONS_BOTH
                || signInOption == InitialScreen.SIGN_IN_OPTIONS_QR_CODE)
                && mCameraAvailable) {

            showScan = true;
        }

        if (signInOption == InitialScreen.SIGN_IN_OPTIONS_BOTH
                || signInOption == InitialScreen.SIGN_IN_OPTIONS_INPUT_FIELDS
                || (signInOption == InitialScreen.SIGN_IN_OPTIONS_QR_CODE && !mCameraAvailable)) {
            if (!useBundledProvisioning) {
                showForm = true;
            }
        }

        // A special flow forces the form on and the scanner off. The field shows the supplied
        // content and is disabled so it cannot be edited.
        if (mSpecialFlowContent != null) {
            showForm = true;
            showScan = false;
            TextView cloudIdField = findViewById(R.id.cloud_id);
            cloudIdField.setVisibility(View.VISIBLE);
            cloudIdField.setText(mSpecialFlowContent);
            cloudIdField.setEnabled(false);
            signInOption = InitialScreen.SIGN_IN_OPTIONS_INPUT_FIELDS;
        }

        // With no form, the submit button stays visible only when sign-in is none and provisioning
        // is not bundled. The logo also gets a margin of 8% of the screen height: a 2400-pixel
        // screen at density 3 is 800 dp tall, so Units.dp receives 64.
        if (!showForm) {
            if (useBundledProvisioning || signInOption != InitialScreen.SIGN_IN_OPTIONS_NONE) {
                mSubmitContainer.setVisibility(View.GONE);
            }

            findViewById(R.id.cloud_id).setVisibility(View.GONE);

            findViewById(R.id.password_layout).setVisibility(View.GONE);

            int logoMargin = Units.dp(AndroidUtil.getAndroidMetrics().getMetricsHeightPixels() /
                    AndroidUtil.getAndroidMetrics().getScreenDensity() * 0.08f);
            findViewById(R.id.logo).setPadding(0, logoMargin, 0, logoMargin);

            mScanLayout.setPadding(0, 0, 0, logoMargin);

            setLoginViewCenter();
            hideSoftKeyboard();
        }

        // When the scanner is unavailable, the scan area is shown only if there is no form to fall
        // back on.
        if (!showScan) {
            mScanLayout.setVisibility(View.GONE);
        } else {
            if (!QRCodeUtils.isQRScannerAvailable()) {
                mScanLayout.setVisibility(showForm ? View.GONE : View.VISIBLE);
            }
        }

        if (!TextUtils.isEmpty(mInitialScreen.cloudIdKeyboardType)) {
            // The second argument marks the password field. An unrecognized keyboard type yields
            // null, and the field keeps the input type from its layout.
            final Integer inputType = convertInputType(mInitialScreen.cloudIdKeyboardType, false);
            if (inputType != null) {
                mCloudIdField.setInputType(inputType);
            }
        }
        if(!TextUtils.isEmpty(mInitialScreen.passwordKeyboardType)) {
            final Integer inputType = convertInputType(mInitialScreen.passwordKeyboardType, true);
            if (inputType != null) {
                mPasswordField.setInputType(inputType);
            }
        }

        if (signInOption == InitialScreen.SIGN_IN_OPTIONS_BOTH) {
            findViewById(R.id.separator).setVisibility(View.VISIBLE);
            // With both options shown, the keyboard is not raised when the window gains focus.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        if (mInitialScreen.preventCopy) {
            TextUtil.disableCopy(mCloudIdField);
        }

        if (!TextUtils.isEmpty(mInitialScreen.peekPasswordOption)) {
            final TextInputLayout passwordLayout = findViewById(R.id.password_layout);
            // "off" removes the icon, "toggle" uses the library's click toggle, and "hold" reveals
            // the password only while the icon is pressed. Any other value leaves the icon mode as
            // it was but still sets its tint.
            switch (mInitialScreen.peekPasswordOption) {
                case "off":
                    passwordLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
                    break;
                case "toggle":
                    passwordLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                    break;
                case "hold":
                    passwordLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
                    CheckableImageButton toggle = null;
                    try {
                        // The icon view is a private field of TextInputLayout, reached by
                        // reflection. If it cannot be read, a warning is logged and "hold" behaves
                        // like "toggle".
                        final Field toggleField = TextInputLayout.class.getDeclaredField("endIconView");
                        toggleField.setAccessible(true);
                        toggle = (CheckableImageButton) toggleField.get(passwordLayout);
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        LOG.warning("Exception when accessing endIconView field of TextInputLayout: %s", e);
                    }
                    if (toggle != null) {
                        // show the password only while the icon is held down
                        toggle.setOnTouchListener((v, event) -> {
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    mPasswordField.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                                    break;
                                case MotionEvent.ACTION_UP:
                                case MotionEvent.ACTION_CANCEL:
                                    mPasswordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
                                    break;
                            }
                            // Returning true consumes every touch, so the icon's own click toggle
                            // never fires.
                            return true;
                        });
                    }
                    break;
            }
            passwordLayout.setEndIconTintList(ColorStateList.valueOf(Theme.getColorInt("@login_input_hint")));
        }

        // The fixed cloud id and the empty-provisioning flag take effect only from here on;
        // getCloudId and onSubmit read them later.
        mHardcodedCloudId = mInitialScreen.hardcodedCloudId;
        mAllowEmptyProvisioning = mInitialScreen.allowEmptyProvisioning;
        // Uses the configuration's option rather than the local copy, so a special flow does not
        // enable the button here.
        if (mAllowEmptyProvisioning || mInitialScreen.signInOption == InitialScreen.SIGN_IN_OPTIONS_NONE) {
            mSubmitContainer.setEnabled(true);
        }

        setLinkNodes(mInitialScreen.cloudLinksTree);
        // The whitelabel privacy link is used, with a built-in default when that resource is
        // absent.
        setPrivacyPolicy(
                WhitelabelUtil.getResValue(AndroidUtil.getContext(), WhitelabelSchema.privacyPolicyLink,
                        "https://www.vendor.example/privacy-policy/"
                ), mInitialScreen.privacyPolicyTextColor);

        // rebuild default progress drawable in case it is tinted
        LayerDrawable layerDrawable = (LayerDrawable) mProgressBar.getProgressDrawable();
        if (!TextUtils.isEmpty(mInitialScreen.progressViewTintColor)) {
            // Layers 0 and 2 of the layer list are recolored for background and progress. The
            // drawable is then set back so the bar picks up the change.
            layerDrawable.getDrawable(0).setColorFilter(Theme.getColorInt("@progress_bg_color"), PorterDuff.Mode.SRC_IN);
            layerDrawable.getDrawable(2).setColorFilter(Theme.getColorInt("@progress_tint_color"), PorterDuff.Mode.SRC_IN);

            mProgressBar.getIndeterminateDrawable().setColorFilter(Theme.getColorInt("@progress_tint_color"), PorterDuff.Mode.SRC_IN);
            mProgressBar.setProgressDrawable(layerDrawable);
        }

        // Recomputes the label and the enabled state now that mAllowEmptyProvisioning is known.
        updateSubmitButton();

        if (useBundledProvisioning) {
            // Posted rather than called directly, so the submit does not run inside this setup.
            AndroidUtil.handler.post(this::onSubmit);
        }
    }

    private void hideSoftKeyboard() {
        // FLAG_ALT_FOCUSABLE_IM on a focusable window keeps the input method from interacting with
        // it, so no keyboard appears for the hidden fields.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
    }

    protected void setLoginViewCenter() {
        final View container = findViewById(R.id.container);
        ((FrameLayout.LayoutParams) container.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
    }

    @Override
    protected void updateSubmitButton() {
        // While a download runs, the button reads cancel and pressing it cancels, matching
        // onSubmit.
        mSubmitContainer.setSubmitText(getString(mDownloading ? android.R.string.cancel : R.string.initial_screen_sign_in));
        mSubmitContainer.setProgressStatus(mDownloading);
        // Same rule as the text listener set in onCreate.
        mSubmitContainer.setEnabled(mDownloading || mCloudIdField.length() != 0 || mAllowEmptyProvisioning);
    }

    protected void onSubmit() {
        // An empty cloud id shows a dialog, except while a download runs: the button cancels it then.
        if (TextUtils.isEmpty(getCloudId()) && !mDownloading) {
            showDialog(DIALOG_EMPTY_CODE);
            return;
        }

        if (mDownloading) {
            cancelProvisioningDownload();
            return;
        }

        // With a fixed cloud id, bundled provisioning is used only if its prefKeys hold an entry
        // named activationCode whose default equals that id. If the entry is missing or differs, a
        // toast is shown and the screen closes. With no bundled data, or no fixed id,
        // downloadProvisioning runs with mUseLocalProvisioning false.
        if (!TextUtils.isEmpty(mHardcodedCloudId)) {
            final Xml localProvisioning = getLocalProvisioning();
            if (localProvisioning != null) {
                String activationCode = null;
                for (Xml opt : localProvisioning.getChild("prefKeys").getChildren()) {
                    final String name = opt.getAttribute("name");
                    if (name != null && name.equals("activationCode"))
                    {
                        activationCode = opt.getAttribute("default");
                        break;
                    }
                }
                // the bundled provisioning must carry the hardcoded cloud id as its activation code
                if (activationCode != null && (TextUtils.isEmpty(mHardcodedCloudId)
                        || activationCode.equals(mHardcodedCloudId)))
                {
                    mUseLocalProvisioning = true;
                }
                else
                {
                    Toast.makeText(this, R.string.invalid_value, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
            else {
                mUseLocalProvisioning = false;
            }
        }
        else {
            mUseLocalProvisioning = false;
        }
        downloadProvisioning();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch(id) {
            case DIALOG_ERROR_PROVISIONING:
                // The message is set on every showing, because the dialog is built once and reused
                // while mError changes with each failure.
                LOG.info("Message: %s", mError);
                ((AlertDialog) dialog).setMessage(mError);
                break;
            default:
                super.onPrepareDialog(id, dialog);
        }
    }

    private void processQrCodes(List<String> result) {
        // The first code that either has no scheme or uses a supported provisioning scheme wins.
        // Schemes are compared ignoring case, and the text after the ':' is kept, so with a
        // supported scheme "prov", "prov:abc" yields "abc".
        String data = null;
        for (String raw : result) {
            final int schemeEnd = raw.indexOf(':');
            if (schemeEnd == -1) {
                // data without scheme, assumed to be provisioning
                data = raw;
                break;
            }
            String scheme = raw.substring(0, schemeEnd);
            Set<SupportedScheme> supportedSchemes =
                    mDeeplinkService.getSupportedSchemes().getOrDefault(SupportedScheme.Type.Provisioning, new HashSet<>());
            // getOrDefault gives the empty set only when the type is absent; a type mapped to null
            // still yields null, which is skipped here.
            if (supportedSchemes == null) {
                continue;
            }
            for (SupportedScheme supportedScheme : supportedSchemes) {
                if (scheme.equalsIgnoreCase(supportedScheme.getValue())) {
                    data = raw.substring(schemeEnd + 1);
                    break;
                }
            }
            if (data != null) {
                break;
            }
        }
        // A match is submitted and then plays the success sound; no usable code shows an
        // invalid-code toast and plays the failure sound.
        if (data != null) {
            handleCloudAccount(CloudAccount.parseRaw(data));
            QRCodeUtils.playSound(true);
        } else {
            Toast.makeText(this, R.string.invalid_qr_code, Toast.LENGTH_SHORT).show();
            QRCodeUtils.playSound(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The accounts of a tag that arrived (launch or new intent) are taken at the first resume
        // after it, and the first one is submitted once.
        final List<CloudAccount> accounts = mNfcAccounts;
        // Emptied before submitting, so a later resume, such as one after a dialog or the scanner
        // returns, cannot submit the same tag twice.
        mNfcAccounts = new ArrayList<>();
        if (!accounts.isEmpty()) {
            if (accounts.size() > 1) {
                LOG.warning("More than one cloud account in NFC tag, using first one");
            }
            handleCloudAccount(accounts.get(0));
        }
    }

    @Override
    public void onPermission(AggregatePermissionResult result) {

        // If the scanner is unavailable, a granted permission only leads to a toast.
        if (result.allGranted()) {
            if (QRCodeUtils.isQRScannerAvailable()) {
                mQrScanLauncher.launch(null);
            } else {
                ToastUtil.longToast(R.string.qr_scanner_error_message);
            }
            return;
        }

        // A plain denial does nothing. A permanent denial, with the camera still not granted,
        // shows a tracked snackbar that opens the app settings.
        if (result.anyDeniedPermanently() && !Permissions.CAMERA.isGranted()) {
            new Permissions.PermissionDeniedSnackBarBuilder(this, getContentView())
                    .withMessageForPermission(Permissions.CAMERA)
                    .withOpenSettingsAction()
                    .withCallback(SoftphoneTrackingContract.INSTANCE.permissionSnack(getService(TrackingService.class), Permissions.CAMERA))
                    .build()
                    .show();
        }
    }

    /**
     * Static, so it is shared by all instances: it counts started LoginActivity screens, and
     * credentials are cleared only when the last one stops.
     */
    private static int sessionDepth = 0;

    @Override
    protected void onStart() {
        super.onStart();
        sessionDepth++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarded so the count never drops below zero.
        if (sessionDepth > 0) {
            sessionDepth--;
        }
        if (sessionDepth == 0 && mInitialScreen.clearCredentialsOnEnterBackground) {
            clearInputFields();
        }
    }

    private void clearInputFields() {
        // The fields are null when onCreate returned before looking up the views.
        if (mCloudIdField != null && mPasswordField != null) {
            mCloudIdField.setText("");
            mPasswordField.setText("");
        }
    }

    @Override
    protected boolean shouldFinish() {
        // Ties the base class's finish decision to whether the intent is provisioning from
        // outside.
        return isProvisioningFromOutside();
    }
}
