// Stand-in for the Google Play in-app billing helper: there is no billing service here, so setup
// answers that billing is unavailable. Only a test's own call to setBillingAvailable changes that.
package com.android.vending.billing.util;

import android.content.Context;

public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private static boolean billingAvailable = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public IabHelper(Context context) {
    }

    public static void setBillingAvailable(boolean available) {
        billingAvailable = available;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(billingAvailable
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
    }
}
