/*
 * Creates the app's notification channels as the process starts, through NotifyChannels.init.
 */
package com.talvovo.microphone;

import android.app.Application;

import com.talvovo.microphone.helpers.NotifyChannels;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        NotifyChannels.init(this);
    }
}
