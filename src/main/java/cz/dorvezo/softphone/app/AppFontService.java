package cz.dorvezo.softphone.app;

import cz.dorvezo.font.FontService;

/**
 * The softphone's fonts: the system faces.
 */
public class AppFontService implements FontService {
}
