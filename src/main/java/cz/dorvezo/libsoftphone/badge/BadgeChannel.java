package cz.dorvezo.libsoftphone.badge;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Objects;

/**
 * What an unread count belongs to (missed calls, messages, ...). A channel may be narrowed to one
 * account; its address is then below the channel's own, e.g. "calls/acc1" below "calls".
 */
public abstract class BadgeChannel {
    /** Separates the channel from the account in an address. */
    public static final char SEPARATOR = '/';

    private final String mAddress;

    protected BadgeChannel(@NonNull String name, @Nullable String accountId) {
        mAddress = accountId == null || accountId.isEmpty() ? name : name + SEPARATOR + accountId;
    }

    /**
     * The address of the count, see {@link BadgeService}.
     */
    @NonNull
    public String getAddress() {
        return mAddress;
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && mAddress.equals(((BadgeChannel) o).mAddress);
    }

    @Override
    public int hashCode() {
        return Objects.hash(getClass(), mAddress);
    }

    @NonNull
    @Override
    public String toString() {
        return "BadgeChannel[" + mAddress + "]";
    }

    /** Missed calls. */
    public static final class Calls extends BadgeChannel {
        static final String NAME = "calls";

        public Calls() {
            this(null);
        }

        public Calls(@Nullable String accountId) {
            super(NAME, accountId);
        }
    }

    /** Unread messages. */
    public static final class Messages extends BadgeChannel {
        static final String NAME = "messages";

        public Messages() {
            this(null);
        }

        public Messages(@Nullable String accountId) {
            super(NAME, accountId);
        }
    }

    /** New voicemail. */
    public static final class VoiceMail extends BadgeChannel {
        static final String NAME = "voicemail";

        public VoiceMail() {
            this(null);
        }

        public VoiceMail(@Nullable String accountId) {
            super(NAME, accountId);
        }
    }

    /** News in the built-in browser tab. */
    public static final class Browser extends BadgeChannel {
        static final String NAME = "browser";

        public Browser() {
            super(NAME, null);
        }
    }

    /** News on the quick-dial tab. */
    public static final class QuickDial extends BadgeChannel {
        static final String NAME = "quickdial";

        public QuickDial() {
            super(NAME, null);
        }
    }

    /** News on the contacts tab. */
    public static final class Contacts extends BadgeChannel {
        static final String NAME = "contacts";

        public Contacts() {
            super(NAME, null);
        }
    }

    /** Unread messages of in-app (Linkup) messaging. */
    public static final class LinkupMessaging extends BadgeChannel {
        static final String NAME = "linkup";

        public LinkupMessaging() {
            this(null);
        }

        public LinkupMessaging(@Nullable String accountId) {
            super(NAME, accountId);
        }
    }
}
