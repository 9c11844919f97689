package cz.dorvezo.cloudsoftphone.registration;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.Certificate;

/**
 * Helper class for confirming a phone number for registration
 */
public class PhoneNumberConfirmer extends Pointer implements Certificate.CertificateExceptionListener {

    /**
     * Callback interface
     */
    public interface Callback {

        /**
         * Callback for the operation
         *
         * @param error error of the operation or null on success
         * @param xml result of the operation
         */
        public void onPhoneNumberConfirmed(String error, Xml xml);
    }

    /**
     * Either listener may be null; events then go nowhere.
     */
    protected Callback mCallback;
    protected Certificate.VerificationFailedListener mCertificateListener;

    @JNI
    public PhoneNumberConfirmer() {
    }

    /**
     * Sends a request to confirm a phone for registration
     *
     * @param phoneNumber phone number to confirm
     * @param countryIso2Code country code
     * @return true operation started successfully, false otherwise
     */
    @JNI
    public native boolean confirm(final String phoneNumber, final String countryIso2Code);

    /**
     * Callback for the operation
     *
     * @param error error of the operation or null on success
     * @param xmlResult result of the operation
     */
    @JNI
    public void onResponse(final String error, final Xml xmlResult) {
        // Without a callback the response is dropped.
        if (this.mCallback != null) {
            this.mCallback.onPhoneNumberConfirmed(error, xmlResult);
        }
    }

    /**
     * Cancel the confirmation operation
     */
    @JNI
    public native void cancel();

    @JNI
    public void onCertificateVerificationFailed(String host, String description) {
        if (this.mCertificateListener != null) {
            // Passes itself, so the listener can call addCertificateException on this instance.
            this.mCertificateListener.onCertificateVerificationFailed(this, host, description);
        }
    }

    @Override
    @JNI
    public native void addCertificateException(String lastVerifiedHost, String fingerprint);

    public void setCallback(final Callback callback) {
        this.mCallback = callback;
    }

    public void setCertificateListener(Certificate.VerificationFailedListener listener) {
        this.mCertificateListener = listener;
    }
}
