/*
 * Java side of a native downloader that fetches the initial screen and its configuration. download
 * registers the job with GlobalComponentStateObserver, starts an elevation named
 * initial-downloader, then calls the native start. Native code reports back through onComplete,
 * onStateChanged, onProgress and onCertificateVerificationFailed, and each report is posted to
 * AndroidUtil.handler before it reaches the callback or listener set by the caller. The registered
 * handle is completed on STATE_DONE, on completion or on cancel, while getState, getErrorMessage
 * and the provisioning getters are answered by native code.
 */
package cz.dorvezo.cloudsoftphone;

import androidx.annotation.IntDef;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.internal.GlobalComponentStateObserver;
import cz.dorvezo.libsoftphone.internal.service.ElevationStateManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Native downloader of the initial screen and the related config files.
 */
public class InitialDownloader extends Pointer implements Certificate.CertificateExceptionListener {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({RESULT_UNKNOWN, RESULT_NETWORK_ERROR, RESULT_SUCCESS, RESULT_NOT_FOUND, RESULT_LOCKED,
            RESULT_ERROR_DOWNLOADING_PROVISIONING, RESULT_ERROR_SAVING_PROVISIONING, RESULT_ERROR_DOWNLOADING_EXT_PROVISIONING,
            RESULT_ERROR_SAVING_EXT_PROVISIONING, RESULT_ERROR_DOWNLOADING_GLOBAL_EXT_PROVISIONING,
            RESULT_ERROR_SAVING_GLOBAL_EXT_PROVISIONING, RESULT_ERROR_DOWNLOADING_THEME, RESULT_ERROR_DOWNLOADING_DNS_PROXIES})
    public @interface Result {}
    /**
     * Result codes are the ints that native code passes to onComplete; the numbers are shared with
     * the native side, so changing one changes how a report is read.
     */
    public static final int RESULT_UNKNOWN = 0;
    public static final int RESULT_NETWORK_ERROR = 1;
    public static final int RESULT_SUCCESS = 2;
    public static final int RESULT_NOT_FOUND = 3;
    public static final int RESULT_LOCKED = 4;
    public static final int RESULT_ERROR_DOWNLOADING_PROVISIONING = 5;
    public static final int RESULT_ERROR_SAVING_PROVISIONING = 6;
    public static final int RESULT_ERROR_DOWNLOADING_EXT_PROVISIONING = 7;
    public static final int RESULT_ERROR_SAVING_EXT_PROVISIONING = 8;
    public static final int RESULT_ERROR_DOWNLOADING_GLOBAL_EXT_PROVISIONING = 9;
    public static final int RESULT_ERROR_SAVING_GLOBAL_EXT_PROVISIONING = 10;
    public static final int RESULT_ERROR_DOWNLOADING_THEME = 11;
    public static final int RESULT_ERROR_DOWNLOADING_DNS_PROXIES = 12;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STATE_IDLE, STATE_DOWNLOADING, STATE_DONE})
    public @interface State {}
    /**
     * States reported through onStateChanged and returned by getState.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_DONE = 2;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({WEB_PORTAL_UNKNOWN, WEB_PORTAL_PRODUCTION, WEB_PORTAL_BETA, WEB_PORTAL_ALPHA})
    public @interface WebPortalType {}
    public static final int WEB_PORTAL_UNKNOWN = 0;
    public static final int WEB_PORTAL_PRODUCTION = 1;
    public static final int WEB_PORTAL_BETA = 2;
    public static final int WEB_PORTAL_ALPHA = 3;

    /**
     * Starts as an empty handle, so cancelDownload or a native report before any download still
     * has a non-null handle to complete; download replaces it with a registered one.
     */
    private GlobalComponentStateObserver.Completed mCompleted =
            GlobalComponentStateObserver.Completed.empty();

    public InitialDownloader() {
        construct();
    }

    public boolean download(String cloudId, String themeCloudId, String username, String password,
                            int webPortalType, Xml xmlExtra, boolean useBundledProvisioning) {
        // Registration happens before the native start, so a report that arrives as soon as start
        // runs completes this download's handle rather than the empty one. A second download
        // replaces the handle.
        mCompleted = GlobalComponentStateObserver.getInstance().registerComponent(InitialDownloader.class);
        ElevationStateManager.getInstance().start("initial-downloader");

        // Returns the native start result directly; a false return does not complete the
        // registered handle here.
        return start(cloudId, themeCloudId, username, password, webPortalType, xmlExtra, useBundledProvisioning);
    }

    public void cancelDownload() {
        // Completes the handle before asking native code to cancel, so the handle is completed
        // even if no further report arrives.
        mCompleted.complete();
        cancel();
    }

    @SuppressWarnings("unused")
    @JNI
    private void onComplete(@Result int result) {
        // The handle may already have been completed for the same download by a STATE_DONE report
        // or by cancelDownload.
        mCompleted.complete();

        if (mCompletionCallback != null) {
            // The callback field is read again when the posted task runs, so the callback set at
            // that moment is the one invoked. It runs on AndroidUtil.handler's thread, not the
            // reporting thread.
            AndroidUtil.handler.post(() -> mCompletionCallback.onComplete(result));
        }
    }

    @SuppressWarnings("unused")
    @JNI
    private void onStateChanged(@State int state) {
        // Only STATE_DONE completes the handle; IDLE and DOWNLOADING reports only reach the
        // callback.
        if (state == STATE_DONE) {
            mCompleted.complete();
        }

        if (mStateChangedCallback != null) {
            AndroidUtil.handler.post(() -> mStateChangedCallback.onStateChanged(state));
        }
    }

    @SuppressWarnings("unused")
    @JNI
    private void onProgress(float value) {
        if (mProgressCallback != null) {
            AndroidUtil.handler.post(() -> mProgressCallback.onProgress(value));
        }
    }

    @SuppressWarnings("unused")
    @JNI
    public void onCertificateVerificationFailed(String domain, String errorMessage) {
        if (mCertificateListener != null) {
            // Passes this downloader as the CertificateExceptionListener, together with the domain
            // and the error message.
            AndroidUtil.handler.post(() -> mCertificateListener.onCertificateVerificationFailed(this, domain, errorMessage));
        }
    }

    public interface CompletionCallback {
        void onComplete(@Result int result);
    }

    public interface StateChangedCallback {
        void onStateChanged(@State int state);
    }

    public interface ProgressCallback {
        void onProgress(float value);
    }

    protected CompletionCallback mCompletionCallback;
    protected StateChangedCallback mStateChangedCallback;
    protected ProgressCallback mProgressCallback;
    protected Certificate.VerificationFailedListener mCertificateListener;

    public void setCompletionCallback(CompletionCallback completionCallback) {
        mCompletionCallback = completionCallback;
    }

    public void setStateChangedCallback(StateChangedCallback stateChangedCallback) {
        mStateChangedCallback = stateChangedCallback;
    }

    public void setProgressCallback(ProgressCallback progressCallback) {
        mProgressCallback = progressCallback;
    }

    public void setCertificateListener(Certificate.VerificationFailedListener certificateListener) {
        mCertificateListener = certificateListener;
    }

    @JNI
    public native String getErrorMessage();

    @Override
    @JNI
    public native void addCertificateException(String domain, String chain);

    @JNI
    public native int getWebPortalType();

    @JNI
    public native Xml getExternalProvisioning();

    @JNI
    public native Xml getGlobalExternalProvisioning();

    @JNI
    @State
    public native int getState();

    public boolean isDownloading() {
        // True only in STATE_DOWNLOADING; both IDLE and DONE read as not downloading.
        return getState() == STATE_DOWNLOADING;
    }

    @JNI
    public native String getLog();

    @JNI
    private native void construct();

    @JNI
    private native void cancel();

    @JNI
    private native boolean start(String cloudId, String themeCloudId, String username, String password,
                                 @WebPortalType
                                 int type, Xml xmlExtra, boolean useBundledProvisioning);

}
