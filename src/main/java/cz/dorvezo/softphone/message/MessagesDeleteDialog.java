/*
 * Builds a confirmation dialog for deleting messages, one attachment or a whole conversation,
 * driven by a DeleteOperation read from the fragment's arguments. Each operation subclass supplies
 * the question's string resource, and its flag decides whether a "for all" check box appears. Each
 * subclass also writes itself into a Parcel so it can live in the argument bundle. On the positive
 * button, the same operation and the check box state go to the host activity if it implements
 * DialogInterface. Subclass parcel constructors read the base flag first, matching the order in
 * which writeToParcel calls super before writing its own fields.
 */
package cz.dorvezo.softphone.message;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.gui.softphone.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Asks to confirm deleting messages, an attachment or a whole conversation. The operation comes in
 * the argument "delete_operation"; when it supports deleting for all parties a check box offers
 * that. The host activity implements {@link DialogInterface} and gets the confirmation.
 */
public class MessagesDeleteDialog extends DialogFragment {

    /**
     * Argument holding the {@link DeleteOperation}.
     */
    public static final String ARG_DELETE_OPERATION = "delete_operation";

    /**
     * Implemented by the host activity.
     */
    public interface DialogInterface {
        /**
         * Called from the positive button with the operation taken from the arguments;
         * deleteForAll is false whenever no check box was shown.
         */
        void onMessagesDeleteConfirmed(DeleteOperation deleteOperation, boolean deleteForAll);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Rebuilt through the subclass's CREATOR; null when the argument is missing.
        final DeleteOperation operation = requireArguments().getParcelable(ARG_DELETE_OPERATION);
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext())
                .setTitle(R.string.delete)
                .setNegativeButton(android.R.string.cancel, null);
        // Without an operation the dialog still appears, but with only the title and Cancel, so
        // nothing can be confirmed.
        if (operation == null) {
            return builder.create();
        }
        builder.setMessage(operation.getMessage());
        // Final so the button listener can capture it; it stays null when deleting for all is not
        // offered, and the listener then passes false.
        final CheckBox forAll;
        if (operation.isDeleteForAllSupported()) {
            forAll = new CheckBox(requireContext());
            // A view needs an id for its checked state to be saved and restored with the dialog's
            // view hierarchy.
            forAll.setId(R.id.messages_delete_for_all);
            forAll.setText(R.string.messages_delete_for_all);
            builder.setView(forAll);
        } else {
            forAll = null;
        }
        builder.setPositiveButton(R.string.delete, (dialog, which) -> {
            // Checked on each tap; if the host activity does not implement DialogInterface, the
            // confirmation is dropped and the dialog just closes.
            if (getActivity() instanceof DialogInterface) {
                ((DialogInterface) getActivity()).onMessagesDeleteConfirmed(operation, forAll != null && forAll.isChecked());
            }
        });
        return builder.create();
    }

    /**
     * What is to be deleted.
     */
    public abstract static class DeleteOperation implements Parcelable {
        /**
         * Always the first value in every subclass's parcel, written as 1 or 0.
         */
        private final boolean mDeleteForAllSupported;

        DeleteOperation(boolean deleteForAllSupported) {
            mDeleteForAllSupported = deleteForAllSupported;
        }

        /**
         * Subclass parcel constructors call this first, so the flag is read before their own
         * fields, in the order writeToParcel wrote them.
         */
        DeleteOperation(Parcel in) {
            mDeleteForAllSupported = in.readInt() != 0;
        }

        /**
         * Whether the items can be deleted for the other parties too.
         */
        public boolean isDeleteForAllSupported() {
            return mDeleteForAllSupported;
        }

        /**
         * The question the dialog asks.
         */
        abstract int getMessage();

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            // Written as an int; the reading constructor treats any non-zero value as true.
            dest.writeInt(mDeleteForAllSupported ? 1 : 0);
        }

        @Override
        public int describeContents() {
            // 0 means the parcel carries no file descriptors.
            return 0;
        }
    }

    /**
     * Deletes the selected messages.
     */
    public static class DeleteMessages extends DeleteOperation {
        /**
         * Kept as a list because the parcel stores a long array; the order follows the iteration
         * order of the set given to the constructor.
         */
        private final List<Long> mEventIds;

        public DeleteMessages(Set<Long> eventIds, boolean deleteForAllSupported) {
            super(deleteForAllSupported);
            // Copies the ids, so later changes to the caller's set do not alter this operation.
            mEventIds = new ArrayList<>(eventIds);
        }

        DeleteMessages(Parcel in) {
            super(in);
            // Reads the array that writeToParcel wrote after the base flag.
            long[] ids = in.createLongArray();
            mEventIds = new ArrayList<>();
            for (long id : ids) {
                mEventIds.add(id);
            }
        }

        public Set<Long> getEventIds() {
            // Builds a new read-only set on each call; the LinkedHashSet keeps the list order, and
            // trying to modify the result throws UnsupportedOperationException.
            return Collections.unmodifiableSet(new LinkedHashSet<>(mEventIds));
        }

        @Override
        int getMessage() {
            return R.string.messages_delete_confirm;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Unboxes into a primitive array; for example, ids 5 and 9 are written after the flag
            // as a two-element long array.
            long[] ids = new long[mEventIds.size()];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = mEventIds.get(i);
            }
            dest.writeLongArray(ids);
        }

        /**
         * Used by Parcel to rebuild a DeleteMessages, for example when the dialog reads its
         * argument.
         */
        public static final Creator<DeleteMessages> CREATOR = new Creator<DeleteMessages>() {
            @Override
            public DeleteMessages createFromParcel(Parcel in) {
                return new DeleteMessages(in);
            }

            @Override
            public DeleteMessages[] newArray(int size) {
                return new DeleteMessages[size];
            }
        };
    }

    /**
     * Deletes one attachment of a message.
     */
    public static class DeleteAttachment extends DeleteOperation {
        private final long mEventId;
        private final String mAttachmentId;

        /**
         * Accepts any id object and keeps only its text from String.valueOf; for example, Integer
         * 42 becomes "42", and a null id becomes "null".
         */
        public DeleteAttachment(long eventId, Object attachmentId, boolean deleteForAllSupported) {
            super(deleteForAllSupported);
            mEventId = eventId;
            mAttachmentId = String.valueOf(attachmentId);
        }

        /**
         * Reads in the order writeToParcel writes: the base flag, then the event id, then the
         * attachment id.
         */
        DeleteAttachment(Parcel in) {
            super(in);
            mEventId = in.readLong();
            mAttachmentId = in.readString();
        }

        public long getEventId() {
            return mEventId;
        }

        /**
         * The attachment's id, in its text form.
         */
        public String getAttachmentId() {
            return mAttachmentId;
        }

        @Override
        int getMessage() {
            return R.string.messages_delete_attachment_confirm;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeLong(mEventId);
            dest.writeString(mAttachmentId);
        }

        /**
         * Used by Parcel to rebuild a DeleteAttachment from the dialog argument.
         */
        public static final Creator<DeleteAttachment> CREATOR = new Creator<DeleteAttachment>() {
            @Override
            public DeleteAttachment createFromParcel(Parcel in) {
                return new DeleteAttachment(in);
            }

            @Override
            public DeleteAttachment[] newArray(int size) {
                return new DeleteAttachment[size];
            }
        };
    }

    /**
     * Deletes a whole conversation.
     */
    public static class DeleteStream extends DeleteOperation {
        private final String mStreamKey;

        public DeleteStream(String streamKey, boolean deleteForAllSupported) {
            super(deleteForAllSupported);
            mStreamKey = streamKey;
        }

        /**
         * Reads the base flag first, then the stream key; writeString and readString carry a null
         * key through as null.
         */
        DeleteStream(Parcel in) {
            super(in);
            mStreamKey = in.readString();
        }

        public String getStreamKey() {
            return mStreamKey;
        }

        @Override
        int getMessage() {
            return R.string.messages_delete_stream_confirm;
        }

        @Override
        public void writeToParcel(@NonNull Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(mStreamKey);
        }

        /**
         * Used by Parcel to rebuild a DeleteStream from the dialog argument.
         */
        public static final Creator<DeleteStream> CREATOR = new Creator<DeleteStream>() {
            @Override
            public DeleteStream createFromParcel(Parcel in) {
                return new DeleteStream(in);
            }

            @Override
            public DeleteStream[] newArray(int size) {
                return new DeleteStream[size];
            }
        };
    }
}
