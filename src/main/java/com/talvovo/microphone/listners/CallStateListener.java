/*
 * Turns telephony call-state callbacks into stop and start requests on one registered listener.
 * Ringing and off-hook both stop the recording, and idle starts it again. The listener can be
 * replaced at any time.
 */
package com.talvovo.microphone.listners;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Stops the recording while a call rings or is on, and starts it again when the phone is idle.
 */
public class CallStateListener extends PhoneStateListener {

    public interface OnCallStateChangeListener {
        void stopRecording();

        void startRecording();
    }

    private OnCallStateChangeListener mOnCallStateChange = null;

    public void setOnCallStateChange(OnCallStateChangeListener listener) {
        mOnCallStateChange = listener;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        // Events that arrive before a listener is set, or after it is set to null, are dropped,
        // not queued.
        if (mOnCallStateChange == null) return;
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            case TelephonyManager.CALL_STATE_OFFHOOK:
                mOnCallStateChange.stopRecording();
                break;
            // Idle follows the end of a call, so each stop from ringing or off-hook is later
            // matched by a start.
            case TelephonyManager.CALL_STATE_IDLE:
                mOnCallStateChange.startRecording();
                break;
        }
    }
}
