/*
 * Forwards wired-headset broadcasts to one listener as two booleans: plugged in, and has a
 * microphone. Broadcasts with any other action, or that arrive while no listener is set, are
 * ignored.
 */
package com.talvovo.microphone.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Reports wired headset plugs and unplugs (Intent.ACTION_HEADSET_PLUG).
 */
public class HeadsetStateReceiver extends BroadcastReceiver {

    public interface OnHeadsetStateChangeListener {
        void onHeadsetStateChange(boolean isHeadset, boolean isMicrophone);
    }

    private OnHeadsetStateChangeListener mOnHeadsetStateChange = null;

    public void setOnHeadsetStateChange(OnHeadsetStateChangeListener listener) {
        mOnHeadsetStateChange = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Missing extras default to 0, so a broadcast without them reads as unplugged with no
        // microphone.
        if (mOnHeadsetStateChange != null && Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // "state" is 1 when plugged in, "microphone" 1 when the headset has one.
            mOnHeadsetStateChange.onHeadsetStateChange(intent.getIntExtra("state", 0) == 1, intent.getIntExtra("microphone", 0) == 1);
        }
    }
}
