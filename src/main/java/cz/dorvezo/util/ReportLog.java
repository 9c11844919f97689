/*
 * Turns a log into a troubleshooting report, as the setting resolved for that log text says. The
 * post mode sends the text as a plain UTF-8 HTTP POST on a daemon thread and reports the outcome
 * with a toast on the main handler. The email mode opens a chooser with a send intent for the file
 * and text, addressed to the target. Any other mode does nothing and returns false.
 */
package cz.dorvezo.util;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.R;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends the log as a troubleshooting report, the way the configuration's
 * {@link TroubleshootingSetting} says: posted to an address (in the background, with a toast on
 * the outcome) or mailed to one.
 */
public class ReportLog implements ShareLogOption {
    private static final Log LOG = new Log(ReportLog.class);

    /**
     * Used for both connecting and reading the response, so a stalled server ends the post after
     * about 30 seconds per phase.
     */
    private static final int TIMEOUT_MS = 30_000;

    private final Activity mActivity;
    private final TroubleshootingSetting mSetting;

    public ReportLog(@NonNull Activity activity, @NonNull TroubleshootingSetting setting) {
        mActivity = activity;
        mSetting = setting;
    }

    @Override
    public boolean share(@NonNull File logFile, @NonNull String logText) {
        final TroubleshootingSetting.Action action = mSetting.resolve(logText);
        final String target = action.getTarget();
        switch (action.getMode()) {
            case Post:
                // A null or empty address fails at once on the caller's thread, before any thread
                // is started.
                if (TextUtils.isEmpty(target)) {
                    LOG.warning("Report post has no address");
                    return false;
                }
                final Thread thread = new Thread(() -> post(target, logText), "ReportLog");
                // True is returned as soon as the post has started, before its outcome is known;
                // the result only shows in the toast.
                thread.setDaemon(true);
                thread.start();
                return true;
            case Email:
                return DeviceLogFiles.startChooser(mActivity,
                        DeviceLogFiles.createSendIntent(mActivity, logFile, logText, target));
            default:
                LOG.info("Troubleshooting reports are off");
                return false;
        }
    }

    private static void post(String address, String text) {
        boolean sent = false;
        HttpURLConnection connection = null;
        try {
            final URL url = new URL(address);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
            final byte[] body = text.getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so it is streamed with a fixed Content-Length
            // instead of being buffered or chunked.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            final int code = connection.getResponseCode();
            // Only 2xx counts as sent; e.g. a 302 or 500 still gives the failure toast.
            sent = code >= 200 && code < 300;
            LOG.info("Report posted, HTTP %d", code);
        } catch (IOException | RuntimeException e) {
            LOG.error("Failed to post the report: %s", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A final copy, so the lambda can capture it.
        final boolean success = sent;
        // post runs on the background thread, so the toast is posted to the main thread's handler.
        AndroidUtil.handler.post(() -> ToastUtil.longToast(success ? R.string.ali_report_sent : R.string.ali_report_failed));
    }
}
