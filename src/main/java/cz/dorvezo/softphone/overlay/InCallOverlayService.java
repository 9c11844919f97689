package cz.dorvezo.softphone.overlay;

/**
 * The small in-call overlay shown above other apps while a call runs and the call screen is not
 * in front.
 */
public interface InCallOverlayService {
}
