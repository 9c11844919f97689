package cz.dorvezo.stubs.provisioning;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * STAND-IN for the cloud provisioning and phone-registration web service (the real one is the
 * vendor's HTTPS portal). It listens over TLS on the loopback address, as localhost, on a free port
 * and publishes its address in the system property {@value #URL_PROPERTY}, which the engine
 * stand-in reads. Its certificates are in {@code tls/server.p12} of the data directory (password
 * {@value #KEY_STORE_PASSWORD}): "trusted", issued by the CA that the app bundles in
 * {@code assets/ca-certificates}, and "untrusted", self-signed, presented while
 * {@value #UNTRUSTED_CERTIFICATE_PROPERTY} is "true".
 * <p>
 * Data: a directory (system property {@value #DATA_PROPERTY}, default {@code stubs/provisioning})
 * with one sub-directory per cloud id holding {@code users.properties} (user = password),
 * {@code provisioning.xml} (the provisioning returned on sign-in; {@code ${username}},
 * {@code ${password}}, {@code ${cloudId}} are filled in), and optionally {@code LOCKED} (the cloud id
 * is locked) and {@code registration.properties} ({@code enabled=true}: users may register with a
 * confirmed phone number). {@code refused-numbers.txt} at the top lists numbers that cannot register.
 * <p>
 * Endpoints (form-encoded POST):
 * <ul>
 * <li>{@code /provisioning}: cloudId, username, password, portal, extra (XML text). 200 with the
 * provisioning XML; 404 unknown cloud id; 423 locked; 403 wrong credentials or passcode; the body of
 * an error is its message.</li>
 * <li>{@code /confirm}: number (E.164), country. Issues a passcode (sent "by SMS": readable through
 * {@link #issuedPasscode}) and answers {@code <confirmation requestId=".." number=".."/>}, which the
 * later download must carry as its extra XML together with the passcode as password (a number with
 * a pending request gets that request again); 400 with a message for a number that cannot
 * register.</li>
 * <li>{@code /theme}: cloudId, name. 200 with the theme archive {@code <cloud>/<name>} that the
 * cloud's provisioning names ({@code <theme>name</theme>}); 404 without one.</li>
 * </ul>
 */
public final class ProvisioningServer {

    /** System property with the server's base address, e.g. {@code https://localhost:40123}. */
    public static final String URL_PROPERTY = "cz.dorvezo.stubs.provisioning.url";
    /** System property with the data directory. */
    public static final String DATA_PROPERTY = "cz.dorvezo.stubs.provisioning.data";

    /** System property: when "true", the server presents its self-signed certificate. */
    public static final String UNTRUSTED_CERTIFICATE_PROPERTY = "cz.dorvezo.stubs.provisioning.untrustedCertificate";
    static final String KEY_STORE_PASSWORD = "stand-in";

    private static ProvisioningServer sRunning;

    private final HttpsServer mServer;
    private final File mData;
    private final SecureRandom mRandom = new SecureRandom();
    /** Pending confirmations by number: passcode and request id. */
    private final Map<String, String[]> mConfirmations = new ConcurrentHashMap<>();

    private ProvisioningServer(File data) throws IOException, GeneralSecurityException {
        mData = data;
        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls(new File(data, "tls/server.p12"))));
        mServer.createContext("/provisioning", this::handleProvisioning);
        mServer.createContext("/confirm", this::handleConfirm);
        mServer.createContext("/theme", this::handleTheme);
        mServer.start();
    }

    /**
     * Starts the server (once per process) and publishes its address.
     */
    public static synchronized ProvisioningServer start() throws IOException, GeneralSecurityException {
        if (sRunning == null) {
            File data = new File(System.getProperty(DATA_PROPERTY, "stubs/provisioning"));
            sRunning = new ProvisioningServer(data.getAbsoluteFile());
            System.setProperty(URL_PROPERTY, sRunning.getUrl());
        }
        return sRunning;
    }

    public String getUrl() {
        return "https://localhost:" + mServer.getAddress().getPort();
    }

    /** The server's TLS context: its certificate is chosen per handshake by the property. */
    private static SSLContext tls(File keyStore) throws IOException, GeneralSecurityException {
        char[] password = KEY_STORE_PASSWORD.toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(store, password);
        X509ExtendedKeyManager keys = (X509ExtendedKeyManager) factory.getKeyManagers()[0];
        X509ExtendedKeyManager chooser = new X509ExtendedKeyManager() {
            @Override
            public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
                return Boolean.getBoolean(UNTRUSTED_CERTIFICATE_PROPERTY) ? "untrusted" : "trusted";
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return chooseEngineServerAlias(keyType, issuers, null);
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                return keys.getCertificateChain(alias);
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return keys.getPrivateKey(alias);
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return keys.getServerAliases(keyType, issuers);
            }

            @Override
            public String[] getClientAliases(String keyType, Principal[] issuers) {
                return null;
            }

            @Override
            public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
                return null;
            }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new X509ExtendedKeyManager[]{chooser}, null, null);
        return context;
    }

    /**
     * The passcode last issued for the number (what the SMS would carry), or null.
     */
    public String issuedPasscode(String number) {
        String[] confirmation = mConfirmations.get(number);
        return confirmation == null ? null : confirmation[0];
    }

    /* Handlers */

    private void handleProvisioning(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> form = readForm(exchange);
            String requested = form.getOrDefault("cloudId", "").trim();
            String cloudId = requested.endsWith("*") ? requested.substring(0, requested.length() - 1) : requested;
            String username = form.getOrDefault("username", "");
            String password = form.getOrDefault("password", "");
            File cloud = new File(mData, cloudId.toLowerCase(Locale.ROOT));
            if (cloudId.isEmpty() || cloudId.contains("/") || cloudId.contains("..") || !cloud.isDirectory()) {
                reply(exchange, 404, "text/plain", "Cloud ID " + cloudId + " was not found.");
                return;
            }
            if (new File(cloud, "LOCKED").exists()) {
                reply(exchange, 423, "text/plain", "Cloud ID " + cloudId + " is locked.");
                return;
            }
            String extra = form.get("extra");
            if (extra != null && extra.contains("requestId=")) {
                String requestId = attribute(extra, "requestId");
                // the app sends the number as shown (code + national part, maybe with spaces)
                username = username.replaceAll("[\\s()./-]", "");
                String[] confirmation = mConfirmations.get(username);
                if (!registrationEnabled(cloud) || confirmation == null
                        || !confirmation[1].equals(requestId) || !confirmation[0].equals(password)) {
                    reply(exchange, 403, "text/plain", "The passcode is not valid.");
                    return;
                }
                mConfirmations.remove(username);
            } else {
                Properties users = load(new File(cloud, "users.properties"));
                String expected = users.getProperty(username);
                if (username.isEmpty() || expected == null || !expected.equals(password)) {
                    reply(exchange, 403, "text/plain", "Invalid username or password.");
                    return;
                }
            }
            String template = new String(Files.readAllBytes(new File(cloud, "provisioning.xml").toPath()),
                    StandardCharsets.UTF_8);
            String body = template.replace("${username}", xmlEscape(username))
                    .replace("${password}", xmlEscape(password))
                    .replace("${cloudId}", xmlEscape(cloudId));
            reply(exchange, 200, "text/xml", body);
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", "Server error: " + e);
        }
    }

    private void handleConfirm(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String number = form.getOrDefault("number", "").trim();
        if (!number.matches("\\+[1-9][0-9]{6,14}") || isRefused(number)) {
            reply(exchange, 400, "text/plain", "The phone number " + number + " cannot be registered.");
            return;
        }
        // A number with a pending request gets that request again (its code sent again).
        String requestId = mConfirmations.computeIfAbsent(number, n -> new String[] {
                String.format(Locale.ROOT, "%06d", mRandom.nextInt(1_000_000)), UUID.randomUUID().toString()})[1];
        reply(exchange, 200, "text/xml", "<confirmation requestId=\"" + requestId + "\" number=\""
                + xmlEscape(number) + "\" country=\"" + xmlEscape(form.getOrDefault("country", "")) + "\"/>");
    }

    private void handleTheme(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String cloudId = form.getOrDefault("cloudId", "").replace("*", "").toLowerCase(Locale.ROOT);
        String name = form.getOrDefault("name", "");
        File theme = new File(new File(mData, cloudId), name);
        if (cloudId.isEmpty() || (cloudId + name).contains("/") || (cloudId + name).contains("..") || !theme.isFile()) {
            reply(exchange, 404, "text/plain", "No theme " + name + " for cloud ID " + cloudId + ".");
            return;
        }
        byte[] bytes = Files.readAllBytes(theme.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /* Helpers */

    private boolean isRefused(String number) throws IOException {
        File refused = new File(mData, "refused-numbers.txt");
        if (!refused.isFile()) {
            return false;
        }
        for (String line : Files.readAllLines(refused.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().equals(number)) {
                return true;
            }
        }
        return false;
    }

    private static boolean registrationEnabled(File cloud) throws IOException {
        return Boolean.parseBoolean(load(new File(cloud, "registration.properties")).getProperty("enabled", "false"));
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            }
        }
        return properties;
    }

    private static String attribute(String xml, String name) {
        int start = xml.indexOf(name + "=\"");
        if (start < 0) {
            return "";
        }
        start += name.length() + 2;
        int end = xml.indexOf('"', start);
        return end < 0 ? "" : xml.substring(start, end);
    }

    private static String xmlEscape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        }
        String query = out.size() > 0 ? out.toString(StandardCharsets.UTF_8.name()) : exchange.getRequestURI().getRawQuery();
        Map<String, String> form = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return form;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(decode(key), decode(value));
        }
        return form;
    }

    private static String decode(String text) throws UnsupportedEncodingException {
        return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
