// Stand-in for the billing helper's inventory: the skus owned when it was queried.
package com.allevel.billing.util;

import java.util.Set;

public class Inventory {

	private final Set<String> owned;

	Inventory(Set<String> owned) {
		this.owned = owned;
	}

	public boolean hasPurchase(String sku) {
		return owned.contains(sku);
	}
}
