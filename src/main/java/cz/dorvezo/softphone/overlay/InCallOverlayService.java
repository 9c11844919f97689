package cz.dorvezo.softphone.overlay;

/**
 * The small in-call overlay shown above other apps while a call runs and the call screen is not
 * in front.
 */
public interface InCallOverlayService {
    /** Shows the overlay when allowed (draw-over-apps permission); false when it cannot. */
    boolean show();

    /** Hides the overlay. */
    void hide();

    /** Whether the overlay is shown. */
    boolean isShown();
}
