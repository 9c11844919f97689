package cz.dorvezo.libsoftphone.internal.oem;

/**
 * Device manufacturers with known quirks. The constant names are compared, ignoring case, with
 * {@code Build.MANUFACTURER}; any other manufacturer is {@link #Undetermined}.
 */
public enum OEM {
    Undetermined,
    XIAOMI,
    DOOGEE,
    CUBOT,
    REALME,
    VIVO,
    OPPO,
    SAMSUNG,
    GOOGLE
}
