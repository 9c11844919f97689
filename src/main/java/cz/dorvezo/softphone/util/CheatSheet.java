package cz.dorvezo.softphone.util;

import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;

/**
 * Shows a view's content description as a hint when the view is long pressed.
 */
public final class CheatSheet {
    private CheatSheet() {
    }

    /**
     * Sets up the hint for a view. The content description is read at the time of the long press,
     * so later changes are shown.
     */
    public static void setup(@NonNull View view) {
        view.setOnLongClickListener(v -> {
            final CharSequence description = v.getContentDescription();
            if (TextUtils.isEmpty(description))
                return false;
            Toast.makeText(v.getContext(), description, Toast.LENGTH_SHORT).show();
            return true;
        });
    }
}
