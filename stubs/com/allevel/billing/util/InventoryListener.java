// Stand-in: the billing helper's inventory callback under the name InventoryQueryListener uses.
package com.allevel.billing.util;

public interface InventoryListener extends InventoryCallback {
}
