/*
 * TimerTask that calls updateFades on one View_FLAME each time its Timer fires, on that Timer's
 * own thread.
 */
package com.allevel.ADV_DR_01;

import java.util.TimerTask;

/**
 * View_FLAME 定期処理実装クラス。
 */
class FlameTimerTask extends TimerTask {
  private final View_FLAME flame;

  FlameTimerTask(final View_FLAME _flame) {
    flame = _flame;
  }

  @Override
  public void run() {
    flame.updateFades();
  }
}
