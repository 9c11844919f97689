package cz.dorvezo.libsoftphone.data;

import cz.dorvezo.ali.JNI;

/**
 * Where call audio is played.
 */
@JNI
public enum AudioRoute {
    Unselected,
    Earpiece,
    Speaker,
    WiredHeadset,
    Bluetooth,
}
