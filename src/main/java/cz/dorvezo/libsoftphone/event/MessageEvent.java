package cz.dorvezo.libsoftphone.event;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;

import java.util.ArrayList;
import java.util.List;

/**
 * A text message (with optional attachments) in the history. Posting a new message event sends it.
 */
public class MessageEvent extends Event {
    public static final int RESULT_SENT = 2;
    /** Result of a message whose sending failed. */
    public static final int RESULT_FAILED = 4;
    /** Result of an incoming message. */
    public static final int RESULT_RECEIVED = 5;

    @Nullable
    @JNI
    private String mBody;
    @JNI
    final List<EventAttachment> mAttachments = new ArrayList<>();

    @JNI
    public MessageEvent() {
    }

    /**
     * When the message was sent or received, in milliseconds since the epoch.
     */
    public long getTimestamp() {
        return getTime();
    }

    @Nullable
    public String getBody() {
        return mBody;
    }

    public void setBody(@Nullable String body) {
        mBody = body;
    }

    public int getAttachmentCount() {
        return mAttachments.size();
    }

    @NonNull
    public EventAttachment getAttachmentAt(int index) {
        return mAttachments.get(index);
    }

    public void addAttachment(@NonNull EventAttachment attachment) {
        mAttachments.add(attachment);
    }

    /**
     * Removes the attachment with the id (in its text form); false when there is none.
     */
    public boolean removeAttachment(@NonNull String attachmentId) {
        return mAttachments.removeIf(attachment -> String.valueOf(attachment.getId()).equals(attachmentId));
    }
}
