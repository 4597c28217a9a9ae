package com.allevel.ADV_DR_01;

import static com.allevel.ADV_DR_01.GameHost.get;
import static com.allevel.ADV_DR_01.GameHost.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The player's controls: soft keys and their menus, the settings screen, auto mode, the
 * ｱﾌﾟﾘ中断 prompt, and how touch, keys and the trackball become the input bits. The main script's
 * L400 section shows three messages with 設定 on the left soft key and ヘルプ on the right.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {
  private GameHost host;

  @After
  public void tearDown() throws Exception {
    if (host != null) {
      host.stop();
    }
    // Statics outlive the engine; the next test starts with auto mode off and no screen up.
    set(View_FLAME.class, "autoAdvance", 0);
    set(View_FLAME.class, "playState", 0);
    ((int[]) get(View_FLAME.class, "menuPressed"))[0] = 0;
  }

  @Test
  public void longPressOnLeftSoftKeyOpensMenuAndItemRuns() throws Exception {
    host = startAtControls();
    chooseFromLeftMenu(22); // ヘルプ
    Intent[] started = new Intent[1];
    assertTrue(host.runUntil(
        () -> (started[0] = shadowOf(host.system).getNextStartedActivity()) != null, 10000));
    assertEquals(WEB_VIEW.class.getName(), started[0].getComponent().getClassName());
    assertEquals("file:///android_asset/index.html", started[0].getStringExtra("data"));
    assertTrue("menu closed",
        host.runUntil(() -> (((int[]) get(View_FLAME.class, "menuPressed"))[0] & 1) == 0, 10000));
  }

  @Test
  public void settingsScreenChangesMessageSpeedAndBgmVolume() throws Exception {
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(200, 0));
    host = startAtControls();
    assertTrue(host.runUntil(() -> View_FLAME.mediaPlayers[0] != null
        && View_FLAME.mediaPlayers[0].isPlaying(), 10000));
    int[] sv = View_FLAME.settings.sysVars;
    int speed = sv[32];
    int bgm = sv[3];
    tap(leftSoftKey()); // 設定
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.instance, "screenId") == 8, 10000));
    tapCell(9); // 早く
    assertTrue(host.runUntil(() -> sv[32] == speed + 1, 10000));
    tapCell(10); // BGM 小さく
    assertTrue(host.runUntil(() -> sv[3] == bgm + 1, 10000));
    float volume = shadowOf(View_FLAME.mediaPlayers[0]).getLeftVolume();
    tapCell(10);
    assertTrue(host.runUntil(() -> sv[3] == bgm + 2, 10000));
    assertTrue("the playing BGM turns quieter",
        host.runUntil(() -> shadowOf(View_FLAME.mediaPlayers[0]).getLeftVolume() < volume, 10000));
    tap(rightSoftKey()); // 戻る
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.class, "playState") < 255, 10000));
    // The script runs on and mirrors globals 0..15 into sysVars before each command: the new
    // level must survive that.
    tap(new int[] {160, 200});
    host.run(500);
    assertEquals(bgm + 2, sv[3]);
    assertEquals(speed + 1, sv[32]);
  }

  /**
   * The main script's first two messages read, the right soft key (ﾊﾞｯｸﾛｸﾞ) shows the log in the
   * large window from the newest message; up starts it at the older one, the newer below it; a tap
   * closes it and the game goes on.
   */
  @Test
  public void backlogKeyShowsTheLogAndScrollsToOlderMessages() throws Exception {
    host = GameHost.start();
    View_FLAME.settings.sysVars[32] = 3; // 瞬間: each line shows whole at once
    assertTrue(host.runUntil(() -> text().contains("最初のメッセージ"), 15000));
    tap(new int[] {160, 200});
    assertTrue(host.runUntil(() -> text().contains("二つ目のメッセージ"), 10000));
    tap(rightSoftKey()); // ﾊﾞｯｸﾛｸﾞ
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.class, "playState") == 261, 10000));
    assertTrue(logShown(), logShown().contains("二つ目のメッセージ") && !logShown().contains("最初のメッセージ"));
    assertTrue(host.runUntil(() -> StartTest.white(host.frame(), 15, 20, 585, 240) > 200, 5000));
    trackball(MotionEvent.ACTION_MOVE, 0, -1); // up
    assertTrue(host.runUntil(() -> logShown().contains("最初のメッセージ"), 10000));
    assertTrue(logShown().indexOf("最初のメッセージ") < logShown().indexOf("二つ目のメッセージ"));
    tap(new int[] {160, 200});
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.class, "playState") < 255, 10000));
    assertTrue(text().contains("二つ目のメッセージ"));
    tap(new int[] {160, 200});
    assertTrue(host.runUntil(() -> text().contains("台本の章"), 10000));
  }

  /** The part of the log the backlog shows (fragment slot 35). */
  private static String logShown() {
    return String.valueOf(((String[]) get(View_FLAME.class, "fragmentText"))[35]);
  }

  @Test
  public void autoModeAdvancesMessagesOnItsOwn() throws Exception {
    host = startAtControls();
    chooseFromLeftMenu(11); // 自動進行
    assertTrue("message 200 keeps the screen on", host.runUntil(() ->
        (host.system.getWindow().getAttributes().flags
            & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0, 10000));
    // Two messages on without input (one could come from a stray tap, not two).
    assertTrue("third message without a tap", host.runUntil(() -> text().contains("自動進行にすると"), 20000));
  }

  @Test
  public void suspendPromptAnswersNoByTapAndYesByKeys() throws Exception {
    host = startAtControls();
    View_FLAME.settings.sysVars[32] = 3; // 瞬間: each line shows whole, so a tap moves it on
    assertTrue(host.runUntil(() -> DisplayTest.charIndex() == DisplayTest.whole(), 5000));
    chooseFromLeftMenu(17); // ｱﾌﾟﾘ中断
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.instance, "screenId") == 32
        && (int) get(View_FLAME.class, "playState") == 257, 10000));
    String shown = text();
    tapCell(2); // いいえ: the prompt closes and taps reach the text again
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.class, "playState") < 255, 10000));
    assertEquals("prompt cells cleared", 0, ((int[]) get(View_FLAME.instance, "cellFlags"))[1] & 1);
    assertEquals(shown, text());
    tap(new int[] {160, 200});
    assertTrue(host.runUntil(() -> !text().equals(shown), 10000));
    // はい by keys: down to the first cell, Enter. It suspends as BACK does and ends the activity.
    chooseFromLeftMenu(17);
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.instance, "screenId") == 32, 10000));
    key(KeyEvent.KEYCODE_DPAD_DOWN, () -> (int) get(View_FLAME.instance, "selectedIndex") == 1);
    key(KeyEvent.KEYCODE_ENTER, () -> host.system.isFinishing());
    assertEquals(1, host.system.getSharedPreferences("ADV_SYSTEM", 0).getInt("data1", 0));
  }

  @Test
  public void keysMapToInputBits() throws Exception {
    host = startAtControls();
    // Enter-like keys come before A (設定) and D (戻る), whose soft-key actions they trigger.
    int[][] map = {
        {KeyEvent.KEYCODE_DPAD_UP, 0x1}, {KeyEvent.KEYCODE_2, 0x1},
        {KeyEvent.KEYCODE_DPAD_DOWN, 0x2}, {KeyEvent.KEYCODE_8, 0x2},
        {KeyEvent.KEYCODE_DPAD_LEFT, 0x4}, {KeyEvent.KEYCODE_4, 0x4},
        {KeyEvent.KEYCODE_DPAD_RIGHT, 0x8}, {KeyEvent.KEYCODE_6, 0x8},
        {KeyEvent.KEYCODE_DPAD_CENTER, 0x20}, {KeyEvent.KEYCODE_ENTER, 0x20},
        {KeyEvent.KEYCODE_SPACE, 0x20}, {KeyEvent.KEYCODE_SHIFT_LEFT, 0x10},
        {KeyEvent.KEYCODE_SHIFT_RIGHT, 0x10}, {KeyEvent.KEYCODE_0, 0x10}, {KeyEvent.KEYCODE_M, 0x10},
        {KeyEvent.KEYCODE_S, 0x100}, {KeyEvent.KEYCODE_A, 0x80}, {KeyEvent.KEYCODE_1, 0x80},
        {KeyEvent.KEYCODE_D, 0x200}, {KeyEvent.KEYCODE_3, 0x200}, {KeyEvent.KEYCODE_Z, 0}};
    for (int[] m : map) {
      host.view().onKeyDown(m[0], new KeyEvent(KeyEvent.ACTION_DOWN, m[0]));
      host.runUntil(() -> View_FLAME.pressedFlags == m[1], 5000);
      assertEquals(KeyEvent.keyCodeToString(m[0]), m[1], View_FLAME.pressedFlags);
      host.view().onKeyUp(m[0], new KeyEvent(KeyEvent.ACTION_UP, m[0]));
      assertTrue(host.runUntil(() -> View_FLAME.pressedFlags == 0, 5000));
    }
  }

  @Test
  public void trackballRollMovesTheCursorAndClickActsLikeEnter() throws Exception {
    host = startAtControls();
    tap(leftSoftKey()); // 設定
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.instance, "screenId") == 8, 10000));
    int speed = View_FLAME.settings.sysVars[32];
    trackball(MotionEvent.ACTION_MOVE, 0, 1); // down: the cursor goes to the first cell, 遅く
    assertTrue(host.runUntil(() -> (int) get(View_FLAME.instance, "selectedIndex") == 8, 10000));
    trackball(MotionEvent.ACTION_DOWN, 0, 0);
    host.run(150);
    trackball(MotionEvent.ACTION_UP, 0, 0);
    assertTrue(host.runUntil(() -> View_FLAME.settings.sysVars[32] == speed - 1, 10000));
  }

  @Test
  public void tapMovesTextOnOnceAndFlickGivesDirections() throws Exception {
    host = startAtControls();
    View_FLAME.settings.sysVars[32] = 3; // 瞬間: each line shows whole, so a tap moves it on
    assertTrue(host.runUntil(() -> DisplayTest.charIndex() == DisplayTest.whole(), 5000));
    tap(new int[] {160, 200});
    assertTrue(host.runUntil(() -> text().contains("長く押すと"), 10000));
    host.run(500);
    assertTrue("one tap, one message", text().contains("長く押すと"));
    // Each axis crossed sets its bit and clears the opposite one.
    press(160, 200);
    touch(MotionEvent.ACTION_MOVE, 160, 150);
    assertEquals(0x1, View_FLAME.flickBits); // up
    touch(MotionEvent.ACTION_MOVE, 100, 150);
    assertEquals(0x1 | 0x4, View_FLAME.flickBits); // and left
    touch(MotionEvent.ACTION_MOVE, 160, 200);
    assertEquals(0x2 | 0x8, View_FLAME.flickBits); // down and right
    touch(MotionEvent.ACTION_UP, 160, 200);
    assertTrue("a flick moves the text on as a tap does",
        host.runUntil(() -> text().contains("自動進行"), 10000));
    // A flick held for 20 timer ticks (1 s) is dropped, and the finger sets no more directions.
    press(160, 200);
    touch(MotionEvent.ACTION_MOVE, 160, 150);
    assertTrue(host.runUntil(() -> View_FLAME.flickBits == 0, 10000));
    touch(MotionEvent.ACTION_MOVE, 160, 100);
    assertEquals(0, View_FLAME.flickBits);
    touch(MotionEvent.ACTION_UP, 160, 100);
  }

  @Test
  public void longPressLocksOnlyAStillFinger() throws Exception {
    host = startAtControls();
    View_FLAME.settings.sysVars[32] = 3; // 瞬間: each line shows whole, so a tap moves it on
    assertTrue(host.runUntil(() -> DisplayTest.charIndex() == DisplayTest.whole(), 5000));
    press(160, 200);
    touch(MotionEvent.ACTION_MOVE, 160, 150);
    host.run(700); // a moving finger (a flick) does not count towards the lock
    assertEquals(0, View_FLAME.holdFrames);
    touch(MotionEvent.ACTION_UP, 160, 150);
    assertTrue(host.runUntil(() -> text().contains("長く押すと"), 10000));
    press(160, 200);
    assertTrue("13 frames still: locked, 0x10 held",
        host.runUntil(() -> View_FLAME.holdFrames >= 13 && (host.view().eventCount & 0x10) != 0, 10000));
    assertTrue(text().contains("長く押すと"));
    touch(MotionEvent.ACTION_UP, 160, 200);
    assertTrue("lifting after the lock moves the text on",
        host.runUntil(() -> text().contains("自動進行"), 10000));
  }

  // --- helpers -----------------------------------------------------------------------------

  /** Starts the game at the controls section of the main script and waits for its text. */
  private static GameHost startAtControls() throws Exception {
    GameHost h = GameHost.startAt(400);
    assertTrue(h.runUntil(() -> text().contains("左のキーで設定"), 15000));
    return h;
  }

  private static String text() {
    String[] lines = (String[]) get(View_FLAME.class, "textLines");
    int line = (int) get(View_FLAME.class, "currentLine"); // read once: the game thread moves it
    return lines == null ? "" : lines[line < lines.length ? line : 0];
  }

  /** Holds the left soft key until its pop-up menu opens, slides to the caption's row, lets go. */
  private void chooseFromLeftMenu(int caption) {
    int[] key = leftSoftKey();
    press(key[0], key[1]);
    assertTrue("menu open",
        host.runUntil(() -> (((int[]) get(View_FLAME.class, "menuPressed"))[0] & 1) != 0, 10000));
    int[] row = menuRow(caption);
    touch(MotionEvent.ACTION_MOVE, row[0], row[1]);
    host.run(200);
    touch(MotionEvent.ACTION_UP, row[0], row[1]);
  }

  /** Holds a key until the condition holds (the game reads a held key on every frame). */
  private void key(int code, java.util.function.BooleanSupplier until) {
    host.view().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
    assertTrue(KeyEvent.keyCodeToString(code), host.runUntil(until, 10000));
    host.view().onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
  }

  /** Centre of the left soft key (portrait: left third of the bar under the game screen). */
  private int[] leftSoftKey() {
    return new int[] {(int) get(View_FLAME.class, "widthPixels") / 6,
        (int) get(View_FLAME.class, "screenHeight") - (int) get(View_FLAME.instance, "baseY") / 4};
  }

  private int[] rightSoftKey() {
    int w = (int) get(View_FLAME.class, "widthPixels");
    return new int[] {w - w / 6,
        (int) get(View_FLAME.class, "screenHeight") - (int) get(View_FLAME.instance, "baseY") / 4};
  }

  /** Centre of the left soft key's pop-up menu row that holds caption (rows stack up from the bottom). */
  private int[] menuRow(int caption) {
    int i = 0;
    while (((int[][]) get(View_FLAME.class, "menuCommands"))[0][i] != caption) {
      i++;
    }
    int row = (int) get(View_FLAME.instance, "baseY") / 2;
    return new int[] {(int) get(View_FLAME.class, "widthPixels") / 6,
        (int) get(View_FLAME.class, "screenHeight") - row * i - row / 2};
  }

  private void tapCell(int slot) {
    int x = ((int[]) get(View_FLAME.instance, "cellX"))[slot]
        + ((int[]) get(View_FLAME.instance, "cellWidth"))[slot] / 2;
    int y = ((int[]) get(View_FLAME.instance, "cellY"))[slot]
        + ((int[]) get(View_FLAME.instance, "cellHeight"))[slot] / 2;
    tap(new int[] {x, y});
  }

  private void tap(int[] p) {
    touch(MotionEvent.ACTION_DOWN, p[0], p[1]);
    host.run(60);
    touch(MotionEvent.ACTION_UP, p[0], p[1]);
  }

  /**
   * Puts a finger down and waits until a frame has taken it. The frame running at that moment may
   * still clear the new drag (run() reads the touch fields unsynchronised), so a resting finger's
   * MOVE follows, which anchors the drag again as the game does for a lost ACTION_DOWN.
   */
  private void press(int x, int y) {
    touch(MotionEvent.ACTION_DOWN, x, y);
    assertTrue(host.runUntil(
        () -> (int) get(View_FLAME.instance, "lastTouchAction") == MotionEvent.ACTION_DOWN, 10000));
    touch(MotionEvent.ACTION_MOVE, x, y);
  }

  /** Sends a touch; after a lift, waits until the game has taken it (touchAction back to -1). */
  private void touch(int action, int x, int y) {
    long t = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
    host.view().onTouchEvent(e);
    e.recycle();
    if (action == MotionEvent.ACTION_UP) {
      assertTrue("touch taken",
          host.runUntil(() -> (int) get(View_FLAME.instance, "touchAction") == -1, 10000));
    }
  }

  private void trackball(int action, float x, float y) {
    long t = SystemClock.uptimeMillis();
    MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
    host.view().onTrackballEvent(e);
    e.recycle();
  }
}
