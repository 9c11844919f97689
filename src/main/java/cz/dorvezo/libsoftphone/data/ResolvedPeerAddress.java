/*
 * Adds native lookups to PeerAddress that resolve the stored address into a country code, ISO and
 * Olympic codes, a country title, an E.164 form and a regional prefix. set records any
 * bidirectional markers at either end of the address before handing the address to the native
 * side. getHumanReadable wraps the native readable form in those same markers.
 */
package cz.dorvezo.libsoftphone.data;

import androidx.annotation.Nullable;

import cz.dorvezo.ali.JNI;
import cz.dorvezo.ali.PeerAddress;
import cz.dorvezo.ali.Util;

import java.util.Objects;

public final class ResolvedPeerAddress extends PeerAddress {
    @Nullable
    private String mBidiStart;
    @Nullable
    private String mBidiEnd;

    @JNI
    public ResolvedPeerAddress() {
        super();
    }

    public ResolvedPeerAddress(@Nullable String address) {
        super(address);
    }

    // Bidirectional markers are kept aside and put back around the human readable form.
    @Override
    public void set(@Nullable String address) {
        // requireNonNullElse turns a null marker result into an empty string, so after set has run
        // getHumanReadable never concatenates a null marker.
        mBidiStart = Objects.requireNonNullElse(Util.getStartingBidirectionalMarkers(address), "");
        mBidiEnd = Objects.requireNonNullElse(Util.getEndingBidirectionalMarkers(address), "");
        setRaw(address);
    }

    public String getHumanReadable() {
        return mBidiStart + getHumanReadableRaw() + mBidiEnd;
    }

    @JNI
    private native String getHumanReadableRaw();

    @JNI
    private native void setRaw(@Nullable String address);

    @JNI
    public native String getCountryCode();

    @JNI
    public native String getCountryIso2();

    @JNI
    public native String getCountryOlympicCode();

    @JNI
    public native String getCountryTitle();

    @JNI
    public native String getE164();

    @JNI
    public native String getRegionalPrefix();

    @JNI
    public native boolean isCountryResolved();
}
