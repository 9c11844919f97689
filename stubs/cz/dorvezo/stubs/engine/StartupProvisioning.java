package cz.dorvezo.stubs.engine;

import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.quickdial.QuickDialContract;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialStorage;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.stubs.provisioning.ProvisioningServer;

/**
 * STAND-IN for the engine's provisioning state (the native engine is unavailable): the initial
 * (pre-provisioning) context, the provisioning a download saved, the external provisioning trees
 * and the hosts whose certificate the user trusted. Applying a provisioning writes its preferences
 * and accounts into {@link Engine}, plus {@code activationCode} = the cloud id it was made for.
 * Also the HTTPS client the downloader and the phone confirmer use to reach the provisioning server
 * stand-in (address from the system property {@value ProvisioningServer#URL_PROPERTY}). As in the
 * engine, TLS itself trusts any chain and hands it to the SDK's CertificatesVerifier, which decides.
 */
public final class StartupProvisioning {

    /** The SDK's certificate check, made and loaded once, as the engine does. */
    private static Object sVerifier;
    private static SSLContext sTls;

    /** Provisioning saved by the last successful download, not applied yet. */
    static volatile Xml downloaded;
    /** The cloud id the saved provisioning was requested for (with '*' for test). */
    static volatile String downloadedCloudId;
    /** The theme archive that the saved provisioning names, fetched with it; null for none. */
    static volatile File downloadedTheme;
    static volatile Xml external;
    static volatile Xml globalExternal;
    static final Set<String> trustedHosts = Collections.synchronizedSet(new HashSet<>());

    /** Forgets everything (tests). */
    public static synchronized void reset() {
        downloaded = null;
        downloadedCloudId = null;
        downloadedTheme = null;
        external = null;
        globalExternal = null;
        trustedHosts.clear();
    }

    /**
     * Applies the saved provisioning and the external trees to the engine.
     *
     * @return false when no provisioning was saved
     */
    static synchronized boolean applyDownloaded() {
        if (downloaded == null) {
            return false;
        }
        apply(downloaded);
        if (external != null) {
            apply(external);
        }
        if (globalExternal != null) {
            apply(globalExternal);
        }
        Engine.setPreference("activationCode", downloadedCloudId);
        downloaded = null;
        return true;
    }

    /**
     * Writes the preferences ({@code <prefKeys><prefKey name=".." default=".."/>}), accounts
     * ({@code <accounts><account ...>}) and dial actions with their number rewriting
     * ({@code <dialActions><dialAction id=".."><rewriting>..}) of a provisioning tree into the
     * engine, and its quick-dial items ({@code <quickDial><item uri=".." displayName=".."/>})
     * into the quick-dial storage.
     */
    static void apply(Xml provisioning) {
        Xml prefKeys = provisioning.getChild("prefKeys");
        if (prefKeys != null) {
            for (Xml pref : prefKeys.getChildren()) {
                String name = pref.getAttribute("name");
                String value = pref.hasAttribute("value") ? pref.getAttribute("value") : pref.getAttribute("default");
                if (name != null) {
                    Engine.setPreference(name, value);
                }
            }
        }
        Xml accounts = provisioning.getChild("accounts");
        if (accounts != null) {
            for (Xml account : accounts.getChildren("account")) {
                Engine.addAccount(account);
            }
        }
        Xml dialActions = provisioning.getChild("dialActions");
        if (dialActions != null) {
            Engine.dialActionItems.clear();
            for (Xml item : dialActions.getChildren("dialAction")) {
                Xml rewriting = item.getChild("rewriting");
                Engine.dialActionItems.add(new DialActionItem(DialAction.from(item.getAttribute("id")),
                        rewriting != null ? rewriting.toString() : ""));
            }
        }
        Xml quickDial = provisioning.getChild("quickDial");
        if (quickDial != null) {
            // Provisioned items are merged into the quick-dial storage with provisioning priority.
            QuickDialStorage storage = QuickDialUtil.getStorage();
            MergeableNodeAttributes attributes = MergeableNodeAttributes.provisioning();
            for (Xml entry : quickDial.getChildren("item")) {
                QuickDialItem item = new QuickDialItem(attributes);
                item.mergeValue(QuickDialContract.URI, entry.getAttribute(QuickDialContract.URI), attributes);
                item.mergeValue(QuickDialContract.DISPLAY_NAME, entry.getAttribute(QuickDialContract.DISPLAY_NAME), attributes);
                storage.mergeItem(item);
            }
            storage.save();
            storage.onStorageChanged();
        }
    }

