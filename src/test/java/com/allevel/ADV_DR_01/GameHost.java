package com.allevel.ADV_DR_01;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.SurfaceHolder;
import com.android.vending.licensing.RefusingLicensingService;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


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
  /** The back buffer as it was when the view last posted a frame. */
  private volatile Bitmap shown;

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
    // Statics outlive a test as they never outlive the app's process: a CMD WAIT that an earlier
    // test stopped in would end this test's first message after its frames.
    View_FLAME.inputMode = 0;
    return host;
  }

  /** No info server answers here: the app's fetch fails and it goes on without news. */
  static final String NO_SERVER = "http://localhost:9/info.cgi";

  /**
   * Starts the app (no info server) up to onResume, without the view's surface: the game thread
   * waits for the surface and runs nothing, so a test thread alone can drive the script.
   */
  static GameHost resumed() {
    GameHost host = build(NO_SERVER);
    host.controller.create().start().resume();
    return host;
  }

  /** Starts the app (no info server) and creates the game view's surface. */
  static GameHost start() {
    GameHost host = resumed();
    host.surface();
    return host;
  }

  /** Like start(), but the main script goes on from its label n (Ln:) instead of its top. */
  static GameHost startAt(int label) {
    GameHost host = resumed();
    View_FLAME.settings.jumpTo(label);
    host.surface();
    return host;
  }

  /** The view of the activity now running (a configuration change makes a new one). */
  View_FLAME view() {
    return controller.get().gameView;
  }

  /**
   * A tap at (vx, vy) of the game's 240x240 virtual screen (the back buffer is 2.5 times it):
   * finger down at the view pixel that run() maps to that point, up 100 ms later.
   */
  void tapAt(int vx, int vy) {
    View_FLAME v = view();
    int size = ReflectionHelpers.getField(v, "baseSize");
    int baseY = ReflectionHelpers.getField(v, "baseY");
    int top = controller.get().orientation == 0 ? baseY - baseY / 4 : baseY;
    int x = (int) ReflectionHelpers.getField(v, "baseX") + (vx * size + 239) / 240;
    int y = top + (vy * size + 239) / 240;
    long t = android.os.SystemClock.uptimeMillis();
    v.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
    run(100);
    v.onTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
  }

  /** What Android does once the view's surface exists. */
  void surface() {
    // Robolectric's holder gives no canvas to lock; Android's gives one on the surface.
    SurfaceHolder holder = view().getHolder();
    Bitmap screen = Bitmap.createBitmap(
        View_FLAME.widthPixels, View_FLAME.screenHeight, Bitmap.Config.ARGB_8888);
    view().surfaceHolder = (SurfaceHolder) Proxy.newProxyInstance(
        SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> {
          if (m.getName().startsWith("lock")) {
            return new Canvas(screen);
          }
          if (m.getName().equals("unlockCanvasAndPost")) {
            shown = view().backBuffer.copy(Bitmap.Config.ARGB_8888, false);
            return null;
          }
          return m.invoke(holder, a);
        });
    view().surfaceCreated(view().surfaceHolder);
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

  /** The frame the view last drew into its back buffer and posted (a copy). */
  Bitmap frame() {
    return shown != null ? shown : view().backBuffer.copy(Bitmap.Config.ARGB_8888, false);
  }

  /** The text of the last toast shown, or null. */
  static String lastToast() {
    return ShadowToast.getTextOfLatestToast();
  }

  /** Stops the game loop as Android's pause does. */
  void stop() {
    controller.pause();
    // stopEngine stops waiting after about 3 s; a frame slowed by System.gc() calls can take
    // longer, and its thread must not run on into the next test's game.
    long end = System.currentTimeMillis() + 20000;
    while (view().pointerState == 1 && System.currentTimeMillis() < end) {
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  // --- reflection on the game's private parts --------------------------------------------------
  // owner/target is a Class for statics (View_FLAME.class) or an instance (a View_FLAME); the
  // field or method is looked up from that class up through its superclasses.

  /** The value of field name of owner (static fields ignore the instance). */
  static Object get(Object owner, String name) {
    try {
      Field f = field(owner, name);
      return f.get(Modifier.isStatic(f.getModifiers()) ? null : owner);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Sets field name of owner to value (a boxed value for a primitive field). */
  static void set(Object owner, String name, Object value) {
    try {
      Field f = field(owner, name);
      f.set(Modifier.isStatic(f.getModifiers()) ? null : owner, value);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Calls method name of target with args: the method of that name whose parameters take the
   * args, a primitive parameter its boxed type (an int parameter an Integer). A throw from the
   * method comes out as Method.invoke's InvocationTargetException.
   */
  static Object call(Object target, String name, Object... args) throws Exception {
    for (Class<?> c = type(target); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(name) && takes(m.getParameterTypes(), args)) {
          m.setAccessible(true);
          return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** The text of the message the script shows now (fragmentText[0]). */
  static String shown() {
    return ((String[]) get(View_FLAME.class, "fragmentText"))[0];
  }

  private static Class<?> type(Object owner) {
    return owner instanceof Class ? (Class<?>) owner : owner.getClass();
  }

  private static Field field(Object owner, String name) throws NoSuchFieldException {
    for (Class<?> c = type(owner); c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f;
        }
      }
    }
    throw new NoSuchFieldException(name);
  }

  private static boolean takes(Class<?>[] params, Object[] args) {
    if (params.length != args.length) {
      return false;
    }
    for (int i = 0; i < params.length; i++) {
      Class<?> p = params[i];
      boolean fits = p.isPrimitive()
          ? args[i] != null && MethodType.methodType(p).wrap().returnType() == args[i].getClass()
          : args[i] == null || p.isInstance(args[i]);
      if (!fits) {
        return false;
      }
    }
    return true;
  }
}
