package cz.dorvezo.softphone.call;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;

/**
 * Whether the user is "together" in a call with others (any call in progress), for screens that
 * change while the user talks.
 */
public interface TogetherStateService {
    /** True while a call is in progress; never null. */
    @NonNull
    LiveData<Boolean> isTogether();
}
