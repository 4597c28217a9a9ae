package com.allevel.ADV_DR_01;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.os.Looper;
import com.android.vending.licensing.RefusingLicensingService;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the host's part for tests and the start example, as Android would: registers the store's
 * licensing service (the refusing stand-in) for the bind, starts ADV_SYSTEM, creates the game
 * view's surface, and lets the game run in real time while the main looper handles its messages.
 * The main looper's clock is never advanced, so the exit that the licence check schedules
 * (ExitHandler, 3 s on that clock) never comes.
 */
final class GameHost {
  final ActivityController<ADV_SYSTEM> controller;
  final ADV_SYSTEM system;

  private GameHost(ActivityController<ADV_SYSTEM> controller) {
    this.controller = controller;
    this.system = controller.get();
  }

  /** Builds ADV_SYSTEM with its info server at infoUrl; the caller creates it. */
  static GameHost build(String infoUrl) {
    shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
        new ComponentName("com.android.vending", "com.android.vending.licensing.LicensingService"),
        new RefusingLicensingService());
    GameHost host = new GameHost(Robolectric.buildActivity(ADV_SYSTEM.class));
    host.system.infoUrl = infoUrl;
    return host;
  }

  /** Starts the app (no info server) and creates the game view's surface. */
  static GameHost start() {
    GameHost host = build("http://localhost:9/info.cgi");
    host.controller.create().start().resume();
    host.surface();
    return host;
  }

  View_FLAME view() {
    return system.gameView;
  }

  /** What Android does once the view's surface exists. */
  void surface() {
    view().surfaceCreated(view().getHolder());
  }

  /** Lets the game run for about ms milliseconds of real time. */
  void run(long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        return;
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  /** Runs until the condition holds or ms milliseconds have passed; returns whether it held. */
  boolean runUntil(java.util.function.BooleanSupplier condition, long ms) {
    long end = System.currentTimeMillis() + ms;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() >= end) {
        return false;
      }
      run(20);
    }
    return true;
  }

  /** A copy of the frame that the view drew into its back buffer. */
  Bitmap frame() {
    return view().backBuffer.copy(Bitmap.Config.ARGB_8888, false);
  }

  /** The text of the last toast shown, or null. */
  static String lastToast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** Stops the game loop as Android's pause does. */
  void stop() {
    controller.pause();
  }
}
