package cz.dorvezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The application's WebView. It keeps track of its live instances so they can all be destroyed at
 * once, and can drop the web session (cookies and web storage).
 */
public class DorvezoWebView extends WebView {
    private static final Log LOG = new Log(DorvezoWebView.class);

    private static final Set<DorvezoWebView> sInstances = Collections.newSetFromMap(new WeakHashMap<>());

    public DorvezoWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        register(this);
    }

    private static synchronized void register(DorvezoWebView view) {
        sInstances.add(view);
    }

    @Override
    public void destroy() {
        synchronized (DorvezoWebView.class) {
            sInstances.remove(this);
        }
        super.destroy();
    }

    /**
     * Destroys every live instance.
     */
    public static void destroyAllWebViews() {
        ArrayList<DorvezoWebView> views;
        synchronized (DorvezoWebView.class) {
            views = new ArrayList<>(sInstances);
        }
        for (DorvezoWebView view : views) {
            view.destroy();
        }
        LOG.debug("Destroyed %d web views", views.size());
    }

    /**
     * Drops the web session: all cookies and web storage.
     */
    public static void destroySession() {
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
            WebStorage.getInstance().deleteAllData();
        } catch (RuntimeException e) {
            // No WebView provider on this device.
            LOG.warning("Failed to clear web session: %s", e);
        }
    }
}
