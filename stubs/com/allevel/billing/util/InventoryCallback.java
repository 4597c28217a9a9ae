// Stand-in for the billing helper's inventory callback (ADV_SYSTEM's name for it).
package com.allevel.billing.util;

public interface InventoryCallback {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
