package cz.dorvezo.data;

import android.net.Uri;

import java.util.Objects;

/**
 * One entry of a ringtone or notification-tone list: a title to show and the tone itself, either
 * a {@link Uri} (device or stored file) or a String (name of a theme tone, "silent", or a custom
 * file name).
 */
public class RingtoneItem {
    private final String mTitle;
    private final Object mResource;

    public RingtoneItem(String title, String resource) {
        mTitle = title;
        mResource = resource;
    }

    public RingtoneItem(String title, Uri resource) {
        mTitle = title;
        mResource = resource;
    }

    /**
     * @return the title shown to the user
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @return the tone: a {@link Uri} or a String
     */
    public Object getResource() {
        return mResource;
    }

    /**
     * Items are equal when their tones have the same string form.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof RingtoneItem)) {
            return false;
        }
        return Objects.equals(String.valueOf(mResource), String.valueOf(((RingtoneItem) o).mResource));
    }

    @Override
    public int hashCode() {
        return String.valueOf(mResource).hashCode();
    }

    @Override
    public String toString() {
        return mTitle;
    }
}
