package cz.dorvezo.util;

import android.annotation.SuppressLint;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.Log;

/**
 * Tells a single tap, a double tap and a long press on a view apart. A single tap is reported
 * only once it can no longer become a double tap. Clicks made through accessibility services
 * are reported as single taps and long presses.
 */
public class GestureDetector {
    private static final Log LOG = new Log(GestureDetector.class);

    /**
     * Receives the gestures.
     */
    public interface GestureListener {
        /** A single tap. */
        void onClick(View view);

        /** A double tap. */
        void onDoubleClick(View view);

        /**
         * A long press.
         *
         * @return true when it was handled (the user then feels a haptic click).
         */
        boolean onLongClick(View view);
    }

    private final String mName;
    private final GestureListener mListener;

    /**
     * @param name     Name used in log lines.
     * @param listener Receives the gestures.
     */
    public GestureDetector(@NonNull String name, @NonNull GestureListener listener) {
        mName = name;
        mListener = listener;
    }

    /**
     * Starts detecting gestures on the view; replaces its touch, click and long-click listeners.
     * Taps are reported only while the view is clickable, long presses while it is long-clickable.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void setToView(@NonNull View view) {
        final android.view.GestureDetector detector = new android.view.GestureDetector(view.getContext(),
                new android.view.GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDown(MotionEvent e) {
                        return true;
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        if (!view.isClickable()) {
                            return false;
                        }
                        LOG.debug("%s: tap", mName);
                        view.playSoundEffect(android.view.SoundEffectConstants.CLICK);
                        mListener.onClick(view);
                        return true;
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (!view.isClickable()) {
                            return false;
                        }
                        LOG.debug("%s: double tap", mName);
                        mListener.onDoubleClick(view);
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (!view.isLongClickable()) {
                            return;
                        }
                        LOG.debug("%s: long press", mName);
                        if (mListener.onLongClick(view)) {
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        }
                    }
                });

        view.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    break;
                default:
                    break;
            }
            detector.onTouchEvent(event);
            return true;
        });
        // Reached by accessibility services and performClick(), not by touch.
        view.setOnClickListener(mListener::onClick);
        view.setOnLongClickListener(mListener::onLongClick);
    }
}
