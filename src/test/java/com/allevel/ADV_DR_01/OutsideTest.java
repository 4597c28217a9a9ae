/*
 * Tests purchases, the licence check, ads, the info server and links by running the main script
 * from labels in the L600 section against a local InfoServer that serves news.txt. setUp gives
 * each test an empty news file, a new server, no purchased SKU and lastCmTime 0, and tearDown
 * closes the server. Most tests let the game run until a toast or a script variable changes. The
 * rest call ADV_SYSTEM's handlers directly and then idle the main looper so the work they posted
 * runs before the asserts.
 */
package com.allevel.ADV_DR_01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import com.allevel.ADV_DR_HG_G0.R;
import com.allevel.billing.util.BillingHelper;
import com.allevel.billing.util.BillingResult;
import com.allevel.infoserver.InfoServer;
import com.google.android.gms.ads.AdView;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Purchases, the licence check, ads, the info server and links, through their stand-ins (main
 * script section L600-L699). Texts are the _e strings: Robolectric's default locale is en-US.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideTest {

  /**
   * A fresh folder per test, deleted afterwards, so one test's news never reaches the next.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File news;
  private InfoServer server;

  @Before
  public void setUp() throws IOException {
    news = folder.newFile("news.txt");
    // With only the end marker, a fetch finds no entry until a test writes its own.
    write("EOF,\n");
    server = new InfoServer(news);
    // A static call, so a SKU marked by an earlier test (as at 508 and 660) would otherwise still
    // count as bought.
    BillingHelper.markPurchased(null);
    // The field is static and survives between tests, so it is reset to 0 for each one.
    ReflectionHelpers.setStaticField(View_FLAME.class, "lastCmTime", 0L);
  }

  @After
  public void tearDown() throws IOException {
    server.close();
  }

  private void write(String text) throws IOException {
    Files.write(news.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static String text(int id) {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  /** Creates ADV_SYSTEM with the info server; billing is set up as setupBilling does with a key. */
  private GameHost create() {
    // The server's URL is what the app's info fetch asks, so every query lands in
    // server.queries().
    GameHost host = GameHost.build(server.url());
    host.controller.create();
    ADV_SYSTEM system = host.system;
    system.productIds = new HashMap();
    // The SKU each script item name maps to: markPurchased("sku_ul01") is what makes ITEM_UL01
    // owned.
    system.productIds.put("ITEM_UL01", "sku_ul01");
    system.productIds.put("ITEM_UL02", "sku_ul02");
    system.flagMap = new HashMap();
    system.billingHelper = new BillingHelper(system, "key");
    system.billingHelper.startSetup(new ConnectionCallback(system));
    return host;
  }

  /** Starts the app as create() does, the main script going on from label n (Ln:). */
  private GameHost startAt(int label) {
    GameHost host = create();
    // jumpTo runs after resume and surface() last, so the first frames the loop draws already run
    // from label n.
    host.controller.start().resume();
    View_FLAME.settings.jumpTo(label);
    host.surface();
    return host;
  }

  @Test
  public void buyItemEndsUnpaidAndTheItemStaysUnowned() {
    GameHost host = startAt(600);
    try {
      // The cancel toast comes first; vars[20] is then set to 1, the unpaid result.
      assertTrue(host.runUntil(() -> ShadowToast.showedToast(text(R.string.B_cancel_e)), 3000));
      assertTrue(host.runUntil(() -> View_FLAME.settings.vars[20] != 0, 3000));
      assertEquals(1, View_FLAME.settings.vars[20]);
      assertFalse(host.system.hasItem("ITEM_UL01"));
    } finally {
      host.stop();
    }
  }

  @Test
  public void anItemBoughtBeforeMakesItemChkTakeItsBranch() {
    BillingHelper.markPurchased("sku_ul01");
    GameHost host = startAt(601);
    try {
      assertTrue(host.runUntil(() -> View_FLAME.settings.vars[20] != 0, 3000));
      // With sku_ul01 marked before the start, ITEM_CHK takes the branch that sets vars[20] to 2.
      assertEquals(2, View_FLAME.settings.vars[20]);
    } finally {
      host.stop();
    }
  }

  @Test
  public void licenceServiceRefusalShowsLicenceError() {
    // Built without create(), so setupBilling runs with no key.
    GameHost host = GameHost.build(server.url());
    host.controller.create().start().resume();
    shadowOf(Looper.getMainLooper()).idle();
    // setupBilling, without a key, has shown it once already and scheduled the exit
    ShadowToast.reset();
    // Cancels the exit that the keyless setup queued, so the app stays alive and any later toast
    // comes from the licence check.
    host.system.delayedReadyHandler.removeMessages(0);
    host.surface();
    try {
      assertTrue(host.runUntil(() -> ShadowToast.showedToast(text(R.string.L_error_e)), 3000));
      // Proves the L_error came from a bound licence service, not from the keyless setup.
      assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
          .anyMatch(c -> c instanceof LicenseServiceConnection));
      assertFalse(ShadowToast.showedToast(text(R.string.L_ok_e)));
      // The refusal queues the exit message again.
      assertTrue(host.system.delayedReadyHandler.hasMessages(0)); // ExitHandler, never run here
    } finally {
      host.stop();
    }
  }

  @Test
  public void bannerAtTheBottomAndCmOpensThePlateUntilATap() {
    GameHost host = startAt(610);
    try {
      // Waits for the CM plate's activity to be started.
      assertTrue(host.runUntil(() -> shadowOf(host.system).peekNextStartedActivity() != null, 3000));
      View banner = null;
      // Scans the root layout for the banner view; if several are present, the last one is kept.
      for (int i = 0; i < ADV_SYSTEM.rootLayout.getChildCount(); i++) {
        if (ADV_SYSTEM.rootLayout.getChildAt(i) instanceof AdView) {
          banner = ADV_SYSTEM.rootLayout.getChildAt(i);
        }
      }
      assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
      Intent plate = shadowOf(host.system).getNextStartedActivity();
      assertEquals(SS_AT.class.getName(), plate.getComponent().getClassName());
      assertEquals(1, View_FLAME.settings.vars[21]);
      assertEquals(0, View_FLAME.settings.vars[22]);
      assertEquals(4, host.view().exitFlag);
      SS_AT shown = Robolectric.buildActivity(SS_AT.class, plate).setup().get();
      // A tap on the plate's first child finishes it.
      shown.mainLayout.getChildAt(0).performClick();
      assertTrue(shown.isFinishing());
    } finally {
      host.stop();
    }
  }

  @Test
  public void dueInfoEntryIsToastedAndTheCacheServesWhenTheServerIsAway() throws Exception {
    // The 2999 entry is not due yet, so the 2020 one is toasted; the Java "\\n" is written as a
    // backslash and n, and shows as a line break.
    write("DATE,2999,1,1,0,Later news,EOL,\nDATE,2020,1,1,0,Spring news\\nfrom the studio,EOL,\nEOF,\n");
    GameHost.build(server.url()).controller.create();
    assertEquals("Spring news\nfrom the studio", GameHost.lastToast());
    assertEquals(1, server.queries().size());
    // The server is gone for the second start.
    server.close();
    // three hours on, the cache is due for renewal
    RuntimeEnvironment.getApplication().getSharedPreferences("ADV_SYSTEM", Context.MODE_PRIVATE).edit()
        .putLong("data3", System.currentTimeMillis() - 4 * 3600 * 1000L).commit();
    ShadowToast.reset();
    GameHost.build(server.url()).controller.create();
    assertEquals("Spring news\nfrom the studio", GameHost.lastToast());
  }

  /** A download that fails its three tries ends in the error, which the fetch takes as no news. */
  @Test(expected = IOException.class)
  public void downloadFailingEveryTryThrows() throws IOException {
    // All three tries fail against an address where no server listens.
    AppUtil.download(GameHost.NO_SERVER);
  }

  @Test
  public void appExtOpensLinksAndAsksTheInfoServer() {
    GameHost host = startAt(620);
    try {
      // One query from create and four from the script's APP_EXT commands.
      assertTrue(host.runUntil(() -> server.queries().size() == 5, 5000));
      List<String> flags = new ArrayList<>();
      for (String query : server.queries().subList(1, 5)) {
        // Field 10 of each comma-separated query is the flag that APP_EXT passed.
        flags.add(query.split(",")[10]);
      }
      assertEquals(List.of("1", "2", "3", "5"), flags);
      List<Intent> links = new ArrayList<>();
      // Drains every started intent; four are link views.
      for (Intent i; (i = shadowOf(host.system).getNextStartedActivity()) != null; ) {
        links.add(0, i); // the latest first
      }
      assertEquals(4, links.size());
      assertEquals(Intent.ACTION_VIEW, links.get(0).getAction());
      assertEquals("http://maker.example/howto/wg_01/index.html", links.get(0).getDataString());
      assertEquals("http://maker.example/special/s01_sp_s01.html", links.get(3).getDataString());
    } finally {
      host.stop();
    }
  }

  /** The first entry whose date and hour have come is shown; EOF ends the search; \n is a line break. */
  @Test
  public void infoEntryChoice() throws Exception {
    GameHost host = create();
    Calendar now = Calendar.getInstance();
    // In the last 10 s of an hour the clock could reach the next hour before fetchInfo runs, and
    // "Next hour" would then be due and win; sleeping 11 s moves the test safely past it.
    if (now.get(Calendar.MINUTE) == 59 && now.get(Calendar.SECOND) >= 50) {
      Thread.sleep(11000);
      now = Calendar.getInstance();
    }
    Calendar next = (Calendar) now.clone();
    next.add(Calendar.HOUR_OF_DAY, 1);
    write(entry(next, "Next hour") + entry(now, "This hour\\nline two\\nline three")
        + "DATE,2020,1,1,0,Older,EOL,\nEOF,\n");
    // "Next hour" is skipped as not due, "This hour" is the first due entry, and "Older" is never
    // reached.
    assertEquals("This hour\nline two\nline three", host.system.fetchInfo(host.system, 1));
    // EOF comes before the only due entry, so the search ends without a match.
    write(entry(next, "Next hour") + "EOF,\nDATE,2020,1,1,0,After the end,EOL,\n");
    assertNull(host.system.fetchInfo(host.system, 1));
  }

  private static String entry(Calendar c, String text) {
    // Calendar.MONTH counts from 0, so one is added to write the calendar month.
    return "DATE," + c.get(Calendar.YEAR) + "," + (c.get(Calendar.MONTH) + 1) + "," + c.get(Calendar.DATE)
        + "," + c.get(Calendar.HOUR_OF_DAY) + "," + text + ",EOL,\n";
  }

  /** Message 300 checks the licence on every fourth boot and when the last check is 6 h old. */
  @Test
  public void bootTrapCounting() {
    ADV_SYSTEM system = create().system;
    long now = System.currentTimeMillis();
    // With 2 boots and a check 1 h ago, no licence check runs.
    assertFalse(checks(system, 2, now - 3600 * 1000L));
    system.bootCount = 0;
    // loadStatus reads back 3: message 300 stored the count it was given plus one.
    system.loadStatus();
    assertEquals(3, system.bootCount);
    // With 5 boots a check runs, and the count stays 5.
    assertTrue(checks(system, 5, now - 3600 * 1000L));
    assertEquals(5, system.bootCount);
    // A last check 7 h old, or one dated in the future, also triggers a check.
    assertTrue(checks(system, 3, now - 7 * 3600 * 1000L));
    assertTrue(checks(system, 3, now + 3600 * 1000L));
    // With freshStart set, the count of 5 no longer leads to a check.
    system.freshStart = 1;
    assertFalse(checks(system, 5, now - 3600 * 1000L));
  }

  /** Whether message 300 led to the licence check (the refusing service: L_error). */
  private static boolean checks(ADV_SYSTEM system, int bootCount, long lastBootTime) {
    system.bootCount = bootCount;
    system.lastBootTime = lastBootTime;
    ShadowToast.reset();
    // Message 300 is only posted; idling the looper runs it and any licence work it queues.
    system.mainHandler.sendEmptyMessage(300);
    shadowOf(Looper.getMainLooper()).idle();
    return ShadowToast.showedToast(text(R.string.L_error_e));
  }

  @Test
  public void eachPurchaseResultReachesItsHandler() {
    ADV_SYSTEM system = create().system;
    BillingHelper.markPurchased("sku_ul01");
    // sku_ul01 is marked, so buying ITEM_UL01 succeeds; ITEM_UL02's SKU is not marked, so its
    // purchase is cancelled.
    assertEquals("B_ok", R.string.B_ok_e, purchase(system, () -> system.buyItem("ITEM_UL01")));
    assertTrue(system.hasItem("ITEM_UL01"));
    assertEquals("B_cancel", R.string.B_cancel_e, purchase(system, () -> system.buyItem("ITEM_UL02")));
    assertFalse(system.hasItem("ITEM_UL02"));
    InventoryListener results = new InventoryListener(system);
    // Result codes 6 and 7 go straight to the listener: 6 toasts B_error, and 7 toasts B_already
    // and marks ITEM_UL02 owned.
    assertEquals("B_error", R.string.B_error_e,
        purchase(system, () -> results.onPurchaseFinished(new BillingResult(6), null)));
    assertFalse(system.hasItem("ITEM_UL02"));
    assertEquals("B_already", R.string.B_already_e,
        purchase(system, () -> results.onPurchaseFinished(new BillingResult(7), null)));
    assertTrue(system.hasItem("ITEM_UL02"));
    // With no helper, buying toasts the setup error.
    system.billingHelper = null;
    assertEquals("B_S_error", R.string.B_S_error_e, purchase(system, () -> system.buyItem("ITEM_UL01")));
  }

  /** Runs the purchase step and returns the id of the one string toasted for it. */
  private static int purchase(ADV_SYSTEM system, Runnable step) {
    ShadowToast.reset();
    step.run();
    shadowOf(Looper.getMainLooper()).idle();
    // Exactly one toast is required; the loop returns the first listed id whose text was shown, or
    // 0 if none.
    assertEquals(1, ShadowToast.shownToastCount());
    for (int id : new int[] {R.string.B_ok_e, R.string.B_cancel_e, R.string.B_error_e,
        R.string.B_already_e, R.string.B_S_error_e}) {
      if (ShadowToast.showedToast(text(id))) {
        return id;
      }
    }
    return 0;
  }
}
