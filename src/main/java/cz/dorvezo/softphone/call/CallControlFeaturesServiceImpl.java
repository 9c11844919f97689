package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Xml;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.account.AccountXml;

/**
 * Reads call forwarding from the account settings: the account's {@code callForwarding} value
 * ("always", "busy", "noAnswer", "notReachable"; anything else or none means no forwarding).
 */
public class CallControlFeaturesServiceImpl implements CallControlFeaturesService {
    /** Account setting holding the forwarding mode. */
    static final String KEY_CALL_FORWARDING = "callForwarding";

    @Override
    public boolean isForwardingEnabled(@Nullable String accountId) {
        return getCallForwardingType(accountId) != CallForwardingType.Disabled;
    }

    @NonNull
    @Override
    public CallForwardingType getCallForwardingType(@Nullable String accountId) {
        if (accountId == null || accountId.isEmpty())
            return CallForwardingType.Disabled;
        final AccountXml account = Instance.Registration.getAccount(accountId);
        if (account == null)
            return CallForwardingType.Disabled;
        final Xml xml = account.getXml();
        if (xml == null)
            return CallForwardingType.Disabled;
        String value = xml.getChildValue(KEY_CALL_FORWARDING);
        if (value == null)
            value = xml.getAttribute(KEY_CALL_FORWARDING);
        return CallForwardingType.fromValue(value);
    }
}
