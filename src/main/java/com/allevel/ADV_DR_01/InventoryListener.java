/*
 * Purchase result callback: a failure goes by response code to adHandler (7), purchaseHandler
 * (-1005) or retryHandler (any other code), while a success flags the matching product key in
 * flagMap and then messages timeoutHandler.
 */
package com.allevel.ADV_DR_01;

import java.util.Map;

class InventoryListener implements
    com.allevel.billing.util.PurchaseFinishedListener { // NOPMD

  private final ADV_SYSTEM system; // NOPMD ADV_SYSTEM

  InventoryListener(final ADV_SYSTEM _system) {
    system = _system;
  }

  @Override
  public void onPurchaseFinished(com.allevel.billing.util.BillingResult result,
      com.allevel.billing.util.Purchase purchase) {
    // 購入品の有効チェック
    if (result.isFailure()) {
      if (result.getResponse() == 7) {
        system.adHandler.sendEmptyMessage(0);
      } else if (result.getResponse() == -1005) {
        system.purchaseHandler.sendEmptyMessage(0);
      } else {
        system.retryHandler.sendEmptyMessage(0);
      }
    } else {
      // 有効な購入品目であればproductIdsからキーを取得する
      for (Map.Entry<String, String> entry : ((java.util.Map<String, String>) system.productIds)
          .entrySet()) {
        String key = entry.getKey();
        String value = entry.getValue();
        // The SKU is compared with map values, not keys; the first match sets its key to the
        // string "True" and ends the scan.
        if (purchase.getSku().equals(value)) {
          system.flagMap.put(key, "True");
          break;
        }
      }
      // Sent after every successful result, even when no productIds value matched.
      system.timeoutHandler.sendEmptyMessage(0);
    }
  }
}
