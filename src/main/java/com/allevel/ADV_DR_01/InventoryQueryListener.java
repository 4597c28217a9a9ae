/*
 * Receives the result of an inventory query and writes each product's ownership into the system's
 * flagMap as the string True or False. The key is taken from productIds, and the value stored
 * under that key is the id checked against the inventory. On failure no flags change, and if the
 * network is also unavailable, retryCounter is set to -1 and the view is refreshed. After a
 * successful pass the game view is refreshed so it can read the new flags.
 */
package com.allevel.ADV_DR_01;

import android.util.Log;

import com.allevel.billing.util.BillingResult;
import com.allevel.billing.util.Inventory;
import com.allevel.billing.util.InventoryListener;

import java.util.Map;
import java.util.Set;

/** whether product is purchased or not */
class InventoryQueryListener implements InventoryListener {

	final ADV_SYSTEM system;

	InventoryQueryListener(ADV_SYSTEM system) {
		this.system = system;
	}

	@Override
	public void onQueryInventoryFinished(BillingResult result, Inventory inv) {

		// Is it a failure?
		if (result.isFailure()) {
			if (!system.isNetworkAvailable()) {
				system.retryCounter = -1;
				if (system.gameView != null) {
					system.gameView.refresh();
				}
			}
			Log.d("billing", "result false");
			return;
		}

		Log.d("billing", "Query inventory was successful.");

		// record for each product whether it is owned
		for (Map.Entry entry : (Set<Map.Entry>) system.productIds.entrySet()) {
			ADV_SYSTEM.logDebug("Query:" + (String) entry.getValue() + ":"
					+ (String) entry.getKey() + ":"
					+ inv.hasPurchase((String) entry.getValue()));
			if (inv.hasPurchase((String) entry.getValue())) {
				system.flagMap.put((String) entry.getKey(), "True");
			} else {
				system.flagMap.put((String) entry.getKey(), "False");
			}
		}

		if (system.gameView != null) {
			system.gameView.refresh();
		}
	}
}
