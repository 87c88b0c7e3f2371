// Stand-in for the cocos2d-x engine's Cocos2dxHelper: keeps the game's activity.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static Activity sActivity;

    public static void init(final Activity activity) {
        sActivity = activity;
    }

    public static Activity getActivity() {
        return sActivity;
    }
}
