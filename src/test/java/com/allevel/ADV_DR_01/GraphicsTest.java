package com.allevel.ADV_DR_01;

import static com.allevel.ADV_DR_01.GameHost.call;
import static com.allevel.ADV_DR_01.GameHost.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import java.util.function.Predicate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Backgrounds, characters, the mask wipe and filters (issue 8): first the main script's section
 * (L200-L202) as the game draws it, then the rules of the native copies and filters through the
 * View_FLAME calls that use them (drawObjects' read / copy / write bracket).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsTest {
  private static final int ROOM = Color.rgb(40, 80, 200);
  private static final int PARK = Color.rgb(60, 170, 60);
  private static final int AKI = Color.rgb(220, 40, 40);
  private static final int DUMMY = Color.rgb(128, 128, 128); // res/drawable-nodpi/dummy.png

  // --- the jobs, through the running game ---

  /** Portrait frame 600x600: the 600x360 background is centred at (300, 200), Aki on it. */
  @Test
  public void backgroundAndCharacterAreDrawnAtTheirPlaces() throws Exception {
    View_FLAME.clearScreen(); // CLS: no background or character left from another test
    GameHost host = GameHost.startAt(200);
    try {
      Bitmap f = frameWhen(host, b -> b.getPixel(300, 200) == AKI);
      assertColor(AKI, f, 300, 200); // her middle, once she has faded in fully
      assertColor(AKI, f, 300, 60);
      assertColor(ROOM, f, 190, 200); // beside her (she is 200 wide)
      assertColor(ROOM, f, 2, 22); // the background's corners: y 20 to 379
      assertColor(ROOM, f, 597, 377);
      assertTrue("above the background", f.getPixel(300, 17) != ROOM);
      assertTrue("below the background", f.getPixel(300, 382) != ROOM);

      // A_PRM 2,x,y,0,0 moves the background's source window (x 40 = 100 pixels): the game stopped,
      // the command run, one frame drawn as the loop draws it.
      host.stop();
      View_FLAME.settings.script = "CMD A_PRM 2,40,0,0,0\r\n";
      View_FLAME.settings.pos = 0;
      View_FLAME.executeCommand();
      call(View_FLAME.class, "drawFrame");
      call(host.view(), "drawMessages");
      f = host.view().backBuffer;
      assertColor(ROOM, f, 10, 200);
      assertColor(ROOM, f, 495, 200);
      assertTrue("right of the moved background", f.getPixel(505, 200) != ROOM);
      assertColor(AKI, f, 300, 200);
    } finally {
      finish(host);
    }
  }

  /** Landscape (fade0.dat, a left-to-right ramp): half way the left is the park, the right the room. */
  @Test
  @Config(qualifiers = "land")
  public void wipeHalfWayShowsPartOldPartNew() {
    View_FLAME.clearScreen(); // CLS: no background or character left from another test
    GameHost host = GameHost.startAt(201);
    try {
      Bitmap half = frameWhen(host, b -> b.getPixel(20, 200) == PARK && b.getPixel(880, 200) == ROOM);
      assertColor(PARK, half, 20, 200);
      assertColor(ROOM, half, 880, 200);
      Bitmap end = frameWhen(host, b -> b.getPixel(880, 200) == PARK);
      assertColor(PARK, end, 20, 200);
      assertColor(PARK, end, 880, 200);
    } finally {
      finish(host);
    }
  }

  /** %b21: the park in black and white (landscape, the steady state after the filter is set). */
  @Test
  @Config(qualifiers = "land")
  public void monotoneFilterTurnsTheBackgroundGrey() {
    View_FLAME.clearScreen(); // CLS: no background or character left from another test
    GameHost host = GameHost.startAt(202);
    try {
      Bitmap f = frameWhen(host, b -> grey(b.getPixel(450, 200)) && Color.green(b.getPixel(450, 200)) > 60);
      int p = f.getPixel(450, 200);
      assertEquals("grey " + rgb(p), Color.red(p), Color.green(p));
      assertEquals("grey " + rgb(p), Color.green(p), Color.blue(p));
      assertEquals("luma of the park green", 124, Color.green(p), 2);
    } finally {
      finish(host);
    }
  }

  /**
   * L203: BLOAD of a name image.zip lacks, shown with %b: the dummy picture (8x8, at the
   * background's top left) stands in, and the message window shows its text.
   */
  @Test
  public void missingPictureShowsTheDummyImage() {
    View_FLAME.clearScreen(); // CLS: no background or character left from another test
    GameHost host = GameHost.startAt(203);
    try {
      Bitmap f = frameWhen(host, b -> b.getPixel(2, 22) == DUMMY && StartTest.white(b, 15, 410, 585, 590) > 200);
      assertColor(DUMMY, f, 2, 22);
      assertTrue("the message text", StartTest.white(f, 15, 410, 585, 590) > 200);
    } finally {
      finish(host);
    }
  }

  // --- the native rules, through View_FLAME's own calls ---

  /** A source over a corner is cut at the frame's edges; nothing wraps into other rows. */
  @Test
  public void copiesAreClippedAtTheFrameEdges() throws Exception {
    GameHost host = idle();
    try {
      View_FLAME v = host.view();
      int w = v.backBuffer.getWidth();
      int h = v.backBuffer.getHeight();
      Bitmap white = solid(40, 30, Color.WHITE);
      v.backBuffer.eraseColor(Color.BLACK);
      call(v, "readBitmapToBuffer");
      call(v, "copyBitmapPixels", white, -10, -5, 255); // AddTRNCopy over the top left corner
      // MaskTRNCopy over the bottom right; 232, the last wipe level, is above setupFrame's ramp mask
      call(v, "copyBitmapMasked", white, w - 20, h - 10, 232);
      call(v, "writeBufferToBitmap");
      Bitmap f = v.backBuffer;
      assertColor(Color.WHITE, f, 0, 0);
      assertColor(Color.WHITE, f, 29, 24);
      assertColor(Color.BLACK, f, 30, 10);
      assertColor(Color.BLACK, f, 10, 25);
      assertColor(Color.BLACK, f, w - 5, 3); // the cut-off left part did not wrap to row ends
      assertColor(Color.WHITE, f, w - 20, h - 10);
      assertColor(Color.WHITE, f, w - 1, h - 1);
      assertColor(Color.BLACK, f, w - 21, h - 1);
      assertColor(Color.BLACK, f, 5, h - 9); // the cut-off right part did not wrap to row starts
    } finally {
      host.stop();
    }
  }

  /** Additive and subtractive copies scale the (premultiplied) source by the level, and saturate. */
  @Test
  public void additiveAndSubtractiveFollowAlphaAndLevel() throws Exception {
    GameHost host = idle();
    try {
      View_FLAME v = host.view();
      v.backBuffer.eraseColor(Color.rgb(100, 100, 100));
      Bitmap f = v.backBuffer;
      call(v, "readBitmapToBuffer");
      call(v, "copyBitmapPixels", solid(10, 10, Color.WHITE), 0, 0, 255);
      call(v, "copyBitmapPixels", solid(10, 10, Color.WHITE), 20, 0, 128);
      call(v, "copyBitmapPixels", solid(10, 10, Color.argb(128, 255, 255, 255)), 40, 0, 255);
      call(v, "blitBitmap", solid(10, 10, Color.rgb(40, 80, 150)), 60, 0, 255);
      call(v, "blitBitmap", solid(10, 10, Color.rgb(40, 80, 150)), 80, 0, 128);
      call(v, "writeBufferToBitmap");
      assertColor(Color.WHITE, f, 5, 5); // 100 + 255, saturated
      assertColor(Color.rgb(228, 228, 228), f, 25, 5); // 100 + 255 * 128 / 255
      assertColor(Color.rgb(228, 228, 228), f, 45, 5); // half-transparent white adds 128
      assertColor(Color.rgb(60, 20, 0), f, 65, 5); // 100 - (40, 80, 150), clamped at 0
      assertColor(Color.rgb(80, 60, 25), f, 85, 5); // 100 - (40, 80, 150) * 128 / 255
      assertColor(Color.rgb(100, 100, 100), f, 15, 5); // between the copies
    } finally {
      host.stop();
    }
  }

  /**
   * buildFadeBuffer(9) reads fade_t1.dat, a top-to-bottom ramp (0 to 231, one BMP row per frame
   * row): a masked copy takes the pixels whose mask is below the level.
   */
  @Test
  public void maskedCopyTakesPixelsBelowTheLevel() throws Exception {
    GameHost host = idle();
    try {
      View_FLAME v = host.view();
      int w = v.backBuffer.getWidth();
      int h = v.backBuffer.getHeight();
      call(View_FLAME.class, "buildFadeBuffer", 9);
      Bitmap white = solid(w, h, Color.WHITE);
      int[][] cases = {{-248, 0}, {116, 300}, {232, h}}; // level, first row left black
      for (int[] c : cases) {
        v.backBuffer.eraseColor(Color.BLACK);
        call(v, "readBitmapToBuffer");
        call(v, "copyBitmapMasked", white, 0, 0, c[0]);
        call(v, "writeBufferToBitmap");
        for (int y = c[1] - 2; y < c[1] + 2; y++) {
          if (y >= 0 && y < h) {
            int want = y < c[1] ? Color.WHITE : Color.BLACK;
            for (int x : new int[] {0, w / 2, w - 1}) {
              assertEquals("level " + c[0] + " (" + x + ", " + y + ")", rgb(want), rgb(v.backBuffer.getPixel(x, y)));
            }
          }
        }
        assertColor(c[1] > 0 ? Color.WHITE : Color.BLACK, v.backBuffer, 300, 0);
        assertColor(c[1] < h ? Color.BLACK : Color.WHITE, v.backBuffer, 300, h - 1);
      }
    } finally {
      host.stop();
    }
  }

  /** Soft at its odd levels 1..15 (a box blur; 1 keeps the pixels), the tone filters at 0 (full). */
  @Test
  public void eachFilterAtItsLevel() throws Exception {
    GameHost host = idle();
    try {
      View_FLAME v = host.view();
      Bitmap f = v.backBuffer;
      int w = f.getWidth();
      // left half red, right half blue
      halves(f, Color.rgb(200, 40, 40), Color.rgb(40, 40, 200));
      call(v, "applyImageFilter", 2, 0, 1, 0);
      assertColor(Color.rgb(200, 40, 40), f, w / 2 - 1, 100);
      assertColor(Color.rgb(40, 40, 200), f, w / 2, 100);
      call(v, "applyImageFilter", 2, 0, 15, 0); // 15 wide: 7 on each side
      int mixed = f.getPixel(w / 2 - 3, 100); // 10 red and 5 blue pixels
      assertEquals(rgb(mixed), (10 * 200 + 5 * 40) / 15, Color.red(mixed), 1);
      assertEquals(rgb(mixed), (10 * 40 + 5 * 200) / 15, Color.blue(mixed), 1);
      assertColor(Color.rgb(200, 40, 40), f, w / 2 - 8, 100); // beyond the blur's reach

      int[][] cases = {
        {1, 165, 147, 115}, // sepia: brown, red over green over blue
        {4, 28, 193, 28}, // saturation: 1.5 times farther from its grey (124)
        {8, 124, 124, 124}, // monotone: the grey (luma)
      };
      for (int[] c : cases) {
        f.eraseColor(PARK);
        call(v, "applyImageFilter", c[0], 0, 0, 0);
        int p = f.getPixel(10, 10);
        String what = "flags " + c[0] + ": " + rgb(p);
        assertEquals(what, c[1], Color.red(p), 1);
        assertEquals(what, c[2], Color.green(p), 1);
        assertEquals(what, c[3], Color.blue(p), 1);
      }
    } finally {
      host.stop();
    }
  }

  /**
   * Windows of one sheet in a row, and the whole sheet before or after them, each take their own
   * pixels: additive (kind 5), subtractive (kind 7) and masked (kind 8) copies.
   */
  @Test
  public void regionCopiesOfOneSheetTakeTheirOwnWindow() throws Exception {
    GameHost host = idle();
    try {
      View_FLAME v = host.view();
      Bitmap sheet = solid(40, 20, Color.BLUE);
      halves(sheet, Color.RED, Color.BLUE); // x 0-19 red, 20-39 blue
      Bitmap f = v.backBuffer;
      f.eraseColor(Color.BLACK);
      call(v, "readBitmapToBuffer");
      call(v, "copyRegionPixels", sheet, 0, 0, 0, 0, 20, 20, 255); // the red window at (0, 0)
      call(v, "copyRegionPixels", sheet, 20, 0, 30, 0, 20, 20, 255); // the blue window at (30, 0)
      call(v, "copyBitmapPixels", sheet, 0, 30, 255); // the whole sheet at (0, 30)
      call(v, "writeBufferToBitmap");
      assertColor(Color.RED, f, 10, 10);
      assertColor(Color.BLUE, f, 40, 10);
      assertColor(Color.RED, f, 10, 40);
      assertColor(Color.BLUE, f, 30, 40);

      f.eraseColor(Color.WHITE);
      call(v, "readBitmapToBuffer");
      call(v, "blitBitmapRegion", sheet, 0, 0, 0, 0, 20, 20, 255); // white - red
      call(v, "blitBitmapRegion", sheet, 20, 0, 30, 0, 20, 20, 255); // white - blue
      call(v, "writeBufferToBitmap");
      assertColor(Color.CYAN, f, 10, 10);
      assertColor(Color.YELLOW, f, 40, 10);

      f.eraseColor(Color.BLACK);
      call(v, "readBitmapToBuffer");
      // 232, the last wipe level, is above every mask value: all pixels are taken
      call(v, "copyBitmapMasked", sheet, 0, 0, 232); // the whole sheet at (0, 0)
      call(v, "copyBitmapRegion", sheet, 20, 0, 0, 30, 20, 20, 232); // its blue window at (0, 30)
      call(v, "copyBitmapRegion", sheet, 0, 0, 30, 30, 20, 20, 232); // its red window at (30, 30)
      call(v, "writeBufferToBitmap");
      assertColor(Color.RED, f, 10, 10);
      assertColor(Color.BLUE, f, 30, 10);
      assertColor(Color.BLUE, f, 10, 40);
      assertColor(Color.RED, f, 40, 40);
    } finally {
      host.stop();
    }
  }

  /**
   * A %p cross-fade (kind 8) keeps the outgoing pose to fade from, also at a mirrored place (type
   * 0x108); a cell linked by AT_OBJ fades in (kind 3) when no other slot of its group shows anything.
   */
  @Test
  public void crossFadeKeepsTheOutgoingPoseAndALinkedCellFadesIn() throws Exception {
    GameHost host = GameHost.resumed();
    try {
      View_FLAME.clearScreen(); // CLS
      call(View_FLAME.class, "parseFragment", 0, "%p010010"); // slot 0: character 1, pose 0, placed
      call(View_FLAME.class, "parseFragment", 0, "%p011871"); // cross-fade to pose 1, mirrored
      int[] kept = ((int[][]) get(View_FLAME.class, "entryParams"))[2];
      assertEquals(1000, kept[6]); // the outgoing cell: character 1, pose 0
      assertEquals(1, kept[5]); // its flags: shown

      View_FLAME.clearScreen();
      View_FLAME.settings.script = "CMD AT_OBJ 0,0,1,2,0,1,0\r\n"; // cell (1, 0) linked to slot 1
      View_FLAME.settings.pos = 0;
      View_FLAME.executeCommand();
      call(View_FLAME.class, "parseFragment", 0, "%p011010"); // pose 1: no link, no sibling shown
      call(View_FLAME.class, "parseFragment", 0, "%p010810"); // cross-fade to pose 0, the linked cell
      assertEquals(3, ((int[]) get(View_FLAME.class, "entryTypes"))[1] & 0xff);
    } finally {
      View_FLAME.settings.script = "CMD AT_CLR 0\r\n";
      View_FLAME.settings.pos = 0;
      View_FLAME.executeCommand();
      host.stop();
    }
  }

  /** At scale 2 a bitmap, whole or a region of it, is read in its own pixels and drawn doubled. */
  @Test
  public void scaledCanvasDrawsBitmapsAndRegionsWhole() {
    Bitmap frame = solid(40, 20, Color.BLACK);
    GameCanvas c = new GameCanvas(frame);
    c.scale = 2;
    Bitmap image = solid(4, 2, Color.WHITE);
    halves(image, AKI, Color.WHITE);
    c.drawImage(image, 1, 1, 0, 1f); // covers (2,2)-(10,6)
    c.drawRegion(image, 2, 0, 2, 2, 0, 10, 1, 0, 1f); // the white half, covers (20,2)-(24,6)
    assertColor(AKI, frame, 2, 2);
    assertColor(Color.WHITE, frame, 9, 5);
    assertColor(Color.WHITE, frame, 20, 2);
    assertColor(Color.WHITE, frame, 23, 5);
    assertColor(Color.BLACK, frame, 24, 5);
  }

  // --- helpers ---

  /** The game started and stopped again: its frame buffers are set up, nothing else draws. */
  private static GameHost idle() {
    GameHost host = GameHost.start();
    host.stop();
    return host;
  }

  /**
   * Stops the game and lets its surface go, as when Android closes the activity: the surface
   * takes the loaded images with it (a new View_FLAME forgets their names, not the bitmaps).
   */
  private static void finish(GameHost host) {
    host.stop();
    host.view().surfaceDestroyed(host.view().getHolder());
  }

  /** Lets the game run until a posted frame fits (at most 5 s); returns that frame or the last one. */
  private static Bitmap frameWhen(GameHost host, Predicate<Bitmap> fits) {
    Bitmap[] seen = new Bitmap[1];
    host.runUntil(() -> fits.test(seen[0] = host.frame()), 5000);
    return seen[0];
  }

  private static Bitmap solid(int w, int h, int color) {
    Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    b.eraseColor(color);
    return b;
  }

  private static void halves(Bitmap b, int left, int right) {
    b.eraseColor(right);
    Paint p = new Paint();
    p.setColor(left);
    new Canvas(b).drawRect(0, 0, b.getWidth() / 2, b.getHeight(), p);
  }

  private static void assertColor(int want, Bitmap f, int x, int y) {
    assertEquals("pixel (" + x + ", " + y + ")", rgb(want), rgb(f.getPixel(x, y)));
  }

  private static boolean grey(int c) {
    return Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
  }

  private static String rgb(int c) {
    return Color.alpha(c) + "/" + Color.red(c) + "," + Color.green(c) + "," + Color.blue(c);
  }
}