    /** An HTTP answer. */
    static final class Response {
        final int status;
        final String body;
        final byte[] bytes;

        Response(int status, byte[] bytes) {
            this.status = status;
            this.bytes = bytes;
            this.body = new String(bytes, StandardCharsets.UTF_8);
        }
    }

    /**
     * The provisioning server's address, or null when none runs.
     */
    @Nullable
    static String serverUrl() {
        return System.getProperty(ProvisioningServer.URL_PROPERTY);
    }

    static String serverHost() {
        String url = serverUrl();
        return url == null ? "" : hostOf(url);
    }

    private static String hostOf(String url) {
        try {
            return new URL(url).getHost();
        } catch (IOException e) {
            return url;
        }
    }

    /**
     * True when the server's certificate chain fails the SDK's check and the user has not trusted
     * the host. A server that cannot be reached is left to the request to report.
     */
    static boolean certificateUntrusted() {
        String url = serverUrl();
        String host = serverHost();
        if (url == null || !url.startsWith("https:") || trustedHosts.contains(host)) {
            return false;
        }
        Certificate[] peer;
        try (SSLSocket socket = (SSLSocket) tls().getSocketFactory().createSocket()) {
            URL address = new URL(url);
            socket.connect(new InetSocketAddress(address.getHost(), address.getPort()), 5000);
            socket.setSoTimeout(10000);
            socket.startHandshake();
            peer = socket.getSession().getPeerCertificates();
        } catch (IOException e) {
            return false;
        }
        byte[][] der = new byte[peer.length][];
        try {
            for (int i = 0; i < peer.length; i++) {
                der[i] = peer[i].getEncoded();
            }
        } catch (GeneralSecurityException e) {
            return true;
        }
        synchronized (StartupProvisioning.class) {
            if (sVerifier == null) {
                sVerifier = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(
                        StartupProvisioning.class.getClassLoader(), "cz.dorvezo.libsoftphone.internal.CertificatesVerifier"));
                ReflectionHelpers.callInstanceMethod(sVerifier, "load");
            }
        }
        X509Certificate[] chain = ReflectionHelpers.callInstanceMethod(sVerifier, "parse",
                ClassParameter.from(byte[][].class, der));
        return !(Boolean) ReflectionHelpers.callInstanceMethod(sVerifier, "verify",
                ClassParameter.from(String.class, host), ClassParameter.from(X509Certificate[].class, chain));
    }

    /** TLS that accepts any chain: the verifier judges it. Made once. */
    private static synchronized SSLContext tls() throws IOException {
        if (sTls == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    @Override
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    @Override
                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                sTls = context;
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return sTls;
    }

    /**
     * Posts a form to the server.
     *
     * @throws IOException when the server cannot be reached
     */
    static Response post(String path, Map<String, String> form) throws IOException {
        String base = serverUrl();
        if (base == null) {
            throw new IOException("No provisioning server (" + ProvisioningServer.URL_PROPERTY + " not set)");
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(tls().getSocketFactory());
            ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
        }
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = stream.read(buffer)) > 0) {
                    bytes.write(buffer, 0, read);
                }
            }
        }
        connection.disconnect();
        return new Response(status, bytes.toByteArray());
    }
}
