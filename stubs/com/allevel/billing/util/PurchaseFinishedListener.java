// Stand-in: the billing helper's purchase callback under the name the app's InventoryListener uses.
package com.allevel.billing.util;

public interface PurchaseFinishedListener extends PurchaseListener {
}
