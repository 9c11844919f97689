package cz.dorvezo.stubs.engine;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.network.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the native part of the GUI context ({@link GuiContext}): URL parameter filling from
 * account settings and preferences, the default country from the phone, local file paths, the
 * account's network rules checked against the current network. Media and SIP work (DTMF) happens
 * at once.
 */
@Implements(GuiContext.class)
public class ShadowStartupGuiContext {

    private static final Pattern PARAMETER = Pattern.compile("\\{([A-Za-z0-9_.]+)\\}");

    private static Context context() {
        return AndroidUtil.getApplicationContext();
    }

    @Implementation
    protected String getUserAgent() {
        return "Cloud Softphone/" + GuiContext.getLibraryVersion() + " (Android)";
    }

    /**
     * Fills {@code {name}} from the extra values, then the XML's child elements, then the
     * preferences; unknown parameters stay as they are.
     */
    @Implementation
    protected String replaceUrlParameters(String urlTemplate, Xml values, HashMap<String, String> eavValues) {
        return fill(urlTemplate, values, eavValues);
    }

    static String fill(String template, Xml values, Map<String, String> extra) {
        if (template == null) {
            return null;
        }
        Matcher matcher = PARAMETER.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            String name = matcher.group(1);
            String value = extra != null ? extra.get(name) : null;
            if (value == null && values != null) {
                value = values.getChildValue(name);
            }
            if (value == null) {
                value = Engine.getPreference(name);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(value != null ? value : matcher.group()));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    @Implementation
    protected boolean isCommunicationAllowed(String username) {
        final AccountXml account = Engine.accounts.get(username);
        return account == null || networkAllowed(account);
    }

    /**
     * Whether the account may use the current network: its "allowedNetworks" setting lists the
     * kinds it may use ("wifi", "mobile", "other", comma separated); unset allows any.
     */
    static boolean networkAllowed(AccountXml account) {
        final String allowed = account.getString("allowedNetworks").toLowerCase(Locale.ROOT);
        return allowed.isEmpty() || Arrays.asList(allowed.split("\\s*,\\s*"))
                .contains(Engine.currentNetwork().name().toLowerCase(Locale.ROOT));
    }

    @Implementation
    protected boolean rewriterRequiresLocation() {
        return false;
    }

    @Implementation
    protected String getEventHistoryBackupFilePath() {
        return new File(context().getFilesDir(), "eventHistory.bak").getAbsolutePath();
    }

    @Implementation
    protected boolean restoreEventHistory() {
        return new File(getEventHistoryBackupFilePath()).isFile();
    }

    @Implementation
    protected File pathFromId(String id, String eavValue) {
        // An empty id names no file (e.g. a quick-dial item without a portrait).
        return TextUtils.isEmpty(id) ? null : new File(new File(context().getFilesDir(), "files"), id);
    }

    @Implementation
    protected boolean isSupportedAudioFile(File f) {
        if (f == null) {
            return false;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        return name.endsWith(".wav") || name.endsWith(".mp3") || name.endsWith(".ogg")
                || name.endsWith(".m4a") || name.endsWith(".aac") || name.endsWith(".amr");
    }

    /**
     * The country of the mobile network, else of the SIM, else of the device locale (upper case).
     */
    @Implementation
    protected static String getDefaultCountryIso2() {
        TelephonyManager telephony = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getNetworkCountryIso();
        if (TextUtils.isEmpty(country) && telephony != null) {
            country = telephony.getSimCountryIso();
        }
        if (TextUtils.isEmpty(country)) {
            country = Locale.getDefault().getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.ROOT);
    }

    @Implementation
    protected void executeDtmfCommand(CallEvent event, String command) {
    }

    /**
     * The attribute for the device language ({@code attribute_<language>}) when present, else the
     * attribute itself.
     */
    @Implementation
    protected String getLocalizedNodeText(Xml node, String attribute) {
        if (node == null) {
            return null;
        }
        String localized = node.getAttribute(attribute + "_" + Locale.getDefault().getLanguage());
        return localized != null ? localized : node.getAttribute(attribute);
    }

    @Implementation
    protected boolean isCurrentWifiSSIDAllowed(String allowedSSID) {
        // The app passes an account id: that account's "allowedWifiSSID" setting applies, if any.
        final AccountXml account = Engine.accounts.get(allowedSSID);
        return wifiSSIDAllowed(account != null ? account.getString("allowedWifiSSID") : allowedSSID);
    }

    /**
     * Whether the device is on the Wi-Fi network of the SSID; true when none is named.
     */
    static boolean wifiSSIDAllowed(String allowedSSID) {
        if (TextUtils.isEmpty(allowedSSID)) {
            return true;
        }
        if (Engine.currentNetwork() != Network.Wifi) {
            return false;
        }
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
        String ssid = info == null ? null : info.getSSID();
        return ssid != null && ssid.replace("\"", "").equals(allowedSSID);
    }

    /**
     * Fills the parameters from the default account's settings and the preferences.
     */
    @Implementation
    protected static String replaceUrlParametersStatic(String urlTemplate) {
        Xml account = null;
        if (Instance.isInitialized()) {
            String id = Instance.Registration.getDefaultAccountId();
            AccountXml xml = id == null ? null : Instance.Registration.getAccount(id);
            account = xml == null ? null : xml.getXml();
        }
        return fill(urlTemplate, account, null);
    }

    /** This build holds no release secret: always refuses. */
    @Implementation
    protected static boolean releaseSecretMatches(String secret) {
        return false;
    }
}
