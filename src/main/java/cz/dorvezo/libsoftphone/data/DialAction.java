/*
 * Wraps a string id that names an action, such as a kind of call, a text or an options menu, and
 * gives it value equality, a localized label and Parcelable support. Predefined actions are
 * constants, and some are grouped into call, text and options lists. from() builds a new instance
 * for any string, whether or not it matches a constant. Equality and hashing use only the id, so a
 * parsed action equals the matching constant. Parcelling writes just the id, and CREATOR reads it
 * back through the Parcel constructor.
 */
package cz.dorvezo.libsoftphone.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.JNI;

import java.util.List;
import java.util.Optional;

public class DialAction implements Parcelable {

    /**
     * Each constant is built from its id string. equals compares ids, so these constants are
     * matched by value, never by identity.
     */
    public static final DialAction AUTO_CALL = new DialAction("autoCall");
    public static final DialAction AUTO_MEDIA_CALL = new DialAction("autoMediaCall");
    public static final DialAction VOICE_CALL = new DialAction("voiceCall");
    public static final DialAction VIDEO_CALL = new DialAction("videoCall");
    public static final DialAction GSM_CALL = new DialAction("gsmCall");
    public static final DialAction FORCE_OFFNET_CALL = new DialAction("forceOffnet");
    public static final DialAction WEB_CALLBACK = new DialAction("webCallback");
    public static final DialAction CALL_THROUGH = new DialAction("callThrough");
    public static final DialAction TEXT = new DialAction("text");
    public static final DialAction LINKUP_TEXT = new DialAction("linkupText");
    public static final DialAction FORCE_OFFNET_TEXT = new DialAction("forceOffnetText");
    public static final DialAction SHOW_OPTIONS = new DialAction("options");
    public static final DialAction SHOW_GSM_OPTIONS = new DialAction("gsmOptions");
    public static final DialAction SHOW_CUSTOM_OPTIONS = new DialAction("customOptions");
    public static final DialAction SHARE_IMAGE = new DialAction("shareImage");
    public static final DialAction SHARE_AUDIO = new DialAction("shareAudio");
    public static final DialAction SHARE_VIDEO = new DialAction("shareVideo");
    public static final DialAction SHARE_LOCATION = new DialAction("shareLocation");
    public static final DialAction COPY_NUMBER = new DialAction("copyNumber");
    public static final DialAction OPEN_URL = new DialAction("openUrl");
    public static final DialAction OFF = new DialAction("off");
    /**
     * The List.of lists are immutable. The share actions, COPY_NUMBER, OPEN_URL and OFF belong to
     * none of the three groups.
     */
    public static final List<DialAction> CALL_DIAL_ACTIONS = List.of(
            DialAction.AUTO_CALL,
            DialAction.AUTO_MEDIA_CALL,
            DialAction.VOICE_CALL,
            DialAction.VIDEO_CALL,
            DialAction.GSM_CALL,
            DialAction.FORCE_OFFNET_CALL,
            DialAction.WEB_CALLBACK,
            DialAction.CALL_THROUGH
    );
    public static final List<DialAction> TEXT_DIAL_ACTIONS = List.of(
            DialAction.TEXT,
            DialAction.LINKUP_TEXT,
            DialAction.FORCE_OFFNET_TEXT
    );
    public static final List<DialAction> OPTIONS_DIAL_ACTIONS = List.of(
            DialAction.SHOW_OPTIONS,
            DialAction.SHOW_GSM_OPTIONS,
            DialAction.SHOW_CUSTOM_OPTIONS
    );

    public static final Creator<DialAction> CREATOR = new Creator<DialAction>() {
        public DialAction createFromParcel(android.os.Parcel source) {
            return new DialAction(source);
        }

        public DialAction[] newArray(int size) {
            return new DialAction[size];
        }
    };

    /**
     * Returns null for a null id. It wraps any other string, including an empty one, without
     * checking it against the constants.
     */
    public static DialAction from(@Nullable String id) {
        return id == null ? null : new DialAction(id);
    }

