package com.allevel.ADV_DR_01;

import static com.allevel.ADV_DR_01.GameHost.call;
import static com.allevel.ADV_DR_01.GameHost.get;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.media.SoundPool;
import com.allevel.ADV_DR_HG_G0.R;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * BGM, sound effects and voice (issue 9). The first three tests run the main script's sound
 * section (L300-L302) on the game thread. The others start the app without its surface, so the
 * game thread waits and the test thread alone runs script commands through the interpreter and
 * ticks the fades as the timer does (FlameTimerTask); soft-key commands go through runSoftKeyCommand.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {

  @Before
  public void mediaFiles() {
    // Robolectric plays nothing: each data source needs media info to be prepared.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(200, 0));
  }

  @Test
  public void bgmFromTheScriptPlaysLoopsAndStops() {
    GameHost host = GameHost.startAt(300);
    try {
      assertTrue(host.runUntil(() -> player(0) != null && player(0).isPlaying(), 10000));
      assertEquals(R.raw.bgm005, shadowOf(player(0)).getSourceResId());
      assertTrue(player(0).isLooping());
      // loadScript's default BGM level 1: (8 - 1) * 125 * 84 / 1000 = 73 %, track volume 100.
      assertEquals(0.73f, volume(0), 1e-4);
      View_FLAME.stopBgm(0);
      assertFalse(player(0).isPlaying());
    } finally {
      host.stop();
    }
  }

  @Test
  public void soundEffectsFromTheScriptPlay() {
    GameHost host = GameHost.startAt(301);
    try {
      assertTrue(host.runUntil(() -> player(2) != null && player(2).isPlaying(), 10000));
      // SE 1 goes through the SoundPool (se1 = R.raw.se002) at SE level 2: 67 %.
      ShadowSoundPool pool = shadowOf((SoundPool) get(View_FLAME.class, "soundPool"));
      assertEquals(0.67f, pool.getResourcePlaybacks(R.raw.se002).get(0).leftVolume, 1e-4);
      // SE 34 (16 and up) gets a MediaPlayer of its own.
      assertEquals(R.raw.se032, shadowOf(player(2)).getSourceResId());
      assertFalse(player(2).isLooping());
    } finally {
      host.stop();
    }
  }

  @Test
  public void voiceFromTheScriptIsExtractedAndPlayed() throws Exception {
    GameHost host = GameHost.startAt(302);
    try {
      assertTrue(host.runUntil(() -> player(3) != null && player(3).isPlaying(), 10000));
      // VOICE PLAY 0x2005 -> voice_2.zip (R.raw.pack9), entry vc2005.ebin, as it is.
      assertArrayEquals(entry(R.raw.pack9, "vc2005.ebin"), tempOgg());
    } finally {
      host.stop();
    }
  }

  @Test
  public void volumesFollowTheSettingsAndMuteSilencesAll() throws Exception {
    GameHost host = GameHost.resumed();
    try {
      ScriptInterpreter s = View_FLAME.settings;
      s.sysVars[3] = 4; // BGM level 4: 4 * 125 * 84 / 1000 = 42 %
      s.sysVars[4] = 3 | 1 << 8; // SE level 3: 5 * 125 * 90 / 1000 = 56 %; voice level 1: 87 %
      call(View_FLAME.class, "applySettings");
      script("CMD BGM PLAY 0,'bgm006'", "CMD SE PLAY 34", "CMD VOICE PLAY 5");
      assertEquals(0.42f, volume(0), 1e-4);
      assertEquals(0.56f, volume(2), 1e-4);
      assertEquals(0.87f, volume(3), 1e-4);
      // A changed setting reaches the BGM that is playing.
      s.sysVars[3] = 0;
      call(View_FLAME.class, "applySettings");
      assertEquals(0.84f, volume(0), 1e-4);

      MediaPlayer effect = player(2);
      MediaPlayer voice = player(3);
      menu(host, 15); // ﾐｭｰﾄ: BGM and voice stop, and nothing new plays
      assertEquals(2, View_FLAME.bgmMode);
      assertEquals(2, s.sysVars[10]);
      assertFalse(player(0).isPlaying());
      assertNull(player(3));
      assertEquals(ShadowMediaPlayer.State.END, shadowOf(voice).getState()); // released
      script("CMD SE PLAY 35", "CMD VOICE PLAY 0x2005", "CMD BGM PLAY 0,'bgm007'");
      assertSame(effect, player(2));
      assertNull(player(3));
      assertFalse(player(0).isPlaying());

      menu(host, 16); // 解除: the BGM comes back from silence and fades in over 60 ticks.
      assertEquals(0, View_FLAME.bgmMode);
      assertEquals(0, s.sysVars[10]);
      assertEquals(R.raw.bgm007, shadowOf(player(0)).getSourceResId());
      assertTrue(player(0).isPlaying());
      assertEquals(0f, volume(0), 1e-4);
      for (int i = 0; i < 60; i++) {
        new FlameTimerTask(host.view()).run();
      }
      assertEquals(0.84f, volume(0), 1e-4);
    } finally {
      host.stop();
    }
  }

  @Test
  public void bgmVolumeFadesInLinearSteps() {
    GameHost host = GameHost.resumed();
    try {
      script("CMD BGM PLAY 0,'bgm006'");
      // From 100 to 40 in 4 ticks: 85, 70, 55, then 40; the player gets 73 % of each.
      script("CMD BGM VOL 40,4");
      for (float expected : new float[] {0.62f, 0.51f, 0.40f, 0.29f}) {
        new FlameTimerTask(host.view()).run();
        assertEquals(expected, volume(0), 1e-4);
      }
      // A fade time of 0 sets the volume at once.
      script("CMD BGM VOL 50,0");
      assertEquals(0.36f, volume(0), 1e-4);
      // A fade to 0 stops the track and leaves volume 100 for the next one.
      script("CMD BGM VOL 0,2");
      new FlameTimerTask(host.view()).run();
      assertEquals(0.18f, volume(0), 1e-4);
      new FlameTimerTask(host.view()).run();
      assertFalse(player(0).isPlaying());
      script("CMD BGM PLAY 0,'bgm006'");
      assertTrue(player(0).isPlaying());
      assertEquals(0.73f, volume(0), 1e-4);
    } finally {
      host.stop();
    }
  }

  @Test
  public void bgmTracksReplayAndLock() {
    GameHost host = GameHost.resumed();
    try {
      script("CMD BGM PLAY 0,'bgm005'", "CMD BGM EX PLAY 1,'note'");
      assertEquals(R.raw.bgm005, shadowOf(player(0)).getSourceResId());
      assertEquals(R.raw.note, shadowOf(player(1)).getSourceResId());
      assertFalse(player(1).isLooping()); // play type 1 plays once
      script("CMD BGM PLAY 0,'bgm006'", "CMD BGM REP"); // REP goes back to the previous file
      assertEquals(R.raw.bgm005, shadowOf(player(0)).getSourceResId());
      MediaPlayer same = player(0);
      script("CMD BGM PLAY 0,'BGM005'"); // the same file does not restart
      assertSame(same, player(0));
      script("CMD BGM PLAY 0x100,'bgm007'", "CMD BGM PLAY 0,'bgm006'"); // 0x100 locks the track
      assertEquals(R.raw.bgm007, shadowOf(player(0)).getSourceResId());
      script("CMD BGM EX STOP");
      assertFalse(player(1).isPlaying());
      assertTrue(player(0).isPlaying());
    } finally {
      host.stop();
    }
  }

  @Test
  public void voiceArchiveAndEntryFollowTheIdAndBank() throws Exception {
    GameHost host = GameHost.resumed();
    try {
      script("CMD VOICE PLAY 0x2005"); // bits 12-15 pick voice_2.zip
      assertArrayEquals(entry(R.raw.pack9, "vc2005.ebin"), tempOgg());
      assertTrue(player(3).isPlaying());
      // A voice the script started is the page's voice: the 中断 prompt stops it.
      menu(host, 17);
      assertNull(player(3));
      // %k in a message: a line with no text plays its voice at once. Below 0x1000: voice.zip.
      script("#txt", "@fe0%k0005", "#/txt");
      assertArrayEquals(entry(R.raw.pack4, "vc5.ebin"), tempOgg());
      script("CMD B_CHG 1,0,'_0b'", "CMD VOICE PLAY 0x2006"); // bank 1 adds its suffix
      assertArrayEquals(entry(R.raw.pack9_0b, "vc2006.ebin"), tempOgg());
      assertTrue(player(3).isPlaying());
    } finally {
      script("CMD B_CHG 1,0,", "CMD CLS"); // base bank; CLS closes the prompt's state
      host.stop();
    }
  }

  // ---- helpers

  /** Runs script lines through the interpreter, as the game thread runs the main script. */
  private static void script(String... lines) {
    ScriptInterpreter s = View_FLAME.settings;
    s.script = String.join("\r\n", lines) + "\r\n";
    s.pos = 0;
    s.flags = 0;
    s.execute();
  }

  /** A soft-key menu item (runSoftKeyCommand) with the given command. */
  private static void menu(GameHost host, int command) throws Exception {
    ((int[]) get(View_FLAME.class, "codeCg"))[0] = command;
    call(host.view(), "runSoftKeyCommand", 0);
  }

  private static float volume(int n) {
    return shadowOf(player(n)).getLeftVolume();
  }

  private static MediaPlayer player(int n) {
    return View_FLAME.mediaPlayers[n];
  }

  private static byte[] tempOgg() throws IOException {
    return Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "temp.ogg").toPath());
  }

  private static byte[] entry(int zip, String name) throws IOException {
    InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(zip);
    try (ZipInputStream z = new ZipInputStream(in)) {
      for (ZipEntry e = z.getNextEntry(); e != null; e = z.getNextEntry()) {
        if (e.getName().equals(name)) {
          return z.readAllBytes();
        }
      }
    }
    throw new AssertionError(name + " not in the archive");
  }
}
