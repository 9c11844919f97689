/*
 * Bridges the app's web views to app services: getWebChromeClient lazily builds one inner Client,
 * which uses the outer handler's log, activity, file chooser owner and listener. File inputs go to
 * the owner's file chooser unless the activity is finishing, and each page permission request is
 * decided from the current GuiContext setting. Console output is logged at debug level, and title
 * and progress changes are passed straight on to the listener.
 */
package cz.dorvezo.softphone.browser;

import android.app.Activity;
import android.net.Uri;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.Log;
import cz.dorvezo.content.GuiContext;
import cz.dorvezo.util.FileChooserOwner;

/**
 * The {@link WebChromeClient} of the app's web views: file inputs go to the owner's file chooser,
 * page permission requests are granted only when {@code allowWebViewPermissions} is set, console
 * messages go to the log. A {@link ClientHandlerListener} hears about page titles and progress.
 */
public class ChromeClientHandler {
    /** Optional callbacks about the page. */
    public interface ClientHandlerListener {
        /**
         * Both callbacks have empty defaults, so a listener overrides only the ones it needs.
         */
        default void onReceivedTitle(@Nullable String title) {
        }

        default void onProgressChanged(int progress) {
        }
    }

    private final Log mLog;
    private final Activity mActivity;
    private final FileChooserOwner mFileChooserOwner;
    private final ClientHandlerListener mListener;
    private WebChromeClient mClient;

    public ChromeClientHandler(@NonNull String tag, @NonNull Activity activity,
                               @NonNull FileChooserOwner fileChooserOwner,
                               @NonNull ClientHandlerListener listener) {
        mLog = new Log(ChromeClientHandler.class).scopedFor(tag);
        mActivity = activity;
        mFileChooserOwner = fileChooserOwner;
        mListener = listener;
    }

    /** The client (one per handler). */
    @NonNull
    public WebChromeClient getWebChromeClient() {
        // Created on the first call and then reused, so every caller of this handler gets the same
        // client.
        if (mClient == null)
            mClient = new Client();
        return mClient;
    }

    private class Client extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                         FileChooserParams fileChooserParams) {
            // A finishing activity cannot show a chooser; returning false tells the WebView that
            // filePathCallback will not be called.
            if (mActivity.isFinishing())
                return false;
            return mFileChooserOwner.getFileChooser().showFileChooser(filePathCallback, fileChooserParams);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            final GuiContext context = GuiContext.peekInstance();
            // The setting is read at each request, so a change applies from the next request on; a
            // missing GuiContext or a null setting both count as not allowed and deny.
            if (context != null && Boolean.TRUE.equals(context.allowWebViewPermissions.get())) {
                mLog.info("Granting web permissions to %s", request.getOrigin());
                // Every requested resource is granted at once, e.g. both camera and microphone
                // when the page asks for both.
                request.grant(request.getResources());
            } else {
                mLog.info("Denying web permissions to %s", request.getOrigin());
                request.deny();
            }
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            mLog.debug("console: %s (%s:%d)", consoleMessage.message(), consoleMessage.sourceId(),
                    consoleMessage.lineNumber());
            // Returning true marks the message as handled, so the WebView does not log it again
            // itself.
            return true;
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            mListener.onReceivedTitle(title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            mListener.onProgressChanged(newProgress);
        }
    }
}
