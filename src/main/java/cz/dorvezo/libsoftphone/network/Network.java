package cz.dorvezo.libsoftphone.network;

import cz.dorvezo.ali.JNI;

/**
 * The kind of data network the engine uses.
 */
@JNI
public enum Network {
    None,
    Wifi,
    Mobile,
    Other,
}
