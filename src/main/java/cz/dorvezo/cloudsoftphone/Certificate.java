package cz.dorvezo.cloudsoftphone;

/**
 * Server-certificate verification during provisioning and phone confirmation: the engine reports a
 * failed verification to a {@link VerificationFailedListener}, which may ask the reporting object
 * (a {@link CertificateExceptionListener}) to trust the certificate and go on.
 */
public final class Certificate {

    private Certificate() {
    }

    /**
     * An engine object that can be told to trust a certificate it could not verify.
     */
    public interface CertificateExceptionListener {
        /**
         * Trusts the certificate; both values are the ones the failure report carried, in the same
         * order.
         */
        void addCertificateException(String host, String detail);
    }

    /**
     * Told when a server certificate could not be verified.
     */
    public interface VerificationFailedListener {
        /**
         * @param source the object that asks; call {@link CertificateExceptionListener#addCertificateException}
         *               on it to trust the certificate
         * @param host   the server's host
         * @param detail the engine's description of the failure
         */
        void onCertificateVerificationFailed(CertificateExceptionListener source, String host, String detail);
    }
}
