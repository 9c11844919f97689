/*
 * A dialog naming the composer's media items whose processing ended in an error. When the dialog
 * is created, it gets the presenter from the host activity, and then reads the current list of
 * item states. When it is dismissed, it tells the host through onMediaErrorDialogDismiss. If the
 * host does not implement DialogInterface, only the generic message is shown and no callback is
 * made.
 */
package cz.dorvezo.softphone.message;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.mvxview.MessageMediaPresenter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells that some media of the composer could not be prepared, naming them. Closing it drops the
 * failed items (through the host's {@link DialogInterface#onMediaErrorDialogDismiss()}).
 */
public class MessageMediaErrorDialog extends DialogFragment {

    /**
     * Implemented by the host activity.
     */
    public interface DialogInterface {
        /**
         * The presenter holding the media items.
         */
        MessageMediaPresenter onShowMediaErrorDialog();

        /**
         * Called from onDismiss after the fragment's own dismissal has run.
         */
        void onMediaErrorDialogDismiss();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        List<String> failed = new ArrayList<>();
        if (getActivity() instanceof DialogInterface) {
            MessageMediaPresenter presenter = ((DialogInterface) getActivity()).onShowMediaErrorDialog();
            // The current LiveData value is read once, so items that fail after the dialog is
            // built are not listed.
            List<MessageMediaPresenter.MediaItemState> states = presenter != null ? presenter.getMediaItemsInfoLiveData().getValue() : null;
            if (states != null) {
                for (MessageMediaPresenter.MediaItemState state : states) {
                    if (state.getProcessState().isError()) {
                        String name = state.getMediaItem().getUri().getLastPathSegment();
                        failed.add(name != null ? name : state.getMediaItem().getUri().toString());
                    }
                }
            }
        }
        String message = getString(R.string.message_media_error);
        if (!failed.isEmpty()) {
            // The generic text comes first, followed by one failed name per line.
            message = message + "\n" + TextUtils.join("\n", failed);
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.message_media_error_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onDismiss(@NonNull android.content.DialogInterface dialog) {
        super.onDismiss(dialog);
        // This runs on every dismissal, whether from the OK button, Back or a touch outside the
        // dialog, so the host drops the failed items in each case.
        if (getActivity() instanceof DialogInterface) {
            ((DialogInterface) getActivity()).onMediaErrorDialogDismiss();
        }
    }
}
