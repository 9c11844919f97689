/*
 * Shows the pending call action sheet from CallActionSheetService as a list dialog with one item
 * per config entry, then finishes the activity. Picking an item clears the service's pending
 * config, stores the chosen dial action in the event's transients under "dialAction" and passes
 * the event to onPostEvent. A message event gets the action as dial-action-set JSON; a call event
 * gets the action id, but only after isApplicableForCall accepts it. Cancelling passes the event
 * to onDismissEvent unchanged. With no pending config the activity closes without showing
 * anything.
 */
package cz.dorvezo.content;

import android.os.Bundle;
import android.text.SpannableString;

import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.data.nrewrite.NRewriting;
import cz.dorvezo.gui.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfig;
import cz.dorvezo.libsoftphone.data.CallActionSheetConfigEntry;
import cz.dorvezo.libsoftphone.data.DialAction;
import cz.dorvezo.libsoftphone.data.DialActionItem;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.event.CallEvent;
import cz.dorvezo.libsoftphone.event.Event;
import cz.dorvezo.libsoftphone.event.MessageEvent;
import cz.dorvezo.util.ToastUtil;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

import java.util.stream.IntStream;

public abstract class CallActionSheetConfigDialogActivity extends Activity {
    /**
     * Set once in onCreate and read again inside the item click listener, which runs later, to
     * clear the pending config.
     */
    private CallActionSheetService mCallActionSheetService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        mCallActionSheetService = getService(CallActionSheetService.class);
        CallActionSheetConfig currentActionSheetConfig = mCallActionSheetService.getCurrentActionSheetConfig();
        // Nothing to show without a config, and the title and label code below would dereference
        // null, so the activity closes and returns before building the dialog.
        if (currentActionSheetConfig == null) {
            finish();
            return;
        }


        // The title names remote user 0 of the event, read again from the service, which still
        // holds the same config at this point.
        setTitle(
                AndroidUtil.getResources().getString(
                    R.string.dial_action_sheet_title,
                    Util.getUserName(mCallActionSheetService.getCurrentActionSheetConfig().event.getRemoteUser(0))
                )
        );

        // The labels array runs parallel to entries, so the dialog's click position indexes
        // entries directly: a tap on item 2 acts on entries[2].
        SpannableString[] actionLabels = new SpannableString[currentActionSheetConfig.entries.length];
        int i = 0;
        for(CallActionSheetConfigEntry entry : currentActionSheetConfig.entries) {
            actionLabels[i] = Util.getFontSpannableString(entry.getLabel());
            i++;
        }

        AlertDialog dialog = new AlertDialog.Builder(this).setItems(actionLabels, (dialogInterface, pos) -> {
            DialAction action = currentActionSheetConfig.entries[pos].action;
            // Cleared before any branch, including the rejected-call branch below, so the service
            // no longer holds this config whatever happens next.
            mCallActionSheetService.setCurrentActionSheetConfig(null);
            if (currentActionSheetConfig.event instanceof MessageEvent) {
                currentActionSheetConfig.event.transients.put("dialAction", DialActionSet.dialActionSetForMessageAction(action).asJson());
            }
            else if (currentActionSheetConfig.event instanceof CallEvent) {
                // On rejection neither onPostEvent nor onDismissEvent runs. dismiss() does not
                // fire the OnCancelListener, so the event is dropped after the toast.
                if (!isApplicableForCall(action)) {
                    ToastUtil.longToast(R.string.dial_action_cannot_apply);
                    dialogInterface.dismiss();
                    finish();
                    return;
                }

                currentActionSheetConfig.event.transients.put("dialAction", action.id);
            }
            // Events that are neither message nor call events are posted without a "dialAction"
            // transient.
            handleEvent(currentActionSheetConfig.event, true);
        }).setOnCancelListener(dialogInterface -> handleEvent(currentActionSheetConfig.event, false))
        .create();

        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }

    /**
     * Finds the first stored dial action item whose action equals the given one, over indices 0 to
     * count-1. With a count of 0 the range is empty and the result is null. No match counts as
     * applicable; a match is applicable only if its rewriting XML contains a dial action.
     */
    private boolean isApplicableForCall(DialAction action) {
        DialActionItem resolved = IntStream.rangeClosed(0, Instance.Storage.DialAction.getActionCount() - 1)
                .mapToObj(i -> Instance.Storage.DialAction.getActionItem(i).clone())
                .filter(dialActionItem -> dialActionItem.getAction().equals(action))
                .findFirst()
                .orElse(null);
        return resolved == null || new NRewriting(resolved.getRewritingXml()).containsDialAction();
    }

    /**
     * Both dialog outcomes end here, so the activity always finishes after exactly one subclass
     * callback.
     */
    private void handleEvent(Event event, boolean hasChoosenOption) {
        if (hasChoosenOption) {
            onPostEvent(event);
        }
        else {
            onDismissEvent(event);
        }
        finish();
    }


    protected abstract void onPostEvent(Event event);
    protected abstract void onDismissEvent(Event event);
}
