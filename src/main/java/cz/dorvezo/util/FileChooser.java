package cz.dorvezo.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import cz.dorvezo.ali.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Lets the user pick files with the system picker on behalf of an activity, e.g. for a web
 * page's file input ({@link #showFileChooser(ValueCallback, WebChromeClient.FileChooserParams)}).
 * <p>
 * Build it while the activity is being constructed (a field initializer): it registers for the
 * activity result then. One pick runs at a time; a new one cancels the previous.
 */
public class FileChooser {
    private static final Log LOG = new Log(FileChooser.class);

    private final ComponentActivity mOwner;
    private final FragmentManager mFragmentManager;
    private final ActivityResultLauncher<Intent> mLauncher;

    /** Receives the result of the running pick; null when none runs. */
    @Nullable
    private Consumer<ActivityResult> mPending;

    /**
     * Registers with the owner; call it before the owner is started.
     */
    public FileChooser(@NonNull ComponentActivity owner, @NonNull FragmentManager fragmentManager) {
        mOwner = owner;
        mFragmentManager = fragmentManager;
        mLauncher = owner.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onResult);
    }

    /**
     * Opens the picker for a web page's file input; the callback gets the picked files, or null
     * when the user cancels or no picker is available.
     *
     * @return true when the picker was opened (the callback will be called), false otherwise (the
     * callback was not called and is not kept).
     */
    public boolean showFileChooser(@NonNull ValueCallback<Uri[]> callback,
                                   @Nullable WebChromeClient.FileChooserParams params) {
        final Intent intent;
        if (params != null) {
            intent = params.createIntent();
            if (params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE) {
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
        } else {
            intent = createGetContentIntent(null, false);
        }
        return launch(intent, result -> {
            Uri[] uris = WebChromeClient.FileChooserParams.parseResult(result.getResultCode(), result.getData());
            if (uris == null && result.getResultCode() == Activity.RESULT_OK) {
                List<Uri> list = parseUris(result);
                uris = list.isEmpty() ? null : list.toArray(new Uri[0]);
            }
            callback.onReceiveValue(uris);
        });
    }

    /**
     * Ends the running pick, handing a cancel to its callback.
     */
    public void cancel() {
        final Consumer<ActivityResult> pending = mPending;
        mPending = null;
        if (pending != null) {
            pending.accept(new ActivityResult(Activity.RESULT_CANCELED, null));
        }
    }

    private boolean launch(Intent intent, Consumer<ActivityResult> onResult) {
        if (mOwner.isFinishing() || mFragmentManager.isDestroyed()) {
            LOG.warning("File chooser owner is gone");
            return false;
        }
        cancel();
        mPending = onResult;
        try {
            mLauncher.launch(intent);
            return true;
        } catch (ActivityNotFoundException | IllegalStateException e) {
            LOG.error("Can't open the file chooser: %s", e);
            mPending = null;
            return false;
        }
    }

    private void onResult(ActivityResult result) {
        final Consumer<ActivityResult> pending = mPending;
        mPending = null;
        if (pending != null) {
            pending.accept(result);
        }
    }

    private static Intent createGetContentIntent(@Nullable String[] mimeTypes, boolean allowMultiple) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes == null || mimeTypes.length == 0) {
            intent.setType("*/*");
        } else if (mimeTypes.length == 1) {
            intent.setType(mimeTypes[0]);
        } else {
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        }
        if (allowMultiple) {
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        }
        return intent;
    }

    private static List<Uri> parseUris(ActivityResult result) {
        final Intent data = result.getData();
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            return Collections.emptyList();
        }
        List<Uri> uris = new ArrayList<>();
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }
}
