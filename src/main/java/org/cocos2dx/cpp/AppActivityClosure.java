/*
 * Receives the billing helper's setup result and sets the shared static AppActivity.m_iabable flag
 * only on success; a failure is just logged and leaves the flag as it was.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;

class AppActivityClosure
	implements IabHelper.OnIabSetupFinishedListener
{
  final AppActivity appActivity;

  AppActivityClosure(final AppActivity activity)
  {
    appActivity = activity;
  }

  @Override
  public void onIabSetupFinished( final IabResult result )
  {
    if (!result.isSuccess()) {
      Log.d("jp.ne.example", "**** problem setting up iab:" + result);
    } else {
      AppActivity.m_iabable = true;
    }
  }
}
