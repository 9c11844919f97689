/*
 * Holds the login and initial-screen configuration that native code writes into the @JNI fields
 * when construct runs, from colors and texts to sign-in and provisioning switches. The constructor
 * then turns the reviewAccountNumbers strings into NumberMatchPattern objects, which test a phone
 * number using an optional leading or trailing asterisk as a wildcard. Native code builds
 * Troubleshooting and its nested Action and ActionMatchPair through their @JNI constructors, and
 * they convert into a TroubleshootingSetting.
 */
package cz.dorvezo.cloudsoftphone;

import android.text.TextUtils;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.registration.PhoneNumberConfirmer;
import cz.dorvezo.util.TroubleshootingSetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Initial screen configuration whose fields are filled in by native code.
 */
public class InitialScreen extends Pointer {
    /**
     * Fixed at construction as an unmodifiable list in the same order as reviewAccountNumbers, so
     * later changes to that array are not reflected here.
     */
    public List<NumberMatchPattern> reviewAccountNumberPatterns;

    public InitialScreen() {
        construct();
        // This loop relies on construct having already filled reviewAccountNumbers; an empty array
        // gives an empty list.
        List<NumberMatchPattern> list = new ArrayList<NumberMatchPattern>(reviewAccountNumbers.length);
        for (String pattern : reviewAccountNumbers)
            list.add(new NumberMatchPattern(pattern));
        reviewAccountNumberPatterns = Collections.unmodifiableList(list);
    }

    @JNI
    private native void construct();

    /**
     * Static and answered by native code: maps a portal name string to an int without needing an
     * instance.
     */
    @JNI
    public static native int getWebPortalTypeFromString(String name);

    public static final int TEXT_ALIGNMENT_LEFT = 0;
    public static final int TEXT_ALIGNMENT_RIGHT = 1;
    public static final int TEXT_ALIGNMENT_CENTER = 2;

    public static final int SIGN_IN_OPTIONS_INPUT_FIELDS = 0;
    public static final int SIGN_IN_OPTIONS_QR_CODE = 1;
    public static final int SIGN_IN_OPTIONS_BOTH = 2;
    public static final int SIGN_IN_OPTIONS_NONE = 3;

    /**
     * Static text keys are shared by every InitialScreen instance rather than held per object.
     */
    @JNI
    public static String phoneNumberTextKey;
    @JNI
    public static String passwordTextKey;
    @JNI
    public static String cloudIdTextKey;
    @JNI
    public static String countryCodeTextKey;
    @JNI
    public static String verifyButtonTextKey;
    @JNI
    public static String mainButtonTextKey;
    @JNI
    public static String qrButtonTextKey;
    @JNI
    public static String retryButtonTextKey;

    @JNI
    public String displayLocale;
    @JNI
    public Json.Dict texts;
    @JNI
    public Json.Dict textsLegacy;
    @JNI
    public String[] supportedCountries;
    @JNI
    public String mainTextColor;
    @JNI
    public String bgColor;
    @JNI
    public String progressViewBgColor;
    @JNI
    public String progressViewTintColor;
    @JNI
    public String mainButtonTextColor;
    @JNI
    public String countryButtonBgColor;
    @JNI
    public String countryButtonTextColor;
    @JNI
    public String textFieldBgColor;
    @JNI
    public String textFieldTextColor;
    @JNI
    public String textFieldHintColor;
    @JNI
    public String retryButtonTextColor;
    @JNI
    public String retryButtonBgColor;
    @JNI
    public String retryButtonBorderColor;
    @JNI
    public String[] supportedCloudIds;
    @JNI
    public String privacyPolicyTextColor;
    @JNI
    public String passwordKeyboardType;
    @JNI
    public String peekPasswordOption;
    @JNI
    public String cloudIdKeyboardType;
    @JNI
    public String activityIndicatorColor;
    @JNI
    public int passwordTextAlignment;
    @JNI
    public int cloudIdTextAlignment;
    @JNI
    public boolean clearCredentialsOnEnterBackground;
    @JNI
    public boolean preventCopy;
    @JNI
    public String[] reviewAccountNumbers;
    @JNI
    public String reviewAccountDomain;
    @JNI
    public String hardcodedUsername;
    @JNI
    public String hardcodedPassword;
    @JNI
    public String hardcodedCloudId;
    @JNI
    public String webRegistrationUrl;
    @JNI
    public String webRegistrationUserAgent;
    @JNI
    public int webPortalType;
    @JNI
    public String firstScreenUrl;
    @JNI
    public boolean allowedIntentUriInBrowserTab;
    @JNI
    public boolean allowEmptyProvisioning;
    @JNI
    public boolean readPinFromSms;
    @JNI
    public int retrySeconds;
    @JNI
    public boolean blurScreenWhenInactive;
    @JNI
    public boolean useBundledProvisioning;
    @JNI
    public boolean ignoreMuteSwitchOnMedia;
    @JNI
    public boolean statusBarLightContent;
    @JNI
    public boolean statusBarHidden;
    @JNI
    public int signInOption;
    @JNI
    public PhoneNumberConfirmer phoneNumberConfirmer;
    @JNI
    public Xml cloudLinksTree;
    @JNI
    public boolean mobileIron;
    @JNI
    public Troubleshooting troubleshooting;

