/*
 * Runs the Android login screen, which either downloads provisioning or confirms a phone number
 * and then hands off to the next activity. downloadProvisioning checks connectivity, attaches
 * completion, progress and certificate callbacks to the shared InitialDownloader, and starts the
 * download. On success, completion passes the external and global provisioning to
 * ProvisioningService and finishes; on failure it clears provisioning and shows an error dialog
 * that onCreateDialog builds from mError and mTitle. On the phone path, tryVerifyPhoneNumber
 * normalizes the number, sends review-account numbers to a special flow, or asks the confirmer,
 * and onPhoneNumberConfirmed stores a retry deadline that getRetryTimeLeft reads back. Subclasses
 * supply credentials, progress bar and button state through the overridable getters and hooks.
 */
package cz.dorvezo.cloudsoftphone;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.browser.BrowserURLSpan;
import cz.dorvezo.cloudsoftphone.registration.PhoneNumberConfirmer;
import cz.dorvezo.cloudsoftphone.registration.RegistrationUtil;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.forms.activity.mvxview.LogPresenter;
import cz.dorvezo.libsoftphone.data.ResolvedPeerAddress;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;
import cz.dorvezo.libsoftphone.support.service.AssetService;
import cz.dorvezo.provisioning.ProvisioningService;
import cz.dorvezo.softphone.browser.ChromeClientHandler;
import cz.dorvezo.theme.Colors;
import cz.dorvezo.theme.Theme;
import cz.dorvezo.util.FileChooser;
import cz.dorvezo.util.FileChooserOwner;
import cz.dorvezo.util.ReportLog;
import cz.dorvezo.util.SaveLog;
import cz.dorvezo.util.ShareLogOption;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.ViewUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Base for login activities. As PhoneNumberConfirmer.Callback it receives confirmation results,
 * and as FileChooserOwner it exposes mFileChooser.
 */
