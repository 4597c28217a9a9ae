package com.allevel.ADV_DR_01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** ADV_SYSTEM starts as Android starts it, runs its main script and draws what it shows. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

  /** White pixels (the text colour) in a rectangle of the frame. */
  static int white(Bitmap frame, int left, int top, int right, int bottom) {
    int n = 0;
    for (int y = top; y < bottom; y++) {
      for (int x = left; x < right; x++) {
        if (frame.getPixel(x, y) == 0xffffffff) {
          n++;
        }
      }
    }
    return n;
  }

  /** The message line the game shows. */
  static String shownLine() {
    int line = ReflectionHelpers.getStaticField(View_FLAME.class, "currentLine");
    return View_FLAME.textLines[line];
  }

  /**
   * Waits until this game has drawn a frame with the speaker's name plate slid in: the 600x600
   * back buffer's message window is y 405..595, the plate sits on its top left edge.
   */
  static boolean nameShown(GameHost host) {
    return host.runUntil(() -> white(host.frame(), 20, 340, 190, 400) > 20, 8000);
  }

  /** A tap at the centre of the view: finger down, then up a few frames later. */
  static void tap(GameHost host) {
    View_FLAME view = host.view();
    int x = view.getWidth() / 2;
    int y = view.getHeight() / 2;
    long t = SystemClock.uptimeMillis();
    view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
    host.run(100);
    view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
  }

  @Test
  public void startShowsTheFirstMessageWithItsSpeaker() {
    GameHost host = GameHost.start();
    try {
      assertTrue(nameShown(host));
      assertTrue(host.runUntil(() -> white(host.frame(), 15, 410, 585, 590) > 200, 5000));
      assertEquals(1, View_FLAME.displayMode);
      assertEquals(1, View_FLAME.settings.flags & 1);
      assertTrue(shownLine(), shownLine().contains("こんにちは。最初のメッセージです。"));
      assertEquals("アキ", ((String[]) ReflectionHelpers.getStaticField(View_FLAME.class, "fragmentText"))[2]);
    } finally {
      host.stop();
    }
  }

  /** Pauses the game and resumes it with startLoop's inputs as the given kind of start sets them. */
  static boolean resumeAs(GameHost host, int engineStopped, int freshStart, String line) {
    host.controller.pause();
    host.view().engineStopped = engineStopped;
    host.system.freshStart = freshStart;
    host.controller.resume();
    return host.runUntil(() -> shownLine().contains(line), 5000);
  }

  /**
   * startLoop starts a new game (initGame: the script from its top) only when nothing is restored
   * and the engine was not stopped; a restore (freshStart, after a saved instance) goes on where
   * the loaded state stands, and a resume after a pause (engineStopped) only redraws.
   */
  @Test
  public void startLoopStartsAnewOnlyOnAFreshStart() {
    GameHost host = GameHost.start();
    try {
      View_FLAME.settings.sysVars[32] = 3; // 瞬間: each line shows whole, so a tap moves it on
      assertTrue(nameShown(host));
      tap(host);
      assertTrue(host.runUntil(() -> shownLine().contains("二つ目"), 5000));
      int pos = View_FLAME.settings.pos;
      assertTrue(resumeAs(host, 1, 0, "二つ目"));
      assertTrue(resumeAs(host, 0, 1, "二つ目"));
      assertEquals(pos, View_FLAME.settings.pos);
      assertTrue(resumeAs(host, 0, 0, "最初のメッセージ"));
    } finally {
      host.system.freshStart = 0;
      host.stop();
    }
  }

  /** pollState holds the script (execute returns) while bit 0 of its flags or an exit request is set. */
  @Test
  public void scriptRunsOnlyWhileNothingHoldsIt() {
    ScriptInterpreter saved = View_FLAME.settings;
    ScriptInterpreter script = new ScriptInterpreter(16, 256, 256, 16400, 96);
    View_FLAME.settings = script;
    try {
      script.script = "LD v1,5\r\n";
      script.indexLabels(0);
      script.flags = 1;
      script.execute();
      assertEquals(0, script.vars[1]);
      script.flags = 0;
      View_FLAME.exitRequest = 1;
      script.execute();
      assertEquals(0, script.vars[1]);
      View_FLAME.exitRequest = 0;
      script.execute();
      assertEquals(5, script.vars[1]);
    } finally {
      View_FLAME.exitRequest = 0;
      View_FLAME.settings = saved;
    }
  }
}
