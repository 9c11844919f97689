package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import cz.dorvezo.theme.OnThemeListener;
import cz.dorvezo.theme.rule.Rule;

/**
 * A TextView the theme stylesheet leaves alone: its owner sets colors and text itself.
 */
public class NoThemeAppCompatTextView extends AppCompatTextView implements OnThemeListener {
    public NoThemeAppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Consumes every rule without applying it.
     */
    @Override
    public boolean onTheme(Rule rule) {
        return true;
    }
}
