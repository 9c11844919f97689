/*
 * Holds a stream's unsent text and attachment list, copying the list on construction and handing
 * out only a read-only view of it, so later changes to the caller's list do not reach the draft.
 */
package cz.dorvezo.softphone.message.handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.softphone.message.data.GalleryItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A saved, unsent message of a stream: its text and attachments.
 */
public final class DraftData {

    private final String mMessageText;
    private final List<GalleryItem> mAttachments;

    public DraftData(@Nullable String messageText, @Nullable List<GalleryItem> attachments) {
        mMessageText = messageText;
        mAttachments = attachments != null ? new ArrayList<>(attachments) : new ArrayList<>();
    }

    @Nullable
    public String getMessageText() {
        return mMessageText;
    }

    @NonNull
    public List<GalleryItem> getAttachments() {
        return Collections.unmodifiableList(mAttachments);
    }

    /**
     * Whether there is neither text nor an attachment.
     */
    public boolean isEmpty() {
        // Text of only whitespace counts as none, so a draft of "  " with no attachments is empty.
        return (mMessageText == null || mMessageText.trim().isEmpty()) && mAttachments.isEmpty();
    }
}
