package cz.dorvezo.browser;

import android.os.Bundle;
import android.text.style.URLSpan;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A link span that opens its address through {@link BrowserUtil#openUrl}, with a title for the
 * browser's back button.
 */
public class BrowserURLSpan extends URLSpan {

    private final String mBackButtonTitle;
    private final Bundle mExtras;

    protected BrowserURLSpan(String url, @Nullable String backButtonTitle, @Nullable Bundle extras) {
        super(url);
        mBackButtonTitle = backButtonTitle;
        mExtras = extras;
    }

    /**
     * @param url             the address
     * @param backButtonTitle title of the button that leads back to the app
     * @param extras          more extras for the browser, or null
     */
    public static BrowserURLSpan of(String url, @Nullable String backButtonTitle, @Nullable Bundle extras) {
        return new BrowserURLSpan(url, backButtonTitle, extras);
    }

    @Override
    public void onClick(@NonNull View widget) {
        BrowserUtil.openUrl(widget.getContext(), getURL(), mBackButtonTitle, mExtras);
    }
}
