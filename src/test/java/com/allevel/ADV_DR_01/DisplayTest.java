package com.allevel.ADV_DR_01;

import static com.allevel.ADV_DR_01.StartTest.white;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The windows drawFrame draws for what the script shows, and the touch that picks an item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTest {

  /** Blue minus red of a back buffer pixel: a list item's backing colour tells its state. */
  static int blueness(int pixel) {
    return Color.blue(pixel) - Color.red(pixel);
  }

  /**
   * The main script's display section (L10): #info in the large window (not the message window),
   * #list v20 with only the items whose vars are set and the state colour of vars[20 + item], #menu
   * with its buttons; a touch on an item or button gives its index (in the #list body) to vars[0].
   */
  @Test
  public void eachKindHasItsWindowAndATouchPicksItsItem() {
    GameHost host = GameHost.startAt(10);
    try {
      assertTrue(host.runUntil(
          () -> View_FLAME.displayMode == 2 && white(host.frame(), 15, 20, 585, 70) > 100, 8000));
      assertEquals(0, white(host.frame(), 15, 410, 585, 590));
      host.tapAt(120, 120);
      // Shown items: 鍵 (v20 = 1) at y 82 and 写真 (v22 = 2) at y 164; メモ (v21 = 0) is left out.
      assertTrue(host.runUntil(
          () -> View_FLAME.displayMode == 4 && white(host.frame(), 200, 180, 400, 230) > 50, 5000));
      assertTrue(blueness(host.frame().getPixel(75, 410)) > blueness(host.frame().getPixel(75, 205)) + 32);
      host.tapAt(120, 164);
      assertTrue(host.runUntil(() -> View_FLAME.settings.vars[0] == 2, 5000));
      // #menu: heading and buttons (はじめから, つづきから) along the bottom, 60 apart from x 30.
      assertTrue(host.runUntil(() -> white(host.frame(), 0, 525, 450, 595) > 100, 5000));
      host.tapAt(90, 224);
      assertTrue(host.runUntil(() -> View_FLAME.displayMode == 0, 5000));
      assertEquals(1, View_FLAME.settings.vars[0]);
    } finally {
      host.stop();
    }
  }
}
