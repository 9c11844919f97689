/*
 * Builds a non-cancelable alert dialog whose view is a WebView showing the theme's EULA HTML, with
 * a progress bar above it. The agree button calls onAgreed, which by default sets GuiContext's
 * eulaAgreed key to true. Subclasses can change the title, the view or the agree action by
 * overriding getTitle, getEulaView and onAgreed. Dismissal is forwarded to an optional listener
 * set through setOnDismissListener.
 */
package cz.dorvezo.content;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.R;
import cz.dorvezo.util.Util;
import cz.dorvezo.util.ViewUtil;

public class EulaDialogBase extends DialogFragment {
    /**
     * Null until setOnDismissListener is called; onDismiss checks for null before forwarding.
     */
    DialogInterface.OnDismissListener mOnDismissListener;

    protected void onAgreed() {
        GuiContext.instance().eulaAgreed.set(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // A title of 0 means no title. The default getTitle returns 0, so the base dialog shows no
        // title.
        int title = getTitle();
        if (title != 0) {
            builder.setTitle(title);
        }

        builder.setView(getEulaView());

        // Set on the fragment so that back presses and outside taps do not close it; the agree
        // button is the dialog's only button.
        setCancelable(false);

        builder.setPositiveButton(R.string.agree, (dialog, which) -> {
            onAgreed();
        });

        final AlertDialog dialog = builder.create();
        ViewUtil.setDialogShowListener(dialog);
        return dialog;
    }

    protected View getEulaView() {
        View root = getActivity().getLayoutInflater().inflate(R.layout.eula_layout, null);
        WebView webView = root.findViewById(R.id.eula_web_web);
        ProgressBar progressBar = root.findViewById(R.id.progress_bar);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Hides the progress bar 100 ms after the page finishes, posted on AndroidUtil's
                // handler rather than run inline.
                AndroidUtil.handler.postDelayed(() -> progressBar.setVisibility(View.GONE), 100);
            }
        });
        // The HTML is passed as a string with an explicit MIME type and UTF-8 encoding, not loaded
        // from a URL.
        webView.loadData(Util.getEulaFromTheme(), "text/html", "UTF-8");
        return root;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss(dialog);
        }
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener onDismissListener) {
        mOnDismissListener = onDismissListener;
    }

    protected int getTitle() {
        return 0;
    }
}
