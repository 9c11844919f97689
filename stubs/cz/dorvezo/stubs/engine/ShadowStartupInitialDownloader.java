/*
 * Starts provisioning downloads on one worker thread at a time: start returns false while one is
 * running, and otherwise the worker reads the bundled asset or posts a form to
 * StartupProvisioning, maps status 200, 404, 423 and others to result codes, fetches the named
 * theme into the cache and saves everything in StartupProvisioning's static fields under a lock on
 * StartupProvisioning.class. The mWorker reference acts as the cancel token: cancel clears it, and
 * every callback, the save and finish first check that the calling thread is still mWorker, so a
 * cancelled thread ends without reporting anything more. Callbacks reach InitialDownloader's own
 * methods by reflection, matched by name and argument count. An untrusted certificate makes the
 * worker wait on mCertificateLock, checking every 200 ms, until addCertificateException trusts the
 * host or cancel wakes it. Every step is appended, with a timestamp, to a log that getLog returns.
 */
package cz.dorvezo.stubs.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialDownloader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the native provisioning downloader ({@link InitialDownloader}). {@code start} reads
 * its arguments in the order the callers pass them (cloudId, themeCloudId, username, password,
 * portal type, extra XML, use bundled provisioning), fetches the provisioning over HTTP from the
 * provisioning server stand-in (or reads the bundled {@code Provisioning/embeddedProvisioning.xml})
 * on a worker thread, parses it, saves it in {@link StartupProvisioning} (with the theme archive that
 * it names, {@code <theme>NAME</theme>}, fetched into the cache) and reports state, progress
 * and the result through the Java callbacks, as the engine does. A cancelled download reports
 * nothing more.
 */
@Implements(InitialDownloader.class)
public class ShadowStartupInitialDownloader {

    @RealObject
    private InitialDownloader mReal;

    private volatile int mState = InitialDownloader.STATE_IDLE;
    private volatile String mErrorMessage;
    private volatile int mWebPortalType;
    private volatile Xml mExternal;
    private volatile Xml mGlobalExternal;
    private final StringBuilder mLog = new StringBuilder();
    private volatile Thread mWorker;
    private final Object mCertificateLock = new Object();

    @Implementation
    protected void construct() {
    }

    @Implementation
    protected boolean start(String cloudId, String themeCloudId, String username, String password,
                            int webPortalType, Xml extra, boolean useBundled) {
        if (mWorker != null) {
            return false;
        }
        mErrorMessage = null;
        mExternal = null;
        mGlobalExternal = null;
        mWebPortalType = webPortalType;
        final String extraText = extra == null ? null : extra.toString();
        Thread worker = new Thread(() -> run(cloudId, themeCloudId, username, password, webPortalType, extraText,
                useBundled), "initial-downloader");
        mWorker = worker;
        mState = InitialDownloader.STATE_DOWNLOADING;
        worker.start();
        return true;
    }

    private void run(String cloudId, String themeCloudId, String username, String password, int portal,
                     String extra, boolean useBundled) {
        Thread self = Thread.currentThread();
        log("Download started: cloud id '%s', theme '%s', user '%s', portal %d, bundled %s", cloudId, themeCloudId,
                username, portal, useBundled);
        if (!report(self, "onStateChanged", InitialDownloader.STATE_DOWNLOADING)) {
            return;
        }
        report(self, "onProgress", 0.1f);
        Xml provisioning;
        int result;
        if (useBundled) {
            provisioning = readBundled();
            result = provisioning != null ? InitialDownloader.RESULT_SUCCESS : InitialDownloader.RESULT_ERROR_DOWNLOADING_PROVISIONING;
            if (provisioning == null) {
                mErrorMessage = "The bundled provisioning cannot be read.";
            }
        } else {
            if (StartupProvisioning.certificateUntrusted() && !askTrust(self)) {
                return;
            }
            Map<String, String> form = new LinkedHashMap<>();
            form.put("cloudId", cloudId);
            form.put("themeCloudId", themeCloudId);
            form.put("username", username);
            form.put("password", password);
            form.put("portal", Integer.toString(portal));
            if (extra != null) {
                form.put("extra", extra);
            }
            StartupProvisioning.Response response;
            try {
                response = StartupProvisioning.post("/provisioning", form);
            } catch (IOException e) {
                log("Network error: %s", e);
                mErrorMessage = "The provisioning server cannot be reached (" + e.getMessage() + ").";
                finish(self, InitialDownloader.RESULT_NETWORK_ERROR);
                return;
            }
            report(self, "onProgress", 0.6f);
            log("Server answered %d", response.status);
            provisioning = null;
            switch (response.status) {
                case 200:
                    provisioning = Xml.parse(response.body);
                    result = provisioning != null ? InitialDownloader.RESULT_SUCCESS
                            : InitialDownloader.RESULT_ERROR_DOWNLOADING_PROVISIONING;
                    if (provisioning == null) {
                        mErrorMessage = "The provisioning cannot be read.";
                    }
                    break;
                case 404:
                    result = InitialDownloader.RESULT_NOT_FOUND;
                    mErrorMessage = response.body;
                    break;
                case 423:
                    result = InitialDownloader.RESULT_LOCKED;
                    mErrorMessage = response.body;
                    break;
                default:
                    result = InitialDownloader.RESULT_ERROR_DOWNLOADING_PROVISIONING;
                    mErrorMessage = response.body;
                    break;
            }
        }
        if (result == InitialDownloader.RESULT_SUCCESS) {
            mExternal = provisioning.getChild("external");
            mGlobalExternal = provisioning.getChild("globalExternal");
            File theme = downloadTheme(cloudId, provisioning.getChildValue("theme"));
            synchronized (StartupProvisioning.class) {
                if (mWorker != self) {
                    return;
                }
                StartupProvisioning.downloaded = provisioning;
                StartupProvisioning.downloadedCloudId = cloudId;
                StartupProvisioning.downloadedTheme = theme;
            }
            report(self, "onProgress", 1.0f);
            log("Provisioning saved");
        } else {
            log("Failed with result %d: %s", result, mErrorMessage);
        }
        finish(self, result);
    }

