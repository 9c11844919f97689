package cz.dorvezo.util;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.util.TypedValue;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.gui.R;

/**
 * Text view helpers.
 */
public final class TextUtil {
    private TextUtil() {
    }

    /**
     * Keeps the text of the view from being selected, copied or cut (paste into an editable view
     * is also not offered).
     */
    public static void disableCopy(@NonNull TextView view) {
        final ActionMode.Callback refuse = new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
        view.setCustomSelectionActionModeCallback(refuse);
        view.setCustomInsertionActionModeCallback(refuse);
        view.setLongClickable(false);
        view.setTextIsSelectable(false);
    }

    /**
     * Gives the buttons of a shown dialog the application's dialog button text size and font, so
     * long labels fit.
     */
    public static void updateTextSizeButton(@NonNull AlertDialog dialog) {
        final float size = dialog.getContext().getResources().getDimension(R.dimen.ali_dialog_button_text_size);
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            final Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
                ViewUtil.applyFont(button);
            }
        }
    }
}
