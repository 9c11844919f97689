/*
 * Runs the app's exit flow in its own activity. When the shared SoftphoneGuiContext asks for
 * confirmation, it first shows a cancelable confirmation dialog. Otherwise it goes straight to a
 * progress dialog and posts a termination request to ResetService. The activity finishes when the
 * confirmation is declined, when the progress dialog is dismissed, or whenever it is paused.
 */
package cz.dorvezo.softphone.app;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.lifecycle.ResetService;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.util.ApplicationUtil;
import cz.dorvezo.util.ViewUtil;

import java.util.function.BiConsumer;

/**
 * Presents the exit dialog in its own activity and window.
 */
public class ExitDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SoftphoneGuiContext context = SoftphoneGuiContext.instance();

        // confirmExit decides whether the user is asked first; when it is false, the exit starts
        // straight from onCreate.
        if (context.confirmExit.get()) {
            // The callback gets true only from the Exit button. Cancel, back and an outside touch
            // all come in as false.
            AlertDialog dialog = createExitConfirmationDialog((di, exit) -> {
                if (exit) {
                    onExit();
                } else {
                    finish();
                }
                // The dialog is dismissed in both branches, so it does not stay up after the
                // choice has been handled.
                di.dismiss();
            });
            ViewUtil.setDialogShowListener(dialog);
            dialog.show();
        } else {
            onExit();
        }

    }

    // when activity loses its focus (= is not visible anymore) it should be
    // closed
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    private void onExit() {
        // The dismiss listener finishes the activity however the progress dialog closes: through
        // OK, the back key or a touch outside it.
        AlertDialog dialog = createExitProgressDialog(di -> finish());
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();

        // Termination is posted to AndroidUtil.handler instead of being run inline, so it starts
        // only after show() has returned and the current callback has finished.
        AndroidUtil.handler.post(() -> getService(ResetService.class).terminate(ResetService.TerminationIntent.Exit.INSTANCE));
    }

    @NonNull
    private AlertDialog createExitConfirmationDialog(final BiConsumer<DialogInterface, Boolean> onClickListener) {
        return new AlertDialog.Builder(this)
                .setTitle(getString(R.string.exit_app, ApplicationUtil.getApplicationName()))
                .setMessage(getString(R.string.exit_text, ApplicationUtil.getApplicationName()))
                .setPositiveButton(getString(R.string.exit), (di, i) -> onClickListener.accept(di, true))
                .setNegativeButton(getString(android.R.string.cancel), (di, i) -> onClickListener.accept(di, false))
                .setOnCancelListener(di -> onClickListener.accept(di, false))
                .setCancelable(true)
                .create();
    }

    @NonNull
    private AlertDialog createExitProgressDialog(DialogInterface.OnDismissListener listener) {
        // OK only dismisses the dialog, and that dismissal reaches the listener that finishes the
        // activity.
        return ViewUtil.createProgressDialog(this,
                getString(R.string.exit_app, ApplicationUtil.getApplicationName()),
                getString(R.string.exiting))
                .setPositiveButton(getString(R.string.ok), (dialog, i) -> dialog.dismiss())
                .setCancelable(true)
                .setOnDismissListener(listener)
                .create();
    }
}