public class LoginActivityBase extends InitialActivityBase implements
		PhoneNumberConfirmer.Callback, FileChooserOwner {
	/**
	 * Keeps certificate dialogs from stacking: it is set when one is shown and cleared by either
	 * of its buttons.
	 */
	private boolean mCertificateAlertShown;

	/**
	 * onPhoneNumberConfirmed writes this file and key and getRetryTimeLeft reads them; despite the
	 * key's name, the stored value is an absolute deadline in epoch milliseconds.
	 */
	public static final String SHARED_PREFERENCES = "TIMER_PREFERENCES";
	public static final String TIME_LEFT_KEY = "time_left";

	/**
	 * Ids shared by showDialog and the onCreateDialog switch, so each id selects exactly one
	 * dialog case.
	 */
	public static final int DIALOG_NETWORK_CONNECTION_FAILED = 5;
	public static final int DIALOG_NETWORK_CONNECTION_FAILED_QUIT = 6;
	protected static final int DIALOG_ERROR_PROVISIONING = 8;
	protected static final int DIALOG_ERROR_COUNTRY = 9;

	public static final int DIALOG_EMPTY_CODE = 1;
	public static final int DIALOG_INVALID_NAME = 2;

	protected static final int BUFFER_SIZE = 1024;

	protected ProgressBar mProgressBar;

	/**
	 * Created in onCreate and reused for every download; downloadProvisioning cancels any running
	 * download before replacing its callbacks.
	 */
	protected InitialDownloader mInitialDownloader = null;
	/**
	 * Set to true just before a download starts. Cleared on completion, on cancel, or when
	 * download refuses to start.
	 */
	protected boolean mDownloading; // if still downloading
	// in case of error it
	// contains text with error
	// message
	protected String mError;
	/**
	 * Title of the provisioning error dialog. Only onPhoneNumberConfirmed sets it here, so
	 * otherwise it holds whatever a subclass assigned, or null.
	 */
	protected String mTitle;
	/**
	 * Chooses which no-network dialog downloadProvisioning shows: null gives the dismissible one,
	 * anything else gives the one that finishes the activity.
	 */
	protected Xml mProvisioning;

	protected String mHardcodedCloudId;
	protected boolean mUseLocalProvisioning;
	protected String mCanonicalNumber;

	private AssetService mAssetService;
	private ProvisioningService mProvisioningService;
	/**
	 * Set after the first successful completion, so later completion callbacks return at once.
	 */
	private boolean mProvisioned;
	private final FileChooser mFileChooser = new FileChooser(this, getSupportFragmentManager());

	/**
	 * In seconds; onPhoneNumberConfirmed multiplies it by 1000, so a success sets the deadline
	 * 30000 ms ahead.
	 */
	public static final int RETRY_LIMIT = 30; // limit of seconds till next request to confirm number is made
	private AlertDialog mLogsLoadingDialog;
	private LogPresenter mLogPresenter;
	private ChromeClientHandler mChromeClientHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAssetService = getService(AssetService.class);
		mProvisioningService = getService(ProvisioningService.class);
		mInitialDownloader = new InitialDownloader();

		// The log provider gets the same downloader instance this activity uses for provisioning.
		mLogPresenter = new LogPresenter(this, new LoginErrorLogProvider(mInitialDownloader));
		// Loading progress toggles mLogsLoadingDialog, and delivered logs go to onShareLogs; both
		// observers are tied to this activity's lifecycle.
		mLogPresenter.getLoadingProgress().observe(this, this::onLoadingLogs);
		mLogPresenter.getLogs().observe(this, this::onShareLogs);

		// Cancelling this dialog, by back or by its Cancel button, reaches the cancel listener and
		// stops log loading.
		mLogsLoadingDialog = ViewUtil.createProgressDialog(
				this,
				getString(R.string.sip_log_loading_title),
				getString(R.string.sip_log_loading)
		)
				.setCancelable(true)
				.setOnCancelListener(dialog -> mLogPresenter.cancelLoadLogs())
				.setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
				.create();
	}

	@Override
	protected void onResume() {
		// Register for phone number confirmation results and certificate failures.
		if (mInitialScreen.phoneNumberConfirmer != null) {
			mInitialScreen.phoneNumberConfirmer.setCallback(this);
			mInitialScreen.phoneNumberConfirmer.setCertificateListener(this);
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Only hides the progress bar; a running download is not cancelled when the activity
		// stops.
		hideProgressbar();
	}

	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		// Every layout set through this method gets the login status bar colour.
		setStatusBarColor(Theme.getColorInt("@login_background"));

		TextView portalType = findViewById(R.id.portal_type);
		// Layouts without a portal_type view skip the label.
		if (portalType == null) {
			return;
		}
		int type = mInitialScreen.webPortalType;
		// an unknown type falls back to production, which shows no portal label
		if (type == InitialDownloader.WEB_PORTAL_UNKNOWN) {
			// Example: WEB_PORTAL_UNKNOWN becomes production, so the label is hidden.
			type = InitialDownloader.WEB_PORTAL_PRODUCTION;
		}
		if (type == InitialDownloader.WEB_PORTAL_PRODUCTION) {
			portalType.setVisibility(View.GONE);
		} else {
			portalType.setVisibility(View.VISIBLE);
			// Alpha shows the alpha label. Every other type except production shows the beta label.
			int textId = type == InitialDownloader.WEB_PORTAL_ALPHA
					? R.string.login_portal_alpha : R.string.login_portal_beta;
			portalType.setText(textId);
		}
	}

	@Override
	public void setDefaultSystemBarColors() {
		setStatusBarColor(Theme.getColorInt("@login_background"));
	}

	/**
	 * Child node ii of xml drives link view ii. The URLSpan is set only when both title and url
	 * are non-empty, but colour, clickability and visibility are applied to the view in either
	 * case.
	 */
	protected void setLinkNodes(final Xml xml) {
		Xml[] linkNodes = xml.getChildren();
		TextView[] links = new TextView[] {findViewById(R.id.link1), findViewById(R.id.link2)};
		for (int ii = 0; ii < linkNodes.length; ii++) {
			// Set the title of the link.
			String title = linkNodes[ii].getChildValue("title");
			String url = linkNodes[ii].getChildValue("url");
			// Parameter placeholders are replaced before the emptiness check, so the check sees
			// the final URL.
			url = GuiContext.replaceUrlParametersStatic(url);
			if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(url)) {
				SpannableString spannable = new SpannableString(title);
				spannable.setSpan(new URLSpan(url), 0, title.length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				links[ii].setText(spannable);
			}

			// And also the color.
			String color = linkNodes[ii].getChildValue("textColor");
			if (!TextUtils.isEmpty(color)) {
				// When Colors.parse returns null, the link keeps its current colour.
				Integer value = Colors.parse(color);
				if (value != null) {
					links[ii].setLinkTextColor(value);
				}
			}

			// Enable the link to be clickable.
			links[ii].setMovementMethod(LinkMovementMethod.getInstance());
			links[ii].setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Does nothing for an empty url. Otherwise it links the localized privacy policy title through
	 * a BrowserURLSpan labelled with the Back string and makes the view visible.
	 */
	protected void setPrivacyPolicy(String url, String color) {
		if (TextUtils.isEmpty(url)) {
			return;
		}

		TextView privacyPolicy = findViewById(R.id.link_privacy_policy);

		// Placeholders are replaced before the span is built, so the browser opens the substituted
		// URL.
		url = GuiContext.replaceUrlParametersStatic(url);

		CharSequence title = getText(R.string.privacy_policy);
		SpannableString spannable = new SpannableString(title);
		spannable.setSpan(BrowserURLSpan.of(url, getString(R.string.back), null), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		privacyPolicy.setText(spannable);

		privacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());
		privacyPolicy.setVisibility(View.VISIBLE);

		if (!TextUtils.isEmpty(color)) {
			Integer value = Colors.parse(color);
			if (value != null) {
				privacyPolicy.setLinkTextColor(value);
			}
		}
	}

	/**
	 * Managed dialogs are cached per id until removeDialog is called. Returns null while finishing
	 * and for ids not listed here.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		if (isFinishing()) {
			return null;
		}
		switch (id) {
			case DIALOG_ERROR_COUNTRY:
			case DIALOG_ERROR_PROVISIONING:
				// Without a message no dialog is built, so showing this id displays nothing.
				if (mError == null) {
					return null;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(mError)
						.setTitle(mTitle)
						.setNeutralButton(getResources().getString(android.R.string.ok), null);
				// The Share logs button appears only when the troubleshooting default action is
				// not off. It dismisses the dialog and starts loading, and the loaded logs later
				// reach onShareLogs.
				InitialScreen.Troubleshooting.Action defaultAction = mInitialScreen.troubleshooting.getDefaultAction();
				if (!defaultAction.isOff()) {

					builder.setNegativeButton(getResources().getString(R.string.share_logs), (dialog, which) -> {
						dialog.dismiss();
						mLogPresenter.loadLogs();
					});
				}
				AlertDialog alert = builder.create();
				ViewUtil.setDialogShowListener(alert);
				return alert;

			case DIALOG_NETWORK_CONNECTION_FAILED_QUIT:
				// Both OK and cancelling finish the activity, so this variant ends the login
				// screen.
				AlertDialog alert2 = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.no_network_connection)
						.setTitle(R.string.error)
						.setOnCancelListener(dialog -> finish())
						.setNeutralButton(android.R.string.ok, (dialog, which) -> finish()).create();
				ViewUtil.setDialogShowListener(alert2);
				return alert2;

			case DIALOG_INVALID_NAME:
				alert = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.invalid_name)
						.setTitle(getResources().getString(android.R.string.dialog_alert_title))
						.setNeutralButton(getResources().getString(android.R.string.ok), null)
						.create();
				ViewUtil.setDialogShowListener(alert);
				return alert;

			case DIALOG_EMPTY_CODE:
				alert = new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setMessage(R.string.please_fill_all)
						.setTitle(getResources().getString(android.R.string.dialog_alert_title))
						.setNeutralButton(getResources().getString(android.R.string.ok), null)
						.create();
				ViewUtil.setDialogShowListener(alert);
				return alert;

			case DIALOG_NETWORK_CONNECTION_FAILED:
				// Unlike the other variants, this one has no icon and its OK button only closes
				// it.
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setTitle(getString(R.string.no_network_connection))
						.setMessage(getString(R.string.please_connect_to_network))
						.setPositiveButton(getString(android.R.string.ok), null)
						.create();
				ViewUtil.setDialogShowListener(dialog);
				return dialog;
		}

		return null;
	}

	/**
	 * cancelProvisioningDownload finishes the activity only when a subclass returns true here.
	 */
	protected boolean shouldFinish() {
		// need override in child classes
		return false;
	}

	protected void downloadProvisioning() {
		// Clears the earlier message so a later error dialog never shows stale text.
		mError = null;
		mInitialDownloader.cancelDownload();
		ConnectivityManager connectivityManager =
				AndroidUtil.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		// With no active network or a network not yet connected, no download starts. If
		// mProvisioning is null the dismissible dialog is shown; otherwise the finishing one.
		if (network == null || network.getState() != NetworkInfo.State.CONNECTED) {
			showDialog(mProvisioning == null ? DIALOG_NETWORK_CONNECTION_FAILED : DIALOG_NETWORK_CONNECTION_FAILED_QUIT);
			return;
		}

		mInitialDownloader.setCertificateListener(this);
		mInitialDownloader.setCompletionCallback(
				new InitialDownloader.CompletionCallback() {
					@Override
					public void onComplete(@InitialDownloader.Result int result) {
						// Ignores any completion after the first success.
						if (mProvisioned) {
							// We don't need to call the method again.
							return;
						}

						mDownloading = false;
						hideProgressbar();

						String message = null;
						// The success order is: hand provisioning to the service, set RESULT_OK,
						// start the next activity, finish, and only then set mProvisioned.
						if (result == InitialDownloader.RESULT_SUCCESS) {
							Xml external = mInitialDownloader.getExternalProvisioning();
							Xml global = mInitialDownloader.getGlobalExternalProvisioning();
							mProvisioningService.onProvisioned(external, global);
							setResult(Activity.RESULT_OK);
							startNextActivity();
							finish();
							mProvisioned = true;
							return;
						}
						// On failure mDownloading is already false, so the submit button is
						// refreshed before the message is chosen.
						updateSubmitButton();
						switch (result) {
							case InitialDownloader.RESULT_NOT_FOUND:
								message = getResources().getText(R.string.cloud_id_not_found).toString();
								break;

							case InitialDownloader.RESULT_ERROR_DOWNLOADING_EXT_PROVISIONING:
								// The downloader's own message is preferred, with a resource
								// string as fallback when it is empty; the global and default
								// cases below follow the same rule.
								message = mInitialDownloader.getErrorMessage();
								if (TextUtils.isEmpty(message)) {
									message = getResources().getText(R.string.external_provisioning_error).toString();
								}
								break;

							case InitialDownloader.RESULT_ERROR_DOWNLOADING_GLOBAL_EXT_PROVISIONING:
								message = mInitialDownloader.getErrorMessage();
								if (TextUtils.isEmpty(message)) {
									message = getResources().getText(R.string.global_external_provisioning_error).toString();
								}
								break;

							case InitialDownloader.RESULT_LOCKED:
								message = getResources().getText(R.string.cloud_id_locked).toString();
								break;

							default:
								message = mInitialDownloader.getErrorMessage();
								if (TextUtils.isEmpty(message)) {
									message = getResources().getText(R.string.server_error).toString();
								}
								break;
						}

						// Every failure clears provisioning before its message is shown.
						getService(ProvisioningService.class).clearProvisioning();
						// While finishing, the message goes to the context AndroidUtil returns,
						// but only if that is a LoginActivityBase; otherwise it is dropped.
						if (isFinishing()) {
							final Context context = AndroidUtil.getContext();
							if (context instanceof LoginActivityBase) {
								((LoginActivityBase) context).showErrorDialog(message);
							}
							return;
						}
						showErrorDialog(message);
					}
				});
		mInitialDownloader.setProgressCallback(
				new InitialDownloader.ProgressCallback() {
					@Override
					public void onProgress(float progress) {
						// Progress is ignored while the activity is not resumed.
						if (!isActivityResumed()) {
							return;
						}
						// The first progress call turns the spinner determinate. The value is
						// scaled by 100 and truncated: 0.429 becomes 42.
						mProgressBar.setIndeterminate(false);
						mProgressBar.setProgress((int) (100 * progress));
					}
				});
		mInitialDownloader.setStateChangedCallback(
				new InitialDownloader.StateChangedCallback() {
					@Override
					public void onStateChanged(@InitialDownloader.State int state) {
					}
				});
		ElevationStateManager.getInstance().start("login-activity-base");
		mDownloading = true;
		updateSubmitButton();
		// A false return means the download did not start: flags and button are reset and a fixed
		// error is shown. The progress bar appears only after a successful start.
		if (!mInitialDownloader.download(
		        getCloudId(), getThemeCloudId(), getUsername(), getPassword(), getWebPortalType(), getXmlExtra(),
		        mInitialScreen.useBundledProvisioning)) {
			mDownloading = false;
			updateSubmitButton();
			mError = getResources().getString(R.string.cannot_start_provisioning);
			showDialog(DIALOG_ERROR_PROVISIONING);
			return;
		}
		displayProgressbar();
	}

	/**
	 * Stops the download and resets the progress bar, flag and button. Finishes only when
	 * shouldFinish returns true.
	 */
	protected void cancelProvisioningDownload() {
		mInitialDownloader.cancelDownload();
		hideProgressbar();
		mDownloading = false;
		updateSubmitButton();
		if (shouldFinish()) {
			finish();
		}
	}

	protected void displayProgressbar() {
		// mProgressBar is assigned by subclasses, so it may still be null here.
		if (mProgressBar == null) {
			return;
		}
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	protected void hideProgressbar() {
		if ((mProgressBar != null) && (mProgressBar.getVisibility() == View.VISIBLE)) {
			// INVISIBLE rather than GONE keeps the bar's layout space.
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * These getters feed mInitialDownloader.download; subclasses return the user's entries, and
	 * the base class returns empty strings.
	 */
	protected String getThemeCloudId() {
		return "";
	}

	protected String getCloudId() {
		return "";
	}

	protected String getUsername() {
		return "";
	}

	protected String getPassword() {
		return "";
	}

	protected int getWebPortalType() {
		return mInitialScreen.webPortalType;
	}

	/**
	 * Null means no extra XML is passed to the download.
	 */
	protected Xml getXmlExtra() {
		return null;
	}

	/**
	 * Case-insensitive match against the review account domain; false when none is configured.
	 */
	protected boolean isSpecialInput(String userInput) {
		if (mInitialScreen.reviewAccountDomain == null) {
			return false;
		}
		return mInitialScreen.reviewAccountDomain.equalsIgnoreCase(userInput);
	}

	protected boolean isSpecialNumber(String phoneNumber) {
		// True on the first matching pattern; false for an empty number or when no patterns are
		// configured.
		if (!TextUtils.isEmpty(phoneNumber) && mInitialScreen.reviewAccountNumberPatterns != null) {
			for (InitialScreen.NumberMatchPattern matchPattern : mInitialScreen.reviewAccountNumberPatterns) {
				if (matchPattern.matches(phoneNumber)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Hook called after each change of mDownloading so subclasses can enable or disable
	 * submitting.
	 */
	protected void updateSubmitButton() {
		// Nothing to do here by default
	}

	/**
	 * Loads the provisioning bundled in the application assets.
	 *
	 * @return Xml with provisioning or NULL
	 */
	protected Xml getLocalProvisioning() {
		// try-with-resources closes the stream whichever way parsing ends.
		try (InputStream is = mAssetService.open(
					"Provisioning/embeddedProvisioning.xml")) {
			return Xml.parse(is);
		} catch (IOException e) {
			// The bundled file is missing or unreadable.
		}

		return null;
	}
	/**
	 * Splits a string by a delimiter, starting from the back of the string.
	 *
	 * @param what The string
	 * @param delimiter The delimiter
	 *
	 * @return An array with two elements, if the delimiter was found, otherwise, one element array.
	 *
	 * <p><code>"hello world" -> [ "hello", "world" ]<br><br>"hello" -> [ "hello" ]</code></p>
	 */
	protected String[] splitFromBack(String what, char delimiter) {
		// Only the last delimiter splits: "a.b.c" with '.' gives ["a.b", "c"], and a trailing
		// delimiter gives an empty second part: "abc." gives ["abc", ""].
		int index = what.lastIndexOf(delimiter);
		if (index < 0) {
			return new String[] { what };
		}
		return new String[] { what.substring(0, index), what.substring(index + 1) };
	}

	protected Integer convertInputType(String xmlType, boolean password) {
		// Locale.ROOT keeps lowercasing independent of the device locale, so the case labels match
		// everywhere. Unknown types return null. phonepad ignores the password flag. A variation is
		// one value, not a flag: a password variation takes the place of the email one.
		switch (xmlType.toLowerCase(Locale.ROOT)) {
			case "numberpad":
				return InputType.TYPE_CLASS_NUMBER | (password ? InputType.TYPE_NUMBER_VARIATION_PASSWORD : 0);

			case "emailaddress":
				// Example: ("EmailAddress", true) yields CLASS_TEXT | NO_SUGGESTIONS |
				// VARIATION_PASSWORD.
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | (password ? InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

			case "phonepad":
				return InputType.TYPE_CLASS_PHONE;
		}

		return null;
	}

	protected long getRetryTimeLeft() {
		// The file holds only the retry deadline.
		SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		// 0 marks a deadline that was never stored and is returned unchanged.
		long deadline = prefs.getLong(TIME_LEFT_KEY, 0);

		if (deadline == 0) {
			return deadline;
		}

		// Remaining milliseconds, negative once the deadline has passed. Ten seconds after a
		// success it returns about 20000.
		return (deadline - System.currentTimeMillis());
	}

	@Override
	public void onCertificateVerificationFailed(final Certificate.CertificateExceptionListener addListener, final String host,
			String detail) {
		// Only one certificate dialog exists at a time; failures reported while it is open, or
		// while finishing, are ignored, not queued.
		if (!mCertificateAlertShown && !isFinishing()) {
			mCertificateAlertShown = true;

			// The first callback only clears the flag. The second records the host exception
			// before clearing it.
			AlertDialog dialog = createCertificateErrorDialog(this, host, detail, (dialog1, which) -> {
				mCertificateAlertShown = false;
			}, (dialog12, which) -> {
				// Accepting adds an exception for this host and detail before the flag is
				// cleared.
				addListener.addCertificateException(host, detail);
				mCertificateAlertShown = false;
			}).create();
			ViewUtil.setDialogShowListener(dialog);
			dialog.show();
		}
	}

	@Override
	protected void onDestroy() {
		hideProgressbar();
		super.onDestroy();
	}

	protected void showErrorDialog(String message) {
		// Only the message changes; the dialog keeps the current mTitle.
		mError = message;
		removeDialog(DIALOG_ERROR_PROVISIONING); // rebuilt each time: title, buttons and message are current
		showDialog(DIALOG_ERROR_PROVISIONING);
	}

	protected void onLoadingLogs(boolean logLoadingInProgress) {
		// Driven by LogPresenter's loading progress LiveData.
		if (logLoadingInProgress) {
			mLogsLoadingDialog.show();
		} else {
			mLogsLoadingDialog.dismiss();
		}
	}

	protected void onShareLogs(List<LogPresenter.LogProvider.LogData> logs) {
		// An empty list is ignored, so nothing is shared and no toast is shown.
		if (logs.isEmpty()) {
			return;
		}

		Set<ShareLogOption> logFiles = new HashSet<>();
		InitialScreen.Troubleshooting.Action defaultAction = mInitialScreen.troubleshooting.getDefaultAction();

		// The post action shares through ReportLog with the troubleshooting settings, and email
		// saves through SaveLog; any other action passes an empty option set.
		if (defaultAction.isPost()) {
			logFiles.add(new ReportLog(this, mInitialScreen.troubleshooting.toTroubleshootingSetting()));
		} else if (defaultAction.isEmail()) {
			logFiles.add(new SaveLog(this));
		}

		// A false return from shareLogs is reported with a long toast.
		if (!mLogPresenter.shareLogs(this, logFiles)) {
			ToastUtil.longToast(R.string.share_log_failed);
		}
	}

	protected WebChromeClient getWebChromeClientForWebView() {
		// Created once and reused, so every WebView here gets the same client; the empty listener
		// relies on the interface's defaults.
		if (mChromeClientHandler == null) {
			mChromeClientHandler = new ChromeClientHandler("LoginActivityBase", this, this, new ChromeClientHandler.ClientHandlerListener() {
			});
		}
		return mChromeClientHandler.getWebChromeClient();
	}

	/**
	 * Returns true only when the confirmer's confirm call returns true. An empty country and an
	 * empty number both show DIALOG_EMPTY_CODE.
	 */
	protected boolean tryVerifyPhoneNumber() {
		String country = RegistrationUtil.getCountryCode();
		String phoneNumber = RegistrationUtil.getPhoneNumber();
		if (TextUtils.isEmpty(country)) {
			showDialog(LoginActivityBase.DIALOG_EMPTY_CODE);
			return false;
		}
		if (TextUtils.isEmpty(phoneNumber)) {
			showDialog(LoginActivityBase.DIALOG_EMPTY_CODE);
			return false;
		}

		// Country code and number are joined, then resolved to E.164.
		ResolvedPeerAddress resolvedAddress = new ResolvedPeerAddress(country + phoneNumber);
		String number = resolvedAddress.getE164();
		// mCanonicalNumber keeps any trailing '*'; the local number loses that one character
		// before matching and confirming.
		mCanonicalNumber = number;
		if (number.endsWith("*")) {
			number = mCanonicalNumber.substring(0, mCanonicalNumber.length() - 1);
		}
		// allow special flow also when "*" is set on the end of phone number
		if (isSpecialNumber(number)) {
			// A special number opens LoginActivity with the number. Returning false tells the
			// caller that no confirmation started.
			startActivity(new Intent(this, LoginActivity.class).putExtra(LoginActivity.EXTRA_SPECIAL_FLOW_CONTENT, number));
			return false;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivityManager.getActiveNetworkInfo();
		if (network == null || network.getState() != NetworkInfo.State.CONNECTED) {
			// No active network shows the dismissible dialog; an active but disconnected one shows
			// the dialog that finishes.
			showDialog(network == null ? DIALOG_NETWORK_CONNECTION_FAILED : DIALOG_NETWORK_CONNECTION_FAILED_QUIT);
		} else {
			// The number is confirmed together with the resolved two-letter country ISO code.
			return mInitialScreen.phoneNumberConfirmer.confirm(number, resolvedAddress.getCountryIso2());
		}
		return false;
	}

	@Override
	public void onPhoneNumberConfirmed(String error, Xml params) {
		// A null error means success: the deadline becomes now plus 30 s, and commit writes it
		// before returning.
		if (error == null) {
			SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();

			editor.putLong(LoginActivityBase.TIME_LEFT_KEY, System.currentTimeMillis() + LoginActivityBase.RETRY_LIMIT * 1000L);
			editor.commit();
		} else {
			// On error the title is set to the generic error string before the dialog is shown.
			mTitle = AndroidUtil.getResources().getString(R.string.error);
			mError = error;
			showDialog(DIALOG_ERROR_PROVISIONING);
		}
	}

	public boolean isDownloadingProvisioning() {
		// False before onCreate has created the downloader.
		return mInitialDownloader != null && mInitialDownloader.isDownloading();
	}

	@Override
	public FileChooser getFileChooser() {
		return mFileChooser;
	}
}
