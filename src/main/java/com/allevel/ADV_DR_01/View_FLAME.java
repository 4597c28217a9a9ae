package com.allevel.ADV_DR_01;

import android.app.KeyguardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.lang.reflect.Array;
import java.util.Timer;

/**
 * Almost all state is static, so it is shared by every instance and outlives any single view. A
 * new View_FLAME sees the values the previous one left behind until the process ends.
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static int displayWidth;
    public static int displayHeight;
    public static int displayMode;
    public static String savePath;
    public static ScriptInterpreter settings;
    static SurfaceView surfaceView;
    static int touchState;
    public static String packagePath;
    public static String[] scriptLines;
    static String[] fileNames;
    static int fileCount;
    static int fileIndex;
    static int[] fileOffsets;
    static int[] fileSizes;
    static byte[] archiveData;
    static int archiveSize;
    static int archivePos;
    private static Context appContext;
    static int runState;
    private static long lastFrameTime;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchEndX;
    private static int touchEndY;
    private static int touchCount;
    private static int scrollX;
    private static int scrollY;
    private static int textSpeed;
    private static int windowX;
    private static int windowY;
    private static int windowWidth;
    private static int windowHeight;
    private static int windowAlpha;
    private static int windowColor;
    private static int windowFrame;
    private static int windowMargin;
    private static int windowLineHeight;
    private static int cursorX;
    private static int cursorY;
    private static String currentScript;
    private static int scriptLine;
    private static int scriptPos;
    private static int choiceX;
    private static int choiceY;
    private static int choiceWidth;
    private static int choiceHeight;
    private static int choiceCount;
    private static int choiceIndex;
    private static int choiceResult;
    private static int choiceState;
    private static int charX;
    private static int charY;
    private static int charWidth;
    private static int charHeight;
    private static int lineCount;
    private static int lineIndex;
    private static int textColor;
    private static int textSize;
    private static int textShadow;
    private static int textAlpha;
    private static int textWait;
    private static int fadeState;
    private static int fadeAlpha;
    private static int fadeSpeed;
    private static int fadeColor;
    private static int shakeState;
    private static int shakeCount;
    private static int shakeX;
    private static int shakeY;
    public static int frameCount;
    private static int flagCount;
    private static int flagIndex;
    private static String lastMessage;
    private static int saveSlot;
    private static int saveCount;
    private static int saveState;
    private static int loadSlot;
    private static int loadResult;
    private static int saveDate;
    private static int effectType;
    private static int effectState;
    private static int effectTime;
    private static int effectX;
    private static int effectY;
    private static int effectWidth;
    private static int effectHeight;
    private static int effectAlpha;
    private static int effectSpeed;
    private static int effectColor;
    private static int effectLayer;
    private static int effectMode;
    private static int effectCount;
    private static int effectIndex;
    private static int effectWait;
    public static int frameRate;
    public static Thread mainThread;
    public static int keyState;
    public static int keyCode;
    public static int pointerX;
    public static int pointerY;
    public static String deviceName;
    /**
     * All 32 entries start null.
     */
    static String[] labels = new String[32];
    /**
     * The logical screen is 900 by 600, a 3:2 ratio. The scale factors start at 1.0 until the real
     * display size is known.
     */
    private static int logicalWidth = 900;
    private static int logicalHeight = 600;
    private static int messageWidth = 540;
    private static int soundEnabled = 1;
    private static int vibrationEnabled = 0;
    private static int bgmEnabled = 1;
    private static int autoMode = 0;
    private static int idleTimeout = 300000;
    private static int sleepTimeout = 180000;
    public static String statusText = "";
    private static int menuButtonWidth = 84;
    private static int menuButtonHeight = 90;
    private static float scaleX = 1.0f;
    private static float scaleY = 1.0f;
    public static int drawOffsetX = 0;
    public static int drawOffsetY = 0;
    public static int viewLeft = 0;
    public static int viewTop = 0;
    public static int viewRight = 0;
    public static int viewBottom = 0;
    /**
     * Image cache slots start empty. All four image arrays are indexed together up to 143.
     */
    private static Bitmap[] bitmapCache = new Bitmap[144];
    private static int[] bitmapWidths = new int[144];
    private static int[] bitmapHeights = new int[144];
    private static long[] imageTimes = new long[144];
    static MediaPlayer[] mediaPlayers = new MediaPlayer[4];
    private static int bgmIndex = 0;
    private static int[] bgmPositions = new int[2];
    private static int voiceIndex = 0;
    private static int[] codeCg = new int[4];
    private static int[] menuPressed = new int[3];
    private static int[][] menuCommands;
    private static int[] menuItemCount;
    private static int[] menuHover;
    private static String[] imageNames;
    private static int[] bankParams;
    private static int[] bgmLoops;
    private static String[] bgmNames;
    private static int[] bgmStates;
    private static int[] bgmFlags;
    private static String bankFile;
    private static String loadedFiles;
    static byte[] readBuffer;
    private static String zipEntryList;
    private static int soundCount;
    private static SoundPool soundPool;
    private static int[] soundIds2;
    private static int[] soundStreams;
    static int menuState;
    private static String[] menuLabels;
    private static int[] menuFlags2;
    static int[] softKeys;
    private static int bgmVolume;
    private static int seVolume;
    private static int voiceVolume;
    private static int volumeState;
    private static int backlogIndex;
    private static int backlogScroll;
    private static int backlogCount;
    private static int itemCount;
    private static int[] choiceOffsets;
    private static String savedLabelA;
    private static String savedLabelB;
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
    private static String[] bgmCurrentNames;
    private static String[] bgmPreviousNames;
    private static int[] bgmLocked;
    private static int[] bankVolumes;
    private static int[] bgmVolumeScaled;
    private static int[] bgmVolumeStart;
    private static int[] bgmFadeTime;
    public static String[][] textGroups;
    static int[][] sceneTable;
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
    private static int[][] lineFlags;
    private static int[][] lineTags;
    private static int logLineCapacity;
    private static int logEnabled;
    private static String[] logLines;
    private static int logCount;
    static String[] logBuffer;
    static int useBitmap;
    int drawState;
    public Canvas canvas;
    int touchX;
    int touchY;
    int touchAction;
    Timer timer;
    public int surfaceWidth;
    public int surfaceHeight;
    public Bitmap backBuffer;
    public Canvas backCanvas;
    private long frameStartTime;
    private int frameDelay;
    private KeyguardManager keyguardManager;
    private int lockState;
    private int dragX;
    private int dragY;
    private long pressTime;
    private int msgX;
    private int msgY;
    private int msgWidth;
    private int msgHeight;
    private int msgLineSpacing;
    private int msgPage;
    private int nameX;
    private int nameY;
    private int nameWidth;
    private int nameHeight;
    private int nameColor;
    private int iconX;
    private int iconY;
    private int pageX;
    private int pageY;
    private int waitCount;
    private int msgState;
    private int logX;
    private int logY;
    private int logHeight;
    private int skipState;
    private int autoState;
    private int scrollPos;
    private int scrollMax;
    private int scrollSpeed;
    private int effectFrame;
    public int viewWidth;
    public int viewHeight;
    /**
     * Stays null until a drawing thread is assigned.
     */
    public Thread drawThread = null;
    private int iconWidth = 240;
    private int iconHeight = 240;
    private int panelWidth = 600;
    private int panelHeight = 600;
    private final int modeNone;
    private final int modeTitle;
    private final int modeMenu;
    private final int modeGame;
    private final int modeSave;
    private final int modePause;
    private int menuX;
    private int menuY;
    private int menuWidth;
    private int menuHeight;
    private int menuIndex;
    private int menuCount;
    private int menuScroll;
    private int menuTop;
    private int menuBottom;
    private int menuLeft;
    private int menuRight;
    private int holdX;
    private int holdY;
    private int holdCount;
    private long releaseTime;
    private int flickX;
    private int flickY;
    private int flickDx;
    private int flickDy;
    private int flickState;
    private int flickCount;
    private int flickSpeed;
    private String inputText;
    private int[] touchXs;
    private int[] touchYs;
    public int selectIndex;
    public int selectColumn;
    public int selectRow;
    private int textIndex;
    private int textLength;
    private int textLine;
    private int textColumn;
    private int[] lineX;
    private int[] lineY;
    private int[] lineWidth;
    private int[] lineColor;
    private int[] lineSize;
    private String[] lineTexts;
    private int[] drawOrder;
    private int lineTotal;
    private int lineStart;
    private int[] buttonXs;
    private int[] buttonYs;
    private int[] buttonWidths;
    private int[] buttonHeights;
    private int[] buttonStates;
    private String[] buttonLabels;
    private int[] buttonTypes;
    private int pageIndex;
    private int pageCount;
    private int blinkCount;
    private int blinkState;
    private int waitTime;
    private int waitState;
    int pauseState;
    private final int maxFrames;
    private int[][] layerRects;
    private int[] layerIds;
    private short[] scriptCodes;
    private byte[] scriptData;
    private int[] labelIds;
    private int[] labelOffsets;
    private int[] labelLines;
    private int[][] labelArgs;
    private String[] labelNames;
    private short[] opcodes;
    private short[][] opcodeArgs;
    private int[] stackValues;
    private int[] stackTypes;
    private int[] callStack;
    private int[] returnStack;
    private int[] loopStack;
    private int[] loopCounts;
    private short[] jumpTargets;
    private short[] jumpSources;
    private int[] jumpFlags;
    private short[] commandIds;
    private int[][] commandParams;
    private String[][] commandStrings;
    private Bitmap tempBitmap;
    private String assetPath;
    private String dataPath;
    private String cachePath;
    private String scriptName;
    private String imagePath;
    public int loadState;
    private int[] historyX;
    private int[] historyY;
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    private int clipState;
    private int clipMode;
    private float touchScaleX;
    private float touchScaleY;
    private int viewMode;
    private int orientation;
    private float density;
    private int marginX;
    private int marginY;
    private float ratioX;
    private float ratioY;
    public Bitmap frameBitmap;
    public SurfaceHolder surfaceHolder;
    private int msgDelay;

    static {
        int[] layerDims = {3, 8};
        // Array.newInstance with dimensions {3, 8} builds a fully allocated, zero-filled
        // int[3][8], the same as new int[3][8]. Its three rows line up with menuItemCount and menuHover,
        // which are also 3 long.
        menuCommands = (int[][]) Array.newInstance(int.class, layerDims);
        menuItemCount = new int[3];
        menuHover = new int[3];
        // imageNames and bankParams have 144 entries, matching bitmapCache, bitmapWidths, bitmapHeights
        // and imageTimes. Indices must stay below 144 for all six.
        imageNames = new String[144];
        bankParams = new int[144];
        // bgmLoops, bgmNames, bgmStates and bgmFlags all have 2 entries, matching bgmPositions.
        bgmLoops = new int[2];
        // Both names start as empty strings rather than null.
        bgmNames = new String[]{"", ""};
        bgmStates = new int[2];
        bgmFlags = new int[2];
        bankFile = "";
        loadedFiles = "";
        // Fixed 8192-byte buffer, allocated once and shared by every user of this class.
        readBuffer = new byte[8192];
        zipEntryList = "";
        soundCount = 0;
        // Starts with no pool; nothing in this block creates one.
        soundPool = null;
        // soundIds2 and soundStreams both have 16 entries and are indexed together.
        soundIds2 = new int[16];
        soundStreams = new int[16];
        menuState = 0;
        // Menu item captions; unused slots stay null
        String[] labels = new String[25];
        labels[1] = "\u7d42\u4e86";
        labels[2] = "\u623b\u308b";
        labels[3] = "\u4e2d\u65ad";
        labels[4] = "\u8a2d\u5b9a";
        labels[5] = "\uff8a\uff9e\uff6f\uff78\uff9b\uff78\uff9e";
        labels[8] = "\u623b\u308b";
        labels[9] = "";
        labels[10] = "";
        labels[11] = "\u81ea\u52d5\u9032\u884c";
        labels[12] = "\u81ea\u52d5\u9032\u884c\u3000\u89e3\u9664";
        labels[13] = "---";
        labels[14] = "---";
        labels[15] = "\uff90\uff6d\uff70\uff84(\u6d88\u97f3)";
        labels[16] = "\uff90\uff6d\uff70\uff84\u89e3\u9664";
        labels[17] = "\uff71\uff8c\uff9f\uff98\u4e2d\u65ad";
        labels[18] = "GV\u8868\u793a";
        labels[19] = "GV\u975e\u8868\u793a";
        labels[20] = "NOWAIT";
        labels[21] = "WAIT";
        labels[22] = "\u30d8\u30eb\u30d7";
        labels[23] = "\u30d8\u30eb\u30d7";
        labels[24] = "\u30b9\u30ad\u30c3\u30d7";
        menuLabels = labels;
        // Parallel to the caption array, covering indices 0 to 24. Any index not set below keeps
        // type 0.
        int[] labelTypes = new int[25];
        labelTypes[1] = 2;
        labelTypes[5] = 2;
        labelTypes[7] = 2;
        labelTypes[8] = 2;
        labelTypes[9] = 1;
        labelTypes[10] = 1;
        labelTypes[11] = 2;
        labelTypes[12] = 2;
        labelTypes[14] = 2;
        labelTypes[18] = 1;
        labelTypes[19] = 1;
        labelTypes[20] = 1;
        labelTypes[21] = 1;
        labelTypes[22] = 2;
        menuFlags2 = labelTypes;
        softKeys = new int[2];
        bgmVolume = 100;
        seVolume = 100;
        voiceVolume = 100;
        volumeState = 0;
        backlogIndex = 0;
        backlogScroll = 0;
        backlogCount = 0;
        itemCount = 4;
        choiceOffsets = new int[24];
        // Both prompts keep their percent codes as literal characters in the stored string.
        savedLabelA = "%f05\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044";
        savedLabelB = "%f05\u9078\u629e\u3057\u3066\u304f\u3060\u3055\u3044 (%f02\uff7d\uff78\uff9b\uff70\uff99\u53ef\u80fd%v)";
        slotUsedBits = new int[64];
        int[] frameDims = {16, 24, 2};
        // layerSlots and actorParams share the shape 16 by 24 by 2, which is 768 zeroed ints
        // each. Every inner array is allocated, so any index within those bounds is readable at
        // once.
        layerSlots = (int[][][]) Array.newInstance(int.class, frameDims);
        int[] offsetDims = {16, 24, 2};
        actorParams = (int[][][]) Array.newInstance(int.class, offsetDims);
        entryFlags = new int[32];
        entryTypes = new int[32];
        entryPos = new int[32];
        // Only the outer array exists here. Each of the 32 rows stays null until assigned, so
        // indexing into a row before that throws NullPointerException.
        entryFrame = new int[32][];
        int[] colorDims = {32, 3};
        // entryX, entryY and entryLift are each 32 by 3, and entryParams is 32
        // by 8. All are rectangular and zero-filled, with one row per sprite index, matching the
        // other 32-entry entry arrays.
        entryX = (int[][]) Array.newInstance(int.class, colorDims);
        int[] scaleDims = {32, 3};
        entryY = (int[][]) Array.newInstance(int.class, scaleDims);
        int[] rotationDims = {32, 3};
        entryLift = (int[][]) Array.newInstance(int.class, rotationDims);
        int[] paramDims = {32, 8};
        entryParams = (int[][]) Array.newInstance(int.class, paramDims);
        linkFlags = new int[32];
        linkGroupX = new int[32];
        linkGroupY = new int[32];
        linkX = new int[32];
        linkY = new int[32];
        cacheFlags = new int[8];
        cacheSlots = new int[8];
        // The BGM track arrays are parallel, with two entries each. Tracks 0 and 1 start with a
        // volume of 100 and a scaled volume of 10000.
        bgmCurrentNames = new String[]{"a", "b"};
        bgmPreviousNames = new String[]{"a", "b"};
        bgmLocked = new int[2];
        bankVolumes = new int[]{100, 100};
        bgmVolumeScaled = new int[]{10000, 10000};
        bgmVolumeStart = new int[2];
        bgmFadeTime = new int[2];
        // textGroups rows, like the sceneTable rows below, start null. Only the outer arrays of 8
        // and 64 entries are allocated.
        textGroups = new String[8][];
        sceneTable = new int[64][];
        // Every item array below is sized from slotCount at this point. They are allocated only
        // here, so assigning slotCount a different value later does not resize them, and indices
        // at or past 37 go out of bounds.
        slotCount = 37;
        fragmentText = new String[slotCount];
        charDelays = new int[slotCount][];
        fragmentActive = new int[slotCount];
        colorTable = new int[slotCount];
        defaultColors = new int[slotCount];
        charWidths = new int[slotCount];
        fragmentPos = new int[slotCount];
        fragmentCounter = new int[slotCount];
        flags = new int[slotCount];
        int[] linkDims = {slotCount, 1};
        arraysFM = (int[][]) Array.newInstance(int.class, linkDims);
        // lineFlags and lineTags hold one null row per item. arraysFM above is fully allocated,
        // with one zeroed int per item.
        lineFlags = new int[slotCount][];
        lineTags = new int[slotCount][];
        // logLines gets its length from logLineCapacity, 64 entries. Changing logLineCapacity
        // afterwards leaves the array at 64.
        logLineCapacity = 64;
        logEnabled = 0;
        logLines = new String[logLineCapacity];
        logCount = 0;
        logBuffer = new String[8];
        useBitmap = 1;
        // Native support code
        System.loadLibrary("NDK-SUPPORT");
    }
}
