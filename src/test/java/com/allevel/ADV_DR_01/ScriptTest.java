package com.allevel.ADV_DR_01;

import static com.allevel.ADV_DR_01.GameHost.get;
import static com.allevel.ADV_DR_01.GameHost.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Messages, choices and scripts as the running game takes them (game thread, taps). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {

  private static int logged() {
    return (Integer) get(View_FLAME.class, "logCount");
  }

  @Test
  public void messageAppearsInTheStateAndAdvancesOnATap() {
    GameHost host = GameHost.resumed();
    int logged = logged();
    host.surface();
    try {
      View_FLAME.settings.sysVars[32] = 3; // 瞬間: each line shows whole, so a tap moves it on
      assertTrue(host.runUntil(() -> View_FLAME.displayMode == 1, 5000));
      // The opening's first line is in the message slot and in the log; a tap brings the next.
      String[] lines = View_FLAME.textLines;
      host.run(300);
      assertEquals(lines[0], shown());
      assertEquals(logged + 1, logged());
      host.tapAt(120, 100);
      assertTrue(host.runUntil(() -> lines[1].equals(shown()), 3000));
      host.run(300);
      assertEquals(logged + 2, logged());
      assertEquals(1, View_FLAME.displayMode);
    } finally {
      host.stop();
    }
  }

  @Test
  public void aScriptRunByTheGameLoopGivesItsVariables() {
    GameHost host = GameHost.resumed();
    try {
      ScriptInterpreter s = View_FLAME.settings;
      s.script = ("LD v1,3\n"
          + "CALL L2\n"
          + "CMD WAIT 0,5\n"
          + "CHK v1,6,L3,L1,==\n"
          + "L1:\n"
          + "LD v9,-1\n"
          + "JMP L4\n"
          + "L2:\n"
          + "MUL v1,2\n"
          + "RET\n"
          + "L3:\n"
          + "LD v9,1\n"
          + "L4:\n"
          + "CMD WAIT 0,24\n"
          + "JMP L4\n").replace("\n", "\r\n");
      s.indexLabels(0);
      host.surface();
      // The frame loop ends the CMD WAIT after its 5 frames and runs the rest.
      assertTrue(host.runUntil(() -> s.vars[9] != 0, 5000));
      assertEquals(1, s.vars[9]);
      assertEquals(6, s.vars[1]);
    } finally {
      host.stop();
    }
  }

  @Test
  public void aListChoiceGivesTheItemsPlaceInTheBody() {
    GameHost host = GameHost.resumed();
    try {
      ScriptInterpreter s = View_FLAME.settings;
      // Items 0 and 2 are shown (their flags v20, v22 are set), item 1 is not.
      s.script = ("LD v20,1\n"
          + "LD v22,1\n"
          + "#list v20\n"
          + "どれにしますか？\n"
          + "一番目\n"
          + "二番目\n"
          + "三番目\n"
          + "#/list\n"
          + "LD v9,v0\n"
          + "ADD v9,100\n"
          + "L1:\n"
          + "CMD WAIT 0,24\n"
          + "JMP L1\n").replace("\n", "\r\n");
      s.indexLabels(0);
      host.surface();
      assertTrue(host.runUntil(() -> View_FLAME.displayMode == 4, 5000));
      // Down moves to the second shown item; Enter takes it: vars[0] is its place in the body.
      assertTrue(key(host, KeyEvent.KEYCODE_DPAD_DOWN,
          () -> (Integer) get(View_FLAME.class, "menuSelection") == 1));
      assertTrue(key(host, KeyEvent.KEYCODE_ENTER, () -> s.vars[9] != 0));
      assertEquals(102, s.vars[9]);
    } finally {
      host.stop();
    }
  }

  /** A key held until the game has acted on it (or 3 s), as Android delivers it. */
  private static boolean key(GameHost host, int code, BooleanSupplier done) {
    host.view().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    boolean acted = host.runUntil(done, 3000);
    host.view().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
    return acted;
  }

  @Test
  public void aTouchedChoiceSendsTheScriptDownItsBranch() {
    GameHost host = GameHost.startAt(100);
    try {
      ScriptInterpreter s = View_FLAME.settings;
      s.sysVars[32] = 3; // 瞬間: each line shows whole, so a tap moves it on
      assertTrue(host.runUntil(() -> View_FLAME.displayMode == 1, 5000));
      host.tapAt(120, 100);
      assertTrue(host.runUntil(() -> View_FLAME.displayMode == 4, 3000));
      host.run(500);
      // The second of the two options (駅へ) is drawn at (120, 164).
      host.tapAt(120, 164);
      assertTrue(host.runUntil(() -> View_FLAME.displayMode == 1, 3000));
      assertEquals(1, s.vars[0]);
      assertEquals("@001駅へ行くことにしました。", View_FLAME.textLines[0]);
      // The branch's number (v10 = choice + 1) picks the scene-table row that jumps to L105.
      host.tapAt(120, 100);
      assertTrue(host.runUntil(() -> View_FLAME.textLines[0].contains("駅の場面"), 3000));
      assertEquals("@000場面表で駅の場面に来ました。選んだのは2番です。", View_FLAME.textLines[0]);
    } finally {
      host.stop();
    }
  }
}
