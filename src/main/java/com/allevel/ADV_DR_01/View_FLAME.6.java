package com.allevel.ADV_DR_01;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Timer;

/**
 * 肝とする業務：描画全般
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback ,Runnable{

    public static int layoutMode;
    public static int cursorMode;
    public static int cursorVisible;
    public static String resourceName;
    public static ScriptInterpreter settings;//スクリプト（設定解釈）
    static int menuFlags;
    public static String currentText;
    public static String textLines[];
    private static Context appContext;
    private static int pageCount;
    private static int pendingFlags;
    private static int bgmMode;
    private static int flagDM;
    private static int flagDN;
    private static int flagDO;
    private static int flagDP;
    private static int flagDQ;
    private static int flagDR;
    private static int charIndex;
    private static int flagDT;
    private static int flagDU;
    private static int flagDY;
    private static int flagDZ;
    private static String codeName;
    private static int bgFlags, bgTransition, currentBg, nextBg, backgroundX, backgroundY, bgEffectTimer, bgEffectStep;
    private static int controlFlags;
    private static int menuStep;
    private static int menuSelection;
    private static int menuScrollA;
    private static int menuScrollB;
    private static int swayAmount;
    private static int scrollOffset2;
    private static int valueEI;
    private static int menuAnimA;
    private static int animTick2;
    private static int iconBase;
    private static int choiceCount, choiceCursor, choiceTop, choiceLeft, choiceWidth, choiceHeight, choiceResult, choiceTimer;
    private static int wrapMode, alignMode;
    private static String footerText;
    private static int fadeInTime, fadeOutTime, fadeStep;
    private static int angle, zoom, errorCode, textSpeed, textColor, textSize, textLeft;
    private static int textTop, textWidth, textHeight, extraFS, charSpacing, nameColor, shadowColor;
    private static int currentSegment, segmentCount, segmentStart, segmentEnd;
    static String labels[] = new String[32];
    private static int codeCg[] = new int[4];
    private static String imageNames[];
    private static int bankParams[];
    private static int bgmLoops[];
    private static String bgmNames[];
    private static int bgmStates[];
    private static int bgmFlags[];
    private static String bankFile;
    private static int activityMode;//アクティビティ切り替え
    static int softKeys[];
    private static int bgmVolume;
    private static int seVolume;
    private static int voiceVolume;
    private static int itemCount;
    private static int choiceOffsets[];
    private static int[] slotUsedBits;
    private static int[][][] layerSlots;
    private static int[][][] actorParams;
    private static int[] entryFlags;
    private static int[] entryTypes;
    private static int[] entryPos;
    private static int[][] entryFrame;
    private static int[][] entryX;
    private static int[][] entryY;
    private static int[][] entryLift;
    private static int[][] entryParams;
    private static int[] linkFlags;
    private static int[] linkGroupX;
    private static int[] linkGroupY;
    private static int[] linkX;
    private static int[] linkY;
    private static int[] cacheFlags;
    private static int[] cacheSlots;
    private static String bgmCurrentNames[];
    private static String bgmPreviousNames[];
    private static int bgmLocked[];
    private static int bankVolumes[];
    public static String[][] textGroups;
    private static int slotCount;
    private static String fragmentText[];
    private static int charDelays[][];
    private static int fragmentActive[];
    private static int colorTable[];
    private static int defaultColors[];
    private static int charWidths[];
    private static int fragmentPos[];
    private static int fragmentCounter[];
    private static int flags[];
    private static int arraysFM[][];
    private static int logLineCapacity;
    private static int logEnabled;
    private static String logLines[];
    private static int logCount;

    int frameCounter;
    Timer timer;
    public int volume;
    private int livesBV;
    private int selectedIndex;
    private int drawCount;
    private int hoverIndex;
    private int lastIndex;
    private int lastOffset;
    private int gaugeLevel;
    private int cursorX, cursorY;
    private int cursorWidth, cursorHeight, cursorAlpha;
    private int lineSpacing;
    private int rowIndex;
    private int animFlags;
    private int animProgress;
    private int iconCount;
    private int scrollTarget;
    public int exitFlag;

    private int cellFlags[];

    private int cellX[], cellY[];

    private int cellWidth[];

    private int cellHeight[];
    private String itemTexts[];
    private int drawOrder[];
    private int pageStart;
    private int offsetY;
    private int slotXs[];
    private int slotYs[];
    private int slotWidths[];
    private int slotHeights[];
    private int slotStates[];
    private String slotTexts[];
    private int slotColors[];
    private int textStart;
    private int textEnd;
    private int screenId;
    private String frameNames[];


    /**
     * Writes the whole game state to SharedPreferences as keys "data<N>", grouped into blocks
     * based at 0, 10000, ..., 60000. Ints are masked with a per-block seed, and strings are stored
     * as they are. The layout is positional, so any loader must mirror this exact order of keys
     * and mask steps.
     */
    private void openMenu() {
        logMessage("Save_Status");//debug
        // All save data lives in one preferences file per codeName. Mode 0 is
        // Context.MODE_PRIVATE. appContext must already be set before a save.
        SharedPreferences.Editor se = appContext.getSharedPreferences("ADV_SYSTEM_" + codeName, 0).edit();
        //起動をインクリの設定
        se.putInt("f_boot", getVersionCode(appContext) + 1);

        //セーブ開始はここから
        //各ブロックは乱数の鍵から始まり、以降の値は１ずつ減る鍵とXORして保存する

        int cash;
        int key;

        // Block 0 runs from data0 up to data309, so the log below reports 310.
        key = 0;
        // Multiplying by 2 always makes the seed even, because the low bit is shifted out and int
        // overflow simply wraps. The seed is stored unmasked as the first key of the block; a
        // reader must start from it.
        cash = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), cash);
        // Every masked int consumes exactly one decrement, in write order. Adding, removing or
        // reordering any int shifts the mask for every later int in the same block. A reader must
        // step through the same sequence. The decrement wraps from Integer.MIN_VALUE to
        // Integer.MAX_VALUE, and a reader using int arithmetic wraps the same way.
        cash--;

        se.putInt("data" + (key++), layoutMode ^ cash);
        cash--;
        se.putInt("data" + (key++), exitFlag ^ cash);
        cash--;
        se.putInt("data" + (key++), cursorMode ^ cash);
        cash--;
        se.putInt("data" + (key++), cursorVisible ^ cash);
        cash--;

        for (int i1 = 0; i1 < 3; i1++, key++) {
            se.putInt("data" + (key), codeCg[i1] ^ cash);
            cash--;
        }
        // Strings are stored unmasked and do not use a mask step, so key and mask drift apart
        // here. With seed s: codeCg[0..2] go to data5..data7 under s-5..s-7, cacheKeys[0] goes to
        // data8, and bankParams[0] goes to data9 under s-8, not s-9.
        for (int i1 = 0; i1 < 144; i1++) {
            se.putString("data" + (key++), imageNames[i1]);
            se.putInt("data" + (key++), bankParams[i1] ^ cash);
            cash--;
        }

        se.putInt("data" + (key++), bgmLoops[0] ^ cash);
        cash--;
        se.putInt("data" + (key++), bgmLoops[1] ^ cash);
        cash--;

        // A null string is passed to putString as it stands. These two names use keys but no mask
        // step.
        se.putString("data" + (key++), bgmNames[0]);
        se.putString("data" + (key++), bgmNames[1]);

        se.putInt("data" + (key++), animFlags ^ cash);
        cash--;
        se.putInt("data" + (key++), animProgress ^ cash);
        cash--;
        se.putInt("data" + (key++), livesBV ^ cash);
        cash--;
        se.putInt("data" + (key++), bgmStates[0] ^ cash);
        cash--;
        se.putInt("data" + (key++), bgmStates[1] ^ cash);
        cash--;
        se.putInt("data" + (key++), bgmFlags[0] ^ cash);
        cash--;
        se.putInt("data" + (key++), bgmFlags[1] ^ cash);
        cash--;
        se.putInt("data" + (key++), bgmMode ^ cash);
        cash--;
        se.putInt("data" + (key++), frameCounter ^ cash);
        cash--;

        // This is the last key of block 0 and uses no mask step.
        se.putString("data" + (key++), resourceName);
        logMessage("BLOCK0:" + key);//debug


        // Each block restarts at a fixed base key and has its own fresh seed. A block must stay
        // under 10000 keys or it overwrites the next one. Block 0 ends at data310, and this block
        // ends at data10468.
        key = 10000;
        cash = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), cash);
        cash--;

        for (int i = 0; i < 32; i++) {
            se.putInt("data" + (key++), cellFlags[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), cellX[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), cellY[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), cellWidth[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), cellHeight[i] ^ cash);
            cash--;

            // Item and slot texts sit inside each cell's 14-key record. Per cell there are 12
            // masked ints and 2 strings, so 32 cells take keys 10001 to 10448.
            se.putString("data" + (key++), itemTexts[i]);

            se.putInt("data" + (key++), drawOrder[i] ^ cash);
            cash--;

            se.putInt("data" + (key++), slotXs[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), slotYs[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), slotWidths[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), slotHeights[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), slotStates[i] ^ cash);
            cash--;

            se.putString("data" + (key++), slotTexts[i]);

            se.putInt("data" + (key++), slotColors[i] ^ cash);
            cash--;
        }

        se.putInt("data" + (key++), selectedIndex ^ cash);
        cash--;
        se.putInt("data" + (key++), drawCount ^ cash);
        cash--;
        se.putInt("data" + (key++), hoverIndex ^ cash);
        cash--;
        se.putInt("data" + (key++), lastIndex ^ cash);
        cash--;
        se.putInt("data" + (key++), lastOffset ^ cash);
        cash--;
        se.putInt("data" + (key++), pageStart ^ cash);
        cash--;
        se.putInt("data" + (key++), offsetY ^ cash);
        cash--;
        se.putInt("data" + (key++), gaugeLevel ^ cash);
        cash--;

        se.putInt("data" + (key++), cursorX ^ cash);
        cash--;
        se.putInt("data" + (key++), cursorY ^ cash);
        cash--;
        se.putInt("data" + (key++), cursorWidth ^ cash);
        cash--;
        se.putInt("data" + (key++), cursorHeight ^ cash);
        cash--;
        se.putInt("data" + (key++), cursorAlpha ^ cash);
        cash--;

        se.putInt("data" + (key++), textStart ^ cash);
        cash--;
        se.putInt("data" + (key++), textEnd ^ cash);
        cash--;
        se.putInt("data" + (key++), lineSpacing ^ cash);
        cash--;
        se.putInt("data" + (key++), rowIndex ^ cash);
        cash--;
        se.putInt("data" + (key++), screenId ^ cash);
        cash--;
        se.putInt("data" + (key++), scrollTarget ^ cash);
        cash--;

        logMessage("BLOCK1:" + key);//debug

        // Block 2 also begins at a fixed base, with a new seed unrelated to the earlier blocks.
        key = 20000;
        cash = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), cash);
        cash--;

        se.putInt("data" + (key++), softKeys[0] ^ cash);
        cash--;
        se.putInt("data" + (key++), softKeys[1] ^ cash);
        cash--;

        se.putInt("data" + (key++), menuFlags ^ cash);
        cash--;

        for (int i = 0; i < 16; i++) {
            se.putString("data" + (key++), frameNames[i]);
        }
        se.putInt("data" + (key++), iconCount ^ cash);
        cash--;
        se.putInt("data" + (key++), bgmVolume ^ cash);
        cash--;
        se.putInt("data" + (key++), seVolume ^ cash);
        cash--;
        se.putInt("data" + (key++), voiceVolume ^ cash);
        cash--;
        se.putInt("data" + (key++), pendingFlags ^ cash);
        cash--;
        se.putInt("data" + (key++), pageCount ^ cash);
        cash--;

        se.putInt("data" + (key++), volume ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDM ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDO ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDP ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDN ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDQ ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDR ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDU ^ cash);
        cash--;
        se.putInt("data" + (key++), charIndex ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDT ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDY ^ cash);
        cash--;
        se.putInt("data" + (key++), flagDZ ^ cash);
        cash--;

        se.putInt("data" + (key++), controlFlags ^ cash);
        cash--;
        se.putInt("data" + (key++), menuStep ^ cash);
        cash--;
        se.putInt("data" + (key++), itemCount ^ cash);
        cash--;
        se.putInt("data" + (key++), menuSelection ^ cash);
        cash--;
        se.putInt("data" + (key++), menuScrollA ^ cash);
        cash--;
        se.putInt("data" + (key++), menuScrollB ^ cash);
        cash--;
        se.putInt("data" + (key++), swayAmount ^ cash);
        cash--;
        se.putInt("data" + (key++), scrollOffset2 ^ cash);
        cash--;
        se.putInt("data" + (key++), valueEI ^ cash);
        cash--;
        se.putInt("data" + (key++), menuAnimA ^ cash);
        cash--;
        se.putInt("data" + (key++), animTick2 ^ cash);
        cash--;
        se.putInt("data" + (key++), iconBase ^ cash);
        cash--;
        // choiceOffsets must hold at least 24 entries, and each takes one key and one mask step.
        for (int i = 0; i < 24; i++, key++) {
            se.putInt("data" + (key), choiceOffsets[i] ^ cash);
            cash--;
        }

        se.putInt("data" + (key++), choiceCount ^ cash);
        cash--;
        se.putInt("data" + (key++), choiceCursor ^ cash);
        cash--;
        se.putInt("data" + (key++), choiceTop ^ cash);
        cash--;
        se.putInt("data" + (key++), choiceLeft ^ cash);
        cash--;
        se.putInt("data" + (key++), choiceWidth ^ cash);
        cash--;
        se.putInt("data" + (key++), choiceHeight ^ cash);
        cash--;
        se.putInt("data" + (key++), choiceResult ^ cash);
        cash--;
        se.putInt("data" + (key++), choiceTimer ^ cash);
        cash--;

        logMessage("BLOCK2:" + key);//debug

        // The fixed part of this block is 1 + 64 + 16*24*2*2 = 1601 keys. Each of the 32 entries
        // then adds 26 keys plus its frame length. All entryFrame lengths together must stay below
        // 10000 - 1601 - 832 = 7567 to keep clear of 40000.
        key = 30000;
        cash = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), cash);
        cash--;
        for (int i = 0; i < 64; i++, key++) {
            se.putInt("data" + (key), slotUsedBits[i] ^ cash);
            cash--;
        }
        // The two arrays are interleaved per innermost element. Positions and params alternate,
        // and the indices run i, then i2, then i3, giving 16 * 24 * 2 * 2 = 1536 keys.
        for (int i = 0; i < 3 + 13; i++) {
            for (int i2 = 0; i2 < 8 * 3; i2++) {
                for (int i3 = 0; i3 < 2; i3++) {
                    se.putInt("data" + (key++), layerSlots[i][i2][i3] ^ cash);
                    cash--;
                    se.putInt("data" + (key++), actorParams[i][i2][i3] ^ cash);
                    cash--;
                }
            }
        }

        // Each entry writes 3 ints, 3 triples from entryX, entryY and entryLift, 8 params, the
        // frame array and 5 link ints, in that order. All the entry arrays are indexed up to 31.
        for (int i = 0; i < 32; i++) {
            se.putInt("data" + (key++), entryFlags[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), entryTypes[i] ^ cash);
            cash--;
            se.putInt("data" + (key++), entryPos[i] ^ cash);
            cash--;

            for (int i2 = 0; i2 < 3; i2++) {
                se.putInt("data" + (key++), entryX[i][i2] ^ cash);
                cash--;
                se.putInt("data" + (key++), entryY[i][i2] ^ cash);
                cash--;
                se.putInt("data" + (key++), entryLift[i][i2] ^ cash);
                cash--;
            }
            for (int i2 = 0; i2 < 8; i2++, key++) {
                se.putInt("data" + (key), entryParams[i][i2] ^ cash);
                cash--;
            }
            // A length prefix comes first, so a reader knows how many keys to consume. When the
            // array is null, this writes cash itself, which is 0 ^ cash, so it reads back as
            // length 0. Null and empty arrays are therefore stored identically. Every later key in
            // this block shifts by the frame length.
            if (entryFrame[i] != null) {
                se.putInt("data" + (key), entryFrame[i].length ^ cash);
                cash--;
                key++;
                for (int i2 = 0; i2 < entryFrame[i].length; i2++, key++) {
                    se.putInt("data" + (key), entryFrame[i][i2] ^ cash);
                    cash--;
                }
            } else {
                // This is the null case of the length prefix, and it decodes as 0. It still uses
                // one key and one mask step so the two branches stay in step.
                se.putInt("data" + (key), cash);
                cash--;
                key++;
            }

            se.putInt("data" + (key), linkFlags[i] ^ cash);
            cash--;
            key++;

            se.putInt("data" + (key), linkGroupX[i] ^ cash);
            cash--;
            key++;

            se.putInt("data" + (key), linkGroupY[i] ^ cash);
            cash--;
            key++;

            se.putInt("data" + (key), linkX[i] ^ cash);
            cash--;
            key++;

            se.putInt("data" + (key), linkY[i] ^ cash);
            cash--;
            key++;
        }
        logMessage("BLOCK3:" + key);//debug

        // Block 4 starts with 8 pairs interleaved per slot: cacheFlags then cacheSlots.
        key = 40000;
        cash = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), cash);
        cash--;

        for (int i2 = 0; i2 < 8; i2++) {
            se.putInt("data" + (key++), cacheFlags[i2] ^ cash);
            cash--;
            se.putInt("data" + (key++), cacheSlots[i2] ^ cash);
            cash--;
        }
        se.putInt("data" + (key++), bgFlags ^ cash);
        cash--;
        se.putInt("data" + (key++), bgTransition ^ cash);
        cash--;
        se.putInt("data" + (key++), currentBg ^ cash);
        cash--;
        se.putInt("data" + (key++), nextBg ^ cash);
        cash--;
        se.putInt("data" + (key++), backgroundX ^ cash);
        cash--;
        se.putInt("data" + (key++), backgroundY ^ cash);
        cash--;
        se.putInt("data" + (key++), bgEffectTimer ^ cash);
        cash--;
        se.putInt("data" + (key++), bgEffectStep ^ cash);
        cash--;

        se.putString("data" + (key++), bgmCurrentNames[0]);

        se.putString("data" + (key++), bgmCurrentNames[1]);

        se.putString("data" + (key++), bgmPreviousNames[0]);

        se.putString("data" + (key++), bgmPreviousNames[1]);

        se.putInt("data" + (key++), bgmLocked[0] ^ cash);
        cash--;
        se.putInt("data" + (key++), bgmLocked[1] ^ cash);
        cash--;
        se.putInt("data" + (key++), bankVolumes[0] ^ cash);
        cash--;
        se.putInt("data" + (key++), bankVolumes[1] ^ cash);
        cash--;
        se.putInt("data" + (key++), fadeInTime ^ cash);
        cash--;
        se.putInt("data" + (key++), fadeOutTime ^ cash);
        cash--;
        se.putInt("data" + (key++), fadeStep ^ cash);
        cash--;
        se.putInt("data" + (key++), angle ^ cash);
        cash--;
        se.putInt("data" + (key++), zoom ^ cash);
        cash--;
        se.putInt("data" + (key++), errorCode ^ cash);
        cash--;
        se.putString("data" + (key++), currentText);
        logMessage("BLOCK4a:" + key);//debug
        // This uses the same length-prefix scheme as the frame arrays. A null textLines is written
        // as length 0, and each line takes one key without a mask step.
        if (textLines != null) {
            se.putInt("data" + (key), textLines.length ^ cash);
            cash--;
            key++;
            for (int i2 = 0; i2 < textLines.length; i2++, key++) {
                se.putString("data" + (key), textLines[i2]);
            }
        } else {
            se.putInt("data" + (key), cash);
            cash--;
            key++;
        }
        // Exactly 8 groups are written, each with its own length prefix. The loop indexes
        // textGroups[0..7], so the array needs at least 8 slots. A null group reads back as an empty
        // one.
        for (int i2 = 0; i2 < 8; i2++) {
            if (textGroups[i2] != null) {
                se.putInt("data" + (key), textGroups[i2].length ^ cash);
                cash--;
                key++;
                for (int i3 = 0; i3 < textGroups[i2].length; i3++, key++) {
                    se.putString("data" + (key), textGroups[i2][i3]);
                }
            } else {
                se.putInt("data" + (key), cash);
                cash--;
                key++;
            }
        }
        se.putInt("data" + (key++), textSpeed ^ cash);
        cash--;
        se.putInt("data" + (key++), textColor ^ cash);
        cash--;
        se.putInt("data" + (key++), textSize ^ cash);
        cash--;
        se.putInt("data" + (key++), textLeft ^ cash);
        cash--;
        se.putInt("data" + (key++), textTop ^ cash);
        cash--;
        se.putInt("data" + (key++), textWidth ^ cash);
        cash--;
        se.putInt("data" + (key++), textHeight ^ cash);
        cash--;
        se.putInt("data" + (key++), extraFS ^ cash);
        cash--;
        se.putInt("data" + (key++), charSpacing ^ cash);
        cash--;
        se.putInt("data" + (key++), nameColor ^ cash);
        cash--;
        se.putInt("data" + (key++), shadowColor ^ cash);
        cash--;
        se.putInt("data" + (key++), currentSegment ^ cash);
        cash--;
        se.putInt("data" + (key++), segmentCount ^ cash);
        cash--;
        se.putInt("data" + (key++), segmentStart ^ cash);
        cash--;
        se.putInt("data" + (key++), segmentEnd ^ cash);
        cash--;
        se.putInt("data" + (key++), wrapMode ^ cash);
        cash--;
        se.putInt("data" + (key++), alignMode ^ cash);
        cash--;

        logMessage("BLOCK4:" + key);//debug

        // The number of fragments written follows slotCount. The count itself is not written in this
        // block, so a reader must already know it before walking the keys.
        key = 50000;
        cash = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), cash);
        cash--;

        // Each fragment record has a variable length: 1 text key, a length-prefixed charDelays row,
        // 7 fixed ints and a length-prefixed arraysFM row. All the parallel arrays must have at
        // least slotCount entries.
        for (int i2 = 0; i2 < slotCount; i2++) {
            se.putString("data" + (key++), fragmentText[i2]);
            if (charDelays[i2] != null) {
                se.putInt("data" + (key), charDelays[i2].length ^ cash);
                cash--;
                key++;
                for (int i4 = 0; i4 < charDelays[i2].length; i4++, key++) {
                    se.putInt("data" + (key), charDelays[i2][i4] ^ cash);
                    cash--;
                }
            } else {
                se.putInt("data" + (key), cash);
                cash--;
                key++;
            }
            se.putInt("data" + (key), fragmentActive[i2] ^ cash);
            cash--;
            key++;
            se.putInt("data" + (key), colorTable[i2] ^ cash);
            cash--;
            key++;
            se.putInt("data" + (key), defaultColors[i2] ^ cash);
            cash--;
            key++;
            se.putInt("data" + (key), charWidths[i2] ^ cash);
            cash--;
            key++;
            se.putInt("data" + (key), fragmentPos[i2] ^ cash);
            cash--;
            key++;
            se.putInt("data" + (key), fragmentCounter[i2] ^ cash);
            cash--;
            key++;
            se.putInt("data" + (key), flags[i2] ^ cash);
            cash--;
            key++;
            if (arraysFM[i2] != null) {
                se.putInt("data" + (key), arraysFM[i2].length ^ cash);
                cash--;
                key++;
                for (int i4 = 0; i4 < arraysFM[i2].length; i4++, key++) {
                    se.putInt("data" + (key), arraysFM[i2][i4] ^ cash);
                    cash--;
                }
            } else {
                se.putInt("data" + (key), cash);
                cash--;
                key++;
            }
        }

        se.putInt("data" + (key), logEnabled ^ cash);
        cash--;
        key++;
        // The number of log lines follows logLineCapacity, and each line takes one key with no mask step.
        for (int i2 = 0; i2 < logLineCapacity; i2++, key++) {
            se.putString("data" + (key), logLines[i2]);
        }
        se.putString("data" + (key++), footerText);
        se.putInt("data" + (key++), logCount ^ cash);
        cash--;
        logMessage("BLOCK5:" + key);//debug

        key = 60000;
        cash = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), cash);
        cash--;
        // This block holds the ScriptInterpreter state. settings must be non-null here. Its four
        // arrays each use the length-prefix scheme, and null reads back as empty.
        se.putInt("data" + (key++), settings.pos ^ cash);
        cash--;
        se.putInt("data" + (key++), settings.sp ^ cash);
        cash--;
        se.putInt("data" + (key++), settings.flags ^ cash);
        cash--;
        if (settings.labelAddrs != null) {
            se.putInt("data" + (key++), settings.labelAddrs.length ^ cash);
            cash--;
            for (int i = 0; i < settings.labelAddrs.length; i++, key++) {
                se.putInt("data" + (key), settings.labelAddrs[i] ^ cash);
                cash--;
            }
        } else {
            se.putInt("data" + (key++), cash);
            cash--;
        }
        if (settings.vars != null) {
            se.putInt("data" + (key++), settings.vars.length ^ cash);
            cash--;
            for (int i = 0; i < settings.vars.length; i++, key++) {
                se.putInt("data" + (key), settings.vars[i] ^ cash);
                cash--;
            }
        } else {
            se.putInt("data" + (key++), cash);
            cash--;
        }
        if (settings.callStack != null) {
            se.putInt("data" + (key++), settings.callStack.length ^ cash);
            cash--;
            for (int i = 0; i < settings.callStack.length; i++, key++) {
                se.putInt("data" + (key), settings.callStack[i] ^ cash);
                cash--;
            }
        } else {
            se.putInt("data" + (key++), cash);
            cash--;
        }
        // The string values take one key each after the masked length, and they do not advance the
        // mask.
        if (settings.recentLogs != null) {
            se.putInt("data" + (key++), settings.recentLogs.length ^ cash);
            cash--;
            for (int i = 0; i < settings.recentLogs.length; i++, key++) {
                se.putString("data" + (key), settings.recentLogs[i]);
            }
        } else {
            se.putInt("data" + (key++), cash);
            cash--;
        }
        se.putInt("data" + (key++), settings.labelCount ^ cash);
        cash--;
        se.putInt("data" + (key++), settings.sysVarCount ^ cash);
        cash--;
        se.putInt("data" + (key++), settings.varCount ^ cash);
        cash--;
        se.putInt("data" + (key++), settings.globalVarCount ^ cash);
        cash--;
        se.putInt("data" + (key++), settings.stackSize ^ cash);
        cash--;
        se.putString("data" + (key++), bankFile);
        logMessage("BLOCK6:" + key);//debug


        //セーブ確定
        se.commit();
        // saveData() runs only after commit. activityMode counts reloadData calls: with 0 nothing
        // was loaded yet, so the data files are not overwritten; the preferences are still committed.
        if (activityMode != 0) {
            saveData();
        } else {
            logMessage("ERROR NOT LOADED");//debug
        }
    }


}
