// Stand-in for the billing helper's setup callback.
package com.allevel.billing.util;

public interface SetupFinishedListener {
	void onSetupFinished(BillingResult result);
}
