package cz.dorvezo.reflect;

import android.content.Context;
import android.content.ContextWrapper;

/**
 * A ContextWrapper whose base context can be attached from outside, e.g. by {@link Inflater}
 * right after it built the object reflectively.
 */
public class PublicContextWrapper extends ContextWrapper {
    public PublicContextWrapper() {
        super(null);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
