/*
 * Application startup hook that starts a SmartBeat session with logcat capture, then configures
 * Repro, including push notifications, before any activity runs.
 */
package jp.fentavan.grandsummoners_android;

import androidx.multidex.MultiDexApplication;

import com.smrtbeat.SmartBeat;

import io.repro.android.Cocos2dxBridge;
import io.repro.android.Repro;

public class App extends MultiDexApplication {
    @Override
    public void onCreate() {
        super.onCreate();

        SmartBeat.initAndStartSession(this, "YOUR_SMARTBEAT_API_KEY");
        SmartBeat.enableLogCat();

        Cocos2dxBridge.setupWithoutToken(this);
        // Called before Repro.setup, so in-app messages are not shown on activation;
        // ReproBridge.showInAppMessage shows them on request.
        Repro.disableInAppMessageOnActive();
        Repro.setup(this, "YOUR_REPRO_SDK_TOKEN");
        Repro.enablePushNotification();
    }
}
