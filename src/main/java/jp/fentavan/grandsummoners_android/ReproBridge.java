/*
 * Static hook that shows Repro in-app messages over the activity Cocos2dxHelper currently reports.
 */
package jp.fentavan.grandsummoners_android;

import io.repro.android.Repro;

import org.cocos2dx.lib.Cocos2dxHelper;

public class ReproBridge {
	public static void showInAppMessage() {
		Repro.showInAppMessage(Cocos2dxHelper.getActivity());
	}
}