    /**
     * Immutable once built: the pattern is parsed once in the constructor, and matches only
     * compares strings.
     */
    public static final class NumberMatchPattern {

        private final boolean mWildcardBefore;
        private final boolean mWildcardAfter;
        private final String mNumber;

        public NumberMatchPattern(String pattern) {
            // Both flags are read from the unmodified pattern, so "**" sets both and reduces to an
            // empty number.
            mWildcardBefore = pattern.startsWith("*");
            mWildcardAfter = pattern.endsWith("*");

            if (mWildcardBefore) {
                pattern = pattern.substring(1);
            }

            if (mWildcardAfter && !pattern.isEmpty()) {
                // Strips the trailing '*' after the leading one is gone, so "*55*" becomes "55"
                // and a lone "*" becomes "", which matches any number.
                pattern = pattern.substring(0, pattern.length() - 1);
            }

            // mNumber is the pattern with at most one leading and one trailing asterisk removed,
            // so "**5" keeps "*5" and only the leading wildcard applies.
            mNumber = pattern;
        }

        /**
         * An empty or null number never matches, even for the match-all pattern. An empty pattern
         * has no wildcards and equals only "", so it matches nothing. Examples: "*123" matches
         * "+420123" through endsWith, "123*" matches "1234" through startsWith, and "123" needs an
         * exact equal.
         */
        boolean matches(String number) {
            if (TextUtils.isEmpty(number)) {
                return false;
            }

            if (mWildcardBefore && mWildcardAfter)
                return number.contains(mNumber);

            if (mWildcardBefore)
                return number.endsWith(mNumber);

            if (mWildcardAfter)
                return number.startsWith(mNumber);

            return number.equals(mNumber);
        }
    }

    public static final class Troubleshooting extends Pointer {
        private final Action mDefaultAction;
        private final ActionMatchPair[] mItems;

        @JNI
        public Troubleshooting(Action defaultAction, ActionMatchPair[] items) {
            mDefaultAction = defaultAction;
            mItems = items;
        }

        public Action getDefaultAction() {
            return mDefaultAction;
        }

        public ActionMatchPair[] getItems() {
            return mItems;
        }

        /**
         * Converts the default action and each item in array order; both mDefaultAction and mItems
         * must be non-null for this to run.
         */
        public TroubleshootingSetting toTroubleshootingSetting() {
            return new TroubleshootingSetting(
                    mDefaultAction.toAction(),
                    Arrays.stream(mItems)
                            .map(ActionMatchPair::toActionWithSelector)
                            .collect(Collectors.toList()));
        }

        public static final class Action extends Pointer {
            /**
             * Method names are compared case-sensitively, so "post" is not ACTION_POST.
             */
            public static final String ACTION_OFF = "Off";
            public static final String ACTION_POST = "Post";
            public static final String ACTION_EMAIL = "Email";

            private final String mMethod;
            private final String mTarget;

            @JNI
            public Action(String method, String target) {
                mMethod = method;
                mTarget = target;
            }

            public String getMethod() {
                return mMethod;
            }

            public String getTarget() {
                return mTarget;
            }

            /**
             * These checks use Objects.equals, so a null method makes all three return false.
             */
            public boolean isOff() {
                return Objects.equals(mMethod, ACTION_OFF);
            }

            public boolean isPost() {
                return Objects.equals(mMethod, ACTION_POST);
            }

            public boolean isEmail() {
                return Objects.equals(mMethod, ACTION_EMAIL);
            }

            public TroubleshootingSetting.Action toAction() {
                TroubleshootingSetting.ActionMode mode;
                // A switch on a null String throws NullPointerException, so mMethod must be set
                // here. Any other name, such as "post", becomes Off. Example: new Action("Email",
                // target).toAction() yields mode Email with the same target.
                switch (mMethod) {
                    case ACTION_POST:
                        mode = TroubleshootingSetting.ActionMode.Post;
                        break;
                    case ACTION_EMAIL:
                        mode = TroubleshootingSetting.ActionMode.Email;
                        break;
                    default:
                        mode = TroubleshootingSetting.ActionMode.Off;
                        break;
                }
                return new TroubleshootingSetting.Action(mode, mTarget);
            }
        }

        public static final class ActionMatchPair extends Pointer {
            private final Action mAction;
            private final String mMatch;

            @JNI
            public ActionMatchPair(Action action, String match) {
                mAction = action;
                mMatch = match;
            }

            public Action getAction() {
                return mAction;
            }

            public String getMatch() {
                return mMatch;
            }

            /**
             * The match string passes through unchanged as the selector next to the converted
             * action.
             */
            public TroubleshootingSetting.ActionWithSelector toActionWithSelector() {
                return new TroubleshootingSetting.ActionWithSelector(
                        mAction.toAction(),
                        mMatch);
            }
        }
    }
}
