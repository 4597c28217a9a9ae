package com.allevel.ADV_DR_01;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    public static int screenMode;
    public static SystemData systemData;
    static SurfaceView instance;
    private static Context appContext;
    static int sharedState;
    private static int soundMode;
    private static int panelMode;
    private static String saveName;
    private static int sceneState;
    private static int scrollX;
    private static int scrollY;
    private static int wavePhase;
    private static int waveAmplitude;
    private static int blinkTimer;
    static String[] labels = new String[32];
    public static int globalCounter = 0;
    private static Bitmap[] images = new Bitmap[144];		//画像
    private static long[] imageLoadTimes = new long[144];	//画像読み込み時間
    static int sharedIndex;
    int workX;
    int workY;
    int workZ;
    private int soundLabelTimer;
    private int commandState;
    private int panelOpen;
    private int spriteIndex;
    private int currentSlot;
    private int generation;
    public int selection;
    int workW;
    private int[] layerFlags;
    private int[][] spriteParams;
    private short[] pendingEffects;
    public int systemValue;
    private int[] spriteColors;
    public Bitmap canvasBitmap;
    public ScriptInterpreter interpreter;

    private void drawMainScreen(){
        waveAmplitude = 6;
        // Steps by 4 and wraps at 4096, so wavePhase >> 5 stays within 0 to 127 and moves one
        // table entry every 8 frames.
        wavePhase = (wavePhase + 4) % 4096;
        scrollX += TrigTable.Sin360[wavePhase >> 5] * waveAmplitude / 1000;
        // A shift count of 37 on an int acts as a shift of 5 in Java, and the 0x7f mask keeps the
        // index within 0 to 127.
        scrollY -= TrigTable.Sin360[wavePhase >> 37 & 0x7f] * waveAmplitude / 1000;

        if (screenMode == 2) {
            //開閉動作
            if (commandState == 5 || (systemData.sysVars[6] & 1) != 0) panelOpen = 0;

            // The panel closes while sceneState is 2 to 5 or panelMode is not 1. Otherwise it
            // opens one step per frame, up to 12.
            if (sceneState >= 2 && sceneState <= 5 || panelMode != 1) {
                if (panelOpen > 0) panelOpen--;
            } else {
                if (panelOpen < 12) panelOpen++;
            }

            if (panelOpen > 2) {
                drawBitmapPart(264,0,139,56,186,5);

                // These writes go to the spriteParams entry at spriteIndex and must follow their
                // draw call. Here the value rises from 21 at panelOpen 3 to 210 at panelOpen 12.
                spriteParams[spriteIndex][4] = (panelOpen-2)*21;
                spriteParams[spriteIndex][5] = 255;
            }

            drawSpriteGroup(16,11,0xFFFFFFFF,180,5,4,360,2,spriteColors[9],0);
            spriteParams[spriteIndex][4] = 160;
            spriteParams[spriteIndex][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,180,223,4,360,2,spriteColors[9],0);
            spriteParams[spriteIndex][4] = 160;
            spriteParams[spriteIndex][5] = 255;
            //中
            drawSpriteGroup(16,11,0xFFFFFFFF,180,3,4,360,2,spriteColors[10],0);
            spriteParams[spriteIndex][4] = 128;
            spriteParams[spriteIndex][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,180,225,4,360,2,spriteColors[10],0);
            spriteParams[spriteIndex][4] = 128;
            spriteParams[spriteIndex][5] = 255;
            //外
            drawSpriteGroup(16,11,0xFFFFFFFF,180,1,4,360,2,spriteColors[11],0);
            spriteParams[spriteIndex][4] = 96;
            spriteParams[spriteIndex][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,180,227,4,360,2,spriteColors[11],0);
            spriteParams[spriteIndex][4] = 96;
            spriteParams[spriteIndex][5] = 255;

            if (blinkTimer != 0){
                // The source x switches from 256 to 264 once blinkTimer drops below 7, giving a
                // two-frame blink.
                if (blinkTimer<7) drawSpriteGroup(264,0,1,36,36,7,48,0,32,16);
                else drawSpriteGroup(256,0,1,36,36,7,48,0,32,16);
                blinkTimer--;
            }

            // The sound label stays on screen for as many frames as soundLabelTimer holds.
            if (soundLabelTimer!=0){
                if (soundMode ==2) drawTextLine(24,24,9,"ﾐｭｰﾄ",14,0xFF00,0xE0);
                else drawTextLine(24,24,9,"発音",14,0xFF00,0xE0);
                soundLabelTimer--;
            }

        } else {
            drawSpriteGroup(16,11,0xFFFFFFFF,120,7,4,240,2,spriteColors[9],0);
            spriteParams[spriteIndex][4] = 128;
            spriteParams[spriteIndex][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,120,153,4,240,2,spriteColors[9],0);
            spriteParams[spriteIndex][4] = 128;
            spriteParams[spriteIndex][5] = 255;
            //中
            drawSpriteGroup(16,11,0xFFFFFFFF,120,5,4,240,2,spriteColors[10],0);
            spriteParams[spriteIndex][4] = 128;
            spriteParams[spriteIndex][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,120,155,4,240,2,spriteColors[10],0);
            spriteParams[spriteIndex][4] = 128;
            spriteParams[spriteIndex][5] = 255;
            //外
            drawSpriteGroup(16,11,0xFFFFFFFF,120,3,4,240,2,spriteColors[11],0);
            spriteParams[spriteIndex][4] = 128;
            spriteParams[spriteIndex][5] = 255;
            drawSpriteGroup(16,11,0xFFFFFFFF,120,157,4,240,2,spriteColors[11],0);
            spriteParams[spriteIndex][4] = 128;
            spriteParams[spriteIndex][5] = 255;

            if (blinkTimer != 0){
                if (blinkTimer<7) drawSpriteGroup(264,0,1,24,24,7,48,0,32,16);
                else drawSpriteGroup(256,0,1,24,24,7,48,0,32,16);
                blinkTimer--;
            }
            if (soundLabelTimer!=0) {
                if (soundMode ==2) drawTextLine(8,220,9,"ﾐｭｰﾄ",14,0xFF00,0xE0);
                else drawTextLine(8, 220, 9, "発音", 14, 0xFF00, 0xE0);
                soundLabelTimer--;
            }
        }
    }

    private void clearSprites(){
        currentSlot = 0;
        // drawEffect2 runs with generation 0. The saved value is then restored and raised by one,
        // so every clear advances generation exactly once.
        int savedGeneration = generation;
        generation = 0;
        for (int i= 0;i<128;i++) drawEffect2(i,(short)0,(short)0);

        generation = savedGeneration;
        generation++;
    }

    private void flushDirty(){
        for (int i=0;i<128;i++) {
            // Only slots with a nonzero pending effect are redrawn, and currentSlot is set before
            // each drawEffect call.
            if (pendingEffects[i] != 0) {
                currentSlot = i;
                drawEffect(i);
            }
        }
    }

    private void recycleOldImages(){
        final long timeOut = 20 * 1000;
        int i2 =0;
        spriteIndex = -1;
        for (int i=0;i<10;i++) layerFlags[i] = 0;
        canvasBitmap.eraseColor(Color.argb(0, 0, 0, 0));

        // images not used for the timeout period are released
        long time = System.currentTimeMillis() - timeOut;
        for (int i=0;i<144;i++) {
            if (images[i] != null) {
                // A load time of 0 exempts the image from release.
                if (imageLoadTimes[i]==0) continue;
                if (time>imageLoadTimes[i]) {
                    images[i].recycle();
                    images[i] = null;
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

        editor.putInt("data0", screenMode);
        editor.putInt("data1", systemValue);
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
            screenMode = getPref.getInt("data0", screenMode);
            systemValue = getPref.getInt("data1", systemValue);
        }
    }

    private void clearStatus(){
        logMessage("Clear_Status");
        // This clears the per-save file named by saveName, not "ADV_SYSTEM".
        SharedPreferences pref = appContext.getSharedPreferences("ADV_SYSTEM_" + saveName ,  Context.MODE_PRIVATE );
        SharedPreferences.Editor editor = pref.edit();
        editor.clear();
        editor.commit();
    }
}
