package io.repro.android;

import android.app.Application;

/**
 * The entry of cocos2d-x games.
 */
public class Cocos2dxBridge {

    /**
     * Readies Repro with the application, without a token: no session is started.
     */
    public static void setupWithoutToken(Application application) {
        Repro.ready(application);
    }
}
