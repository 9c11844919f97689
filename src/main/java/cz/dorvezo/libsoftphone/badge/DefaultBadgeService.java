/*
 * Keeps a map from address to positive count. The map is filled once from shared preferences on
 * first use and rewritten to them in full after every change. Reads add up every stored address at
 * or below the one asked for. Increment and decrement change only the exact address, through
 * setCount, and clearCount drops the address together with everything below it.
 */
package cz.dorvezo.libsoftphone.badge;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * {@link BadgeService} keeping the counts in shared preferences, so they survive a restart.
 */
public class DefaultBadgeService implements BadgeService {
    private static final Log LOG = new Log(DefaultBadgeService.class);
    private static final String PREFS_NAME = "cz.dorvezo.libsoftphone.badges";

    /**
     * Only counts above zero are kept here; a missing key means zero.
     */
    private final Map<String, Integer> mCounts = new HashMap<>();
    private boolean mLoaded;

    @Override
    public synchronized int getCount(@NonNull String address) {
        load();
        int total = 0;
        for (Map.Entry<String, Integer> entry : mCounts.entrySet()) {
            if (isAtOrBelow(entry.getKey(), address)) {
                total += entry.getValue();
            }
        }
        return total;
    }

    public void setCount(@NonNull String address, int count) {
        synchronized (this) {
            load();
            // Zero or less removes the key, so decrementing from 1, or decrementing an absent
            // address (max(0, 0 - 1) = 0), leaves no entry behind.
            if (count <= 0) {
                mCounts.remove(address);
            } else {
                mCounts.put(address, count);
            }
            store();
        }
    }

    @Override
    public void increment(@NonNull String address) {
        int count;
        synchronized (this) {
            load();
            count = mCounts.getOrDefault(address, 0) + 1;
        }
        setCount(address, count);
    }

    @Override
    public void decrement(@NonNull String address) {
        int count;
        synchronized (this) {
            load();
            count = Math.max(0, mCounts.getOrDefault(address, 0) - 1);
        }
        setCount(address, count);
    }

    @Override
    public void clearCount(@NonNull String address) {
        synchronized (this) {
            load();
            mCounts.keySet().removeIf(key -> isAtOrBelow(key, address));
            store();
        }
        LOG.debug("Badge %s cleared", address);
    }

    private static boolean isAtOrBelow(String key, String address) {
        // The appended separator stops "calls" from matching "callsX": "calls/acc1" starts with
        // "calls/" and is counted, while "callsX" is not.
        return key.equals(address) || key.startsWith(address + BadgeChannel.SEPARATOR);
    }

    private void load() {
        // Without a context nothing is read and mLoaded stays false, so a later call tries again.
        if (mLoaded || AndroidUtil.getContext() == null) {
            return;
        }
        mLoaded = true;
        for (Map.Entry<String, ?> entry : getPrefs().getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                mCounts.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
    }

    private void store() {
        if (AndroidUtil.getContext() == null) {
            return;
        }
        // Clearing first makes the preferences mirror the map, so removed addresses vanish from
        // storage too; apply writes in the background.
        SharedPreferences.Editor editor = getPrefs().edit().clear();
        for (Map.Entry<String, Integer> entry : mCounts.entrySet()) {
            editor.putInt(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    private static SharedPreferences getPrefs() {
        return AndroidUtil.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
