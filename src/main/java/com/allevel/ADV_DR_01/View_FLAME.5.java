package com.allevel.ADV_DR_01;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    public static int layoutMode;
    public static ScriptInterpreter settings;
    static SurfaceView instance;
    private static Context appContext;
    static int sharedState;
    private static int bgmMode;
    private static int panelMode;
    private static String codeName;
    private static int sceneState;
    private static int scrollX;
    private static int scrollY;
    private static int wavePhase;
    private static int waveAmplitude;
    private static int blinkTimer;
    static String[] labels = new String[32];
    public static int globalCounter = 0;
    private static Bitmap[] bitmapCache = new Bitmap[144];		//画像
    private static long[] imageTimes = new long[144];	//画像読み込み時間
    static int sharedIndex;
    int workX;
    int workY;
    int workZ;
    private int soundLabelTimer;
    private int commandState;
    private int panelOpen;
    private int currentSprite;
    private int activeSlot2;
    private int generation;
    public int selection;
    int workW;
    private int[] frameIndexes;
    private int[][] drawParams;
    private short[] cellIds;
    public int suspendFlag;
    private int[] spriteIds;
    public Bitmap backBuffer;
    public ScriptInterpreter interpreter;

    private void drawMainScreen(){
        waveAmplitude = 6;
        // Steps by 4 and wraps at 4096, so wavePhase >> 5 stays within 0 to 127 and moves one
        // table entry every 8 frames.
        wavePhase = (wavePhase + 4) % 4096;
        scrollX += AppUtil.waveTable[wavePhase >> 5] * waveAmplitude / 1000;
        // A shift count of 37 on an int acts as a shift of 5 in Java, and the 0x7f mask keeps the
        // index within 0 to 127.
        scrollY -= AppUtil.waveTable[wavePhase >> 37 & 0x7f] * waveAmplitude / 1000;

        if (layoutMode == 2) {
            //開閉動作
            if (commandState == 5 || (settings.sysVars[6] & 1) != 0) panelOpen = 0;

            // The panel closes while sceneState is 2 to 5 or panelMode is not 1. Otherwise it
            // opens one step per frame, up to 12.
            if (sceneState >= 2 && sceneState <= 5 || panelMode != 1) {
                if (panelOpen > 0) panelOpen--;
            } else {
                if (panelOpen < 12) panelOpen++;
            }

            if (panelOpen > 2) {
                drawBitmapPart(264,0,139,56,186,5);

                // These writes go to the drawParams entry at currentSprite and must follow their
                // draw call. Here the value rises from 21 at panelOpen 3 to 210 at panelOpen 12.
                drawParams[currentSprite][4] = (panelOpen-2)*21;
                drawParams[currentSprite][5] = 255;
            }

            drawSpriteGroup(16,11,0xFFFFFFFF,180,5,4,360,2,spriteIds[9],0);
            drawParams[currentSprite][4] = 160;
            drawParams[currentSprite][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,180,223,4,360,2,spriteIds[9],0);
            drawParams[currentSprite][4] = 160;
            drawParams[currentSprite][5] = 255;
            //中
            drawSpriteGroup(16,11,0xFFFFFFFF,180,3,4,360,2,spriteIds[10],0);
            drawParams[currentSprite][4] = 128;
            drawParams[currentSprite][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,180,225,4,360,2,spriteIds[10],0);
            drawParams[currentSprite][4] = 128;
            drawParams[currentSprite][5] = 255;
            //外
            drawSpriteGroup(16,11,0xFFFFFFFF,180,1,4,360,2,spriteIds[11],0);
            drawParams[currentSprite][4] = 96;
            drawParams[currentSprite][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,180,227,4,360,2,spriteIds[11],0);
            drawParams[currentSprite][4] = 96;
            drawParams[currentSprite][5] = 255;

            if (blinkTimer != 0){
                // The source x switches from 256 to 264 once blinkTimer drops below 7, giving a
                // two-frame blink.
                if (blinkTimer<7) drawSpriteGroup(264,0,1,36,36,7,48,0,32,16);
                else drawSpriteGroup(256,0,1,36,36,7,48,0,32,16);
                blinkTimer--;
            }

            // The sound label stays on screen for as many frames as soundLabelTimer holds.
            if (soundLabelTimer!=0){
                if (bgmMode ==2) drawTextLine(24,24,9,"ﾐｭｰﾄ",14,0xFF00,0xE0);
                else drawTextLine(24,24,9,"発音",14,0xFF00,0xE0);
                soundLabelTimer--;
            }

        } else {
            drawSpriteGroup(16,11,0xFFFFFFFF,120,7,4,240,2,spriteIds[9],0);
            drawParams[currentSprite][4] = 128;
            drawParams[currentSprite][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,120,153,4,240,2,spriteIds[9],0);
            drawParams[currentSprite][4] = 128;
            drawParams[currentSprite][5] = 255;
            //中
            drawSpriteGroup(16,11,0xFFFFFFFF,120,5,4,240,2,spriteIds[10],0);
            drawParams[currentSprite][4] = 128;
            drawParams[currentSprite][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,120,155,4,240,2,spriteIds[10],0);
            drawParams[currentSprite][4] = 128;
            drawParams[currentSprite][5] = 255;
            //外
            drawSpriteGroup(16,11,0xFFFFFFFF,120,3,4,240,2,spriteIds[11],0);
            drawParams[currentSprite][4] = 128;
            drawParams[currentSprite][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,120,157,4,240,2,spriteIds[11],0);
            drawParams[currentSprite][4] = 128;
            drawParams[currentSprite][5] = 255;

            if (blinkTimer != 0){
                if (blinkTimer<7) drawSpriteGroup(264,0,1,24,24,7,48,0,32,16);
                else drawSpriteGroup(256,0,1,24,24,7,48,0,32,16);
                blinkTimer--;
            }
            if (soundLabelTimer!=0) {
                if (bgmMode ==2) drawTextLine(8,220,9,"ﾐｭｰﾄ",14,0xFF00,0xE0);
                else drawTextLine(8, 220, 9, "発音", 14, 0xFF00, 0xE0);
                soundLabelTimer--;
            }
        }
    }

    private void clearSprites(){
        activeSlot2 = 0;
        // setCommandSlot runs with generation 0. The saved value is then restored and raised by one,
        // so every clear advances generation exactly once.
        int savedGeneration = generation;
        generation = 0;
        for (int i= 0;i<128;i++) setCommandSlot(i,(short)0,(short)0);

        generation = savedGeneration;
        generation++;
    }

    private void flushDirty(){
        for (int i=0;i<128;i++) {
            // Only slots with a nonzero pending effect are redrawn, and activeSlot2 is set before
            // each drawEffect call.
            if (cellIds[i] != 0) {
                activeSlot2 = i;
                drawEffect(i);
            }
        }
    }

    private void recycleOldImages(){
        final long timeOut = 20 * 1000;
        int i2 =0;
        currentSprite = -1;
        for (int i=0;i<10;i++) frameIndexes[i] = 0;
        backBuffer.eraseColor(Color.argb(0, 0, 0, 0));

        // images not used for the timeout period are released
        long time = System.currentTimeMillis() - timeOut;
        for (int i=0;i<144;i++) {
            if (bitmapCache[i] != null) {
                // A load time of 0 exempts the image from release.
                if (imageTimes[i]==0) continue;
                if (time>imageTimes[i]) {
                    bitmapCache[i].recycle();
                    bitmapCache[i] = null;
                    i2++;
                    logMessage("Kill IMAGE:" + i);
                }
            }
        }
        // A collection is requested only when at least three images were released.
        if (i2 >= 3) System.gc();
    }

    private void saveStatus(){
        logMessage("Save_SYSTEM_Status");
        SharedPreferences pref = appContext.getSharedPreferences("ADV_SYSTEM", Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();
        // Adding 1 keeps a missing key, which reads as 0, from matching a version code of 0.
        editor.putInt("f_boot", getVersionCode(appContext) + 1);

        editor.putInt("data0", layoutMode);
        editor.putInt("data1", suspendFlag);
        editor.commit();
    }

    private void loadStatus(){
        logMessage("Load_SYSTEM_Status");
        SharedPreferences getPref = appContext.getSharedPreferences(
                "ADV_SYSTEM",
                Context.MODE_PRIVATE);

        int all_s = getPref.getInt("f_boot", 0);
        logMessage("f_boot:" + all_s);
        // saved values are only taken over when written by the same version
        if (all_s == getVersionCode(appContext) + 1) {
            // The current values serve as defaults when a key is absent.
            layoutMode = getPref.getInt("data0", layoutMode);
            suspendFlag = getPref.getInt("data1", suspendFlag);
        }
    }

    private void clearStatus(){
        logMessage("Clear_Status");
        // This clears the per-save file named by codeName, not "ADV_SYSTEM".
        SharedPreferences pref = appContext.getSharedPreferences("ADV_SYSTEM_" + codeName ,  Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
}
