package cz.dorvezo.forms.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.gui.softphone.R;

/**
 * A row of the permissions screen: title, description, the state, a button asking for the
 * permission and (for settings that can be undone, such as battery optimisation) a reset button.
 * The title and description come from the {@code permissionTitle} / {@code permissionDescription}
 * attributes.
 */
public class PermissionView extends LinearLayout {

    /**
     * Told when the user asks for the permission.
     */
    public interface OnPermissionRequested {
        void onPermissionRequested(PermissionView view);
    }

    /**
     * Told when the user asks to undo the setting.
     */
    public interface OnPermissionReset {
        void onPermissionReset(PermissionView view);
    }

    private final TextView mTitle;
    private final TextView mDescription;
    private final TextView mState;
    private final Button mRequest;
    private final Button mReset;
    private OnPermissionRequested mOnPermissionRequested;
    private OnPermissionReset mOnPermissionReset;
    private boolean mGranted;

    public PermissionView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.permission_view, this, true);
        mTitle = findViewById(R.id.permission_title);
        mDescription = findViewById(R.id.permission_description);
        mState = findViewById(R.id.permission_state);
        mRequest = findViewById(R.id.permission_request);
        mReset = findViewById(R.id.permission_reset);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PermissionView);
            mTitle.setText(a.getString(R.styleable.PermissionView_permissionTitle));
            mDescription.setText(a.getString(R.styleable.PermissionView_permissionDescription));
            a.recycle();
        }
        mRequest.setOnClickListener(v -> {
            if (mOnPermissionRequested != null) {
                mOnPermissionRequested.onPermissionRequested(this);
            }
        });
        mReset.setOnClickListener(v -> {
            if (mOnPermissionReset != null) {
                mOnPermissionReset.onPermissionReset(this);
            }
        });
        adjustForPermissionState(false);
    }

    public void setOnPermissionRequested(@Nullable OnPermissionRequested listener) {
        mOnPermissionRequested = listener;
    }

    public void setOnPermissionReset(@Nullable OnPermissionReset listener) {
        mOnPermissionReset = listener;
        adjustReset();
    }

    /**
     * Shows whether the permission is granted; the request button shows only while it is not.
     */
    public void adjustForPermissionState(boolean granted) {
        mGranted = granted;
        mState.setText(granted ? R.string.permission_granted : R.string.permission_not_granted);
        mRequest.setVisibility(granted ? GONE : VISIBLE);
        adjustReset();
    }

    /**
     * For settings that can be undone (e.g. battery optimisation or the default dialer): granted
     * shows the reset button instead of the request button.
     */
    public void adjustForDialerOrBatteryOptimization(boolean granted) {
        adjustForPermissionState(granted);
    }

    private void adjustReset() {
        mReset.setVisibility(mGranted && mOnPermissionReset != null ? VISIBLE : GONE);
    }
}
