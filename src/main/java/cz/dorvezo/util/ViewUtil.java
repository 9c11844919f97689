package cz.dorvezo.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.text.TextUtilsCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.dorvezo.font.FontService;
import cz.dorvezo.startup.Embryo;

import java.util.Locale;

/**
 * View helpers: the application font on dialogs, snackbars and menus, progress dialogs and
 * layout direction.
 */
public final class ViewUtil {
    private ViewUtil() {
    }

    /**
     * Makes the dialog apply the application font to its texts when it is shown. Replaces any
     * show listener set before.
     */
    public static void setDialogShowListener(@NonNull Dialog dialog) {
        dialog.setOnShowListener(d -> {
            if (dialog.getWindow() != null) {
                applyFont(dialog.getWindow().getDecorView());
            }
        });
    }

    /**
     * Applies the application font to the snackbar's message and action.
     */
    public static void applyFontToSnackbar(@NonNull Snackbar snackbar) {
        applyFont(snackbar.getView());
    }

    /**
     * A dialog builder showing an indeterminate progress bar beside the message. The caller adds
     * buttons and listeners and creates it.
     */
    @NonNull
    public static AlertDialog.Builder createProgressDialog(@NonNull Context context, @Nullable String title,
                                                           @Nullable String message) {
        final int padding = Units.dp(24);
        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.setPadding(padding, padding / 2, padding, padding / 2);

        final ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTypeface(getDefaultFont());
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        params.setMarginStart(padding);
        layout.addView(messageView, params);

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout);
    }

    /**
     * Sets the application font on the view and, for a group, on every text view inside it;
     * bold and italic styles are kept.
     */
    public static void applyFont(@Nullable View view) {
        applyFont(view, getDefaultFont());
    }

    private static void applyFont(@Nullable View view, Typeface font) {
        if (view instanceof TextView) {
            final TextView textView = (TextView) view;
            final Typeface current = textView.getTypeface();
            final int style = current != null ? current.getStyle() : Typeface.NORMAL;
            textView.setTypeface(Typeface.create(font, style));
        } else if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyFont(group.getChildAt(i), font);
            }
        }
    }

    /**
     * The application's default font, or the system default before the services are bound.
     */
    @NonNull
    static Typeface getDefaultFont() {
        final FontService fontService = Embryo.getService(FontService.class);
        final Typeface font = fontService != null ? fontService.getDefaultFont() : null;
        return font != null ? font : Typeface.DEFAULT;
    }

    /**
     * Helpers that depend on the platform's view API.
     */
    public static final class API {
        private API() {
        }

        /**
         * Sets the application font on the titles of the menu's items; with subMenusOnly, only on
         * the items of its submenus.
         */
        public static void applyFontToMenu(@Nullable Menu menu, boolean subMenusOnly) {
            if (menu == null) {
                return;
            }
            for (int i = 0; i < menu.size(); i++) {
                final MenuItem item = menu.getItem(i);
                if (!subMenusOnly) {
                    applyFontToItem(item);
                }
                final SubMenu subMenu = item.getSubMenu();
                if (subMenu != null) {
                    applyFontToMenu(subMenu, false);
                }
            }
        }

        private static void applyFontToItem(MenuItem item) {
            final CharSequence title = item.getTitle();
            if (!TextUtils.isEmpty(title)) {
                item.setTitle(Util.getFontSpannableString(title));
            }
        }

        /**
         * True when the current locale is written right to left.
         */
        public static boolean isRtl() {
            return TextUtilsCompat.getLayoutDirectionFromLocale(Locale.getDefault())
                    == View.LAYOUT_DIRECTION_RTL;
        }

        /**
         * True when the view is laid out right to left.
         */
        public static boolean isRtl(@NonNull View view) {
            return view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        /**
         * A text view styled by the given theme attribute, in the application font.
         */
        @NonNull
        public static TextView createTextView(@NonNull Context context, @AttrRes int style) {
            final TextView textView = new TextView(context, null, style);
            applyFont(textView);
            return textView;
        }
    }
}
