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
   * The main script's first #txt: a line appears letter by letter (drawn up to charIndex); a tap
   * while it appears shows the rest of it, and the next tap moves on.
   */
  @Test
  public void lineAppearsLetterByLetterAndATapShowsTheRest() {
    GameHost host = GameHost.start();
    try {
      assertTrue(host.runUntil(() -> charIndex() > 3 && charIndex() < whole() - 5, 8000));
      int part = white(host.frame(), 15, 410, 585, 590);
      assertTrue(host.runUntil(() -> charIndex() == whole(), 8000));
      assertTrue(host.runUntil(() -> white(host.frame(), 15, 410, 585, 590) > part + 100, 2000));
      View_FLAME.settings.sysVars[32] = 0; // 遅い: the next line takes about 2 s
      host.tapAt(120, 120);
      assertTrue(host.runUntil(() -> GameHost.shown().contains("二つ目") && charIndex() > 0, 5000));
      assertTrue(charIndex() < whole() - 5);
      host.tapAt(120, 120);
      assertTrue(host.runUntil(() -> charIndex() == whole(), 2000));
      assertTrue(GameHost.shown().contains("二つ目"));
      host.tapAt(120, 120);
      assertTrue(host.runUntil(() -> GameHost.shown().contains("台本の章"), 5000));
    } finally {
      host.stop();
    }
  }

  /**
   * The main script's L13: a '%' that starts no escape (%z, or a %c cut short by the line's end) is
   * one character of the line, as parseFragment counts it: the line appears whole, and an #info
   * with it goes on drawing.
   */
  @Test
  public void aPercentThatStartsNoEscapeIsPassedOver() {
    GameHost host = GameHost.startAt(13);
    try {
      assertTrue(host.runUntil(() -> "あ%zい%c12".equals(GameHost.shown()) && charIndex() == whole(), 8000));
      host.tapAt(120, 120);
      assertTrue(host.runUntil(() -> View_FLAME.displayMode == 2, 5000));
      int frame = (int) GameHost.get(host.view(), "frameCounter");
      assertTrue(host.runUntil(() -> (int) GameHost.get(host.view(), "frameCounter") > frame + 5, 5000));
    } finally {
      host.stop();
    }
  }

  static int charIndex() {
    return (int) GameHost.get(View_FLAME.class, "charIndex");
  }

  /** charIndex once the message line in slot 0 has appeared whole. */
  static int whole() {
    return ((int[]) GameHost.get(View_FLAME.class, "charCounts"))[0] - 1;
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
