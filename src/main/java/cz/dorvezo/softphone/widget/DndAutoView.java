package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.dnd.DnDService;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;

/**
 * A small "do not disturb" indicator, shown while do-not-disturb is on.
 */
public class DndAutoView extends AppCompatTextView {
    public DndAutoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setText(R.string.dnd_indicator);
        setTextColor(Theme.getColorInt("@status_error"));
        setVisibility(View.GONE);
    }

    /**
     * Shows the indicator when do-not-disturb is on for all accounts.
     */
    public void checkForDndAndAutoAllAccounts() {
        update(isDndOn());
    }

    /**
     * Shows the indicator when do-not-disturb is on for the account.
     */
    public void checkForDndAndAuto(String accountId) {
        // Do-not-disturb is set for all accounts at once.
        update(isDndOn());
    }

    private static boolean isDndOn() {
        DnDService service = Embryo.getService(DnDService.class);
        return service != null && service.isDnDGlobalEnabled();
    }

    private void update(boolean dnd) {
        setVisibility(dnd ? View.VISIBLE : View.GONE);
    }
}
