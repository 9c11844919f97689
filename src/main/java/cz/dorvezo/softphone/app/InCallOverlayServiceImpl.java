package cz.dorvezo.softphone.app;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.call.CallUIService;
import cz.dorvezo.softphone.overlay.InCallOverlayService;
import cz.dorvezo.startup.Embryo;

/**
 * A "back to call" bubble drawn over other apps (needs the draw-over-apps permission); tapping it
 * opens the call screen.
 */
public class InCallOverlayServiceImpl implements InCallOverlayService {
    private static final Log LOG = new Log(InCallOverlayServiceImpl.class);

    @Nullable
    private TextView mView;

    @Override
    public boolean show() {
        if (mView != null)
            return true;
        final Context context = AndroidUtil.getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            LOG.info("No permission to draw over other apps");
            return false;
        }
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null)
            return false;
        final TextView view = new TextView(context);
        view.setText(R.string.back_to_call);
        view.setPadding(24, 16, 24, 16);
        view.setBackgroundResource(R.color.home_back_to_call);
        view.setOnClickListener(v -> {
            if (Embryo.hasService(CallUIService.class))
                Embryo.getService(CallUIService.class).startCallActivity(context);
            hide();
        });
        final WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        try {
            wm.addView(view, lp);
        } catch (RuntimeException e) {
            LOG.warning("Cannot show the overlay: %s", e);
            return false;
        }
        mView = view;
        return true;
    }

    @Override
    public void hide() {
        if (mView == null)
            return;
        final WindowManager wm = (WindowManager) AndroidUtil.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            if (wm != null)
                wm.removeView(mView);
        } catch (RuntimeException e) {
            LOG.warning("Cannot hide the overlay: %s", e);
        }
        mView = null;
    }

    @Override
    public boolean isShown() {
        return mView != null;
    }
}
