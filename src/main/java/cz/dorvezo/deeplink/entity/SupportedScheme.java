package cz.dorvezo.deeplink.entity;

import java.util.Objects;

/**
 * A URI scheme the application answers to, such as {@code csc} for provisioning links.
 */
public final class SupportedScheme {

    /**
     * What a link of the scheme does.
     */
    public enum Type {
        /** Signs in: the link carries a cloud account. */
        Provisioning,
        /** Runs an application command (open a tab, dial, ...). */
        Command,
        /** Dials a number. */
        Call
    }

    private final String mValue;
    private final Type mType;

    public SupportedScheme(String value, Type type) {
        mValue = value;
        mType = type;
    }

    /**
     * The scheme, without the ':'.
     */
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SupportedScheme)) {
            return false;
        }
        SupportedScheme other = (SupportedScheme) o;
        return mValue.equalsIgnoreCase(other.mValue) && mType == other.mType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mValue.toLowerCase(java.util.Locale.ROOT), mType);
    }

    @Override
    public String toString() {
        return mValue + " (" + mType + ")";
    }
}
