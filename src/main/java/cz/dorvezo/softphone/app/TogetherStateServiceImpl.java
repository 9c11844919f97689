package cz.dorvezo.softphone.app;

import cz.dorvezo.softphone.call.TogetherStateService;

/**
 * The app's {@link TogetherStateService}; no screen asks it yet.
 */
public class TogetherStateServiceImpl implements TogetherStateService {
}
