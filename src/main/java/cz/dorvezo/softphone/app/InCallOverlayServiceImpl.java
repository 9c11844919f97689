package cz.dorvezo.softphone.app;

import cz.dorvezo.softphone.overlay.InCallOverlayService;

/**
 * The app's {@link InCallOverlayService}; nothing asks it to show the overlay.
 */
public class InCallOverlayServiceImpl implements InCallOverlayService {
}
