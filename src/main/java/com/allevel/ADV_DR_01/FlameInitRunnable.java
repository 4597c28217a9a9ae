/*
 * Runnable that calls the static View_FLAME.runInit on whichever thread runs it.
 */
package com.allevel.ADV_DR_01;

/**
 * View_FLAME.runInit を呼び出すランナブル実装クラス。
 */
class FlameInitRunnable implements Runnable {
  FlameInitRunnable() {
  }

  public void run() {
    View_FLAME.runInit();
  }
}
