/*
 * Defines string constants for account setting keys and their allowed values, plus nested
 * annotation types that name which strings a parameter may take. Every member is a compile-time
 * constant, and the class keeps no state and has no methods. The @StringDef annotations have
 * source retention, so they only guide static checks such as Android lint and leave nothing at run
 * time. Broadsoft and Metaswitch each have their own forwarding enable keys and number keys. The
 * top-level Forwarding and ForwardingNumber hold a third, unprefixed set.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.StringDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class Account {
    /**
     * Four forwarding cases, each key prefixed "broadsoft.". Every Forwarding key pairs with the
     * ForwardingNumber key of the same case, which ends in "Number".
     */
    public interface Broadsoft {
        @Retention(RetentionPolicy.SOURCE)
        @StringDef({Forwarding.ALWAYS, Forwarding.BUSY, Forwarding.NO_ANSWER, Forwarding.NOT_REACHABLE})
        @interface Forwarding {
            String ALWAYS = "broadsoft.callForwardingAlways";
            String BUSY = "broadsoft.callForwardingBusy";
            String NO_ANSWER = "broadsoft.callForwardingNoAnswer";
            String NOT_REACHABLE = "broadsoft.callForwardingNotReachable";
        }

        @Retention(RetentionPolicy.SOURCE)
        @StringDef({ForwardingNumber.ALWAYS, ForwardingNumber.BUSY, ForwardingNumber.NO_ANSWER, ForwardingNumber.NOT_REACHABLE})
        @interface ForwardingNumber {
            String ALWAYS = "broadsoft.callForwardingAlwaysNumber";
            String BUSY = "broadsoft.callForwardingBusyNumber";
            String NO_ANSWER = "broadsoft.callForwardingNoAnswerNumber";
            String NOT_REACHABLE = "broadsoft.callForwardingNotReachableNumber";
        }

    }

    /**
     * Covers only the always and busy cases, so a case list built for the Broadsoft or top-level
     * sets does not map onto it unchanged.
     */
    public interface Metaswitch {
        @Retention(RetentionPolicy.SOURCE)
        @StringDef({Forwarding.ALWAYS, Forwarding.BUSY})
        @interface Forwarding {
            String ALWAYS = "metaswitch.forwardingEnabled";
            String BUSY = "metaswitch.forwardingBusyEnabled";
        }

        @Retention(RetentionPolicy.SOURCE)
        @StringDef({ForwardingNumber.ALWAYS, ForwardingNumber.BUSY})
        @interface ForwardingNumber {
            String ALWAYS = "metaswitch.forwardingNumber";
            String BUSY = "metaswitch.forwardingBusyNumber";
        }
    }

    /**
     * Attribute names, kept in a separate group from the plain setting keys below.
     */
    public static class Attributes {
        public static final String ID = "id";
        public static final String TYPE = "type";
        public static final String DISABLED = "disabled";
    }

    public static final String GSM = "gsm";
    public static final String ICM = "icm";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String HOST = "host";
    public static final String TITLE = "title";
    /**
     * Boolean values are the strings "1" and "0", not "true" and "false", so a comparison against
     * TRUE fails for any other spelling.
     */
    public static final String TRUE = "1";
    public static final String ACCOUNT = "account";
    public static final String FALSE = "0";
    public static final String ZRTP_MITM = "zrtpMitm";
    public static final String MESSAGE_PREVIEW = "messagePreview";
    public static final String DISPLAY_CACHE_MISMATCH_IN_MITM = "displayCacheMismatchInMitm";
    public static final String ZRTP_CALLER_ID_FEATURE = "zrtpCallerIdFeature";
    public static final String ALLOW_DIVERSION_HEADER = "allowDiversionHeader";
    public static final String ENABLE_DISPOSITION_NOTIFICATION = "enableDispositionNotifications";
    public static final String ENABLE_CALL_ANSWERED_ELSEWHERE_NOTIFICATION = "saveAndNotifyCallsAnsweredElseWhere";
    public static final String DORVEZO_MESSAGING_URL = "dorvezoMessagingUrl";

    public static final String REWRITING = "rewriting";

    public static final String CALL_FEATURES_LEVEL = "callFeaturesLevel";
    public static final String VOICEMAIL_NUMBER = "voiceMailNumber";

    /**
     * Allowed ICM mode strings. The standard mode is stored as "keepAwake", not "standard".
     */
    public static final String ICM_MODE_OFF = "off";
    public static final String ICM_MODE_STANDARD = "keepAwake";
    public static final String ICM_MODE_PUSH = "push";
    public static final String ICM_MODE_AUTO = "auto";

    public static final String DTMF_ORDER = "dtmfOrder";

    public static final String AUTO_ANSWER_ENABLED = "appInitiatedAutoAnswerEnabled";

    /**
     * Unprefixed forwarding keys for the immediate, busy and no-answer cases. Each pairs with the
     * ForwardingNumber key of the same case name.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({Forwarding.IMMEDIATE, Forwarding.BUSY, Forwarding.NO_ANSWER})
    public @interface Forwarding {
        String IMMEDIATE = "forwardingEnabled";
        String BUSY = "forwardingBusyEnabled";
        String NO_ANSWER = "forwardingNoAnswerEnabled";
    }

    @Retention(RetentionPolicy.SOURCE)
    @StringDef({ForwardingNumber.IMMEDIATE, ForwardingNumber.BUSY, ForwardingNumber.NO_ANSWER})
    public @interface ForwardingNumber {
        String IMMEDIATE = "forwardingNumber";
        String BUSY = "forwardingBusyNumber";
        String NO_ANSWER = "forwardingNoAnswerNumber";
    }

    public @interface CallFeatureLevel {
        String FULL = "full";
        String FULL_NO_TRANSFER = "no_transfer";
        String BASIC = "basic";
    }

    /**
     * MessagePreview.FULL and CallFeatureLevel.FULL are the same string "full", so a value alone
     * does not tell which set it belongs to.
     */
    @Retention(RetentionPolicy.SOURCE)
    @StringDef({MessagePreview.FULL, MessagePreview.SENDER, MessagePreview.NONE})
    public @interface MessagePreview {
        String FULL = "full";
        String SENDER = "sender";
        String NONE = "none";
    }
}
