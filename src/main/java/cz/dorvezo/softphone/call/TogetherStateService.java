package cz.dorvezo.softphone.call;

/**
 * Whether the user is "together" in a call with others (any call in progress), for screens that
 * change while the user talks.
 */
public interface TogetherStateService {
}
