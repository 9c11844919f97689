package cz.dorvezo.cloudsoftphone.whitelabel.schema;

import androidx.annotation.NonNull;

/**
 * The white-label values an application build may set in its resources. Each key names a string
 * resource; {@code WhitelabelUtil.getResValue} reads it, with a default for builds that do not set
 * it.
 */
public final class WhitelabelSchema {

    /**
     * A white-label value: the name of the string resource that holds it.
     */
    public static final class Key {
        private final String mResourceName;

        Key(String resourceName) {
            mResourceName = resourceName;
        }

        public String getResourceName() {
            return mResourceName;
        }

        @NonNull
        @Override
        public String toString() {
            return mResourceName;
        }
    }

    /** The address of the privacy policy linked from the sign-in screens. */
    public static final Key privacyPolicyLink = new Key("whitelabel_privacy_policy_link");

    private WhitelabelSchema() {
    }
}
