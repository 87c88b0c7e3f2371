/*
 * On creation, the activity stores itself in the static singleton, starts in-app billing setup
 * with one listener object, and then runs a second object on a new thread.
 */
package org.cocos2dx.cpp;

import android.os.Bundle;

import com.android.vending.billing.util.IabHelper;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {
  static AppActivity singleton;
  static boolean m_iabable;
  String m_appHash;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    singleton = this;
    new IabHelper(this).startSetup(new AppActivityClosure(this));
    new Thread(new AppActivityClosure2(this)).start();
  }
}
