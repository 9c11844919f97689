package cz.dorvezo.softphone.app;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.CallActionSheetConfigDialogActivity;
import cz.dorvezo.content.CallActionSheetService;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.event.Event;

/**
 * The call action sheet that the engine opens when a dial action leaves the choice to the user:
 * the event goes back to the engine with the chosen action, or is dropped when the sheet is
 * cancelled.
 */
public class CallActionSheetDialogActivity extends CallActionSheetConfigDialogActivity {
    private static final Log LOG = new Log(CallActionSheetDialogActivity.class);

    @Override
    protected void onPostEvent(Event event) {
        final int result = Instance.Events.post(event);
        if (result != 0) {
            LOG.warning("Posting the event with the chosen action failed: %d", result);
        }
    }

    @Override
    protected void onDismissEvent(Event event) {
        getService(CallActionSheetService.class).setCurrentActionSheetConfig(null);
    }
}