    /**
     * Null and empty ids both give Optional.empty(): from() yields null or an action whose isEmpty
     * is true. Only a non-empty id reaches Optional.of.
     */
    @NonNull
    public static Optional<DialAction> fromOptional(@Nullable String id) {
        DialAction dialAction = from(id);
        if (isEmpty(dialAction)) {
            return Optional.empty();
        }

        return Optional.of(dialAction);
    }

    /**
     * Private, so outside code gets instances only from the constants, from(), CREATOR or the
     * Parcel constructor.
     */
    @JNI
    private DialAction(@NonNull String id) {
        this.id = id;
    }

    @JNI
    @Override
    public boolean equals(@Nullable Object obj) {
        // The instanceof check is also false for null. A matching object is passed on to the typed
        // overload.
        return (obj instanceof DialAction) && equals((DialAction) obj);
    }

    /**
     * Compares ids with String.equals. For example, from("voiceCall") equals VOICE_CALL even
     * though the two are distinct objects.
     */
    public boolean equals(@Nullable DialAction other) {
        return other != null && is(other.id);
    }

    /**
     * Uses only the id's hash, which keeps hashCode consistent with equals for use in hash-based
     * collections.
     */
    @Override
    public int hashCode() {
        return id.hashCode();
    }

    public boolean is(@NonNull String id) {
        return this.id.equals(id);
    }

    @NonNull
    @JNI
    @Override
    public String toString() {
        return this.id;
    }

    /**
     * Compares the id against the constants one by one and returns the text looked up for the
     * first match. SHOW_CUSTOM_OPTIONS, OPEN_URL and any id not among the constants fall through
     * to an empty string rather than throwing.
     */
    public String getLabel() {
        if (id.equals(AUTO_CALL.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_auto_call");
        } else if (id.equals(AUTO_MEDIA_CALL.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_auto_media_call");
        } else if (id.equals(VOICE_CALL.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_voice_call");
        } else if (id.equals(VIDEO_CALL.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_video_call");
        } else if (id.equals(GSM_CALL.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_gsm_call");
        } else if (id.equals(WEB_CALLBACK.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_web_callback");
        } else if (id.equals(CALL_THROUGH.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_call_through");
        } else if (id.equals(TEXT.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_text");
        } else if (id.equals(LINKUP_TEXT.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_linkup_text");
        } else if (id.equals(SHOW_OPTIONS.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_options");
        } else if (id.equals(SHOW_GSM_OPTIONS.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_gsm_options");
        } else if (id.equals(OFF.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_off");
        } else if (id.equals(SHARE_IMAGE.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_share_image");
        } else if (id.equals(SHARE_AUDIO.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_share_audio");
        } else if (id.equals(SHARE_VIDEO.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_share_video");
        } else if (id.equals(SHARE_LOCATION.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_share_location");
        } else if (id.equals(COPY_NUMBER.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_copy_number");
        } else if (id.equals(FORCE_OFFNET_CALL.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_force_offnet_call");
        } else if (id.equals(FORCE_OFFNET_TEXT.id)) {
            return AndroidUtil.getText("dorvezo_dial_action_force_offnet_text");
        } else {
            return "";
        }
    }

    /**
     * TextUtils.isEmpty treats a null id and a zero-length id alike as empty.
     */
    public boolean isEmpty() {
        return TextUtils.isEmpty(id);
    }

    /**
     * Null-safe form: a null reference counts as empty, so callers need no separate null check.
     */
    public static boolean isEmpty(@Nullable DialAction dialAction) {
        return dialAction == null || dialAction.isEmpty();
    }

    /**
     * The final id is the action's whole state. equals, hashCode, toString, getLabel and
     * writeToParcel read only this field.
     */
    @JNI
    public final String id;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        // Writes only the id, which is exactly what the Parcel constructor reads back, keeping the
        // two in step.
        dest.writeString(id);
    }

    // Used by CREATOR to restore a dial action from a parcel.
    public DialAction(Parcel source) {
        this.id = source.readString();
    }
}
