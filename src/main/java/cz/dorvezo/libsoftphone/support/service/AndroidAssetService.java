/*
 * Serves asset listings and streams from the application context's AssetManager, trimming slashes
 * from both ends of each path first, since AssetManager paths are relative to the assets root.
 */
package cz.dorvezo.libsoftphone.support.service;

import android.content.res.AssetManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * {@link AssetService} over the application's {@link AssetManager}.
 */
public final class AndroidAssetService implements AssetService {
    /**
     * Strips one slash at a time from each end, so "/sounds/ring.wav/" becomes "sounds/ring.wav"
     * and "/" becomes the empty string.
     */
    private static String normalize(String path) {
        String result = path;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    private static AssetManager assets() {
        return AndroidUtil.getApplicationContext().getAssets();
    }

    @Nullable
    @Override
    public String[] list(@NonNull String path) throws IOException {
        return assets().list(normalize(path));
    }

    @NonNull
    @Override
    public InputStream open(@NonNull String path) throws IOException {
        return assets().open(normalize(path));
    }
}
