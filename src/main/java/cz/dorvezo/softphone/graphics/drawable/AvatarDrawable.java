package cz.dorvezo.softphone.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.libsoftphone.event.StreamParty;

import java.util.Locale;

/**
 * A round placeholder avatar: a colored circle with the initials of a name (or nothing when
 * there is no name).
 */
public class AvatarDrawable extends Drawable {
    /** Material 500 colors, picked by the hash of the party. */
    private static final int[] COLORS = {
            0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF673AB7, 0xFF3F51B5, 0xFF2196F3,
            0xFF03A9F4, 0xFF00BCD4, 0xFF009688, 0xFF4CAF50, 0xFF8BC34A, 0xFFFF9800,
            0xFFFF5722, 0xFF795548, 0xFF607D8B,
    };

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String mInitials;

    /**
     * @param name  the name to take the initials from, may be null
     * @param color the circle color
     */
    public AvatarDrawable(@Nullable String name, int color) {
        mInitials = initialsOf(name);
        mCirclePaint.setColor(color);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        Rect bounds = getBounds();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), radius, mCirclePaint);
        if (!mInitials.isEmpty()) {
            mTextPaint.setTextSize(radius * 0.9f);
            float y = bounds.exactCenterY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mInitials, bounds.exactCenterX(), y, mTextPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        mCirclePaint.setAlpha(alpha);
        mTextPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        mCirclePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Draws a drawable into a new bitmap of the given size.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, int width, int height) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return Bitmap.createScaledBitmap(((BitmapDrawable) drawable).getBitmap(), Math.max(1, width), Math.max(1, height), true);
        }
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        if (drawable != null) {
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    /**
     * @return a color that stays the same for the same party: its contact, else its number
     */
    public static int pickColor(StreamParty party) {
        if (party == null) {
            return COLORS[0];
        }
        String key = party.contactId;
        if (TextUtils.isEmpty(key)) {
            key = party.getCurrentTransportUri();
        }
        if (TextUtils.isEmpty(key) && party.genericUri != null) {
            key = party.genericUri;
        }
        return pickColor(key);
    }

    /**
     * @return a color that stays the same for the same key
     */
    public static int pickColor(@Nullable String key) {
        if (key == null) {
            return COLORS[0];
        }
        return COLORS[Math.floorMod(key.hashCode(), COLORS.length)];
    }

    private static String initialsOf(@Nullable String name) {
        if (name == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && Character.isLetterOrDigit(word.codePointAt(0))) {
                sb.appendCodePoint(word.codePointAt(0));
                if (sb.length() >= 2) {
                    break;
                }
            }
        }
        return sb.toString().toUpperCase(Locale.getDefault());
    }
}
