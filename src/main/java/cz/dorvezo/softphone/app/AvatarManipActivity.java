package cz.dorvezo.softphone.app;

import android.content.ActivityNotFoundException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Pair;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.ali.Log;
import cz.dorvezo.app.Activity;
import cz.dorvezo.gui.softphone.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An activity that lets the user make an avatar photo: taken with the camera, picked from the
 * gallery, or from a given image. The result is a square bitmap in {@link #mPhoto}.
 */
public abstract class AvatarManipActivity extends Activity {
    private static final Log LOG = new Log(AvatarManipActivity.class);

    /** Side of the square avatar bitmap, in pixels. */
    private static final int AVATAR_SIZE = 512;

    /** The avatar photo, null when there is none. */
    @Nullable
    protected Bitmap mPhoto;

    // Registered while the activity is constructed, as the Activity Result API requires.
    private final ActivityResultLauncher<Void> mCameraLauncher = registerForActivityResult(
            new ActivityResultContracts.TakePicturePreview(), bitmap -> {
                if (bitmap == null) {
                    onCreateAvatarCancelled();
                    return;
                }
                mPhoto = cropToSquare(bitmap);
                onCreateAvatarSuccess();
            });

    private final ActivityResultLauncher<String> mGalleryLauncher = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                if (uri == null)
                    onCreateAvatarCancelled();
                else
                    createAvatarPhoto(uri);
            });

    /** Sets the avatar photo; null clears it. */
    public void setPhoto(@Nullable Bitmap photo) {
        mPhoto = photo;
    }

    public boolean hasPhoto() {
        return mPhoto != null;
    }

    /** Lets the user choose where the avatar comes from. */
    public void createAvatarPhoto() {
        final List<Pair<String, Runnable>> callbacks = getAvatarPhotoCallbacks();
        final String[] labels = new String[callbacks.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = callbacks.get(i).first;
        new AlertDialog.Builder(this)
                .setTitle(R.string.avatar_photo_title)
                .setItems(labels, (dialog, which) -> callbacks.get(which).second.run())
                .setOnCancelListener(dialog -> onCreateAvatarCancelled())
                .show();
    }

    /** Makes the avatar from the given image. */
    public void createAvatarPhoto(@NonNull Uri source) {
        try (InputStream is = getContentResolver().openInputStream(source)) {
            final Bitmap bitmap = is == null ? null : BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                LOG.warning("Could not decode avatar image %s", source);
                onCreateAvatarCancelled();
                return;
            }
            mPhoto = cropToSquare(bitmap);
            onCreateAvatarSuccess();
        } catch (IOException | SecurityException e) {
            LOG.error("Could not read avatar image %s: %s", source, e);
            onCreateAvatarCancelled();
        }
    }

    /**
     * The choices offered by {@link #createAvatarPhoto()}; subclasses may add to the returned
     * (mutable) list.
     */
    protected List<Pair<String, Runnable>> getAvatarPhotoCallbacks() {
        final List<Pair<String, Runnable>> callbacks = new ArrayList<>();
        callbacks.add(new Pair<>(getString(R.string.avatar_take_photo), this::takePhoto));
        callbacks.add(new Pair<>(getString(R.string.avatar_choose_image), () -> mGalleryLauncher.launch("image/*")));
        return callbacks;
    }

    private void takePhoto() {
        try {
            mCameraLauncher.launch(null);
        } catch (ActivityNotFoundException e) {
            LOG.warning("No camera app");
            onCreateAvatarCancelled();
        }
    }

    /** Called after {@link #mPhoto} was set. */
    protected void onCreateAvatarSuccess() {
    }

    /** Called when no avatar was made. */
    protected void onCreateAvatarCancelled() {
    }

    private static Bitmap cropToSquare(@NonNull Bitmap source) {
        final int side = Math.min(source.getWidth(), source.getHeight());
        final int x = (source.getWidth() - side) / 2;
        final int y = (source.getHeight() - side) / 2;
        final Bitmap square = Bitmap.createBitmap(source, x, y, side, side);
        return side > AVATAR_SIZE ? Bitmap.createScaledBitmap(square, AVATAR_SIZE, AVATAR_SIZE, true) : square;
    }
}
