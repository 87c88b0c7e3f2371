// Stand-in for the SmartBeat crash-reporting SDK: nothing is reported, each call is only logged.
package com.smrtbeat;

import android.app.Application;
import android.util.Log;

public class SmartBeat {
    private static final String TAG = "SmartBeat";

    public static void initAndStartSession(Application application, String apiKey) {
        Log.i(TAG, "session started for " + application.getPackageName());
    }

    public static void enableLogCat() {
        Log.i(TAG, "logcat enabled");
    }
}
