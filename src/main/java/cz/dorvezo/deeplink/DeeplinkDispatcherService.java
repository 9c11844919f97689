package cz.dorvezo.deeplink;

import android.content.Context;
import android.net.Uri;

/**
 * Sends a recognised deep link on to the part of the application that acts on it.
 */
public interface DeeplinkDispatcherService {

    /**
     * @return true when some part of the application took the link
     */
    boolean dispatch(Context context, Uri uri);
}
