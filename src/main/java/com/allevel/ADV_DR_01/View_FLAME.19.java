package com.allevel.ADV_DR_01;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Timer;

/**
 * Most of the state lives in static fields, so it is shared by every instance and outlives any one
 * view object.
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static int layoutMode;
    public static int cursorMode;
    public static ScriptInterpreter settings;
    static SurfaceView instance;
    static int menuFlags;
    static int debugEnabled;
    static int logIndex;
    static byte[] dataBuffer;
    static int frameWidth;
    static int frameHeight;
    private static Context appContext;
    static int activeSlot;
    private static int sceneIndexA;
    private static int pendingFlags;
    private static int altSprite;
    private static int bgmMode;
    private static int systemMode;
    private static int autoMode2;
    private static int autoModeSaved;
    private static int slideBSteps;
    private static int slideBCounter;
    private static int slideAFlag;
    private static int speakerIndex;
    private static int slideAState;
    private static int slideACounter;
    private static int slideAPos;
    private static int slideASpeed;
    private static int slideASteps;
    private static int slideATimer;
    private static int slideBFlag;
    private static int slideBState;
    private static int requestedSegment;
    private static int slideBPos;
    private static int slideBSpeed;
    public static Thread scriptThread;
    public static int drawState;
    public static int inputPhase;
    public static int sceneW;
    public static int highlightFlag;
    public static String baseDir;
    static String[] labels = new String[32];
    public static String statusText = "";
    public static int exitRequest = 0;
    public static int keyFlags = 0;
    public static int pressedFlags = 0;
    public static int displayFlag = 0;
    public static int pendingId = 0;
    private static Bitmap[] bitmapCache = new Bitmap[144];
    static MediaPlayer[] mediaPlayers = new MediaPlayer[4];
    private static int[][] menuCommands;
    private static int[] menuItemCount;
    private static int[] bgmLoops;
    private static String[] bgmNames;
    private static int[] bgmFlags;
    private static SoundPool soundPool;
    private static int[] soundIds2;
    static int[] softKeys;
    private static String[] bgmCurrentNames;
    private static int[] bgmLocked;
    private static int[] bankVolumes;
    private static int[] bgmVolumeScaled;
    private static int[] bgmVolumeStart;
    private static int[] bgmFadeTime;
    public static String[][] textGroups;
    private static int slotCount;
    private static String[] fragmentText;
    private static int[][] charDelays;
    private static int[] fragmentActive;
    private static int[] colorTable;
    private static int[] defaultColors;
    private static int[] charWidths;
    private static int[] fragmentPos;
    private static int[] fragmentCounter;
    private static int[] flags;
    private static int[][] arraysFM;
    static String[] logBuffer;

    int frameCounter;
    int pendingMode;
    int pendingArg;
    Timer timer;
    public int eventCount;
    private long lastFrameTime;
    private int animTick;
    private KeyguardManager keyguardManager;
    private int currentSprite;
    public int pointerState;
    public int colCount;
    public Thread drawThread = null;
    private int bitShift;
    public int counter;
    public int exitFlag;
    private int bgFlagA;
    private int bgFrameCount;
    private int bgFlagB;
    private int[][] drawParams;
    private short[] cellIds;
    private short[][] cellLayers;
    private int[] actorX;
    private int[] actorY;
    private int[] actorZ;
    private int[][] actorData;
    private String[][] actorNames;
    private String scriptName;
    public GameCanvas renderer;
    public SurfaceHolder surfaceHolder;

    private void drawEffect(int index) {
        try {
            int scale;
            int startTick;
            int endTick;
            switch( cellLayers[index][0] ) {
                case 0:
                    update();
                    break;
                case 1:
                    scale = 1;

                    // fade in during the first fifth, fade out during the last fifth
                    if( (actorData[index][1] / 5) != 0 )
                        scale = 255 / (actorData[index][1] / 5);

                    // With a duration of 50, the fifth is 10 and the scale 25. The fade value is
                    // 125 at tick 5, 255 from tick 10 to 39, 250 at tick 40 and 0 at tick 50. With
                    // a duration under 5 the fifth is 0, the scale stays 1, and the value is 255
                    // until the final tick, which gives 0.
                    if( actorData[index][0] < actorData[index][1] / 5 ) {
                        actorData[index][3] = scale*actorData[index][0];
                    } else {
                        if( actorData[index][0] >= actorData[index][1] - (actorData[index][1] / 5) )
                            actorData[index][3] = scale*(actorData[index][1] - actorData[index][0]);
                        else
                            actorData[index][3] = 255;
                    }

                    drawSpriteGroup(8, 12, -1, actorData[index][4], actorData[index][5], 9, actorX[index], actorY[index] + 7, actorData[index][2], 0);

                    // After the call, 80% of the fade value (255 gives 204) is written into
                    // drawParams at currentSprite.
                    drawParams[currentSprite][4] = (int)(actorData[index][3] * 80 / 100);
                    startTick = actorData[index][4];
                    endTick = actorData[index][5];

                    if( actorData[index][0] <= actorData[index][1] / 5 && (actorData[index][1] / 5) != 0 ) {
                        // Over the first fifth the two values move from actorData[4]/[5] toward
                        // actorData[6]/[7]; after that they stay at the end values. A move of 100
                        // over a fifth of 10 gives, at tick 5, 100·100/10·5/100 = 50.
                        startTick = startTick + ((actorData[index][6] - actorData[index][4]) * 100 / (actorData[index][1] / 5) * actorData[index][0]) / 100;
                        endTick = endTick + ((actorData[index][7] - actorData[index][5]) * 100 / (actorData[index][1] / 5) * actorData[index][0]) / 100;
                    } else {
                        startTick = actorData[index][6];
                        endTick = actorData[index][7];
                    }

                    drawSpriteGroup(8, 12, -1, actorData[index][4], actorData[index][5], 9, startTick, endTick, actorData[index][2], 0);
                    drawParams[currentSprite][4] = (int)actorData[index][3];
                    endTick += 2;
                    // This sprite is offset by 2 in both the fifth argument and endTick; both
                    // later sprites use the full fade value.
                    drawSpriteGroup(8, 12, -1, actorData[index][4], actorData[index][5] + 2, 9, startTick, endTick, actorData[index][2], 0);
                    drawParams[currentSprite][4] = (int)actorData[index][3];

                    drawText(actorX[index], actorY[index] - 7, actorZ[index], actorNames[index][0], 14, actorData[index][2], actorData[index][3]);
                    actorData[index][0]++;

                    // The effect is drawn for ticks 0 through the duration; then its cell id is
                    // cleared.
                    if( actorData[index][0] > actorData[index][1] )
                        cellIds[index] = 0;
                    break;
                case 2:
                    scale = 1;

                    if( (actorData[index][1] / 5) != 0 )
                        scale = 255 / (actorData[index][1] / 5);

                    if( actorData[index][0] < actorData[index][1] / 5 ) {
                        actorData[index][3] = scale*actorData[index][0];
                    } else {
                        if( actorData[index][0] >= actorData[index][1] - (actorData[index][1] / 5) )
                            actorData[index][3] = scale*(actorData[index][1] - actorData[index][0]);
                        else
                            actorData[index][3] = 255;
                    }
                    int drawX = actorX[index];
                    int textOffsetX= actorY[index] - 7;
                    int drawColor = actorData[index][2];
                    drawText(drawX, textOffsetX, actorZ[index], actorNames[index][0], 14, drawColor, actorData[index][3]);
                    actorData[index][0]++;

                    if( actorData[index][0] > actorData[index][1] )
                        cellIds[index] = 0;
                    break;
            }
        } catch(Exception e) {
            // A failure in one effect is logged, plays sound 6 and writes a report; the exception
            // does not leave this method.
            logMemory("SYS_mode:" + systemMode + "e:" + e);

            logMessage("SYS_mode:" + systemMode + "e:" + e);
            playSound(6);
            writeBugReport( e );
        }
    }

    /**
     * Per-frame game logic of the command slot that initGame and startEngine allocate with
     * allocFlagSlot(0, 0); drawEffect runs it for cell type 0. A text, #info, choice or CMD WAIT
     * stops the script with bit 0 of settings.flags; input or the wait time clears the bit, and
     * the script then runs on until it stops again. A tap (0x2000) or Enter (0x20) moves to the
     * next #txt line or ends the block, and ends #info; up and down (0x1, 0x2) move the choice
     * cursor, and a tap or Enter takes the chosen item into vars[0] (#list and #grand give the
     * item's index in the body, as choiceOffsets maps it).
     */
    private void update() {
        int advance = keyFlags & 0x2020;
        if (inputMode == 5) {
            // CMD WAIT m,t: t frames; with m not 0 a tap or Enter ends it early.
            waitCount++;
            if (waitCount >= waitTime || (waitMode != 0 && advance != 0)) {
                inputMode = 0;
                settings.flags &= ~1;
            }
        } else if (displayMode == 1) {
            if (advance != 0) {
                currentLine++;
                if (currentLine < textLines.length) {
                    charIndex = 0;
                    parseFragment(0, textLines[currentLine]);
                } else {
                    displayMode = 0;
                    settings.flags &= ~1;
                }
            }
        } else if (displayMode == 2) {
            if (advance != 0) {
                displayMode = 0;
                settings.flags &= ~1;
            }
        } else if (displayMode == 4) {
            if ((keyFlags & 0x1) != 0 && menuSelection > 0) {
                menuSelection--;
            }
            if ((keyFlags & 0x2) != 0 && menuSelection < itemCount - 1) {
                menuSelection++;
            }
            if ((keyFlags & 0x2000) != 0 && touchedChoice != -1) {
                menuSelection = touchedChoice;
            }
            if (advance != 0 && menuSelection != -1) {
                if ((controlFlags & (4 | 32)) != 0) {
                    settings.vars[0] = choiceOffsets[menuSelection];
                } else {
                    settings.vars[0] = menuSelection;
                }
                displayMode = 0;
                settings.flags &= ~1;
            }
        }
        settings.execute();
    }

    /** SE  */
    private static void loadSounds() {
        logMessage("snd_load:");
        // Plays up to 4 streams at once on stream type 3 (AudioManager.STREAM_MUSIC). soundIds2
        // must hold at least 12 entries for se0–se11.
        soundPool = new SoundPool( 4 , 3 , 0 );
        for( int i=0; i<12; i++ ) {
            soundIds2[i] = soundPool.load(appContext,RawResourceLookup.resourceIdFor("se"+i), 1);
        }
    }

    private static void startSceneA(int num) {
        // Asking for state 1 from state 0 parses textGroups[1][speakerIndex] into slot 2 and moves
        // to state 2. An index of 254 or more falls back to state 0.
        if(slideAState == 0 && num == 1) {
            if(speakerIndex < 254) {
                num = 2;
                parseFragment(2, textGroups[1][ speakerIndex ]);
            } else {
                num = 0;
            }
        }
        slideAFlag = 1;
        slideAState = num;
        slideACounter = 0;
        slideATimer = 0;
        slideAPos = -800;
        // count the steps an accelerating slide needs to cover 800 pixels
        int pos = 0, speed = 0, steps = 0;
        while (slideAPos <= pos) {
            speed += 20;
            pos -= speed;
            steps++;
        }
        slideASpeed = 0;
        // With 20 added to the speed each step, the distance after k steps is 10·k·(k+1). The loop
        // stops at k = 9 (900, past 800), so the slide lasts 10 steps.
        slideASteps = steps+1;
        slideAPos = 0;
        // For state 2 or 0 the slide starts off screen. Ten steps with speeds 0, 20, …, 180 put
        // the position at −900; other states start at 0. The speed is then reset so the slide
        // accelerates from rest.
        if(slideAState == 2 || slideAState == 0) {
            for(int i=0;i<slideASteps;i++){
                slideAPos -= slideASpeed;
                slideASpeed += 20;
            }
        }
        slideASpeed = 0;
    }


    private static void releaseSound() {
        if( soundPool != null ) {
            soundPool.release();
            soundPool = null;
        }
    }

    private static void startSceneB(int num) {
        // Same as startSceneA, but textGroups[0] is parsed into slot 1, and only 255 falls back to
        // state 0.
        if(slideBState == 0 && num == 1) {
            if(requestedSegment != 255) {
                num = 2;
                parseFragment(1, textGroups[0][ requestedSegment ]);
            } else {
                num = 0;
            }
        }
        slideBFlag = 1;
        slideBState = num;
        slideBCounter = 0;
        slideBPos = -800;
        // count the steps an accelerating slide needs to cover 800 pixels
        int pos = 0, speed = 0, steps = 0;
        while (slideBPos <= pos) {
            speed += 20;
            pos -= speed;
            steps++;
        }
        slideBSpeed = 0;
        // Same arithmetic as startSceneA: 10 steps, and a start at −900 for state 2 or 0.
        slideBSteps = steps+1;
        slideBPos = 0;
        if(slideBState == 2 || slideBState == 0) {
            for(int i=0;i<slideBSteps;i++){
                slideBPos-=slideBSpeed;
                slideBSpeed+=20;
            }
        }
        slideBSpeed = 0;
    }

    private void stopMusic() {
        try {
            if (bgmMode<2) {
                // Only player 3 is touched, and only for bgmMode 0 or 1. Exceptions are swallowed
                // so the state reset and file removal below still run.
                if (mediaPlayers[3] == null) return;
                mediaPlayers[3].stop();
                mediaPlayers[3].prepare();
                mediaPlayers[3]=null;
            }
        } catch (Exception e){
        }
        sceneIndexA= 0;
        altSprite= 0;
        // deleteFile returns false rather than throwing when the file is absent.
        appContext.deleteFile("temp.ogg");
    }

    // スロットのテキスト情報を初期化する。
    private static void clearSavedSlot(int slot) {
        fragmentActive[slot] = 0;
        fragmentText[slot] = null;
        charDelays[slot] = null;
        // The colour resets to white; defaultColors is left as is.
        colorTable[slot] = 0xffffff;
        charWidths[slot] = 0;
        fragmentPos[slot] = 0;
    }

    private void initGame() {
        recycleOldImages();
        logMemory("DEBUG:"+menuFlags+":"+debugEnabled);
        logMemory("MEM:" + Runtime.getRuntime().freeMemory());

        renderer.initText( 14);
        loadScript(scriptName);

        clearSprites();
        allocFlagSlot((short)0, (short)0);

        // Starts the frame clock that updateFrame paces against.
        lastFrameTime = System.currentTimeMillis();
    }

    /** スロットの内容を最後のスロットへコピーする。 */
    private void copySavedSlot(int slot) {
        // The last slot is the save slot, and fragmentText[slot] must not be null. The characters
        // are copied one by one, so later changes to the source slot leave the saved copy intact.
        // Only arraysFM[...][0] is carried over.
        fragmentActive[slotCount - 1] = fragmentActive[slot];
        fragmentText[slotCount - 1]   = fragmentText[slot];
        charDelays[slotCount - 1]       = new int[fragmentText[slot].length()];
        for(int i = 0; i < fragmentText[slot].length(); i++)
            charDelays[slotCount - 1][i]     = charDelays[slot][i];
        colorTable[slotCount - 1]      = colorTable[slot];
        defaultColors[slotCount - 1]      = defaultColors[slot];
        charWidths[slotCount - 1]     = charWidths[slot];
        fragmentPos[slotCount - 1]    = fragmentPos[slot];
        fragmentCounter[slotCount - 1]        = fragmentCounter[slot];
        flags[slotCount - 1]        = flags[slot];
        arraysFM[slotCount - 1][0]        = arraysFM[slot][0];
    }

    private static void setSoftMenu(int type) {
        int idx = 0;
        // A 0x0d/0x0e pair is swapped for 0x06/0x07 before the menus are built.
        if (softKeys[0]==0x0d && softKeys[1]==0x0e) {
            if( softKeys[0] != -1 )
                clearCodeSlot(softKeys[0]);
            setCodeSlot(0x06);
            softKeys[0] = 0x06;
            if( softKeys[1] != -1 )
                clearCodeSlot(softKeys[1]);
            setCodeSlot(0x07);
            softKeys[1] = 0x07;
        }

        if ((softKeys[0]!=0x06&&softKeys[0]!=0)) {
            // menuCommands[0] is filled in order and menuItemCount[0] records how many; entries
            // past the count keep old values. The row needs room for up to 8 entries.
            menuCommands[0][idx] = softKeys[0];
            idx++;
        }
        if ((softKeys[1]!=0x07&&softKeys[1]!=0x0e&&softKeys[1]!=0)) {
            menuCommands[0][idx] = softKeys[1];
            idx++;
        }
        if ((settings.sysVars[0]&0x04)==0 && menuCommands[0][0]!=0x17) {
            menuCommands[0][idx]=0x16;
            idx++;
        }

        if (autoMode2 == 0) {
            menuCommands[0][idx]=0x0b;
            idx++;
        } else {
            menuCommands[0][idx]=0x0c;
            idx++;
        }
        if (bgmMode == 0) {
            menuCommands[0][idx]=0x0f;
            idx++;
        } else {
            menuCommands[0][idx]=0x10;
            idx++;
        }
        if ((debugEnabled&0x01)!=0) {
            if ((menuFlags&0x01)==0) {
                menuCommands[0][idx]=0x12;
                idx++;
            } else {
                menuCommands[0][idx]=0x13;
                idx++;
            }
            if ((menuFlags&0x02)==0) {
                menuCommands[0][idx]=0x14;
                idx++;
            } else {
                menuCommands[0][idx]=0x15;
                idx++;
            }
        }

        if ((systemMode<255)) {
            menuCommands[0][idx]=0x11;
            idx++;
        }

        menuItemCount[0]=idx;
        idx=0;
        // menuCommands[2] gets the same items without the debug pair, up to 6.
        if (softKeys[1]!=0x07&&softKeys[1]!=0) {
            menuCommands[2][idx] = softKeys[1];
            idx++;
        }
        if ((softKeys[0]!=0x06&&softKeys[0]!=0x0d&&softKeys[0]!=0)) {
            menuCommands[2][idx] = softKeys[0];
            idx++;
        }
        if ((settings.sysVars[0]&0x04)==0 && menuCommands[0][0]!=0x17) {
            menuCommands[2][idx]=0x16;
            idx++;
        }

        if (autoMode2 == 0) {
            menuCommands[2][idx]=0x0b;
            idx++;
        } else {
            menuCommands[2][idx]=0x0c;
            idx++;
        }
        if (bgmMode == 0) {
            menuCommands[2][idx]=0x0f;
            idx++;
        } else {
            menuCommands[2][idx]=0x10;
            idx++;
        }

        if ((systemMode<255)) {
            menuCommands[2][idx]=0x11;
            idx++;
        }
        menuItemCount[2]=idx;
    }

    private void startTimer() {
        loadSounds();
        bgmFadeTime[0] = 0;
        bgmFadeTime[1] = 0;
        timer = new Timer();
        // Sounds are loaded before the 50 ms fixed-rate timer starts.
        timer.scheduleAtFixedRate( new FlameTimerTask(this), 0L, 50L );

        // A null entry 138 is taken as a first start: auto modes, soft menu and bank names are set
        // up here.
        if ( bitmapCache[138] == null ) {
            autoMode2 = 0;
            autoModeSaved = 0;
            setSoftMenu(0);
            loadBitmaps();
        }
    }

    // 最後のスロットの内容を指定のスロットへ戻す。
    private void restoreSavedSlot(int slot) {
        // Restoring also builds a fresh array, so the save slot can be restored more than once.
        fragmentActive[slot] = fragmentActive[slotCount - 1];
        fragmentText[slot] = fragmentText[slotCount - 1];
        charDelays[slot] = new int[fragmentText[slotCount - 1].length()];
        for(int i = 0; i < fragmentText[slotCount - 1].length(); i++)
            charDelays[slot][i] = charDelays[slotCount - 1][i];
        colorTable[slot] = colorTable[slotCount - 1];
        defaultColors[slot] = defaultColors[slotCount - 1];
        charWidths[slot] = charWidths[slotCount - 1];
        fragmentPos[slot] = fragmentPos[slotCount - 1];
        fragmentCounter[slot] = fragmentCounter[slotCount - 1];
        flags[slot] = flags[slotCount - 1];
        arraysFM[slot][0] = arraysFM[slotCount - 1][0];
    }

    private void loadBitmaps() {
        // All 144 cached bitmaps are recycled before the bank names are set. Bank 138 depends on
        // the orientation, and appContext must be an ADV_SYSTEM.
        for( int i=0; i< 144; i++ ) {
            if( bitmapCache[i] != null ) {
                bitmapCache[i].recycle();
                bitmapCache[i] = null;
            }
        }
        System.gc();

        setBankName(0,"dummy");
        setBankName( 1,"system" );

        if(((ADV_SYSTEM)appContext).orientation == 0)
            setBankName(138,"base_p");
        else
            setBankName(138,"base_l");
        setBankName(139,"title_logo");
        setBankName(136,"up");
        setBankName(137,"down");
    }

    /**
     * 指定位置以降のテキストに、制御記号以外の文字が残っていなければ true を返す。
     */
    private boolean checkText(int idx) {
        // Only slot 0 is checked; when it is inactive the result is true.
        boolean aryout_length = true;
        if (fragmentActive[0]!=0) {
            boolean ok = true;
            for (int i=idx,length=fragmentText[0].length();length>i;) {
                if      (fragmentText[0].charAt(i) == '$')           i++;
                else if (fragmentText[0].charAt(i) == '{')           i++;
                else if (fragmentText[0].charAt(i) == '%'	) {
                    // Sequence lengths are %x and %v 2, %c 8, %f 4, %n 5 and %k 6. Each applies
                    // only if the whole sequence fits before the end.
                    if      (i<=length-2 && (fragmentText[0].charAt(i+1)=='x' || fragmentText[0].charAt(i+1)=='v')) i+=2;
                    else if (i<=length-8 && fragmentText[0].charAt(i+1)=='c') i+=8;
                    else if (i<=length-4 && fragmentText[0].charAt(i+1)=='f') i+=4;
                    else if (i<=length-5 && fragmentText[0].charAt(i+1)=='n') i+=5;
                    else if (i<=length-6 && fragmentText[0].charAt(i+1)=='k') i+=6;
                } else {
                    ok = false;
                    break;
                }
            }
            if(ok == false){
                aryout_length = false;
            }
        }
        return aryout_length;
    }

    private void stopFades() {
        releaseSound();
        // Masking with 0xd clears bits 0, 2 and 3 of pendingFlags and keeps bit 1.
        pendingFlags&=~0xd;
        altSprite= 0;
        // A cancelled Timer cannot be rescheduled; startTimer creates a new one.
        if( timer != null )
            timer.cancel();

        for(int n = 0; n < 2; n++) {
            // Pending fades are cut short: each bank jumps to its target volume, and a bank whose
            // target is 0 is marked stopped.
            bankVolumes[n] = bgmVolumeScaled[n] / 100;
            bgmFadeTime[n] = 0;
            if(bankVolumes[n] == 0) {
                bgmCurrentNames[n] = "";
                bgmFlags[n] &= ~1;
                bgmLocked[n]=0;
            }
        }
    }

    private static void buildFadeBuffer(int type) {
        int width = frameWidth,offset=0;
        int height = frameHeight;
        // The buffer holds one byte per 4 pixels: 480×320 gives 38400 bytes, in rows of width/4.
        dataBuffer = new byte[(width * height) >> 2];

        switch(type) {
            case 1:
                for(int i = 0; i < ((width * height) >> 2); i++)
                    dataBuffer[i] = (byte)((((width >> 2) - 1 - (i % (width >> 2))) * (((width >> 2) - 1) / 255.0f)));
                break;

            case 8:
            case 9:
            case 10:
            case 11:
                byte[] data ;

                if(layoutMode != Configuration.ORIENTATION_LANDSCAPE)
                    data = loadRawResource("fade_t" + (type - 8) + ".dat");
                else
                    data = loadRawResource("fade" + (type - 8) + ".dat");

                int blockWidth = ((frameWidth >> 2)+1)>>2;
                // pixel data starts after the 1078-byte bitmap header
                if(data.length < 1078) break;

                if(layoutMode != Configuration.ORIENTATION_LANDSCAPE) {
                    for(int i = 0; i < ((width * height) >> 2); i++) {
                        if(dataBuffer.length <= i) break;
                        dataBuffer[i] = data[ offset + 1078 ];
                        offset++;
                        if( (offset % 152) == 150 )
                            offset = (offset/152 + 1)*152;
                    }
                } else {
                    for(int i = 0; i < ((width * height) >> 2); i++) {
                        if(dataBuffer.length <= i) break;
                        dataBuffer[i] = data[ offset + 1078 ];
                        offset++;
                        if( (offset % 228) == 225 )
                            offset = (offset/228 + 1)*228;
                    }
                }
                break;
            default:
                for(int i = 0; i < ((width * height) >> 2); i++)
                    dataBuffer[i] = (byte)((i % (width >> 2)) * (((width >> 2) - 1) / 255.0f));
                break;
        }

    }

    private void updateFrame() {
        if(exitFlag != 0) {
            keyguardManager = (KeyguardManager) ((ADV_SYSTEM) appContext).getSystemService(Context.KEYGUARD_SERVICE);
            // While the keyguard is up this returns before the frame clock is reset, so nothing is
            // drawn and exitFlag stays set for the next call.
            if(keyguardManager.inKeyguardRestrictedInputMode()) {
                return;
            }

            // restart the BGM that was playing, fading it back in
            if( exitFlag != 4 && exitFlag != 255 ) {
                for(int n = 0; n < 2; n++) {
                    logMessage("n" +n+ "s_f2[n]"+bgmFlags[n]+"bgm_name[n]:"+bgmNames[n]+"bgm_vol_e[n]:"+bankVolumes[n]);
                    if( (bgmFlags[n] & 1) != 0 ) {
                        bgmVolumeScaled[n] = bankVolumes[n] * 100;
                        bgmVolumeStart[n] = bankVolumes[n] = 0;
                        // The track restarts at volume 0 and fades up to its saved volume over 60
                        // updateFades calls.
                        bgmFadeTime[n] = 60;
                        String name = bgmNames[n];
                        loadBgm(n,name);
                        playBgm(n, bgmLoops[n]);
                    }
                }
                // For exitFlag 4 and 255 the flag stays set and no BGM is restarted.
                exitFlag = 0;
            }

            // Bit 0 of colCount triggers playVoice(179) once; clearing the bit stops it from
            // repeating.
            if( (colCount & 0x01) != 0 ) {
                playVoice(179);
                colCount &= ~0x01;
            }
        }

        // skip at most one frame when running late
        if( bgFlagA != 0 && bgFrameCount < 1 && System.currentTimeMillis() >= lastFrameTime + 56L )
            bgFrameCount++;
        else
            bgFrameCount = 0;

        // Waits until 41 ms after the previous frame, about 24 frames a second. The lateness check
        // above runs before this wait, so a frame counts as late once 56 ms have passed.
        while(System.currentTimeMillis() < lastFrameTime + 41L)
            try {
                Thread.sleep(1L);
            } catch(Exception exception) { }

        lastFrameTime = System.currentTimeMillis();

        if( exitFlag == 0 && bgFrameCount == 0 ) {
            recycleOldImages();
        }

        if( mediaPlayers[3] != null && !mediaPlayers[3].isPlaying() )
            altSprite= 0;

        if( exitFlag == 0 ) {
            flushDirty();
        }

        frameCounter++;

        if( bgFrameCount == 0 ) {
            drawFrame();
        }
    }

    private void drawMessages() {
        try {
            // With bit 0 set and bit 1 clear, one frame skips drawObjects and sets bit 1, so
            // drawing resumes on the next frame.
            if( (bgFlagB & 1) == 0 || (bgFlagB & 2) != 0 ) {
                drawObjects(renderer);
            }
            else
                bgFlagB |= 2;

            // debug overlay: recent log lines and the global/system variables
            if( (menuFlags & 1) != 0 && logBuffer[0] != null ) {
                renderer.setDrawColor(0);
                renderer.setPaintAlpha(0x60);
                renderer.fillRectAlpha(0, 0, 480, 320);
                renderer.initText(11);
                renderer.setDrawColor(65280);
                renderer.setPaintAlpha(0xc0);
                int i;
                for( i = 0; i < 8; i++ ) {
                    // logBuffer is an 8-entry ring. Masking with 7 wraps the index, and starting
                    // at logIndex lists the lines in ring order.
                    if( logBuffer[(logIndex + i) & 7] != null )
                        renderer.drawAlignedText(logBuffer[(logIndex + i) & 7], 0, 14 + i * 12, 0);
                }
                renderer.setPaintAlpha(0xff);

                renderer.initText(11);
                renderer.setDrawColor(65280);
                renderer.setPaintAlpha(0xc0);
                for( i = 0; i < 8; i++ ) {
                    for( int j = 0; j < 8; j++ )
                        renderer.drawAlignedText("GV" + ((i * 8) + j) + ":" + settings.globalVars[(i * 8) + j], j * 48, 118 + i * 12, 0);
                }

                for( i = 0; i < 5; i++ ) {
                    for( int j = 0; j < 8; j++ )
                        renderer.drawAlignedText("SV" + ((i * 8) + j) + ":" + settings.sysVars[(i * 8) + j], j * 48, 118 + (9 + i) * 12, 0);
                }
                renderer.drawAlignedText("auto_f:" + autoMode2 + " key_R:" + eventCount + " Soft_mode:" + cursorMode, 0, 320 - 22, 0);
                renderer.setPaintAlpha(0xff);
            } else if( (debugEnabled & 0x01) == 0 ) {
                // With debug off the log is replaced on every frame, so nothing accumulates.
                logBuffer = new String[8];
                logIndex = 0;
            }
        } catch(Exception e) {
            // Only the top stack frame is logged, as class#method:line.
            StackTraceElement[] stack = e.getStackTrace();
            StringBuilder s = new StringBuilder();
            StackTraceElement elem = stack[0];
            s.setLength(0);
            s.append(elem.getClassName()).append( "#" );
            s.append(elem.getMethodName()).append(":");
            logMessage("" + s.append( elem.getLineNumber() ));
        }
        return;
    }

    final void updateFades() {
        int i;
        animTick++;
        for(i = 0; i < 2; i++) {
            if(bgmFadeTime[i] != 0) {
                bgmFadeTime[i]--;
                // On the last tick the volume snaps to the target. A target of 0 stops the bank,
                // clears its name and restores volume 100 for the next track.
                if(bgmFadeTime[i] == 0) {
                    bankVolumes[i] = bgmVolumeScaled[i] / 100;
                    applyBgmVolume(i);
                    if(bankVolumes[i] == 0) {
                        stopBgm(i);
                        bgmCurrentNames[i] = "";
                        bgmFlags[i] &= ~1;
                        bgmLocked[i]=0;
                        bankVolumes[i] = 100;
                        bgmVolumeScaled[i] = bankVolumes[i] * 100;
                        bgmFadeTime[i] = 0;
                    }
                } else {
                    // Each tick moves the current volume by the remaining distance divided by the
                    // ticks left, so the fade is linear. Volumes are kept ×100 for precision. From
                    // 0 to 10000 with 59 ticks left, the step is 10000 / 60 = 166.
                    bgmVolumeStart[i] += (bgmVolumeScaled[i] - bgmVolumeStart[i]) / (bgmFadeTime[i] + 1);
                    bankVolumes[i] = bgmVolumeStart[i] / 100;
                    applyBgmVolume(i);
                }
            }
        }


    }
}
