/*
 * Billing setup callback: once setup succeeds, it starts an inventory query on
 * system.billingHelper with system.licenseChecker as the listener; a failed setup does nothing.
 */
package com.allevel.ADV_DR_01;

class ConnectionCallback implements
    com.allevel.billing.util.SetupFinishedListener {

  private final ADV_SYSTEM system; // NOPMD ADV_SYSTEM

  ConnectionCallback(final ADV_SYSTEM _system) {
    system = _system;
  }

  @Override
  public void onSetupFinished(com.allevel.billing.util.BillingResult _result) {
    if (!_result.isFailure()) {
      try {
        system.billingHelper.queryInventory(system.licenseChecker);
      } catch (com.allevel.billing.util.BillingException _e) {
        // A query that throws is only printed; nothing retries it.
        _e.printStackTrace();
      }
    }
  }
}
