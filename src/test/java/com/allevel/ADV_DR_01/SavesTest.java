package com.allevel.ADV_DR_01;

import static com.allevel.ADV_DR_01.GameHost.call;
import static com.allevel.ADV_DR_01.GameHost.get;
import static com.allevel.ADV_DR_01.GameHost.set;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import com.allevel.billing.util.BillingHelper;
import java.io.File;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Saves: the slots of CMD SAVE/LOAD, suspend (BACK) and resume, rotation, and the transfer of a
 * linked app's save. The script's section L500-L599 holds the messages used here.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SavesTest {
  static final String MAIN = "advd01_adv_dr_01.sqr";
  static final String LINKED_PACKAGE = "com.allevel.ADV_DR_00";
  static final String LINKED_FILE = "advd00_adv_dr_00.sqr";

  final Context app = RuntimeEnvironment.getApplication();

  @Before
  public void noMessageYet() throws Exception {
    // Statics outlive a test: no message of an earlier test may pass for this one's.
    View_FLAME.displayMode = 0;
    View_FLAME.currentText = null;
    // The server info was fetched a moment ago: launches read the cache instead of waiting
    // for the (closed) info server.
    prefs("ADV_SYSTEM").edit().putLong("data3", System.currentTimeMillis()).commit();
  }

  // --- the jobs ---

  /** SAVE 1/2 commit the globals and sysVars to files; a new start loads them, LOAD 1 copies slot 1 back. */
  @Test
  public void savedSlotIsLoadedAfterARestart() throws Exception {
    GameHost first = GameHost.startAt(500); // gv16=7, SAVE 1, gv16=9, SAVE 2, sv20=5
    try {
      assertTrue(first.runUntil(() -> shows("セーブしました"), 5000));
    } finally {
      close(first);
    }
    GameHost second = GameHost.startAt(510); // a new interpreter (all zero) + reloadData; LOAD 1
    try {
      assertTrue(second.runUntil(() -> shows("ロードしました"), 5000));
      int[] g = View_FLAME.settings.globalVars;
      assertEquals(7, g[16]);
      assertEquals(9, g[2 * 4096 + 16]);
      assertEquals(5, View_FLAME.settings.sysVars[20]);
    } finally {
      close(second);
    }
  }

  /** BACK, then a new process: MODAL_DIALOG asks, はい brings the game back to its message. */
  @Test
  public void backThenYesResumesAtTheMessage() throws Exception {
    GameHost first = GameHost.startAt(520);
    int pos;
    try {
      assertTrue(first.runUntil(() -> shows("中断するメッセージ"), 5000));
      first.run(200); // the script has moved past the message block
      pos = View_FLAME.settings.pos;
      first.system.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    } finally {
      close(first); // onDestroy -> processKeyFlags -> saveGame
    }
    newProcess();
    GameHost second = launch();
    assertNull(second.system.gameView);
    answer(second, "中断セーブデータがあります", DialogInterface.BUTTON_POSITIVE);
    second.surface();
    try {
      second.run(500);
      assertTrue(shows("中断するメッセージ"));
      assertEquals(pos, View_FLAME.settings.pos);
      second.view().onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
      assertTrue(second.runUntil(() -> shows("再開した次のメッセージ"), 3000));
    } finally {
      close(second);
    }
  }

  /** A configuration change makes a new activity and view; the game stays at its message. */
  @Test
  public void rotationKeepsTheMessage() throws Exception {
    GameHost host = GameHost.startAt(520);
    try {
      assertTrue(host.runUntil(() -> shows("中断するメッセージ"), 5000));
      host.run(200); // the script has moved past the message block
      int pos = View_FLAME.settings.pos;
      Configuration landscape = new Configuration(host.system.getResources().getConfiguration());
      landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
      host.controller.configurationChange(landscape);
      assertNotSame(host.system, host.controller.get());
      host.surface();
      host.run(500);
      assertTrue(shows("中断するメッセージ"));
      assertEquals(pos, View_FLAME.settings.pos);
      assertEquals(2, get(View_FLAME.class, "layoutMode"));
    } finally {
      host.stop();
    }
  }

  /** A linked app's save: copied whole when there is none here, else the chosen block. */
  @Test
  public void linkedSaveIsTransferredByEachChoice() throws Exception {
    Context linked = installLinkedApp();
    saveLinked(linked, 1);
    GameHost first = launch();
    close(first);
    assertTrue(ShadowToast.showedToast("初回起動\nセーブデータを引き継ぎました"));
    assertEquals(Arrays.asList(1, 11, 21), blocks(app));

    // auto: 0x40, 手帳データ -> 手帳データ1: 0x4040, 手帳データ2: 0x8040
    saveLinked(linked, 2);
    transfer(DialogInterface.BUTTON_POSITIVE);
    assertEquals(Arrays.asList(2, 11, 21), blocks(app));
    assertEquals(2, View_FLAME.settings.globalVars[16]);
    saveLinked(linked, 3);
    transfer(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE);
    assertEquals(Arrays.asList(2, 13, 21), blocks(app));
    assertEquals(13, View_FLAME.settings.globalVars[4096 + 16]);
    saveLinked(linked, 4);
    transfer(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEUTRAL);
    assertEquals(Arrays.asList(2, 13, 24), blocks(app));
    assertEquals(24, View_FLAME.settings.globalVars[2 * 4096 + 16]);
  }

  // --- the rules ---

  /** Ints are stored b3^ff, b1, b2^ff, b0; global i sits at byte 4*i (the live block at 0x40). */
  @Test
  public void bufferIntCodingAndOffsets() throws Exception {
    AppUtil.bufferPos = 0;
    AppUtil.writeInt(0x11223344);
    assertArrayEquals(new byte[] {(byte) 0xee, 0x33, (byte) 0xdd, 0x44}, Arrays.copyOf(AppUtil.buffer, 4));
    for (int v : new int[] {0, -1, 1, Integer.MIN_VALUE, Integer.MAX_VALUE, 0x80, 0x8000, 0x800000}) {
      AppUtil.bufferPos = 8;
      AppUtil.writeInt(v);
      AppUtil.bufferPos = 8;
      assertEquals(v, AppUtil.readInt());
      assertEquals(12, AppUtil.bufferPos);
    }
    GameHost host = launch();
    try {
      int[] g = View_FLAME.settings.globalVars;
      g[16] = 101;
      g[4096 + 16] = 102;
      g[2 * 4096 + 16] = 103;
      g[3 * 4096 + 16 + 4095] = 104; // the last of slot 3 is the last global
      View_FLAME.settings.sysVars[14] = 105;
      View_FLAME.saveData();
    } finally {
      close(host);
    }
    assertEquals(65792, AppUtil.loadBuffer(app, MAIN));
    assertEquals(Arrays.asList(101, 102, 103), blocks(app));
    AppUtil.bufferPos = 16399 * 4;
    assertEquals(104, AppUtil.readInt());
    AppUtil.loadBuffer(app, "advd01_SYS");
    AppUtil.bufferPos = 0x38; // where fetchInfo reads sysVars[14]
    assertEquals(105, AppUtil.readInt());
  }

  /** A linked save is offered only while its header time differs from the one taken last. */
  @Test
  public void headerTimeCheck() throws Exception {
    AppUtil.saveBuffer(app, "f");
    long stamp = AppUtil.compareHeader(app, "f", 0);
    assertTrue(Math.abs(System.currentTimeMillis() - stamp) < 10000);
    assertEquals(-1, AppUtil.compareHeader(app, "f", stamp));
    assertEquals(-1, AppUtil.compareHeader(app, "no_such_file", 0)); // no header reads as time 0
    assertEquals(0, AppUtil.compareHeader(app, "no_such_file", stamp));

    GameHost nothingLinked = launch(); // no such package: starts as without one
    close(nothingLinked);
    assertNotNull(nothingLinked.system.gameView);
    assertNull(shadowOf(nothingLinked.system).getNextStartedActivityForResult());

    Context linked = installLinkedApp();
    saveLinked(linked, 1);
    close(launch()); // copied whole; its time is kept
    GameHost again = launch();
    close(again);
    assertNull(shadowOf(again.system).getNextStartedActivityForResult());
    saveLinked(linked, 2);
    GameHost newer = launch();
    assertEquals("select", shadowOf(newer.system).getNextStartedActivityForResult().intent.getStringExtra("data"));
    close(newer);
  }

  /** The suspend flag (ADV_SYSTEM data1) and a saved state (ADV_SYSTEM_01) pick the resume dialog. */
  @Test
  public void statusFlagsPickTheDialog() throws Exception {
    // BACK, then killed before onDestroy: the flag is set but no state was saved -> not asked
    GameHost killed = launch();
    killed.system.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    killed.controller.pause().stop();
    assertEquals(1, prefs("ADV_SYSTEM").getInt("data1", 0));
    GameHost next = launch();
    assertNotNull(next.system.gameView);
    assertNull(shadowOf(next.system).getNextStartedActivityForResult());
    assertEquals(0, prefs("ADV_SYSTEM").getInt("data1", -1));
    close(next); // no BACK, no configuration change: clearStatus
    assertTrue(prefs("ADV_SYSTEM_01").getAll().isEmpty());

    // BACK and onDestroy: asked; いいえ clears what saveGame wrote and starts anew
    GameHost backed = GameHost.startAt(520);
    try {
      assertTrue(backed.runUntil(() -> shows("中断するメッセージ"), 5000));
      backed.system.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    } finally {
      close(backed);
    }
    assertFalse(prefs("ADV_SYSTEM_01").getAll().isEmpty());
    GameHost asked = launch();
    try {
      answer(asked, "中断セーブデータがあります", DialogInterface.BUTTON_NEGATIVE);
      assertNotNull(asked.system.gameView);
      assertTrue(prefs("ADV_SYSTEM_01").getAll().isEmpty());
      assertEquals(0, prefs("ADV_SYSTEM").getInt("data1", -1));
      assertEquals(0, View_FLAME.settings.pos); // a new game from the top, not the restored one
    } finally {
      close(asked);
    }
  }

  /** saveGame and restoreState walk the same fields in the same order in every block. */
  @Test
  public void savedStateIsReadBackFieldForField() throws Exception {
    GameHost host = GameHost.startAt(520);
    try {
      assertTrue(host.runUntil(() -> shows("中断するメッセージ"), 5000));
    } finally {
      host.stop();
    }
    View_FLAME view = host.view();
    // the last masked value of each block 0..6, and the text-window state of block 2
    String[] names = {"frameCounter", "scrollTarget", "choiceTimer", "alignMode", "logCount",
        "currentLine", "displayMode", "linkY", "bankFile"};
    Object[] kept = new Object[names.length];
    int[] linkY = (int[]) get(View_FLAME.class, "linkY");
    try {
      for (int i = 0; i < names.length; i++) {
        kept[i] = i == 7 ? linkY[31] : get(view, names[i]);
        put(view, names[i], linkY, i == 8 ? "_t" : (Object) (1000 + i));
      }
      View_FLAME.settings.stackSize = 2001;
      view.processKeyFlags(0x80); // what onDestroy does on a rotation: saveGame
      for (int i = 0; i < names.length; i++) {
        put(view, names[i], linkY, i == 8 ? "" : (Object) 0);
      }
      View_FLAME.settings.stackSize = 0;
      assertEquals(ADV_SYSTEM.getVersionCode(app) + 1, call(view, "restoreState"));
      for (int i = 0; i < names.length; i++) {
        assertEquals(names[i], i == 8 ? "_t" : (Object) (1000 + i), i == 7 ? linkY[31] : get(view, names[i]));
      }
      assertEquals(2001, View_FLAME.settings.stackSize);
    } finally {
      for (int i = 0; i < names.length; i++) {
        put(view, names[i], linkY, kept[i]);
      }
    }
  }

  /** Sets a field of the view, or linkY[31]. */
  static void put(View_FLAME view, String name, int[] linkY, Object value) throws Exception {
    if (name.equals("linkY")) {
      linkY[31] = (Integer) value;
    } else {
      set(view, name, value);
    }
  }

  // --- helpers ---

  static boolean shows(String text) {
    return View_FLAME.displayMode == 1 && View_FLAME.currentText != null
        && View_FLAME.currentText.contains(text) && (View_FLAME.settings.flags & 1) != 0;
  }

  /** Starts ADV_SYSTEM as the launcher would; its billing helper is set as setupBilling sets it with a key. */
  static GameHost launch() {
    GameHost host = GameHost.resumed();
    host.system.billingHelper = new BillingHelper(host.system, "key");
    return host;
  }

  static void close(GameHost host) {
    host.controller.pause().stop().destroy();
  }

  /** A new process has none of the last run's statics: the message it showed is gone. */
  static void newProcess() throws Exception {
    View_FLAME.displayMode = 0;
    set(View_FLAME.class, "currentLine", 0);
    View_FLAME.currentText = null;
    View_FLAME.textLines = null;
    ((String[]) get(View_FLAME.class, "fragmentText"))[0] = null;
  }

  /** The user taps buttons in the MODAL_DIALOGs the activity asks; each answer goes back to it. */
  static void answer(GameHost host, String title, int... buttons) {
    for (int button : buttons) {
      ShadowActivity.IntentForResult asked = shadowOf(host.system).getNextStartedActivityForResult();
      ActivityController<MODAL_DIALOG> dialog =
          Robolectric.buildActivity(MODAL_DIALOG.class, asked.intent).setup();
      AlertDialog shown = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
      assertTrue(shadowOf(shown).getTitle().toString().startsWith(title));
      shown.getButton(button).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      host.controller.pause();
      shadowOf(host.system).receiveResult(asked.intent, shadowOf(dialog.get()).getResultCode(),
          shadowOf(dialog.get()).getResultIntent());
      host.controller.resume();
    }
  }

  /** One launch with a local save and a newer linked one: the dialog's buttons pick the block. */
  void transfer(int... buttons) {
    GameHost host = launch();
    answer(host, "引継ぎ可能なセーブデータがあります", buttons);
    close(host);
  }

  Context installLinkedApp() throws Exception {
    PackageInfo info = new PackageInfo();
    info.packageName = LINKED_PACKAGE;
    info.applicationInfo = new ApplicationInfo();
    info.applicationInfo.packageName = LINKED_PACKAGE;
    File dataDir = new File(app.getDataDir().getParentFile(), LINKED_PACKAGE);
    assertTrue(new File(dataDir, "files").mkdirs());
    info.applicationInfo.dataDir = dataDir.getPath();
    info.applicationInfo.targetSdkVersion = 10; // an app of this engine: its files are world-readable
    shadowOf(app.getPackageManager()).installPackage(info);
    return app.createPackageContext(LINKED_PACKAGE, 0);
  }

  /** The linked app saves as this engine does: live block n, book 1 n+10, book 2 n+20, a new header time. */
  static void saveLinked(Context linked, int n) throws Exception {
    Thread.sleep(2); // a later header time than the last save
    Arrays.fill(AppUtil.buffer, (byte) 0);
    AppUtil.bufferPos = 0x40;
    AppUtil.writeInt(n);
    AppUtil.bufferPos = 0x4040;
    AppUtil.writeInt(n + 10);
    AppUtil.bufferPos = 0x8040;
    AppUtil.writeInt(n + 20);
    assertEquals(65792, AppUtil.saveBuffer(linked, LINKED_FILE));
  }

  /** The first ints of the live block, book 1 and book 2 of the main save file. */
  static java.util.List<Integer> blocks(Context context) {
    AppUtil.loadBuffer(context, MAIN);
    Integer[] firsts = new Integer[3];
    for (int i = 0; i < 3; i++) {
      AppUtil.bufferPos = 0x40 + i * 0x4000;
      firsts[i] = AppUtil.readInt();
    }
    return Arrays.asList(firsts);
  }

  static android.content.SharedPreferences prefs(String name) {
    return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
  }
}
