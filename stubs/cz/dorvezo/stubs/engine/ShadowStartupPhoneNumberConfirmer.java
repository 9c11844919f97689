/*
 * Each confirm starts a worker and records it in mWorker. A later confirm or cancel supersedes
 * that worker, because callbacks are posted and run only while their worker is still current. With
 * an untrusted certificate, the worker reports the failure and waits in 200 ms steps until
 * addCertificateException trusts the host or the worker is superseded. Only then does it post the
 * /confirm form.
 */
package cz.dorvezo.stubs.engine;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.registration.PhoneNumberConfirmer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the native phone-number confirmation ({@link PhoneNumberConfirmer}): asks the
 * registration side of the provisioning server stand-in to send a passcode to the number, on a
 * worker thread, and delivers the answer ({@code onResponse}) and certificate failures on the main
 * thread, as the engine does. A cancelled request reports nothing.
 */
@Implements(PhoneNumberConfirmer.class)
public class ShadowStartupPhoneNumberConfirmer {

    @RealObject
    private PhoneNumberConfirmer mReal;

    private volatile Thread mWorker;
    private final Object mCertificateLock = new Object();
    private final Handler mMain = new Handler(Looper.getMainLooper());

    @Implementation
    protected boolean confirm(String phoneNumber, String countryIso2Code) {
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            return false;
        }
        Thread worker = new Thread(() -> run(phoneNumber, countryIso2Code), "phone-number-confirmer");
        mWorker = worker;
        worker.start();
        return true;
    }

    private void run(String number, String iso2) {
        Thread self = Thread.currentThread();
        if (StartupProvisioning.certificateUntrusted()) {
            String host = StartupProvisioning.serverHost();
            post(self, () -> mReal.onCertificateVerificationFailed(host, "The certificate is not trusted"));
            synchronized (mCertificateLock) {
                while (mWorker == self && !StartupProvisioning.trustedHosts.contains(host)) {
                    try {
                        mCertificateLock.wait(200);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("number", number);
        form.put("country", iso2 == null ? "" : iso2);
        String error;
        Xml result = null;
        try {
            StartupProvisioning.Response response = StartupProvisioning.post("/confirm", form);
            if (response.status == 200) {
                result = Xml.parse(response.body);
                error = result == null ? "The server answer cannot be read." : null;
            } else {
                error = response.body;
            }
        } catch (IOException e) {
            error = "The server cannot be reached: " + e.getMessage();
        }
        final String finalError = error;
        final Xml finalResult = result;
        post(self, () -> {
            if (mWorker == self) {
                mWorker = null;
                mReal.onResponse(finalError, finalResult);
            }
        });
    }

    private void post(Thread self, Runnable runnable) {
        if (mWorker == self) {
            mMain.post(runnable);
        }
    }

    @Implementation
    protected void cancel() {
        mWorker = null;
        synchronized (mCertificateLock) {
            mCertificateLock.notifyAll();
        }
    }

    @Implementation
    protected void addCertificateException(String lastVerifiedHost, String fingerprint) {
        StartupProvisioning.trustedHosts.add(lastVerifiedHost);
        synchronized (mCertificateLock) {
            mCertificateLock.notifyAll();
        }
    }
}
