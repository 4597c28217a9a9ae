package com.allevel.ADV_DR_01;

import static com.allevel.ADV_DR_01.GameHost.get;
import static com.allevel.ADV_DR_01.GameHost.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The script language's rules, run through the real interpreter: ScriptInterpreter.execute with
 * View_FLAME's pollState and handleOtherCommand (executeCommand, runDisplayDirective) in place. The app is
 * created as Android creates it but not resumed, so no game thread runs and each script runs here
 * on the test thread as update() runs it on the game thread.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptRulesTest {
  private GameHost host;
  private ScriptInterpreter s;

  @Before
  public void startWithoutSurface() {
    host = GameHost.build(GameHost.NO_SERVER);
    host.controller.create().start();
    s = View_FLAME.settings;
  }

  @After
  public void stop() {
    host.stop();
  }

  /** Puts the script in place as loadResource does (CRLF lines), indexes it and runs it. */
  private void run(String text) {
    s.script = text.replace("\n", "\r\n");
    s.indexLabels(0);
    s.execute();
  }

  /** What update() does when a tap ends a text or a wait: clear the stop bit and run on. */
  private void goOn() {
    s.flags &= ~1;
    s.execute();
  }

  @Test
  public void arithmeticAndBitOpcodesOnEveryKindOfVariable() {
    run("LD v1,5\n"
        + "LD v2,v1\n"
        + "LD gv20,0x1F\n"
        + "LD sv40,-3\n"
        + "ADD v1,10\n"
        + "SUB v1,3\n"
        + "MUL v1,v2\n"
        + "DIV v1,7\n"
        + "MOD v1,5\n"
        + "ADD gv20,gv20\n"
        + "SUB gv20,2\n"
        + "MUL gv20,2\n"
        + "DIV gv20,3\n"
        + "MOD gv20,7\n"
        + "ADD sv40,10\n"
        + "SUB sv41,4\n"
        + "MUL sv40,3\n"
        + "DIV sv40,2\n"
        + "MOD sv40,4\n"
        + "BAND v2,4\n"
        + "BOR v2,0x10\n"
        + "BOR gv21,0x30\n"
        + "BAND gv21,0x21\n"
        + "BOR sv42,6\n"
        + "BAND sv42,3\n"
        + "BIT v3,2,1\n"
        + "BIT v3,0,1\n"
        + "BIT v3,2,0\n"
        + "BIT gv22,4,1\n"
        + "BIT sv43,1,1\n"
        + "CLR 10,12,7\n");
    // 5+10-3=12, *5=60, /7=8, %5=3
    assertEquals(3, s.vars[1]);
    assertEquals(0x14, s.vars[2]);
    assertEquals(1, s.vars[3]); // bit 2 set and cleared again, bit 0 set
    assertArrayEquals(new int[] {7, 7, 7, 0}, java.util.Arrays.copyOfRange(s.vars, 10, 14));
    // 31+31=62, -2=60, *2=120, /3=40, %7=5
    assertEquals(5, s.globalVars[20]);
    assertEquals(0x20, s.globalVars[21]);
    assertEquals(16, s.globalVars[22]);
    // -3+10=7, *3=21, /2=10, %4=2; 0-4=-4
    assertEquals(2, s.sysVars[40]);
    assertEquals(-4, s.sysVars[41]);
    assertEquals(2, s.sysVars[42]);
    assertEquals(2, s.sysVars[43]);
  }

  @Test
  public void jumpsBranchesAndMarkers() {
    run("LD v1,0\n"
        + "JMP L1\n"
        + "LD v1,99\n"
        + "L1:\n"
        + "CJP v1,0,L2\n"
        + "LD v1,98\n"
        + "L2:\n"
        + "NCJP v1,0,L3\n"
        + "ADD v1,1\n"
        + "L3:\n"
        + "BJP 4,1,L4\n"
        + "BOR v2,1\n"
        + "L4:\n"
        + "BJP 4,34,L5\n"
        + "BOR v2,2\n"
        + "L5:\n"
        + "BJP 4,2,L6\n"
        + "BOR v2,4\n"
        + "L6:\n"
        + "LD v7,8\n"
        + "JMP Lv7\n"
        + "BOR v2,8\n"
        + "L8:\n"
        + "JMP L-2\n"
        + "BOR v3,1\n"
        + "NEAR:\n"
        + "JMP L-2\n"
        + "BOR v3,2\n"
        + "L9:\n"
        + "BOR v3,4\n"
        + "NEAR:\n"
        + "JMP L-3\n"
        + "BOR v3,8\n"
        + "L10:\n"
        + "BOR v3,16\n"
        + "FAR:\n"
        + "LD v5,0\n"
        + "BACK:\n"
        + "ADD v5,1\n"
        + "NCJP v5,3,L-4\n");
    assertEquals(1, s.vars[1]);
    // BJP b<32 branches on a clear bit, b>=32 on a set bit b-32; Lv7 jumps to label vars[7]
    assertEquals(4, s.vars[2]);
    // NEAR to the marker, then to L9 (before the next marker); FAR past the FAR: line
    assertEquals(4, s.vars[3]);
    // BACK loops back to the BACK: line, also from the script's last line
    assertEquals(3, s.vars[5]);
  }

  @Test
  public void chkComparesWithEachOperator() {
    StringBuilder b = new StringBuilder();
    String[][] cases = {{"3,5", "<"}, {"5,5", "<"}, {"5,5", "<="}, {"6,5", "<="}, {"6,5", ">="},
        {"4,5", ">="}, {"6,5", ">"}, {"5,5", ">"}, {"5,5", "=="}, {"4,5", "=="}};
    for (int i = 0; i < cases.length; i++) {
      int then = 100 + 3 * i;
      b.append("CHK " + cases[i][0] + ",L" + then + ",L" + (then + 1) + "," + cases[i][1] + "\n")
          .append("BOR v9,0x4000\n")
          .append("L" + (then + 1) + ":\nBOR v10," + (1 << i) + "\nJMP L" + (then + 2) + "\n")
          .append("L" + then + ":\nBOR v9," + (1 << i) + "\n")
          .append("L" + (then + 2) + ":\n");
    }
    run(b.toString());
    // even cases hold (then-label), odd ones do not (else-label); none falls through
    assertEquals(0b0101010101, s.vars[9]);
    assertEquals(0b1010101010, s.vars[10]);
  }

  @Test
  public void callsReturnsAndTheStack() {
    run("CALL L1\n"
        + "ADD v1,100\n"
        + "JMP L9\n"
        + "L1:\n"
        + "ADD v1,1\n"
        + "CCL 1,1,L2\n"
        + "CCL 1,2,L2\n"
        + "NCCL 1,2,L3\n"
        + "NCCL 2,2,L3\n"
        + "BCL 4,0,L4\n"
        + "BCL 4,34,L4\n"
        + "BCL 4,2,L4\n"
        + "RET\n"
        + "L2:\n"
        + "ADD v2,1\n"
        + "RET\n"
        + "L3:\n"
        + "ADD v3,1\n"
        + "RET\n"
        + "L4:\n"
        + "ADD v4,1\n"
        + "RET\n"
        + "L9:\n"
        + "PUSH 7\n"
        + "PUSH v1\n"
        + "POP gv30\n"
        + "POP sv44\n"
        + "PUSH 9\n"
        + "POP v6\n"
        + "PUSH L10\n"
        + "RET\n"
        + "LD v7,99\n"
        + "L10:\n"
        + "SPL\n"
        + "LD v8,v0\n"
        + "SPS 5\n"
        + "SPL\n");
    assertEquals(101, s.vars[1]);
    assertEquals(1, s.vars[2]);
    assertEquals(1, s.vars[3]);
    assertEquals(2, s.vars[4]);
    assertEquals(101, s.globalVars[30]);
    assertEquals(7, s.sysVars[44]);
    assertEquals(9, s.vars[6]);
    assertEquals(0, s.vars[7]);
    assertEquals(0, s.vars[8]);
    assertEquals(5, s.vars[0]);
  }

  @Test
  public void sceneTableJumpsCallsAndShowsText() {
    // #em3 rows: scene from, scene to, target (label or data row), type, area, text no (-1 any),
    // global to set (-1 none); #em4/#em5 hold the texts of types 5 and 4.
    run("#em3\n"
        + "10,20,L1,0,0,-1,-1\n"
        + "30,30,L2,1,4,-1,-1\n"
        + "30,30,L3,2,5,7,-1\n"
        + "40,40,1,4,1,-1,gv50\n"
        + "50,50,5,5,0,-1,-1\n"
        + "60,60,2,5,0,-1,-1\n"
        + "#hg\n"
        + "#em4\n"
        + "a0,b0,c0\n"
        + "#hg\n"
        + "#em5\n"
        + "晴れ,雨\n"
        + "曇り,雪\n"
        + "#hg\n"
        + "CMD SCENE JMP 15,0,0,0\n"
        + "LD v1,99\n"
        + "L1:\n"
        + "LD v5,30\n"
        + "CMD SCENE CALL v5,1,4,0\n"
        + "CMD SCENE N_CALL 30,2,5,7\n"
        + "CMD SCENE JMP 30,2,5,8\n"
        + "CMD SCENE JMP 30,3,5,7\n"
        + "CMD SCENE PLAY 0,1\n"
        + "JMP L9\n"
        + "L2:\n"
        + "ADD v2,1\n"
        + "LD v5,0\n"
        + "RET\n"
        + "L3:\n"
        + "ADD v3,1\n"
        + "RET\n"
        + "L9:\n");
    assertEquals(0, s.vars[1]);
    // CALL returns to its own CMD line, which matches no row once v5 is 0; N_CALL returns past
    // it; a row whose text number or type differs is not taken.
    assertEquals(1, s.vars[2]);
    assertEquals(1, s.vars[3]);
    assertEquals(0, s.sp);
    assertEquals("雨", shown());
    // Type 4 shows cell <text no> of #em5 row [2] and stores the row in the global of [6].
    run("CMD SCENE CALL 40,4,1,0\n");
    assertEquals("曇り", shown());
    assertEquals(1, s.globalVars[50]);
    // Type 5 shows cell [2] of #em4 row <area>; a cell past the row is a data error.
    run("CMD SCENE CALL 60,5,0,9\nCMD SCENE CALL 50,5,0,0\nLD v8,1\n");
    assertEquals("c0", shown());
    assertEquals(1, s.vars[8]);
  }

  @Test
  public void sceneTableReadsAZeroAfterAPrefixOrMinus() {
    run("#em3\n"
        + "1,1,L0,0,-0,-1,-1\n"
        + "2,2,L1,0,0,-1,-1\n"
        + "#hg\n"
        + "CMD SCENE JMP 2,0,0,0\n"
        + "LD v1,99\n"
        + "L1:\n"
        + "LD v2,1\n");
    assertArrayEquals(new int[] {1, 1, 0, 0, 0, -1, -1}, ((int[][]) get(View_FLAME.class, "sceneTable"))[0]);
    assertEquals(0, s.vars[1]);
    assertEquals(1, s.vars[2]);
  }

  /** A %l voice token goes to the log as a %k token, also after a speaker code and a "$". */
  @Test
  public void voiceTokenIsLoggedAsAKeyToken() {
    run("CMD LOG CLEAR\n#txt\n%l0001@fe0あ$い\n#/txt\n");
    assertEquals("%cffffff%k0001 $%f01%cffff80\u226a\u226b%v$%k0001あ$%k0001い{",
        ((String[]) get(View_FLAME.class, "logLines"))[0]);
  }

  @Test
  public void emptyEmBlockIsOneEmptyLine() {
    run("#em6\n#hg\nLD v1,7\n");
    assertArrayEquals(new String[] {""}, View_FLAME.textGroups[6]);
    assertEquals(7, s.vars[1]);
  }

  @Test
  public void commandsRandStrVTipsGvClrLogAndWait() {
    run("CMD RAND 6\n"
        + "LD v1,v0\n"
        + "CMD STR_V 3,'abc'\n"
        + "CMD STR_V 4,''\n"
        + "CMD TIPS 2,'one\\ntwo'\n"
        + "CMD GV_CLR 20,22,5\n"
        + "#txt\n"
        + "一つ目\n"
        + "#/txt\n"
        + "CMD LOG CLEAR\n"
        + "#txt\n"
        + "[%t2003][%t2004]%r二つ目\n"
        + "#/txt\n"
        + "CMD WAIT 1,3\n"
        + "LD v2,1\n");
    assertTrue(s.vars[1] >= 0 && s.vars[1] < 6);
    assertEquals("one\ntwo", View_FLAME.tipsText);
    assertArrayEquals(new int[] {0, 5, 5, 5, 0}, java.util.Arrays.copyOfRange(s.globalVars, 19, 24));
    assertEquals("一つ目", View_FLAME.textLines[0]);
    goOn();
    assertEquals("[abc][]$二つ目", View_FLAME.textLines[0]);
    assertEquals(1, (int) (Integer) get(View_FLAME.class, "logCount"));
    assertEquals("%cffffff[abc][]$二つ目{", ((String[]) get(View_FLAME.class, "logLines"))[0]);
    goOn();
    assertEquals(5, View_FLAME.inputMode);
    assertEquals(3, (int) (Integer) get(View_FLAME.class, "waitTime"));
    assertEquals(0, s.vars[2]);
    goOn();
    assertEquals(1, s.vars[2]);
  }

  /**
   * How many frames (update calls) a line takes to appear whole: 5 characters of 100, a %w20 of
   * 320, 5 more, then the last one, 1320 in all at 50 << sysVars[32] a frame. 瞬間 and NOWAIT
   * show it in the first frame.
   */
  @Test
  public void messageSpeedAndNowaitSetHowFastALineAppears() throws Exception {
    assertEquals(27, framesToShow(0)); // 遅い
    assertEquals(14, framesToShow(1)); // 普通
    assertEquals(7, framesToShow(2)); // 早い
    assertEquals(1, framesToShow(3)); // 瞬間
    GameHost.set(View_FLAME.class, "menuFlags", 2); // NOWAIT
    try {
      assertEquals(1, framesToShow(0));
    } finally {
      GameHost.set(View_FLAME.class, "menuFlags", 0);
    }
  }

  private int framesToShow(int speed) throws Exception {
    s.sysVars[32] = speed;
    run("#txt\nあいうえお%w20かきくけこ。\n#/txt\n");
    int whole = ((int[]) get(View_FLAME.class, "charCounts"))[0] - 1;
    int frames = 0;
    while ((int) get(View_FLAME.class, "charIndex") < whole && frames < 100) {
      GameHost.call(View_FLAME.instance, "update");
      frames++;
    }
    return frames;
  }

  @Test
  public void sChgSwitchesFileGoesOnAtTheLabelAndComesBack() {
    // To the top of the other file (l0): its first command, CMD LOG CLEAR, runs, and the
    // interpreter state (vars) starts afresh.
    run("LD v3,3\n#txt\n前の台本\n#/txt\nCMD S_CHG 'adv_dr_00_a.sqr',l0\n");
    goOn();
    assertEquals("adv_dr_00_a.sqr", View_FLAME.resourceName);
    assertEquals("@001ここは別の台本ファイル（adv_dr_00_a）です。", View_FLAME.textLines[0]);
    assertEquals(1, (int) (Integer) get(View_FLAME.class, "logCount"));
    assertEquals(0, s.vars[3]);
    // From a script shorter than the label's offset in the new file (l1 = its label 1).
    run("CMD S_CHG 'adv_dr_00_a.sqr',l1\n");
    assertEquals(1, s.flags & 1); // stopped at the new file's message, which went to the log
    assertEquals(2, (int) (Integer) get(View_FLAME.class, "logCount"));
    // Its end switches back to the main script at L107, far past the short file's length.
    goOn();
    assertEquals("adv_dr_01.sqr", View_FLAME.resourceName);
    assertEquals("@001元の台本に戻ってきました。", View_FLAME.textLines[0]);
    assertEquals(0, s.sysVars[7]);
  }
}
