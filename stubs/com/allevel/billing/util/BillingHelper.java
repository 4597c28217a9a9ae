// Stand-in for the in-app billing helper over the store's billing service. It answers unpaid:
// setup succeeds, the inventory owns nothing and a purchase flow finishes cancelled, unless a
// test has marked the sku with markPurchased.
package com.allevel.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

public class BillingHelper {

	/** response of a purchase flow the user cancelled */
	static final int USER_CANCELLED = -1005;

	private static final Set<String> purchased = new HashSet<String>();

	public BillingHelper(Context context, String key) {
	}

	/** For tests only: marks sku as bought; null clears every mark. */
	public static void markPurchased(String sku) {
		if (sku == null) {
			purchased.clear();
		} else {
			purchased.add(sku);
		}
	}

	public void startSetup(SetupFinishedListener listener) {
		listener.onSetupFinished(new BillingResult(0));
	}

	public void queryInventory(InventoryCallback listener) throws BillingException {
		listener.onQueryInventoryFinished(new BillingResult(0),
				new Inventory(new HashSet<String>(purchased)));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			PurchaseListener listener) {
		if (purchased.contains(sku)) {
			listener.onPurchaseFinished(new BillingResult(0), new Purchase(sku));
		} else {
			listener.onPurchaseFinished(new BillingResult(USER_CANCELLED), null);
		}
	}

	/** No store activity is ever started, so no result is ever the helper's. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
