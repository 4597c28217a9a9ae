package com.allevel.ADV_DR_01;

/**
 * データロードランナブル
 */
class DataLoadRunnable implements Runnable {
  private final ADV_SYSTEM system; // NOPMD ADV_SYSTEM

  DataLoadRunnable(final ADV_SYSTEM _system) {
    system = _system;
  }

  public void run() {
    try {
      // Any exception is swallowed, so tmpBuffer keeps its previous value.
      system.tmpBuffer = AppUtil
          .download(system.requestUrl);
    } catch (Exception e) {
    }
  }
}
