/*
 * Lists the main screen tabs, each with a lowercase tag used as its persistent and parcel form and
 * a default ordering policy. from(String) matches tags regardless of case. A parcel stores only
 * the tag, so reading it back resolves through the same lookup. Badge channels map to tabs and
 * back: voicemail badges belong to KEYPAD, and CONFERENCING has no channel in either direction.
 */
package cz.dorvezo.softphone.app;

import android.os.Parcel;
import android.os.Parcelable;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.badge.BadgeChannel;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

public enum Tab implements Parcelable {
    QUICK_DIAL("qd", DefaultOrderPolicy.ANY),

    HISTORY("history", DefaultOrderPolicy.ANY),

    KEYPAD("keypad", DefaultOrderPolicy.ANY),

    CONTACTS("contacts", DefaultOrderPolicy.ANY),

    MESSAGES("messages", DefaultOrderPolicy.ANY),

    BROWSER("browser", DefaultOrderPolicy.LAST),

    CONFERENCING("conferencing", DefaultOrderPolicy.ANY),

    LINKUP_MESSAGING("linkup_messaging", DefaultOrderPolicy.ANY),
    ;


    public final DefaultOrderPolicy defaultOrderPolicy;
    public final String tag;

    Tab(String tag, DefaultOrderPolicy defaultOrderPolicy) {
        this.defaultOrderPolicy = defaultOrderPolicy;
        this.tag = tag;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the tag is written; createFromParcel reads it back through from(String), which
        // yields null if no constant has that tag.
        dest.writeString(tag);
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            return from(in.readString());
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };

    /**
     * Returns a string resource id for each of the eight constants; 0 follows the switch for any
     * constant without a case.
     */
    public static int getTabNameRes(Tab tab) {
        switch (tab) {
            case QUICK_DIAL:
                return R.string.tab_quick_dial;
            case KEYPAD:
                return R.string.tab_keypad;
            case HISTORY:
                return R.string.tab_history;
            case CONTACTS:
                return R.string.tab_contacts;
            case MESSAGES:
                return R.string.tab_messages;
            case BROWSER:
                return R.string.tab_browser;
            case CONFERENCING:
                return R.string.tab_conferencing;
            case LINKUP_MESSAGING:
                return R.string.tab_linkup_messaging;
        }
        return 0;
    }

    /**
     * Both sides are lowercased with the root locale so matching does not depend on the device
     * language. For example "QD" and "qd" both give QUICK_DIAL; an unknown tag or null gives null.
     */
    public static Tab from(String tag) {
        if (tag == null) {
            return null;
        }
        final String iTag = tag.toLowerCase(Locale.ROOT);
        return Arrays.stream(Tab.values()).filter(t -> t.tag.toLowerCase(Locale.ROOT).equals(iTag))
                .findAny()
                .orElse(null);
    }

    /**
     * The checks use instanceof on channel subtypes. A channel matching none of them, including
     * null, gives an empty result.
     */
    public static Optional<Tab> from(BadgeChannel channel) {
        if (channel instanceof BadgeChannel.Messages) {
            return Optional.of(MESSAGES);
        }

        if (channel instanceof BadgeChannel.VoiceMail) {
            return Optional.of(KEYPAD);
        }

        if (channel instanceof BadgeChannel.Calls) {
            return Optional.of(HISTORY);
        }

        if (channel instanceof BadgeChannel.Browser) {
            return Optional.of(BROWSER);
        }

        if (channel instanceof BadgeChannel.QuickDial) {
            return Optional.of(QUICK_DIAL);
        }

        if (channel instanceof BadgeChannel.Contacts) {
            return Optional.of(CONTACTS);
        }

        if (channel instanceof BadgeChannel.LinkupMessaging) {
            return Optional.of(LINKUP_MESSAGING);
        }

        return Optional.empty();
    }

    /**
     * Builds a new channel object on each call. CONFERENCING has no case and yields empty, which
     * is consistent with from(BadgeChannel) never returning it.
     */
    public Optional<BadgeChannel> toChannel() {
        switch (this) {
            case QUICK_DIAL:
                return Optional.of(new BadgeChannel.QuickDial());
            case KEYPAD:
                return Optional.of(new BadgeChannel.VoiceMail());
            case HISTORY:
                return Optional.of(new BadgeChannel.Calls());
            case CONTACTS:
                return Optional.of(new BadgeChannel.Contacts());
            case MESSAGES:
                return Optional.of(new BadgeChannel.Messages());
            case BROWSER:
                return Optional.of(new BadgeChannel.Browser());
            case LINKUP_MESSAGING:
                return Optional.of(new BadgeChannel.LinkupMessaging());
        }

        return Optional.empty();
    }
}
