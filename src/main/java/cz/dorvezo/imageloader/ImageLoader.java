package cz.dorvezo.imageloader;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.LruCache;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads avatar bitmaps (quick-dial photos, address-book contact photos) on a background thread
 * and hands them to a listener on the main thread. Loaded bitmaps are kept in a small memory
 * cache shared by all loaders.
 */
public class ImageLoader {
    private static final Log LOG = new Log(ImageLoader.class);

    /**
     * Receives a loaded bitmap on the main thread; the bitmap is null when there is no image.
     */
    public interface BitmapLoadListener {
        void onBitmapLoadFinished(@Nullable Bitmap bitmap);
    }

    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "ImageLoader");
        thread.setDaemon(true);
        return thread;
    });

    private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Context mContext;

    private ImageLoader(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static ImageLoader create(Context context) {
        return new ImageLoader(context);
    }

    /**
     * Loads the photo of a quick-dial item.
     *
     * @param fullSize true for the full image, false for an image of quick-dial icon size
     */
    public void loadQuickDialAvatar(QuickDialItem item, boolean fullSize, BitmapLoadListener listener) {
        final File file = item != null ? QuickDialUtil.getPhotoFile(item) : null;
        if (file == null) {
            deliver(listener, null);
            return;
        }
        final int size = fullSize ? 0 : QuickDialUtil.getIconSize();
        final String key = file.getAbsolutePath() + "#" + file.lastModified() + "#" + size;
        Bitmap cached = sCache.get(key);
        if (cached != null) {
            deliver(listener, cached);
            return;
        }
        sExecutor.execute(() -> {
            Bitmap bitmap = decodeFile(file, size);
            if (bitmap != null) {
                sCache.put(key, bitmap);
            }
            deliver(listener, bitmap);
        });
    }

    /**
     * Loads the photo of an address-book contact.
     *
     * @param contactId the address-book contact id; anything else gives no image
     * @param fullSize  true prefers the high-resolution photo
     */
    public void loadContactAvatar(@Nullable String contactId, boolean fullSize, BitmapLoadListener listener) {
        final long id;
        try {
            id = contactId != null ? Long.parseLong(contactId) : -1;
        } catch (NumberFormatException e) {
            deliver(listener, null);
            return;
        }
        if (id < 0) {
            deliver(listener, null);
            return;
        }
        final String key = "contact#" + id + "#" + fullSize;
        Bitmap cached = sCache.get(key);
        if (cached != null) {
            deliver(listener, cached);
            return;
        }
        sExecutor.execute(() -> {
            Bitmap bitmap = null;
            Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id);
            try (InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), uri, fullSize)) {
                if (is != null) {
                    bitmap = BitmapFactory.decodeStream(is);
                }
            } catch (IOException | RuntimeException e) {
                // SecurityException without the contacts permission.
                LOG.warning("Failed to load photo of contact %d: %s", id, e);
            }
            if (bitmap != null) {
                sCache.put(key, bitmap);
            }
            deliver(listener, bitmap);
        });
    }

    private static Bitmap decodeFile(File file, int size) {
        if (!file.isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (size > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= size && options.outHeight / (sample * 2) >= size) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap == null) {
            LOG.warning("Failed to decode %s", file);
        }
        return bitmap;
    }

    private static void deliver(BitmapLoadListener listener, Bitmap bitmap) {
        if (listener != null) {
            AndroidUtil.handler.post(() -> listener.onBitmapLoadFinished(bitmap));
        }
    }
}
