// Stand-in for the billing helper's purchase callback (ADV_SYSTEM's name for it).
package com.allevel.billing.util;

public interface PurchaseListener {
	void onPurchaseFinished(BillingResult result, Purchase purchase);
}
