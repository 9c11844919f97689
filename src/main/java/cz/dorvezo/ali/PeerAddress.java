package cz.dorvezo.ali;

import androidx.annotation.Nullable;

/**
 * A peer address as typed or received: a phone number, SIP URI or user name.
 * <p>
 * Subclasses that resolve the address further override {@link #set(String)}; the constructor
 * taking an address calls it, so it runs before the subclass constructor body.
 */
public class PeerAddress {
    /** Characters that only format a number and carry no address. */
    private static final String SEPARATORS = " \t\r\n-./()\u00A0";

    @Nullable
    private String mAddress;

    /**
     * An empty address.
     */
    public PeerAddress() {
    }

    /**
     * An address set from the given text through {@link #set(String)}.
     */
    public PeerAddress(@Nullable String address) {
        // Kept here as well, in case an override of set() does not call super.set().
        mAddress = address;
        set(address);
    }

    /**
     * Sets the address text; null clears it.
     */
    public void set(@Nullable String address) {
        mAddress = address;
    }

    /**
     * True when the address holds nothing but whitespace, bidirectional markers and number
     * separators (or is null).
     */
    public boolean isEmpty() {
        if (mAddress == null) {
            return true;
        }
        for (int i = 0; i < mAddress.length(); i++) {
            char c = mAddress.charAt(i);
            if (SEPARATORS.indexOf(c) < 0 && !Util.isBidirectionalCharacter(c)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return mAddress == null ? "" : mAddress;
    }
}
