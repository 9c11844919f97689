/*
 * Draws a contact photo clipped to a circle and, when the status calls for one, a colored ring
 * around it. setBitmap and setStatus only store state and invalidate. onDraw then fits both into
 * the padded square at the center of the view, shrinking the photo by the ring's width.
 */
package cz.dorvezo.softphone.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.theme.Theme;

/**
 * A round contact photo with an optional busy-lamp (BLF) status ring around it.
 */
public class ContactCircleView extends View {
    private final Paint mBitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix mMatrix = new Matrix();
    private Bitmap mBitmap;
    /**
     * Null means no ring, and then the photo takes the full radius.
     */
    private Integer mRingColor;

    public ContactCircleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        // The ring is 3 dp thick; at density 2 that is 6 px.
        mRingPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    /**
     * @param bitmap the photo, or null for none
     */
    public void setBitmap(@Nullable Bitmap bitmap) {
        mBitmap = bitmap;
        // The shader paints the circle with the bitmap. onDraw scales it to cover the whole
        // circle, so the clamped edges stay out of sight.
        mBitmapPaint.setShader(bitmap != null ? new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP) : null);
        invalidate();
    }

    /**
     * Shows a ring in the color of the status; unknown states show none.
     */
    public void setStatus(BusyLampField.State status) {
        mRingColor = ringColorOf(status);
        invalidate();
    }

    private static Integer ringColorOf(BusyLampField.State status) {
        if (status == null) {
            return null;
        }
        switch (status) {
            case Unknown:
            case WaitingForFirstStatusUpdate:
            case NotFound:
                return null;
            case Error:
                return Theme.getColorInt("@busy_lamp_error");
            case Ringing:
                return Theme.getColorInt("@busy_lamp_ringing");
            case Established:
                return Theme.getColorInt("@busy_lamp_busy");
            case DoNotDisturb:
                return Theme.getColorInt("@busy_lamp_dnd");
            // Any state not listed above shows the available color.
            default:
                return Theme.getColorInt("@busy_lamp_available");
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height);
        if (size <= 0) {
            return;
        }
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float ring = mRingColor != null ? mRingPaint.getStrokeWidth() : 0;
        // Leaves room for the ring outside the photo: with size 100 and a 6 px ring, the photo's
        // radius is 44.
        float radius = size / 2f - ring;

        if (mBitmap != null) {
            // The larger factor makes the photo cover the diameter, like a center crop: for
            // diameter 80 and a 200x100 bitmap the factor is max(0.4, 0.8) = 0.8, giving 160x80,
            // which is then centered.
            float scale = Math.max(2 * radius / mBitmap.getWidth(), 2 * radius / mBitmap.getHeight());
            mMatrix.setScale(scale, scale);
            mMatrix.postTranslate(cx - mBitmap.getWidth() * scale / 2f, cy - mBitmap.getHeight() * scale / 2f);
            mBitmapPaint.getShader().setLocalMatrix(mMatrix);
            canvas.drawCircle(cx, cy, radius, mBitmapPaint);
        }
        if (mRingColor != null) {
            mRingPaint.setColor(mRingColor);
            // A stroke straddles its path, so radius 47 paints from 44 to 50 and the ring stays
            // inside the view.
            canvas.drawCircle(cx, cy, size / 2f - ring / 2f, mRingPaint);
        }
    }
}