    private File downloadTheme(String cloudId, String name) {
        if (name == null || name.trim().isEmpty()) {
            return null;
        }
        Map<String, String> form = new LinkedHashMap<>();
        form.put("cloudId", cloudId);
        form.put("name", name.trim());
        try {
            StartupProvisioning.Response response = StartupProvisioning.post("/theme", form);
            log("Theme %s: server answered %d", name, response.status);
            if (response.status != 200) {
                return null;
            }
            File file = new File(AndroidUtil.getApplicationContext().getCacheDir(), name.trim());
            Files.write(file.toPath(), response.bytes);
            return file;
        } catch (IOException e) {
            log("Theme %s not fetched: %s", name, e);
            return null;
        }
    }

    private Xml readBundled() {
        try (InputStream in = AndroidUtil.getApplicationContext().getAssets().open("Provisioning/embeddedProvisioning.xml")) {
            return Xml.parse(in);
        } catch (IOException e) {
            log("No bundled provisioning: %s", e);
            return null;
        }
    }

    /**
     * Reports the failed verification and waits until the certificate is trusted or the download
     * cancelled.
     */
    private boolean askTrust(Thread self) {
        String host = StartupProvisioning.serverHost();
        log("Certificate of %s is not trusted", host);
        if (!report(self, "onCertificateVerificationFailed", host, "The certificate is not trusted")) {
            return false;
        }
        synchronized (mCertificateLock) {
            while (mWorker == self && !StartupProvisioning.trustedHosts.contains(host)) {
                try {
                    mCertificateLock.wait(200);
                } catch (InterruptedException e) {
                    return false;
                }
            }
        }
        return mWorker == self;
    }

    private void finish(Thread self, int result) {
        synchronized (StartupProvisioning.class) {
            if (mWorker != self) {
                return;
            }
            mWorker = null;
            mState = InitialDownloader.STATE_DONE;
        }
        invoke("onStateChanged", InitialDownloader.STATE_DONE);
        invoke("onComplete", result);
    }

    /** Calls a Java callback unless this download was cancelled. */
    private boolean report(Thread self, String method, Object... args) {
        if (mWorker != self) {
            return false;
        }
        invoke(method, args);
        return true;
    }

    private void invoke(String name, Object... args) {
        for (Method method : InitialDownloader.class.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    method.invoke(mReal, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Callback " + name + " failed", e);
                }
                return;
            }
        }
    }

    private void log(String format, Object... args) {
        synchronized (mLog) {
            mLog.append(new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT).format(new Date())).append(' ')
                    .append(String.format(Locale.ROOT, format, args)).append('\n');
        }
    }

    @Implementation
    protected void cancel() {
        if (mWorker != null) {
            log("Download cancelled");
        }
        synchronized (StartupProvisioning.class) {
            mWorker = null;
            if (mState == InitialDownloader.STATE_DOWNLOADING) {
                mState = InitialDownloader.STATE_IDLE;
            }
        }
        synchronized (mCertificateLock) {
            mCertificateLock.notifyAll();
        }
    }

    @Implementation
    protected String getErrorMessage() {
        return mErrorMessage;
    }

    @Implementation
    protected void addCertificateException(String domain, String chain) {
        log("Certificate of %s trusted", domain);
        StartupProvisioning.trustedHosts.add(domain);
        synchronized (mCertificateLock) {
            mCertificateLock.notifyAll();
        }
    }

    @Implementation
    protected int getWebPortalType() {
        return mWebPortalType;
    }

    @Implementation
    protected Xml getExternalProvisioning() {
        return mExternal;
    }

    @Implementation
    protected Xml getGlobalExternalProvisioning() {
        return mGlobalExternal;
    }

    @Implementation
    protected int getState() {
        return mState;
    }

    @Implementation
    protected String getLog() {
        synchronized (mLog) {
            return mLog.toString();
        }
    }
}
