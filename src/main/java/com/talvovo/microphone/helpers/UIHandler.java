package com.talvovo.microphone.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

/**
 * Shows toasts on its looper: what 0 shows the text in obj, what 1 the string resource in arg1;
 * arg2 holds the toast duration.
 */
public class UIHandler extends Handler {

    private final Context mContext;

    public UIHandler(Context context, Looper looper) {
        super(looper);
        mContext = context;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 0:
                Toast.makeText(mContext, (CharSequence) msg.obj, msg.arg2).show();
                break;
            case 1:
                Toast.makeText(mContext, msg.arg1, msg.arg2).show();
                break;
        }
    }
}
