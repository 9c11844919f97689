package cz.dorvezo.softphone.chime.controller

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Knows whether the user is in a meeting (a conference of the conferencing service).
 */
class MeetingController private constructor() {

    private val mInMeeting = MutableLiveData(false)

    /** Whether a meeting is in progress; the value is never null. */
    fun isInMeeting(): LiveData<Boolean> = mInMeeting

    /** Called when a meeting starts or ends. */
    fun setInMeeting(inMeeting: Boolean) {
        if (Looper.myLooper() == Looper.getMainLooper())
            mInMeeting.value = inMeeting
        else
            mInMeeting.postValue(inMeeting)
    }

    companion object {
        private val sInstance by lazy { MeetingController() }

        fun getInstance(): MeetingController = sInstance
    }
}
