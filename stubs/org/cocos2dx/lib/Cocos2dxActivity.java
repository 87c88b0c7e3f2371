// Stand-in for the cocos2d-x engine's Cocos2dxActivity: the real engine (GL view, native game)
// is not rebuilt here. It only registers itself with Cocos2dxHelper, as the engine does.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public abstract class Cocos2dxActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Cocos2dxHelper.init(this);
    }
}
