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
import android.content.res.Resources;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import com.allevel.ADV_DR_HG_G0.R;
import android.graphics.Color;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import java.nio.Buffer;
import java.nio.IntBuffer;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Environment;
import android.util.Log;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.io.BufferedOutputStream;
import android.content.Intent;
import android.net.Uri;
import java.io.FileInputStream;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;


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
	public static int touchState;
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
    public static int scrollX = 0;
    public static int scrollY = 0;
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
	private static int cursorX = -32767;
	private static int cursorY = -32767;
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
    public static Thread mainThread = null;
    public static int keyState;
    public static int keyCode;
    public static int pointerX;
    public static int pointerY;
    public static String deviceName;
    /**
     * All 32 entries start null.
     */

    // ring buffer of the last 32 log messages
    static String[] logRing = new String[32];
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

    /**
     * Indexed by the drawCount passed to prepareImage, so only 144 slots exist.
     */

    /**
     * surfaceDestroyed recycles exactly 144 entries.
     */
    private static Bitmap[] bitmapCache = new Bitmap[144];
    private static int[] bitmapWidths = new int[144];
    private static int[] bitmapHeights = new int[144];
		//画像
    private static long[] imageTimes = new long[144];
    /**
     * stopEngine stops and releases exactly four players.
     */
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
    // resource files already scanned, and the entry names found in them
    private static String loadedFiles;
    static byte[] readBuffer;
    private static String zipEntryList;
    private static int soundCount;
    private static SoundPool soundPool;
    private static int[] seSampleIds;
    private static int[] soundStreams;
    static int menuState;
    private static String[] menuLabels;
    private static int[] menuSoftKeys;
//アクティビティ切り替え
    static int[] softKeys;
    private static int bgmVolume;
    private static int seVolume;
    private static int voiceVolume;
    private static int volumeState;
    private static int backlogIndex;
    private static int backlogScroll;
    private static int backlogCount;
    private static int itemCount;
    /**
     * Maps a shown #list/#grand position to the item's index in the body; it holds up to 28
     * entries.
     */
    private static int[] choiceOffsets;
    private static String savedLabelA;
    private static String savedLabelB;
    private static int[] slotUsedBits;

    /* per map cell: [0] = frame id, [1] low nibble = facing/shape kind */
    private static int[][][] layerSlots;
    private static int[][][] actorParams;
    /**
     * Each group has four entries, at index (i << 2) + n. Bit 0x01 means active and 0x02 marks a
     * nonzero kind. Bits 0x10, 0x20, 0x40 and 0x80 mark shape kinds 1, 2, 3 and 4.
     */
    private static int[] entryFlags;
    /* low byte = kind, higher bits = per-entry metadata */
    private static int[] entryTypes;
    /* map cell this entry came from, row * 1000 + column */
    private static int[] entryPos;
    private static int[][] entryFrame;
    private static int[][] entryX;
    private static int[][] entryY;
    private static int[][] entryLift;
    /**
     * Rows need at least 8 values. Index 7 holds the type bits above the kind byte.
     */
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
    /**
     * Group 2 holds keywords highlighted in #txt, filling group 3 starts FlameInitRunnable, and
     * group 7 holds the body of the latest #sel, #dlog, #list, #grand or #menu.
     */
    public static String[][] textGroups;
    static int[][] sceneTable;
	static int slotCount;
    private static String[] fragmentText;
    private static int[][] charDelays;
    private static int[] fragmentActive;
    private static int[] colorTable;
    private static int[] defaultColors;
	/** Per-slot count of parsed characters. */
    private static int[] charCounts;
    private static int[] fragmentPos;
    private static int[] fragmentCounter;
    /**
     * Per-slot limit: parseFragment stores the position of the end mark, and #info stores the
     * line count it measured in entry 0.
     */
    private static int[] flags;
    private static int[][] savedColors;
    private static int[][] lineFlags;
    private static int[][] lineTags;
    private static int logLineCapacity;
	/** Non-zero while parsed text is also written to the message log. */
    private static int logEnabled;
    private static String[] logLines;
	/** Index of next log line slot (circular). */
    private static int logCount;
	/** Last debug messages (circular, 8 entries). */
    static String[] logBuffer;

	/** Non-zero when an offscreen bitmap and canvas are allocated by setupFrame. */
    static int useBitmap;
    public static int holdFrames;
    public Canvas canvas;
	int touchX = -1;
	int touchY = -1;
    int touchAction;
//タイマクラス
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
    private static int nameColor;
    private int iconX;
    private int iconY;
    private int pageX;
    private int pageY;
	private static int               waitCount;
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
	final private int modeNone = 0;
	final private int modeTitle = 0;
	final private int modeMenu = 0;
	final private int modeGame = 1;
	final private int modeSave = 2;
	final private int modePause = 3;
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
	private int drawOrder[] = new int[32];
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
    private static int messageVoice;
    private int blinkCount;
    private int blinkState;
	private static int               waitTime;
    private int waitState;
    int pauseState;
	private final int maxFrames = 320;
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
        // Array.newInstance with dimensions {3, 8} builds a fully allocated, zero-filled
        // int[3][8], the same as new int[3][8]. Its three rows line up with menuItemCount and menuHover,
        // which are also 3 long.
        menuCommands = (int[][]) Array.newInstance(int.class, 3, 8);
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
        // seSampleIds and soundStreams both have 16 entries and are indexed together.
        seSampleIds = new int[16];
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
        menuSoftKeys = labelTypes;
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
        // layerSlots and actorParams share the shape 16 by 24 by 2, which is 768 zeroed ints
        // each. Every inner array is allocated, so any index within those bounds is readable at
        // once.
        layerSlots = (int[][][]) Array.newInstance(int.class, 16, 24, 2);
        actorParams = (int[][][]) Array.newInstance(int.class, 16, 24, 2);
        entryFlags = new int[32];
        entryTypes = new int[32];
        entryPos = new int[32];
        // Only the outer array exists here. Each of the 32 rows stays null until assigned, so
        // indexing into a row before that throws NullPointerException.
        entryFrame = new int[32][];
        // entryX, entryY and entryLift are each 32 by 3, and entryParams is 32
        // by 8. All are rectangular and zero-filled, with one row per sprite index, matching the
        // other 32-entry entry arrays.
        entryX = (int[][]) Array.newInstance(int.class, 32, 3);
        entryY = (int[][]) Array.newInstance(int.class, 32, 3);
        entryLift = (int[][]) Array.newInstance(int.class, 32, 3);
        entryParams = (int[][]) Array.newInstance(int.class, 32, 8);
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
        charCounts = new int[slotCount];
        fragmentPos = new int[slotCount];
        fragmentCounter = new int[slotCount];
        flags = new int[slotCount];
        savedColors = (int[][]) Array.newInstance(int.class, slotCount, 1);
        // lineFlags and lineTags hold one null row per item. savedColors above is fully allocated,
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

/*
 * Surface view that draws into a fixed design-size back buffer and maps it onto the screen. Most
 * state is static, so it carries over when the activity is rebuilt, and the constructor reassigns
 * instance each time.
 */
	// 2 selects the wide layout
	public static int layoutMode;
	public static int logRingNext;
	public static int cursorVisible;
	public static String resourceName = null;
	static View_FLAME instance;
	public static String textLines[];
	static String openedSaves[];
	static int debugEnabled;
	private static long lastMessageTime;
	private static int drawFlag;
	private static int spinnerStyle;
	private static int textColumns;
	public static int                bgmMode = 0;
	private static String codeName;
	private static int autoAdvance;
	private static int autoModeSaved;
	private static int menuSelection;
	public static int widthPixels;
	public static int screenHeight;
	public static String baseDir;
	private static int designWidth = 900;
	private static int designHeight = 600;
	private static int autoSaveFlag = 0;
	private static int compactMode = 0;
	private static float scale = 1.0f;
	private static float drawScale = 1.0f;
	public static int exitRequest = 0;
	private static int resourceMode = 0;
	private static int activityMode;
	static int depthLevel;
	int drawCounter;
	public int eventCount;
	private int hoverId;
	public volatile int pointerState; // stopEngine polls it for the game thread's end

	private int bufferWidth = 600;
	private int bufferHeight = 600;
	private int downX = -1;
	private int downY = -1;
	private int dragStartX = -1;
	private int dragStartY = -1;
	private int anchorSlot = -1;
	private int scrollOffset = 0;
	private int scrollDelta = 0;
	private int clickSlot = -1;
	private int clickFlag = 0;
	private int cursorBits = 0;
	private long gestureTime = 0;
	private int curTouchX = -1;
	private int curTouchY = -1;
	private int scrollResX = -1;
	private int scrollResY = -1;
	private int keyCodeC = -1;
	private int keyCodeF = -1;
	private int keyCodeG = -1;
	private String overlayText = "";
    /**
     * Eight entries, matching the loops in startLoop and onTouchEvent.
     */
	private int touchHistoryX[] = new int[8];
	private int touchHistoryY[] = new int[8];
	public int hasSurface = 0;
	public int counter = 0;
	public int stepCount = 0;
	private int previousState = -999;
	private int bgFlagA = 0;
	private int bgFrameCount = 0;
	private int bgFlagB = 0;
    // sprite systems
	private int cellFlags[] = new int[32];
	private int cellX[] = new int[32];
	private int cellY[] = new int[32];
	private int cellWidth[] = new int[32];
	private int cellHeight[] = new int[32];
	private String itemTexts[] = new String[32];
	private int pageStart = 0;
	private int pageSize = 0;
	private int[] slotXs = new int[32];
	private int[] slotYs = new int[32];
	private int[] slotWidths = new int[32];
	private int[] slotHeights = new int[32];
	private int[] slotStates = new int[32];
	private String[] slotTexts = new String[32];
	private int[] slotColors = new int[32];
	private int textStart = 0;
	private int textEnd = 0;
	private int screenId = -1;
	private int spriteCount = 0;
 // active sprite handle

	private int currentSprite = 0;
	private int redrawPending = 0;
	int lastLayer = 0;
	private int frameTable[][] = new int[10][maxFrames];
	private int frameIndexes[] = new int[10];
	private short spriteTypes[] = new short[maxFrames];
	private byte spriteKinds[] = new byte[maxFrames];
	private int spriteImages[] = new int[maxFrames];
	private int spriteXs[] = new int[maxFrames];
	private int spriteYs[] = new int[maxFrames];
	private int drawParams[][] = new int[maxFrames][8];
	private String frameNames[] = new String[16];
	private short cellIds[] = new short[128];
	private short cellLayers[][] = new short[128][1];
	private int cellOwners[] = new int[128];
	private int cellGenerations[] = new int[128];
	private int cellWidths[] = new int[128];
	private int actorX[] = new int[128];
	private int actorY[] = new int[128];
	private int actorZ[] = new int[128];
	private short cellFlags2[] = new short[128];
	private short cellTypes[] = new short[128];
	private int age[] = new int[128];
	private short cellOrders[] = new short[128];
	private int actorData[][] = new int[128][8];
	private String actorNames[][] = new String[128][1];
	private Bitmap lastBitmap = null;
	private Rect lastRegion = null; // source window of the last region copy; null after a whole copy
	private String appName;
	private String versionName;
	private String optionsText;
	private String systemFace;
	public int suspendFlag;
	private int[] palette;
	private int[] spriteIds;
	private int messageRows;
	private int largeWindowRows;
	private int offsetXBase;
	private int offsetYBase;
	private int charCellWidth;
	private int charCellHeight;
	private int baseSize;
	private int defaultSize;
	private float convScale;
	private int baseX;
	private int baseY;
	private float cornerRadius;
	private float scaledCornerRadius;
	public GameCanvas renderer;
	public AppUtil bridge;
	private int surfaceReady;

	public View_FLAME(Context context) {
		super(context);
		appContext = context;
		Resources r = getResources();
		appName = r.getString(R.string.app_name);
		versionName = r.getString(R.string.Ver);
		optionsText = r.getString(R.string.OPT_Param0);
		codeName = r.getString(R.string.code_name);
		scriptName = r.getString(R.string.scr_name);
		systemFace = r.getString(R.string.sys_face);
		String option = r.getString(R.string.OPT_Param1);
		if (option.indexOf("Debug") != -1) {
			debugEnabled = 1;
		} else {
			debugEnabled = 0;
		}
		option = r.getString(R.string.OPT_Param2);
		if (option.indexOf("CM_NONES") != -1) {
			compactMode = 0;
		} else {
			compactMode = 1;
		}
		instance = this;
		activityMode = modeNone;
		// freshStart 0 is a new activity. Status is loaded, then cleared unless the back-key flag
		// (suspendFlag 1) was saved with it.
		if (((ADV_SYSTEM) appContext).freshStart == 0) {
			bgFlagB = 0;
			logMessage("New_Activity");
			loadStatus();
			if (suspendFlag == 1) {
				logMessage("Back_key_flag");
			}
			if (suspendFlag != 1) {
				clearStatus();
			}
		} else {
			bgFlagB = 1;
			logMessage("Reboot_Activity");
		}
		if (((ADV_SYSTEM) appContext).orientation == 0) {
			logMessage("PORTRAIT");
		} else {
			logMessage("LANDSCAPE");
		}
		// Message 100 is posted at construction, and the time is stored as the last message time.
		Message msg = new Message();
		msg.what = 100;
		((ADV_SYSTEM) appContext).mainHandler.sendMessage(msg);
		lastMessageTime = System.currentTimeMillis();
		logMessage("DPI:" + ((ADV_SYSTEM) appContext).screenDpi);
		setFocusable(true);
		baseDir = appContext.getFilesDir().getPath() + "/";
		// -1 marks an empty code slot.
		codeCg[0] = -1;
		codeCg[1] = -1;
		codeCg[2] = -1;
		codeCg[3] = -1;

		softKeys[0] = -1;
		softKeys[1] = -1;
		textLines = null;
		for (int i = 0; i < 8; i++) {
			textGroups[i] = null;
		}
		// imageNames and bankParams must hold at least 144 entries.
		for (int i = 0; i < 144; i++) {
			imageNames[i] = null;
			bankParams[i] = 0;
		}
		bgmFlags[0] = 0;
		bgmFlags[1] = 0;
		bgmMode = 0;
		exitRequest = 0;
		lastBitmap = null;
		bankVolumes[0] = 100;
		bankVolumes[1] = 100;
		// Scaled volume is 100 times the bank volume, e.g. 100 gives 10000.
		bgmVolumeScaled[0] = ((100 * bankVolumes[0]));
		bgmVolumeScaled[1] = ((100 * bankVolumes[1]));
		bgmCurrentNames[0] = "";
		bgmCurrentNames[1] = "";
		bgmLocked[0] = 0;
		bgmLocked[1] = 0;
		settings = new ScriptInterpreter(2048, 256, 256, 4096 * 4 + 16, 96);
		// On a reboot, or after a back-key exit, status is reloaded and saved with freshStart and
		// suspendFlag reset to 0. This happens only when restoreState() returns 0 or
		// resourceName is null; clearStatus runs in this branch either way.
		if (((ADV_SYSTEM) appContext).freshStart != 0 || suspendFlag == 1) {
			if (restoreState() == 0 || resourceName == null) {
				loadStatus();
				((ADV_SYSTEM) appContext).freshStart = 0;
				suspendFlag = 0;
				saveStatus();
			}
			clearStatus();
		}
		if (((ADV_SYSTEM) appContext).orientation == 1 && layoutMode == 1) {
			layoutMode = 0;
		}
		if (((ADV_SYSTEM) appContext).orientation == 0 && layoutMode == 2) {
			layoutMode = 0;
		}
		// For orientation 0 or 1 these last two checks decide the result: landscape (1) gives
		// layout 2 and portrait (0) gives layout 0. The two checks above are then overridden.
		if (((ADV_SYSTEM) appContext).orientation == 1) {
			layoutMode = 2;
		}
		if (((ADV_SYSTEM) appContext).orientation == 0) {
			layoutMode = 0;
		}
		// After a reboot in a non-portrait orientation, bit 1 is set on each BGM bank that has a
		// name. A saved volume of 0 is raised back to 100 so the track is audible.
		if (((ADV_SYSTEM) appContext).freshStart != 0 && ((ADV_SYSTEM) appContext).orientation != 0) {
			for (int i = 0; i < 2; i++) {
				if (bgmNames[i] != null && bgmNames[i] != "") {
					bgmFlags[i] |= 1;
					if (bankVolumes[i] == 0) {
						bankVolumes[i] = 100;
					}
				}
			}
		}
		// UI colour set chosen by the hexadecimal system face code
		switch (Integer.parseInt(systemFace, 16)) {
		case 64:
			palette = new int[] { 0x08, 0x52, 0x00, 0x52, 0x52, 0x00, 0x06, 0x40, 0x00, 0x02, 0x20, 0x00, 0x39, 0xA5,
					0x08, 0xA5, 0xA5, 0x00, 0x2C, 0x80, 0x06, 0x16, 0x40, 0x03, 0x00, 0xFF, 0x00, 0x02, 0x18, 0x00,
					0x02, 0x30, 0x08, 0x00, 0x30, 0x18, 0x06, 0x60, 0x30 };
			spriteIds = new int[] { 0x0B1018, 0x303038, 0x606060, 0x0B1018, 0x303038, 0x606060, 0x1B2030, 0x404050,
					0x707070, 0x8080A0, 0x707078, 0x505050, 0x1B2030, 0x303030, 0x0B1018, 0x000060, 0x141848 };
			spinnerStyle = 1;
			textColumns = 16;
			messageRows = 4;
			largeWindowRows = 13;
			offsetXBase = -4;
			offsetYBase = -1;
			charCellWidth = 7;
			charCellHeight = 17;
			autoSaveFlag = 1;
			bgFlagA = 0;
			break;
		case 32:
			palette = new int[] { 0x52, 0x08, 0x00, 0x52, 0x52, 0x00, 0x40, 0x06, 0x00, 0x20, 0x02, 0x00, 0xA5, 0x39,
					0x08, 0xA5, 0xA5, 0x00, 0x80, 0x2C, 0x06, 0x40, 0x16, 0x03, 0xFF, 0x00, 0x00, 0x18, 0x02, 0x00,
					0x30, 0x10, 0x02, 0x30, 0x18, 0x00, 0x60, 0x30, 0x06 };
			spriteIds = new int[] { 0x0B1018, 0x303038, 0x606060, 0x0B1018, 0x303038, 0x606060, 0x1B2030, 0x404050,
					0x707070, 0x8080A0, 0x707078, 0x505050, 0x1B2030, 0x303030, 0x0B1018, 0x000060, 0x141848 };
			spinnerStyle = 0;
			textColumns = 16;
			messageRows = 4;
			largeWindowRows = 13;
			offsetXBase = -4;
			offsetYBase = 0;
			charCellWidth = 7;
			charCellHeight = 17;
			// Only this face changes the design resolution, to 480x320; every other face keeps
			// 900x600.
			designWidth = 480;
			designHeight = 320;
			autoSaveFlag = 1;
			bgFlagA = 0;
			break;
		case 16:
			palette = new int[] { 0x52, 0x08, 0x00, 0x52, 0x52, 0x00, 0x40, 0x06, 0x00, 0x20, 0x02, 0x00, 0xA5, 0x39,
					0x08, 0xA5, 0xA5, 0x00, 0x80, 0x2C, 0x06, 0x40, 0x16, 0x03, 0xFF, 0x00, 0x00, 0x18, 0x02, 0x00,
					0x30, 0x10, 0x02, 0x30, 0x18, 0x00, 0x60, 0x30, 0x06 };
			spriteIds = new int[] { 0x0B1018, 0x303038, 0x606060, 0x0B1018, 0x303038, 0x606060, 0x1B2030, 0x404050,
					0x707070, 0x8080A0, 0x707078, 0x505050, 0x1B2030, 0x303030, 0x0B1018, 0x000060, 0x141848 };
			spinnerStyle = 1;
			textColumns = 16;
			messageRows = 4;
			largeWindowRows = 13;
			offsetXBase = -4;
			offsetYBase = -1;
			charCellWidth = 7;
			charCellHeight = 17;
			autoSaveFlag = 0;
			bgFlagA = 1;
			break;
		default:
			palette = new int[] { 0x52, 0x08, 0x00, 0x52, 0x52, 0x00, 0x40, 0x06, 0x00, 0x20, 0x02, 0x00, 0xA5, 0x39,
					0x08, 0xA5, 0xA5, 0x00, 0x80, 0x2C, 0x06, 0x40, 0x16, 0x03, 0xFF, 0x00, 0x00, 0x18, 0x02, 0x00,
					0x30, 0x10, 0x02, 0x30, 0x18, 0x00, 0x60, 0x30, 0x06 };
			spriteIds = new int[] { 0x0B1018, 0x303038, 0x606060, 0x0B1018, 0x303038, 0x606060, 0x1B2030, 0x404050,
					0x707070, 0x8080A0, 0x707078, 0x505050, 0x1B2030, 0x303030, 0x0B1018, 0x000060, 0x141848 };
			spinnerStyle = 1;
			textColumns = 14;
			messageRows = 3;
			largeWindowRows = 11;
			offsetXBase = -2;
			offsetYBase = 2;
			charCellWidth = 8;
			charCellHeight = 20;
			autoSaveFlag = 1;
			bgFlagA = 0;
			break;
		}
		switch (layoutMode) {
		case 0:
			bufferWidth = 600;
			bufferHeight = 600;
			break;
		case 1:
			bufferWidth = 600;
			bufferHeight = 600;
		case 2:
			bufferWidth = 900;
			bufferHeight = 600;
			break;
		}
		scale = 1.5F;
		// Ratio of back-buffer width to design width, e.g. 900/900 = 1.0, 600/900 ≈ 0.667, 600/480
		// = 1.25.
		drawScale = ((float) bufferWidth / (designWidth * 1.0f));
		logMessage("HF_CON_SCL:" + scale);
		logMessage("IMG_CON_SCL:" + drawScale);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		widthPixels = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// space kept free on the short side in landscape
		int inset;
		// In portrait the design axes are swapped: screen width is divided by the design height.
		if (((ADV_SYSTEM) appContext).orientation == 0) {
			scaleX = (1.0F * widthPixels / designHeight);
			scaleY = (1.0F * screenHeight / designWidth);
			inset = 0;
		} else {
			scaleX = (1.0F * widthPixels / designWidth);
			scaleY = (1.0F * screenHeight / designHeight);
			// compactMode is 1 when OPT_Param2 lacks "CM_NONES". It reserves 65 px on the short
			// side in landscape only.
			if (compactMode == 1) {
				inset = 65;
			} else {
				inset = 0;
			}
		}
		// The shorter screen side minus the inset, e.g. 1920x1080 landscape compact gives 1080 -
		// 65 = 1015.
		if (widthPixels <= screenHeight) {
			baseSize = widthPixels - inset;
		} else {
			baseSize = screenHeight - inset;
		}

		// The shorter side of the back buffer, e.g. 900x600 gives 600.
		if (this.bufferWidth <= this.bufferHeight) {
			defaultSize = this.bufferWidth;
		} else {
			defaultSize = this.bufferHeight;
		}

		// Worked example: 1015 / 600 ≈ 1.692. baseX = 960 - 1522/2 = 199. baseY = 540 - 1015/2 -
		// 32 = 1. Integer division truncates each half.
		convScale = (1.0F * baseSize / defaultSize);
		baseX = widthPixels / 2 - ((int) (this.bufferWidth * convScale)) / 2;
		baseY = ((screenHeight / 2) - ((int) (this.bufferHeight * convScale) / 2) - inset / 2);
		// One hundredth of the real short side, e.g. 10.15 for 1015, then multiplied by convScale
		// for drawing.
		cornerRadius = baseSize / 100.0F;
		scaledCornerRadius = cornerRadius * convScale;
		logMessage("REAL_S_SIDE:" + baseSize + " DEFAULT_SIZE:" + defaultSize + " CONV_SIZE:" + convScale);
		// The buffer is design-sized rather than screen-sized, and GameCanvas draws into it.
		// baseX, baseY and convScale place it on the screen.
		backBuffer = Bitmap.createBitmap(this.bufferWidth, this.bufferHeight, Bitmap.Config.ARGB_8888);
		renderer = new GameCanvas(backBuffer);
		bridge = new AppUtil(appContext);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// The surface is pinned to the full display metrics taken above, not to the view's
		// laid-out size.
		surfaceHolder.setFixedSize(widthPixels, screenHeight);
		this.surfaceReady = 1;
		drawFlag = 0;
		// A "zip" anywhere in OPT_Param0 selects resource mode 1.
		if (optionsText.indexOf("zip") != -1) {
			resourceMode = 1;
		} else {
			resourceMode = 0;
		}
	}

	/**
	 * New-activity start: auto mode on and soft menu 0, then message 200 is posted to the main
	 * handler.
	 */
	private void enterNewActivity() {
		autoAdvance = 1;
		setSoftMenu(0);
		autoModeSaved = 0;
		Message msg = new Message();
		msg.what = 200;
		((ADV_SYSTEM) appContext).mainHandler.sendMessage(msg);
	}

	/**
	 * Reboot start: same as a new activity except auto mode is off and message 201 is posted.
	 */
	private void enterRebootActivity() {
		autoAdvance = 0;
		setSoftMenu(0);
		autoModeSaved = 0;
		Message msg = new Message();
		msg.what = 201;
		((ADV_SYSTEM) appContext).mainHandler.sendMessage(msg);
	}

	/**
	 * Draws the title menu. Layout 2 spaces buttons 80 px apart starting at x = 60 on row 204.
	 * Other layouts space them 60 px apart from x = 30 on row 224.
	 */
	private void drawMainMenu() {
		if (layoutMode == 2) {
			// The hover id is reset every time the menu is drawn.
			hoverId = -1;
			addPlainItem(3, 0, 128 + offsetXBase, 162 + offsetYBase, 14, 1, 28);
			drawEmblem(2, 232, 154, 255);
			// the selected button is drawn first, the rest after it
			if (menuSelection >= 0)
				drawButton(menuSelection, menuSelection * 80 + 40 + 20, 204);
			// Each index below itemCount is drawn once. A menuSelection of -1 leaves every button
			// to this loop.
			for (int i = 0; i < itemCount; i++) {
				if (i != menuSelection) {
					drawButton(i, i * 80 + 40 + 20, 204);
				}
			}
		} else {
			hoverId = -1;
			addPlainItem(3, 0, 16 + offsetXBase, 182 + offsetYBase, 14, 1, 28);
			drawEmblem(2, 120, 174, 255);
			if (menuSelection >= 0)
				drawButton(menuSelection, menuSelection * 60 + 30, 224);
			for (int i = 0; i < itemCount; i++) {
				if (i != menuSelection) {
					drawButton(i, i * 60 + 30, 224);
				}
			}
		}
	}
	public int exitFlag;
 // 1 while sprite positions are scaled by scale

	private int scaleMode;
	private int currentCell;
	private static int optionFlags = 1;
	private static int animationCounter;
	private static int bgFlags;
	private static int currentBg;
	private static int backgroundX;
	private static int backgroundY;
	public static int globalState;

	// state of the sliding transition driven by updateTransition()
	private static int transitionEnabled;
	private static int nextSceneIndex;
	private static int transitionMode;
	private static int transitionMoving;
	private static int transitionOffset;
	private static int transitionSpeed;
	private static int transitionSteps;
	private static int transitionStep;

	public static int modeValue = 0;
	public static int resultValue = 0;
	int frameCounter;
	static byte[] dataBuffer;
	int lastTouchX;

	public native static int DecodeFilter(byte[] input, int pos, int size);

	public native static int DecodeFilter2(byte[] input, int pos, int size, byte[] output, int outPos);

	/**
	 * Static entry point that works through instance. Cells are drawn
	 * first, then either the main screen (sysVars[7] == 0) or the alternative screen, and the
	 * cells advance last.
	 */
	private static void drawFrame() {
		int offsetY = 0, offsetX = 0;
		instance.recycleOldImages();
		for (int i = 0; i < 128; i++) {
			// Slots with id 0 or an empty first layer are skipped. currentCell is set before
			// drawEffect runs for the slot.
			if (instance.cellIds[i] == 0 || instance.cellLayers[i][0] == 0)
				continue;
			instance.currentCell = i;
			instance.drawEffect(i);
		}
		if (settings.sysVars[7] == 0) {
			if (layoutMode == 2) {
				offsetX = 112;
				offsetY = -20;
			}
			if ((settings.sysVars[6] & 2) == 0 || layoutMode != 2)
				instance.drawEmblem(0, offsetX + 239 - 120 + 1, offsetY + 200, 255);

			instance.drawMainScreen();
			instance.drawMessageLayer(offsetX, offsetY);

			int alpha = 0;
			int srcWidth = 240;
			int srcHeight = 144;
			if (layoutMode == 2) {
				instance.scaleMode = 1;
				// In layout 2 the background source size follows scale, e.g. a scale of 1.5 gives
				// 360 by 216.
				srcWidth = (int) (240 * scale);
				srcHeight = (int) (144 * scale);
				if ((optionFlags & 1) != 0)
					alpha = 256;
			}
			int c = 0;
			if (layoutMode == 2)
				c = -4;

			// scaleMode is cleared before the indicator so the indicator is drawn unscaled.
			if (layoutMode == 2)
				instance.scaleMode = 0;
			instance.drawBackground(); // background, its %b transition and filters

			if (layoutMode == 2) {
				offsetX = 112;
				offsetY = -20;
			}
			// animated 16x16 indicator, drawn twice with different blend values
			instance.drawSpriteGroup(264, 0, 1, offsetX + 224, offsetY + 222, 9, (animationCounter % 8) * 16 + 0, 16, 16, 16);
			instance.drawParams[instance.currentSprite][4] = 224;
			instance.drawParams[instance.currentSprite][5] = 31;
			instance.drawSpriteGroup(264, 0, 1, offsetX + 224 + 1, offsetY + 222, 9, (animationCounter % 8) * 16 + 0, 16, 16, 16);
			instance.drawParams[instance.currentSprite][4] = 128;
			instance.drawParams[instance.currentSprite][5] = 127;
		} else {
			if (layoutMode == 2)
				instance.scaleMode = 1;

			instance.drawSpriteGroup(0, 2, -1, 120, 120, 8, 360, 360, 0, 0);
			if (layoutMode == 2)
				instance.scaleMode = 0;

			if (layoutMode == 2) {
				offsetX = 112;
				offsetY = -20;
			}
			instance.drawText(offsetX + 212 - 70, offsetY + 216, 9, "読み込み中", 14,
					Color.rgb(instance.palette[24], instance.palette[25], instance.palette[26]));

			if (layoutMode == 2) {
				offsetX = 112;
				offsetY = -20;
			}
			instance.drawSpriteGroup(8, 2, -1, offsetX + 212 - 35, offsetY + 224 + 9, 9, (animationCounter % 8) * 49 / 8, 2,
					Color.rgb(instance.palette[24], instance.palette[25], instance.palette[26]), 0);
			instance.drawParams[instance.currentSprite][4] = 128;
			instance.drawParams[instance.currentSprite][5] = 31;
			instance.drawSpriteGroup(8, 2, -1, offsetX + 212 - 35, offsetY + 224 + 9, 9, (animationCounter % 8) * 49 / 7, 1,
					Color.rgb(instance.palette[24], instance.palette[25], instance.palette[26]), 0);
			instance.drawParams[instance.currentSprite][4] = 128;
			instance.drawParams[instance.currentSprite][5] = 31;
			// animated 16x16 indicator, drawn twice with different blend values
			instance.drawSpriteGroup(264, 0, 1, offsetX + 224, offsetY + 222, 9, (animationCounter % 8) * 16 + 0, 16, 16, 16);
			instance.drawParams[instance.currentSprite][4] = 224;
			instance.drawParams[instance.currentSprite][5] = 31;
			instance.drawSpriteGroup(264, 0, 1, offsetX + 224 + 1, offsetY + 222, 9, (animationCounter % 8) * 16 + 0, 16, 16, 16);
			instance.drawParams[instance.currentSprite][4] = 128;
			instance.drawParams[instance.currentSprite][5] = 127;
		}
		// Every animated draw in the frame reads animationCounter, so it is advanced only after
		// all of them.
		animationCounter++;
		instance.advanceCells();
	}

	static void refresh() {
		instance.recycleOldImages();
	}

	private void advanceCells() {
		int i = 0;

		final int[] vibrationFrames = new int[] {
				-6, -5, -4, -3, -2, -1,  0,  0,
				 1,  2,  3,  4,  5,  6,  6,  5,
				 4,  3,  2,  1,  0,  0, -1, -2,
				-3, -4, -5, -6, -3, -1,  0,  1,
				 2,  1
		};
		final int[] vibrationFramesSmall = new int[] {
				-3, -2, -1,  0,  0,  1,  2,  3,
				 3,  2,  1,  0,  0, -1, -2, -3,
				-2, -1,  0,  1,  2
		};
		final int[] vibrationFramesTiny = new int[] {
				4,  4,  3,  2,  0, -2, -3, -4,
			   -2, -2
		};
		// Each of the 32 entries is processed only while bit 1 of entryFlags is set. Bit 2 marks a
		// running motion.
		while (i < 32) {
			if ((entryFlags[i] & 1) != 0) {
				switch (entryTypes[i] & 0xff) {
					case 1:
						if ((entryFlags[i] & 2) != 0) {
							if (entryParams[i][1] != 0) {
								// The target entryX[i][2] lying right of the start entryX[i][1]
								// fixes the direction. The speed grows by entryParams[i][6] for
								// entryParams[i][1] frames.
								if (entryX[i][2] > entryX[i][1])
									entryX[i][0] += entryParams[i][0];
								else
									entryX[i][0] -= entryParams[i][0];
								entryParams[i][0] += entryParams[i][6];
								entryParams[i][1]--;
							} else if (entryParams[i][5] != 0) {
								if (entryX[i][2] > entryX[i][1]) {
									entryX[i][0] += entryParams[i][0];
									if (entryX[i][2] < entryX[i][0])
										entryX[i][0] = entryX[i][2];
								} else {
									entryX[i][0] -= entryParams[i][0];
									if (entryX[i][2] > entryX[i][0])
										entryX[i][0] = entryX[i][2];
								}
								entryParams[i][0] -= entryParams[i][6];
								entryParams[i][5]--;
							} else {
								// On arrival X snaps to the target, the moving bit is cleared and
								// the type saved in entryParams[i][7] is restored.
								entryX[i][0] = entryX[i][2];
								entryFlags[i] &= ~2;
								entryTypes[i] = entryParams[i][7];
							}
						}
						break;
					case 2:
					case 3:
					case 4:
					case 8:
					case 9:
						if ((entryFlags[i] & 2) != 0) {
							if (entryParams[i][1] != 0) {
								// Only type 4 moves left and type 2 moves right. The others just
								// count their speed down, which drives the fade weights below.
								if ((entryTypes[i] & 0xff) == 4)
									entryX[i][0] -= entryParams[i][0];
								else if ((entryTypes[i] & 0xff) == 2)
									entryX[i][0] += entryParams[i][0];
								entryParams[i][0]--;
								entryParams[i][1]--;
							} else {
								entryX[i][0] = entryX[i][2];
								entryFlags[i] &= ~2;
								entryTypes[i] = entryParams[i][7];
							}
						}
						break;
					case 5:
					case 6:
					case 7:
					case 10:
						if ((entryFlags[i] & 2) != 0) {
							if (entryParams[i][1] != 0) {
								if ((entryTypes[i] & 0xff) == 5)
									entryX[i][0] -= entryParams[i][0];
								else if ((entryTypes[i] & 0xff) == 7)
									entryX[i][0] += entryParams[i][0];
								entryParams[i][0]++;
								entryParams[i][1]--;
							} else
								entryFlags[i] &= ~3;
						}
						break;
					case 12:
						if ((entryFlags[i] & 2) != 0)
							switch (entryParams[i][0]) {
								case 0:
									entryX[i][0] += vibrationFrames[entryParams[i][1]];
									entryParams[i][1]++;
									if (entryParams[i][1] == vibrationFrames.length) {
										// The vibration tables each sum to zero, yet X is still
										// snapped to entryX[i][2] so any offset present at the
										// start is cleared.
										entryX[i][0] = entryX[i][2];
										entryFlags[i] &= ~2;
										entryTypes[i] = entryParams[i][7];
									}
									break;
								case 1:
									entryX[i][0] -= vibrationFrames[entryParams[i][1]];
									entryParams[i][1]++;
									if (entryParams[i][1] == vibrationFrames.length) {
										entryX[i][0] = entryX[i][2];
										entryFlags[i] &= ~2;
										entryTypes[i] = entryParams[i][7];
									}
									break;
								case 2:
									entryX[i][0] += vibrationFramesSmall[entryParams[i][1]];
									entryParams[i][1]++;
									if (entryParams[i][1] == vibrationFramesSmall.length) {
										entryX[i][0] = entryX[i][2];
										entryFlags[i] &= ~2;
										entryTypes[i] = entryParams[i][7];
									}
									break;
								case 3:
									entryX[i][0] -= vibrationFramesSmall[entryParams[i][1]];
									entryParams[i][1]++;
									if (entryParams[i][1] == vibrationFramesSmall.length) {
										entryX[i][0] = entryX[i][2];
										entryFlags[i] &= ~2;
										entryTypes[i] = entryParams[i][7];
									}
									break;
								// Mode 5 falls through into mode 4, so it uses two table entries
								// per frame. The end test runs only after the second step, so
								// entryParams[i][1] must start even; an odd start skips past 10
								// and indexes outside the table.
								case 5:
									// advances two steps per frame by falling through
									entryY[i][0] += vibrationFramesTiny[entryParams[i][1]] >> 1;
									entryLift[i][0] += -vibrationFramesTiny[entryParams[i][1]];
									entryParams[i][1]++;
								case 4:
									entryY[i][0] += vibrationFramesTiny[entryParams[i][1]] >> 1;
									entryLift[i][0] += -vibrationFramesTiny[entryParams[i][1]];
									entryParams[i][1]++;
									if (entryParams[i][1] == vibrationFramesTiny.length) {
										// The tiny table sums to zero, but its halved values (2,
										// 2, 1, 1, 0, -1, -2, -2, -1, -1) sum to -1. Y would drift
										// by one per run unless it is reset to its rest value
										// here.
										entryY[i][0] = entryY[i][2];
										entryFlags[i] &= ~2;
										entryTypes[i] = entryParams[i][7];
										entryLift[i][0] = entryLift[i][2];
									}
									break;
							}
						break;
				}
				// entryPos packs group and index as group * 1000 + index, e.g. 2005 is group 2,
				// entry 5. entryParams[i][6] uses the same packing.
				int xx = entryX[i][0] + actorParams[entryPos[i] / 1000][entryPos[i] % 1000][0];
				int yy = entryY[i][0] + actorParams[entryPos[i] / 1000][entryPos[i] % 1000][1];
				float f;
				int height;
				int srcY;
				int alpha = 0;
				if (layoutMode == 2) {
					f = scale;
					yy -= 4;
					scaleMode = 1;
					if ((optionFlags & 1) != 0)
						alpha = 256;
				} else
					f = 1;
				// At f = 1 the limit is 360. Shorter bitmaps are drawn whole at 1/2.5 size and
				// raised by entryLift. Taller ones are cropped to a 144 * f high window that
				// starts at the lift.
				if (bitmapHeights[entryFrame[i][0]] < (int) (144.0F * 2.5F * f)) {
					srcY = 0;
					height = (int) (bitmapHeights[entryFrame[i][0]] / 2.5F);
					yy -= entryLift[i][0];
				} else {
					if (entryLift[i][0] < 0) {
						srcY = 0;
						// A negative lift shrinks the window. (lift + 1) / 2 * 2 truncates toward
						// zero to an even value, e.g. -5 gives -4 and a 140 * f window. The outer
						// step rounds up to even.
						height = (((int) ((144 + (entryLift[i][0] + 1) / 2 * 2) * f) + 1) / 2) * 2;
					} else {
						srcY = (int) (entryLift[i][0] * f);
						// (x + 1) / 2 * 2 rounds the height up to even, e.g. 215 becomes 216.
						height = (((int) (144 * f) + 1) / 2) * 2;
					}
				}
				int mode = 0;
				// Bit 128 overrides bit 64 because it is tested last.
				if ((entryFlags[i] & 64) != 0)
					mode = 5;
				if ((entryFlags[i] & 128) != 0)
					mode = 7;
				// bits 8 and 9 of the entry type select the mirroring
				int fx = 0;
				// Bit 8 wins when both bits are set.
				if (((entryTypes[i] >> 8) & 1) != 0)
					fx = -1;
				else if (((entryTypes[i] >> 8) & 2) != 0)
					fx = 1;
				// Flag 16 or sysVars[1] >= 1 takes the second path, which scales [4] to 80%, e.g.
				// 255 becomes 204.
				if ((entryFlags[i] & 16) == 0 && settings.sysVars[1] < 1) {
					if ((entryTypes[i] & 0xff) == 1) {
						drawSpriteGroup(8 | alpha, mode, entryFrame[i][0], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[entryFrame[i][0]] / 2.5F), height);
						// After drawSpriteGroup, fields [4] and [5] of the sprite at currentSprite
						// are set as a pair summing to 255. A speed of 3 gives 231 and 24.
						drawParams[currentSprite][4] =  255 - Math.abs(entryParams[i][0]) * 8;
						drawParams[currentSprite][5] = Math.abs(entryParams[i][0]) * 8;
					} else if ((entryTypes[i] & 0xff) >= 2 && (entryTypes[i] & 0xff) <= 4 || (entryTypes[i] & 0xff) >= 5 && (entryTypes[i] & 0xff) <= 7 || (entryTypes[i] & 0xff) == 9 || (entryTypes[i] & 0xff) == 10) {
						drawSpriteGroup(8 | alpha, mode, entryFrame[i][0], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[entryFrame[i][0]] / 2.5F), height);
						// Types 9 and 10 move 36 per step between the pair, so the values stay
						// within 0..255 only up to entryParams[i][0] = 7.
						if ((entryTypes[i] & 0xff) == 9 || (entryTypes[i] & 0xff) == 10) {
							drawParams[currentSprite][4] =  255 - entryParams[i][0] * 25 - entryParams[i][0] * 11;
							drawParams[currentSprite][5] = entryParams[i][0] * 25 + entryParams[i][0] * 11;
						} else {
							// Each step moves 25 between the pair, e.g. 4 gives 155 and 100.
							// Values above 10 push [4] below zero.
							drawParams[currentSprite][4] =  255 - entryParams[i][0] * 25;
							drawParams[currentSprite][5] = entryParams[i][0] * 25;
						}
					} else if ((entryTypes[i] & 0xff) == 8) {
						drawSpriteGroup(8 | alpha, mode, entryFrame[i][0], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[entryFrame[i][0]] / 2.5F), height);
						drawParams[currentSprite][4] =  255 - entryParams[i][0] * 25;
						drawParams[currentSprite][5] = entryParams[i][0] * 25;
						// Type 8 also draws the sprite entryParams[i][3] at the position packed
						// in entryParams[i][6]. Bit 16 of entryParams[i][5] selects the 80%
						// form.
						int group = entryParams[i][6] / 1000;
						xx = entryX[i][0] + actorParams[group][entryParams[i][6] % 1000][0];
						yy = entryY[i][0] + actorParams[group][entryParams[i][6] % 1000][1];
						if (layoutMode == 2)
							yy -= 4;
						if (bitmapHeights[layerSlots[group][entryParams[i][6] % 1000][0]] < (int) (144.0F * 2.5F * f)) {
							srcY = 0;
							height = bitmapHeights[layerSlots[group][entryParams[i][6] % 1000][0]] / 3;
							yy -= entryLift[i][0];
						}
						if ((entryParams[i][5] & 16) != 0) {
							drawSpriteGroup(8 | alpha, mode, entryParams[i][3], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[entryParams[i][3]] / 2.5F), height);
							drawParams[currentSprite][4] = entryParams[i][0] * 25;
							drawParams[currentSprite][4] = drawParams[currentSprite][4] * 8 / 10;
							drawParams[currentSprite][5] = 255;
						} else {
							drawSpriteGroup(8 | alpha, mode, entryParams[i][3], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[entryParams[i][3]] / 2.5F), height);
							drawParams[currentSprite][4] = entryParams[i][0] * 25;
							drawParams[currentSprite][5] = 255 - entryParams[i][0] * 25;
						}
					} else {
						drawSpriteGroup(alpha, mode, entryFrame[i][0], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[entryFrame[i][0]] / 2.5F), height);
					}
				} else {
					int savedFrame = 0;
					if (settings.sysVars[1] >= 1) {
						// The frame is replaced by the group's first frame only for this draw and
						// is restored at the end of the branch.
						savedFrame = entryFrame[i][0];
						entryFrame[i][0] = layerSlots[entryPos[i] / 1000][0][0];
					}
					drawSpriteGroup(8 | alpha, mode, entryFrame[i][0], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[entryFrame[i][0]] / 2.5F), height);
					if ((entryTypes[i] & 0xff) >= 2 && (entryTypes[i] & 0xff) <= 4 || (entryTypes[i] & 0xff) >= 5 && (entryTypes[i] & 0xff) <= 7 || (entryTypes[i] & 0xff) == 8) {
						drawParams[currentSprite][4] =  255 - entryParams[i][0] * 25;
					} else if ((entryTypes[i] & 0xff) == 9 || (entryTypes[i] & 0xff) == 10) {
						drawParams[currentSprite][4] =  255 - entryParams[i][0] * 25 - entryParams[i][0] * 11;
					} else {
						drawParams[currentSprite][4] = 255;
					}
					drawParams[currentSprite][4] = drawParams[currentSprite][4] * 8 / 10;
					drawParams[currentSprite][5] = 255;
					if ((entryTypes[i] & 0xff) == 8) {
						int group = entryParams[i][6] / 1000;
						if ((entryParams[i][5] & 16) == 0 && settings.sysVars[1] < 1) {
							xx = entryX[i][0] + actorParams[group][entryParams[i][6] % 1000][0];
							yy = entryY[i][0] + actorParams[group][entryParams[i][6] % 1000][1];
							if (layoutMode == 2)
								yy -= 4;
							if (bitmapHeights[layerSlots[group][entryParams[i][6] % 1000][0]] < (int) (144.0F * 2.5F * f)) {
								srcY = 0;
								height = bitmapHeights[layerSlots[group][entryParams[i][6] % 1000][0]] / 3;
								yy -= entryLift[i][0];
							}
							// alpha is only ever 0 or 256, so 8 + alpha equals the 8 | alpha used
							// elsewhere.
							drawSpriteGroup(8 + alpha, mode, entryParams[i][3], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[entryParams[i][3]] / 2.5F), height);
							drawParams[currentSprite][4] = entryParams[i][0] * 25;
							drawParams[currentSprite][5] = 255 - entryParams[i][0] * 25;
						} else {
							xx = entryX[i][0] + actorParams[group][0][0];
							yy = entryY[i][0] + actorParams[group][0][1];
							if (layoutMode == 2)
								yy -= 4;
							if (bitmapHeights[layerSlots[group][0][0]] < (int) (144.0F * 2.5F * f)) {
								srcY = 0;
								height = bitmapHeights[layerSlots[group][0][0]] / 3;
								yy -= entryLift[i][0];
							}
							drawSpriteGroup(8 + alpha, mode, layerSlots[group][0][0], xx, yy, 4 + fx, 0, srcY, (int) (bitmapWidths[layerSlots[group][0][0]] / 2.5F), height);
							drawParams[currentSprite][4] = entryParams[i][0] * 25;
							drawParams[currentSprite][4] = drawParams[currentSprite][4] * 8 / 10;
							drawParams[currentSprite][5] = 255;
						}
					}
					if (settings.sysVars[1] >= 1)
						entryFrame[i][0] = savedFrame;
				}
				// scaleMode must go back to 0 here, or the next entry and everything drawn after
				// it would stay scaled.
				if (layoutMode == 2)
					scaleMode = 0;
			}
			i++;
		}
	}

	/**
	 * lowerPanelX slides with a speed that grows by 20 per step until transitionStep equals
	 * slideASteps. The step must start at or below that count, or the != test never ends.
	 */
	private void updateTransition() {
		if (slideAState == 2) {
			if (transitionStep != slideASteps) {
				// For example, a speed of 0 over 3 steps adds 0, 20 and 40, for a total of 60.
				lowerPanelX += slideASpeed;
				slideASpeed += 20;
				transitionStep++;
				transitionMoving = 1;
			} else {
				transitionMoving = 0;
			}
		}
		if (slideAState == 1) {
			transitionMoving = 0;
			if (transitionStep != slideASteps) {
				lowerPanelX -= slideASpeed;
				slideASpeed += 20;
				transitionStep++;
				transitionMoving = 1;
			} else {
				// When a mode 1 slide completes, an index below 254 loads
				// textGroups[1][speakerIndex] and starts scene 2. An index of 254 or above
				// starts scene 0 and disables transitions.
				if (speakerIndex < 254) {
					parseFragment(2, textGroups[1][speakerIndex]);
					startSceneA(2);
				} else {
					startSceneA(0);
					clearSavedSlot(2);
					lowerPanelShown = 0;
				}
			}
		}
	}

/*
 * Most state is static, so it is shared by every instance of this view.
 */
    public Thread thread = null;
    private static int activeVoice;
    private static int bgTransition;
    private static int nextBg;
    /**
     * This stays in 0..254 between frames, because every fade resets it to 0 once it reaches 255.
     */
    private static int fadeLevel;
    private static int slideSteps;
    private static int slideStep;
    private static int lowerPanelShown;
    private static int lowerPanelX;
    private static int upperPanelShown;
    private static int slideMode;
    /**
     * 255 marks that no script follows when the mode 1 slide ends.
     */
    private static int pendingScript;
    private static int sliding;
    private static int slideOffset;
    private static int slideSpeed;
    private static int gameState;
    private int idleTicks;
    public static int sceneMode;
    public static int sceneStep = 0;

    /**
     * Moves slideOffset by a speed that grows by 20 each step until slideStep equals slideSteps.
     * Mode 2 adds to the offset and mode 1 subtracts from it. From speed 0, five steps move it
     * 0+20+40+60+80 = 200, which drawPanels shows as 20 pixels.
     */
    private void updateSlide() {
        if (slideBState == 2) {
            if (slideStep != slideSteps) {
                slideOffset += slideSpeed;
                slideSpeed += 20;
                slideStep++;
                sliding = 1;
            } else {
                sliding = 0;
            }
        }
        if (slideBState == 1) {
            // sliding is cleared first, so it reads 0 on the call where the step count is reached.
            // It is set back to 1 below while steps remain.
            sliding = 0;
            if (slideStep != slideSteps) {
                slideOffset -= slideSpeed;
                slideSpeed += 20;
                slideStep++;
                sliding = 1;
            } else {
                // 255 means no follow-up script. Otherwise entry requestedSegment of textGroups[0]
                // is parsed into slot 1 before startSceneB(2) runs. Nothing here changes slideBState
                // or slideStep, so this branch runs again on every later call while slideBState
                // stays 1.
                if (requestedSegment != 255) {
                    parseFragment(1, textGroups[0][requestedSegment]);
                    startSceneB(2);
                } else {
                    startSceneB(0);
                    clearSavedSlot(1);
                    upperPanelShown = 0;
                }
            }
        }
    }

    /**
     * Draws each panel as three stacked sprites (index 4 set to 192, 160 and 128), each layer 2
     * pixels wider and taller than the one before, plus a text item. Both panels are skipped while
     * idleTicks is nonzero or playState is 2, 3, or 255 and above (a screen over the script).
     */
    private void drawPanels() {
        // lowerPanelX is divided by 10 with truncation toward zero, so 25 gives 2 and -25 gives
        // -2. Layout 2 anchors the panel at x 48, y 152; the other layout uses 40, 150.
        if (idleTicks == 0 && lowerPanelShown != 0 && playState != 2 && playState != 3 && playState < 255) {
            if (layoutMode == 2) {
                // activeVoice only swaps the image of the bottom layer, using spriteIds[16] instead
                // of spriteIds[3].
                if (activeVoice != 0) {
                    drawSpriteGroup(16, 1, -1, 48 + (lowerPanelX / 10), 152, 6, 72, 20, spriteIds[16], 0);
                    // Index 4 and 5 are written to whatever entry currentSprite names after the
                    // call, so these writes must stay right after the draw they adjust.
                    drawParams[currentSprite][4] = 192;
                    drawParams[currentSprite][5] = 255;
                } else {
                    drawSpriteGroup(16, 1, -1, 48 + (lowerPanelX / 10), 152, 6, 72, 20, spriteIds[3], 0);
                    drawParams[currentSprite][4] = 192;
                    drawParams[currentSprite][5] = 255;
                }
                drawSpriteGroup(16, 6, -1, 48 + (lowerPanelX / 10), 152, 6, 74, 22, spriteIds[4], 0);
                drawParams[currentSprite][4] = 160;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 48 + (lowerPanelX / 10), 152, 6, 76, 24, spriteIds[5], 0);
                drawParams[currentSprite][4] = 128;
                drawParams[currentSprite][5] = 255;
                // The text starts left of the panel by 6 pixels per character beyond the first.
                // With charCounts[2] = 4 and lowerPanelX = 0 it sits at 48 - 18 - 1 = 29.
                addPlainItem(2, 1, ((48 + (lowerPanelX / 10)) - ((charCounts[2] - 1) * 6)) - 1, 157, 7, 1, 256);
            } else {
                if (activeVoice != 0) {
                    drawSpriteGroup(16, 1, -1, 40 + (lowerPanelX / 10), 150, 6, 72, 20, spriteIds[16], 0);
                    drawParams[currentSprite][4] = 192;
                    drawParams[currentSprite][5] = 255;
                } else {
                    drawSpriteGroup(16, 1, -1, 40 + (lowerPanelX / 10), 150, 6, 72, 20, spriteIds[3], 0);
                    drawParams[currentSprite][4] = 192;
                    drawParams[currentSprite][5] = 255;
                }
                drawSpriteGroup(16, 6, -1, 40 + (lowerPanelX / 10), 150, 6, 74, 22, spriteIds[4], 0);
                drawParams[currentSprite][4] = 160;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 40 + (lowerPanelX / 10), 150, 6, 76, 24, spriteIds[5], 0);
                drawParams[currentSprite][4] = 128;
                drawParams[currentSprite][5] = 255;
                addPlainItem(2, 1, ((40 + (lowerPanelX / 10)) - ((charCounts[2] - 1) * 6)) - 1, 157, 7, 1, 256);
            }
        }

        // The upper panel moves left as slideOffset grows. In layout 2 an offset of 200 puts it at
        // 312 - 20 = 292, and its text starts 31 pixels left of that.
        if (idleTicks == 0 && upperPanelShown != 0 && playState != 2 && playState != 3 && playState < 255) {
            if (layoutMode == 2) {
                drawSpriteGroup(16, 1, -1, 312 - (slideOffset / 10), 24, 6, 76, 28, spriteIds[6], 0);
                drawParams[currentSprite][4] = 192;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 312 - (slideOffset / 10), 24, 6, 78, 30, spriteIds[7], 0);
                drawParams[currentSprite][4] = 160;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 312 - (slideOffset / 10), 24, 6, 80, 32, spriteIds[8], 0);
                drawParams[currentSprite][4] = 128;
                drawParams[currentSprite][5] = 255;
                addPlainItem(1, 1, (312 - (slideOffset / 10)) - 31, 22, 7, 2, 256);
            } else {
                drawSpriteGroup(16, 1, -1, 200 - (slideOffset / 10), 20, 6, 76, 28, spriteIds[6], 0);
                drawParams[currentSprite][4] = 192;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 200 - (slideOffset / 10), 20, 6, 78, 30, spriteIds[7], 0);
                drawParams[currentSprite][4] = 160;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 200 - (slideOffset / 10), 20, 6, 80, 32, spriteIds[8], 0);
                drawParams[currentSprite][4] = 128;
                drawParams[currentSprite][5] = 255;
                addPlainItem(1, 1, (200 - (slideOffset / 10)) - 31, 18, 7, 2, 256);
            }
        }

        // This overlay is drawn on every call outside layout 2, whether or not a panel is shown
        // and whatever idleTicks is.
        if (layoutMode != 2) {
            drawSpriteGroup(8, 2, -1, 120, 120, 0, 360, 360, 0, 0);
            drawParams[currentSprite][4] = 64;
            drawParams[currentSprite][5] = 255;
        }
    }

    /**
     * Draws what the script shows over the main screen (drawFrame calls it after the message
     * window; x, y are drawFrame's layout offsets): the sliding name plate and caption panel, the
     * text of slot 0 in the message window (columns and rows of the face: textColumns x
     * messageRows; a #txt line up to charIndex, as far as it has appeared), #info or the backlog
     * (playState 261) in the large window (largeWindowRows rows), and the choice or menu window of
     * displayMode 4 (#list/#grand, #menu, #sel/#dlog).
     */
    private void drawMessageLayer(int x, int y) {
        updateTransition();
        updateSlide();
        drawPanels();
        if (playState == 261) {
            drawEmblem(1, x + 120, 120, 255);
            addPlainItem(35, 0, x + 16 + offsetXBase, 22 + offsetYBase, textColumns, largeWindowRows, 256);
        } else if (displayMode == 2) {
            drawEmblem(1, x + 120, 120, 255);
            findLineStart(0, textColumns, infoScroll);
            addPlainItem(0, 0, x + 16 + offsetXBase, 22 + offsetYBase, textColumns, largeWindowRows, 256);
        } else if (displayMode != 4) {
            addPlainItem(0, 0, x + 16 + offsetXBase, y + 182 + offsetYBase, textColumns, messageRows,
                    displayMode == 1 ? charIndex : 256);
        } else if ((controlFlags & (4 | 32)) != 0) {
            drawSelectList(120, 120, 1.0F);
        } else if ((controlFlags & 8) != 0) {
            drawMainMenu();
        } else {
            drawChoiceMenu(120, 120, 1.0F);
        }
    }


    // Background index 127 fills black, 126 fills white; other indices draw the cached image.
    private void drawBackground() {
        if (layoutMode == 2) {
            // scale 1.0 gives -4, which centres the picture at y 116. scale 1.5 gives -6 (y 114).
            // The cast truncates toward zero.
            int offsetY = (int) (-4.0F * scale);
            if ((bgFlags & 1) != 0) {
                // No case handles bgTransition below 0 or above 7, so such a value draws no
                // background and never advances.
                switch (bgTransition) {
                    case 0:
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(0, 0, cacheSlots[currentBg], 180, offsetY + 120, 1, (int) (backgroundX * scale), (int) (backgroundY * scale), 360, 216);
                            }
                        }
                        // The bit with value 2 is cleared only in the steady states 0 and 2, never
                        // while a fade is running.
                        bgFlags &= -3;
                        if ((bgFlags & 8) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                        }
                        if ((bgFlags & 16) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 1:
                    case 6:
                    case 7:
                        if (bgTransition != 7) {
                            if (nextBg == 127) {
                                drawSpriteGroup(8, 2, -1, 180, offsetY + 120, 2, 360, 216, 0, 0);
                            } else {
                                if (nextBg == 126) {
                                    drawSpriteGroup(8, 2, -1, 180, offsetY + 120, 2, 360, 216, 16777215, 0);
                                } else {
                                    drawSpriteGroup(8, 0, cacheSlots[nextBg], 180, offsetY + 120, 2, (int) (backgroundX * scale), (int) (backgroundY * scale), 360, 216);
                                }
                            }
                            // The incoming background goes on layer 8 with weights fadeLevel and
                            // 255-fadeLevel, and the current one is drawn after it on layer 0.
                            // These writes land on whatever entry currentSprite names after the
                            // call, so they must stay right after the draw they adjust.
                            drawParams[currentSprite][4] = fadeLevel;
                            drawParams[currentSprite][5] = 255 - fadeLevel;
                        } else {
                            if (nextBg < 126) {
                                drawSpriteGroup(8, 8, cacheSlots[nextBg], 180, offsetY + 120, 2, (int) (backgroundX * scale), (int) (backgroundY * scale), 360, 216);
                                // In transition 7 the incoming image's value at index 4 is
                                // fadeLevel*2-248. It stays negative until fadeLevel reaches 124:
                                // 120 gives -8 and 240 gives 232. Plain fills (126 and 127) get no
                                // incoming layer at all in this transition.
                                drawParams[currentSprite][4] = (fadeLevel * 2) - 248;
                                drawParams[currentSprite][5] = 255 - fadeLevel;
                            }
                        }
                        if ((bgFlags & 8) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                        }
                        if ((bgFlags & 16) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                        }
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(0, 0, cacheSlots[currentBg], 180, offsetY + 120, 1, (int) (backgroundX * scale), (int) (backgroundY * scale), 360, 216);
                            }
                        }
                        // The step per frame is 32 for transition 1, 48 for 6 and 20 for 7.
                        // Starting at 0, transition 1 draws 8 frames (0 to 224), 6 draws 6 frames
                        // (0 to 240) and 7 draws 13 frames (0 to 240) before the swap.
                        fadeLevel += 32;
                        if (bgTransition == 7) {
                            fadeLevel -= 12;
                        }
                        if (bgTransition == 6) {
                            fadeLevel += 16;
                        }
                        // This check comes after the draws, so the frame that crosses 255 still
                        // shows the blend at the old level. The next call draws the steady state
                        // of the new background.
                        if (fadeLevel >= 255) {
                            fadeLevel = 0;
                            currentBg = nextBg;
                            bgTransition = 0;
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, 120, 7, 360, 240, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, 120, 7, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(256, 0, cacheSlots[currentBg], 180, 120, 7);
                            }
                        }
                        bgFlags &= -3;
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 2, 360, 216, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 2, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(0, 0, cacheSlots[currentBg], 180, offsetY + 120, 2, (int) (backgroundX * scale), (int) (backgroundY * scale), 360, 216);
                            }
                        }
                        if ((bgFlags & 8) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                        }
                        if ((bgFlags & 16) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                        }
                        if (nextBg == 127) {
                            drawSpriteGroup(8, 2, -1, 180, 120, 7, 360, 240, 0, 0);
                        } else {
                            if (nextBg == 126) {
                                drawSpriteGroup(8, 2, -1, 180, 120, 7, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(264, 0, cacheSlots[nextBg], 180, 120, 7);
                            }
                        }
                        drawParams[currentSprite][4] = fadeLevel;
                        drawParams[currentSprite][5] = 255 - fadeLevel;
                        // A step of 16 gives 16 frames, 0 to 240. Ending in state 2 keeps drawing
                        // the new background through drawBitmapPart in mode 7, the same path used
                        // here for nextBg.
                        fadeLevel += 16;
                        if (fadeLevel >= 255) {
                            fadeLevel = 0;
                            currentBg = nextBg;
                            bgTransition = 2;
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        if (currentBg == 127) {
                            drawSpriteGroup(8, 2, -1, 180, 120, 7, 360, 240, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(8, 2, -1, 180, 120, 7, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(264, 0, cacheSlots[currentBg], 180, 120, 7);
                            }
                        }
                        // The weights are reversed here. The current background on layer 8 starts
                        // at 255 and drops as fadeLevel rises, while the next one is drawn
                        // underneath in mode 1.
                        drawParams[currentSprite][4] = 255 - fadeLevel;
                        drawParams[currentSprite][5] = fadeLevel;
                        if (nextBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 0, 0);
                        } else {
                            if (nextBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(0, 0, cacheSlots[nextBg], 180, offsetY + 120, 1, (int) (backgroundX * scale), (int) (backgroundY * scale), 360, 216);
                            }
                        }
                        if ((bgFlags & 8) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                        }
                        if ((bgFlags & 16) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                        }
                        fadeLevel += 16;
                        if (fadeLevel >= 255) {
                            fadeLevel = 0;
                            currentBg = nextBg;
                            // This ends in state 0, which draws the new background in mode 1, the
                            // path used just above for nextBg.
                            bgTransition = 0;
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 5:
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, 120, 7, 360, 240, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, 120, 7, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(256, 0, cacheSlots[currentBg], 180, 120, 7);
                            }
                        }
                        if (nextBg == 127) {
                            drawSpriteGroup(8, 2, -1, 180, 120, 8, 360, 240, 0, 0);
                        } else {
                            if (nextBg == 126) {
                                drawSpriteGroup(8, 2, -1, 180, 120, 8, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(264, 0, cacheSlots[nextBg], 180, 120, 8);
                            }
                        }
                        drawParams[currentSprite][4] = fadeLevel;
                        drawParams[currentSprite][5] = 255 - fadeLevel;
                        fadeLevel += 16;
                        if (fadeLevel >= 255) {
                            fadeLevel = 0;
                            currentBg = nextBg;
                            // This ends in state 2, which draws currentBg in mode 7 on layer 256,
                            // not the mode 8 used for the incoming image here.
                            bgTransition = 2;
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                }
            } else {
                // Without bit 1 of bgFlags only a flat fill on layer 256 is drawn, and fadeLevel,
                // currentBg and bgTransition stay untouched.
                drawSpriteGroup(256, 2, -1, 180, offsetY + 120, 1, 360, 216, 0, 0);
            }
        } else if ((bgFlags & 1) != 0) {
            // The narrow layout centres at 120,80, passes a 240x144 region and uses a fixed factor
            // of 1.0 instead of scale. The transition states behave as in the wide layout.
            switch (bgTransition) {
                case 0:
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 16777215, 0);
                        } else {
                            drawSpriteGroup(0, 0, cacheSlots[currentBg], 120, 80, 1, (int) (backgroundX * 1.0F), (int) (backgroundY * 1.0F), 240, 144);
                        }
                    }
                    bgFlags &= -3;
                    if ((bgFlags & 8) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                    }
                    if ((bgFlags & 16) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 1:
                case 6:
                case 7:
                    if (bgTransition != 7) {
                        if (nextBg == 127) {
                            drawSpriteGroup(8, 2, -1, 120, 80, 2, 360, 216, 0, 0);
                        } else {
                            if (nextBg == 126) {
                                drawSpriteGroup(8, 2, -1, 120, 80, 2, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(8, 0, cacheSlots[nextBg], 120, 80, 2, (int) (backgroundX * 1.0F), (int) (backgroundY * 1.0F), 240, 144);
                            }
                        }
                        drawParams[currentSprite][4] = fadeLevel;
                        drawParams[currentSprite][5] = 255 - fadeLevel;
                    } else {
                        if (nextBg < 126) {
                            drawSpriteGroup(8, 8, cacheSlots[nextBg], 120, 80, 2, (int) (backgroundX * 1.0F), (int) (backgroundY * 1.0F), 240, 144);
                            // This is the same ramp as in the wide layout: fadeLevel 160 gives 72
                            // at index 4 and 95 at index 5.
                            drawParams[currentSprite][4] = (fadeLevel * 2) - 248;
                            drawParams[currentSprite][5] = 255 - fadeLevel;
                        }
                    }
                    if ((bgFlags & 8) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                    }
                    if ((bgFlags & 16) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                    }
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 16777215, 0);
                        } else {
                            drawSpriteGroup(0, 0, cacheSlots[currentBg], 120, 80, 1, (int) (backgroundX * 1.0F), (int) (backgroundY * 1.0F), 240, 144);
                        }
                    }
                    fadeLevel += 32;
                    if (bgTransition == 7) {
                        fadeLevel -= 12;
                    }
                    if (bgTransition == 6) {
                        fadeLevel += 16;
                    }
                    if (fadeLevel >= 255) {
                        fadeLevel = 0;
                        currentBg = nextBg;
                        bgTransition = 0;
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 2:
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 120, 7, 360, 360, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 120, 7, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(256, 0, cacheSlots[currentBg], 120, 120, 7);
                        }
                    }
                    bgFlags &= -3;
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 80, 2, 360, 216, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 80, 2, 360, 216, 16777215, 0);
                        } else {
                            drawSpriteGroup(0, 0, cacheSlots[currentBg], 120, 80, 2, (int) (backgroundX * 1.0F), (int) (backgroundY * 1.0F), 240, 144);
                        }
                    }
                    if ((bgFlags & 8) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                    }
                    if ((bgFlags & 16) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                    }
                    if (nextBg == 127) {
                        drawSpriteGroup(8, 2, -1, 120, 120, 7, 360, 360, 0, 0);
                    } else {
                        if (nextBg == 126) {
                            drawSpriteGroup(8, 2, -1, 120, 120, 7, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(264, 0, cacheSlots[nextBg], 120, 120, 7);
                        }
                    }
                    drawParams[currentSprite][4] = fadeLevel;
                    drawParams[currentSprite][5] = 255 - fadeLevel;
                    fadeLevel += 16;
                    if (fadeLevel >= 255) {
                        fadeLevel = 0;
                        currentBg = nextBg;
                        bgTransition = 2;
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 4:
                    if (currentBg == 127) {
                        drawSpriteGroup(8, 2, -1, 120, 120, 7, 360, 360, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(8, 2, -1, 120, 120, 7, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(264, 0, cacheSlots[currentBg], 120, 120, 7);
                        }
                    }
                    drawParams[currentSprite][4] = 255 - fadeLevel;
                    drawParams[currentSprite][5] = fadeLevel;
                    if (nextBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 0, 0);
                    } else {
                        if (nextBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 16777215, 0);
                        } else {
                            drawSpriteGroup(0, 0, cacheSlots[nextBg], 120, 80, 1, (int) (backgroundX * 1.0F), (int) (backgroundY * 1.0F), 240, 144);
                        }
                    }
                    if ((bgFlags & 8) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                    }
                    if ((bgFlags & 16) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                    }
                    fadeLevel += 16;
                    if (fadeLevel >= 255) {
                        fadeLevel = 0;
                        currentBg = nextBg;
                        bgTransition = 0;
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 5:
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 120, 7, 360, 360, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 120, 7, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(256, 0, cacheSlots[currentBg], 120, 120, 7);
                        }
                    }
                    if (nextBg == 127) {
                        drawSpriteGroup(8, 2, -1, 120, 120, 8, 360, 360, 0, 0);
                    } else {
                        if (nextBg == 126) {
                            drawSpriteGroup(8, 2, -1, 120, 120, 8, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(264, 0, cacheSlots[nextBg], 120, 120, 8);
                        }
                    }
                    drawParams[currentSprite][4] = fadeLevel;
                    drawParams[currentSprite][5] = 255 - fadeLevel;
                    fadeLevel += 16;
                    if (fadeLevel >= 255) {
                        fadeLevel = 0;
                        currentBg = nextBg;
                        bgTransition = 2;
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
            }
        } else {
            // As in the wide layout, a cleared bit 1 means only a flat fill and no transition
            // progress.
            drawSpriteGroup(256, 2, -1, 120, 80, 1, 360, 216, 0, 0);
        }
    }
    static int sharedState;
    private static int panelMode;
	static int sceneState;
    private static int wavePhase;
    private static int waveAmplitude;
    private static int blinkTimer;
    public static int globalCounter = 0;	//画像読み込み時間
    static int sharedIndex;
    int workX;
    int workY;
    int workZ;
    private int soundLabelTimer;
    private int commandState;
    private int panelOpen;
    private int generation;
    public int selection;
    int workW;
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
        currentCell = 0;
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
            // Only slots with a nonzero pending effect are redrawn, and currentCell is set before
            // each drawEffect call.
            if (cellIds[i] != 0) {
                currentCell = i;
                drawEffect(i);
            }
        }
    }

    private void recycleOldImages(){
        final long timeOut = 20 * 1000;
        int releasedCount =0;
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
                    releasedCount++;
                    logMessage("Kill IMAGE:" + i);
                }
            }
        }
        // A collection is requested only when at least three images were released.
        if (releasedCount >= 3) System.gc();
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

        int storedBoot = getPref.getInt("f_boot", 0);
        logMessage("f_boot:" + storedBoot);
        // saved values are only taken over when written by the same version
        if (storedBoot == getVersionCode(appContext) + 1) {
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

/*
 * 肝とする業務：描画全般
 */
    public static int cursorMode;
//スクリプト（設定解釈）
    static int menuFlags;
    public static String currentText;
    private static int pendingFlags;
    private static int flagDM;
    private static int flagDN;
    private static int flagDQ;
    private static int flagDR;
    private static int charIndex;
    private static int flagDT;
    private static int flagDU;
    private static int flagDY;
    private static int flagDZ;
    
    private static int bgEffectTimer;
    private static int bgEffectStep;
    private static int controlFlags;
    private static int menuStep;
    private static int menuScrollA;
    private static int menuScrollB;
    private static int swayAmount;
    private static int scrollOffset2;
    private static int valueEI;
    private static int menuAnimA;
    private static int animTick2;
    private static int iconBase;
    
    private static int choiceCursor;
    private static int choiceTop;
    private static int choiceLeft;
    private static int choiceTimer;
    
    private static int wrapMode;
    private static int alignMode;
    private static String footerText;
    
    private static int fadeInTime;
    private static int fadeOutTime;
    private static int fadeStep;
    
    private static int angle;
    private static int zoom;
    private static int errorCode;
    private static int textLeft;
    
    private static int textTop;
    private static int textWidth;
    private static int textHeight;
    private static int extraFS;
    private static int charSpacing;
    private static int shadowColor;
    
    private static int currentSegment;
    private static int segmentCount;
    private static int segmentStart;
    private static int segmentEnd;
    public int volume;
    private int livesBV;
    private int selectedIndex;
    private int drawCount;
    private int hoverIndex;
    private int lastIndex;
    private int lastOffset;
    private int gaugeLevel;
    
    
    private int cursorWidth;
    private int cursorHeight;
    private int cursorAlpha;
    private int lineSpacing;
    private int rowIndex;
    private int animFlags;
    private int animProgress;
    private int iconCount;
    private int scrollTarget;

    
    private int offsetY;


    /**
     * Writes the whole game state to SharedPreferences as keys "data<N>", grouped into blocks
     * based at 0, 10000, ..., 60000. Ints are masked with a per-block seed, and strings are stored
     * as they are. The layout is positional, so any loader must mirror this exact order of keys
     * and mask steps.
     */
    private void saveGame() {
        logMessage("Save_Status");//debug
        // All save data lives in one preferences file per codeName. appContext must already be
        // set before a save.
        SharedPreferences.Editor se = appContext.getSharedPreferences("ADV_SYSTEM_" + codeName, Context.MODE_PRIVATE).edit();
        //起動をインクリの設定
        se.putInt("f_boot", getVersionCode(appContext) + 1);

        //セーブ開始はここから
        //各ブロックは乱数の鍵から始まり、以降の値は１ずつ減る鍵とXORして保存する

        int mask;
        int key;

        // Block 0 runs from data0 up to data309, so the log below reports 310.
        key = 0;
        // Multiplying by 2 always makes the seed even, because the low bit is shifted out and int
        // overflow simply wraps. The seed is stored unmasked as the first key of the block; a
        // reader must start from it.
        mask = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), mask);
        // Every masked int consumes exactly one decrement, in write order. Adding, removing or
        // reordering any int shifts the mask for every later int in the same block. A reader must
        // step through the same sequence. The decrement wraps from Integer.MIN_VALUE to
        // Integer.MAX_VALUE, and a reader using int arithmetic wraps the same way.
        mask--;

        se.putInt("data" + (key++), layoutMode ^ mask);
        mask--;
        se.putInt("data" + (key++), exitFlag ^ mask);
        mask--;
        se.putInt("data" + (key++), cursorMode ^ mask);
        mask--;
        se.putInt("data" + (key++), cursorVisible ^ mask);
        mask--;

        for (int i = 0; i < 3; i++, key++) {
            se.putInt("data" + (key), codeCg[i] ^ mask);
            mask--;
        }
        // Strings are stored unmasked and do not use a mask step, so key and mask drift apart
        // here. With seed s: codeCg[0..2] go to data5..data7 under s-5..s-7, imageNames[0] goes to
        // data8, and bankParams[0] goes to data9 under s-8, not s-9.
        for (int i = 0; i < 144; i++) {
            se.putString("data" + (key++), imageNames[i]);
            se.putInt("data" + (key++), bankParams[i] ^ mask);
            mask--;
        }

        se.putInt("data" + (key++), bgmLoops[0] ^ mask);
        mask--;
        se.putInt("data" + (key++), bgmLoops[1] ^ mask);
        mask--;

        // A null string is passed to putString as it stands. These two names use keys but no mask
        // step.
        se.putString("data" + (key++), bgmNames[0]);
        se.putString("data" + (key++), bgmNames[1]);

        se.putInt("data" + (key++), animFlags ^ mask);
        mask--;
        se.putInt("data" + (key++), animProgress ^ mask);
        mask--;
        se.putInt("data" + (key++), livesBV ^ mask);
        mask--;
        se.putInt("data" + (key++), bgmStates[0] ^ mask);
        mask--;
        se.putInt("data" + (key++), bgmStates[1] ^ mask);
        mask--;
        se.putInt("data" + (key++), bgmFlags[0] ^ mask);
        mask--;
        se.putInt("data" + (key++), bgmFlags[1] ^ mask);
        mask--;
        se.putInt("data" + (key++), bgmMode ^ mask);
        mask--;
        se.putInt("data" + (key++), frameCounter ^ mask);
        mask--;

        // This is the last key of block 0 and uses no mask step.
        se.putString("data" + (key++), resourceName);
        logMessage("BLOCK0:" + key);//debug


        // Each block restarts at a fixed base key and has its own fresh seed. A block must stay
        // under 10000 keys or it overwrites the next one. Block 0 ends at data309, and this block
        // ends at data10467.
        key = 10000;
        mask = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), mask);
        mask--;

        for (int i = 0; i < 32; i++) {
            se.putInt("data" + (key++), cellFlags[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), cellX[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), cellY[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), cellWidth[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), cellHeight[i] ^ mask);
            mask--;

            // Item and slot texts sit inside each cell's 14-key record. Per cell there are 12
            // masked ints and 2 strings, so 32 cells take keys 10001 to 10448.
            se.putString("data" + (key++), itemTexts[i]);

            se.putInt("data" + (key++), drawOrder[i] ^ mask);
            mask--;

            se.putInt("data" + (key++), slotXs[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), slotYs[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), slotWidths[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), slotHeights[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), slotStates[i] ^ mask);
            mask--;

            se.putString("data" + (key++), slotTexts[i]);

            se.putInt("data" + (key++), slotColors[i] ^ mask);
            mask--;
        }

        se.putInt("data" + (key++), selectedIndex ^ mask);
        mask--;
        se.putInt("data" + (key++), drawCount ^ mask);
        mask--;
        se.putInt("data" + (key++), hoverIndex ^ mask);
        mask--;
        se.putInt("data" + (key++), lastIndex ^ mask);
        mask--;
        se.putInt("data" + (key++), lastOffset ^ mask);
        mask--;
        se.putInt("data" + (key++), pageStart ^ mask);
        mask--;
        se.putInt("data" + (key++), offsetY ^ mask);
        mask--;
        se.putInt("data" + (key++), gaugeLevel ^ mask);
        mask--;

        se.putInt("data" + (key++), cursorX ^ mask);
        mask--;
        se.putInt("data" + (key++), cursorY ^ mask);
        mask--;
        se.putInt("data" + (key++), cursorWidth ^ mask);
        mask--;
        se.putInt("data" + (key++), cursorHeight ^ mask);
        mask--;
        se.putInt("data" + (key++), cursorAlpha ^ mask);
        mask--;

        se.putInt("data" + (key++), textStart ^ mask);
        mask--;
        se.putInt("data" + (key++), textEnd ^ mask);
        mask--;
        se.putInt("data" + (key++), lineSpacing ^ mask);
        mask--;
        se.putInt("data" + (key++), rowIndex ^ mask);
        mask--;
        se.putInt("data" + (key++), screenId ^ mask);
        mask--;
        se.putInt("data" + (key++), scrollTarget ^ mask);
        mask--;

        logMessage("BLOCK1:" + key);//debug

        // Block 2 also begins at a fixed base, with a new seed unrelated to the earlier blocks.
        key = 20000;
        mask = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), mask);
        mask--;

        se.putInt("data" + (key++), softKeys[0] ^ mask);
        mask--;
        se.putInt("data" + (key++), softKeys[1] ^ mask);
        mask--;

        se.putInt("data" + (key++), menuFlags ^ mask);
        mask--;

        for (int i = 0; i < 16; i++) {
            se.putString("data" + (key++), frameNames[i]);
        }
        se.putInt("data" + (key++), iconCount ^ mask);
        mask--;
        se.putInt("data" + (key++), bgmVolume ^ mask);
        mask--;
        se.putInt("data" + (key++), seVolume ^ mask);
        mask--;
        se.putInt("data" + (key++), voiceVolume ^ mask);
        mask--;
        se.putInt("data" + (key++), pendingFlags ^ mask);
        mask--;
        se.putInt("data" + (key++), messageVoice ^ mask);
        mask--;

        se.putInt("data" + (key++), volume ^ mask);
        mask--;
        se.putInt("data" + (key++), flagDM ^ mask);
        mask--;
        // These two slots hold currentLine and displayMode:
        // saved, a resumed game waits at its message again instead of with no text mode.
        se.putInt("data" + (key++), currentLine ^ mask);
        mask--;
        se.putInt("data" + (key++), displayMode ^ mask);
        mask--;
        se.putInt("data" + (key++), flagDN ^ mask);
        mask--;
        se.putInt("data" + (key++), flagDQ ^ mask);
        mask--;
        se.putInt("data" + (key++), flagDR ^ mask);
        mask--;
        se.putInt("data" + (key++), flagDU ^ mask);
        mask--;
        se.putInt("data" + (key++), charIndex ^ mask);
        mask--;
        se.putInt("data" + (key++), flagDT ^ mask);
        mask--;
        se.putInt("data" + (key++), flagDY ^ mask);
        mask--;
        se.putInt("data" + (key++), flagDZ ^ mask);
        mask--;

        se.putInt("data" + (key++), controlFlags ^ mask);
        mask--;
        se.putInt("data" + (key++), menuStep ^ mask);
        mask--;
        se.putInt("data" + (key++), itemCount ^ mask);
        mask--;
        se.putInt("data" + (key++), menuSelection ^ mask);
        mask--;
        se.putInt("data" + (key++), menuScrollA ^ mask);
        mask--;
        se.putInt("data" + (key++), menuScrollB ^ mask);
        mask--;
        se.putInt("data" + (key++), swayAmount ^ mask);
        mask--;
        se.putInt("data" + (key++), scrollOffset2 ^ mask);
        mask--;
        se.putInt("data" + (key++), valueEI ^ mask);
        mask--;
        se.putInt("data" + (key++), menuAnimA ^ mask);
        mask--;
        se.putInt("data" + (key++), animTick2 ^ mask);
        mask--;
        se.putInt("data" + (key++), iconBase ^ mask);
        mask--;
        // choiceOffsets must hold at least 24 entries, and each takes one key and one mask step.
        for (int i = 0; i < 24; i++, key++) {
            se.putInt("data" + (key), choiceOffsets[i] ^ mask);
            mask--;
        }

        se.putInt("data" + (key++), choiceCount ^ mask);
        mask--;
        se.putInt("data" + (key++), choiceCursor ^ mask);
        mask--;
        se.putInt("data" + (key++), choiceTop ^ mask);
        mask--;
        se.putInt("data" + (key++), choiceLeft ^ mask);
        mask--;
        se.putInt("data" + (key++), choiceWidth ^ mask);
        mask--;
        se.putInt("data" + (key++), choiceHeight ^ mask);
        mask--;
        se.putInt("data" + (key++), choiceResult ^ mask);
        mask--;
        se.putInt("data" + (key++), choiceTimer ^ mask);
        mask--;

        logMessage("BLOCK2:" + key);//debug

        // The fixed part of this block is 1 + 64 + 16*24*2*2 = 1601 keys. Each of the 32 entries
        // then adds 26 keys plus its frame length. All entryFrame lengths together must stay below
        // 10000 - 1601 - 832 = 7567 to keep clear of 40000.
        key = 30000;
        mask = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), mask);
        mask--;
        for (int i = 0; i < 64; i++, key++) {
            se.putInt("data" + (key), slotUsedBits[i] ^ mask);
            mask--;
        }
        // The two arrays are interleaved per innermost element. Positions and params alternate,
        // and the indices run i, then i2, then i3, giving 16 * 24 * 2 * 2 = 1536 keys.
        for (int i = 0; i < 3 + 13; i++) {
            for (int i2 = 0; i2 < 8 * 3; i2++) {
                for (int i3 = 0; i3 < 2; i3++) {
                    se.putInt("data" + (key++), layerSlots[i][i2][i3] ^ mask);
                    mask--;
                    se.putInt("data" + (key++), actorParams[i][i2][i3] ^ mask);
                    mask--;
                }
            }
        }

        // Each entry writes 3 ints, 3 triples from entryX, entryY and entryLift, 8 params, the
        // frame array and 5 link ints, in that order. All the entry arrays are indexed up to 31.
        for (int i = 0; i < 32; i++) {
            se.putInt("data" + (key++), entryFlags[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), entryTypes[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), entryPos[i] ^ mask);
            mask--;

            for (int i2 = 0; i2 < 3; i2++) {
                se.putInt("data" + (key++), entryX[i][i2] ^ mask);
                mask--;
                se.putInt("data" + (key++), entryY[i][i2] ^ mask);
                mask--;
                se.putInt("data" + (key++), entryLift[i][i2] ^ mask);
                mask--;
            }
            for (int i2 = 0; i2 < 8; i2++, key++) {
                se.putInt("data" + (key), entryParams[i][i2] ^ mask);
                mask--;
            }
            // A length prefix comes first, so a reader knows how many keys to consume. When the
            // array is null, this writes mask itself, which is 0 ^ mask, so it reads back as
            // length 0. Null and empty arrays are therefore stored identically. Every later key in
            // this block shifts by the frame length.
            if (entryFrame[i] != null) {
                se.putInt("data" + (key), entryFrame[i].length ^ mask);
                mask--;
                key++;
                for (int i2 = 0; i2 < entryFrame[i].length; i2++, key++) {
                    se.putInt("data" + (key), entryFrame[i][i2] ^ mask);
                    mask--;
                }
            } else {
                // This is the null case of the length prefix, and it decodes as 0. It still uses
                // one key and one mask step so the two branches stay in step.
                se.putInt("data" + (key), mask);
                mask--;
                key++;
            }

            se.putInt("data" + (key), linkFlags[i] ^ mask);
            mask--;
            key++;

            se.putInt("data" + (key), linkGroupX[i] ^ mask);
            mask--;
            key++;

            se.putInt("data" + (key), linkGroupY[i] ^ mask);
            mask--;
            key++;

            se.putInt("data" + (key), linkX[i] ^ mask);
            mask--;
            key++;

            se.putInt("data" + (key), linkY[i] ^ mask);
            mask--;
            key++;
        }
        logMessage("BLOCK3:" + key);//debug

        // Block 4 starts with 8 pairs interleaved per slot: cacheFlags then cacheSlots.
        key = 40000;
        mask = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), mask);
        mask--;

        for (int i = 0; i < 8; i++) {
            se.putInt("data" + (key++), cacheFlags[i] ^ mask);
            mask--;
            se.putInt("data" + (key++), cacheSlots[i] ^ mask);
            mask--;
        }
        se.putInt("data" + (key++), bgFlags ^ mask);
        mask--;
        se.putInt("data" + (key++), bgTransition ^ mask);
        mask--;
        se.putInt("data" + (key++), currentBg ^ mask);
        mask--;
        se.putInt("data" + (key++), nextBg ^ mask);
        mask--;
        se.putInt("data" + (key++), backgroundX ^ mask);
        mask--;
        se.putInt("data" + (key++), backgroundY ^ mask);
        mask--;
        se.putInt("data" + (key++), bgEffectTimer ^ mask);
        mask--;
        se.putInt("data" + (key++), bgEffectStep ^ mask);
        mask--;

        se.putString("data" + (key++), bgmCurrentNames[0]);

        se.putString("data" + (key++), bgmCurrentNames[1]);

        se.putString("data" + (key++), bgmPreviousNames[0]);

        se.putString("data" + (key++), bgmPreviousNames[1]);

        se.putInt("data" + (key++), bgmLocked[0] ^ mask);
        mask--;
        se.putInt("data" + (key++), bgmLocked[1] ^ mask);
        mask--;
        se.putInt("data" + (key++), bankVolumes[0] ^ mask);
        mask--;
        se.putInt("data" + (key++), bankVolumes[1] ^ mask);
        mask--;
        se.putInt("data" + (key++), fadeInTime ^ mask);
        mask--;
        se.putInt("data" + (key++), fadeOutTime ^ mask);
        mask--;
        se.putInt("data" + (key++), fadeStep ^ mask);
        mask--;
        se.putInt("data" + (key++), angle ^ mask);
        mask--;
        se.putInt("data" + (key++), zoom ^ mask);
        mask--;
        se.putInt("data" + (key++), errorCode ^ mask);
        mask--;
        se.putString("data" + (key++), currentText);
        logMessage("BLOCK4a:" + key);//debug
        // This uses the same length-prefix scheme as the frame arrays. A null textLines is written
        // as length 0, and each line takes one key without a mask step.
        if (textLines != null) {
            se.putInt("data" + (key), textLines.length ^ mask);
            mask--;
            key++;
            for (int i = 0; i < textLines.length; i++, key++) {
                se.putString("data" + (key), textLines[i]);
            }
        } else {
            se.putInt("data" + (key), mask);
            mask--;
            key++;
        }
        // Exactly 8 groups are written, each with its own length prefix. The loop indexes
        // textGroups[0..7], so the array needs at least 8 slots. A null group reads back as an empty
        // one.
        for (int i = 0; i < 8; i++) {
            if (textGroups[i] != null) {
                se.putInt("data" + (key), textGroups[i].length ^ mask);
                mask--;
                key++;
                for (int j = 0; j < textGroups[i].length; j++, key++) {
                    se.putString("data" + (key), textGroups[i][j]);
                }
            } else {
                se.putInt("data" + (key), mask);
                mask--;
                key++;
            }
        }
        se.putInt("data" + (key++), textSpeed ^ mask);
        mask--;
        se.putInt("data" + (key++), textColor ^ mask);
        mask--;
        se.putInt("data" + (key++), textSize ^ mask);
        mask--;
        se.putInt("data" + (key++), textLeft ^ mask);
        mask--;
        se.putInt("data" + (key++), textTop ^ mask);
        mask--;
        se.putInt("data" + (key++), textWidth ^ mask);
        mask--;
        se.putInt("data" + (key++), textHeight ^ mask);
        mask--;
        se.putInt("data" + (key++), extraFS ^ mask);
        mask--;
        se.putInt("data" + (key++), charSpacing ^ mask);
        mask--;
        se.putInt("data" + (key++), nameColor ^ mask);
        mask--;
        se.putInt("data" + (key++), shadowColor ^ mask);
        mask--;
        se.putInt("data" + (key++), currentSegment ^ mask);
        mask--;
        se.putInt("data" + (key++), segmentCount ^ mask);
        mask--;
        se.putInt("data" + (key++), segmentStart ^ mask);
        mask--;
        se.putInt("data" + (key++), segmentEnd ^ mask);
        mask--;
        se.putInt("data" + (key++), wrapMode ^ mask);
        mask--;
        se.putInt("data" + (key++), alignMode ^ mask);
        mask--;

        logMessage("BLOCK4:" + key);//debug

        // The number of fragments written follows slotCount. The count itself is not written in this
        // block, so a reader must already know it before walking the keys.
        key = 50000;
        mask = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), mask);
        mask--;

        // Each fragment record has a variable length: 1 text key, a length-prefixed charDelays row,
        // 7 fixed ints and a length-prefixed savedColors row. All the parallel arrays must have at
        // least slotCount entries.
        for (int i = 0; i < slotCount; i++) {
            se.putString("data" + (key++), fragmentText[i]);
            if (charDelays[i] != null) {
                se.putInt("data" + (key), charDelays[i].length ^ mask);
                mask--;
                key++;
                for (int j = 0; j < charDelays[i].length; j++, key++) {
                    se.putInt("data" + (key), charDelays[i][j] ^ mask);
                    mask--;
                }
            } else {
                se.putInt("data" + (key), mask);
                mask--;
                key++;
            }
            se.putInt("data" + (key), fragmentActive[i] ^ mask);
            mask--;
            key++;
            se.putInt("data" + (key), colorTable[i] ^ mask);
            mask--;
            key++;
            se.putInt("data" + (key), defaultColors[i] ^ mask);
            mask--;
            key++;
            se.putInt("data" + (key), charCounts[i] ^ mask);
            mask--;
            key++;
            se.putInt("data" + (key), fragmentPos[i] ^ mask);
            mask--;
            key++;
            se.putInt("data" + (key), fragmentCounter[i] ^ mask);
            mask--;
            key++;
            se.putInt("data" + (key), flags[i] ^ mask);
            mask--;
            key++;
            if (savedColors[i] != null) {
                se.putInt("data" + (key), savedColors[i].length ^ mask);
                mask--;
                key++;
                for (int j = 0; j < savedColors[i].length; j++, key++) {
                    se.putInt("data" + (key), savedColors[i][j] ^ mask);
                    mask--;
                }
            } else {
                se.putInt("data" + (key), mask);
                mask--;
                key++;
            }
        }

        se.putInt("data" + (key), logEnabled ^ mask);
        mask--;
        key++;
        // The number of log lines follows logLineCapacity, and each line takes one key with no mask step.
        for (int i = 0; i < logLineCapacity; i++, key++) {
            se.putString("data" + (key), logLines[i]);
        }
        se.putString("data" + (key++), footerText);
        se.putInt("data" + (key++), logCount ^ mask);
        mask--;
        logMessage("BLOCK5:" + key);//debug

        key = 60000;
        mask = AppUtil.randomInt(Integer.MIN_VALUE) * 2;
        se.putInt("data" + (key++), mask);
        mask--;
        // This block holds the ScriptInterpreter state. settings must be non-null here. Its four
        // arrays each use the length-prefix scheme, and null reads back as empty.
        se.putInt("data" + (key++), settings.pos ^ mask);
        mask--;
        se.putInt("data" + (key++), settings.sp ^ mask);
        mask--;
        se.putInt("data" + (key++), settings.flags ^ mask);
        mask--;
        if (settings.labelAddrs != null) {
            se.putInt("data" + (key++), settings.labelAddrs.length ^ mask);
            mask--;
            for (int i = 0; i < settings.labelAddrs.length; i++, key++) {
                se.putInt("data" + (key), settings.labelAddrs[i] ^ mask);
                mask--;
            }
        } else {
            se.putInt("data" + (key++), mask);
            mask--;
        }
        if (settings.vars != null) {
            se.putInt("data" + (key++), settings.vars.length ^ mask);
            mask--;
            for (int i = 0; i < settings.vars.length; i++, key++) {
                se.putInt("data" + (key), settings.vars[i] ^ mask);
                mask--;
            }
        } else {
            se.putInt("data" + (key++), mask);
            mask--;
        }
        if (settings.callStack != null) {
            se.putInt("data" + (key++), settings.callStack.length ^ mask);
            mask--;
            for (int i = 0; i < settings.callStack.length; i++, key++) {
                se.putInt("data" + (key), settings.callStack[i] ^ mask);
                mask--;
            }
        } else {
            se.putInt("data" + (key++), mask);
            mask--;
        }
        // The string values take one key each after the masked length, and they do not advance the
        // mask.
        if (settings.recentLogs != null) {
            se.putInt("data" + (key++), settings.recentLogs.length ^ mask);
            mask--;
            for (int i = 0; i < settings.recentLogs.length; i++, key++) {
                se.putString("data" + (key), settings.recentLogs[i]);
            }
        } else {
            se.putInt("data" + (key++), mask);
            mask--;
        }
        se.putInt("data" + (key++), settings.labelCount ^ mask);
        mask--;
        se.putInt("data" + (key++), settings.sysVarCount ^ mask);
        mask--;
        se.putInt("data" + (key++), settings.varCount ^ mask);
        mask--;
        se.putInt("data" + (key++), settings.globalVarCount ^ mask);
        mask--;
        se.putInt("data" + (key++), settings.stackSize ^ mask);
        mask--;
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

/*
 * Most of the state restored here is held in static fields, so a restore changes values shared by
 * every instance of this view.
 */

    /**
     * Restores engine and interpreter state from the private preferences file named after
     * codeName. Reads follow a fixed order that must match the order the values were written in.
     * Each masked int uses the next mask value, so inserting, removing or reordering one read
     * shifts every later key in the same block. Returns the stored f_boot value, or 0 if there is
     * none.
     */
    private int restoreState() {
        //保存変数をロード
        logMessage("Load_Status");
        // Each codeName has its own preferences file, so saves under different codeName values
        // never share keys.
        SharedPreferences prefs = appContext.getSharedPreferences("ADV_SYSTEM_" + codeName, Context.MODE_PRIVATE);
        int bootValue = prefs.getInt("f_boot", 0);
        logMessage("f_boot:" + bootValue);
        // The restore runs only when f_boot is exactly the current version code plus one. A
        // missing f_boot reads as 0, and any other stored value leaves every field untouched.
        if (bootValue == getVersionCode(appContext) + 1) {
            // Each block starts with a stored key; every int after it is XOR-masked with
            // that key minus one, and the mask drops by one for each int read.
            int key = prefs.getInt("data" + 0, 0) - 1;
            // Each default is the field's current value pre-masked, so a missing entry decodes
            // back to what the field already holds. Example: data0 = 100 gives mask 99 here, 98
            // for data2 and 97 for data3. A stored 102 here decodes to 102 ^ 99 = 5.
            layoutMode = prefs.getInt("data" + 1, layoutMode ^ key) ^ key;
            key--;
            exitFlag = prefs.getInt("data" + 2, exitFlag ^ key) ^ key;
            key--;
            cursorMode = prefs.getInt("data" + 3, cursorMode ^ key) ^ key;
            key--;
            cursorVisible = prefs.getInt("data" + 4, cursorVisible ^ key) ^ key;
            key--;
            int index = 5;
            for (int i = 0; i < 3; i++) {
                codeCg[i] = prefs.getInt("data" + index, codeCg[i] ^ key) ^ key;
                key--;
                index++;
            }
            for (int i = 0; i < 144; i++) {
                // Strings are stored unmasked and take no mask step. In this loop index advances
                // by two per pair while key drops by one.
                imageNames[i] = prefs.getString("data" + index, imageNames[i]);
                index++;
                bankParams[i] = prefs.getInt("data" + index, bankParams[i] ^ key) ^ key;
                key--;
                index++;
            }
            bgmLoops[0] = prefs.getInt("data" + index, bgmLoops[0] ^ key) ^ key;
            key--;
            index++;
            bgmLoops[1] = prefs.getInt("data" + index, bgmLoops[1] ^ key) ^ key;
            key--;
            index++;
            bgmNames[0] = prefs.getString("data" + index, bgmNames[0]);
            index++;
            bgmNames[1] = prefs.getString("data" + index, bgmNames[1]);
            index++;
            animFlags = prefs.getInt("data" + index, animFlags ^ key) ^ key;
            key--;
            index++;
            animProgress = prefs.getInt("data" + index, animProgress ^ key) ^ key;
            key--;
            index++;
            livesBV = prefs.getInt("data" + index, livesBV ^ key) ^ key;
            key--;
            index++;
            bgmStates[0] = prefs.getInt("data" + index, bgmStates[0] ^ key) ^ key;
            key--;
            index++;
            bgmStates[1] = prefs.getInt("data" + index, bgmStates[1] ^ key) ^ key;
            key--;
            index++;
            bgmFlags[0] = prefs.getInt("data" + index, bgmFlags[0] ^ key) ^ key;
            key--;
            index++;
            bgmFlags[1] = prefs.getInt("data" + index, bgmFlags[1] ^ key) ^ key;
            key--;
            index++;
            bgmMode = prefs.getInt("data" + index, bgmMode ^ key) ^ key;
            key--;
            index++;
            frameCounter = prefs.getInt("data" + index, frameCounter ^ key) ^ key;
            key--;
            index++;
            resourceName = prefs.getString("data" + index, resourceName);
            index++;
            logMessage("BLOCK0:" + index);

            // Every block restarts from its own stored key and a fixed base index (10000, 20000 up
            // to 60000), so a field added inside one block does not move the keys of later blocks.
            // Each block must end below the next base: block 0 ends at index 310 and this one at
            // 10468, each cell taking 14 entries.
            key = prefs.getInt("data" + 10000, 0) - 1;
            index = 10001;
            for (int i = 0; i < 32; i++) {
                cellFlags[i] = prefs.getInt("data" + index, cellFlags[i] ^ key) ^ key;
                key--;
                index++;
                cellX[i] = prefs.getInt("data" + index, cellX[i] ^ key) ^ key;
                key--;
                index++;
                cellY[i] = prefs.getInt("data" + index, cellY[i] ^ key) ^ key;
                key--;
                index++;
                cellWidth[i] = prefs.getInt("data" + index, cellWidth[i] ^ key) ^ key;
                key--;
                index++;
                cellHeight[i] = prefs.getInt("data" + index, cellHeight[i] ^ key) ^ key;
                key--;
                index++;
                itemTexts[i] = prefs.getString("data" + index, itemTexts[i]);
                index++;
                drawOrder[i] = prefs.getInt("data" + index, drawOrder[i] ^ key) ^ key;
                key--;
                index++;
                slotXs[i] = prefs.getInt("data" + index, slotXs[i] ^ key) ^ key;
                key--;
                index++;
                slotYs[i] = prefs.getInt("data" + index, slotYs[i] ^ key) ^ key;
                key--;
                index++;
                slotWidths[i] = prefs.getInt("data" + index, slotWidths[i] ^ key) ^ key;
                key--;
                index++;
                slotHeights[i] = prefs.getInt("data" + index, slotHeights[i] ^ key) ^ key;
                key--;
                index++;
                slotStates[i] = prefs.getInt("data" + index, slotStates[i] ^ key) ^ key;
                key--;
                index++;
                slotTexts[i] = prefs.getString("data" + index, slotTexts[i]);
                index++;
                slotColors[i] = prefs.getInt("data" + index, slotColors[i] ^ key) ^ key;
                key--;
                index++;
            }
            selectedIndex = prefs.getInt("data" + index, selectedIndex ^ key) ^ key;
            key--;
            index++;
            drawCount = prefs.getInt("data" + index, drawCount ^ key) ^ key;
            key--;
            index++;
            hoverIndex = prefs.getInt("data" + index, hoverIndex ^ key) ^ key;
            key--;
            index++;
            lastIndex = prefs.getInt("data" + index, lastIndex ^ key) ^ key;
            key--;
            index++;
            lastOffset = prefs.getInt("data" + index, lastOffset ^ key) ^ key;
            key--;
            index++;
            pageStart = prefs.getInt("data" + index, pageStart ^ key) ^ key;
            key--;
            index++;
            offsetY = prefs.getInt("data" + index, offsetY ^ key) ^ key;
            key--;
            index++;
            gaugeLevel = prefs.getInt("data" + index, gaugeLevel ^ key) ^ key;
            key--;
            index++;
            cursorX = prefs.getInt("data" + index, cursorX ^ key) ^ key;
            key--;
            index++;
            cursorY = prefs.getInt("data" + index, cursorY ^ key) ^ key;
            key--;
            index++;
            cursorWidth = prefs.getInt("data" + index, cursorWidth ^ key) ^ key;
            key--;
            index++;
            cursorHeight = prefs.getInt("data" + index, cursorHeight ^ key) ^ key;
            key--;
            index++;
            cursorAlpha = prefs.getInt("data" + index, cursorAlpha ^ key) ^ key;
            key--;
            index++;
            textStart = prefs.getInt("data" + index, textStart ^ key) ^ key;
            key--;
            index++;
            textEnd = prefs.getInt("data" + index, textEnd ^ key) ^ key;
            key--;
            index++;
            lineSpacing = prefs.getInt("data" + index, lineSpacing ^ key) ^ key;
            key--;
            index++;
            rowIndex = prefs.getInt("data" + index, rowIndex ^ key) ^ key;
            key--;
            index++;
            screenId = prefs.getInt("data" + index, screenId ^ key) ^ key;
            key--;
            index++;
            scrollTarget = prefs.getInt("data" + index, scrollTarget ^ key) ^ key;
            key--;
            index++;
            logMessage("BLOCK1:" + index);

            key = prefs.getInt("data" + 20000, 0) - 1;
            // The first three values of block 2 use fixed indices. The running index only starts
            // at 20004, and block 2 ends at 20082.
            softKeys[0] = prefs.getInt("data" + 20001, softKeys[0] ^ key) ^ key;
            key--;
            softKeys[1] = prefs.getInt("data" + 20002, softKeys[1] ^ key) ^ key;
            key--;
            menuFlags = prefs.getInt("data" + 20003, menuFlags ^ key) ^ key;
            key--;
            index = 20004;
            for (int i = 0; i < 16; i++) {
                frameNames[i] = prefs.getString("data" + index, frameNames[i]);
                index++;
            }
            iconCount = prefs.getInt("data" + index, iconCount ^ key) ^ key;
            key--;
            index++;
            bgmVolume = prefs.getInt("data" + index, bgmVolume ^ key) ^ key;
            key--;
            index++;
            seVolume = prefs.getInt("data" + index, seVolume ^ key) ^ key;
            key--;
            index++;
            voiceVolume = prefs.getInt("data" + index, voiceVolume ^ key) ^ key;
            key--;
            index++;
            pendingFlags = prefs.getInt("data" + index, pendingFlags ^ key) ^ key;
            key--;
            index++;
            messageVoice = prefs.getInt("data" + index, messageVoice ^ key) ^ key;
            key--;
            index++;
            volume = prefs.getInt("data" + index, volume ^ key) ^ key;
            key--;
            index++;
            flagDM = prefs.getInt("data" + index, flagDM ^ key) ^ key;
            key--;
            index++;
            currentLine = prefs.getInt("data" + index, currentLine ^ key) ^ key;
            key--;
            index++;
            displayMode = prefs.getInt("data" + index, displayMode ^ key) ^ key;
            key--;
            index++;
            flagDN = prefs.getInt("data" + index, flagDN ^ key) ^ key;
            key--;
            index++;
            flagDQ = prefs.getInt("data" + index, flagDQ ^ key) ^ key;
            key--;
            index++;
            flagDR = prefs.getInt("data" + index, flagDR ^ key) ^ key;
            key--;
            index++;
            flagDU = prefs.getInt("data" + index, flagDU ^ key) ^ key;
            key--;
            index++;
            charIndex = prefs.getInt("data" + index, charIndex ^ key) ^ key;
            key--;
            index++;
            flagDT = prefs.getInt("data" + index, flagDT ^ key) ^ key;
            key--;
            index++;
            flagDY = prefs.getInt("data" + index, flagDY ^ key) ^ key;
            key--;
            index++;
            flagDZ = prefs.getInt("data" + index, flagDZ ^ key) ^ key;
            key--;
            index++;
            controlFlags = prefs.getInt("data" + index, controlFlags ^ key) ^ key;
            key--;
            index++;
            menuStep = prefs.getInt("data" + index, menuStep ^ key) ^ key;
            key--;
            index++;
            itemCount = prefs.getInt("data" + index, itemCount ^ key) ^ key;
            key--;
            index++;
            menuSelection = prefs.getInt("data" + index, menuSelection ^ key) ^ key;
            key--;
            index++;
            menuScrollA = prefs.getInt("data" + index, menuScrollA ^ key) ^ key;
            key--;
            index++;
            menuScrollB = prefs.getInt("data" + index, menuScrollB ^ key) ^ key;
            key--;
            index++;
            swayAmount = prefs.getInt("data" + index, swayAmount ^ key) ^ key;
            key--;
            index++;
            scrollOffset2 = prefs.getInt("data" + index, scrollOffset2 ^ key) ^ key;
            key--;
            index++;
            valueEI = prefs.getInt("data" + index, valueEI ^ key) ^ key;
            key--;
            index++;
            menuAnimA = prefs.getInt("data" + index, menuAnimA ^ key) ^ key;
            key--;
            index++;
            animTick2 = prefs.getInt("data" + index, animTick2 ^ key) ^ key;
            key--;
            index++;
            iconBase = prefs.getInt("data" + index, iconBase ^ key) ^ key;
            key--;
            index++;
            for (int i = 0; i < 24; i++) {
                choiceOffsets[i] = prefs.getInt("data" + index, choiceOffsets[i] ^ key) ^ key;
                key--;
                index++;
            }
            choiceCount = prefs.getInt("data" + index, choiceCount ^ key) ^ key;
            key--;
            index++;
            choiceCursor = prefs.getInt("data" + index, choiceCursor ^ key) ^ key;
            key--;
            index++;
            choiceTop = prefs.getInt("data" + index, choiceTop ^ key) ^ key;
            key--;
            index++;
            choiceLeft = prefs.getInt("data" + index, choiceLeft ^ key) ^ key;
            key--;
            index++;
            choiceWidth = prefs.getInt("data" + index, choiceWidth ^ key) ^ key;
            key--;
            index++;
            choiceHeight = prefs.getInt("data" + index, choiceHeight ^ key) ^ key;
            key--;
            index++;
            choiceResult = prefs.getInt("data" + index, choiceResult ^ key) ^ key;
            key--;
            index++;
            choiceTimer = prefs.getInt("data" + index, choiceTimer ^ key) ^ key;
            key--;
            index++;
            logMessage("BLOCK2:" + index);

            key = prefs.getInt("data" + 30000, 0) - 1;
            index = 30001;
            for (int i = 0; i < 64; i++) {
                // The decoded int is narrowed to byte before it is stored, so values outside
                // -128..127 wrap; for example, 200 comes back as -56.
                slotUsedBits[i] = (byte) (prefs.getInt("data" + index, slotUsedBits[i] ^ key) ^ key);
                key--;
                index++;
            }
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 24; j++) {
                    for (int k = 0; k < 2; k++) {
                        // Positions and params alternate for each k, so the stored sequence
                        // interleaves the two arrays rather than storing one array after the
                        // other.
                        layerSlots[i][j][k] = prefs.getInt("data" + index, layerSlots[i][j][k] ^ key)
                                ^ key;
                        key--;
                        index++;
                        actorParams[i][j][k] = prefs.getInt("data" + index, actorParams[i][j][k] ^ key)
                                ^ key;
                        key--;
                        index++;
                    }
                }
            }
            // Block 3 has a fixed part that ends at 32433: 64 bit entries, 1536 actor values and
            // 26 entries per item. The frame ints of all 32 items together must therefore stay
            // under 7567, or they run into the keys of block 4.
            for (int i = 0; i < 32; i++) {
                entryFlags[i] = prefs.getInt("data" + index, entryFlags[i] ^ key) ^ key;
                key--;
                index++;
                entryTypes[i] = prefs.getInt("data" + index, entryTypes[i] ^ key) ^ key;
                key--;
                index++;
                entryPos[i] = prefs.getInt("data" + index, entryPos[i] ^ key) ^ key;
                key--;
                index++;
                for (int j = 0; j < 3; j++) {
                    entryX[i][j] = prefs.getInt("data" + index, entryX[i][j] ^ key) ^ key;
                    key--;
                    index++;
                    entryY[i][j] = prefs.getInt("data" + index, entryY[i][j] ^ key) ^ key;
                    key--;
                    index++;
                    entryLift[i][j] = prefs.getInt("data" + index, entryLift[i][j] ^ key) ^ key;
                    key--;
                    index++;
                }
                for (int j = 0; j < 8; j++) {
                    entryParams[i][j] = prefs.getInt("data" + index, entryParams[i][j] ^ key) ^ key;
                    key--;
                    index++;
                }
                // A missing count falls back to key itself, so it decodes to 0 (key ^ key). A zero
                // count still consumes one mask step. Elements also default to key, so an absent
                // element decodes to 0 rather than to its old value.
                int frameCount = prefs.getInt("data" + index, key) ^ key;
                key--;
                index++;
                // Only a nonzero count replaces the row. With 0 the previous entryFrame[i] stays
                // in place instead of being emptied.
                if (frameCount != 0) {
                    entryFrame[i] = new int[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        entryFrame[i][j] = prefs.getInt("data" + index, key) ^ key;
                        key--;
                        index++;
                    }
                }
                linkFlags[i] = prefs.getInt("data" + index, linkFlags[i] ^ key) ^ key;
                key--;
                index++;
                linkGroupX[i] = prefs.getInt("data" + index, linkGroupX[i] ^ key) ^ key;
                key--;
                index++;
                linkGroupY[i] = prefs.getInt("data" + index, linkGroupY[i] ^ key) ^ key;
                key--;
                index++;
                linkX[i] = prefs.getInt("data" + index, linkX[i] ^ key) ^ key;
                key--;
                index++;
                linkY[i] = prefs.getInt("data" + index, linkY[i] ^ key) ^ key;
                key--;
                index++;
            }
            logMessage("BLOCK3:" + index);

            key = prefs.getInt("data" + 40000, 0) - 1;
            index = 40001;
            for (int i = 0; i < 8; i++) {
                cacheFlags[i] = prefs.getInt("data" + index, cacheFlags[i] ^ key) ^ key;
                key--;
                index++;
                cacheSlots[i] = prefs.getInt("data" + index, cacheSlots[i] ^ key) ^ key;
                key--;
                index++;
            }
            bgFlags = prefs.getInt("data" + index, bgFlags ^ key) ^ key;
            key--;
            index++;
            bgTransition = prefs.getInt("data" + index, bgTransition ^ key) ^ key;
            key--;
            index++;
            currentBg = prefs.getInt("data" + index, currentBg ^ key) ^ key;
            key--;
            index++;
            nextBg = prefs.getInt("data" + index, nextBg ^ key) ^ key;
            key--;
            index++;
            backgroundX = prefs.getInt("data" + index, backgroundX ^ key) ^ key;
            key--;
            index++;
            backgroundY = prefs.getInt("data" + index, backgroundY ^ key) ^ key;
            key--;
            index++;
            bgEffectTimer = prefs.getInt("data" + index, bgEffectTimer ^ key) ^ key;
            key--;
            index++;
            bgEffectStep = prefs.getInt("data" + index, bgEffectStep ^ key) ^ key;
            key--;
            index++;
            bgmCurrentNames[0] = prefs.getString("data" + index, bgmCurrentNames[0]);
            index++;
            bgmCurrentNames[1] = prefs.getString("data" + index, bgmCurrentNames[1]);
            index++;
            bgmPreviousNames[0] = prefs.getString("data" + index, bgmPreviousNames[0]);
            index++;
            bgmPreviousNames[1] = prefs.getString("data" + index, bgmPreviousNames[1]);
            index++;
            bgmLocked[0] = prefs.getInt("data" + index, bgmLocked[0] ^ key) ^ key;
            key--;
            index++;
            bgmLocked[1] = prefs.getInt("data" + index, bgmLocked[1] ^ key) ^ key;
            key--;
            index++;
            bankVolumes[0] = prefs.getInt("data" + index, bankVolumes[0] ^ key) ^ key;
            key--;
            index++;
            bankVolumes[1] = prefs.getInt("data" + index, bankVolumes[1] ^ key) ^ key;
            key--;
            index++;
            fadeInTime = prefs.getInt("data" + index, fadeInTime ^ key) ^ key;
            key--;
            index++;
            fadeOutTime = prefs.getInt("data" + index, fadeOutTime ^ key) ^ key;
            key--;
            index++;
            fadeStep = prefs.getInt("data" + index, fadeStep ^ key) ^ key;
            key--;
            index++;
            angle = prefs.getInt("data" + index, angle ^ key) ^ key;
            key--;
            index++;
            zoom = prefs.getInt("data" + index, zoom ^ key) ^ key;
            key--;
            index++;
            errorCode = prefs.getInt("data" + index, errorCode ^ key) ^ key;
            key--;
            index++;
            currentText = prefs.getString("data" + index, currentText);
            index++;
            logMessage("BLOCK4a:" + index);
            // A missing line count decodes to 0 and keeps the current textLines. Lines themselves
            // are unmasked and take no mask step, and an absent line becomes the empty string.
            int lineCount = prefs.getInt("data" + index, key) ^ key;
            key--;
            index++;
            if (lineCount != 0) {
                textLines = new String[lineCount];
                for (int i = 0; i < lineCount; i++) {
                    textLines[i] = prefs.getString("data" + index, "");
                    index++;
                }
            }
            for (int i = 0; i < 8; i++) {
                // Each of the 8 groups carries its own masked length. A zero length leaves that
                // group's previous array unchanged.
                int groupSize = prefs.getInt("data" + index, key) ^ key;
                key--;
                index++;
                if (groupSize != 0) {
                    textGroups[i] = new String[groupSize];
                    for (int j = 0; j < groupSize; j++) {
                        textGroups[i][j] = prefs.getString("data" + index, "");
                        index++;
                    }
                }
            }
            textSpeed = prefs.getInt("data" + index, textSpeed ^ key) ^ key;
            key--;
            index++;
            textColor = prefs.getInt("data" + index, textColor ^ key) ^ key;
            key--;
            index++;
            textSize = prefs.getInt("data" + index, textSize ^ key) ^ key;
            key--;
            index++;
            textLeft = prefs.getInt("data" + index, textLeft ^ key) ^ key;
            key--;
            index++;
            textTop = prefs.getInt("data" + index, textTop ^ key) ^ key;
            key--;
            index++;
            textWidth = prefs.getInt("data" + index, textWidth ^ key) ^ key;
            key--;
            index++;
            textHeight = prefs.getInt("data" + index, textHeight ^ key) ^ key;
            key--;
            index++;
            extraFS = prefs.getInt("data" + index, extraFS ^ key) ^ key;
            key--;
            index++;
            charSpacing = prefs.getInt("data" + index, charSpacing ^ key) ^ key;
            key--;
            index++;
            nameColor = prefs.getInt("data" + index, nameColor ^ key) ^ key;
            key--;
            index++;
            shadowColor = prefs.getInt("data" + index, shadowColor ^ key) ^ key;
            key--;
            index++;
            currentSegment = prefs.getInt("data" + index, currentSegment ^ key) ^ key;
            key--;
            index++;
            segmentCount = prefs.getInt("data" + index, segmentCount ^ key) ^ key;
            key--;
            index++;
            segmentStart = prefs.getInt("data" + index, segmentStart ^ key) ^ key;
            key--;
            index++;
            segmentEnd = prefs.getInt("data" + index, segmentEnd ^ key) ^ key;
            key--;
            index++;
            wrapMode = prefs.getInt("data" + index, wrapMode ^ key) ^ key;
            key--;
            index++;
            alignMode = prefs.getInt("data" + index, alignMode ^ key) ^ key;
            key--;
            index++;
            logMessage("BLOCK4:" + index);

            key = prefs.getInt("data" + 50000, 0) - 1;
            index = 50001;
            // The loop bound is the current slotCount, which this method does not restore. It
            // must equal the count used when the data was written; otherwise every later key in
            // this block is off by some entries and decodes with the wrong mask.
            for (int i = 0; i < slotCount; i++) {
                fragmentText[i] = prefs.getString("data" + index, "");
                index++;
                int dataCount = prefs.getInt("data" + index, key) ^ key;
                key--;
                index++;
                if (dataCount != 0) {
                    // The fragment row is reallocated only for a nonzero count, so a zero keeps
                    // whatever array was there before.
                    charDelays[i] = new int[dataCount];
                    for (int j = 0; j < dataCount; j++) {
                        charDelays[i][j] = prefs.getInt("data" + index, key) ^ key;
                        key--;
                        index++;
                    }
                }
                fragmentActive[i] = prefs.getInt("data" + index, fragmentActive[i] ^ key) ^ key;
                key--;
                index++;
                colorTable[i] = prefs.getInt("data" + index, colorTable[i] ^ key) ^ key;
                key--;
                index++;
                defaultColors[i] = prefs.getInt("data" + index, defaultColors[i] ^ key) ^ key;
                key--;
                index++;
                charCounts[i] = prefs.getInt("data" + index, charCounts[i] ^ key) ^ key;
                key--;
                index++;
                fragmentPos[i] = prefs.getInt("data" + index, fragmentPos[i] ^ key) ^ key;
                key--;
                index++;
                fragmentCounter[i] = prefs.getInt("data" + index, fragmentCounter[i] ^ key) ^ key;
                key--;
                index++;
                flags[i] = prefs.getInt("data" + index, flags[i] ^ key) ^ key;
                key--;
                index++;
                int linkCount = prefs.getInt("data" + index, key) ^ key;
                key--;
                index++;
                if (linkCount != 0) {
                    for (int j = 0; j < linkCount; j++) {
                        // savedColors[i] is written in place and never reallocated. The stored
                        // linkCount must not exceed the current row length, or this throws
                        // ArrayIndexOutOfBoundsException and the rest of the restore is skipped.
                        savedColors[i][j] = prefs.getInt("data" + index, key) ^ key;
                        key--;
                        index++;
                    }
                }
            }
            logEnabled = prefs.getInt("data" + index, logEnabled ^ key) ^ key;
            key--;
            index++;
            // logLineCapacity is likewise taken from the current value, not from storage, so it has
            // to match what was saved.
            for (int i = 0; i < logLineCapacity; i++) {
                logLines[i] = prefs.getString("data" + index, logLines[i]);
                index++;
            }
            footerText = prefs.getString("data" + index, footerText);
            index++;
            // There is no decrement after logCount because it is the last masked value of block 5;
            // key is reloaded from data60000 next.
            logCount = prefs.getInt("data" + index, logCount ^ key) ^ key;
            index++;
            logMessage("BLOCK5:" + index);

            // The interpreter block uses fixed indices 60001 to 60004 for pos, sp, flags and the
            // first count before the running index takes over.
            key = prefs.getInt("data" + 60000, 0) - 1;
            settings.pos = prefs.getInt("data" + 60001, settings.pos ^ key) ^ key;
            key--;
            settings.sp = prefs.getInt("data" + 60002, settings.sp ^ key) ^ key;
            key--;
            settings.flags = prefs.getInt("data" + 60003, settings.flags ^ key) ^ key;
            key--;
            int count = prefs.getInt("data" + 60004, key) ^ key;
            key--;
            index = 60005;
            // Each of the four interpreter arrays is prefixed by its own masked length. A zero
            // length leaves the existing array instead of clearing it.
            if (count != 0) {
                settings.labelAddrs = new int[count];
                for (int i = 0; i < count; i++) {
                    settings.labelAddrs[i] = prefs.getInt("data" + index, key) ^ key;
                    key--;
                    index++;
                }
            }
            count = prefs.getInt("data" + index, key) ^ key;
            key--;
            index++;
            if (count != 0) {
                settings.vars = new int[count];
                for (int i = 0; i < count; i++) {
                    settings.vars[i] = prefs.getInt("data" + index, key) ^ key;
                    key--;
                    index++;
                }
            }
            count = prefs.getInt("data" + index, key) ^ key;
            key--;
            index++;
            if (count != 0) {
                settings.callStack = new int[count];
                for (int i = 0; i < count; i++) {
                    settings.callStack[i] = prefs.getInt("data" + index, key) ^ key;
                    key--;
                    index++;
                }
            }
            count = prefs.getInt("data" + index, key) ^ key;
            key--;
            index++;
            if (count != 0) {
                settings.recentLogs = new String[count];
                for (int i = 0; i < count; i++) {
                    // recentLogs has just been allocated, so the default for a missing entry is
                    // null, not an earlier log line. These strings take no mask step.
                    settings.recentLogs[i] = prefs.getString("data" + index, settings.recentLogs[i]);
                    index++;
                }
            }
            settings.labelCount = prefs.getInt("data" + index, settings.labelCount ^ key) ^ key;
            key--;
            index++;
            settings.sysVarCount = prefs.getInt("data" + index, settings.sysVarCount ^ key) ^ key;
            key--;
            index++;
            settings.varCount = prefs.getInt("data" + index, settings.varCount ^ key) ^ key;
            key--;
            index++;
            settings.globalVarCount = prefs.getInt("data" + index, settings.globalVarCount ^ key) ^ key;
            key--;
            index++;
            // stackSize is the last masked value read, so the mask is not advanced after it.
            settings.stackSize = prefs.getInt("data" + index, settings.stackSize ^ key) ^ key;
            index++;
            bankFile = prefs.getString("data" + index, bankFile);
            index++;
            logMessage("BLOCK6:" + index);
            // Both paths return the raw stored f_boot value. A caller can tell whether a restore
            // ran by comparing it with the version code plus one.
            return bootValue;
        }
        return bootValue;
    }
	static int[] frameBuffer;
	public static int                displayState;
	private static int blinkCounter;
	static int[] workTable;
	private int lastCommandSlot;
	private int commandCount;
	private int touchedChoice;
	private int screenOffset;

	private void readBitmapToBuffer() {
		IntBuffer buffer = IntBuffer.wrap(frameBuffer);
		((Buffer) buffer).position(0);
		backBuffer.copyPixelsToBuffer(buffer);
	}

	private void writeBufferToBitmap() {
		IntBuffer buffer = IntBuffer.wrap(frameBuffer);
		((Buffer) buffer).position(0);
		backBuffer.copyPixelsFromBuffer(buffer);
	}

	// coordinates are scaled by 2.5
	private int drawBitmapPart(int index, int type, int option, int x, int y, int depth) {
		// 2.5 times by integer shift, rounding down: 10 becomes 25, 3 becomes 7, and -3 becomes
		// -8.
		return addSprite(index, type, option, x + x + (x >> 1), y + y + (y >> 1), depth);
	}

	private int drawSpriteGroup(int layer, int shape, int option, int x, int y, int depth, int sizeX, int sizeY, int extraX, int extraY) {
		// These shapes have their sizes and extra values scaled by 2.5. Shapes 1, 2, 6, 11 and 12
		// have only their sizes scaled. Shape 4 has only sizeY scaled. All other shapes pass their
		// sizes through unchanged.
		if (shape == 0 || shape == 5 || shape == 7 || shape == 8) {
			sizeX = sizeX + sizeX + (sizeX >> 1);
			sizeY = sizeY + sizeY + (sizeY >> 1);
			extraX = extraX + extraX + (extraX >> 1);
			extraY = extraY + extraY + (extraY >> 1);
		}
		if (shape == 1 || shape == 2 || shape == 6 || shape == 11 || shape == 12) {
			sizeX = sizeX + sizeX + (sizeX >> 1);
			sizeY = sizeY + sizeY + (sizeY >> 1);
		}
		return addClippedSprite(layer, shape, option, x + x + (x >> 1), y + y + (y >> 1), depth, sizeX, shape == 4 ? sizeY + sizeY + (sizeY >> 1) : sizeY, extraX,
				extraY);
	}

	/**
	 * The scale factor is applied after the 2.5 step and only to sizes. Positions get the plain
	 * 2.5 step, so callers apply scale to x and y themselves.
	 */
	private int drawSpriteGroup(int layer, int shape, int option, int x, int y, int depth, int sizeX, int sizeY, int extraX, int extraY, float scale) {
		if (shape == 0 || shape == 5 || shape == 7 || shape == 8) {
			sizeX = (int) ((sizeX + sizeX + (sizeX >> 1)) * scale);
			sizeY = (int) ((sizeY + sizeY + (sizeY >> 1)) * scale);
			extraX = (int) ((extraX + extraX + (extraX >> 1)) * scale);
			extraY = (int) ((extraY + extraY + (extraY >> 1)) * scale);
		}
		if (shape == 1 || shape == 2 || shape == 6 || shape == 11 || shape == 12) {
			sizeX = (int) ((sizeX + sizeX + (sizeX >> 1)) * scale);
			sizeY = (int) ((sizeY + sizeY + (sizeY >> 1)) * scale);
		}
		return addClippedSprite(layer, shape, option, x + x + (x >> 1), y + y + (y >> 1), depth, sizeX,
				shape == 4 ? (int) ((sizeY + sizeY + (sizeY >> 1)) * scale) : sizeY, extraX, extraY);
	}

	// takes a free slot out of 64 and binds the image name to it; returns 65535 when none is free
	public static int loadCharacter(int layer, int slot, int flags, String name) {
		// An occupied slot is released first, so its pool entry is freed before a new one is
		// searched for.
		if (layerSlots[layer][slot][0] != 0) {
			releaseLayerImage(layer, slot);
		}
		int index;
		for (index = 0; index < 64; index++) {
			if ((slotUsedBits[index] & 1) == 0) {
				// The pool bit is claimed before the loop breaks, so two assignments never share
				// an entry.
				slotUsedBits[index] |= 1;
				break;
			}
		}
		if (index != 64) {
			// Layer images live at image indices 8 to 71. 0 in this field means an empty slot,
			// which is why the offset is never 0.
			layerSlots[layer][slot][0] = index + 8;
			layerSlots[layer][slot][1] = flags & 0xf;
			// Clears any name or bitmap still left at that image index before the new name is
			// bound.
			if (imageNames[layerSlots[layer][slot][0]] != null) {
				imageNames[layerSlots[layer][slot][0]] = null;
				if (bitmapCache[layerSlots[layer][slot][0]] != null) {
					bitmapCache[layerSlots[layer][slot][0]].recycle();
					bitmapCache[layerSlots[layer][slot][0]] = null;
				}
			}
			imageNames[index + 8] = name;
			bankParams[index + 8] = 65536;
		} else {
			index = 65535;
		}
		// Returns the pool position from 0 to 63, not the image index, which is 8 higher.
		return index;
	}

	// takes a free slot out of 8 and binds the image name to it; returns 65535 when none is free
	public static int loadBank(int sprite, int flags, String name) {
		if (cacheSlots[sprite] != 0) {
			releaseSpriteImage(sprite);
		}
		int index;
		for (index = 0; index < 8; index++) {
			if ((cacheFlags[index] & 1) == 0) {
				cacheFlags[index] |= 1;
				break;
			}
		}
		if (index != 8) {
			// Sprite images live at image indices 72 to 79, directly after the layer range.
			cacheSlots[sprite] = index + 72;
			if (imageNames[cacheSlots[sprite]] != null) {
				imageNames[cacheSlots[sprite]] = null;
				if (bitmapCache[cacheSlots[sprite]] != null) {
					bitmapCache[cacheSlots[sprite]].recycle();
					bitmapCache[cacheSlots[sprite]] = null;
				}
			}
			imageNames[index + 72] = name;
			// With 0x40 the flags are stored as given. Without it, 0x10000 is added. The same 0x40
			// bit makes loadImage add "_w" in the wide layout.
			if ((flags & 0x40) != 0) {
				bankParams[index + 72] = flags;
			} else {
				bankParams[index + 72] = 0x10000 | flags;
			}
			// load right away
			if ((flags & 0x80) != 0) {
				loadImage(index + 72, imageNames[index + 72]);
				// prepareImage gets null here when loadImage failed.
				prepareImage(bitmapCache[index + 72], bankParams[index + 72], index + 72);
				// Moves the recorded load time 160000 ms ahead of the actual load.
				imageTimes[index + 72] += 160000L;
			}
		} else {
			index = 65535;
		}
		return index;
	}

	// BLOAD/CLOAD bracket. loadBank and loadCharacter only bind names (and load at once with
	// flag 0x80); loadImage opens the archive per image, so nothing is held open across the bracket.
	private static void beginLoad() {
	}

	private static void endLoad() {
	}

	public static int getVersionCode(Context context) {
		// Stays 0 when the package lookup fails.
		int versionCode = 0;
		PackageManager packageManager = context.getPackageManager();
		try {
			versionCode = packageManager.getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	private int allocFlagSlot(short id, short param) {
		// Stored as id + 1 so that 0 always marks a free entry in cellIds.
		short commandId = (short) (id + 1);
		int index;
		for (index = 0; index < 128; index++) {
			if (cellIds[index] == 0) {
				setCommandSlot(index, commandId, param);
				break;
			}
		}
		// All 128 entries taken. Returns 65535 and leaves lastCommandSlot and commandCount
		// untouched.
		if (index == 128) {
			index = 65535;
		} else {
			lastCommandSlot = index;
			commandCount++;
		}
		return index;
	}

	// looks in the resources first, then in the archive (encrypted .ebin or plain .png)
	public static Bitmap loadImage(int index, String name) {
		Resources resources = appContext.getResources();
		long startTime = System.currentTimeMillis();
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_8888 is forced only when the image has flags set. Otherwise the decoder picks its
		// default config.
		if (bankParams[index] != 0) {
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		}
		if ((bankParams[index] & 0x40) != 0 && layoutMode == 2) {
			name = name.concat("_w");
		}
		String archiveName = "image.zip";
		int crIndex = name.indexOf("cr_");
		try {
			// Any name containing "cr_" is read from c_image.zip instead of image.zip.
			if (crIndex != -1) {
				archiveName = "c_image.zip";
			}
			// Mode 0 reads only from resources. Every other mode tries resources first and then
			// the archive.
			if (resourceMode == 0) {
				logMessage("RES_name:" + name);
				bitmapCache[index] = BitmapFactory.decodeResource(resources,
						RawResourceLookup.resourceIdFor(new StringBuilder(String.valueOf(name)).append(".png").toString()), options);
			} else {
				bitmapCache[index] = BitmapFactory.decodeResource(resources,
						RawResourceLookup.resourceIdFor(new StringBuilder(String.valueOf(name)).append(".png").toString()), options);
				if (bitmapCache[index] == null) {
					byte[] data;
					if (hasArchiveEntry(archiveName, new StringBuilder(String.valueOf(name)).append(".ebin").toString(), 0)) {
						byte[] encrypted = readArchiveEntry(archiveName, new StringBuilder(String.valueOf(name)).append(".ebin").toString(), 0);
						// The key is the low byte of the file length. The output is shorter by one
						// byte per 24 input bytes, so 480 bytes decode into 460.
						int key = encrypted.length & 0xff;
						data = new byte[encrypted.length - encrypted.length / 24];
						DecodeFilter2(encrypted, encrypted.length, key, data, 23);
					} else {
						data = readArchiveEntry(archiveName, new StringBuilder(String.valueOf(name)).append(".png").toString(), 0);
					}
					if (data != null) {
						bitmapCache[index] = BitmapFactory.decodeByteArray(data, 0, data.length, options);
					} else {
						// When both archive entries are missing, the dummy drawable stands in.
						bitmapCache[index] = BitmapFactory.decodeResource(resources, com.allevel.ADV_DR_HG_G0.R.drawable.dummy,
								options);
					}
				} else {
					logMessage("RES_name(R):" + name);
				}
			}
			// Data that does not decode gives a null bitmap, and getConfig throws here. The catch
			// then leaves the entry null and keeps the old width, height and load time.
			logMessage("LOAD_IMAGE:" + bitmapCache[index].getConfig());
			bitmapWidths[index] = bitmapCache[index].getWidth();
			bitmapHeights[index] = bitmapCache[index].getHeight();
			imageTimes[index] = System.currentTimeMillis();
			logMessage("LOAD_IMAGE:" + index + " time:" + (System.currentTimeMillis() - startTime));
		} catch (Exception e) {
			logMessage("LOAD_IMAGE:" + e);
			System.gc();
			bitmapCache[index] = null;
		}
		return bitmapCache[index];
	}

	public static void releaseLayerImage(int layer, int slot) {
		// Only call this on an assigned slot. An empty slot holds 0, and 0 - 8 is outside
		// slotUsedBits.
		if (imageNames[layerSlots[layer][slot][0]] != null) {
			imageNames[layerSlots[layer][slot][0]] = null;
			if (bitmapCache[layerSlots[layer][slot][0]] != null) {
				bitmapCache[layerSlots[layer][slot][0]].recycle();
				bitmapCache[layerSlots[layer][slot][0]] = null;
			}
		}
		slotUsedBits[layerSlots[layer][slot][0] - 8] &= ~1;
		layerSlots[layer][slot][0] = 0;
		layerSlots[layer][slot][1] = 0;
		actorParams[layer][slot][0] = 0;
		actorParams[layer][slot][1] = 0;
	}

	private void drawChoiceMenu(int x, int y, float scale) {
		int offsetX;
		// The wide layout moves the whole menu 60 units right.
		if (layoutMode == 2) {
			offsetX = 60;
		} else {
			offsetX = 0;
		}
		// Reset every frame. Each item whose hit box holds the touch overwrites it, so the last
		// one drawn wins.
		touchedChoice = -1;
		drawTextScaled(3, 256, x + offsetX, y + (int) (-99.0F * scale), 14, 1, 28, scale);
		drawSpriteGroup(8, 1, -1, x + offsetX, y + (int) (-106.0F * scale), 8, 236, 24, spriteIds[14], 0, scale);
		drawParams[currentSprite][4] = 192;
		drawParams[currentSprite][5] = 63;
		drawTextScaled(32, 258, x + offsetX, y + (int) (114.0F * scale), 14, 1, 28, scale);
		drawSpriteGroup(8, 1, -1, x + offsetX, y + (int) (108.0F * scale), 8, 236, 20, spriteIds[14], 0, scale);
		drawParams[currentSprite][4] = 160;
		drawParams[currentSprite][5] = 63;
		if (itemCount == 4) {
			for (int n = 0; n < 4; n++) {
				drawChoiceItem(n, x + offsetX, y + (int) ((n * 46 - 66) * scale), settings.vars[1], scale);
			}
		} else if (itemCount == 3) {
			for (int n = 0; n < 3; n++) {
				drawChoiceItem(n, x + offsetX, y + (int) ((n * 61 - 66 + 8) * scale), settings.vars[1], scale);
			}
		} else if (itemCount == 2) {
			drawChoiceItem(0, x + offsetX, y + (int) (-38.0F * scale), settings.vars[1], 1.0F);
			drawChoiceItem(1, x + offsetX, y + (int) (44.0F * scale), settings.vars[1], 1.0F);
		} else if (itemCount == 1) {
			if ((controlFlags & 0x10) != 0) {
				drawChoiceItem(0, x + offsetX, y + (int) (-20.0F * scale), settings.vars[1], 1.0F);
			} else {
				drawChoiceItem(0, x + offsetX, y + (int) (3.0F * scale), settings.vars[1], 1.0F);
			}
		}
		if (touchedChoice != -1) {
			logMessage("SL_W_touch:" + touchedChoice);
		}
	}

	private void drawButton(int choice, int x, int y) {
		// The slide offset moves every button except the selected one while flag 2 is set. In the
		// wide layout the offset is stretched by 1.2.
		if ((controlFlags & 2) != 0 && menuSelection != choice || (controlFlags & 2) == 0) {
			if (layoutMode == 2) {
				y = (int) (y + menuScrollB * 1.2);
			} else {
				y += menuScrollB;
			}
		}
		// The hit box is 60 by 32 around the centre. It only counts while the low four bits of
		// touchState are 0.
		if (x - 30 <= pressX && pressX < x + 30 && y - 16 <= pressY && pressY < y + 16 && (touchState & 0xf) == 0) {
			touchedChoice = choice;
		}
		int width;
		if (layoutMode == 2) {
			width = 80;
		} else {
			width = 60;
		}
		int color;
		if (menuSelection == choice) {
			// blinking highlight for the selected button
			int blink = 31 - (blinkCounter % 63 < 31 ? blinkCounter % 63 : 62 - blinkCounter % 63);
			// + binds tighter than <<, so the shifted channel value is blink * 8 + 7, ranging from
			// 7 to 255. Red is full, and green and blue pulse together.
			color = 16711680 + (blink % 32 * 8 + 7 << 8) + (blink % 32 * 8 + 7);
			drawSpriteGroup(8, 6, -1, x, y, 7, width - 2, 30, 16744512, 0);
			drawParams[currentSprite][4] = 240;
			drawParams[currentSprite][5] = 63;
		} else {
			int blink;
			if (blinkCounter % 63 < 31) {
				blink = blinkCounter % 63;
			} else {
				blink = 62 - blinkCounter % 63;
			}
			// Blue is full, and green and red pulse together.
			color = (blink % 32 * 8 + 7 << 8) + 255 + (blink % 32 * 8 + 7 << 16);
		}
		// Draw order is outer ring (width + 2), inner ring, then the fill.
		drawSpriteGroup(8, 6, -1, x, y, 7, width + 2, 34, color, 0);
		drawParams[currentSprite][4] = 192;
		drawParams[currentSprite][5] = 63;
		drawSpriteGroup(8, 6, -1, x, y, 7, width, 32, color, 0);
		drawParams[currentSprite][4] = 240;
		drawParams[currentSprite][5] = 63;
		drawSpriteGroup(8, 1, -1, x, y, 7, width, 32, spriteIds[12], 0);
		drawParams[currentSprite][4] = 192;
		drawParams[currentSprite][5] = 63;
		addPlainItem(choice + 4, 256, x, y + 8 - 1, 13, 1, 26);
	}

	private void drawEmblem(int type, int x, int y, int alpha) {
		int width = 236;
		if (layoutMode == 2) {
			width = 240;
		}
		// Alpha 240 or above gives full strength. Alpha 120 gives 0.5, so the 192 layer becomes
		// 96.
		float fade = alpha / 240.0F;
		if (fade > 1.0F) {
			fade = 1.0F;
		}
		switch (type) {
			case 1:
				{
					drawSpriteGroup(16, 1, -1, x, y, 6, width, 236, spriteIds[0], 0);
					drawParams[currentSprite][4] = (int) (192.0F * fade);
					drawParams[currentSprite][5] = 255;
					drawSpriteGroup(16, 6, -1, x, y, 6, width + 2, 238, spriteIds[1], 0);
					drawParams[currentSprite][4] = (int) (160.0F * fade);
					drawParams[currentSprite][5] = 255;
					// Each border pass is drawn 2 units wider than the one before.
					width += 4;
					drawSpriteGroup(16, 6, -1, x, y, 6, width, 240, spriteIds[2], 0);
					drawParams[currentSprite][4] = (int) (128.0F * fade);
					drawParams[currentSprite][5] = 255;
					break;
				}
			case 2:
				{
					drawSpriteGroup(16, 1, -1, x, y, 6, width, 24, spriteIds[0], 0);
					drawParams[currentSprite][4] = (int) (192.0F * fade);
					drawParams[currentSprite][5] = 255;
					drawSpriteGroup(16, 6, -1, x, y, 6, width + 2, 26, spriteIds[1], 0);
					drawParams[currentSprite][4] = (int) (160.0F * fade);
					drawParams[currentSprite][5] = 255;
					width += 4;
					drawSpriteGroup(16, 6, -1, x, y, 6, width, 28, spriteIds[2], 0);
					drawParams[currentSprite][4] = (int) (128.0F * fade);
					drawParams[currentSprite][5] = 255;
					break;
				}
			case 3:
				{
					if (layoutMode == 2) {
						// Full-screen cover that ignores x and y: 360 by 240 in the wide layout,
						// 240 by 240 otherwise.
						drawSpriteGroup(16, 11, -1, 180, 120, 6, 360, 240, spriteIds[0], 0);
						drawParams[currentSprite][4] = (int) (144.0F * fade);
						drawParams[currentSprite][5] = 255;
						break;
					}
					drawSpriteGroup(16, 11, -1, 120, 120, 6, 240, 240, spriteIds[0], 0);
					drawParams[currentSprite][4] = (int) (144.0F * fade);
					drawParams[currentSprite][5] = 255;
					break;
				}
			case 4:
				{
					drawSpriteGroup(16, 1, -1, x, y, 6, width, 96, spriteIds[0], 0);
					drawParams[currentSprite][4] = (int) (160.0F * fade);
					drawParams[currentSprite][5] = 255;
					drawSpriteGroup(16, 6, -1, x, y, 6, width + 2, 98, spriteIds[1], 0);
					drawParams[currentSprite][4] = (int) (128.0F * fade);
					drawParams[currentSprite][5] = 255;
					width += 4;
					drawSpriteGroup(16, 6, -1, x, y, 6, width, 100, spriteIds[2], 0);
					drawParams[currentSprite][4] = (int) (96.0F * fade);
					drawParams[currentSprite][5] = 255;
					break;
				}
			case 5:
				{
					if (layoutMode == 2) {
						drawSpriteGroup(16, 11, -1, 180, 120, 9, 360, 240, 16777215, 0);
						// Takes alpha directly rather than the faded value, so it is not capped at
						// 240.
						drawParams[currentSprite][4] = alpha;
						drawParams[currentSprite][5] = 255;
						break;
					}
					drawSpriteGroup(16, 11, -1, 120, 120, 9, 240, 240, 16777215, 0);
					drawParams[currentSprite][4] = alpha;
					drawParams[currentSprite][5] = 255;
					break;
				}
			default:
				{
					if (activeVoice != 0) {
						drawSpriteGroup(16, 1, -1, x, y, 6, width, 76, spriteIds[16], 0);
						drawParams[currentSprite][4] = (int) (192.0F * fade);
						drawParams[currentSprite][5] = 255;
					} else {
						drawSpriteGroup(16, 1, -1, x, y, 6, width, 76, spriteIds[0], 0);
						drawParams[currentSprite][4] = (int) (192.0F * fade);
						drawParams[currentSprite][5] = 255;
					}
					drawSpriteGroup(16, 6, -1, x, y, 6, width + 2, 78, spriteIds[1], 0);
					drawParams[currentSprite][4] = (int) (160.0F * fade);
					drawParams[currentSprite][5] = 255;
					width += 4;
					drawSpriteGroup(16, 6, -1, x, y, 6, width, 80, spriteIds[2], 0);
					drawParams[currentSprite][4] = (int) (128.0F * fade);
					drawParams[currentSprite][5] = 255;
					break;
				}
		}
	}

	private void drawChoiceItem(int choice, int x, int y, int state, float scale) {
		// Flag 0x10 makes even the selected item slide.
		if ((controlFlags & 2) != 0 && menuSelection != choice || (controlFlags & 2) == 0 || (controlFlags & 0x10) != 0) {
			// even items slide in from one side, odd items from the other
			if (choice % 2 == 0) {
				x = (int) (x + menuScrollA * scale);
			} else {
				x = (int) (x - menuScrollA * scale);
			}
		}
		int lines;
		if ((controlFlags & 0x10) != 0) {
			lines = 3;
		} else {
			lines = 2;
		}
		// The hit box is wider to the right (108) than to the left (100), and it scales with
		// scale.
		if (x + -100.0F * scale <= pressX && pressX < x + 108.0F * scale && y + -18.0F * scale <= pressY && pressY < y + 18.0F * scale
				&& (touchState & 0xf) == 0) {
			touchedChoice = choice;
		}
		// State bit 2 picks palette entry 15 instead of 12 for the backing.
		if ((state & 2) == 0) {
			drawSpriteGroup(8, 1, -1, x, y, 7, 194, lines * 14, spriteIds[12], 0, scale);
		} else {
			drawSpriteGroup(8, 1, -1, x, y, 7, 194, lines * 14, spriteIds[15], 0, scale);
		}
		drawParams[currentSprite][4] = 160;
		drawParams[currentSprite][5] = 63;
		if (menuSelection == choice) {
			int blink = 31 - (blinkCounter % 63 < 31 ? blinkCounter % 63 : 62 - blinkCounter % 63);
			int color;
			// When state bit 4 and option bit 1 are both clear, the pulse colour is blue with
			// green (state bit 2 set) or red with green. Otherwise it is white-ish, with green and
			// blue pulsing.
			if ((state & 4) == 0 && (optionFlags & 1) == 0) {
				if ((state & 2) != 0) {
					color = (blink % 32 * 8 + 7 << 8) + 255;
				} else {
					color = 16711680 + (blink % 32 * 8 + 7 << 8);
				}
			} else {
				color = 16711680 + (blink % 32 * 8 + 7 << 8) + (blink % 32 * 8 + 7);
			}
			drawSpriteGroup(8, 6, -1, x, y, 7, 218, lines * 19, color, 0, scale);
			drawParams[currentSprite][4] = 192;
			drawParams[currentSprite][5] = 63;
			drawSpriteGroup(8, 6, -1, x, y, 7, 216, lines * 18, color, 0, scale);
			drawParams[currentSprite][4] = 240;
			drawParams[currentSprite][5] = 63;
			drawSpriteGroup(8, 6, -1, x, y, 7, 214, lines * 18 - 2, 16744512, 0, scale);
			drawParams[currentSprite][4] = 240;
			drawParams[currentSprite][5] = 63;
			drawSpriteGroup(8, 1, -1, x, y, 7, 216, lines * 18, spriteIds[13], 0, scale);
			drawParams[currentSprite][4] = 160;
			drawParams[currentSprite][5] = 63;
		} else {
			int blink;
			if (blinkCounter % 63 < 31) {
				blink = blinkCounter % 63;
			} else {
				blink = 62 - blinkCounter % 63;
			}
			int color;
			// When both bits are clear, unselected items get a fixed colour instead of the pulse.
			if ((state & 4) == 0 && (optionFlags & 1) == 0) {
				if ((state & 2) != 0) {
					color = 4210880;
				} else {
					color = 11579568;
				}
			} else {
				color = (blink % 32 * 8 + 7 << 8) + 255 + (blink % 32 * 8 + 7 << 16);
			}
			drawSpriteGroup(8, 6, -1, x, y, 7, 218, lines * 19, color, 0, scale);
			drawParams[currentSprite][4] = 192;
			drawParams[currentSprite][5] = 63;
			drawSpriteGroup(8, 6, -1, x, y, 7, 216, lines * 18, color, 0, scale);
			drawParams[currentSprite][4] = 240;
			drawParams[currentSprite][5] = 63;
			drawSpriteGroup(8, 1, -1, x, y, 7, 216, lines * 18, spriteIds[14], 0, scale);
			drawParams[currentSprite][4] = 160;
			drawParams[currentSprite][5] = 63;
		}
		int textIndex = choice + 4;
		// short single-line texts are centred, others are drawn left-aligned over several lines
		if (fragmentText[textIndex].indexOf("$") == -1 && charCounts[textIndex] <= 15) {
			drawTextScaled(textIndex, 256, x, y + (int) (6.0F * scale), 15, 1, 30, scale);
		} else {
			// The text block is raised 6 units per extra line: y - 2 for two lines, y - 8 for
			// three.
			drawTextScaled(textIndex, 2, x + (int) (-90.0F * scale), y + (int) ((-2 - (lines - 2) * 6) * scale), 15, lines, 60, scale);
		}
	}

    /* ==================== Entry lifecycle ==================== */

    private static void initSlot(int i, int f, int p, int t, int ox, int sy, int sw) {
        /* remember which other entry of the group was active, then clear them */
        int prevAction = 4;
        int prevDetail = 0;
        // This scan must run before the clear below. If several siblings are active, the last
        // match wins, so slot 3 beats 1 and 1 beats 0. A prevAction of 4 means none was active.
        if ((entryFlags[i << 2] & 0x01) != 0) {
            prevAction = 0;
            prevDetail = entryFlags[i << 2];
        }
        if ((entryFlags[(i << 2) + 1] & 0x01) != 0) {
            prevAction = 1;
            prevDetail = entryFlags[(i << 2) + 1];
        }
        if ((entryFlags[(i << 2) + 3] & 0x01) != 0) {
            prevAction = 3;
            prevDetail = entryFlags[(i << 2) + 3];
        }
        entryFlags[i << 2] = 0;
        entryFlags[(i << 2) + 1] = 0;
        entryFlags[(i << 2) + 3] = 0;
        int s = (i << 2) + 2;
        // Type 0x0b only deactivates this slot and leaves its other state untouched.
        if ((t & 0xff) == 0x0b) {
            entryFlags[s] = 0;
        } else {
            /* keep the previous state of this slot */
            if ((t & 0xff) == 8) {
                // This is saved before entryFrame[s] is replaced below, so params 3 to 6 hold the
                // outgoing frame, flags and cell of this slot.
                entryParams[s][3] = entryFrame[s][0];
                if (entryFrame[s].length > 1) {
                    entryParams[s][4] = entryFrame[s][1];
                }
                entryParams[s][5] = entryFlags[s];
                entryParams[s][6] = entryPos[s];
            }
            entryFlags[s] = 0x01;
            if ((layerSlots[f][p][1] & 0x0f) == 1) {
                entryFlags[s] |= 0x10;
            }
            if ((layerSlots[f][p][1] & 0x0f) == 3) {
                entryFlags[s] |= 0x40;
            }
            if ((layerSlots[f][p][1] & 0x0f) == 4) {
                entryFlags[s] |= 0x80;
            }
            if ((layerSlots[f][p][1] & 0x0f) == 2) {
                entryFlags[s] |= 0x20;
                entryFrame[s] = new int[2];
                // Shape 2 takes its second frame from the next cell. Such a cell must not be the
                // last in its row, or the read goes out of bounds.
                entryFrame[s][1] = layerSlots[f][p + 1][0];
            } else {
                entryFrame[s] = new int[1];
            }
            entryTypes[s] = t;
            // This relies on p staying below 1000 so that distinct cells get distinct values.
            entryPos[s] = ((f * 1000) + p);
            int kind = t & 0xff;
            if (kind != 0) {
                entryFlags[s] |= 0x02;
            }
            entryFrame[s][0] = layerSlots[f][p][0];
            switch (kind) {
                case 0:
                    entryX[s][0] = ox;
                    entryY[s][0] = sy;
                    break;
                case 1: {
                    /* step count to reach the midpoint with a ramping step of sw + 1 */
                    int w = sw + 1;
                    entryX[s][2] = ox;
                    entryX[s][1] = entryX[s][0];
                    entryY[s][0] = sy;
                    int drop = 0;
                    int cur = 0;
                    int pos = entryX[s][0];
                    if (entryX[s][2] > entryX[s][0]) {
                        // The start is the slot's existing x, not ox, and entryX[s][1] keeps it.
                        // Each trip grows the step by w. For example, start 0, target 100 and sw 9
                        // give w 10 and a limit of 45. Positions go 10, 30, 60, so drop is 3.
                        while (((entryX[s][0] + entryX[s][2]) >> 1) - (w >> 1) >= pos) {
                            cur = cur + w;
                            pos = pos + cur;
                            drop++;
                        }
                    } else {
                        while (((entryX[s][0] + entryX[s][2]) >> 1) + (w >> 1) <= pos) {
                            cur = cur + w;
                            pos = pos - cur;
                            drop++;
                        }
                    }
                    entryParams[s][1] = drop;
                    entryParams[s][5] = drop;
                    entryParams[s][6] = w;
                    entryParams[s][0] = 0;
                    entryParams[s][2] = 0;
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 9: {
                    /* trip count from a ramping step walked up to ox */
                    if (kind == 9) {
                        entryX[s][0] = ox - 21;
                    } else {
                        entryX[s][0] = ox - 45;
                    }
                    entryX[s][2] = ox;
                    entryY[s][0] = sy;
                    int trips = 0;
                    int cur = 0;
                    int pos = entryX[s][0];
                    // After k trips, pos is start + k(k+1)/2, and the loop stops once pos passes
                    // ox. From ox - 45 this gives 10 trips with a final step of 10. From ox - 21
                    // it gives 7 trips with a final step of 7.
                    while (entryX[s][2] >= pos) {
                        cur++;
                        pos = pos + cur;
                        trips++;
                    }
                    entryParams[s][0] = cur;
                    entryParams[s][1] = trips;
                    int last = entryX[s][2];
                    // This walks back from ox by steps 10, 9, ... 1. With 10 trips, last is ox -
                    // 55, or ox + 55 for kind 4.
                    for (int g = 0; g < entryParams[s][1]; g++) {
                        if (kind == 4) {
                            last = last + cur;
                        } else {
                            last = last - cur;
                        }
                        cur--;
                    }
                    if (kind == 3 || kind == 9) {
                        entryX[s][0] = ox;
                    } else {
                        entryX[s][0] = last;
                    }
                    entryParams[s][2] = 0;
                    entryParams[s][7] = entryTypes[s] & ~0xff;
                    ensureBankLoaded(entryFrame[s][0]);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 10: {
                    /* trip count from a ramping step walked from ox */
                    entryX[s][0] = ox;
                    if (kind == 10) {
                        entryX[s][2] = ox + 21;
                    } else {
                        entryX[s][2] = ox + 45;
                    }
                    entryY[s][0] = sy;
                    int trips = 0;
                    int cur = 0;
                    int pos = entryX[s][0];
                    while (entryX[s][2] >= pos) {
                        cur++;
                        pos = pos + cur;
                        trips++;
                    }
                    entryParams[s][1] = trips;
                    if (kind == 5) {
                        // With 10 trips, pos ends at ox + 55. So kind 5 ends at ox + 12 and kind 6
                        // at ox + 55. Kind 10 ends at its own overshoot of ox + 28, and kind 7
                        // keeps ox + 45.
                        entryX[s][2] = pos - 43;
                    }
                    if (kind == 6 || kind == 10) {
                        entryX[s][2] = pos;
                    }
                    entryParams[s][0] = 0;
                    entryParams[s][2] = 0;
                    break;
                }
                case 8: {
                    /* trip count from a ramping step walked from ox-45 */
                    entryX[s][0] = ox - 45;
                    entryX[s][2] = ox;
                    entryY[s][0] = sy;
                    int trips = 0;
                    int cur = 0;
                    int pos = entryX[s][0];
                    while (entryX[s][2] >= pos) {
                        cur++;
                        pos = pos + cur;
                        trips++;
                    }
                    entryX[s][0] = ox;
                    entryParams[s][0] = cur;
                    entryParams[s][1] = trips;
                    entryParams[s][2] = 0;
                    entryParams[s][7] = entryTypes[s] & ~0xff;
                    ensureBankLoaded(entryFrame[s][0]);
                    break;
                }
                case 12:
                    entryX[s][2] = entryX[s][0] = ox;
                    entryY[s][2] = entryY[s][0] = sy;
                    entryLift[s][2] = entryLift[s][0];
                    entryParams[s][0] = sw;
                    entryParams[s][1] = 0;
                    entryParams[s][7] = entryTypes[s] & ~0xff;
                    break;
                default:
                    break;
            }
            /* copy the new state into linked entries tied to this map cell */
            for (int l = 0; l < 32; l++) {
                // Only links with bit 0 set and bits 1-2 clear that watch cell (f, p) are copied
                // to. linkFlags must hold at least 32 entries.
                if ((linkFlags[l] & 0x01) != 0 && (linkFlags[l] & 0x06) == 0
                        && linkX[l] == f && linkY[l] == p) {
                    // Bits 4-5 of the link pick a slot within the same group of four, which can be
                    // s itself.
                    int r = (((linkFlags[l] & 0x30) >> 4) & 0x03) + (s & ~0x03);
                    for (int g = 0; g < 8; g++) {
                        entryParams[r][g] = entryParams[s][g];
                    }
                    entryTypes[r] = entryTypes[s];
                    if ((entryTypes[s] & 0xff) == 0x08) {
                        if (prevAction == 4) {
                            entryTypes[r] = (entryTypes[r] & ~0xff) | 0x03;
                        } else {
                            // The sibling's frame and cell are still readable here because only
                            // its flags were zeroed above. prevDetail holds its flags from before
                            // that clear.
                            entryParams[r][3] = entryFrame[(s & ~0x03) + prevAction][0];
                            if (entryFrame[(s & ~0x03) + prevAction].length > 1) {
                                entryParams[r][4] = entryFrame[(s & ~0x03) + prevAction][1];
                            }
                            entryParams[r][5] = prevDetail;
                            entryParams[r][6] = entryPos[(s & ~0x03) + prevAction];
                        }
                    }
                    int linkLayer = linkGroupX[l];
                    int linkSlot = linkGroupY[l];
                    // Only bits 0x01 and 0x02 carry over. Shape bits, frames and cell come from
                    // the link's own cell (linkGroupX, linkGroupY).
                    entryFlags[r] = entryFlags[s] & 0x03;
                    if ((layerSlots[linkLayer][linkSlot][1] & 0x0f) == 1) {
                        entryFlags[r] |= 0x10;
                    }
                    if ((layerSlots[linkLayer][linkSlot][1] & 0x0f) == 3) {
                        entryFlags[r] |= 0x40;
                    }
                    if ((layerSlots[linkLayer][linkSlot][1] & 0x0f) == 4) {
                        entryFlags[r] |= 0x80;
                    }
                    if ((layerSlots[linkLayer][linkSlot][1] & 0x0f) == 2) {
                        entryFlags[r] |= 0x20;
                        entryFrame[r] = new int[2];
                        entryFrame[r][1] = layerSlots[linkLayer][linkSlot + 1][0];
                    } else {
                        entryFrame[r] = new int[1];
                    }
                    entryPos[r] = ((linkLayer * 1000) + linkSlot);
                    entryFrame[r][0] = layerSlots[linkLayer][linkSlot][0];
                    for (int d = 0; d < 3; d++) {
                        entryX[r][d] = entryX[s][d];
                        entryY[r][d] = entryY[s][d];
                        entryLift[r][d] = entryLift[s][d];
                    }
                }
            }
        }
    }

/*
 * Renders text, sprites and bitmaps into frameBuffer. Buffers and caches are static and shared by
 * all instances, and static code reaches the view through instance.
 */
    static int[]					bitmapPixels;
    private static int				fontStyle			= 1;



    private void drawTextScaled(int slot,
                                int mode,
                                int drawX,
                                int drawY,
                                int lineLength,
                                int lineCount,
                                int charLimit,
                                float scaleMul) {
        if (fragmentActive[slot] == 0) {
            return;
        }
        // centre the text around drawX
        if ((mode & 0x100) != 0) {
            // The start is shifted left by half the measured width. The first drawn character then
            // moves it right by one grid cell if full-width, or two if not.
            drawX -= measureLineWidth(slot, mode, drawX, drawY, lineLength, lineCount, charLimit, scaleMul) >> 1;
        }
        int centered = 0;
        int position = 0;
        int charCount = 0;
        int textPos = 0;
        int hangCount = 0;
        int fontSize = 14;
        int baseWidth = charCellWidth;
        int baseHeight = charCellHeight;
        // Mode 2 is a 12-pixel font on a grid 1 narrower and 3 shorter than the cursor cell.
        if ((mode & 0xff) == 2) {
            fontSize = 12;
            baseWidth = charCellWidth - 1;
            baseHeight = charCellHeight - 3;
        }
        int scaledFontSize = (int) (fontSize * scaleMul);
        // In mode 2 the one-pixel narrowing is dropped when scaled. With charCellWidth 8 and scaleMul
        // 1.5 the grid is 12 wide; unscaled it is 7.
        int gridWidth = (int) ((((scaleMul != 1.0f) && ((mode & 0xff) == 2)) ? baseWidth + 1 : baseWidth) * scaleMul);
        int gridHeight = (int) (baseHeight * scaleMul);

        // These arrays are rebuilt on each call, so row marks reflect only the text laid out in
        // this pass.
        lineFlags[slot] = new int[lineCount];
        lineTags[slot] = new int[lineCount];

        int keyFlag = 0;
        int keyTag = 0;
        // A pending bit 4 selects the last page before drawing and sets bit 1.
        if ((pendingFlags & 4) != 0) {
            pendingFlags &= ~4;
            playVoice( messageVoice - 1 );
            pendingFlags |= 1;
        }
        // two cells per full-width character
        int rowCells = (lineLength + 1) * 2;

        // Colour restarts from the slot default on every draw, so colour escapes affect only this
        // pass.
        colorTable[slot] = defaultColors[slot];

        // The loop reads charAt(0) before it tests the length, so an active slot must hold
        // non-empty text.
        do {
            // '$' breaks the line unless already at a row start. Before fragmentCounter it only
            // advances the index.
            if (fragmentText[slot].charAt(textPos) == '$') {
                if ((fragmentCounter[slot] <= textPos) &&
                        (position != (position / rowCells) * rowCells)) {
                    position = (position / rowCells + 1) * rowCells;
                }
                textPos++;
            } else if (fragmentText[slot].charAt(textPos) == '{') {
                keyFlag = 0;
                textPos++;
            } else if (fragmentText[slot].charAt(textPos) == '}') {
                textPos++;
            } else if (fragmentText[slot].charAt(textPos) == '@') {
                // '@' takes four characters. If its last hex digit is odd, it counts as one
                // character toward charLimit.
                if ((Integer.parseInt(fragmentText[slot].substring(textPos + 3, textPos + 4), 16) & 1) != 0) {
                    charCount++;
                }

                textPos += 4;
            } else if (fragmentText[slot].charAt(textPos) == '%') {
                // Each '%' escape is checked against the remaining length before its argument is
                // parsed. The lengths include the '%' and the letter.
                if ((textPos <= (fragmentText[slot].length() - 2)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'd')) {
                    textPos += 2;
                } else if ((textPos <= (fragmentText[slot].length() - 8)) &&
                        ((fragmentText[slot].charAt(textPos + 1) == 'p') ||
                                (fragmentText[slot].charAt(textPos + 1) == 'b'))) {
                    textPos += 8;
                } else if ((textPos <= (fragmentText[slot].length() - 6)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'k')) {
                    // Keyed rows are recorded only for boxes of ten or more lines. keyFlag stays
                    // on until the next '{'.
                    if (lineCount >= 10) {
                        keyFlag = 1;
                        keyTag = Integer.parseInt(fragmentText[slot].substring(textPos + 2, textPos + 6), 16);
                    }
                    textPos += 6;
                } else if ((textPos <= (fragmentText[slot].length() - 4)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 's')) {
                    charCount++;
                    textPos += 4;
                } else if ((textPos <= (fragmentText[slot].length() - 5)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'n')) {
                    if ((Integer.parseInt(fragmentText[slot].substring(textPos + 4, textPos + 5), 16) & 1) != 0) {
                        charCount++;
                    }
                    textPos += 5;
                } else if ((textPos <= (fragmentText[slot].length() - 4)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'f')) {
                    int sysColor = Integer.parseInt(fragmentText[slot].substring(textPos + 2, textPos + 4), 16);
                    // Every code except 4 first saves the current colour in savedColors[slot][0], so
                    // %v can restore it. Code 4 switches to white without saving. Codes outside
                    // 0-6 save but keep the colour.
                    if (sysColor != 4) {
                        savedColors[slot][0] = colorTable[slot];
                    }
                    switch (sysColor) {
                        case 0:
                            colorTable[slot] = 0x00B0FF;
                            break;
                        case 1:
                        case 4:
                            colorTable[slot] = 0xFFFFFF;
                            break;
                        case 2:
                            colorTable[slot] = 0xFF0000;
                            break;
                        case 3:
                            colorTable[slot] = 0xD0FFE8;
                            break;
                        case 5:
                            colorTable[slot] = 0xC0F0FF;
                            break;
                        case 6:
                            colorTable[slot] = 0xD0FFF0;
                            break;
                        default:
                            break;
                    }

                    textPos += 4;
                } else if ((textPos <= (fragmentText[slot].length() - 4)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'w')) {
                    charCount++;
                    textPos += 4;
                } else if ((textPos <= (fragmentText[slot].length() - 2)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'x')) {
                    savedColors[slot][0] = colorTable[slot];
                    textPos += 2;
                } else if ((textPos <= (fragmentText[slot].length() - 2)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'v')) {
                    colorTable[slot] = savedColors[slot][0];
                    textPos += 2;
                } else if ((textPos <= (fragmentText[slot].length() - 8)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'c')) {
                    // Six hex digits form 0xRRGGBB; "%c10FF20" gives 0x10FF20.
                    colorTable[slot] = (Integer.parseInt(fragmentText[slot].substring(textPos + 2, textPos + 4), 16) << 16) +
                            (Integer.parseInt(fragmentText[slot].substring(textPos + 4, textPos + 6), 16) << 8) +
                            Integer.parseInt(fragmentText[slot].substring(textPos + 6, textPos + 8), 16);
                    textPos += 8;
                } else if ((textPos <= (fragmentText[slot].length() - 6)) &&
                        (fragmentText[slot].charAt(textPos + 1) == 'l')) {
                    // This fires at most once: bit 8 is cleared, bit 1 is set, and the check needs
                    // bit 1 clear. It applies only to slot 0, and only once the reveal has reached
                    // this mark.
                    if ((charCount < (charLimit + 1)) &&
                            ((pendingFlags & 8) != 0) &&
                            (messageVoice != 0) &&
                            (slot == 0) &&
                            ((pendingFlags & 1) == 0)) {
                        pendingFlags &= ~8;
                        playVoice( messageVoice - 1 );
                        pendingFlags |= 1;
                    }
                    textPos += 6;
                } else {
                    // Any other '%' (an unknown letter, or an escape cut short by the end) is one
                    // character, as parseFragment counts it; it is not drawn and takes no cell.
                    charCount++;
                    textPos++;
                }
            } else {
                // Characters before fragmentCounter[slot] are skipped: they take no cells and do
                // not count toward charLimit.
                if (fragmentCounter[slot] <= textPos) {
                    char ch = fragmentText[slot].charAt(textPos);
                    // Type 1 is space, printable ASCII and half-width katakana; everything else is
                    // type 0 and takes two cells. longCharType marks half-width katakana as 2.
                    int shortCharType = 1;
                    if ((ch != ' ') &&
                            ((ch < '!') || (ch > '~')) &&
                            ((ch < '\uff61') || (ch > '\uff9f'))) {
                        shortCharType = 0;
                    }
                    int longCharType = shortCharType;
                    if ((ch >= '\uff61') && (ch <= '\uff9f')) {
                        longCharType = 2;
                    }
                    // closing punctuation may hang into the last cells of a row
                    if ((position % rowCells) >= (rowCells - 2)) {
                        if (((position % rowCells) == (rowCells - 2)) &&
                                ((ch == '\u3001') ||
                                        (ch == '\u3002') ||
                                        (ch == '\uff01') ||
                                        (ch == '\uff1f') ||
                                        (ch == '\u300f'))) {
                            hangCount++;
                        } else {
                            position = (position / rowCells + 1) * rowCells;
                        }
                    }
                    if ((keyFlag == 1) && (position < rowCells * lineCount)) {
                        lineFlags[slot][position / rowCells] |= 1;
                        lineTags[slot][position / rowCells] = keyTag;
                    }
                    // Only the first charLimit + 1 counted characters are drawn, and nothing past
                    // lineCount rows. Later characters are still laid out, so row marks stay
                    // correct.
                    if ((charCount < (charLimit + 1)) && (position < rowCells * lineCount)) {
                        switch (mode & 0xff) {
                            case 0:
                            case 2: {
                                if (((mode & 0x100) != 0) && (centered == 0)) {
                                    centered = 1;
                                    drawX = (longCharType != 0) ? (gridWidth << 1) + drawX : drawX + gridWidth;
                                }
                                int dx = gridWidth * (position % rowCells);
                                int dy = gridHeight * (position / rowCells);

                                // Half-width glyphs are drawn half a cell further left.
                                if (longCharType != 0) {
                                    dx -= gridWidth >> 1;
                                }

                                int tempColor = colorTable[slot];
                                if ((lineCount > 10) &&
                                        ((lineFlags[slot][position / rowCells] & 1) != 0) &&
                                        (lineTags[slot][position / rowCells] == activeVoice - 1)) {
                                    // Highlighted rows pulse: red plus a green channel driven by
                                    // frameCounter. frameCounter 5 gives 0xFF2800, and the mask
                                    // wraps green back to zero every 32 frames.
                                    tempColor = 0xFF0000 + (((frameCounter * 8) & 0xFF) << 8);
                                }

                                // Half-width glyphs use 90% of the font size, so 14 becomes 12.
                                // ASCII glyphs (type 1) sit one pixel higher than half-width
                                // katakana (type 2).
                                if (longCharType == 1) {
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            (dx + drawX - 1),
                                            (dy + drawY - 1),
                                            8,
                                            ch,
                                            scaledFontSize * 9 / 10,
                                            tempColor,
                                            1 );
                                } else if (longCharType == 2) {
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            (dx + drawX - 1),
                                            (dy + drawY),
                                            8,
                                            ch,
                                            scaledFontSize * 9 / 10,
                                            tempColor,
                                            1 );
                                } else if (((fontStyle & 1) != 0) && (ch == '\u2026')) {
                                    // draw the ellipsis as three middle dots
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            (dx + drawX - 1) - gridWidth * 2 / 3,
                                            (dy + drawY),
                                            8,
                                            0x30FB,
                                            scaledFontSize,
                                            tempColor,
                                            1 );
                                    // The three dots are two thirds of a cell apart. With
                                    // gridWidth 12 the first, this and the next land at offsets
                                    // -8, 0 and +8.
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            (dx + drawX - 1),
                                            (dy + drawY),
                                            8,
                                            0x30FB,
                                            scaledFontSize,
                                            tempColor,
                                            1 );
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            gridWidth * 2 / 3 + (dx + drawX - 1),
                                            (dy + drawY),
                                            8,
                                            0x30FB,
                                            scaledFontSize,
                                            tempColor,
                                            1 );
                                } else {
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            (dx + drawX - 1),
                                            (dy + drawY),
                                            8,
                                            ch,
                                            scaledFontSize,
                                            tempColor,
                                            1 );

                                }
                                break;
                            }
                            // Mode 1 ignores scaleMul and the cursor grid. It uses fixed 6 by 14
                            // pixel cells with 9 and 11 point glyphs.
                            case 1: {
                                if (((mode & 0x100) != 0) && (centered == 0)) {
                                    centered = 1;
                                    drawX = (longCharType != 0) ? drawX + 12 : drawX + 6;
                                }
                                int dx = (position % rowCells) * 6;
                                int dy = (position / rowCells) * 14;
                                if (longCharType != 0) {
                                    dx -= 3;
                                }
                                if (longCharType == 1) {
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            (dx + drawX),
                                            (dy + drawY - 1),
                                            8,
                                            ch,
                                            9,
                                            colorTable[slot],
                                            1 );
                                } else if (longCharType == 2) {
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            (dx + drawX),
                                            (dy + drawY),
                                            8,
                                            ch,
                                            9,
                                            colorTable[slot],
                                            1 );
                                } else {
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            (dx + drawX),
                                            (dy + drawY),
                                            8,
                                            ch,
                                            11,
                                            colorTable[slot],
                                            1 );
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (longCharType == 0) {
                        // A full-width character that lands in the last cell of a row moves to the
                        // start of the next row rather than into that row's second cell.
                        if (position == (position / rowCells + 1) * rowCells - 1) {
                            position = (position / rowCells + 1) * rowCells;
                        } else {
                            position += 2;
                        }
                    } else {
                        position += 1;
                    }

                    charCount++;
                }
                textPos++;
            }
        } while (fragmentText[slot].length() > textPos);
    }

    /**
     * Draws one glyph at a time: full-width glyphs advance by size, others by half of it. The
     * first glyph is indented half of size if full-width and a quarter if not, so size 16 gives 8
     * or 4. text must be non-empty.
     */
    private void drawText(int x, int y, int layer, String text, int size, int color) {
        char first = text.charAt(0);
        int offset = ((first != ' ') && ((first < '!') || (first > '~')) && ((first < '\uff61') || (first > '\uff9f')))
                ? (size >> 1) : (size >> 2);
        for (int n = 0; n < text.length(); n++) {
            char ch = text.charAt(n);
            drawSpriteGroup( 0, 4, -1, x + offset, y + size, layer, ch, size, color, 1 );
            offset = ((ch != ' ') && ((ch < '!') || (ch > '~')) && ((ch < '\uff61') || (ch > '\uff9f')))
                    ? offset + size : (size >> 1) + offset;
        }
    }

    /**
     * Places an item on a 240-unit design grid scaled to baseSize. With baseSize 480, startX 60
     * lands 120 pixels right of baseX. Bit 0 of the flags is always set; bit 1 keeps the item out
     * of drawOrder.
     */
    private void setItem( int slot, int flags, String text, int startX, int startY, int width, int height ) {
        int baseOffsetX = 0;
        // layoutMode 2 shifts items right by a quarter of baseSize, and orientation 0 raises them
        // by a quarter of baseY.
        if ( layoutMode == 2 ) {
            baseOffsetX = baseSize / 4;
        }
        int baseOffsetY = 0;
        if ( ((ADV_SYSTEM) appContext).orientation == 0 ) {
            baseOffsetY = -baseY / 4;
        }
        cellFlags[slot] = flags | 0x1;
        cellX[slot] = baseOffsetX + (baseX + ((baseSize * startX) / 240));
        cellY[slot] = baseY + ((baseSize * startY) / 240) + baseOffsetY;
        cellWidth[slot] = (baseSize * width) / 240;
        cellHeight[slot] = (baseSize * height) / 240;
        itemTexts[slot] = text;
        // if in-visible, do not add item to draw's list
        if ( (cellFlags[slot] & 0x2) == 0 ) {
            // Every visible call appends, so setting the same slot twice lists it twice.
            drawOrder[drawCount] = slot;
            drawCount++;
        }
    }

    /**
     * Resets a sprite slot. cellOwners and cellGenerations take currentCell and the generation, and
     * only the first 8 actorData entries are cleared.
     */
    private void setCommandSlot(int slot, short cellType, short cellValue) {
        cellIds [slot] = cellType;
        cellLayers [slot][0] = cellValue;
        cellOwners [slot] = currentCell;
        cellGenerations [slot] = generation;
        cellOrders [slot] = 0;
        for (int i = 0; i < 8; i++) {
            actorData [slot][i] = 0;
        }
        actorX [slot] = 0;
        actorY [slot] = 0;
        age [slot] = 0;
        cellFlags2[slot] = 0x0010;
        cellTypes[slot] = 0x0010;
    }

    /**
     * Scales and filters a bitmap into bitmapCache[index]; index must be below 144. When scaling,
     * the passed bitmap is recycled and must not be used again.
     */
    private static void prepareImage(Bitmap bitmap, int imageFlags, int index) {
        if (bitmap == null) {
            return;
        }

        // size for the current device
        if (((imageFlags & (0x00010000)) != 0) &&
                (layoutMode != 2)) {
            Matrix matrix = new Matrix();
            matrix.postScale( drawScale, drawScale );
            bitmapCache[index] = Bitmap.createBitmap( bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    true );
            // copy yields a mutable ARGB_8888 bitmap. The filters need that, since they read one
            // int per pixel and write the pixels back.
            bitmapCache[index] = bitmapCache[index].copy(
                    Bitmap.Config.ARGB_8888, true );
            bitmapWidths [index] = bitmapCache [index].getWidth();
            bitmapHeights [index] =
                    bitmapCache [index].getHeight();
            if ((bitmap != bitmapCache [index]) && (bitmap != null)) {
                bitmap.recycle();
            }
            bitmap = bitmapCache [index];
        }

        // filter for bitmap
        if (((imageFlags & 0x1) != 0)) {
            switch (imageFlags >> 1
                    & 0x1f) {
                case (1):
                    applyFilters(bitmap, 2, 0, 3, 0);
                    break;
                case (2):
                    applyFilters(bitmap, 2, 0, 7, 0);
                    break;
                case (3):
                    applyFilters(bitmap, 2, 0, 15, 0);
                    break;
                case (4):
                    applyFilters(bitmap, 4, 0, 0, 0);
                    break;
                case (5):
                    applyFilters(bitmap, 2, 0, 11, 0);
                    applyFilters(bitmap, 4, 0, 0, 0);
                    break;
                case (6):
                    applyFilters(bitmap, 8, 0, 0, 0);
                    break;
                default:
                    applyFilters(bitmap, 1, 0, 0, 0);
                    break;
            }
        }
    }

    /**
     * Pixels are reloaded only when source differs from the last bitmap copied or that copy was a
     * region, so redrawing the same object reuses bitmapPixels. backBuffer's size bounds the copy
     * into frameBuffer.
     */
    private void copyBitmapPixels(Bitmap source, int xSrc, int ySrc, int rgbMask) {
        if (source != lastBitmap || lastRegion != null) {
            IntBuffer intBuffer = IntBuffer.wrap( bitmapPixels );
            intBuffer.position( 0 );
            source.copyPixelsToBuffer( intBuffer );
        }
        AddTRNCopy( bitmapPixels,
                frameBuffer,
                xSrc,
                ySrc,
                source.getWidth(),
                source.getHeight(),
                rgbMask,
                backBuffer.getWidth(),
                backBuffer.getHeight() );
        lastBitmap = source;
        lastRegion = null;
    }

    /**
     * Pixels pass through frameBuffer, which must hold width*height ints. filterBits is a bit set:
     * 2 soft, then 1 sepia, then either 4 saturation or 8 monotone, never both. Monotone treats
     * the buffer as one row of frameBuffer.length pixels. The filters run through the static
     * instance.
     */
    private static void applyFilters(Bitmap source, int filterBits, int textColor, int softLevel, int value ) {
        long startTime = System.currentTimeMillis();

        IntBuffer intBuffer = IntBuffer.wrap( frameBuffer );
        intBuffer.position( 0 );
        source.copyPixelsToBuffer( intBuffer );

        if ((filterBits & 2) != 0) {
            instance.SoftFilter(bitmapPixels,
                    frameBuffer,
                    0,
                    0,
                    source.getWidth(),
                    source.getHeight(),
                    softLevel);
        }
        if ((filterBits & 1) != 0) {
            instance.SepiaFilter(bitmapPixels,
                    frameBuffer,
                    0,
                    0,
                    source.getWidth(),
                    source.getHeight(),
                    value);
        }
        if ((filterBits & 4) != 0) {
            instance.SaturationFilter(bitmapPixels,
                    frameBuffer,
                    0,
                    0,
                    source.getWidth(),
                    source.getHeight(),
                    value);
        } else if ((filterBits & 8) != 0) {
            instance.MonotoneFilter(bitmapPixels, frameBuffer, 0, 0, frameBuffer.length, 1, value);
        }

        // The result is written back from frameBuffer, so the source bitmap changes in place.
        intBuffer.position( 0 );
        source.copyPixelsFromBuffer( intBuffer );
        logMessage( "NDK_Filter_Bitmap:" + (System.currentTimeMillis() - startTime) );
    }

    private void copyRegionPixels( Bitmap source, int xSrc, int ySrc, int xDest, int yDest, int width, int height, int rgbMask ) {
        Rect window = new Rect( xSrc, ySrc, xSrc + width, ySrc + height );
        if ( source != lastBitmap || !window.equals( lastRegion ) ) {
            Bitmap cutBitmap = Bitmap.createBitmap( source, xSrc, ySrc, width, height );
            // ARGB_8888 gives one int per pixel in bitmapPixels. The region must lie inside
            // source.
            cutBitmap = cutBitmap.copy( Bitmap.Config.ARGB_8888, true );
            IntBuffer intBuffer = IntBuffer.wrap( bitmapPixels );
            intBuffer.position( 0 );
            cutBitmap.copyPixelsToBuffer( intBuffer );
            if ( source != cutBitmap ) {
                cutBitmap.recycle();
            }
        }
        AddTRNCopy( bitmapPixels,
                frameBuffer,
                xDest,
                yDest,
                width,
                height,
                rgbMask,
                backBuffer.getWidth(),
                backBuffer.getHeight() );
        lastBitmap = source;
        lastRegion = window;
    }
    public static int pressedFlags = 0;
    public static int highlightFlag;

    private void drawScene(Canvas canvas) {
        int orientation = ((ADV_SYSTEM) appContext).orientation;
        int lineY;
        if (orientation == 0) {
            // In orientation 0 the cell window starts a quarter higher; baseY 400 gives lineY 300.
            lineY = (this.baseY - (this.baseY / 4));
        } else {
            lineY = this.baseY;
        }

        // 表示中のセルがあるか探す
        int iCell = 0;
        // iCell stops at the first cell with bit 1 set. 32 means no cell is shown, and then the
        // backdrop and all cells are skipped. cellFlags needs at least 32 entries.
        while (((iCell < 32) &&
                ((cellFlags[iCell] & 1) == 0))) {
            iCell++;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Label size is 24 design pixels scaled by convScale. convScale 1.5 gives 36.
        int labelSize = (int) (24 * convScale);
        int moreAbove = 0;
        int moreBelow = 0;


        if (iCell != 32) {
            paint.setColor(Color.argb(128, 0, 0, 0));
            if (this.layoutMode == 2) {
                // In layoutMode 2 the backdrop spans the design width of 600 scaled by convScale,
                // instead of a baseSize square.
                canvas.drawRect(new Rect(this.baseX, lineY, (this.baseX + ((int) (this.bufferWidth * this.convScale))), (lineY + this.baseSize)), paint);
            } else {
                canvas.drawRect(new Rect(this.baseX, lineY, (this.baseX + this.baseSize), (lineY + this.baseSize)), paint);
            }
            // Cells are painted from index 31 down to 0, so lower indices end up on top where
            // cells overlap.
            for (int i = 31; i >= 0; i--) {

                if ((this.cellFlags[i] & 1) != 0) {
                    int localScrollY;
                    int alphaLocal;
                    // Bit 8 marks a cell that scrolls with offsetY and fades at the window edges.
                    // Without bit 8, bit 2 gives a fixed dimmer alpha of 128; otherwise alpha is
                    // 184.
                    if ((this.cellFlags[i] & 8) == 0) {
                        if ((this.cellFlags[i] & 2) != 0) {
                            localScrollY = 0;
                            alphaLocal = 128;
                        } else {
                            localScrollY = 0;
                            alphaLocal = 184;
                        }
                    } else {
                        localScrollY = this.offsetY;
                        // Scrolling cells fade near the top edge. The distance from the cell
                        // centre to lineY is scaled against one sixth of baseSize. With baseSize
                        // 480 the band is 80, so a centre 40 below lineY gets alpha 184*40/80 =
                        // 92. baseSize must be at least 6, since baseSize / 6 is the divisor.
                        if ((((this.cellY[i] + localScrollY) + (this.cellHeight[i] / 2)) - lineY) < (this.baseSize / 6)) {
                            moreAbove = 1;
                            alphaLocal = (184 * ((this.cellY[i] + localScrollY) + (this.cellHeight[i] / 2) - lineY)) / (this.baseSize / 6);
                            if (alphaLocal < 0) {
                                alphaLocal = 0;
                            }
                        } else if (((((lineY + this.baseSize) - (this.cellY[i] + localScrollY)) - (this.cellHeight[i] / 2)) < ((this.baseSize / 6) * (5 - this.gaugeLevel)))) {
                            moreBelow = 1;
                            alphaLocal = (184 * (((lineY + this.baseSize) - (this.cellY[i] + localScrollY)) - (this.cellHeight[i] / 2))) / (this.baseSize / 6);
                            if (alphaLocal < 0) {
                                alphaLocal = 0;
                            }
                        } else {
                            alphaLocal = 184;
                        }

                        // This skip comes after the edge-fade step on purpose. A cell scrolled
                        // fully above or below the window has already set moreAbove or moreBelow
                        // with alpha clamped to 0. So the arrows show exactly when content lies
                        // beyond an edge.
                        if (((this.cellY[i] + localScrollY) + this.cellHeight[i]) < lineY || (this.cellY[i] + localScrollY) >= (lineY + this.baseSize)) {
                            continue;
                        }
                    }

                    // Bit 256 suppresses the two boxes, but the text is still drawn.
                    if ((this.cellFlags[i] & 256) == 0) {
                        // (flags & 10) == 2 means bit 2 is set and bit 8 is clear. The colour
                        // priority is then bit 32, bit 16, selection, bit 64, and last the
                        // default.
                        if ((this.cellFlags[i] & 10) == 2) {
                            paint.setColor(Color.argb(alphaLocal, this.palette[0], this.palette[1], this.palette[2]));
                        } else if ((this.cellFlags[i] & 32) != 0) {
                            paint.setColor(Color.argb(alphaLocal, this.palette[27], this.palette[28], this.palette[29]));
                        } else if ((this.cellFlags[i] & 16) != 0) {
                            paint.setColor(Color.argb(alphaLocal, this.palette[3], this.palette[4], this.palette[5]));
                        } else {
                            if (this.selectedIndex == i) {
                                paint.setColor(Color.argb(alphaLocal, this.palette[6], this.palette[7], this.palette[8]));
                            } else {
                                if ((this.cellFlags[i] & 64) != 0) {
                                    paint.setColor(Color.argb(alphaLocal, this.palette[33], this.palette[34], this.palette[35]));
                                } else {
                                    paint.setColor(Color.argb(alphaLocal, this.palette[9], this.palette[10], this.palette[11]));
                                }
                            }
                        }
                        canvas.drawRoundRect(new RectF(this.cellX[i], (this.cellY[i] + localScrollY), (this.cellX[i] + this.cellWidth[i]), ((this.cellY[i] + localScrollY) + this.cellHeight[i])), this.scaledCornerRadius, this.scaledCornerRadius, paint);
                        if ((this.cellFlags[i] & 10) == 2) {
                            paint.setColor(Color.argb(alphaLocal, this.palette[12], this.palette[13], this.palette[14]));
                        } else {
                            if ((this.cellFlags[i] & 32) != 0) {
                                paint.setColor(Color.argb(alphaLocal, this.palette[30], this.palette[31], this.palette[32]));
                            } else {
                                if ((this.cellFlags[i] & 16) != 0) {
                                    paint.setColor(Color.argb(alphaLocal, this.palette[15], this.palette[16], this.palette[17]));
                                } else {
                                    if (this.selectedIndex == i) {
                                        paint.setColor(Color.argb(alphaLocal, this.palette[18], this.palette[19], this.palette[20]));
                                    } else {
                                        if ((this.cellFlags[i] & 64) != 0) {
                                            paint.setColor(Color.argb(alphaLocal, this.palette[36], this.palette[37], this.palette[38]));
                                        } else {
                                            paint.setColor(Color.argb(alphaLocal, this.palette[21], this.palette[22], this.palette[23]));
                                        }
                                    }
                                }
                            }
                        }
                        canvas.drawRoundRect(new RectF((this.cellX[i] + 2), ((this.cellY[i] + localScrollY) + 2), ((this.cellX[i] + this.cellWidth[i]) - 2), (((this.cellY[i] + localScrollY) + this.cellHeight[i]) - 2)), this.scaledCornerRadius, this.scaledCornerRadius, paint);
                    }
                    // Text alpha is 1.75 times the box alpha, capped at 255. 184 gives 322, capped
                    // to 255, and 128 gives 224, so labels stay more opaque than their boxes.
                    int alphaCombined = alphaLocal + (alphaLocal >> 1) + (alphaLocal >> 2);
                    if (alphaCombined > 255) {
                        alphaCombined = 255;
                    }
                    // Bit 4 doubles the text size. The baseline offset is 3/4 of labelSize,
                    // against 3/8 for normal text. With labelSize 24 that is +18 against +9.
                    if ((this.cellFlags[i] & 4) != 0) {
                        drawMultilineText(canvas, this.itemTexts[i], (labelSize * 2), (this.cellX[i] + (this.cellWidth[i] / 2)), ((((this.cellY[i] + (this.cellHeight[i] / 2)) + labelSize) + localScrollY) - (labelSize / 4)), alphaCombined, 255, 255, 255);
                    } else {
                        drawMultilineText(canvas, this.itemTexts[i], labelSize, (this.cellX[i] + (this.cellWidth[i] / 2)), ((((this.cellY[i] + (this.cellHeight[i] / 2)) + (labelSize / 2)) + localScrollY) - (labelSize / 8)), alphaCombined, 255, 255, 255);
                    }
                }
            }
        }
        // Arrow alpha pulses from 178 down to 122 in steps of 8, changing every two frames. The
        // same 0..7 value bobs the arrows vertically.
        paint.setAlpha((178 - (((this.frameCounter / 2) % 8) * 8)));
        int localDx = 0;
        if (this.layoutMode == 2) {
            localDx = this.baseSize / 4;
        }
        // The bitmap is drawn directly only at the default size; any other size goes through
        // drawScaled.
        if (this.baseSize == this.defaultSize) {
            if (moreAbove != 0) {
                // With baseSize 320 the arrow x is baseX + 320 - 16 - 8 = baseX + 296, shifted
                // right by baseSize/4 in layoutMode 2.
                canvas.drawBitmap(bitmapCache[136], ((this.baseX + this.baseSize) - ((this.baseSize * 16) / 320) - 8) + localDx, ((((this.baseSize * 60) / 320) + lineY) - 16) - ((this.frameCounter / 2) % 8), paint);
            }
            if (moreBelow != 0) {
                // The down arrow sits (72 - (gaugeLevel - 4) * 53)/320 of baseSize above the
                // bottom. gaugeLevel 4 gives 72/320 and gaugeLevel 3 gives 125/320.
                canvas.drawBitmap(bitmapCache[137], ((this.baseX + this.baseSize) - ((this.baseSize * 16) / 320) - 8) + localDx, ((((lineY + this.baseSize) - (((this.baseSize * (72 - ((this.gaugeLevel - 4) * 53))) / 320))) - 16) + ((this.frameCounter / 2) % 8)), paint);
            }
        } else {
            if (moreAbove != 0) {
                drawScaled(canvas, bitmapCache[136], ((this.baseX + this.baseSize) - ((this.baseSize * 16) / 320) - 8) + localDx, ((((this.baseSize * 60) / 320) + lineY) - 16) - ((this.frameCounter / 2) % 8), paint);
            }
            if (moreBelow != 0) {
                drawScaled(canvas, bitmapCache[137], ((this.baseX + this.baseSize) - ((this.baseSize * 16) / 320) - 8) + localDx, ((((lineY + this.baseSize) - (((this.baseSize * (72 - ((this.gaugeLevel - 4) * 53))) / 320))) - 16) + ((this.frameCounter / 2) % 8)), paint);
            }
        }
        paint.setAlpha(255);



        int halfBaseY = (this.baseY >> 1);
        if (((ADV_SYSTEM) appContext).orientation == 0) {
            // In orientation 0, baseY is moved up by a quarter only while the fade overlay is
            // drawn, and the same quarter is added back below. halfBaseY ends up as baseY/4 here,
            // so baseY 400 becomes 300 and then returns to 400. Both orientation checks must stay
            // paired, or baseY drifts on every frame.
            this.baseY = this.baseY - (halfBaseY = halfBaseY >> 1);
        }
        // Bit 1 of animFlags counts animProgress down to 0, and bit 2 counts it up to 21. Either
        // flag is cleared when its end is reached.
        if ((this.animFlags & 1) != 0) {
            this.animProgress--;
            if (this.animProgress == 0) {
                this.animFlags = 0;
            }
        }
        if ((this.animFlags & 2) != 0) {
            this.animProgress++;
            if (this.animProgress >= 21) {
                this.animFlags = 0;
            }
        }
        if (this.animProgress != 0) {
            // 21 is special-cased as opaque black because 21*12 is 252. Steps 1..20 give alpha
            // 12..240.
            if (this.animProgress == 21) {
                paint.setColor(Color.argb(255, 0, 0, 0));
            } else {
                paint.setColor(Color.argb((this.animProgress * 12), 0, 0, 0));
            }
            canvas.drawRect(new Rect(this.baseX, this.baseY, (this.baseX + this.baseSize), (this.baseY + this.baseSize)), paint);
        }
        if (((ADV_SYSTEM) appContext).orientation == 0) {
            this.baseY += halfBaseY;
        }



        int selectedFlag;
        int itemCount;
        int k;
        int lineThick;
        float bandScale;
        // This border inset scales with size; baseSize 480 gives 4 pixels.
        lineThick = this.baseSize / 120;
        if (compactMode == 1) {
            bandScale = 0.68f;
        } else {
            bandScale = 1.0f;
        }
        if (((ADV_SYSTEM) appContext).orientation == 1) {
            if (this.layoutMode == 2) {
                // These side buttons need a non-zero baseX, because the left and right margins are
                // their only room. widthPixels serves as the right-edge x here.
                if ((codeCg[0] != -1) &&
                        (this.baseX != 0)) {
                    // A pressed menu unfolds into menuItemCount rows stacked upward at double
                    // width. When not pressed, only row 0 shows.
                    if ((menuPressed[0] & 1) != 0) {
                        selectedFlag = 1;
                        itemCount = menuItemCount[0];
                    } else {
                        selectedFlag = 0;
                        itemCount = 1;
                    }
                    for (int row = 0; row < itemCount; row++) {
                        // menuHover is 1-based, with 0 meaning no row is hovered. k picks the
                        // outer colour from palette[0..2] or palette[3..5]. The k += 4 below moves
                        // to the inner colour at palette[12..14] or palette[15..17].
                        if (menuHover[0] == row + 1) {
                            k = 1;
                        } else {
                            k = 0;
                        }
                        int m = selectedFlag;
                        // In compact mode the first row keeps single width even when the menu is
                        // open.
                        if (row == 0 && compactMode != 0) {
                            m = 0;
                        }
                        paint.setColor(Color.argb(128, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                        // Each row is screenHeight/11 tall. With screenHeight 1100, row 1 spans y
                        // 900..1000.
                        canvas.drawRoundRect(new RectF(0, (screenHeight - (screenHeight / 11) * (row + 1)), (widthPixels / 5) * (m + 1), (screenHeight - (screenHeight / 11) * row)), this.scaledCornerRadius, this.scaledCornerRadius, paint);
                        k += 4;
                        paint.setColor(Color.argb(160, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                        canvas.drawRoundRect(new RectF((0 + lineThick), ((screenHeight - (screenHeight / 11) * (row + 1)) + lineThick), ((widthPixels / 5 * (m + 1)) - lineThick), ((screenHeight - (screenHeight / 11) * row) - lineThick)), this.scaledCornerRadius, this.scaledCornerRadius, paint);
                        drawShadowedText(canvas, menuLabels[menuCommands[0][row]], labelSize, ((m * (widthPixels / 20)) + (widthPixels / 10 * (m + 1))), (((screenHeight - (screenHeight / 11) * (row + 1)) + (screenHeight / 22)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                    }
                }
                if ((codeCg[2] != -1) &&
                        (this.baseX != 0)) {
                    if ((menuPressed[2] & 1) != 0) {
                        selectedFlag = 1;
                        itemCount = menuItemCount[2];
                    } else {
                        selectedFlag = 0;
                        itemCount = 1;
                    }
                    for (int row = 0; row < itemCount; row++) {
                        if (menuHover[2] == row + 1) {
                            k = 1;
                        } else {
                            k = 0;
                        }
                        int m = selectedFlag;
                        if (row == 0 && compactMode != 0) {
                            m = 0;
                        }
                        paint.setColor(Color.argb(128, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                        canvas.drawRoundRect(new RectF((widthPixels - (widthPixels / 5 * (m + 1))), (screenHeight - (screenHeight / 11 * (row + 1))), (widthPixels), (screenHeight - (screenHeight / 11 * row))), scaledCornerRadius, scaledCornerRadius, paint);
                        k += 4;
                        paint.setColor(Color.argb(160, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                        canvas.drawRoundRect(new RectF(((widthPixels - (widthPixels / 5 * (m + 1))) + lineThick), (screenHeight - (screenHeight / 11 * (row + 1)) + lineThick), (widthPixels - lineThick), ((screenHeight - (screenHeight / 11 * row)) - lineThick)), scaledCornerRadius, scaledCornerRadius, paint);
                        drawShadowedText(canvas, menuLabels[menuCommands[2][row]], labelSize, ((widthPixels - (widthPixels / 10 * (m + 1))) - (m * (widthPixels / 20))), (((screenHeight - (screenHeight / 11) * (row + 1)) + (screenHeight / 22)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                    }
                }
            } else {
                if ((codeCg[0] != -1) &&
                        (this.baseX != 0)) {
                    paint.setColor(Color.argb(128, palette[0], palette[1], palette[2]));
                    canvas.drawRoundRect(new RectF(0, (screenHeight - (screenHeight / 8)), this.baseX, (screenHeight)), scaledCornerRadius, scaledCornerRadius, paint);
                    paint.setColor(Color.argb(160, palette[12], palette[13], palette[14]));
                    canvas.drawRoundRect(new RectF(lineThick, (screenHeight - (screenHeight / 8) + lineThick), this.baseX - lineThick, (screenHeight - lineThick)), scaledCornerRadius, scaledCornerRadius, paint);
                    drawShadowedText(canvas, menuLabels[codeCg[0]], labelSize, (this.baseX / 2), (((screenHeight - (screenHeight / 8) + (screenHeight / 16)) + (labelSize / 2)) - (labelSize / 8)), 255, 255, 255);
                }
                if ((codeCg[2] != -1) &&
                        (this.baseX != 0)) {
                    paint.setColor(Color.argb(128, palette[0], palette[1], palette[2]));
                    canvas.drawRoundRect(new RectF((widthPixels - this.baseX), (screenHeight - (screenHeight / 8)), widthPixels, screenHeight), scaledCornerRadius, scaledCornerRadius, paint);
                    paint.setColor(Color.argb(160, palette[12], palette[13], palette[14]));
                    canvas.drawRoundRect(new RectF((widthPixels - this.baseX + lineThick), (screenHeight - (screenHeight / 8) + lineThick), ((widthPixels - lineThick)), (screenHeight - lineThick)), scaledCornerRadius, scaledCornerRadius, paint);
                    drawShadowedText(canvas, menuLabels[codeCg[2]], labelSize, (widthPixels - (this.baseX / 2)), (((screenHeight - (screenHeight / 8)) + (screenHeight / 16)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                }
            }
        } else {
            // In orientation 0 the buttons share a bottom strip baseY/2 tall, one third of the
            // width each. Left and right are narrowed to 0.68 in compact mode.
            if ((codeCg[0] != -1) &&
                    (this.baseY != 0)) {
                if ((menuPressed[0] & 1) != 0) {
                    selectedFlag = 1;
                    itemCount = menuItemCount[0];
                } else {
                    selectedFlag = 0;
                    itemCount = 1;
                }
                for (int row = 0; row < itemCount; row++) {
                    if (menuHover[0] == row + 1) {
                        k = 1;
                    } else {
                        k = 0;
                    }
                    int m = selectedFlag;
                    if (row == 0 && compactMode != 0) {
                        m = 0;
                    }
                    paint.setColor(Color.argb(128, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                    canvas.drawRoundRect(new RectF(0, (screenHeight - (this.baseY / 2) * (row + 1)), (widthPixels / 3) * (m + 1) * bandScale, (screenHeight - (this.baseY / 2) * row)), this.scaledCornerRadius, this.scaledCornerRadius, paint);
                    k += 4;
                    paint.setColor(Color.argb(160, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                    canvas.drawRoundRect(new RectF((0 + lineThick), ((screenHeight - (this.baseY / 2) * (row + 1)) + lineThick), ((widthPixels / 3 * (m + 1)) - lineThick) * bandScale, ((screenHeight - (this.baseY / 2) * row) - lineThick)), this.scaledCornerRadius, this.scaledCornerRadius, paint);
                    drawShadowedText(canvas, menuLabels[menuCommands[0][row]], labelSize, (int) (((m * (widthPixels / 12)) + (widthPixels / 6 * (m + 1))) * bandScale), (((screenHeight - (this.baseY / 2) * row) - (this.baseY / 4)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                }
            }
            // The middle button never unfolds and always fills the centre third.
            if ((codeCg[1] != -1) &&
                    (this.baseY != 0)) {
                paint.setColor(Color.argb(128, palette[0], palette[1], palette[2]));
                canvas.drawRoundRect(new RectF((widthPixels / 3), (screenHeight - (this.baseY / 2)), ((widthPixels / 3) * 2), (screenHeight)), scaledCornerRadius, scaledCornerRadius, paint);
                paint.setColor(Color.argb(160, palette[12], palette[13], palette[14]));
                canvas.drawRoundRect(new RectF((widthPixels / 3 + lineThick), (screenHeight - (this.baseY / 2) + lineThick), (((widthPixels / 3) * 2 - lineThick)), (screenHeight - lineThick)), scaledCornerRadius, scaledCornerRadius, paint);
                drawShadowedText(canvas, menuLabels[codeCg[1]], labelSize, (widthPixels / 3) + (widthPixels / 6), (((screenHeight - (this.baseY / 4)) + (labelSize / 2)) - (labelSize / 8)), 255, 255, 255);
            }
            if ((codeCg[2] != -1) &&
                    (this.baseY != 0)) {
                if ((menuPressed[2] & 1) != 0) {
                    selectedFlag = 1;
                    itemCount = menuItemCount[2];
                } else {
                    selectedFlag = 0;
                    itemCount = 1;
                }
                for (int row = 0; row < itemCount; row++) {
                    if (menuHover[2] == row + 1) {
                        k = 1;
                    } else {
                        k = 0;
                    }
                    int m = selectedFlag;
                    if (row == 0 && compactMode != 0) {
                        m = 0;
                    }
                    paint.setColor(Color.argb(128, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                    canvas.drawRoundRect(new RectF(widthPixels - (widthPixels / 3) * (m + 1) * bandScale, (screenHeight - (this.baseY / 2) * (row + 1)), (widthPixels), (screenHeight - (this.baseY / 2) * row)), scaledCornerRadius, scaledCornerRadius, paint);
                    k += 4;
                    paint.setColor(Color.argb(160, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                    canvas.drawRoundRect(new RectF(widthPixels - ((widthPixels / 3) * (m + 1) - lineThick) * bandScale, (screenHeight - (this.baseY / 2) * (row + 1) + lineThick), ((widthPixels - lineThick)), ((screenHeight - (this.baseY / 2) * row) - lineThick)), scaledCornerRadius, scaledCornerRadius, paint);
                    drawShadowedText(canvas, menuLabels[menuCommands[2][row]], labelSize, (int) (widthPixels - ((m * (widthPixels / 12)) + (widthPixels / 6 * (m + 1))) * bandScale),
                            (((screenHeight - this.baseY / 2 * row) - (this.baseY / 4)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                }
            }
        }

        // A touch position of -1 on either axis means no pointer, and then nothing below is drawn.
        if ((this.touchX != -1) && (this.touchY != -1)) {
            paint.setColor(Color.argb(128, 0, 255, 0));
            if (highlightFlag != 0) {
                paint.setColor(Color.argb(128, 255, 255, 0));
            }
            int pointerRadius = ((ADV_SYSTEM) appContext).screenDpi / 2;
            paint.setStyle(Paint.Style.FILL);

            if (this.holdFrames >= 3) {
                // Above 13 the growth is over, and a fixed full-radius red disc is shown.
                if (this.holdFrames > 13) {
                    paint.setColor(Color.argb(64, 255, 0, 0));
                    canvas.drawCircle(this.touchX, this.touchY, pointerRadius, paint);
                } else {
                    // holdFrames is shifted down by 3 only for this block and restored right after.
                    // States 3..13 map to a step 0..10, and the step sets both radius and green.
                    // For example, holdFrames 8 gives step 5: radius 5/10 of pointerRadius and
                    // green 130. Keep the subtract and the add together.
                    this.holdFrames -= 3;
                    paint.setColor(Color.argb(64, 255, (255 - (this.holdFrames * 25)), 0));
                    canvas.drawCircle(this.touchX, this.touchY, ((pointerRadius / 10) * this.holdFrames), paint);
                    this.holdFrames += 3;
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            // Three ripple rings run a 20-frame cycle, offset 7 frames apart, growing by
            // pointerRadius/20 per frame.
            canvas.drawCircle(this.touchX, this.touchY, ((pointerRadius / 20) * (this.frameCounter % 20)), paint);
            canvas.drawCircle(this.touchX, this.touchY, ((pointerRadius / 20) * ((this.frameCounter + 7) % 20)), paint);
            canvas.drawCircle(this.touchX, this.touchY, ((pointerRadius / 20) * ((this.frameCounter + 14) % 20)), paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(((pointerRadius / 3) + 1));
            // The overlay text is drawn three times. First comes a darker layer one pixel larger,
            // then a bright layer, then the bright layer again one pixel right at higher alpha.
            // Red cycles over 32 frames: 1..63 for the dark layer and 7..255 for the bright ones.
            paint.setColor(Color.argb(128, (((this.frameCounter % 32) * 2) + 1), 64, 16));
            canvas.drawText(this.overlayText, (this.touchX - ((int) paint.measureText(this.overlayText) >> 1)), ((this.touchY - pointerRadius) + (pointerRadius / 6)), paint);
            paint.setTextSize((pointerRadius / 3));
            paint.setColor(Color.argb(128, (((this.frameCounter % 32) * 8) + 7), 255, 64));
            canvas.drawText(this.overlayText, (this.touchX - ((int) paint.measureText(this.overlayText) >> 1)), ((this.touchY - pointerRadius) + (pointerRadius / 6)), paint);
            paint.setColor(Color.argb(192, (((this.frameCounter % 32) * 8) + 7), 255, 64));
            canvas.drawText(this.overlayText, 1 + (this.touchX - ((int) paint.measureText(this.overlayText) >> 1)), ((this.touchY - pointerRadius) + (pointerRadius / 6)), paint);
        }
    }

    /**
     * Text is centred horizontally on x. A 70% colour copy one pixel to the right is drawn first,
     * as a shadow under the full colour.
     */
    private void drawShadowedText(Canvas canvas, String text, int textSize, int x, int y, int r, int g, int b) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(Color.argb(255, r * 70 / 100, g * 70 / 100, b * 70 / 100));
        canvas.drawText(text, 1 + (x - ((int) paint.measureText(text) / 2)), y, paint);
        paint.setColor(Color.argb(255, r, g, b));
        canvas.drawText(text, (x - ((int) paint.measureText(text) / 2)), y, paint);
    }

    /**
     * Only the first line break is handled here; the tail recurses. Each split moves the tail down
     * by textSize*5/8 and the head up by that for each line break, so the lines stay centred on y.
     * With textSize 24 the step is 15: two lines land at y-15 and y+15, three at y-30, y and y+30.
     * text must not be null.
     */
    private void drawMultilineText(Canvas canvas, String text, int textSize, int x, int y, int alpha, int r, int g, int b) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        int lineBreak = text.indexOf("\n");
        if (lineBreak != -1) {
            drawMultilineText(canvas, text.substring(lineBreak + 1), textSize, x, (y + (textSize >> 1) + (textSize >> 3)), alpha, r, g, b);
            y -= ((textSize >> 1) + (textSize >> 3)) * (text.split("\n", -1).length - 1);
            text = text.substring(0, lineBreak);
        }
        // The shadow uses 80% of the alpha and 70% of each colour channel.
        paint.setColor(Color.argb(alpha * 80 / 100, r * 70 / 100, g * 70 / 100, b * 70 / 100));
        canvas.drawText(text, 1 + (x - ((int) paint.measureText(text) / 2)), y, paint);
        paint.setColor(Color.argb(alpha, r, g, b));
        canvas.drawText(text, (x - ((int) paint.measureText(text) / 2)), y, paint);
    }
    static int logIndex;
    /** 前フレームの入力ビット */
    public static int previousKeyFlags = 0;
    static int[] pendingEvents;
    public SurfaceHolder holder;
    
    /**
     * Draws every listed object of layers 0 to 9 onto gameCanvas; nothing is drawn while currentSprite
     * is -1. spriteXs holds an object's x, spriteYs its y and spriteKinds its draw type.
     */
    private void drawObjects(final GameCanvas gameCanvas) {
        int currentFont = -1;
        final char[] value = new char[1];
        if (this.currentSprite != -1) {
            final int offset = 0;
            // Layers are drawn in ascending order, so a higher layer covers a lower one.
            for (int layer = 0; layer < 10; ++layer) {
                // Slots run from the last filled one down to 0, so slot 0 of a layer is drawn last
                // and ends up on top.
                for (int slot = this.frameIndexes[layer] - 1; slot >= 0; --slot) {
                    int obj = this.frameTable[layer][slot];
                    // bits 3-4 of the object flags select a blend mode
                    if ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x0) {
                        // This blend stays in force for the plain draw paths below and is only
                        // cleared after the switch, so objects with a nonzero mode are never drawn
                        // unblended.
                        gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                    }
                    switch (this.spriteKinds[obj]) {
                        case 11: {
                            // The plain path is used unless mode is 3, or mode is 1 with
                            // drawParams[4] + drawParams[5] above 255 and a colour of exactly
                            // black or white. Those cases draw black or white with an explicit
                            // blend instead.
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x3 && ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                // Rectangles are centred on (x, y) with the half size rounded up:
                                // x 100 and width 5 give left 97.
                                gameCanvas.fillRectAlpha(this.spriteXs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.spriteYs[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1]);
                                break;
                            }
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                // Mode 3 draws black and scales the blend amount by the low colour
                                // byte: level 128 and drawParams[4] 200 give 128 * 200 / 255 =
                                // 100.
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.fillRectAlpha(this.spriteXs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.spriteYs[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1]);
                            // Clear the blend at once so the next object starts from the unblended
                            // state.
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 0: {
                            float drawScale = View_FLAME.drawScale;
                            // Parsed as (layoutMode != 2 and bank bit 0x10000) or object bit
                            // 0x100. Either one draws the image unscaled.
                            if (layoutMode != 2 && (View_FLAME.bankParams[this.spriteImages[obj]] & 0x10000) != 0x0 || (this.spriteTypes[obj] & 0x100) != 0x0) {
                                drawScale = 1.0f;
                            }
                            final int x = this.spriteXs[obj] + offset;
                            final int y = this.spriteYs[obj] + offset;
                            // Without bit 0x4 the whole bitmap is drawn. With it, drawParams[0..3]
                            // give the source x, y, width and height.
                            if ((this.spriteTypes[obj] & 0x4) == 0x0) {
                                // The scaled size is truncated before halving: width 41 at scale
                                // 1.5 gives 61, so left is x - 31.
                                final int left = x - ((int)(View_FLAME.bitmapWidths[this.spriteImages[obj]] * drawScale) + 1 >> 1);
                                final int top = y - ((int)(View_FLAME.bitmapHeights[this.spriteImages[obj]] * drawScale) + 1 >> 1);
                                gameCanvas.drawImage(View_FLAME.bitmapCache[this.spriteImages[obj]], left, top, 1, drawScale);
                                break;
                            }
                            final int left = x - ((int)(this.drawParams[obj][2] * drawScale) + 1 >> 1);
                            final int top = y - ((int)(this.drawParams[obj][3] * drawScale) + 1 >> 1);
                            gameCanvas.drawRegion(View_FLAME.bitmapCache[this.spriteImages[obj]], this.drawParams[obj][0], this.drawParams[obj][1], this.drawParams[obj][2], this.drawParams[obj][3], 0, left, top, 1, drawScale);
                            break;
                        }
                        case 1: {
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x3 && ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                // The corner radius is truncated to whole pixels for both axes.
                                gameCanvas.fillRoundRect(this.spriteXs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.spriteYs[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1], (int)this.cornerRadius, (int)this.cornerRadius);
                                break;
                            }
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.fillRoundRect(this.spriteXs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.spriteYs[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1], (int)this.cornerRadius, (int)this.cornerRadius);
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 2: {
                            // Unlike the image cases, this size always follows the global
                            // drawScale and is never forced back to 1.
                            float drawScale = View_FLAME.drawScale;
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x3 && ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.fillRectAlpha(this.spriteXs[obj] + offset - ((int)(this.drawParams[obj][0] * drawScale) + 1 >> 1), this.spriteYs[obj] + offset - ((int)(this.drawParams[obj][1] * drawScale) + 1 >> 1), (int)(this.drawParams[obj][0] * drawScale), (int)(drawScale * this.drawParams[obj][1]));
                                break;
                            }
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.fillRectAlpha(this.spriteXs[obj] + offset - ((int)(this.drawParams[obj][0] * drawScale) + 1 >> 1), this.spriteYs[obj] + offset - ((int)(this.drawParams[obj][1] * drawScale) + 1 >> 1), (int)(this.drawParams[obj][0] * drawScale), (int)(drawScale * this.drawParams[obj][1]));
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 12: {
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x3 && ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.drawLine(this.spriteXs[obj] + offset, this.spriteYs[obj] + offset, this.drawParams[obj][0] + offset, this.drawParams[obj][1] + offset);
                                break;
                            }
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.drawLine(this.spriteXs[obj] + offset, this.spriteYs[obj] + offset, this.drawParams[obj][0] + offset, this.drawParams[obj][1] + offset);
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 4: {
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            // The object shows one character whose code is drawParams[0].
                            // drawParams[1] is the font, [2] the colour and [3] the style.
                            value[0] = (char)this.drawParams[obj][0];
                            final String text = new String(value);
                            // The font is only switched when it differs from the last one set. The
                            // start value -1 makes the first text object always set it.
                            if (currentFont != this.drawParams[obj][1]) {
                                currentFont = this.drawParams[obj][1];
                                gameCanvas.initText(this.drawParams[obj][1]);
                            }
                            // This overrides the black set for mode 1 above, so text keeps its own
                            // colour under the blend.
                            gameCanvas.setDrawColor(this.drawParams[obj][2]);
                            switch (this.drawParams[obj][3]) {
                                case 0: {
                                    final int textX = this.spriteXs[obj] + offset - (gameCanvas.stringWidth(text) >> 1);
                                    // The baseline is lifted by a sixteenth of the text size: size
                                    // 32 lifts it 2 pixels.
                                    final int textY = this.spriteYs[obj] + offset - (gameCanvas.textSize >> 4);
                                    gameCanvas.drawAlignedText(text, textX, textY, 0);
                                    break;
                                }
                                case 1: {
                                    // text with a slightly darker shadow one pixel to the right
                                    final int textX = this.spriteXs[obj] + offset - (gameCanvas.stringWidth(text) >> 1);
                                    final int textY = this.spriteYs[obj] + offset - (gameCanvas.textSize >> 4);
                                    final int red = 0xFF & this.drawParams[obj][2] >> 16;
                                    final int green = 0xFF & this.drawParams[obj][2] >> 8;
                                    final int blue = 0xFF & this.drawParams[obj][2];
                                    // Each channel is scaled by 0.9 and truncated: 0xFF becomes
                                    // 229 and 0x10 becomes 14.
                                    gameCanvas.setDrawColor(((int)(red * 0.9) << 16) + ((int)(green * 0.9) << 8) + (int)(blue * 0.9));
                                    gameCanvas.drawAlignedText(text, textX + 1, textY, 0);
                                    gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                    gameCanvas.drawAlignedText(text, textX, textY, 0);
                                    break;
                                }
                                // Any other style draws nothing for this object.
                                default:
                                    break;
                            }
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setBlend(0, 0, 0);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            switch (this.drawParams[obj][2]) {
                                case 1: {
                                    // Filter 2 always gets an odd value from 1 to 15:
                                    // drawParams[3] of 3 gives 7.
                                    this.applyImageFilter(2, 0, ((this.drawParams[obj][3] & 7) << 1) + 1, 0);
                                    break;
                                }
                                case 2: {
                                    this.applyImageFilter(4, 0, 0, 0);
                                    break;
                                }
                                case 3: {
                                    this.applyImageFilter(8, 0, 0, 0);
                                    break;
                                }
                                default: {
                                    this.applyImageFilter(1, 0, 0, 0);
                                    break;
                                }
                            }
                            break;
                        }
                        case 5: {
                            float drawScale = View_FLAME.drawScale;
                            if (layoutMode != 2 && (View_FLAME.bankParams[this.spriteImages[obj]] & 0x10000) != 0x0 || (this.spriteTypes[obj] & 0x100) != 0x0) {
                                drawScale = 1.0f;
                            }
                            final int x = this.spriteXs[obj] + offset;
                            final int y = this.spriteYs[obj] + offset;
                            // The pixel copy works between readBitmapToBuffer and
                            // writeBufferToBitmap, so these two calls must bracket it.
                            this.readBitmapToBuffer();
                            if ((this.spriteTypes[obj] & 0x4) == 0x0) {
                                final int left = x - ((int)(View_FLAME.bitmapWidths[this.spriteImages[obj]] * drawScale) + 1 >> 1);
                                final int top = y - ((int)(drawScale * View_FLAME.bitmapHeights[this.spriteImages[obj]]) + 1 >> 1);
                                // With alphaMode 0 the copy is fully opaque, and drawParams[4] is
                                // ignored.
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                // The whole-image copy receives doubled coordinates (left 40
                                // becomes 80), while the region copy below gets them as they are.
                                this.copyBitmapPixels(View_FLAME.bitmapCache[this.spriteImages[obj]], left * 2, top * 2, alpha);
                            }
                            else {
                                final int left = x - ((int)(this.drawParams[obj][2] * drawScale) + 1 >> 1);
                                final int top = y - ((int)(this.drawParams[obj][3] * drawScale) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.copyRegionPixels(View_FLAME.bitmapCache[this.spriteImages[obj]], this.drawParams[obj][0], this.drawParams[obj][1], left, top, (int)(this.drawParams[obj][2] * drawScale), (int)(drawScale * this.drawParams[obj][3]), alpha);
                            }
                            this.writeBufferToBitmap();
                            break;
                        }
                        case 6: {
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x3 && ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.drawRoundRect(this.spriteXs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.spriteYs[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1], (int)this.cornerRadius, (int)this.cornerRadius);
                                break;
                            }
                            if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.spriteTypes[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.drawRoundRect(this.spriteXs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.spriteYs[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1], (int)this.cornerRadius, (int)this.cornerRadius);
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 7: {
                            float drawScale = View_FLAME.drawScale;
                            if (layoutMode != 2 && (View_FLAME.bankParams[this.spriteImages[obj]] & 0x10000) != 0x0 || (this.spriteTypes[obj] & 0x100) != 0x0) {
                                drawScale = 1.0f;
                            }
                            final int x = this.spriteXs[obj] + offset;
                            final int y = this.spriteYs[obj] + offset;
                            this.readBitmapToBuffer();
                            if ((this.spriteTypes[obj] & 0x4) == 0x0) {
                                final int left = x - ((int)(View_FLAME.bitmapWidths[this.spriteImages[obj]] * drawScale) + 1 >> 1);
                                final int top = y - ((int)(drawScale * View_FLAME.bitmapHeights[this.spriteImages[obj]]) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.blitBitmap(View_FLAME.bitmapCache[this.spriteImages[obj]], left, top, alpha);
                            }
                            else {
                                final int left = x - ((int)(this.drawParams[obj][2] * drawScale) + 1 >> 1);
                                final int top = y - ((int)(this.drawParams[obj][3] * drawScale) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.blitBitmapRegion(View_FLAME.bitmapCache[this.spriteImages[obj]], this.drawParams[obj][0], this.drawParams[obj][1], left, top, (int)(this.drawParams[obj][2] * drawScale), (int)(drawScale * this.drawParams[obj][3]), alpha);
                            }
                            this.writeBufferToBitmap();
                            break;
                        }
                        case 8: {
                            float drawScale = View_FLAME.drawScale;
                            if (layoutMode != 2 && (View_FLAME.bankParams[this.spriteImages[obj]] & 0x10000) != 0x0 || (this.spriteTypes[obj] & 0x100) != 0x0) {
                                drawScale = 1.0f;
                            }
                            final int x = this.spriteXs[obj] + offset;
                            final int y = this.spriteYs[obj] + offset;
                            this.readBitmapToBuffer();
                            if ((this.spriteTypes[obj] & 0x4) == 0x0) {
                                final int left = x - ((int)(View_FLAME.bitmapWidths[this.spriteImages[obj]] * drawScale) + 1 >> 1);
                                final int top = y - ((int)(drawScale * View_FLAME.bitmapHeights[this.spriteImages[obj]]) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.copyBitmapMasked(View_FLAME.bitmapCache[this.spriteImages[obj]], left * 2, top * 2, alpha);
                            }
                            else {
                                final int left = x - ((int)(this.drawParams[obj][2] * drawScale) + 1 >> 1);
                                final int top = y - ((int)(this.drawParams[obj][3] * drawScale) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.copyBitmapRegion(View_FLAME.bitmapCache[this.spriteImages[obj]], this.drawParams[obj][0], this.drawParams[obj][1], left, top, (int)(this.drawParams[obj][2] * drawScale), (int)(drawScale * this.drawParams[obj][3]), alpha);
                            }
                            this.writeBufferToBitmap();
                            break;
                        }
                        default:
                            break;
                    }
                    // Closes the blend opened before the switch for every object with a nonzero
                    // mode.
                    if ((this.spriteTypes[obj] >>> 3 & 0x3) != 0x0) {
                        gameCanvas.setBlend(0, 0, 0);
                    }
                }
            }
        }
    }
    
    /**
     * Writes a text dump for the exception: system mode, top stack frame, recent log lines, script
     * log and global variables.
     */
    private void writeBugReport(final Exception ex) {
        // Nothing is written unless the application's pendingFlag is 1.
        if (((ADV_SYSTEM) View_FLAME.appContext).pendingFlag == 1) {
            final StackTraceElement[] stackTrace = ex.getStackTrace();
            final String dirPath = Environment.getExternalStorageDirectory().getPath() + File.separator + "TR_Engine_TEMP";
            final File dir = new File(dirPath);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            final File reportFile = new File(dirPath.concat(File.separator + "bug.txt"));
            try {
                // FileOutputStream without append truncates, so bug.txt only ever holds the latest
                // report.
                final PrintWriter printWriter = new PrintWriter(new FileOutputStream(reportFile));
                printWriter.println("SYS_mode:" + View_FLAME.playState + "e:" + ex + "\n");
                final StringBuilder sb = new StringBuilder();
                // Only the innermost stack frame is recorded, as class#method:line.
                final StackTraceElement stackTraceElement = stackTrace[0];
                sb.setLength(0);
                sb.append(stackTraceElement.getClassName()).append("#");
                sb.append(stackTraceElement.getMethodName()).append(":");
                sb.append(stackTraceElement.getLineNumber());
                printWriter.println(sb.toString());
                printWriter.println("\nアプリ側データ\n");
                // logRingNext is the next slot to be overwritten, which is the oldest entry, so the
                // 32 messages print oldest first. Empty slots are skipped.
                for (int i = 0; i < 32; ++i) {
                    if (View_FLAME.logRing[View_FLAME.logRingNext + i & 0x1F] != null) {
                        printWriter.println(View_FLAME.logRing[View_FLAME.logRingNext + i & 0x1F]);
                    }
                }
                printWriter.println("\nスクリプト: " + View_FLAME.resourceName + "\n");
                for (int j = 0; j < 8; ++j) {
                    // logBuffer is read the same way as an 8-entry ring starting at logIndex.
                    if (View_FLAME.logBuffer[View_FLAME.logIndex + j & 0x7] != null) {
                        printWriter.println(View_FLAME.logBuffer[View_FLAME.logIndex + j & 0x7]);
                    }
                }
                printWriter.println("\nグローバル変数");
                if (View_FLAME.settings != null) {
                    // Prints globals 0 to 63, four per line, so globalVars must hold at least 64
                    // entries.
                    for (int k = 0; k < 64; k += 4) {
                        printWriter.println("GV" + k + ":" + View_FLAME.settings.globalVars[k] + " GV" + (k + 1) + ":" + View_FLAME.settings.globalVars[k + 1] + " GV" + (k + 2) + ":" + View_FLAME.settings.globalVars[k + 2] + " GV" + (k + 3) + ":" + View_FLAME.settings.globalVars[k + 3]);
                    }
                }
                logMessage("" + sb.toString());
                printWriter.close();
            }
            catch (FileNotFoundException ex2) {
                ex2.printStackTrace();
            }
        }
    }
    
    /**
     * Stores the message in the 32-slot ring and sends it to logcat only while debugEnabled is
     * nonzero.
     */
    public static void logMessage(final String s) {
        if (debugEnabled != 0) {
            Log.e("ADV_SYSTEM", s);
        }
        logRing[logRingNext++] = s;
        // The index wraps after the write: a message stored at slot 31 leaves logRingNext at 0.
        logRingNext &= 0x1F;
    }
    
    // Records the entry names of a zipped raw resource; always returns false.
    private static boolean loadZipResource(final String resName, final int mode) {
        logMessage("RES_file:" + resName);
        final Resources resources = View_FLAME.appContext.getResources();
        ZipInputStream zipInputStream = null;
        try {
            final InputStream rawStream = resources.openRawResource(RawResourceLookup.resourceIdFor(resName));
            zipInputStream = new ZipInputStream(rawStream);
        }
        catch (Exception ex) {
            logMessage("解凍エラー");
        }
        if (zipInputStream != null) {
            loadedFiles = loadedFiles.concat(" :[File]: " + resName);
            try {
                ZipEntry nextEntry;
                while ((nextEntry = zipInputStream.getNextEntry()) != null) {
                    // Entries inside folders are not supported. A directory entry is only logged,
                    // and its name is not recorded.
                    if (nextEntry.isDirectory()) {
                        logMessage("Chk_ZIP_data: " + nextEntry.getName() + ": DIR found :Do not SUPPORT the non-root");
                        zipInputStream.closeEntry();
                    }
                    else {
                        // Names are kept as one string with " : " separators. Entry contents are
                        // never read.
                        zipEntryList = zipEntryList.concat(" : " + nextEntry.getName());
                        zipInputStream.closeEntry();
                    }
                }
                zipInputStream.close();
            }
            catch (IOException ex3) {
                logMessage("解凍エラー");
                try {
                    zipInputStream.close();
                }
                catch (IOException ex4) {}
            }
        }
        // The file is marked as scanned even when opening it failed, so a later hasArchiveEntry
        // call will not try to open it again.
        loadedFiles = loadedFiles.concat(" :[File]: " + resName);
        logMessage("ZIP_LIST: " + View_FLAME.zipEntryList);
        return false;
    }
    
    /**
     * Reports whether any scanned resource lists an entry name containing entryName. loadedFiles
     * and zipEntryList must be non-null before the first call.
     */
    private static boolean hasArchiveEntry(final String resName, final String entryName, final int mode) {
        boolean found = false;
        // A file counts as scanned only under its whole name between " :[File]: " marks, so
        // "image.zip" is still opened after "c_image.zip" has been scanned.
        if (View_FLAME.loadedFiles.concat(" :[File]: ").indexOf(" :[File]: " + resName + " :[File]: ") == -1) {
            loadZipResource(resName, mode);
        }
        // This is also a substring match, so "a.png" is found when "data.png" is listed, and the
        // entry may come from any scanned file.
        if (View_FLAME.zipEntryList.indexOf(entryName) != -1) {
            logMessage("ZIP file found at LIST:" + entryName);
            found = true;
        }
        return found;
    }

/*
 * A SurfaceView that builds a per-frame sprite list of up to 320 entries spread over layers. It
 * also holds the image, audio and text state as statics shared by all instances.
 */
    static int initialVar9;
    static int sharedFlag;
    private static int loadStep;
    private static int listScroll;
    private static int listBase;
    public static int stateFlag;
    public static String message = "";
    private static int bgmVolumeScale = 84;
    private static int seVolumeScale = 90;
    public int viewState;
    public int viewSubState;
    private int drawStatus;
    public int renderFlag;

    // ZIP内の指定ファイルを復号しながらアプリ領域へ書き出す
    private static boolean extractZipEntry(String resName, String entryName, String outName, int mode) {
        boolean result = false;
        logMessage("RES_file:" + resName + " name:" + entryName);
        InputStream stream = appContext.getResources().openRawResource(RawResourceLookup.resourceIdFor(resName));
        ZipInputStream zipStream = new ZipInputStream(stream);
        try {
            while (true) {
                ZipEntry nextEntry = zipStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                if (nextEntry.isDirectory()) {
                    logMessage("DIR:" + nextEntry.getName());
                    zipStream.closeEntry();
                    continue;
                }
                if (nextEntry.getName().equals(entryName)) {
                    logMessage("FILE_HIT:" + nextEntry.getName() + " SIZE:" + nextEntry.getSize());
                    // Mode 0 is private to the app and replaces any existing file of that name.
                    FileOutputStream fileStream = appContext.openFileOutput(outName, 0);
                    BufferedOutputStream out = new BufferedOutputStream(fileStream);
                    // The decode key starts as the low byte of the entry's uncompressed size, e.g.
                    // 1000 bytes gives 1000 & 0xff = 232. An unknown size (-1) gives 255.
                    int key = (int) nextEntry.getSize() & 0xff;
                    while (true) {
                        int read = zipStream.read(readBuffer);
                        if (read == -1) {
                            zipStream.closeEntry();
                            out.close();
                            zipStream.close();
                            return true;
                        }
                        // DecodeFilter returns the key for the next chunk, so chunks must be
                        // decoded in stream order and the key must never be reset between reads.
                        key = DecodeFilter(readBuffer, read, key);
                        out.write(readBuffer, 0, read);
                    }
                }
                zipStream.closeEntry();
            }
            zipStream.close();
            return true;
        } catch (IOException e) {
            logMessage("\u89e3\u51cd\u30a8\u30e9\u30fc:" + e);
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e1) {}
            }
        }
        return result;
    }

    private int addSprite(int type, int kind, int image, int x, int y, int layer) {
        long currentTimeMillis = System.currentTimeMillis();
        int result;
        // The sprite table holds indices 0 to 319. When it is full, no sprite is added and -1 is
        // returned.
        if (this.currentSprite < 319) {
            this.currentSprite++;
            spriteTypes[this.currentSprite] = (short) (type | 1);
            spriteKinds[this.currentSprite] = (byte) kind;
            spriteImages[this.currentSprite] = image;
            // Only the screen position is scaled, and the result is truncated to int.
            if (scaleMode == 1) {
                spriteXs[this.currentSprite] = (int) (x * scale);
                spriteYs[this.currentSprite] = (int) (y * scale);
            } else {
                spriteXs[this.currentSprite] = x;
                spriteYs[this.currentSprite] = y;
            }
            frameTable[layer][frameIndexes[layer]++] = this.currentSprite;
            // Only kinds 0, 5, 7 and 8 use a loaded image. A missing one is loaded on demand.
            if (spriteKinds[this.currentSprite] == 0 || spriteKinds[this.currentSprite] == 5
                    || spriteKinds[this.currentSprite] == 7 || spriteKinds[this.currentSprite] == 8) {
                if (bitmapCache[spriteImages[this.currentSprite]] == null && imageNames[spriteImages[this.currentSprite]] != null) {
                    loadImage(spriteImages[this.currentSprite], imageNames[spriteImages[this.currentSprite]]);
                    prepareImage(bitmapCache[spriteImages[this.currentSprite]], bankParams[spriteImages[this.currentSprite]],
                            spriteImages[this.currentSprite]);
                } else if (imageTimes[spriteImages[this.currentSprite]] != 0L) {
                    imageTimes[spriteImages[this.currentSprite]] = currentTimeMillis;
                }
            }
            result = this.currentSprite;
        } else {
            result = -1;
        }
        return result;
    }

    // テキストを折り返し表示したときの最大行幅を求める
    private int measureLineWidth(int textId, int mode, int x, int y, int cols, int rows, int limit, float scale) {
        int width;
        if (fragmentActive[textId] == 0) {
            width = 0;
        } else {
            int size = this.charCellWidth;
            if ((mode & 0xff) == 2) {
                size = this.charCellWidth - 1;
            }
            // Mode 2 measures with a font one point smaller, but keeps the full size when scaled.
            int charWidth = (int) ((scale != 1.0F && (mode & 0xff) == 2 ? size + 1 : size) * scale);
            int lineCols = (cols + 1) * 2;
            int hangCount = 0;
            int charCount = 0;
            int column = 0;
            int pos = 0;
            int lineWidth = 0;
            width = 0;
            // This is a do-while, so it reads position 0 before checking the length. An enabled
            // text must be non-empty.
            do {
                if (fragmentText[textId].charAt(pos) == '$') {
                    // A '$' forces a line break unless the column is already at a line start. Only
                    // text at or after fragmentCounter is measured.
                    if (fragmentCounter[textId] <= pos && column != column / lineCols * lineCols) {
                        column = (column / lineCols + 1) * lineCols;
                    }
                    pos++;
                } else if (fragmentText[textId].charAt(pos) == '{') {
                    pos++;
                } else if (fragmentText[textId].charAt(pos) == '}') {
                    pos++;
                } else if (fragmentText[textId].charAt(pos) == '@') {
                    // An '@' code is four characters long. When the hex digit in its fourth
                    // character is 1, it counts as one character toward limit.
                    if (Integer.parseInt(fragmentText[textId].substring(pos + 3, pos + 4), 16) == 1) {
                        charCount++;
                    }
                    pos += 4;
                } else if (fragmentText[textId].charAt(pos) == '%') {
                    if (pos <= fragmentText[textId].length() - 2 && fragmentText[textId].charAt(pos + 1) == 'd') {
                        pos += 2;
                    } else if (pos <= fragmentText[textId].length() - 8
                            && (fragmentText[textId].charAt(pos + 1) == 'p' || fragmentText[textId].charAt(pos + 1) == 'b')) {
                        pos += 8;
                    } else if (pos <= fragmentText[textId].length() - 6
                            && (fragmentText[textId].charAt(pos + 1) == 'k' || fragmentText[textId].charAt(pos + 1) == 'l')) {
                        pos += 6;
                    } else if (pos <= fragmentText[textId].length() - 4 && fragmentText[textId].charAt(pos + 1) == 's') {
                        charCount++;
                        pos += 4;
                    } else if (pos <= fragmentText[textId].length() - 5 && fragmentText[textId].charAt(pos + 1) == 'n') {
                        if (Integer.parseInt(fragmentText[textId].substring(pos + 4, pos + 5), 16) == 1) {
                            charCount++;
                        }
                        pos += 5;
                    } else if (pos <= fragmentText[textId].length() - 4 && fragmentText[textId].charAt(pos + 1) == 'f') {
                        pos += 4;
                    } else if (pos <= fragmentText[textId].length() - 4 && fragmentText[textId].charAt(pos + 1) == 'w') {
                        charCount++;
                        pos += 4;
                    } else if (pos <= fragmentText[textId].length() - 2 && fragmentText[textId].charAt(pos + 1) == 'x') {
                        pos += 2;
                    } else if (pos <= fragmentText[textId].length() - 2 && fragmentText[textId].charAt(pos + 1) == 'v') {
                        pos += 2;
                    } else if (pos <= fragmentText[textId].length() - 8 && fragmentText[textId].charAt(pos + 1) == 'c') {
                        pos += 8;
                    } else {
                        // any other '%' counts as one character, as in drawTextScaled, but adds no width
                        charCount++;
                        pos++;
                    }
                } else {
                    if (fragmentCounter[textId] <= pos) {
                        int halfWidth = 1;
                        char ch = fragmentText[textId].charAt(pos);
                        // Space, printable ASCII and half-width katakana take one column and count
                        // as half width. Every other character takes two.
                        if (ch != ' ' && (ch < '!' || ch > '~') && (ch < '\uff61' || ch > '\uff9f')) {
                            halfWidth = 0;
                        }
                        // 行末の句読点はぶら下げる
                        if (column % lineCols >= lineCols - 2) {
                            if (column % lineCols == lineCols - 2 && (ch == '\u3001' || ch == '\u3002' || ch == '\uff01'
                                    || ch == '\uff1f' || ch == '\u300f')) {
                                hangCount++;
                            } else {
                                column = (column / lineCols + 1) * lineCols;
                            }
                        }
                        // Width only grows for characters within the first limit + 1 counted
                        // characters and within rows lines. Characters past either bound still
                        // advance the column.
                        if (charCount < limit + 1 && column < lineCols * rows) {
                            switch (mode & 0xff) {
                                case 0:
                                case 2:
                                    if (column % lineCols == 0) {
                                        lineWidth = 0;
                                    }
                                    if (halfWidth == 1) {
                                        lineWidth += charWidth;
                                    } else {
                                        lineWidth += charWidth << 1;
                                    }
                                    if (width <= lineWidth) {
                                        width = lineWidth;
                                    }
                                    break;
                                case 1:
                                    if (column % lineCols == 0) {
                                        lineWidth = 0;
                                    }
                                    if (halfWidth == 1) {
                                        // Mode 1 uses fixed widths of 6 and 12 pixels whatever the
                                        // font size or scale.
                                        lineWidth += 6;
                                    } else {
                                        lineWidth += 12;
                                    }
                                    if (width <= lineWidth) {
                                        width = lineWidth;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (halfWidth == 0) {
                            // A full-width character that would start on the last column of a line
                            // skips to the next line instead of splitting.
                            if (column == (column / lineCols + 1) * lineCols - 1) {
                                column = (column / lineCols + 1) * lineCols;
                            } else {
                                column += 2;
                            }
                        } else {
                            column++;
                        }
                        charCount++;
                    }
                    pos++;
                }
            } while (fragmentText[textId].length() > pos);
        }
        return width;
    }

    private int addClippedSprite(int type, int kind, int image, int x, int y, int layer, int srcX, int srcY,
                                 int width, int height) {
        long currentTimeMillis = System.currentTimeMillis();
        int result;
        if (this.currentSprite < 319) {
            this.currentSprite++;
            // Same as addSprite, but with a different type bit and a source rectangle. srcX, srcY,
            // width and height are stored unscaled in params 0 to 3.
            spriteTypes[this.currentSprite] = (short) (type | 5);
            spriteKinds[this.currentSprite] = (byte) kind;
            spriteImages[this.currentSprite] = image;
            if (scaleMode == 1) {
                spriteXs[this.currentSprite] = (int) (x * scale);
                spriteYs[this.currentSprite] = (int) (y * scale);
            } else {
                spriteXs[this.currentSprite] = x;
                spriteYs[this.currentSprite] = y;
            }
            drawParams[this.currentSprite][0] = srcX;
            drawParams[this.currentSprite][1] = srcY;
            drawParams[this.currentSprite][2] = width;
            drawParams[this.currentSprite][3] = height;
            frameTable[layer][frameIndexes[layer]++] = this.currentSprite;
            if (spriteKinds[this.currentSprite] == 0 || spriteKinds[this.currentSprite] == 5
                    || spriteKinds[this.currentSprite] == 7 || spriteKinds[this.currentSprite] == 8) {
                if (bitmapCache[spriteImages[this.currentSprite]] == null && imageNames[spriteImages[this.currentSprite]] != null) {
                    loadImage(spriteImages[this.currentSprite], imageNames[spriteImages[this.currentSprite]]);
                    prepareImage(bitmapCache[spriteImages[this.currentSprite]], bankParams[spriteImages[this.currentSprite]],
                            spriteImages[this.currentSprite]);
                } else if (imageTimes[spriteImages[this.currentSprite]] != 0L) {
                    imageTimes[spriteImages[this.currentSprite]] = currentTimeMillis;
                }
            }
            result = this.currentSprite;
        } else {
            result = -1;
        }
        return result;
    }

    /**
     * Loads and prepares the image only the first time it is needed, and only if a name is
     * registered for it.
     */
    public static void ensureBankLoaded(int index) {
        if (bitmapCache[index] == null && imageNames[index] != null) {
            loadImage(index, imageNames[index]);
            prepareImage(bitmapCache[index], bankParams[index], index);
        }
    }

    private static void playBgm(int bank, int loop) {
        // Only banks 0 and 1 are played.
        if (bank <= 1) {
            if (mediaPlayers[bank] == null) {
                logMessage("player:null");
            } else {
                logMessage("player:bank:" + bank + "bgm_name[bank]:" + bgmNames[bank]);
                // Sound modes 2 and above record no state and play nothing.
                if (bgmMode < 2) {
                    // The integer product is divided by 100 before the float division, e.g.
                    // bgmVolume 73 and bank volume 80 give 5840 / 100 = 58, then 0.58.
                    float volume = bgmVolume * bankVolumes[bank] / 100 / 100.0F;
                    bgmStates[bank] = 1;
                    bgmLoops[bank] = loop;
                    try {
                        // Loop 0 repeats forever with state 1. Any other value plays once with
                        // state 2.
                        if (loop == 0) {
                            mediaPlayers[bank].setLooping(true);
                        } else {
                            mediaPlayers[bank].setLooping(false);
                            bgmStates[bank] = 2;
                        }
                        mediaPlayers[bank].seekTo(0);
                        mediaPlayers[bank].setVolume(volume, volume);
                        mediaPlayers[bank].start();
                    } catch (Exception e) {
                        logMessage("bgm_play:" + e);
                    }
                }
            }
        }
    }

    // 選択肢ウィンドウの描画
    private void drawSelectList(int x, int y, float scale) {
        int offsetX;
        // Layout 2 shifts the whole window 60 pixels right.
        if (layoutMode == 2) {
            offsetX = 60;
        } else {
            offsetX = 0;
        }
        // Reset on every draw, so -1 after the items are drawn means no item was touched.
        touchedChoice = -1;
        drawTextScaled(3, 256, x + offsetX, y + (int) (-99.0F * scale), 14, 1, 28, scale);
        drawSpriteGroup(8, 1, -1, x + offsetX, y + (int) (-106.0F * scale), 8, 236, 24, spriteIds[14], 0, scale);
        // These values go on the sprite just added by addScaledSprite, so nothing may add a sprite
        // in between.
        drawParams[currentSprite][4] = 192;
        drawParams[currentSprite][5] = 63;
        drawTextScaled(32, 258, x + offsetX, y + (int) (114.0F * scale), 14, 1, 28, scale);
        drawSpriteGroup(8, 1, -1, x + offsetX, y + (int) (108.0F * scale), 8, 236, 20, spriteIds[14], 0, scale);
        drawParams[currentSprite][4] = 160;
        drawParams[currentSprite][5] = 63;
        if (itemCount == 3) {
            for (int item = 0; item < 3; item++) {
                // Three items sit 61 pixels apart, starting 58 pixels above y.
                drawChoiceItem(item, x + offsetX, y + (int) ((item * 61 - 66 + 8) * scale),
                        settings.vars[iconBase + choiceOffsets[item]], scale);
            }
        } else if (itemCount == 2) {
            drawChoiceItem(0, x + offsetX, y + (int) (-38.0F * scale), settings.vars[iconBase + choiceOffsets[0]], scale);
            drawChoiceItem(1, x + offsetX, y + (int) (44.0F * scale), settings.vars[iconBase + choiceOffsets[1]], scale);
        } else if (itemCount == 1) {
            drawChoiceItem(0, x + offsetX, y + (int) (3.0F * scale), settings.vars[iconBase + choiceOffsets[0]], scale);
        } else {
            // With more than three items the list scrolls at a 46-pixel pitch. Only items whose
            // offset lies strictly between -46 and 184 are drawn. A count of 0 draws no items.
            for (int item = 0; item < itemCount; item++) {
                if (item * 46 - listScroll > -46 && item * 46 - listScroll < 184) {
                    drawChoiceItem(item, x + offsetX, y + (int) ((item * 46 - 66 - listScroll) * scale),
                            settings.vars[iconBase + choiceOffsets[item]], scale);
                }
            }
        }
        if (touchedChoice != -1) {
            logMessage("SL_W_touch:" + touchedChoice);
        }
    }

    private void applyImageFilter(int flags, int unused, int softLevel, int level) {
        // The pixels are read once before any filter and written back once after all of them.
        readBitmapToBuffer();
        // Filters run in a fixed order: soft, then sepia, then saturation or monotone. Saturation
        // wins when both bits 4 and 8 are set.
        if ((flags & 2) != 0) {
            SoftFilter(bitmapPixels, frameBuffer, 0, 0, frameBuffer.length, 1, softLevel);
        }
        if ((flags & 1) != 0) {
            SepiaFilter(bitmapPixels, frameBuffer, 0, 0, frameBuffer.length, 1, level);
        }
        if ((flags & 4) != 0) {
            SaturationFilter(bitmapPixels, frameBuffer, 0, 0, frameBuffer.length, 1, level);
        } else if ((flags & 8) != 0) {
            MonotoneFilter(bitmapPixels, frameBuffer, 0, 0, frameBuffer.length, 1, level);
        }
        writeBufferToBitmap();
    }

    private void addPlainItem(int type, int kind, int x, int y, int layer, int cols, int rows) {
        drawTextScaled(type, kind, x, y, layer, cols, rows, 1.0F);
    }

    private void drawTextLine(int x, int y, int layer, String s, int size, int color, int alpha) {
        char first = s.charAt(0);
        // The lead-in is half the size before a full-width first character and a quarter before a
        // half-width one.
        int offset = first != ' ' && (first < '!' || first > '~') && (first < '\uff61' || first > '\uff9f')
                ? size >> 1 : size >> 2;
        for (int index = 0; index < s.length(); index++) {
            char current = s.charAt(index);
            drawSpriteGroup(8, 4, -1, x + offset, y + size, layer, current, size, color, 1);
            // The two alpha parameters always sum to 255. They apply to the sprite putSprite just
            // added, so they must follow it directly.
            drawParams[currentSprite][4] = alpha;
            drawParams[currentSprite][5] = 255 - alpha;
            // Full-width characters advance by size and others by size / 2, e.g. 24 and 12 for
            // size 24.
            offset = current != ' ' && (current < '!' || current > '~') && (current < '\uff61' || current > '\uff9f')
                    ? offset + size : (size >> 1) + offset;
        }
    }

    public static void setBankName(int index, String name) {
        loadImage(index, name);
        // A zero time keeps addSprite and addClippedSprite from stamping this image with a use
        // time.
        imageTimes[index] = 0L;
    }

    private void blitBitmap(Bitmap source, int x, int y, int mode) {
        // bitmapPixels is only refilled when the source object differs from the previous call's
        // source or that call copied a region, so repeated copies of one bitmap skip the pixel
        // transfer.
        if (source != this.lastBitmap || this.lastRegion != null) {
            IntBuffer buffer = IntBuffer.wrap(bitmapPixels);
            ((Buffer) buffer).position(0);
            source.copyPixelsToBuffer(buffer);
        }
        SubTRNCopy(bitmapPixels, frameBuffer, x, y, source.getWidth(), source.getHeight(), mode, backBuffer.getWidth(), backBuffer.getHeight());
        this.lastBitmap = source;
        this.lastRegion = null;
    }

    private void blitBitmapRegion(Bitmap source, int srcX, int srcY, int dstX, int dstY, int width, int height, int mode) {
        Rect window = new Rect(srcX, srcY, srcX + width, srcY + height);
        if (source != this.lastBitmap || !window.equals(this.lastRegion)) {
            Bitmap region = Bitmap.createBitmap(source, srcX, srcY, width, height).copy(Bitmap.Config.ARGB_8888, true);
            IntBuffer buffer = IntBuffer.wrap(bitmapPixels);
            ((Buffer) buffer).position(0);
            region.copyPixelsToBuffer(buffer);
            if (source != region) {
                // Frees the temporary cropped copy right away instead of leaving it to the
                // collector.
                region.recycle();
            }
        }
        SubTRNCopy(bitmapPixels, frameBuffer, dstX, dstY, width, height, mode, backBuffer.getWidth(), backBuffer.getHeight());
        this.lastBitmap = source;
        this.lastRegion = window;
    }

    private static void loadScript(String s) {
        loadResource(s);
        logMemory("STR LOAD:");
        settings.sysVars[2] = 0;
        settings.sysVars[3] = 1;
        settings.sysVars[4] = 2;
        settings.sysVars[32] = 1;
        reloadData();
        settings.sysVars[7] = 1;
        settings.sysVars[9] = initialVar9;
        AppUtil.muteFlag = settings.sysVars[8];
        // Levels run 0 to 8, with each step worth 12.5 percent before the scale, e.g. level 1
        // gives 7 * 125 * 84 / 1000 = 73, and SE level 2 gives 6 * 125 * 90 / 1000 = 67.
        bgmVolume = (8 - settings.sysVars[3]) * 125 * bgmVolumeScale / 1000;
        seVolume = (8 - (settings.sysVars[4] & 0xff)) * 125 * seVolumeScale / 1000;
        // sysVars[4] packs the SE level in its low byte and the voice level in its second byte. Voice
        // has no extra scale, so level 0 gives 100.
        voiceVolume = (8 - (settings.sysVars[4] >> 8 & 0xff)) * 125 / 10;
        bgmMode = settings.sysVars[10];
        settings.recentLogs[0] = savedLabelA;
        settings.recentLogs[1] = savedLabelB;
        applySettings();
        loadStep = 0;
        settings.indexLabels(0);
    }

    // 設定値(sysVars[3]/[4]/[8])から音量を計算し直し、再生中のBGMに反映する
    private static void applySettings() {
        AppUtil.muteFlag = settings.sysVars[8];
        bgmVolume = (8 - settings.sysVars[3]) * 125 * bgmVolumeScale / 1000;
        seVolume = (8 - (settings.sysVars[4] & 0xff)) * 125 * seVolumeScale / 1000;
        voiceVolume = (8 - (settings.sysVars[4] >> 8 & 0xff)) * 125 / 10;
        applyBgmVolume(0);
        applyBgmVolume(1);
    }

    // 指定行の先頭位置を求め、fragmentCounterに記録する
    private static boolean findLineStart(int textId, int cols, int line) {
        boolean result = false;
        fragmentCounter[textId] = 0;
        if (line == 0) {
            result = true;
        } else {
            if (fragmentActive[textId] != 0) {
                int lineCols = (cols + 1) * 2;
                int length = fragmentText[textId].length();
                int column = 0;
                int pos = 0;
                do {
                    if (fragmentText[textId].charAt(pos) == '$') {
                        if (column != column / lineCols * lineCols) {
                            column = (column / lineCols + 1) * lineCols;
                        }
                        pos++;
                        if (column / lineCols == line) {
                            break;
                        }
                    } else if (fragmentText[textId].charAt(pos) == '{') {
                        pos++;
                    } else if (fragmentText[textId].charAt(pos) == '%') {
                        if (pos <= length - 2 && (fragmentText[textId].charAt(pos + 1) == 'x' || fragmentText[textId].charAt(pos + 1) == 'v')) {
                            pos += 2;
                        } else if (pos <= length - 8 && fragmentText[textId].charAt(pos + 1) == 'c') {
                            pos += 8;
                        } else if (pos <= length - 4 && fragmentText[textId].charAt(pos + 1) == 'f') {
                            pos += 4;
                        } else if (pos <= length - 5 && fragmentText[textId].charAt(pos + 1) == 'n') {
                            pos += 5;
                        } else if (pos <= length - 6 && fragmentText[textId].charAt(pos + 1) == 'k') {
                            pos += 6;
                        } else {
                            pos++;
                        }
                    } else {
                        char ch = fragmentText[textId].charAt(pos);
                        if (column % lineCols >= lineCols - 2) {
                            if (column % lineCols == lineCols - 2 && (ch == '\u3001' || ch == '\u3002' || ch == '\uff01'
                                    || ch == '\uff1f' || ch == '\u300f')) {
                                // Hanging punctuation takes two columns here whatever its own
                                // width, which pushes the column to the line end.
                                column += 2;
                            } else {
                                column = (column / lineCols + 1) * lineCols;
                                // The wrapped character is not consumed, so it is counted again as
                                // the first character of the next line.
                                pos--;
                            }
                        } else if (ch != ' ' && (ch < '!' || ch > '~')
                                && (ch < '\uff61' || ch > '\uff9f')) {
                            column += 2;
                        } else {
                            column++;
                        }
                        pos++;
                        if (column / lineCols == line) {
                            break;
                        }
                    }
                } while (length > pos);
                fragmentCounter[textId] = pos;
                if (length > pos) {
                    result = true;
                }
                return result;
            }
            result = true;
        }
        return result;
    }

    // ZIP内の指定ファイルをバイト配列として読み込む
    private static byte[] readArchiveEntry(String resName, String entryName, int mode) {
        int offset = 0;
        logMessage("RES_file:" + resName + " name:" + entryName);
        // null when the archive has no such entry: loadImage then shows the dummy image.
        byte[] data = null;
        InputStream stream = appContext.getResources().openRawResource(RawResourceLookup.resourceIdFor(resName));
        logMessage("ZIP open:" + entryName);
        ZipInputStream zipStream = new ZipInputStream(stream);
        try {
            while (true) {
                ZipEntry nextEntry = zipStream.getNextEntry();
                if (nextEntry == null) {
                    break;
                }
                if (nextEntry.isDirectory()) {
                    logMessage("DIR:" + nextEntry.getName());
                    zipStream.closeEntry();
                    continue;
                }
                if (nextEntry.getName().equals(entryName)) {
                    logMessage("FILE_HIT:" + nextEntry.getName() + " SIZE:" + nextEntry.getSize());
                    data = new byte[(int) nextEntry.getSize()];
                    while (true) {
                        int read = zipStream.read(readBuffer);
                        if (read == -1) {
                            zipStream.closeEntry();
                            zipStream.close();
                            return data;
                        }
                        System.arraycopy(readBuffer, 0, data, offset, read);
                        offset += read;
                    }
                }
                zipStream.closeEntry();
            }
            zipStream.close();
            return data;
        } catch (IOException e) {
            logMessage("\u89e3\u51cd\u30a8\u30e9\u30fc");
            if (zipStream != null) {
                try {
                    zipStream.close();
                } catch (IOException e1) {}
            }
            data = null;
        }
        return data;
    }

    public static void stopBgm(int bank) {
        // Does nothing for banks above 1 or for a bank that is not playing.
        if (bank <= 1 && bgmStates[bank] >= 1) {
            bgmStates[bank] = 0;
            try {
                if (mediaPlayers[bank] != null) {
                    mediaPlayers[bank].stop();
                    // A stopped MediaPlayer must be prepared again before it can be started, so
                    // playBgm can restart it with seekTo and start.
                    mediaPlayers[bank].prepare();
                }
            } catch (Exception e) {
                logMessage("bgm_stop:" + e);
            }
        }
    }

    private static void setSoftKey(int slot, int image) {
        // A repeated call with the same image is a no-op, so the image is not acquired twice.
        if (softKeys[slot] != image) {
            // -1 marks an empty slot with nothing to release.
            if (softKeys[slot] != -1) {
                clearCodeSlot(softKeys[slot]);
            }
            setCodeSlot(image);
            softKeys[slot] = image;
        }
    }

    private static void loadBgm(int bank, String name) {
        logMessage("RES_name:" + name);
        if (bank <= 1) {
            bgmNames[bank] = name;
            try {
                if (mediaPlayers[bank] != null) {
                    // The previous player is released before its slot is replaced, so its native
                    // resources are freed.
                    mediaPlayers[bank].release();
                    mediaPlayers[bank] = null;
                }
                // MediaPlayer.create returns null on failure. playBgm then only logs and plays
                // nothing.
                mediaPlayers[bank] = MediaPlayer.create(appContext, RawResourceLookup.resourceIdFor(name));
            } catch (Exception e) {
                logMessage("e:" + e);
            }
        }
    }
    /** 現在フレームの入力ビット */
	public static int keyFlags = 0;
	public Bitmap bitmap;
	public Canvas frameCanvas;
	static int frameWidth;
	static int frameHeight;
	private int dragDeltaY;
	private static int speakerNameLoaded;
	private static int speakerIndex;
	private static int requestedSegment;

	private void copyBitmapMasked(Bitmap src, int destX, int destY, int maskBits) {
		// The pixel copy is skipped when src was the last bitmap drawn and was drawn whole, which
		// relies on bitmapPixels still holding its pixels. bitmapPixels exists only when useBitmap
		// is non-zero, and it must hold width * height of src.
		if (src != lastBitmap || lastRegion != null) {
			IntBuffer buf = IntBuffer.wrap(bitmapPixels);
			buf.position(0);
			src.copyPixelsToBuffer(buf);
		}
		MaskTRNCopy(bitmapPixels, frameBuffer, dataBuffer, destX, destY, src.getWidth(), src.getHeight(), maskBits,
				backBuffer.getWidth(), backBuffer.getHeight());
		lastBitmap = src;
		lastRegion = null;
	}

	/**
	 * Blits a sub-rectangle of src bitmap into the frame buffer at destX,destY.
	 */
	private void copyBitmapRegion(Bitmap src, int srcX, int srcY, int destX, int destY, int regionW, int regionH,
			int maskBits) {
		Rect window = new Rect(srcX, srcY, srcX + regionW, srcY + regionH);
		if (src != lastBitmap || !window.equals(lastRegion)) {
			Bitmap region = Bitmap.createBitmap(src, srcX, srcY, regionW, regionH)
					.copy(Bitmap.Config.ARGB_8888, true);
			IntBuffer buf = IntBuffer.wrap(bitmapPixels);
			buf.position(0);
			region.copyPixelsToBuffer(buf);
			// Only the temporary copy is recycled here. The comparison keeps src itself from being
			// recycled.
			if (src != region) {
				region.recycle();
			}
		}
		MaskTRNCopy(bitmapPixels, frameBuffer, dataBuffer, destX, destY, regionW, regionH, maskBits,
				backBuffer.getWidth(), backBuffer.getHeight());
		lastBitmap = src;
		lastRegion = window;
	}

	private static void logMemory(String msg) {
		if ((debugEnabled & 1) != 0) {
			logBuffer[logIndex++] = msg;
			// This wraps logIndex to 0..7 to match the 8-entry logBuffer ring.
			logIndex &= 7;
			logMessage("MEM:" + Runtime.getRuntime().freeMemory() + " " + msg);
		}
	}

	/**
	 * Parses a text fragment into the indexed fragment arrays.
	 *
	 * Parses command tokens (%p, %n, %k, %l, etc.) into charDelays[index] entries and
	 * counts visible characters. When logEnabled is set and index is 0, the text is
	 * also written to logLines and kept in fragment slot 34.
	 *
	 * @param index   fragment slot index
	 * @param sourceString input text to parse
	 * @return number of break and end markers parsed
	 */
	private static int parseFragment(int index, String sourceString) {
		int parsedCount = 0;
		int savedToken = 0;
		String savedTokenText = "";

		if (index == 0 && logEnabled != 0) {
			pendingFlags = 0;
			messageVoice = 0;
		}

		// Bit 0 of sysVars[0] turns off logging for this call only. The saved value is restored
		// once parsing ends.
		int savedLogEnabled = logEnabled;
		if ((settings.sysVars[0] & 1) != 0) {
			logEnabled = 0;
		}

		fragmentActive[index] = 1;
		fragmentText[index] = sourceString;

		if (index == 0 && logEnabled != 0) {
			logLines[logCount % logLineCapacity] = "";
		}

		// charDelays gets one entry per source character. Each pass consumes at least one
		// character and adds at most one entry, so charCounts stays in range. An empty
		// sourceString throws at charAt(0).
		charDelays[index] = new int[sourceString.length()];
		charCounts[index] = 0;
		fragmentPos[index] = 0;
		flags[index] = 0;
		defaultColors[index] = colorTable[index];
		fragmentCounter[index] = 0;

		String logOutput = "";
		int readPos = 0;
		int visibleChars = 0;

		if (index == 0 && logEnabled != 0) {
			String hexColor = Integer.toString(colorTable[index], 16);
			// This pads the colour to six hex digits. Example: 0xff80 gives "ff80", which becomes
			// "00ff80".
			StringBuffer hex = new StringBuffer("000000");
			hex.delete(0, hexColor.length());
			hex.insert(6 - hexColor.length(), hexColor);
			String colorStr = hex.toString();
			hex.setLength(0);
			if (index == 0 && logEnabled != 0) {
				logOutput = "".concat("%c" + colorStr);
			}
		}

		while (true) {
			// Every entry starts at 100 and the branches below overwrite it.
			charDelays[index][charCounts[index]] = 100; // default delay
			char ch = sourceString.charAt(readPos);

			if (ch == '$') {
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(readPos, readPos + 1));
				}
				if (savedToken == 1) {
					logOutput = logOutput.concat(savedTokenText);
				}
				if (charCounts[index] != 0) {
					// '$' adds no entry of its own. It raises the delay of the previous character
					// to 300.
					charDelays[index][charCounts[index] - 1] = 300; // extra delay
				}
				parsedCount++;
				readPos++;
			} else if (ch == '}') {
				if (charCounts[index] == 0) {
					charCounts[index]++;
				}
				// The 65535 sentinel sits on the last counted character, and flags keeps its
				// position. If no characters came first, one empty entry is counted so the
				// sentinel has a slot.
				charDelays[index][charCounts[index] - 1] = 65535; // sentinel
				flags[index] = charCounts[index] - 1;
				parsedCount++;
				readPos++;
			} else if (ch == '{') {
				readPos++;
			} else if (readPos <= sourceString.length() - 4 && ch == '@') {
				// The form is "@SSy": two hex digits for the speaker and one for the style.
				// Example: "@0a1" gives speaker 10 and style 1. Any speaker of 254 or more takes
				// the else branch. Only 254 adds log text.
				speakerIndex = Integer.parseInt(fragmentText[index].substring(readPos + 1, readPos + 3), 16);
				int style = Integer.parseInt(fragmentText[index].substring(readPos + 3, readPos + 4), 16);

				if ((style & 1) != 0) {
					// Inline name
					charDelays[index][charCounts[index]] = 66496;
					charCounts[index]++;
					startSceneA(1);
				} else if (speakerIndex < 254) {
					// This recursive call resets all of slot 2's state. Because index is 2, it
					// never writes to the log.
					parseFragment(2, textGroups[1][speakerIndex]);
					speakerNameLoaded = 1;
				} else {
					startSceneA(0);
					clearSavedSlot(2);
				}
				if ((style & 2) == 0 && index == 0 && logEnabled != 0) {
					if (savedToken == 1) {
						// For a %k token the saved text is "%kXXXX", so characters 2 to 6 are its
						// four hex digits. A value below 4096 picks the 80ffff marker colour
						// instead of ffffff.
						boolean inBaseArchive = Integer.parseInt(savedTokenText.substring(2, 6), 16) < 4096;
						if (speakerIndex == 254) { // narrator/unnamed
							logOutput = logOutput.concat(" $%f01%cffff80\u226a\u226b%v$");
						}
						if (!inBaseArchive) {
							if (speakerIndex < 254) {
								logOutput = logOutput.concat(" $%f01%cffff80\u226a" + textGroups[1][speakerIndex]
										+ "%cffffff \u266a%cffff80\u226b%v$");
							}
						} else if (speakerIndex < 254) {
							logOutput = logOutput.concat(" $%f01%cffff80\u226a" + textGroups[1][speakerIndex]
									+ "%c80ffff \u266a%cffff80\u226b%v$");
						}
						logOutput = logOutput.concat(savedTokenText);
					} else {
						if (speakerIndex < 254) { // normal character
							logOutput = logOutput.concat(
									" $%f01\u3010" + textGroups[1][speakerIndex] + "%cffffff\u3011%v$");
						}
						if (speakerIndex == 254) { // empty nameplate
							logOutput = logOutput.concat(" $%f01\u3010\u3011%v$");
						}
					}
				}
				readPos += 4;
			} else if (readPos <= sourceString.length() - 2 && ch == '%' && sourceString.charAt(readPos + 1) == 'd') {
				// Mark end of line
				if (charCounts[index] == 0) {
					charCounts[index]++;
				}
				charDelays[index][charCounts[index] - 1] = 65535; // sentinel
				flags[index] = charCounts[index] - 1;
				parsedCount++;
				readPos += 2;
			} else if (readPos <= sourceString.length() - 4 && ch == '%' && sourceString.charAt(readPos + 1) == 'w') {
				// Wait delay
				charDelays[index][charCounts[index]] = Integer.parseInt(
						fragmentText[index].substring(readPos + 2, readPos + 4), 16) * 10 + 65536;
				charCounts[index]++;
				readPos += 4;
			} else if (readPos <= sourceString.length() - 4 && ch == '%' && sourceString.charAt(readPos + 1) == 's') {
				// Scene select
				requestedSegment = Integer.parseInt(fragmentText[index].substring(readPos + 2, readPos + 4), 16);
				charDelays[index][charCounts[index]] = 66176;
				charCounts[index]++;
				// startSceneB runs only when the segment changes, so repeating the same %s does
				// nothing.
				if (currentSegment != requestedSegment) {
					startSceneB(1);
					currentSegment = requestedSegment;
				}
				readPos += 4;
			} else if (readPos <= sourceString.length() - 5 && ch == '%' && sourceString.charAt(readPos + 1) == 'n') {
				// Speaker name
				speakerIndex = Integer.parseInt(fragmentText[index].substring(readPos + 2, readPos + 4), 16);
				int style = Integer.parseInt(fragmentText[index].substring(readPos + 4, readPos + 5), 16);

				if ((style & 1) != 0) {
					charDelays[index][charCounts[index]] = 66496;
					charCounts[index]++;
					startSceneA(1);
				} else if (speakerIndex < 254) {
					parseFragment(2, textGroups[1][speakerIndex]);
					speakerNameLoaded = 1;
				} else {
					startSceneA(0);
					clearSavedSlot(2);
				}
				if ((style & 2) == 0 && index == 0 && logEnabled != 0) {
					if (savedToken == 1) {
						boolean inBaseArchive = Integer.parseInt(savedTokenText.substring(2, 6), 16) < 4096;
						if (speakerIndex == 254) {
							logOutput = logOutput.concat(" $%f01%cffff80\u226a\u226b%v$");
						}
						if (!inBaseArchive) {
							if (speakerIndex < 254) {
								logOutput = logOutput.concat(" $%f01%cffff80\u226a" + textGroups[1][speakerIndex]
										+ "%cffffff \u266a%cffff80\u226b%v$");
							}
						} else if (speakerIndex < 254) {
							logOutput = logOutput.concat(" $%f01%cffff80\u226a" + textGroups[1][speakerIndex]
									+ "%c80ffff \u266a%cffff80\u226b%v$");
						}
						logOutput = logOutput.concat(savedTokenText);
					} else {
						if (speakerIndex < 254) {
							logOutput = logOutput.concat(
									" $%f01\u3010" + textGroups[1][speakerIndex] + "%cffffff\u3011%v$");
						}
						if (speakerIndex == 254) {
							logOutput = logOutput.concat(" $%f01\u3010\u3011%v$");
						}
					}
				}
				readPos += 5;
			} else if (readPos <= sourceString.length() - 6 && ch == '%' && sourceString.charAt(readPos + 1) == 'k') {
				int voiceId = Integer.parseInt(fragmentText[index].substring(readPos + 2, readPos + 6), 16);
				// logEnabled may have been cleared above by sysVars[0] bit 0, so that bit is
				// checked again to keep page and choice handling active.
				boolean logMode = (logEnabled == 0 && (settings.sysVars[0] & 1) != 0) || logEnabled != 0;

				// Bit 0 of pendingFlags blocks further %k or %l tokens once a choice has been
				// taken. It is cleared only when slot 0 starts with logging enabled.
				if (index == 0 && logMode && (pendingFlags & 1) == 0) {
					pendingFlags |= 6;
					messageVoice = voiceId + 1;
					if (logEnabled != 0) {
						savedToken = 1;
						savedTokenText = fragmentText[index].substring(readPos, readPos + 6);
						logOutput = logOutput.concat(savedTokenText);
					}
				}
				readPos += 6;
			} else if (readPos <= sourceString.length() - 6 && ch == '%' && sourceString.charAt(readPos + 1) == 'l') {
				int voiceId = Integer.parseInt(fragmentText[index].substring(readPos + 2, readPos + 6), 16);
				boolean logMode = (logEnabled == 0 && (settings.sysVars[0] & 1) != 0) || logEnabled != 0;

				if (index == 0 && logMode && (pendingFlags & 1) == 0) {
					pendingFlags |= 10;
					messageVoice = voiceId + 1;
					if (logEnabled != 0) {
						savedToken = 1;
						savedTokenText = "%k".concat(fragmentText[index].substring(readPos + 2, readPos + 6));
						logOutput = logOutput.concat(savedTokenText);
					}
				}
				readPos += 6;
			} else if (readPos <= sourceString.length() - 8 && ch == '%' && sourceString.charAt(readPos + 1) == 'b') {
				// Background effect
				bgFlags = Integer.parseInt(fragmentText[index].substring(readPos + 2, readPos + 4), 16);
				bgTransition = Integer.parseInt(fragmentText[index].substring(readPos + 4, readPos + 6), 16);
				// The high nibble is the fade type and the low nibble is the effect type. Example:
				// 0x37 gives fade 3 and effect 7.
				int fadeType = bgTransition >> 4;
				bgTransition &= 0xf;

				// Effects 1 and 3 to 7 read the last byte as a transition parameter and set flag
				// bit 2. All others store it as an effect parameter.
				if (bgTransition == 1 || (bgTransition >= 3 && bgTransition <= 7)) {
					bgFlags |= 2;
					nextBg = Integer.parseInt(fragmentText[index].substring(readPos + 6, readPos + 8), 16);
					if (bgTransition == 7) {
						buildFadeBuffer(fadeType);
					}
				} else {
					currentBg = Integer.parseInt(fragmentText[index].substring(readPos + 6, readPos + 8), 16);
				}
				backgroundX = 0;
				backgroundY = 0;
				bgEffectTimer = 0;
				bgEffectStep = 0;
				readPos += 8;
			} else if (readPos <= sourceString.length() - 8 && ch == '%' && sourceString.charAt(readPos + 1) == 'p') {
				// Image composite
				int srcY = 0;
				int srcX;

				// The seventh character picks the source row and column. The sixth digit is ORed
				// into srcX. Example: case 7 with digit 3 gives 256 | 3 = 259.
				switch (Integer.parseInt(fragmentText[index].substring(readPos + 6, readPos + 7), 16)) {
					case 0:
						srcY = 70;
						srcX = 0;
						break;
					case 1:
						srcY = 120;
						srcX = 0;
						break;
					case 2:
						srcY = 170;
						srcX = 0;
						break;
					case 3:
						srcY = 20;
						srcX = 0;
						break;
					case 4:
						srcY = 220;
						srcX = 0;
						break;
					case 5:
						srcY = 45;
						srcX = 0;
						break;
					case 6:
						srcY = 195;
						srcX = 0;
						break;
					case 7:
						srcY = 120;
						srcX = 256;
						break;
					case 8:
						srcY = 120;
						srcX = 0;
						break;
					case 9:
						srcY = 120;
						srcX = 512;
						break;
					default:
						srcX = 0;
						break;
				}
				initSlot(Integer.parseInt(fragmentText[index].substring(readPos + 2, readPos + 3), 16),
						Integer.parseInt(fragmentText[index].substring(readPos + 3, readPos + 4), 16),
						Integer.parseInt(fragmentText[index].substring(readPos + 4, readPos + 5), 16),
						srcX | Integer.parseInt(fragmentText[index].substring(readPos + 5, readPos + 6), 16), srcY, 80,
						Integer.parseInt(fragmentText[index].substring(readPos + 7, readPos + 8), 16));
				readPos += 8;
			} else if (readPos <= sourceString.length() - 2 && ch == '%'
					&& (sourceString.charAt(readPos + 1) == 'x' || sourceString.charAt(readPos + 1) == 'v')) {
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(readPos, readPos + 2));
				}
				readPos += 2;
			} else if (readPos <= sourceString.length() - 4 && ch == '%' && sourceString.charAt(readPos + 1) == 'f') {
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(readPos, readPos + 4));
				}
				readPos += 4;
			} else if (readPos <= sourceString.length() - 8 && ch == '%' && sourceString.charAt(readPos + 1) == 'c') {
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(readPos, readPos + 8));
				}
				readPos += 8;
			} else {
				// Regular character
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(readPos, readPos + 1));
				}
				// An ideographic space keeps delay 0 when sysVars[6] bit 0 is set, because none of
				// the punctuation tests below match it.
				if (sourceString.charAt(readPos) == '\u3000' && (settings.sysVars[6] & 1) != 0) {
					charDelays[index][charCounts[index]] = 0;
				}
				if (sourceString.charAt(readPos) == '\u3002'
						|| sourceString.charAt(readPos) == '\u3001'
						|| sourceString.charAt(readPos) == '\uff01'
						|| sourceString.charAt(readPos) == '\uff1f') {
					charDelays[index][charCounts[index]] = 200;
				} else if (sourceString.charAt(readPos) == '\u30fb') {
					charDelays[index][charCounts[index]] = 250;
				} else if (sourceString.charAt(readPos) == '\u2026') {
					charDelays[index][charCounts[index]] = 300;
				}
				readPos++;
				charCounts[index]++;
				visibleChars = 1;
			}

			// A command too short to fit before the end fails its length guard and is counted as a
			// regular character.
			if (sourceString.length() <= readPos) {
				if (visibleChars == 1 && index == 0 && logEnabled != 0) {
					String logText = logOutput.concat("{");
					// The previous slot 34 text is re-parsed into slot 33 before it is replaced.
					if (fragmentText[34] != null && fragmentText[34].length() > 1) {
						parseFragment(33, fragmentText[34]);
					}

					fragmentText[34] = logText;
					for (int i = 0; i < fragmentText[34].length(); i++) {
						// Only the first " $" is removed, because of the break.
						if (fragmentText[34].regionMatches(true, i, " $", 0, 2)) {
							StringBuffer sb = new StringBuffer(fragmentText[34]);
							sb.delete(i, i + 2);
							fragmentText[34] = sb.toString();
							break;
						}
					}
					for (int i = 0; i < fragmentText[34].length(); i++) {
						if (fragmentText[34].regionMatches(true, i, "$$", 0, 2)) {
							StringBuffer sb = new StringBuffer(fragmentText[34]);
							sb.delete(i, i + 1);
							fragmentText[34] = sb.toString();
						}
					}

					// The log line receives logOutput plus "{" before the edits above. logCount
					// wraps through logLineCapacity slots.
					logLines[logCount % logLineCapacity] = logLines[logCount % logLineCapacity].concat(logText);
					logCount++;
				}

				logEnabled = savedLogEnabled;

				// Bit 4 is set by %k and %l. When slot 0 produced no characters, it is consumed
				// once to call playVoice(messageVoice - 1), and then bit 0 is set.
				if (index == 0 && charCounts[index] == 0 && (pendingFlags & 4) != 0) {
					pendingFlags &= ~4;
					playVoice(messageVoice - 1);
					pendingFlags |= 1;
				}

				fragmentPos[index] = readPos;
				return parsedCount;
			}
		}
	}

	/**
	 * The bitmap is recycled before its reference is dropped, so its pixel memory is freed at
	 * once.
	 */
	public static void releaseSpriteImage(int slot) {
		if (imageNames[cacheSlots[slot]] != null) {
			imageNames[cacheSlots[slot]] = null;
			if (bitmapCache[cacheSlots[slot]] != null) {
				bitmapCache[cacheSlots[slot]].recycle();
				bitmapCache[cacheSlots[slot]] = null;
			}
		}
		// cacheFlags is indexed from 72, so cacheSlots[slot] must be between 72 and 143. Calling
		// this on a slot already reset to 0 would index -72.
		cacheFlags[cacheSlots[slot] - 72] &= ~0x01;
		cacheSlots[slot] = 0;
	}

	/**
	 * Sets up the frame buffer for the given dimensions. Allocates the pixel
	 * buffers and optionally creates a Bitmap for Canvas rendering.
	 */
	private void setupFrame(int w, int h) {
		// Record dimensions
		frameWidth = w;
		frameHeight = h;

		// Allocate frame pixel buffer
		frameBuffer = new int[w * h];

		buildFadeBuffer(0);

		// If useBitmap flag is set, create a Bitmap for direct Canvas drawing
		if (useBitmap != 0) {
			// bitmapPixels matches the frame size and bounds every blit source.
			bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			frameCanvas = new GameCanvas(bitmap);
			bitmapPixels = new int[w * h];
		}

		System.gc();
	}

	private static void loadResource(String path) {
		resourceName = path;
		// Any path containing "ssc" goes to the script loader instead of this raw reader.
		if (path.indexOf("ssc") != -1) {
			loadScriptResource(path);
		} else {
			logMessage("RES_name:" + path);

			byte[] rawData = null;
			Resources res = appContext.getResources();
			try {
				InputStream in = res.openRawResource(RawResourceLookup.resourceIdFor(path));
				// The whole resource is read in one call, sized by available(). On failure rawData
				// stays null and the decode below throws into its catch.
				rawData = new byte[in.available()];
				in.read(rawData);
				in.close();
			} catch (Exception e) {
			}

			// The script is cleared first, so a failed read or decode leaves it empty rather than
			// holding the previous script.
			settings.script = "";
			System.gc();
			try {
				settings.script = new String(rawData, "SJIS");
			} catch (Exception e) {
			}
		}
	}
	public static String             titleText;
	private static long              lastCmTime;
	private static int               voiceFlags;
	private static int               purchaseState;
	public static int inputMode;
	private static int               backX;
	private static int               backY;
	private static int               waitMode;
	public static int                stageIndex;
	private static String            currentLog;
	public static int                stageCount;
	public static Thread             scriptThread;
	public static int                tick;
	/**
	 * Both intervals are compared against System.currentTimeMillis(), so they are in milliseconds.
	 */
	private static int               cmInterval = 300000;
	private static int               cmIntervalShort = 180000;
	public static String             tipsText = "";
	int                              drawMode;
	public int                       posX;
	public int                       posY;
	public int                       level;

	/**
	 * スクリプトの CMD 命令を1つ実行する
	 * @return 1: CMD 命令ではない, -1: 実行を中断する, 0: 続行
	 */
	public static int executeCommand() {
		// The result is 1 when this is not a CMD, -1 when execution should stop, and 0 to
		// continue.
		int result = 0;
		// With autoSaveFlag 1, globals 0 to 15 are mirrored into the system variables before every
		// command, so script writes to them take effect.
		if (autoSaveFlag == 1) {
			for (int idx = 0; idx < 16; idx++) {
				settings.sysVars[idx] = settings.globalVars[idx];
			}
		}
		// "CMD" is matched without regard to case. If it is absent, the method returns 1 and the
		// position is not advanced.
		if (settings.script.regionMatches(true, settings.pos, "CMD", 0, 3)) {
			// The position of "CMD" is kept because a plain CALL pushes it as the return address,
			// so returning lands on this same CMD line and evaluates it again. N_CALL pushes the
			// position after its arguments instead, so execution resumes past the command.
			int startPos = settings.pos;
			settings.pos += 3;
			if (settings.matchToken("SCENE")) {
				if (settings.matchToken("PLAY")) {
					int line = settings.readValue();
					if (settings.matchToken(",")) {
						int column = settings.readValue();
						logMemory("SCENE PLAY:" + line + ":" + column);
						if (textGroups[5].length <= line) {
							logMemory("DATA ERROR:line");
						} else {
							String[] cells = AppUtil.splitCommas(new StringBuilder(String.valueOf(textGroups[5][line])).append(",").toString());
							if (cells.length <= column) {
								logMemory("DATA ERROR:column");
							} else {
								logMemory(cells[column]);
								// The log mode is forced to 0 while the scene text is shown and
								// restored afterwards, so the script's own log mode survives. An
								// empty cell shows nothing.
								int savedLogMode = logEnabled;
								logEnabled = 0;
								if (cells[column].length() >= 1) {
									parseFragment(0, cells[column]);
								}
								logEnabled = savedLogMode;
							}
						}
					}
				} else {
					// 1: CALL, 2: JMP, 3: N_CALL
					int callMode;
					if (settings.matchToken("N_CALL")) {
						callMode = 3;
						logMemory("CMD SCENE N_CALL:");
					} else if (settings.matchToken("CALL")) {
						logMemory("CMD SCENE CALL:");
						callMode = 1;
					} else if (settings.matchToken("JMP")) {
						logMemory("CMD SCENE JMP:");
						callMode = 2;
					} else {
						callMode = 0;
					}
					if (callMode > 0) {
						int scene = settings.readValue();
						if (settings.matchToken(",")) {
							int type = settings.readValue();
							if (settings.matchToken(",")) {
								int area = settings.readValue();
								if (settings.matchToken(",")) {
									int textNo = settings.readValue();
									// A pending load thread is joined before sceneTable is read.
									// If the join is interrupted, the reference is kept, so the
									// next SCENE command waits on the thread again.
									if (scriptThread != null) {
										try {
											scriptThread.join();
											scriptThread = null;
										} catch (InterruptedException ex) {
											ex.printStackTrace();
										}
									}
									int done = 0;
									// Each sceneTable row is read as: [0]..[1] an inclusive scene
									// range, [2] the jump target or data row, [3] the type, [4]
									// the area, [5] a text number where -1 matches any, and [6] a
									// global variable index where -1 means none. For example, row
									// {10, 20, t, 2, 5, -1, -1} matches scene 15, type 2, area 5
									// with any text number.
									for (int row = 0; row < sceneTable.length; row++) {
										if (sceneTable[row][0] <= scene && sceneTable[row][1] >= scene && sceneTable[row][3] == type) {
											int matched;
											// Types 0 to 3 only decide whether the row matches.
											// Type 0 ignores area and text, type 1 needs the area,
											// and types 2 and 3 also need the text number unless
											// [5] is -1.
											switch (type) {
												case 0:
													matched = -1;
													break;
												case 1:
													matched = sceneTable[row][4] != area ? 0 : -1;
													break;
												case 2:
													matched = sceneTable[row][4] != area ? 0
															: sceneTable[row][5] != -1 && sceneTable[row][5] != textNo ? 0 : -1;
													break;
												case 3:
													matched = sceneTable[row][4] != area ? 0
															: sceneTable[row][5] != -1 && sceneTable[row][5] != textNo ? 0 : -1;
													break;
												// Types 4 and 5 show text instead of jumping. They
												// set done to -1 so the scan stops, but leave
												// matched at 0, so nothing is pushed and there is no
												// jump.
												case 4:
													{
														if (sceneTable[row][4] != area) {
															matched = 0;
															break;
														}
														logMemory("CMD SCENE ACTOR SCENE:" + scene + " AREA:" + area + " T_NO:" + textNo);
														if (textGroups[5].length <= sceneTable[row][2]) {
															logMemory("DATA ERROR:line");
															matched = 0;
															break;
														}
														String[] cells = AppUtil.splitCommas(new StringBuilder(String.valueOf(textGroups[5][sceneTable[row][2]]))
																.append(",").toString());
														if (cells.length <= textNo) {
															logMemory("DATA ERROR:column");
															matched = 0;
															break;
														}
														int savedLogMode = logEnabled;
														logEnabled = 0;
														if (cells[textNo].length() >= 1) {
															parseFragment(0, cells[textNo]);
														}
														// The data row that was shown is stored into the
														// global variable named by column 6, unless that
														// column is -1.
														if (sceneTable[row][6] != -1) {
															settings.globalVars[sceneTable[row][6]] = sceneTable[row][2];
														}
														logEnabled = savedLogMode;
														logMemory("MATCH: WRITE:" + cells[textNo]);
														done = -1;
														matched = 0;
														break;
													}
												case 5:
													{
														if (sceneTable[row][4] != area) {
															matched = 0;
															break;
														}
														logMemory("CMD SCENE LOCAL SCENE:" + scene + " AREA:" + area + " T_NO:" + textNo);
														if (textGroups[4].length <= area) {
															logMemory("DATA ERROR:line");
															matched = 0;
															break;
														}
														String[] cells = AppUtil.splitCommas(new StringBuilder(String.valueOf(textGroups[4][area]))
																.append(",").toString());
														if (cells.length <= sceneTable[row][2]) {
															logMemory("DATA ERROR:column");
															matched = 0;
															break;
														}
														int savedLogMode = logEnabled;
														logEnabled = 0;
														if (cells[sceneTable[row][2]].length() >= 1) {
															parseFragment(0, cells[sceneTable[row][2]]);
														}
														logEnabled = savedLogMode;
														logMemory("SCENE: WRITE:" + cells[sceneTable[row][2]]);
														done = -1;
														matched = 0;
														break;
													}
												default:
													matched = 0;
													break;
											}
											if (matched == -1) {
												logMemory("MATCH SCENE:" + scene + " TP:" + type + " AREA:" + area + " T_NO:" + textNo
														+ " JMP(CALL):" + sceneTable[row][2]);
												if (callMode == 1) {
													settings.callStack[settings.sp++] = startPos;
												}
												if (callMode == 3) {
													settings.callStack[settings.sp++] = settings.pos;
												}
												settings.jumpTo(sceneTable[row][2]);
												done = -1;
											}
											// The first row that matches or shows text ends the
											// scan. Later rows in the table are never reached.
											if (done != 0) {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// These keyword checks are separate ifs, not else-ifs, so each one is tried in turn at
			// the current parse position.
			if (settings.matchToken("SE") && settings.matchToken("PLAY")) {
				int number = settings.readValue();
				playSound(number);
				logMemory("ADR:" + settings.pos + " CMD SE PLAY no:" + number);
			}
			if (settings.matchToken("VOICE") && settings.matchToken("PLAY")) {
				int number = settings.readValue();
				playVoice(number);
				pendingFlags |= 1;
				logMemory("ADR:" + settings.pos + " CMD VOICE PLAY no:" + number);
			}
			// Track 0 is plain BGM and track 1 is BGM EX. This index selects every per-track array
			// below.
			if (settings.matchToken("BGM")) {
				int track;
				if (settings.matchToken("EX")) {
					track = 1;
				} else {
					track = 0;
				}
				if (settings.matchToken("PLAY")) {
					int playType = settings.readValue();
					if (settings.matchToken(",")) {
						String file = settings.readQuotedString();
						if (file != null && bgmLocked[track] == 0) {
							// Bit 0x100 of the play type locks the track and is removed before
							// playing, so 0x101 locks the track and plays with type 1. While a
							// track is locked, later PLAY commands are ignored.
							if ((playType & 0x100) != 0) {
								bgmLocked[track] = 1;
								playType &= ~0x100;
							}
							// The same file name, compared without case, does not restart
							// playback. It is only recorded as queued.
							if (!file.equalsIgnoreCase(bgmCurrentNames[track])) {
								if (bgmCurrentNames[track] != null) {
									bgmPreviousNames[track] = bgmCurrentNames[track];
								}
								if ((bgmFlags[track] & 1) != 0) {
									stopBgm(track);
									bgmFlags[track] &= ~1;
								}
								loadBgm(track, file);
								playBgm(track, playType);
								bgmCurrentNames[track] = file;
								// Flag bit 0 is set only for play type 0. Only tracks with that
								// bit are stopped before another file is opened.
								if (playType == 0) {
									bgmFlags[track] |= 1;
								}
							} else {
								bgmNames[track] = bgmCurrentNames[track];
							}
							logMemory("ADR:" + settings.pos + " CMD BGM PLAY tp:" + playType + " FILE:" + file);
						}
					}
				}
				// STOP resets the track fully: no file, no queue, no lock, and volume 100 with no
				// fade.
				if (settings.matchToken("STOP")) {
					stopBgm(track);
					bgmCurrentNames[track] = "";
					bgmNames[track] = "";
					bgmFlags[track] &= ~1;
					bgmLocked[track] = 0;
					bankVolumes[track] = 100;
					bgmVolumeScaled[track] = bankVolumes[track] * 100;
					bgmFadeTime[track] = 0;
				}
				if (settings.matchToken("REP")) {
					if (bgmPreviousNames[track] != null) {
						String file = bgmPreviousNames[track];
						// REP swaps the current and previous files, so a second REP goes back
						// again. The lock is cleared even when there is no previous file.
						bgmPreviousNames[track] = bgmCurrentNames[track];
						if ((bgmFlags[track] & 1) != 0) {
							stopBgm(track);
							bgmFlags[track] &= ~1;
						}
						if (file != null) {
							loadBgm(track, file);
							playBgm(track, 0);
							bgmCurrentNames[track] = file;
							bgmFlags[track] |= 1;
						}
					}
					bgmLocked[track] = 0;
				}
				if (settings.matchToken("VOL")) {
					int volume = settings.readValue();
					if (settings.matchToken(",")) {
						int fadeTime = settings.readValue();
						int force;
						// Bit 0x100 forces the volume change even on a locked track. For example,
						// 0x150 means a forced volume of 80.
						if ((volume & 0x100) != 0) {
							volume &= ~0x100;
							force = 1;
						} else {
							force = 0;
						}
						if (force == 1 || force == 0 && bgmLocked[track] == 0) {
							// A fade time of 0 applies the volume at once. Otherwise the fade
							// starts from the current volume and moves toward the target.
							if (fadeTime == 0) {
								bankVolumes[track] = volume;
								// Volumes are kept as 0..100, but targets and fade starts are
								// scaled by 100, so a volume of 80 has a target of 8000.
								bgmVolumeScaled[track] = volume * 100;
								bgmFadeTime[track] = 0;
								applyBgmVolume(track);
							} else {
								bgmVolumeScaled[track] = volume * 100;
								bgmVolumeStart[track] = bankVolumes[track] * 100;
								bgmFadeTime[track] = fadeTime;
							}
							// A target of 0 clears the queued file and unlocks the track.
							if (bgmVolumeScaled[track] == 0) {
								bgmNames[track] = "";
								bgmLocked[track] = 0;
							}
						}
					}
				}
			}
			if (settings.matchToken("RAND")) {
				int range = settings.readValue();
				settings.vars[0] = AppUtil.randomInt(range);
			}
			if (settings.matchToken("LOG") && settings.matchToken("CLEAR")) {
				logEnabled = 0;
				logLines = new String[logLineCapacity];
				currentLog = null;
				logCount = 0;
			}
			if (settings.matchToken("CLS")) {
				clearScreen();
			}
			// WAIT returns -1 so the caller stops executing the script. The soft keys depend on
			// sysVars[5] and on bits 4 and 1 of sysVars[0].
			if (settings.matchToken("WAIT")) {
				int mode = settings.readValue();
				if (settings.matchToken(",")) {
					int time = settings.readValue();
					logMemory("ADR:" + settings.pos + " CMD WAIT md:" + mode + "Wt:" + time);
					waitMode = mode;
					waitCount = 0;
					waitTime = time;
					settings.flags |= 1;
					inputMode = 5;
					if (settings.sysVars[5] == 0) {
						setSoftKey(0, 4);
					} else {
						setSoftKey(0, 13);
					}
					if ((settings.sysVars[0] & 4) != 0) {
						setSoftKey(1, 22);
					} else if ((settings.sysVars[0] & 1) == 0) {
						setSoftKey(1, 5);
					} else {
						setSoftKey(1, 14);
					}
					setSoftMenu(0);
					return -1;
				}
			}
			// Every keyword from SAVE down to APP_END is checked only when GV_CLR did not match.
			// The GV_CLR range is inclusive: "16,20,0" sets globals 16 to 20 to 0.
			if (settings.matchToken("GV_CLR")) {
				int from = settings.readValue();
				if (from != -1 && settings.matchToken(",")) {
					int to = settings.readValue();
					if ((to != -1 || to >= from) && settings.matchToken(",")) {
						int value = settings.readValue();
						if (value != -1) {
							for (; from < to + 1; from++) {
								settings.globalVars[from] = value;
							}
						}
					}
				}
			} else {
				if (settings.matchToken("SAVE")) {
					int slot = settings.readValue();
					if (slot >= 1 && slot <= 3) {
						settings.sysVars[15] |= 1;
						// With autoSaveFlag 1, the 16 system values are copied into globals 0 to 15
						// first, so saveData stores them too.
						if (autoSaveFlag == 1) {
							for (int idx = 0; idx < 16; idx++) {
								settings.globalVars[idx] = settings.sysVars[idx];
							}
						}
						// Each of the save slots 1 to 3 is a block of 4096 values starting at
						// slot*4096+16, and the live area is globals 16 to 4111. For example, slot
						// 2 occupies indices 8208 to 12303.
						for (int idx = 0; idx < 4096; idx++) {
							settings.globalVars[slot * 4096 + 16 + idx] = settings.globalVars[idx + 16];
						}
					} else {
						// An out-of-range slot only sets errorCode 31. saveData and the
						// vibration still run.
						errorCode = 31;
					}
					saveData();
					AppUtil.vibrate(appContext, 200);
				}
				if (settings.matchToken("S_CHG")) {
					String file = settings.readQuotedString();
					if (file != null && settings.matchToken(",") && settings.matchToken("l")) {
						int label = settings.readValue();
						logMemory("ADR:" + settings.pos + " CMD S_CHG FILE:" + file + "LABEL:" + label);
						// State is committed before the new script replaces the current one.
						saveData();
						loadScript(file);
						settings.indexLabels(0);
						// A non-zero label number is shifted up by one before seeking, so l3 goes on
						// at label 3 (indexLabels(4)) while l0 starts at the top.
						int labelNo = label != 0 ? label + 1 : label;
						settings.indexLabels(labelNo);
						settings.running = true;
						// The new script is in place: the keyword tests below must not read its first line.
						return 0;
					}
				}
				if (settings.matchToken("B_CHG")) {
					logMemory("ADR:" + settings.pos);
					int bank = settings.readValue();
					if (settings.matchToken(",")) {
						int id = settings.readValue();
						if (settings.matchToken(",")) {
							String file = settings.readQuotedString();
							// For bank 1 the bank file is cleared first, so a missing file name
							// leaves it empty.
							if (bank == 1) {
								bankFile = "";
							}
							if (file != null) {
								if (bank == 1) {
									bankFile = file;
								} else {
									settings.sysVars[12] = id;
								}
								if (autoSaveFlag == 1) {
									for (bank = 0; bank < 16; bank++) {
										settings.globalVars[bank] = settings.sysVars[bank];
									}
								}
								logMemory("ADR:" + settings.pos + " CMD B_CHK BANK No:" + bank + "ID:" + id + " FILE:" + file);
							}
						}
					}
				}
				if (settings.matchToken("BLOAD")) {
					int number = settings.readValue();
					if (settings.matchToken(",")) {
						int bank = settings.readValue();
						if (settings.matchToken(",")) {
							String file = settings.readQuotedString();
							if (file != null) {
								logMemory("ADR:" + settings.pos + " CMD BLOAD No:" + number + " BNK" + bank + " FILE:" + file);
								// Bit 0x100 of the bank skips beginLoad and endLoad, so several
								// BLOADs can run inside one bracket. The bank is passed on without
								// the bit, so 0x102 loads into bank 2.
								if ((bank & 0x100) == 0) {
									beginLoad();
								}
								loadBank(number, bank & ~0x100, file);
								if ((bank & 0x100) == 0) {
									endLoad();
								}
							}
						}
					}
				}
				if (settings.matchToken("STR_V")) {
					int index = settings.readValue();
					if (settings.matchToken(",")) {
						String value = settings.readQuotedString();
						settings.recentLogs[index] = value;
					}
				}
				if (settings.matchToken("AT_OBJ")) {
					int index = settings.readValue();
					if (settings.matchToken(",")) {
						int flagA = settings.readValue();
						if (settings.matchToken(",")) {
							int flagB = settings.readValue();
							if (settings.matchToken(",")) {
								int x = settings.readValue();
								if (settings.matchToken(",")) {
									int y = settings.readValue();
									if (settings.matchToken(",")) {
										int watchX = settings.readValue();
										if (settings.matchToken(",")) {
											// linkFlags packs bit 0 as "in use", bits 1-2 as
											// flagA and bits 4-5 as flagB. For example, flagA 2
											// and flagB 1 give 21. AT_CLR zeroes the whole value.
											linkFlags[index] = (flagA & 3) << 1 | 1 | (flagB & 3) << 4;
											linkGroupX[index] = x;
											linkGroupY[index] = y;
											linkX[index] = watchX;
											linkY[index] = settings.readValue();
										}
									}
								}
							}
						}
					}
				}
				if (settings.matchToken("AT_CLR")) {
					int index = settings.readValue();
					linkFlags[index] = 0;
				}
				if (settings.matchToken("CLOAD")) {
					int number = settings.readValue();
					if (settings.matchToken(",")) {
						int pattern = settings.readValue();
						if (settings.matchToken(",")) {
							int option = settings.readValue();
							if (settings.matchToken(",")) {
								String file = settings.readQuotedString();
								if (file != null) {
									logMemory("ADR:" + settings.pos + " CMD CLOAD CHAR No:" + number + " Pt" + pattern + " FILE:" + file);
									beginLoad();
									loadCharacter(number, pattern, option, file);
									endLoad();
								}
							}
						}
					}
				}
				if (settings.matchToken("A_PRM")) {
					int mode = settings.readValue();
					if (settings.matchToken(",")) {
						int arg1 = settings.readValue();
						if (settings.matchToken(",")) {
							int arg2 = settings.readValue();
							if (settings.matchToken(",")) {
								int arg3 = settings.readValue();
								if (settings.matchToken(",")) {
									int arg4 = settings.readValue();
									switch (mode) {
										case 0:
											actorParams[arg1][arg2][0] = arg3;
											actorParams[arg1][arg2][1] = arg4;
											break;
										case 1:
											layerSlots[arg3][arg4][0] = layerSlots[arg1][arg2][0];
											layerSlots[arg3][arg4][1] = layerSlots[arg1][arg2][1];
											break;
										case 2:
											backgroundX = arg1;
											backgroundY = arg2;
											logMemory("ADR:" + settings.pos + " CMD A_PRM Bk_x:" + backgroundX + " Bk_y:" + backgroundY);
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
				if (settings.matchToken("LOAD")) {
					int slot = settings.readValue();
					if (slot >= 1 && slot <= 3) {
						// LOAD is the reverse of SAVE. An out-of-range slot is ignored without
						// setting an error.
						for (int idx = 0; idx < 4096; idx++) {
							settings.globalVars[idx + 16] = settings.globalVars[slot * 4096 + 16 + idx];
						}
						if (autoSaveFlag == 1) {
							for (int idx = 0; idx < 16; idx++) {
								settings.sysVars[idx] = settings.globalVars[idx];
							}
						}
					}
				}
				if (settings.matchToken("VIB")) {
					int duration = settings.readValue();
					AppUtil.vibrate(appContext, duration);
				}
				if (settings.matchToken("CHK_CM")) {
					int index = settings.readValue();
					// Both intervals are in milliseconds. The gap is 300000 ms, or 5 minutes,
					// normally and 180000 ms, or 3 minutes, in layout mode 2. The result slot gets
					// 1 once the gap has passed since lastCmTime.
					if (layoutMode != 2 && System.currentTimeMillis() - lastCmTime > cmInterval || layoutMode == 2 && System.currentTimeMillis() - lastCmTime > cmIntervalShort) {
						settings.vars[index] = 1;
					} else {
						settings.vars[index] = 0;
					}
				}
				if (settings.matchToken("CM")) {
					// CM 0 and 2 always send their message, while CM 1 sends only after the
					// interval has passed. Each send restarts the interval.
					switch (settings.readValue()) {
						case 0:
							{
								Message message = new Message();
								message.what = 102;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								lastCmTime = System.currentTimeMillis();
								// Any fade in progress is snapped to its target. A track that ends
								// at volume 0 is also marked as stopped, with no current file and
								// no lock.
								for (int track = 0; track < 2; track++) {
									bankVolumes[track] = bgmVolumeScaled[track] / 100;
									bgmFadeTime[track] = 0;
									if (bankVolumes[track] == 0) {
										bgmCurrentNames[track] = "";
										bgmFlags[track] &= ~1;
										bgmLocked[track] = 0;
									}
								}
								break;
							}
						case 1:
							if (layoutMode != 2 && System.currentTimeMillis() - lastCmTime > cmInterval
									|| layoutMode == 2 && System.currentTimeMillis() - lastCmTime > cmIntervalShort) {
								Message message = new Message();
								message.what = 102;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								lastCmTime = System.currentTimeMillis();
								for (int track = 0; track < 2; track++) {
									bankVolumes[track] = bgmVolumeScaled[track] / 100;
									bgmFadeTime[track] = 0;
									if (bankVolumes[track] == 0) {
										bgmCurrentNames[track] = "";
										bgmFlags[track] &= ~1;
										bgmLocked[track] = 0;
									}
								}
							}
							break;
						case 2:
							{
								Message message = new Message();
								message.what = 103;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								lastCmTime = System.currentTimeMillis();
								for (int track = 0; track < 2; track++) {
									bankVolumes[track] = bgmVolumeScaled[track] / 100;
									bgmFadeTime[track] = 0;
									if (bankVolumes[track] == 0) {
										bgmCurrentNames[track] = "";
										bgmFlags[track] &= ~1;
										bgmLocked[track] = 0;
									}
								}
								break;
							}
						default:
							break;
					}
				}
				if (settings.matchToken("TIPS")) {
					int number = settings.readValue();
					if (settings.matchToken(",")) {
						View_FLAME.tipsText = settings.readQuotedString();
						// "\n" の2文字を改行に置き換える
						for (int idx = 0; idx < View_FLAME.tipsText.length(); idx++) {
							if (View_FLAME.tipsText.charAt(idx) == '\\' && View_FLAME.tipsText.charAt(idx + 1) == 'n') {
								StringBuffer buffer = new StringBuffer(View_FLAME.tipsText);
								buffer.delete(idx, idx + 2);
								buffer.insert(idx, "\n");
								View_FLAME.tipsText = buffer.toString();
							}
						}
						logMessage("CMD TIPS:" + number + ":" + View_FLAME.tipsText);
					}
				}
				if (settings.matchToken("ITEM_CHK")) {
					String item = settings.readQuotedString();
					if (item != null) {
						// With this bit pattern in sysVars 38 and 39, ITEM_UL04 takes the same
						// jump(-2) as an owned item, without asking ADV_SYSTEM.
						if (item.equals("ITEM_UL04") && (settings.sysVars[38] >> 9 & 1) == 0 && (settings.sysVars[38] >> 11 & 1) != 0
								&& (settings.sysVars[39] >> 8 & 1) != 0 && (settings.sysVars[39] >> 10 & 1) == 0) {
							logMessage("CMD ITEM_CHK:BYPASS");
							settings.jumpTo(-2);
						} else {
							boolean owned = ((ADV_SYSTEM) appContext).hasItem(item);
							boolean pending;
							// Only the exact string "True" counts as not pending. A missing entry
							// counts as pending, so no jump is taken.
							if ("True".equals(((ADV_SYSTEM) appContext).flagMap.get(item))) {
								pending = false;
							} else {
								pending = true;
							}
							if (owned && !pending) {
								settings.jumpTo(-2);
							}
							logMessage("CMD ITEM_CHK:" + item + ":" + owned + ":" + pending);
						}
					}
				}
				if (settings.matchToken("BUY_ITEM")) {
					String item = settings.readQuotedString();
					if (item != null) {
						((ADV_SYSTEM) appContext).buyItem(item);
						purchaseState = -1;
					}
					logMessage("CMD BUY_ITEM:" + item);
				}
				if (settings.matchToken("APP_EXT")) {
					// A failure to start the link activity is swallowed. APP_EXT returns -1
					// whatever the case number.
					switch (settings.readValue()) {
						case 0:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://maker.example/howto/wg_" + codeName + "/index.html"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 1:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://partner.example/index.html"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 2:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://twitter.com/studio_account"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 3:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://maker.example/special/s" + codeName + "_sp_s" + codeName + ".html"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 4:
							try {
								if (settings.matchToken(",")) {
									int param2 = settings.readValue();
									if (settings.matchToken(",")) {
										int param1 = settings.readValue();
										if (settings.matchToken(",")) {
											String text = settings.readQuotedString();
											if (layoutMode == 2) {
												instance.allocFlagSlot((short) 0, (short) 1);
												instance.actorX[instance.lastCommandSlot] = 220;
												instance.actorY[instance.lastCommandSlot] = 184;
												instance.actorZ[instance.lastCommandSlot] = 9;
												instance.actorData[instance.lastCommandSlot][4] = 280;
												instance.actorData[instance.lastCommandSlot][5] = 216;
												instance.actorData[instance.lastCommandSlot][6] = 360;
												instance.actorData[instance.lastCommandSlot][7] = 216;
											} else {
												instance.allocFlagSlot((short) 0, (short) 2);
												instance.actorX[instance.lastCommandSlot] = 120;
												instance.actorY[instance.lastCommandSlot] = 210;
												instance.actorZ[instance.lastCommandSlot] = 9;
											}
											instance.actorData[instance.lastCommandSlot][2] = param2;
											instance.actorData[instance.lastCommandSlot][1] = param1;
											instance.actorNames[instance.lastCommandSlot][0] = text;
										}
									}
								}
								break;
							} catch (Exception ex) {
								break;
							}
						case 5:
							try {
								if (settings.matchToken(",")) {
									int x = settings.readValue();
									if (settings.matchToken(",")) {
										int y = settings.readValue();
										if (settings.matchToken(",")) {
											int param2 = settings.readValue();
											if (settings.matchToken(",")) {
												int param1 = settings.readValue();
												if (settings.matchToken(",")) {
													String text = settings.readQuotedString();
													instance.allocFlagSlot((short) 0, (short) 2);
													if (layoutMode == 2) {
														instance.actorX[instance.lastCommandSlot] = x * 180 / 1000 + 180;
														instance.actorY[instance.lastCommandSlot] = y * 120 / 1000 + 120;
														instance.actorZ[instance.lastCommandSlot] = 9;
													} else {
														instance.actorX[instance.lastCommandSlot] = x * 120 / 1000 + 120;
														instance.actorY[instance.lastCommandSlot] = y * 120 / 1000 + 120;
														instance.actorZ[instance.lastCommandSlot] = 9;
													}
													instance.actorData[instance.lastCommandSlot][2] = param2;
													instance.actorData[instance.lastCommandSlot][1] = param1;
													instance.actorNames[instance.lastCommandSlot][0] = text;
												}
											}
										}
									}
								}
								break;
							} catch (Exception ex) {
								break;
							}
						case 6:
							try {
								Message message = new Message();
								message.what = 500;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								break;
							} catch (Exception ex) {
								break;
							}
						case 7:
							try {
								Message message = new Message();
								message.what = 501;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								break;
							} catch (Exception ex) {
								break;
							}
						case 8:
							try {
								Message message = new Message();
								message.what = 502;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								break;
							} catch (Exception ex) {
								break;
							}
						case 9:
							try {
								Message message = new Message();
								message.what = 503;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								break;
							} catch (Exception ex) {
								break;
							}
						default:
							break;
					}
					result = -1;
				} else if (settings.matchToken("APP_END")) {
					exitRequest = 1;
					result = -1;
				}
			}
		} else {
			result = 1;
		}
		return result;
	}

	/**
	 * Polled by ScriptInterpreter.execute before each command.
	 * @return -1: stop (a text, menu or WAIT is being shown, or an exit is requested), 1: go on
	 */
	public static int pollState() {
		if ((settings.flags & 1) != 0 || exitRequest != 0) {
			return -1;
		}
		return 1;
	}

	/**
	 * Runs what ScriptInterpreter does not know itself: a CMD line, else a display directive.
	 * @return -1: stop, 0: go on from the new position, 1: nothing matched (skip one character)
	 */
	public static int handleOtherCommand() {
		int result = executeCommand();
		if (result != 1) {
			return result;
		}
		return runDisplayDirective();
	}

	// 画面IDに応じて項目を配置する
	private void showScreen(int id) {
	    screenId = id;
		// Clear all 32 slots first so no item from the previous screen remains.
		for (int i = 0; i < 32; i++) {
			clearSlot(i);
		}
	    // Default gauge level; the settings screen raises it to 6.
	    gaugeLevel = 4;
	    switch(screenId) {
	    case 256:
	        // -1 means nothing is selected or hovered.
	        selectedIndex = -1;
	        hoverIndex = -1;
	        break;
	    case 32:
	        setItem(1, 0, "はい", 20, 72, 200, 32);
	        setItem(2, 0, "いいえ", 20, 152, 200, 32);
	        selectedIndex = -1;
	        hoverIndex = -1;
	        break;
	    case 8:
	        gaugeLevel = 6;
	        rowIndex = 0;
	        setItem(1, 10, "ﾒｯｾｰｼﾞｽﾋﾟｰﾄﾞ", 10, 0, 80, 24);
			setItem(31, 42, "", 10, 0, 220, 24);
	        switch (settings.sysVars[32]) {
	        case 0:
	            setItem(19, 266, "遅い", 150, 0, 40, 24);
	            break;
	        case 1:
	            setItem(19, 266, "普通", 150, 0, 40, 24);
	            break;
	        case 2:
	            setItem(19, 266, "早い", 150, 0, 40, 24);
	            break;
	        case 3:
	            setItem(19, 266, "瞬間", 150, 0, 40, 24);
	            break;
	        default:
	            // An out-of-range speed is reset to 1, and sysVars[2] is zeroed with it.
	            settings.sysVars[32] = 1;
	            settings.sysVars[2] = 0;
	            setItem(19, 266, "普通", 150, 0, 40, 24);
	            break;
	        }
	        setItem(8, 72, "遅く", 110, 0, 40, 24);
	        setItem(9, 72, "早く", 190, 0, 40, 24);
	        rowIndex++;
	        setItem(2, 10, "BGMﾎﾞﾘｭｰﾑ", 10, 36, 80, 24);
			setItem(30, 42, "", 10, 36, 220, 24);
	        switch (settings.sysVars[3]) {
	        case 0:
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	            // Levels 0 to 7 index the percent table, so level 3 shows 62%, and level 8 means
	            // mute.
	            setItem(20, 266, new int[] {100, 87, 75, 62, 50, 37, 25, 12}[settings.sysVars[3]] + "%", 150, 36, 40, 24);
	            break;
	        case 8:
	            setItem(20, 266, "ﾐｭｰﾄ", 150, 36, 40, 24);
	            break;
	        default:
	            settings.sysVars[3] = 7;
	            setItem(20, 266, "12%", 150, 36, 40, 24);
	            break;
	        }
	        setItem(10, 72, "小さく", 110, 36, 40, 24);
	        setItem(11, 72, "大きく", 190, 36, 40, 24);
	        rowIndex++;
	        setItem(3, 10, "SEﾎﾞﾘｭｰﾑ", 10, 68, 80, 24);
			setItem(29, 42, "", 10, 68, 220, 24);
	        // The low byte of sysVars[4] holds the SE level, and bits 8 to 15 hold the voice
	        // level.
	        switch (settings.sysVars[4] & 0xFF) {
	        case 0:
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	            setItem(21, 266, new int[] {100, 87, 75, 62, 50, 37, 25, 12}[settings.sysVars[4] & 0xFF] + "%", 150, 68, 40, 24);
	            break;
	        case 8:
	            setItem(21, 266, "ﾐｭｰﾄ", 150, 68, 40, 24);
	            break;
	        default:
	            // Writing 7 replaces the whole word, so the voice byte is reset to 0 at the same
	            // time the SE level is set to 7.
	            settings.sysVars[4] = 7;
	            setItem(21, 266, "12%", 150, 68, 40, 24);
	            break;
	        }
	        setItem(12, 72, "小さく", 110, 68, 40, 24);
	        setItem(13, 72, "大きく", 190, 68, 40, 24);
	        rowIndex++;
	        setItem(4, 10, "VOICEﾎﾞﾘｭｰﾑ", 10, 100, 80, 24);
			setItem(28, 42, "", 10, 100, 220, 24);
	        switch ((settings.sysVars[4] >> 8) & 0xFF) {
	        case 0:
	        case 1:
	        case 2:
	        case 3:
	        case 4:
	        case 5:
	        case 6:
	        case 7:
	            setItem(22, 266, new int[] {100, 87, 75, 62, 50, 37, 25, 12}[(settings.sysVars[4] >> 8) & 0xFF] + "%", 150, 100, 40, 24);
	            break;
	        case 8:
	            setItem(22, 266, "ﾐｭｰﾄ", 150, 100, 40, 24);
	            break;
	        default:
	            // 1792 is 7 << 8, so the voice level becomes 7 (12%) in the high byte and the SE
	            // byte becomes 0.
	            settings.sysVars[4] = 1792;
	            setItem(22, 266, "12%", 150, 100, 40, 24);
	            break;
	        }
	        setItem(14, 72, "小さく", 110, 100, 40, 24);
	        setItem(15, 72, "大きく", 190, 100, 40, 24);
	        rowIndex++;
	        setItem(5, 10, "ﾊﾞｲﾌﾞﾚｰｼｮﾝ", 10, 136, 80, 24);
			setItem(27, 42, "", 10, 136, 220, 24);
	        // A value of 0 shows ON as current: the matching option gets kind 24 and the other
	        // gets 72.
	        switch (settings.sysVars[8]) {
	        case 0:
	            setItem(16, 24, "ON", 140, 136, 40, 24);
	            setItem(17, 72, "OFF", 190, 136, 40, 24);
	            break;
	        default:
	            setItem(16, 72, "ON", 140, 136, 40, 24);
	            setItem(17, 24, "OFF", 190, 136, 40, 24);
	            break;
	        }
	        rowIndex++;
	        setItem(24, 72, "タイトルに戻る", 20, 176, 200, 24);
	        rowIndex++;
	        setItem(0, 2, "各種設定", 0, 4, 240, 24);
	        break;
	    default:
	        break;
	    }
	}

	// ビットマップを解放する
	private void releaseBitmaps(int arg1, int arg2){
		frameCanvas = null;
		bitmap = null;
		frameBuffer = null;
		bitmapPixels = null;
		// Dropping every reference before gc() lets the pixel and data arrays be reclaimed.
		dataBuffer = null;
		System.gc();
	}

	// rawリソースからデータを読み込む
	private static byte[] loadRawResource(String name) {
		logMessage("RES_name:" + name);

		byte[] buffer = null;
		Resources res = appContext.getResources();

		try {
			InputStream inputStream = res.openRawResource(RawResourceLookup.resourceIdFor(name));
			buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
		} catch (Exception e) {}
		return buffer;
	}

/*
 * Surface view that also serves as its own holder callback and Runnable. Most of the script and
 * display state is static, so it is shared by every instance.
 */
    static int tickCount;
    private static int currentLine;
    private static int textDrawOffset;
    private static int lineCursor;
    private static int infoScrollTick;
    private static int textWaitCount;
    private static int infoScroll;
    private static int pageTimer;

    /**
     * Runs the display directive at settings.pos: #txt, #em, #sel, #dlog, #list, #grand, #menu or
     * #info. Returns -1 after a directive that sets up a text or menu screen, 0 after #em, and 1
     * when nothing at pos matches. Each directive's body runs up to a closing tag that must end in
     * CRLF, and matching ignores case.
     */
    public static int runDisplayDirective() {
        int lineLimit = 1;
        int ret = 0;
        int i, k, m, len;
        String tstr;
        StringBuffer sb;

        // 自動セーブ
        if (autoSaveFlag == 1) {
            // With autoSaveFlag set, every call copies globalVars[0..15] into sysVars[0..15]
            // before anything else runs.
            for (i = 0; i < 16; i++) {
                settings.sysVars[i] = settings.globalVars[i];
            }
        }

        len = settings.script.length();

        // テキストモード
        if (settings.script.regionMatches(true, settings.pos, "#txt\r\n", 0, 6)) {
            logMemory("ADR:" + settings.pos + ":#TXT");
            k = settings.pos + 6;

            while (k < len && !settings.script.regionMatches(true, k, "#/txt\r\n", 0, 7))
                k++;
            if (k != len) {
                currentText = settings.script.substring(settings.pos + 6, k);

                String text = currentText;
                if (textGroups[2] != null) {
                    for (int index = 0; index < text.length(); index++) {
                        for (int word = 0; word < textGroups[2].length; word++) {
                            int wordLength = textGroups[2][word].length();
                            // Only the first keyword in textGroups[2] that matches at a position
                            // is wrapped; the break means earlier entries win over later ones that
                            // start at the same character.
                            if (text.regionMatches(true, index, textGroups[2][word], 0, wordLength)) {
                                sb = new StringBuffer(text);
                                sb.delete(index, index + wordLength);
                                sb.insert(index, "%x%cffff00" + //
                                        textGroups[2][word] + //
                                        "%v");
                                text = sb.toString();
                                sb.setLength(0);

                                logMemory("ADR:" + index + "置き換え:" + //
                                        textGroups[2][word]);
                                // The inserted prefix "%x%cffff00" is 10 characters and the suffix
                                // "%v" is 2, so the keyword grows by 12. Adding length + 11 plus
                                // the loop's own index++ lands just past "%v". For example, a
                                // 3-letter keyword at 5 becomes 15 characters at 5..19, and
                                // scanning resumes at 20, so the new markup is never matched
                                // again.
                                index = index + textGroups[2][word].length() + 11; // 挿入した色指定を飛ばす
                                break;
                            }
                        }
                    }
                }

                currentText = text;

                // 変数置き換え(%tTIII: T=種類, III=番号 いずれも16進)
                for (i = 0; i < currentText.length(); i++) {
                    if (//
                            i <= currentText.length() - 6 && //
                            currentText.charAt(i) == '%' && //
                            currentText.charAt(i + 1) == 't') {
                        tstr = "0";
                        final int varKind = Integer.parseInt(currentText.substring(i + 2, i + 3), 16);
                        final int varIndex = Integer.parseInt(currentText.substring(i + 3, i + 6), 16);
                        switch (varKind) {
                            case 0:
                                tstr = Integer.toString(settings.vars[varIndex], 10);
                                break;
                            case 1:
                                tstr = Integer.toString(settings.sysVars[varIndex], 10);
                                break;
                            case 2:
                                tstr = settings.recentLogs[varIndex];
                                break;
                            default:
                                break;
                        }
                        sb = new StringBuffer(currentText);
                        sb.delete(i, i + 6);
                        sb.insert(i, tstr);
                        currentText = sb.toString();
                        sb.setLength(0);
                    }

                    // %r を $ に置き換え
                    if (//
                            i <= //
                            currentText.length() - 2 && //
                            currentText.charAt(i) == '%' && //
                            currentText.charAt(i + 1) == 'r') {
                        sb = new StringBuffer(currentText);
                        sb.delete(i, i + 2);
                        sb.insert(i, "$");
                        currentText = sb.toString();
                        sb.setLength(0);
                    }
                }

                // Lines are split only after all substitutions, so expanded values and the "$"
                // from %r affect the line layout.
                textLines = AppUtil.splitLines(currentText);

                settings.flags |= 0x01;

                logEnabled = 1;

                colorTable[0] = 0x00ffffff;
                displayMode = 1;
                currentLine = 0;
                charIndex = 0;
                lineCursor = 0;
                textWaitCount = 0;
                textDrawOffset = 0;
                pageTimer = 0;
                parseFragment(0, textLines[currentLine]);

                // flags[0] was just set by parseFragment: the position of the end mark in the
                // first line, so a line with an end mark after its first character starts in
                // cursor mode 2.
                if (flags[0] != 0) {
                    cursorMode = 2;
                    cursorVisible = 0;
                } else {
                    cursorVisible = 1;
                }

                // Bit 0x01 of sysVars[6] chooses between message 200 and message 201 for the main
                // handler. appContext must be an ADV_SYSTEM, or the cast throws.
                if ((settings.sysVars[6] & 0x01) == 0) {
                    Message msg = new Message();
                    msg.what = 201;
                    ((ADV_SYSTEM) appContext).mainHandler.sendMessage(msg);

                    // sysVars[5] picks the track for slot 0. In slot 1, bit 0x04 of sysVars[0]
                    // takes precedence over bit 0x01. The menu directives below repeat this same
                    // selection.
                    if (settings.sysVars[5] == 0) {
                        setSoftKey(0, 4);
                    } else {
                        setSoftKey(0, 13);
                    }

                    if ((settings.sysVars[0] & 0x04) != 0) {
                        setSoftKey(1, 22);
                    } else {
                        if ((settings.sysVars[0] & 0x01) == 0) {
                            setSoftKey(1, 5);
                        } else {
                            setSoftKey(1, 14);
                        }
                    }

                } else {
                    final Message msg = new Message();
                    msg.what = 200;
                    ((ADV_SYSTEM) appContext).mainHandler.sendMessage(msg);
                    setSoftKey(0, 13);
                    setSoftKey(1, 14);

                    // Both bits 0x01 and 0x40 must be set. These calls run after the 13/14 calls
                    // above, so slots 0 and 1 receive 24 and 7 last.
                    if ((settings.sysVars[6] & 0x41) == 0x41) {
                        setSoftKey(0, 24);
                        setSoftKey(1, 7);
                    }

                    if (// メニュー
                            (settings.sysVars[6] & 0x11) == 0x11) {
                        cursorMode = 0;
                        cursorVisible = 0;
                    }
                }

                setSoftMenu(0);
                logMemory("ADR:" + k + ":#/TXT");
                System.gc();
            }

            // pos moves only when the closing tag was found. Otherwise it stays on "#txt", the
            // directive is matched again on the next call, and -1 is still returned.
            if (k != len) {
                settings.pos = k + 7;
            }
            return -1;
        }

        if (settings.script.regionMatches(true, settings.pos, "#em", 0, 3)) {
            logMemory("ADR:" + settings.pos + "#em");
            // One hex digit after "#em" selects textGroups 0..15, and the body is assumed to start
            // 6 characters after pos. The closing "#hg\r\n" is 5 characters long.
            i = Integer.parseInt(settings.script.substring(settings.pos + 3, settings.pos + 4), 16);
            k = settings.pos + 6;
            while (k < len && !settings.script.regionMatches(true, k, "#hg\r\n", 0, 5)) {
                k++;
            }
            if (k != len) {
                textGroups[i] = AppUtil.splitLines(settings.script.substring(settings.pos + 6, k));

                // Filling group 3 also starts FlameInitRunnable on a new thread kept in the static
                // field scriptThread.
                if (i == 3) {
                    scriptThread = new Thread(new FlameInitRunnable());
                    scriptThread.start();
                }
            }

            // #em leaves ret at 0, unlike the other directives.
            if (k != len) {
                settings.pos = k + 5;
            }
            return ret;
        }

        // 選択肢
        if (settings.script.regionMatches(true, settings.pos, "#sel", 0, 4)) {
            logMemory("ADR:" + settings.pos + "#sel");
            k = settings.pos + 6;

            while (k < len && !settings.script.regionMatches(true, k, "#/sel\r\n", 0, 7)) {
                k++;
            }
            if (k != len) {
                textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos + 6, k));
                int count = textGroups[7].length;
                // When the body splits into no lines, itemCount keeps its previous value.
                if (count != 0) {
                    for (i = 0; i < count; i++) {
                        for (m = 0; m < textGroups[7][i].length(); m++) {
                            if (m <= textGroups[7][i].length() - 6 && //
                                    textGroups[7][i].charAt(m) == '%' && //
                                    textGroups[7][i].charAt(m + 1) == 't') {
                                tstr = "0";
                                final int varKind = Integer.parseInt(textGroups[7][i].substring(m + 2, m + 3), 16);
                                final int varIndex = Integer.parseInt(textGroups[7][i].substring(m + 3, m + 6), 16);
                                switch (varKind) {
                                    case 0:
                                        tstr = Integer.toString(settings.vars[varIndex], 10);
                                        break;
                                    case 1:
                                        tstr = Integer.toString(settings.sysVars[varIndex], 10);
                                        break;
                                    case 2:
                                        tstr = settings.recentLogs[varIndex];
                                        break;
                                    default:
                                        break;
                                }
                                sb = new StringBuffer(textGroups[7][i]);
                                sb.delete(m, m + 6);
                                sb.insert(m, tstr);
                                textGroups[7][i] = sb.toString();
                                sb.setLength(0);
                            }
                        }

                        // Each option line gets %t substitution but not %r, and goes to slot i +
                        // 3; itemCount is one less than the number of lines.
                        clearSavedSlot(i + 3);
                        parseFragment(i + 3, textGroups[7][i]);
                    }

                    itemCount = count - 1;
                }

                clearSavedSlot(32);
                // Slot 32 is filled from recentLogs[0] before savedLabelA/B are written back, so
                // it shows the label the script set, not the restored one.
                parseFragment(32, settings.recentLogs[0]);
                // 退避していたラベルを戻す
                settings.recentLogs[0] = savedLabelA;
                settings.recentLogs[1] = savedLabelB;
                currentSegment = 0xff;
                requestedSegment = 0xff;
                startSceneB(1);
                speakerIndex = 0xff;
                startSceneA(1);
                controlFlags = 1;
                menuStep = 0;
                // -1 means no option is selected yet.
                menuSelection = -1;
                displayMode = 4;
                menuScrollA = 0;
                menuScrollB = 0;
                menuAnimA = 0;
                animTick2 = 0;

                settings.flags |= 0x01;

                logEnabled = 0;

                if (settings.sysVars[5] == 0) {
                    setSoftKey(0, 4);
                } else {
                    setSoftKey(0, 13);
                }

                if ((settings.sysVars[0] & 0x04) != 0) {
                    setSoftKey(1, 22);
                } else {
                    if ((settings.sysVars[0] & 0x01) == 0) {
                        setSoftKey(1, 5);
                    } else {
                        setSoftKey(1, 14);
                    }
                }

                setSoftMenu(0);
            }

            if (k != len) {
                settings.pos = k + 7;
            }
            return -1;
        }

        if (settings.script.regionMatches(true, settings.pos, "#dlog", 0, 5)) {
            logMemory("ADR:" + settings.pos + "#dlog");
            k = settings.pos + 6;

            while (k < len && !settings.script.regionMatches(true, k, "#/dlog\r\n", 0, 8)) {
                k++;
            }
            if (k != len) {
                textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos + 7, k));
                int count = textGroups[7].length;

                if (count != 0) {
                    clearSavedSlot(32);
                    // In #dlog the first body line goes to slot 32 instead of a heading slot, and
                    // the remaining lines go to slots 3 and up.
                    parseFragment(32, textGroups[7][0]);

                    for (i = 1; i < count; i++) {
                        clearSavedSlot(i + 3 - 1);
                        parseFragment(i + 3 - 1, textGroups[7][i]);
                    }

                    // itemCount is two less than the line count. For example, 4 lines give a title
                    // plus options in slots 3, 4 and 5, with itemCount 2.
                    itemCount = count - 2;
                }

                currentSegment = 0xff;
                requestedSegment = 0xff;
                startSceneB(1);
                speakerIndex = 0xff;
                startSceneA(1);
                controlFlags = 16;
                menuStep = 0;
                menuSelection = -1;
                displayMode = 4;

                // With itemCount 1 the first entry starts selected; in every other case
                // menuSelection stays -1.
                if (itemCount == 1) {
                    menuSelection = 0;
                }

                menuScrollA = 0;
                menuScrollB = 0;
                menuAnimA = 0;
                animTick2 = 0;

                settings.flags |= 0x01;

                logEnabled = 0;

                if (settings.sysVars[5] == 0) {
                    setSoftKey(0, 4);
                } else {
                    setSoftKey(0, 13);
                }

                if ((settings.sysVars[0] & 0x04) != 0) {
                    setSoftKey(1, 22);
                } else {
                    if ((settings.sysVars[0] & 0x01) == 0) {
                        setSoftKey(1, 5);
                    } else {
                        setSoftKey(1, 14);
                    }
                }

                setSoftMenu(0);
            }

            if (k != len) {
                settings.pos = k + 8;
            }
            return -1;
        }

        // リスト
        if (settings.script.regionMatches(true, settings.pos, "#list", 0, 5)) {
            logMemory("ADR:" + settings.pos + "#list");
            // Skips "#list" plus two more characters before reading the flag base with readValue.
            settings.pos += 7;
            int base = settings.readValue();

            if (base != -1) {
                settings.matchToken("\r\n");
                k = settings.pos;

                while (k < len && !settings.script.regionMatches(true, k, "#/list\r\n", 0, 8)) {
                    k++;
                }
                if (k != len) {
                    textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos, k));
                    int count = textGroups[7].length;

                    if (count != 0) {
                        for (i = 0; i < count; i++) {
                            for (m = 0; m < textGroups[7][i].length(); m++) {
                                if (m <= textGroups[7][i].length() - 6 && //
                                        textGroups[7][i].charAt(m) == '%' && //
                                        textGroups[7][i].charAt(m + 1) == 't') {
                                    tstr = "0";
                                    final int varKind = Integer.parseInt(textGroups[7][i].substring(m + 2, m + 3), 16);
                                    final int varIndex = Integer//
                                            .parseInt(textGroups[7][i].substring(m + 3, m + 6), 16);
                                    switch (varKind) {
                                        case 0:
                                            tstr = Integer.toString(settings.vars[varIndex], 10);
                                            break;
                                        case 1:
                                            tstr = Integer.toString(settings.sysVars[varIndex], 10);
                                            break;
                                        case 2:
                                            tstr = settings.recentLogs[varIndex];
                                            break;
                                        default:
                                            break;
                                    }
                                    sb = new StringBuffer(textGroups[7][i]);
                                    sb.delete(m, m + 6);
                                    sb.insert(m, tstr);
                                    textGroups[7][i] = sb.toString();
                                    sb.setLength(0);
                                }
                            }
                        }

                        clearSavedSlot(3);
                        parseFragment(3, textGroups[7][0]);

                        int usedLines = count > 29 ? 29 : count;
                        int shownNum = 0;

                        // 有効な項目だけを表示
                        for (m = 0; m < usedLines - 1; m++) {
                            // Only items whose flag vars[base + m] is non-zero are shown, packed
                            // into slots 4 and up. choiceOffsets maps the shown position to the
                            // item's index in the body. For example, flags 1,0,1 give slots 4 and
                            // 5 with choiceOffsets {0, 2} and itemCount 2.
                            if (settings.vars[base + m] != 0) {
                                clearSavedSlot(shownNum + 4);
                                parseFragment(shownNum + 4, textGroups[7][m + 1]);
                                choiceOffsets[shownNum] = m;
                                shownNum++;
                            }
                        }
                        itemCount = shownNum;
                    }

                    clearSavedSlot(32);

                    // More than four shown items selects the label from recentLogs[1] instead of
                    // recentLogs[0] for slot 32.
                    if (itemCount > 4) {
                        parseFragment(32, settings.recentLogs[1]);
                    } else {

                        parseFragment(32, settings.recentLogs[0]);
                    }
                    // 退避していたラベルを戻す
                    settings.recentLogs[0] = savedLabelA;
                    settings.recentLogs[1] = savedLabelB;

                    currentSegment = 0xff;
                    requestedSegment = 0xff;
                    startSceneB(1);
                    speakerIndex = 0xff;
                    startSceneA(1);

                    int n;
                    // vars[0] holds an item index in the body, not a shown position. If it names a
                    // shown item, that item is preselected. Otherwise vars[0] is reset to the
                    // first shown item. With no shown items, n and itemCount are both 0, and
                    // vars[0] takes whatever choiceOffsets[0] still holds.
                    for (n = 0; n < itemCount; n++) {
                        if (choiceOffsets[n] == settings.vars[0]) {
                            menuSelection = n;
                            break;
                        }
                    }

                    if (n == itemCount) {
                        settings.vars[0] = choiceOffsets[0];
                        menuSelection = 0;
                    }

                    controlFlags = 4;
                    menuStep = 0;
                    displayMode = 4;
                    menuScrollA = 0;
                    menuScrollB = 0;
                    menuAnimA = 0;
                    animTick2 = 0;
                    iconBase = base;

                    settings.flags |= 0x01;

                    logEnabled = 0;

                    if (settings.sysVars[5] == 0) {
                        setSoftKey(0, 4);
                    } else {
                        setSoftKey(0, 13);
                    }

                    if ((settings.sysVars[0] & 0x04) != 0) {
                        setSoftKey(1, 22);
                    } else {
                        if ((settings.sysVars[0] & 0x01) == 0) {
                            setSoftKey(1, 5);
                        } else {
                            setSoftKey(1, 14);
                        }
                    }

                    setSoftMenu(0);
                }
            } else {
                // When readValue returns -1, k = len leaves pos on "#list", and -1 is still
                // returned.
                k = len;
            }

            if (k != len) {
                settings.pos = k + 8;
            }
            ret = -1;
        }

        else if (settings.script.regionMatches(true, settings.pos, "#grand", 0, 6)) {
            logMemory("ADR:" + settings.pos + "#grand");
            // "#grand" works like #list, with a longer header, controlFlags 32 and a 9-character
            // closing tag.
            settings.pos += 8;
            int base = settings.readValue();

            if (base != -1) {
                settings.matchToken("\r\n");
                k = settings.pos;

                while (k < len && !settings.script.regionMatches(true, k, "#/grand\r\n", 0, 9)) {
                    k++;
                }
                if (k != len) {
                    textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos, k));
                    int count = textGroups[7].length;

                    if (count != 0) {
                        for (i = 0; i < count; i++) {
                            for (m = 0; m < textGroups[7][i].length(); m++) {
                                if (m <= textGroups[7][i].length() - 6 && //
                                        textGroups[7][i].charAt(m) == '%' && //
                                        textGroups[7][i].charAt(m + 1) == 't') {
                                    tstr = "0";
                                    final int varKind = Integer.parseInt(textGroups[7][i].substring(m + 2, m + 3), 16);
                                    final int varIndex = Integer.parseInt(textGroups[7][i].substring(m + 3, m + 6), 16);
                                    switch (varKind) {
                                        case 0:
                                            tstr = Integer.toString(settings.vars[varIndex], 10);
                                            break;
                                        case 1:
                                            tstr = Integer.toString(settings.sysVars[varIndex], 10);
                                            break;
                                        case 2:
                                            tstr = settings.recentLogs[varIndex];
                                            break;
                                        default:
                                            break;
                                    }
                                    sb = new StringBuffer(textGroups[7][i]);
                                    sb.delete(m, m + 6);
                                    sb.insert(m, tstr);
                                    textGroups[7][i] = sb.toString();
                                    sb.setLength(0);
                                }
                            }
                        }

                        clearSavedSlot(3);
                        parseFragment(3, textGroups[7][0]);

                        int usedLines = count > 29 ? 29 : count;
                        int shownNum = 0;

                        // 有効な項目だけを表示
                        for (m = 0; m < usedLines - 1; m++) {
                            if ((settings.vars[base + m] != 0)) {
                                clearSavedSlot(shownNum + 4);
                                parseFragment(shownNum + 4, textGroups[7][m + 1]);
                                choiceOffsets[shownNum] = m;
                                shownNum++;
                            }
                        }
                        itemCount = shownNum;
                    }

                    clearSavedSlot(32);

                    if (itemCount > 4) {
                        parseFragment(32, settings.recentLogs[1]);
                    } else {

                        parseFragment(32, settings.recentLogs[0]);
                    }
                    // 退避していたラベルを戻す
                    settings.recentLogs[0] = savedLabelA;
                    settings.recentLogs[1] = savedLabelB;

                    currentSegment = 0xff;
                    requestedSegment = 0xff;
                    startSceneB(1);
                    speakerIndex = 0xff;
                    startSceneA(1);

                    int n;
                    for (n = 0; n < itemCount; n++) {
                        if (choiceOffsets[n] == settings.vars[0]) {
                            menuSelection = n;
                            break;
                        }
                    }

                    if (n == itemCount) {
                        settings.vars[0] = choiceOffsets[0];
                        menuSelection = 0;
                    }

                    controlFlags = 32;
                    menuStep = 0;
                    displayMode = 4;
                    menuScrollA = 0;
                    menuScrollB = 0;
                    menuAnimA = 0;
                    animTick2 = 0;
                    iconBase = base;

                    settings.flags |= 0x01;

                    logEnabled = 0;

                    if (settings.sysVars[5] == 0) {
                        setSoftKey(0, 4);
                    } else {
                        setSoftKey(0, 13);
                    }

                    if ((settings.sysVars[0] & 0x04) != 0) {
                        setSoftKey(1, 22);
                    } else {
                        if ((settings.sysVars[0] & 0x01) == 0) {
                            setSoftKey(1, 5);
                        } else {
                            setSoftKey(1, 14);
                        }
                    }

                    setSoftMenu(0);
                }
            } else {
                k = len;
            }

            if (k != len) {
                settings.pos = k + 9;
            }
            ret = -1;
        }

        else {
            // メニュー
            if (settings.script.regionMatches(true, settings.pos, "#menu", 0, 5)) {
                logMemory("ADR:" + settings.pos + "#menu");
                k = settings.pos + 7;

                while (k < len && !settings.script.regionMatches(true, k, "#/menu\r\n", 0, 8)) {
                    k++;
                }
                if (k != len) {
                    textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos + 7, k));
                    int count = textGroups[7].length;
                    if (count != 0) {
                        clearSavedSlot(3);
                        parseFragment(3, textGroups[7][0]);

                        // #menu has no %t substitution and no flag filtering. Lines beyond 29 are
                        // dropped, so there are at most 28 items after the heading.
                        if (count > 29) {
                            count = 29;
                        }
                        for (i = 0; i < count - 1; i++) {
                            clearSavedSlot(i + 4);
                            parseFragment(i + 4, textGroups[7][i + 1]);
                        }

                        count--;
                        itemCount = count;
                    }

                    controlFlags = 8;
                    menuStep = 0;
                    menuSelection = -1;
                    displayMode = 4;
                    menuScrollA = 0;
                    menuScrollB = 0;
                    menuAnimA = 0;
                    animTick2 = 0;

                    settings.flags |= 0x01;

                    logEnabled = 0;

                    if (settings.sysVars[5] == 0) {
                        setSoftKey(0, 4);
                    } else {
                        setSoftKey(0, 13);
                    }

                    if ((settings.sysVars[0] & 0x04) != 0) {
                        setSoftKey(1, 22);
                    } else {
                        if ((settings.sysVars[0] & 0x01) == 0) {
                            setSoftKey(1, 5);
                        } else {
                            setSoftKey(1, 14);
                        }
                    }

                    setSoftMenu(0);
                }

                if (k != len) {
                    settings.pos = k + 8;
                }
                return -1;
            }

            // Requires CRLF right after "#info". The body starts at pos + 7, and the closing tag
            // is 8 characters.
            if (settings.script.regionMatches(true, settings.pos, "#info\r\n", 0, 7)) // 情報
            {
                logMemory("ADR:" + settings.pos + ":#INFO");
                k = settings.pos + 7;

                while (k < len && !settings.script.regionMatches(true, k, "#/info\r\n", 0, 8)) {
                    k++;
                }
                if (k != len) {
                    currentText = settings.script.substring(settings.pos + 7, k);
                    String text = currentText;
                    for (int index = 0; index < text.length(); index++) {
                        // Each CRLF becomes a single "$". The text shrinks by one per pair, and index
                        // then points at the character that followed the pair, so consecutive
                        // pairs are all converted.
                        if (text.regionMatches(true, index, "\r\n", 0, 2)) {
                            sb = new StringBuffer(text);
                            sb.delete(index, index + 2);
                            sb.insert(index, "$");
                            text = sb.toString();
                            sb.setLength(0);
                        }
                    }

                    currentText = text;

                    textLines = AppUtil.splitLines(currentText);

                    settings.flags |= 0x01;

                    logEnabled = 0;

                    setSoftKey(1, 8);
                    setSoftMenu(0);
                    colorTable[0] = 0x00ffffff;
                    displayMode = 2;
                    currentLine = 0;
                    charIndex = 0;
                    lineCursor = 0;
                    textWaitCount = 0;
                    textDrawOffset = 0;
                    pageTimer = 0;
                    parseFragment(0, textLines[currentLine]);

                    // 枠に収まる行数を数える
                    for (; findLineStart(0, textColumns, lineLimit); lineLimit++) {

                    }

                    flags[0] = lineLimit;
                    infoScroll = 0;
                    infoScrollTick = 0;

                    logMemory("ADR:" + k + ":#/INFO");
                }

                if (k != len) {
                    settings.pos = k + 8;
                }
                return -1;
            }

            // No directive matched at pos. pos is left unchanged and 1 is returned.
            ret = 1;
        }

        return ret;
    }

    // スロット削除
    private void clearSlot(int id) {
        // A cell is counted in drawCount only when bit 1 is set and bit 2 is clear. Clearing such
        // a cell drops the count by one and zeroes the top entry of drawOrder.
        if ((cellFlags[id] & 1) != 0 && (cellFlags[id] & 2) == 0) {
            drawCount--;
            drawOrder[drawCount] = 0;
        }

        // Every per-cell array is reset for id, so id must be a valid index into all of them.
        cellFlags[id] = 0;
        cellX[id] = 0;
        cellY[id] = 0;
        cellWidth[id] = 0;
        cellHeight[id] = 0;
        itemTexts[id] = null;
    }

    // スクリプトリソースの読み込み
    private static void loadScriptResource(String name) {
        logMessage("RES_name(C):" + name);
        resourceName = name;
        Resources r = appContext.getResources();
        byte data[] = null;

        try {
            InputStream fis = r.openRawResource(RawResourceLookup.resourceIdFor(name));
            // The buffer is sized from available(), and the data is read with a single read call.
            data = new byte[fis.available()];
            fis.read(data);
            fis.close();
        } catch (Exception e) {
        }
        // The key depends only on the file length, for example 1000 bytes gives 1000 & 0xFF =
        // 0xE8. Data must therefore hold the whole file before decoding.
        int key = data.length & 0xFF;// 解析キー

        DecodeFilter(data, data.length, key); // 簡易暗号

        // The old script is dropped before decoding so it can be collected while the new string is
        // built.
        settings.script = "";// フラッシュ
        System.gc();// GC動作
        try {
            // Decoded as Shift_JIS. If decoding throws, script stays "".
            settings.script = new String(data, "SJIS");
        } catch (Exception e) {
        }
    }
	public static int screenWidth;
	static String[] tokens;
	private static int loadedVoice;
	private static int playState;
	private static int effectCounter;
	private static int savedFlags;
	private static int savedTimer;
	private static int savedStep;
	private static int savedPlayState;
	private static int sceneNumber;
	private static int jumpIndex;
	private static int jumpLimit;
	public static int gameMode;
	private static int soundState = 0;
	private static int[] soundIds = new int[2];
	static int lastKey;
	private static int dialogStep;
	int lastAction;
	private int moveDelay;
	private int messageTimer;
	public int frameState;
	public int layout;

	/**
	 * Returns a slot index, not a draw-order position, or -1. Only mode 0 updates hoverIndex;
	 * other modes just query.
	 */
	private int findSpriteSlot(int mode) {
		int index = -1;
		int i;
		// Find the first enabled, visible slot that contains the touch point.
		for (i = 0; i < 32; i++) {
			if ((cellFlags[i] & 1) != 0) {
				if ((cellFlags[i] & 2) != 0) {
					continue;
				}
				// Bounds are strict on all four sides, so a touch exactly on cellX or cellX +
				// cellWidth misses the slot.
				if ((cellFlags[i] & 8) != 0) {
					// This slot is shifted by the vertical offset.
					if (cellX[i] < curTouchX && (cellX[i] + cellWidth[i]) > curTouchX &&
							(cellY[i] + offsetY) < curTouchY && ((cellY[i] + offsetY) + cellHeight[i]) > curTouchY) {
						break;
					}
				} else {
					if (cellX[i] < curTouchX && (cellX[i] + cellWidth[i]) > curTouchX &&
							cellY[i] < curTouchY && (cellY[i] + cellHeight[i]) > curTouchY) {
						break;
					}
				}
			}
		}
		if (i != 32) {
			// Look up the slot's position in the draw order and make it the hover position.
			int j = 0;
			while (j < 32) {
				if (drawOrder[j] == i) {
					if (mode == 0) {
						hoverIndex = j;
					}
					break;
				}
				j++;
			}
			index = i;
			return index;
		}
		// Nothing under the touch point: keep the hovered slot only while no touch is active.
		if (hoverIndex == -1 || curTouchX != -1 || curTouchY != -1) {
			if (mode == 0) {
				hoverIndex = -1;
			}
			return index;
		}
		// Reached only when curTouchX and curTouchY are both -1, as updateCursor sets them, so key
		// navigation keeps the slot at the hovered draw position.
		index = drawOrder[hoverIndex];
		return index;
	}

	// Parses every line of table 3 into comma-separated integers; optional L, S, G and V
	// prefixes, a minus sign and a 0x hex prefix are accepted.
	public static void runInit() {
		if (textGroups[3] != null) {
			sceneTable = new int[textGroups[3].length][];
			for (int i = 0; i < textGroups[3].length; i++) {
				if (textGroups[3][i] != null) {
					// The trailing comma makes the last field terminated like the others.
					tokens = AppUtil.splitCommas(textGroups[3][i] + ",");
					sceneTable[i] = new int[tokens.length];
					for (int k = 0; k < tokens.length; k++) {
						char ch = tokens[k].charAt(0);
						int pos;
						if (ch != 'L' && ch != 'l') {
							pos = 0;
						} else {
							ch = tokens[k].charAt(1);
							pos = 1;
						}
						if (ch == 'S' || ch == 's') {
							pos++;
							ch = tokens[k].charAt(pos);
						}
						if (ch == 'G' || ch == 'g') {
							pos++;
							ch = tokens[k].charAt(pos);
						}
						if (ch == 'V' || ch == 'v') {
							pos++;
							ch = tokens[k].charAt(pos);
						}
						int negative;
						if (ch == '-') {
							pos++;
							ch = tokens[k].charAt(pos);
							negative = 1;
						} else {
							negative = 0;
						}
						int value;
						// Worked values: "LS-12" gives -12, "0x1F" gives 31 and "-0x10" gives -16.
						// A token not starting with a digit after its prefixes gives 0.
						if (ch >= '0' && ch <= '9') {
							if (tokens[k].length() > pos + 1 && ch == '0' && tokens[k].charAt(pos + 1) == 'x') {
								value = 0;
								// The sign is applied after parsing, so "0xFFFFFFFF" overflows
								// parseInt and stores 0, as does any other value that fails to
								// parse.
								try {
									value = Integer.parseInt(tokens[k].substring(pos + 2, tokens[k].length()), 16);
									if (negative == 1) {
										value *= -1;
									}
								} catch (NumberFormatException e) {}
							} else {
								value = 0;
								try {
									value = Integer.parseInt(tokens[k].substring(pos, tokens[k].length()));
									if (negative == 1) {
										value *= -1;
									}
								} catch (NumberFormatException e) {}
							}
						} else {
							value = 0;
						}
						sceneTable[i][k] = value;
					}
				}
			}
			System.gc();
		}
	}

	/**
	 * Allocates new arrays rather than clearing the old ones, so references taken earlier keep the
	 * old contents.
	 */
	public static void clearScreen() {
		slotUsedBits = new int[64];
		layerSlots = new int[16][24][2];
		actorParams = new int[16][24][2];
		entryFlags = new int[32];
		entryTypes = new int[32];
		entryPos = new int[32];
		entryFrame = new int[32][];
		entryX = new int[32][3];
		entryY = new int[32][3];
		entryLift = new int[32][3];
		entryParams = new int[32][8];
		cacheFlags = new int[8];
		cacheSlots = new int[8];
		bgFlags = 0;
		bgTransition = 0;
		currentBg = 127;
		nextBg = 0;
		backgroundX = 0;
		backgroundY = 0;
		bgEffectTimer = 0;
		bgEffectStep = 0;
		fadeLevel = 0;
		fadeSpeed = 0;
		fadeColor = 0;
		for (int i = 0; i < 8; i++) {
			clearSavedSlot(i);
		}
		sceneNumber = 0;
		sceneStep = 0;
		startSceneA(0);
		jumpIndex = 0;
		jumpLimit = 65535;
		startSceneB(0);
		playState = 0;
		effectCounter = 0;
	}

	/**
	 * keyCodeC is always cleared. The touch action and point are cleared only when all three still
	 * equal the values run copied this frame (no newer touch came in).
	 */
	private void clearHandledInput() {
		keyCodeC = -1;
		if (touchAction != lastTouchAction || touchX != lastTouchX || touchY != lastTouchY) {
			return;
		}
		touchAction = -1;
		touchX = -1;
		touchY = -1;
	}

	private void triggerAction(int index) {
		// -1 marks a soft key with no command.
		if (codeCg[index] == -1) {
			return;
		}
		runSoftKeyCommand(index);
		keyCodeC = -1;
	}

	private void runSoftKeyCommand(int key) {
		logMessage("SYS_SOFT_KEY" + key + ":" + codeCg[key]);
		int code = codeCg[key];
		// Keys 3 and up store their code one higher, so codeCg[3] = 17 runs case 16.
		if (key >= 3) {
			code -= 1;
		}
		switch (code) {
		case 0:
			exitRequest = 1;
			break;
		case 4: // 設定: the settings screen over the stopped script, saved like the prompt of 17
			openScreen(264);
			selectedIndex = -1;
			hoverIndex = -1;
			showScreen(8);
			break;
		case 5: // ﾊﾞｯｸﾛｸﾞ: the message log over the stopped script, from its newest entry
			if (logCount == 0) {
				break;
			}
			openScreen(261);
			backlogCount = Math.min(logCount, logLineCapacity);
			backlogIndex = 0;
			showBacklog();
			break;
		case 8: // 戻る closes the settings screen, the prompt or the backlog
			if (playState >= 255) {
				closeScreen();
			}
			break;
		case 11:
			playSound(4);
			enterNewActivity();
			setSoftMenu(0);
			break;
		case 12:
			playSound(4);
			enterRebootActivity();
			setSoftMenu(0);
			break;
		case 16: // Sound on
			bgmMode = 0;
			// sysVars[10] mirrors bgmMode so the setting is written by saveData.
			settings.sysVars[10] = 0;
			messageTimer = 20;
			for (int i = 0; i < 2; i++) {
				// Moves each bank volume into bgmVolumeScaled, times 100, and restarts from 0 with
				// a fade time of 60. A bank volume of 80 becomes 8000.
				bgmVolumeScaled[i] = ((bankVolumes[i] * 100));
				bankVolumes[i] = 0;
				bgmVolumeStart[i] = 0;
				bgmFadeTime[i] = 60;
				if ((bgmFlags[i] & 1) != 0 && (bgmStates[i] == 0)) {
					playBgm(i, 0);
				}
			}
			setSoftMenu(0);
			break;
		case 15: // Sound off
			for (int i = 0; i < 2; i++) {
				// If a fade is still running, the bank volume jumps to its target: 8000 / 100
				// restores 80.
				if (bgmFadeTime[i] != 0) {
					bgmFadeTime[i] = 0;
					bankVolumes[i] = bgmVolumeScaled[i] / 100;
				}
				if ((bgmFlags[i] & 1) != 0) {
					stopBgm(i);
				}
			}
			stopMusic();
			bgmMode = 2;
			settings.sysVars[10] = 2;
			messageTimer = 20;
			setSoftMenu(0);
			break;
		case 17:
			if ((pendingFlags & 1) != 0) {
				stopMusic();
				// -14 is ~13, clearing the bits worth 1, 4 and 8.
				pendingFlags &= -14;
			}
			playSound(4);
			// State is saved only from a playState below 255, so opening this prompt again from
			// 257 keeps the first saved state.
			if (playState < 255) {
				savedTimer = 0;
				savedStep = 0;
				savedPlayState = playState;
				savedFlags = settings.flags;
				settings.flags |= 1;
				autoAdvance = 0;
				autoModeSaved = 0;
				dialogStep = 0;
			}
			playSound(2);
			playState = 257;
			setSoftKey(0, 13);
			setSoftKey(1, 8);
			setSoftMenu(0);
			selectedIndex = -1;
			hoverIndex = -1;
			showScreen(32);
			setItem(0, 2, "中断しますか？", 0, 4, 240, 24);
			break;
		case 18:
			menuFlags |= 1;
			setSoftMenu(0);
			break;
		case 19:
			menuFlags &= ~1;
			setSoftMenu(0);
			break;
		case 20:
			menuFlags |= 2;
			setSoftMenu(0);
			break;
		case 21:
			menuFlags &= ~2;
			setSoftMenu(0);
			break;
		case 22:
		case 23:
			playSound(0);
			try {
				Intent intent = new Intent(appContext, WEB_VIEW.class);
				intent.putExtra("data", "file:///android_asset/index.html");
				appContext.startActivity(intent);
			} catch (Exception err) {
				// If the web view cannot start, the whole process exits.
				System.exit(0);
			}
			setSoftMenu(0);
			break;
		case 24:
			settings.enterFunction(settings.sysVars[11]);
			break;
		default:
			break;
		}
	}

	private int updateCursor() {
		int v = -1;
		// 時間差でカーソル移動させる
		if (moveDelay == 0 && (keyFlags & 2) != 0 && hoverIndex < drawCount - 1) {
			hoverIndex++;
			moveDelay = 5;
			curTouchX = -1;
			curTouchY = -1;
		}
		if (moveDelay == 0 && (keyFlags & 1) != 0 && hoverIndex > 0) {
			hoverIndex--;
			moveDelay = 5;
			curTouchX = -1;
			curTouchY = -1;
		}
		if (moveDelay != 0) {
			moveDelay--;
		}
		if (hoverIndex != -1) {
			v = drawOrder[hoverIndex];
		}
		return v;
	}

	private static void playSound(int id) {
		int freeSlot = 0;
		// A bgmMode of 2 or more mutes sound effects, voices and BGM volume updates alike.
		if (bgmMode >= 2) {
			return;
		}
		// seVolume is a percentage: 50 gives 0.5.
		float volume = (float) seVolume / 100.0f;
		// Ids below 16 go through the SoundPool. Higher ids use MediaPlayer slots 2 and 3.
		if (id < 16) {
			try {
				if (soundStreams[id] != 0) {
					soundPool.stop(soundStreams[id]);
				}
				if (volume != 0.0f) {
					soundStreams[id] = soundPool.play(seSampleIds[id], volume, volume, 0, 0, 1.0f);
					// A stream id of 0 means play failed, so the pool is released and reloaded.
					if (soundStreams[id] == 0) {
						logMessage("snd_unload");
						releaseSound();
						loadSounds();
					}
				}
				lastKey += 1;
			} catch (Exception err) {
				logMessage(err + "snd_play");
			}
		} else if (volume != 0.0f) {
			int i = 0;
			// Replay a player that already holds this sound.
			while (i < 2) {
				// soundIds holds id + 1 so 0 means empty. The i + 2 == 3 test skips player 3, so
				// only player 2 is reused without reloading.
				if (i + 2 == 3 || soundIds[i] == 0 || soundIds[i] - 1 != id) {
					i++;
					continue;
				}
				mediaPlayers[i + 2].setLooping(false);
				mediaPlayers[i + 2].seekTo(0);
				mediaPlayers[i + 2].setVolume(volume, volume);
				mediaPlayers[i + 2].start();
				return;
			}
			if (mediaPlayers[3] != null && !mediaPlayers[3].isPlaying()) {
				activeVoice = 0;
			}
			// Player 3 is shared with the voice; avoid it while a voice is active.
			if (activeVoice == 0 || soundState + 2 != 3) {
				for (; freeSlot < 2; freeSlot++) {
					if (mediaPlayers[freeSlot + 2] == null) {
						soundState = freeSlot;
						break;
					}
					if (!mediaPlayers[freeSlot + 2].isPlaying()) {
						soundState = freeSlot;
						break;
					}
				}
				// Both players busy: rotate to the other slot and cut it off.
				if (2 == freeSlot) {
					soundState++;
					soundState %= 2;
				}
			} else {
				soundState = 0;
			}
			soundIds[soundState] = id + 1;
			try {
				if (mediaPlayers[soundState + 2] != null) {
					if (mediaPlayers[soundState + 2].isPlaying()) {
						logMessage("playing[" + soundState + "]:" + id + ":" + mediaPlayers[soundState + 2].isPlaying());
						mediaPlayers[soundState + 2].stop();
					}
					mediaPlayers[soundState + 2].release();
					mediaPlayers[soundState + 2] = null;
				}
				mediaPlayers[soundState + 2] = MediaPlayer.create(appContext, RawResourceLookup.resourceIdFor("se" + id));
				mediaPlayers[soundState + 2].setLooping(false);
				mediaPlayers[soundState + 2].seekTo(0);
				mediaPlayers[soundState + 2].setVolume(volume, volume);
				mediaPlayers[soundState + 2].start();
			} catch (Exception err) {
				return;
			}
		}
	}

	private static void playVoice(int id) {
		String fn = "voice.zip";
		// Bits 12 to 15 pick the archive. id 0x2005 reads "vc2005.ebin" from "voice_2" + bankFile
		// + ".zip".
		if (((id >> 12) & 15) != 0) // The upper bits select the voice archive
			fn = "voice_" + Integer.toHexString((id >> 12) & 15) + bankFile + ".zip";
		if (bgmMode >= 2) {
			return;
		}
		float volume = (float) voiceVolume / 100.0f;
		// loadedVoice holds the last voice id + 1. The same id replays the loaded player. If that
		// throws, the voice is extracted and loaded again.
		if (loadedVoice != 0 && loadedVoice - 1 == id) {
			try {
				mediaPlayers[3].setLooping(false);
				mediaPlayers[3].seekTo(0);
				mediaPlayers[3].setVolume(volume, volume);
				mediaPlayers[3].start();
				activeVoice = id + 1;
				return;
			} catch (Exception err) {
				logMessage("" + err);
			}
		}
		loadedVoice = id + 1;

		try {
			// The old player is released before temp.ogg is deleted and extracted again.
			if (mediaPlayers[3] != null) {
				if (mediaPlayers[3].isPlaying()) {
					mediaPlayers[3].stop();
				}
				mediaPlayers[3].release();
				mediaPlayers[3] = null;
				appContext.deleteFile("temp.ogg");
			}
			String voice_name = "vc" + Integer.toHexString(id);
			extractZipEntry(fn, voice_name + ".ebin", "temp.ogg", 0);
			mediaPlayers[3] = new MediaPlayer();
			FileInputStream fis = new FileInputStream(baseDir + "temp.ogg");
			if (fis != null) {
				mediaPlayers[3].setDataSource(fis.getFD());
				// MediaPlayer lets the caller close the descriptor once setDataSource returns.
				fis.close();
			}
			mediaPlayers[3].prepare();
			mediaPlayers[3].setLooping(false);
			mediaPlayers[3].seekTo(0);
			mediaPlayers[3].setVolume(volume, volume);
			mediaPlayers[3].start();
			// activeVoice marks an active voice, so playSound keeps effects off player 3.
			activeVoice = id + 1;
		} catch (Exception err) {
			logMessage("" + err);
		}
	}

	private static void clearCodeSlot(int index) {
		// menuSoftKeys maps a menu entry to its soft key. Clearing stores -1 in both the key code
		// and the command.
		int[] array = menuCommands[menuSoftKeys[index]];
		codeCg[menuSoftKeys[index]] = -1;
		array[0] = -1;
	}

	private void paintFrame() {
		// Skips the frame when there is no surface or counter is 1.
		if (hasSurface == 0 || counter == 1) {
			return;
		}
		try {
			canvas = surfaceHolder.lockCanvas();
			Paint paint = new Paint();
			paint.setAlpha(255);
			Matrix matrix = new Matrix();
			matrix.setScale(scaleX, scaleY, 0, 0);
			matrix.postTranslate(0, 0);
			canvas.drawBitmap(bitmapCache[138], matrix, paint);
			drawMessages();
			Matrix bufferMatrix = new Matrix();
			bufferMatrix.setScale(convScale, convScale, 0, 0);
			// Orientation 0 lifts the back buffer by a quarter of baseY: a baseY of 200 draws at
			// 150.
			if (((ADV_SYSTEM) appContext).orientation == 0) {
				bufferMatrix.postTranslate(baseX, baseY - (baseY / 4));
			} else {
				bufferMatrix.postTranslate(baseX, baseY);
			}
			Paint bufferPaint = new Paint();
			bufferPaint.setFilterBitmap(true);
			canvas.drawBitmap(backBuffer, bufferMatrix, bufferPaint);
			drawScene(canvas);
			surfaceHolder.unlockCanvasAndPost(canvas);
		} catch (Exception e) {
			logMemory("FAKE_paint:e:" + e);
		}
	}

	private void refreshDisplay() {
		paintFrame();
		// Cleared even when paintFrame skipped drawing.
		redrawPending = 0;
	}

	private static void setCodeSlot(int index) {
		// Entries without a label are never bound to a key.
		if (menuLabels[index] != null) {
			int[] array = menuCommands[menuSoftKeys[index]];
			codeCg[menuSoftKeys[index]] = index;
			array[0] = index;
		}
	}

	public static void saveData() {
		int index = 0;
		logMessage("save_data() :" + resourceName);
		// With autoSaveFlag set, the first 16 system values are copied into the globals before
		// writing.
		if (autoSaveFlag == 1) {
			for (int i = 0; i < 16; i++) {
				settings.globalVars[i] = settings.sysVars[i];
			}
		}
		// AppUtil keeps one shared buffer, so bufferPos is reset before each file is written.
		AppUtil.bufferPos = 0;
		for (int i = 0; i < 16400; i++) {
			AppUtil.writeInt(settings.globalVars[i]);
		}
		AppUtil.saveBuffer(appContext, "advd" + codeName + "_" + resourceName);
		AppUtil.bufferPos = 0;
		while (index < 256) {
			AppUtil.writeInt(settings.sysVars[index]);
			index++;
		}
		AppUtil.saveBuffer(appContext, "advd" + codeName + "_SYS");
	}

	public static void saveSystemData() {
		int index = 0;
		logMessage("save_data_SYS() :" + resourceName);
		if (autoSaveFlag == 1) {
			for (int i = 0; i < 16; i++) {
				settings.globalVars[i] = settings.sysVars[i];
			}
		}
		// Only the first 16 globals change: the rest of the main file is read back into the shared
		// buffer first.
		AppUtil.loadBuffer(appContext, "advd" + codeName + "_" + resourceName);
		AppUtil.bufferPos = 0;
		for (int i = 0; i < 16; i++) {
			AppUtil.writeInt(settings.globalVars[i]);
		}
		AppUtil.saveBuffer(appContext, "advd" + codeName + "_" + resourceName);
		AppUtil.bufferPos = 0;
		while (index < 256) {
			AppUtil.writeInt(settings.sysVars[index]);
			index++;
		}
		AppUtil.saveBuffer(appContext, "advd" + codeName + "_SYS");
	}

	public static void reloadData() {
		int index = 0;
		logMessage("load_data() :" + resourceName);
		// Counts every load call, including ones where neither file exists.
		activityMode += 1;
		AppUtil.bufferPos = 0;
		// A file that fails to load leaves the current values untouched.
		if (AppUtil.loadBuffer(appContext, "advd" + codeName + "_" + resourceName) != 0) {
			for (int i = 0; i < 16400; i++) {
				settings.globalVars[i] = AppUtil.readInt();
			}
		}
		AppUtil.bufferPos = 0;
		if (AppUtil.loadBuffer(appContext, "advd" + codeName + "_SYS") != 0) {
			for (int i = 0; i < 256; i++) {
				settings.sysVars[i] = AppUtil.readInt();
			}
			// The global copy overrides the first 16 system values just read.
			if (autoSaveFlag == 1) {
				for (; index < 16; index++) {
					settings.sysVars[index] = settings.globalVars[index];
				}
			}
		}
	}

	private static void applyBgmVolume(int bank) {
		// Only banks 0 and 1 while not muted, and only when bgmStates is 1.
		if (bank <= 1 && bgmMode < 2) {
			if (bgmStates[bank] != 1) {
				return;
			}
			// The integer division happens first: bgmVolume 80 and bank volume 50 give 40, then
			// 0.40.
			float vol = ((float) (bgmVolume * bankVolumes[bank] / 100)) / 100.0f;
			try {
				if (mediaPlayers[bank] != null) {
					mediaPlayers[bank].setVolume(vol, vol);
				}
			} catch (Exception e) {
				logMessage(e + "bgm_vol" + vol);
			}
		}
	}

/*
 * Most of the state lives in static fields, so it is shared by every instance and outlives any one
 * view object.
 */
    private static int slideBSteps;
    private static int slideBCounter;
    private static int slideAFlag;
    private static int slideAState;
    private static int slideACounter;
    private static int slideAPos;
    private static int slideASpeed;
    private static int slideASteps;
    private static int slideATimer;
    private static int slideBFlag;
    private static int slideBState;
    private static int slideBPos;
    private static int slideBSpeed;
    public static int inputPhase;
    public static int trackballBits;
    /** ドラッグ方向のビット */
    public static int flickBits = 0;
    int pendingMode;
    int pendingArg;
    private int animTick;
    public int colCount;

    private void drawEffect(int index) {
        try {
            int scale;
            int endX;
            int endY;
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
                    drawParams[currentSprite][4] = actorData[index][3] * 80 / 100;
                    endX = actorData[index][4];
                    endY = actorData[index][5];

                    if( actorData[index][0] <= actorData[index][1] / 5 && (actorData[index][1] / 5) != 0 ) {
                        // Over the first fifth the two values move from actorData[4]/[5] toward
                        // actorData[6]/[7]; after that they stay at the end values. A move of 100
                        // over a fifth of 10 gives, at tick 5, 100·100/10·5/100 = 50.
                        endX = endX + ((actorData[index][6] - actorData[index][4]) * 100 / (actorData[index][1] / 5) * actorData[index][0]) / 100;
                        endY = endY + ((actorData[index][7] - actorData[index][5]) * 100 / (actorData[index][1] / 5) * actorData[index][0]) / 100;
                    } else {
                        endX = actorData[index][6];
                        endY = actorData[index][7];
                    }

                    drawSpriteGroup(8, 12, -1, actorData[index][4], actorData[index][5], 9, endX, endY, actorData[index][2], 0);
                    drawParams[currentSprite][4] = actorData[index][3];
                    endY += 2;
                    // This sprite is offset by 2 in both the fifth argument and endY; both
                    // later sprites use the full fade value.
                    drawSpriteGroup(8, 12, -1, actorData[index][4], actorData[index][5] + 2, 9, endX, endY, actorData[index][2], 0);
                    drawParams[currentSprite][4] = actorData[index][3];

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
                    drawText(actorX[index], actorY[index] - 7, actorZ[index], actorNames[index][0], 14, actorData[index][2], actorData[index][3]);
                    actorData[index][0]++;

                    if( actorData[index][0] > actorData[index][1] )
                        cellIds[index] = 0;
                    break;
            }
        } catch(Exception e) {
            // A failure in one effect is logged, plays sound 6 and writes a report; the exception
            // does not leave this method.
            logMemory("SYS_mode:" + playState + "e:" + e);

            logMessage("SYS_mode:" + playState + "e:" + e);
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
        if (playState == 261) {
            // The backlog: up (a key, the trackball or a flick) starts it one entry earlier, down
            // one later; a tap or Enter closes it as 戻る does.
            int direction = keyFlags | cursorBits;
            if ((direction & 0x1) != 0 && backlogIndex < backlogCount - 1) {
                backlogIndex++;
                showBacklog();
            } else if ((direction & 0x2) != 0 && backlogIndex > 0) {
                backlogIndex--;
                showBacklog();
            } else if (advance != 0 && cursorBits == 0) {
                closeScreen();
            }
            return;
        }
        if (playState >= 255) {
            // The settings screen or the prompt is up: input goes to its cells.
            updateScreen();
            return;
        }
        if (inputMode == 5) {
            // CMD WAIT m,t: t frames; with m not 0 a tap or Enter ends it early.
            waitCount++;
            if (waitCount >= waitTime || (waitMode != 0 && advance != 0)) {
                inputMode = 0;
                settings.flags &= ~1;
            }
        } else if (displayMode == 1) {
            // A tap or Enter while the line is still appearing shows the rest of it. Auto mode
            // (自動進行) moves on by itself 48 frames (about 2 s) after the line is whole;
            // autoModeSaved counts them (enterNewActivity and the prompt reset it).
            if (charIndex < charCounts[0] - 1) {
                if (advance != 0) {
                    charIndex = charCounts[0] - 1;
                }
            } else if (advance != 0 || (autoAdvance != 0 && ++autoModeSaved >= 48)) {
                autoModeSaved = 0;
                currentLine++;
                if (currentLine < textLines.length) {
                    charIndex = 0;
                    textWaitCount = 0;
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
        // The message appears letter by letter: each frame adds 50 << sysVars[32] (遅い 50, 普通
        // 100, 早い 200) to textWaitCount, and each shown character takes its charDelays entry
        // from it before the next one shows; a %w, %s or name entry (65536 + time) waits without
        // a letter. 瞬間 or NOWAIT (menuFlags bit 1) shows the line whole at once.
        if (displayMode == 1 && charIndex < charCounts[0] - 1) {
            textWaitCount += 50 << settings.sysVars[32];
            while (charIndex < charCounts[0] - 1 && textWaitCount >= (charDelays[0][charIndex] & 0xffff)) {
                textWaitCount -= charDelays[0][charIndex++] & 0xffff;
            }
            if (settings.sysVars[32] >= 3 || (menuFlags & 2) != 0) {
                charIndex = charCounts[0] - 1;
            }
        }
    }

    /**
     * Parses the log from the entry backlogIndex places before the newest down to the newest into
     * slot 35, which the backlog shows in the large window (rows past its bottom are left out).
     */
    private static void showBacklog() {
        String log = logLines[(logCount - 1 - backlogIndex) % logLineCapacity];
        for (int i = backlogIndex - 1; i >= 0; i--) {
            log = log.concat("$").concat(logLines[(logCount - 1 - i) % logLineCapacity]);
        }
        parseFragment(35, log);
    }

    /**
     * Input on the screens showScreen lays out over the stopped script (8 settings, 32 the yes/no
     * prompt of ｱﾌﾟﾘ中断): a tap picks the cell under it (findSpriteSlot), up and down move the
     * cursor over the cells (updateCursor), and the tap or a new Enter acts on the picked cell.
     */
    private void updateScreen() {
        if (cursorX != -32767) {
            curTouchX = frameX;
            curTouchY = frameY;
            selectedIndex = findSpriteSlot(0);
        } else {
            selectedIndex = updateCursor();
        }
        int id = selectedIndex;
        if ((keyFlags & ~previousKeyFlags & 0x2020) == 0 || id == -1) {
            return;
        }
        if (screenId == 32) {
            if (id == 1) {
                // はい: suspended as BACK suspends; onDestroy then saves the game to resume.
                requestMenu();
                ((ADV_SYSTEM) appContext).finish();
            } else {
                closeScreen();
            }
            return;
        }
        // 遅く/早く: message speed 0..3. 小さく/大きく: BGM, SE (low byte) and voice (high byte)
        // levels, 0 = 100% .. 8 = mute. ON/OFF: vibration.
        int[] sv = settings.sysVars;
        if (id == 8 && sv[32] > 0) sv[32]--;
        if (id == 9 && sv[32] < 3) sv[32]++;
        if (id == 10 && sv[3] < 8) sv[3]++;
        if (id == 11 && sv[3] > 0) sv[3]--;
        if (id == 12 && (sv[4] & 0xff) < 8) sv[4]++;
        if (id == 13 && (sv[4] & 0xff) > 0) sv[4]--;
        if (id == 14 && (sv[4] >> 8 & 0xff) < 8) sv[4] += 0x100;
        if (id == 15 && (sv[4] >> 8 & 0xff) > 0) sv[4] -= 0x100;
        if (id == 16 || id == 17) sv[8] = id - 16;
        applySettings();
        if (id != 24) {
            showScreen(8);
            return;
        }
        // タイトルに戻る: the script starts again from its top.
        closeScreen();
        displayMode = 0;
        inputMode = 0;
        clearScreen();
        settings.indexLabels(0);
    }

    /**
     * Lays a screen (playState 264 settings, 261 the backlog) over the script: the script stops,
     * its state is saved for closeScreen unless another screen already saved it, and the soft keys
     * read --- and 戻る.
     */
    private static void openScreen(int state) {
        if (playState < 255) {
            savedPlayState = playState;
            savedFlags = settings.flags;
            settings.flags |= 1;
        }
        playState = state;
        setSoftKey(0, 13);
        setSoftKey(1, 8);
        setSoftMenu(0);
    }

    /**
     * Closes the settings screen, the prompt or the backlog: the script state saved when it opened
     * comes back, with the soft keys as CMD WAIT sets them. Settings are saved (saveData also
     * copies sysVars 0..15 into the globals that the script mirrors back before each command).
     */
    private void closeScreen() {
        if (screenId == 8) {
            saveData();
        }
        playState = savedPlayState;
        settings.flags = savedFlags;
        showScreen(256);
        setSoftKey(0, settings.sysVars[5] == 0 ? 4 : 13);
        setSoftKey(1, (settings.sysVars[0] & 4) != 0 ? 22 : (settings.sysVars[0] & 1) == 0 ? 5 : 14);
        setSoftMenu(0);
    }

    /** SE  */
    private static void loadSounds() {
        logMessage("snd_load:");
        // Plays up to 4 streams at once on stream type 3 (AudioManager.STREAM_MUSIC). seSampleIds
        // must hold at least 12 entries for se0–se11.
        soundPool = new SoundPool( 4 , 3 , 0 );
        for( int i=0; i<12; i++ ) {
            seSampleIds[i] = soundPool.load(appContext,RawResourceLookup.resourceIdFor("se"+i), 1);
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
        lowerPanelShown = 1;
        slideAState = num;
        transitionStep = 0;
        slideATimer = 0;
        lowerPanelX = -800;
        // count the steps an accelerating slide needs to cover 800 pixels
        int pos = 0, speed = 0, steps = 0;
        while (lowerPanelX <= pos) {
            speed += 20;
            pos -= speed;
            steps++;
        }
        slideASpeed = 0;
        // With 20 added to the speed each step, the distance after k steps is 10·k·(k+1). The loop
        // stops at k = 9 (900, past 800), so the slide lasts 10 steps.
        slideASteps = steps+1;
        lowerPanelX = 0;
        // For state 2 or 0 the slide starts off screen. Ten steps with speeds 0, 20, …, 180 put
        // the position at −900; other states start at 0. The speed is then reset so the slide
        // accelerates from rest.
        if(slideAState == 2 || slideAState == 0) {
            for(int i=0;i<slideASteps;i++){
                lowerPanelX -= slideASpeed;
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
        upperPanelShown = 1;
        slideBState = num;
        slideStep = 0;
        slideOffset = -800;
        // count the steps an accelerating slide needs to cover 800 pixels
        int pos = 0, speed = 0, steps = 0;
        while (slideOffset <= pos) {
            speed += 20;
            pos -= speed;
            steps++;
        }
        slideSpeed = 0;
        // Same arithmetic as startSceneA: 10 steps, and a start at −900 for state 2 or 0.
        slideSteps = steps+1;
        slideOffset = 0;
        if(slideBState == 2 || slideBState == 0) {
            for(int i=0;i<slideSteps;i++){
                slideOffset-=slideSpeed;
                slideSpeed+=20;
            }
        }
        slideSpeed = 0;

    }

    private void stopMusic() {
        try {
            if (bgmMode<2) {
                // Only player 3 is touched, and only for bgmMode 0 or 1. Exceptions are swallowed
                // so the state reset and file removal below still run.
                if (mediaPlayers[3] != null) {
                    mediaPlayers[3].stop();
                    mediaPlayers[3].release();
                    mediaPlayers[3]=null;
                }
            }
        } catch (Exception e){
        }
        loadedVoice= 0;
        activeVoice= 0;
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
        charCounts[slot] = 0;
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
        // Only savedColors[...][0] is carried over.
        fragmentActive[slotCount - 1] = fragmentActive[slot];
        fragmentText[slotCount - 1]   = fragmentText[slot];
        charDelays[slotCount - 1]       = new int[fragmentText[slot].length()];
        for(int i = 0; i < fragmentText[slot].length(); i++)
            charDelays[slotCount - 1][i]     = charDelays[slot][i];
        colorTable[slotCount - 1]      = colorTable[slot];
        defaultColors[slotCount - 1]      = defaultColors[slot];
        charCounts[slotCount - 1]     = charCounts[slot];
        fragmentPos[slotCount - 1]    = fragmentPos[slot];
        fragmentCounter[slotCount - 1]        = fragmentCounter[slot];
        flags[slotCount - 1]        = flags[slot];
        savedColors[slotCount - 1][0]        = savedColors[slot][0];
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

        if (autoAdvance == 0) {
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

        if ((playState<255)) {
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

        if (autoAdvance == 0) {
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

        if ((playState<255)) {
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
            autoAdvance = 0;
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
        charCounts[slot] = charCounts[slotCount - 1];
        fragmentPos[slot] = fragmentPos[slotCount - 1];
        fragmentCounter[slot] = fragmentCounter[slotCount - 1];
        flags[slot] = flags[slotCount - 1];
        savedColors[slot][0] = savedColors[slotCount - 1][0];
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
        boolean onlyControls = true;
        if (fragmentActive[0]!=0) {
            boolean ok = true;
            for (int i=idx,length=fragmentText[0].length();length>i;) {
                if      (fragmentText[0].charAt(i) == '$')           i++;
                else if (fragmentText[0].charAt(i) == '{')           i++;
                else if (fragmentText[0].charAt(i) == '%'	) {
                    // Sequence lengths are %x and %v 2, %c 8, %f 4, %n 5 and %k 6. Each applies
                    // only if the whole sequence fits before the end; any other '%' is passed over
                    // alone.
                    if      (i<=length-2 && (fragmentText[0].charAt(i+1)=='x' || fragmentText[0].charAt(i+1)=='v')) i+=2;
                    else if (i<=length-8 && fragmentText[0].charAt(i+1)=='c') i+=8;
                    else if (i<=length-4 && fragmentText[0].charAt(i+1)=='f') i+=4;
                    else if (i<=length-5 && fragmentText[0].charAt(i+1)=='n') i+=5;
                    else if (i<=length-6 && fragmentText[0].charAt(i+1)=='k') i+=6;
                    else i++;
                } else {
                    ok = false;
                    break;
                }
            }
            if(ok == false){
                onlyControls = false;
            }
        }
        return onlyControls;
    }

    private void stopFades() {
        releaseSound();
        // Masking with 0xd clears bits 0, 2 and 3 of pendingFlags and keeps bit 1.
        pendingFlags&=~0xd;
        activeVoice= 0;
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
                        loadBgm(n,bgmNames[n]);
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
            activeVoice= 0;

        if( exitFlag == 0 ) {
            flushDirty();
        }

        frameCounter++;

        if( bgFrameCount == 0 ) {
            drawFrame();
            redrawPending = 1; // run() shows the frame at the top of its next loop (refreshDisplay)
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
                renderer.drawAlignedText("auto_f:" + autoAdvance + " key_R:" + eventCount + " Soft_mode:" + cursorMode, 0, 320 - 22, 0);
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

/*
 * SurfaceView利用ゲームエンジンクラス
 */
    static int			globalMode;
    public static String pocketId		= "";
    static int					globalFlag;

    int									initState;
    int									lastTouchAction;
    int									lastTouchY;
    private int							dragLock;
    private int							moveCount;
    private long						touchDownTime;
    public int							modeFlags;
    /**
     * Target size for touch points mapped from screen pixels through baseX, baseY and
     * baseSize.
     */
    private int							virtualWidth	= 240;
    private int							virtualHeight	= 240;
    private int							trackballX;
    private int							trackballY;
    private int							trackballAction;
    private int							dragDeltaX;
    private int							frameAction;
    private int							frameX;
    private int							frameY;
    private int							pressX;
    private int							pressY;
    public int							engineStopped;
    private int							slopFactor;

    public native int AddTRNCopy(int[] dst, int[] src, int dstp, int srcp, int wd, int ht, int dsts, int srcs,
            int lvl);

    public native int MaskTRNCopy(int[] dst, int[] src, byte[] mask, int dstp, int srcp, int wd, int ht, int dsts,
            int srcs, int masks);

    public native int MonotoneFilter(int[] dst, int[] src, int wd, int ht, int dsts, int srcs, int lvl);

    public native int SaturationFilter(int[] dst, int[] src, int wd, int ht, int dsts, int srcs, int lvl);

    public native int SepiaFilter(int[] dst, int[] src, int wd, int ht, int dsts, int srcs, int lvl);

    public native int SoftFilter(int[] dst, int[] src, int wd, int ht, int dsts, int srcs, int lvl);

public native int SubTRNCopy(int[] dst, int[] src, int dstp, int srcp, int wd, int ht, int dsts, int srcs,
            int lvl);

/**
     * 文字列をBitmapフォントで中央揃えに描画し、文字列幅の半分を返す.
     */
    public int drawText(int dx, int dy, int depth, String stri, int sx, int color, int lvl) {
        // 横方向の算出（全角は sx、半角は約 sx/2、空白は sx/4）
        int halfWidth = 0;
        // Advances are a quarter of sx for a space, sx/2 + 1 for printable ASCII and half-width
        // katakana (0xff61 to 0xff9f), and sx for anything else. With sx = 16, "A あ" gives 9 + 4 +
        // 16 = 29, and halfWidth becomes 14.
        for (int i = 0; i < stri.length(); i++) {
            if (stri.charAt(i) == ' ' || (stri.charAt(i) >= '!' && stri.charAt(i) <= '~')
                    || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) {
                if (stri.charAt(i) == ' ') halfWidth += sx >> 2;
                else if ((stri.charAt(i) >= '!' && stri.charAt(i) <= '~') || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) halfWidth += (sx >> 1) + 1;
            } else halfWidth += sx;
        }
        halfWidth = halfWidth >> 1;
        int penX = 0;
        for (int i = 0; i < stri.length(); i++) {
            int centerX = 0;
            if (stri.charAt(i) == ' ' || (stri.charAt(i) >= '!' && stri.charAt(i) <= '~')
                    || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) {
                if (stri.charAt(i) == ' ') centerX = penX + (sx >> 3);
                else if ((stri.charAt(i) >= '!' && stri.charAt(i) <= '~') || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) centerX = penX + ((sx >> 2) + 1);
            } else centerX = penX + (sx >> 1);
            // Each glyph is drawn at its centre: centerX is the running left edge plus half the
            // glyph's advance, and subtracting halfWidth shifts the whole string left by half its
            // width, so the text is centred on dx. With sx = 16 and "A あ", the centres are 5, 11
            // and 21 and halfWidth is 14, so drawing starts near dx - 9.
            this.drawSpriteGroup(8, 4, 0xffffffff, dx + centerX - halfWidth, dy + sx, depth, stri.charAt(i), sx, color, 1);
            // Slots 4 and 5 of the sprite entry at currentSprite are written after drawSpriteGroup,
            // so they always sum to 255.
            this.drawParams[this.currentSprite][4] = lvl;
            this.drawParams[this.currentSprite][5] = 255 - lvl;
            if (stri.charAt(i) == ' ' || (stri.charAt(i) >= '!' && stri.charAt(i) <= '~')
                    || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) {
                // The two half-steps per glyph must add up to the same advance the first loop
                // used. For half-width glyphs that is (sx>>2)+1 plus sx>>2. If either loop changes
                // on its own, the returned half-width no longer matches the drawn text.
                if (stri.charAt(i) == ' ') penX = centerX + (sx >> 3);
                else if ((stri.charAt(i) >= '!' && stri.charAt(i) <= '~') || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) penX = centerX + (sx >> 2);
            } else penX = centerX + (sx >> 1);
        }
        return halfWidth;
    }
/**
     * ゲームエンジンの開始処理部
     */
    public void startLoop() {
        // A fresh start happens only when nothing is being restored and the engine was not
        // suspended. engineStopped is 1 only after stopEngine, and then this call just asks for a redraw.
        if (this.engineStopped == 0 && ((ADV_SYSTEM) View_FLAME.appContext).freshStart == 0 && this.suspendFlag != 1) {
			// 新規開始
            this.initGame();
            this.initState = 0;
        } else if (this.engineStopped == 0
                && (((ADV_SYSTEM) View_FLAME.appContext).freshStart != 0 || this.suspendFlag == 1)) {
			// 保存状態からの復帰
            View_FLAME.loadResource(View_FLAME.resourceName);
            View_FLAME.reloadData();
            View_FLAME.runInit();
            this.clearSprites();
            this.allocFlagSlot((short) 0, (short) 0);
            this.lastFrameTime = System.currentTimeMillis();
            if (this.screenId != -1) {
                this.showScreen(this.screenId);
            }
        } else {
            this.redrawPending = 1;
        }
        // The low two bits of modeFlags follow suspendFlag. They must be set before the next step
        // clears suspendFlag.
        if (this.suspendFlag == 1) {
            this.modeFlags |= 0x0003;
        } else {
            this.modeFlags &= ~0x0003;
        }
        if (this.engineStopped == 0) {
            this.suspendFlag = 0;
            this.saveStatus();
        }
		// 描画パラメータの初期化
        this.touchX = -1;
        this.touchY = -1;
        for (int i = 0; i < 8; i++) {
            this.touchHistoryX[i] = this.touchX;
            this.touchHistoryY[i] = this.touchY;
        }
        this.downX = -1;
        this.downY = -1;
        this.cursorX = -32767;
        this.cursorY = -32767;
        this.cursorBits = 0;
        this.gestureTime = 0;
        this.dragStartX = -1;
        this.dragStartY = -1;
        this.idleTicks = 0;
        // A new view's trackballAction is 0 (ACTION_DOWN): run() took it for a trackball click
        // and moved a restored game (rotation, resume) past the message it came back to.
        this.trackballAction = -1;
        this.drawThread = new Thread(this);
        // pointerState is set before the thread starts, so a stopEngine that comes right away
        // still waits for the thread.
        this.pointerState = 1;
        this.drawThread.start();
        this.engineStopped = 0;
    }
public void processKeyFlags(int i) {
        if ((i & 0x80) != 0 || this.suspendFlag == 1) {
            this.saveGame();
        } else {
            this.clearStatus();
        }
    }

    public void drawScaled(Canvas cn, Bitmap bm, int x, int y, Paint paint) {
        // The destination is the bitmap size times scale, truncated. A 100-pixel-wide bitmap at
        // scale 1.5 is drawn 150 pixels wide.
        cn.drawBitmap(bm, null, new Rect(x, y, x + (int) (bm.getWidth() * this.convScale),
                y + (int) (bm.getHeight() * this.convScale)), paint);
    }
/******************************************************************************************/
    public void stopEngine() {
        // Clearing drawThread is the signal that ends both of run's loops. It must come before the
        // waits below, or the draw thread would never clear pointerState.
        this.drawThread = null;
        if (View_FLAME.scriptThread != null) {
            try {
                View_FLAME.scriptThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            View_FLAME.scriptThread = null;
        }
        int c = 0;
        // The draw thread clears pointerState when its loop ends. Polling every 33 ms for at most
        // 100 rounds caps the wait at about 3.3 seconds, after which shutdown goes on whether or
        // not the thread has finished.
        while (this.pointerState == 1) {
			// 描画スレッドの終了を待つ（最大100回）
            long startTime = System.currentTimeMillis();
            while (System.currentTimeMillis() < startTime + 33) {
            }
            if (++c > 100) break;
        }
        this.logMemory("onPause:c:" + c);
        for (int i = 0; i < 4; i++) {
            if (View_FLAME.mediaPlayers[i] != null) {
                View_FLAME.mediaPlayers[i].stop();
                View_FLAME.mediaPlayers[i].release();
                View_FLAME.mediaPlayers[i] = null;
            }
        }
        for (int i = 0; i < 2; i++) {
			// 音声バッファのクリア処理
            View_FLAME.soundIds[i] = 0;
        }
        View_FLAME.soundState = 0;
        View_FLAME.appContext.deleteFile("temp.ogg");
        this.stopFades();
        this.engineStopped = 1;
        this.exitFlag = 1;
    }

    public void requestMenu() {
        // The state is saved only while a surface exists or the draw thread is running.
        if (this.hasSurface != 0 || this.drawThread != null) {
            this.suspendFlag = 1;
            this.saveStatus();
        }
    }
public void resetState() {
        View_FLAME.drawFlag = 0;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.keyCode = keyCode;
        this.logMemory("keyCode" + keyCode);
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.logMemory("PRESSED:BACK KEY");
        }
        return super.onKeyDown(keyCode, event);
    }

//-----------------------------------------------------

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Only one key code is kept, so releasing any key clears it even if another key is still
        // held.
        this.keyCode = -1;
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        int x = (int) e.getX(), y = (int) e.getY();
        // This is the raw action code, so multi-pointer actions carrying a pointer index never
        // match the ACTION_* constants below.
        int action = e.getAction();
        if (action == MotionEvent.ACTION_CANCEL) {
            this.logMemory("ACTION_CANCEL");
            this.dragDeltaX = 0;
            this.dragDeltaY = 0;
            this.dragStartX = -1;
            this.dragStartY = -1;
            this.clickFlag = -1;
            this.dragLock = 0;
            this.moveCount = 0;
            return super.onTouchEvent(e);
        }
		// ACTION_DOWNが取得できない場合は移動開始点を押下位置とする
        if (action == MotionEvent.ACTION_MOVE && this.dragStartX == -1 && this.dragStartY == -1) {
            this.dragStartX = x;
            this.dragStartY = y;
            this.downX = x;
            this.downY = y;
            this.clickFlag = -1;
            this.dragDeltaX = 0;
            this.dragDeltaY = 0;
            this.dragLock = 0;
            this.moveCount = 0;
            this.gestureTime = 0;
            this.touchDownTime = System.currentTimeMillis();
            View_FLAME.flickBits = 0;
        } else if (action == MotionEvent.ACTION_DOWN) {
            this.dragStartX = x;
            this.dragStartY = y;
            this.downX = x;
            this.downY = y;
            this.clickFlag = -1;
            this.dragDeltaX = 0;
            this.dragDeltaY = 0;
            this.dragLock = 0;
            this.moveCount = 0;
            this.gestureTime = 0;
            this.touchDownTime = System.currentTimeMillis();
            View_FLAME.flickBits = 0;
        }
		// カーソル移動ドラッグ処理
        if (this.dragStartX != -1 && this.dragStartY != -1) {
            if (action == MotionEvent.ACTION_MOVE) {
                int baseSlop = ((ADV_SYSTEM) View_FLAME.appContext).screenDpi / 20;
                // 画面サイズに応じたドラッグ判定のしきい値
                int touchSlop = (((ADV_SYSTEM) View_FLAME.appContext).screenDpi / 40 + 1) * this.slopFactor + baseSlop;
                this.gestureTime = (System.currentTimeMillis() - this.touchDownTime);
                this.moveCount++;
                // Each crossed axis sets its direction bit and clears the opposite one, and
                // clickFlag records the animTick at which the flick began. dragLock suppresses
                // this after a flick times out.
                if (this.dragLock == 0) {
                    if (this.dragStartX + touchSlop < x) {
                        View_FLAME.flickBits |= 0x0008;
                        View_FLAME.flickBits &= ~0x0004;
                        this.clickFlag = this.animTick;
                    }
                    if (this.dragStartX - touchSlop > x) {
                        View_FLAME.flickBits |= 0x0004;
                        View_FLAME.flickBits &= ~0x0008;
                        this.clickFlag = this.animTick;
                    }
                    if (this.dragStartY + touchSlop < y) {
                        View_FLAME.flickBits |= 0x0002;
                        View_FLAME.flickBits &= ~0x0001;
                        this.clickFlag = this.animTick;
                    }
                    if (this.dragStartY - touchSlop > y) {
                        View_FLAME.flickBits |= 0x0001;
                        View_FLAME.flickBits &= ~0x0002;
                        this.clickFlag = this.animTick;
                    }
                }
                // The anchor moves to the current point once the threshold is crossed, so a long
                // drag can trigger again each time it covers another threshold distance.
                if (this.dragStartX + touchSlop < x || this.dragStartX - touchSlop > x || this.dragStartY + touchSlop < y
                        || this.dragStartY - touchSlop > y) {
                    this.dragStartX = x;
                    this.dragStartY = y;
                }
            } else if (action == MotionEvent.ACTION_UP) {
				// ドラッグ量を保存
                if (this.clickFlag != -1) {
                    this.dragDeltaX = this.downX - x;
                    this.dragDeltaY = this.downY - y;
                } else {
                    this.dragDeltaX = 0;
                    this.dragDeltaY = 0;
                }
                this.dragStartX = -1;
                this.dragStartY = -1;
                this.clickFlag = -1;
                this.dragLock = 0;
                this.moveCount = 0;
            }
        }
        if (this.touchAction != MotionEvent.ACTION_UP && this.touchAction != MotionEvent.ACTION_CANCEL) {
            for (int i = 7; i > 0; i--) {
                this.touchHistoryX[i] = this.touchHistoryX[i - 1];
                this.touchHistoryY[i] = this.touchHistoryY[i - 1];
            }
            this.touchHistoryX[0] = x;
            this.touchHistoryY[0] = y;
            this.touchX = x;
            this.touchY = y;
            this.touchAction = e.getAction();
            return true;
        } else {
            this.dragLock = 0;
            this.moveCount = 0;
            if (action == MotionEvent.ACTION_MOVE) {
                for (int i = 7; i > 0; i--) {
                    this.touchHistoryX[i] = this.touchHistoryX[i - 1];
                    this.touchHistoryY[i] = this.touchHistoryY[i - 1];
                }
                this.touchHistoryX[0] = x;
                this.touchHistoryY[0] = y;
                this.touchX = x;
                this.touchY = y;
                return super.onTouchEvent(e);
            } else {
                return super.onTouchEvent(e);
            }
        }
    }

//------------------------------------------------------------------------

    @Override
    public boolean onTrackballEvent(MotionEvent e) {
        this.trackballX = (int) (e.getX() * 100.0f);
        this.trackballY = (int) (e.getY() * 100.0f);
        this.trackballAction = e.getAction();
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // Bit 0x20 of trackballBits follows the trackball button.
            View_FLAME.trackballBits |= 0x20;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            View_FLAME.trackballBits &= ~0x20;
        }
        return true;
    }
/*************************************************************************************/
    @Override
    public void run() {
		// サーフェス生成まで待機
        while (this.drawThread != null && this.hasSurface == 0) {
            try {
                Thread.sleep(1);
            } catch (Exception ex) {
            }
        }
        this.startTimer();
        Message msg = new Message();
        msg.what = 300;
        ((ADV_SYSTEM) View_FLAME.appContext).mainHandler.sendMessage(msg);
        this.lastFrameTime = System.currentTimeMillis();
        this.frameAction = -1;
        while (this.drawThread != null) {
            // The UI thread keeps updating the touch fields, so they are copied once per frame and
            // every test below sees the same values.
            this.lastTouchAction = this.frameAction = this.touchAction;
            this.lastTouchX = this.frameX = this.touchX;
            this.lastTouchY = this.frameY = this.touchY;
            if (this.redrawPending == 1) {
                this.refreshDisplay();
            }
			// キー入力をビットへ変換
            View_FLAME.previousKeyFlags = View_FLAME.keyFlags;
            View_FLAME.keyFlags = 0;
            // One key code maps to bits 0x1 up, 0x2 down, 0x4 left and 0x8 right. These are the
            // same values the touch handler writes into flickBits for flicks.
            if (this.keyCode == KeyEvent.KEYCODE_DPAD_UP || this.keyCode == KeyEvent.KEYCODE_2) View_FLAME.keyFlags |= 0x0001;
            if (this.keyCode == KeyEvent.KEYCODE_DPAD_DOWN || this.keyCode == KeyEvent.KEYCODE_8) View_FLAME.keyFlags |= 0x0002;
            if (this.keyCode == KeyEvent.KEYCODE_DPAD_LEFT || this.keyCode == KeyEvent.KEYCODE_4) View_FLAME.keyFlags |= 0x0004;
            if (this.keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || this.keyCode == KeyEvent.KEYCODE_6) View_FLAME.keyFlags |= 0x0008;
            if (this.keyCode == KeyEvent.KEYCODE_A || this.keyCode == KeyEvent.KEYCODE_1) View_FLAME.keyFlags |= 0x0080;
            if (this.keyCode == KeyEvent.KEYCODE_S) View_FLAME.keyFlags |= 0x0100;
            if (this.keyCode == KeyEvent.KEYCODE_D || this.keyCode == KeyEvent.KEYCODE_3) View_FLAME.keyFlags |= 0x0200;
            if ((this.keyCode == KeyEvent.KEYCODE_DPAD_CENTER | this.keyCode == KeyEvent.KEYCODE_ENTER)
                    || this.keyCode == KeyEvent.KEYCODE_SPACE) View_FLAME.keyFlags |= 0x0020;
            if (this.keyCode == KeyEvent.KEYCODE_SHIFT_LEFT || this.keyCode == KeyEvent.KEYCODE_SHIFT_RIGHT
                    || this.keyCode == KeyEvent.KEYCODE_0 || this.keyCode == KeyEvent.KEYCODE_M) View_FLAME.keyFlags |= 0x0010;
            if (View_FLAME.keyFlags != 0) View_FLAME.inputPhase = 2;
            View_FLAME.pressedFlags = View_FLAME.keyFlags;
            if (this.frameAction != MotionEvent.ACTION_DOWN && this.frameAction != MotionEvent.ACTION_MOVE) {
                this.dragStartX = -1;
                this.dragStartY = -1;
                this.clickFlag = -1;
            } else {
				// ドラッグ量を仮想画面座標に変換
                this.pressX = ((this.frameX - this.baseX) * this.virtualWidth) / this.baseSize;
                if (((ADV_SYSTEM) View_FLAME.appContext).orientation == 0)
                    this.pressY = ((this.frameY - (this.baseY - this.baseY / 4)) * this.virtualHeight)
                    / this.baseSize;
                else this.pressY = ((this.frameY - this.baseY) * this.virtualHeight) / this.baseSize;
            }
            // A flick whose direction has been held for 20 or more animTick steps is dropped.
            // dragLock then stops further direction bits until the finger is lifted.
            if (this.clickFlag != -1 && this.animTick - this.clickFlag >= 20 && View_FLAME.holdFrames < 13) {
                View_FLAME.flickBits = 0;
                this.clickFlag = -1;
                this.dragLock = 1;
                View_FLAME.holdFrames = 0;
            }
			// 長押しによるキーロック制御
            if (this.dragStartX != -1 && this.dragStartY != -1
                    && (View_FLAME.flickBits == 0 || View_FLAME.holdFrames >= 13)) {
                View_FLAME.holdFrames++;
                if (View_FLAME.holdFrames == 13) {
                    View_FLAME.playSound(5);
                    AppUtil.vibrate(View_FLAME.appContext, 50);
                    this.logMemory("KEY_LOCK");
                }
            } else {
                // Lifting the finger (action 1) after a lock moves the scene on once, then resets
                // the counter.
                if (this.frameAction == MotionEvent.ACTION_UP && View_FLAME.holdFrames >= 13) {
                    View_FLAME.flickBits = 0;
                    this.clearHandledInput();
                }
                View_FLAME.holdFrames = 0;
            }
            if (View_FLAME.holdFrames >= 13) {
                View_FLAME.flickBits = 0;
                View_FLAME.keyFlags |= 0x0010;
                View_FLAME.inputPhase = 0;
            }
			// メニュー項目のフォーカスをクリア
            for (int i = 0; i < 3; i++) {
                View_FLAME.menuHover[i] = 0;
            }
            if ((View_FLAME.menuPressed[0] & 0x1) != 0) {
                this.statusText = "MENU MODE";
                int i;
                for (i = 0; i < View_FLAME.menuItemCount[0]; i++) {
                    // && binds tighter than ||, so this is two separate cases. In landscape layout
                    // 2, items are screenHeight/11 tall in the left 2/5 of the width. In portrait,
                    // they are baseY/2 tall in the left 2/3. Either way they stack upward from
                    // the bottom edge.
                    if (this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 2 && this.frameX >= 0
                            && this.frameX < View_FLAME.widthPixels / 5 * 2
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 11 * (i + 1)
                            && this.frameY < View_FLAME.screenHeight - View_FLAME.screenHeight / 11 * i
                            || this.baseY != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                            && this.frameX >= 0
                            && this.frameX < View_FLAME.widthPixels / 3 * 2
                            && this.frameY >= View_FLAME.screenHeight - this.baseY / 2 * (i + 1)
                            && this.frameY < View_FLAME.screenHeight - this.baseY / 2 * i) {
                        View_FLAME.menuHover[0] = i + 1;
                        break;
                    }
                }
                // The child menu stays open while 0x10 is held. On release, i equals
                // menuItemCount[0] if no item was under the finger, and the menu closes without
                // running a command.
                if ((View_FLAME.keyFlags & 0x0010) == 0) {
                    this.logMemory("MENU_FOCUS_UNLOCK:" + i);
                    if (i != View_FLAME.menuItemCount[0]) {
						// コマンド選択の場合
                        View_FLAME.codeCg[3] = View_FLAME.menuCommands[0][i] + 1;
                        if (View_FLAME.codeCg[3] - 1 == 4) View_FLAME.keyFlags |= 0x0080;
                        else if (View_FLAME.codeCg[3] - 1 == 5) View_FLAME.keyFlags |= 0x0200;
                        else if (View_FLAME.codeCg[3] - 1 == 8) View_FLAME.keyFlags |= 0x0200;
                        else {
                            this.triggerAction(3);
                            View_FLAME.keyFlags = 0;
                        }
                    }
                    View_FLAME.menuPressed[0] &= ~0x1;
                    View_FLAME.flickBits = 0;
                    this.clearHandledInput();
                } else View_FLAME.keyFlags = View_FLAME.flickBits = 0;
                View_FLAME.inputPhase = 0;
            } else if ((View_FLAME.menuPressed[2] & 0x1) != 0) {
                this.statusText = "MENU MODE";
                int i;
                for (i = 0; i < View_FLAME.menuItemCount[2]; i++) {
                    if (this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 2
                            && this.frameX >= View_FLAME.widthPixels - View_FLAME.widthPixels / 5 * 2
                            && this.frameX < View_FLAME.widthPixels
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 11 * (i + 1)
                            && this.frameY < View_FLAME.screenHeight - View_FLAME.screenHeight / 11 * i
                            || this.baseY != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                            && this.frameX >= View_FLAME.widthPixels - View_FLAME.widthPixels / 3 * 2
                            && this.frameY >= View_FLAME.screenHeight - this.baseY / 2 * (i + 1)
                            && this.frameY < View_FLAME.screenHeight - this.baseY / 2 * i) {
                        View_FLAME.menuHover[2] = i + 1;
                        break;
                    }
                }
                if ((View_FLAME.keyFlags & 0x0010) == 0) {
                    if (i != View_FLAME.menuItemCount[2]) {
                        View_FLAME.codeCg[3] = View_FLAME.menuCommands[2][i] + 1;
                        if (View_FLAME.codeCg[3] - 1 == 4) View_FLAME.keyFlags |= 0x0080;
                        else if (View_FLAME.codeCg[3] - 1 == 5) View_FLAME.keyFlags |= 0x0200;
                        else if (View_FLAME.codeCg[3] - 1 == 8) View_FLAME.keyFlags |= 0x0200;
                        else {
                            this.triggerAction(3);
                            View_FLAME.keyFlags = 0;
                        }
                    }
                    View_FLAME.menuPressed[2] &= ~0x1;
                    View_FLAME.flickBits = 0;
                    this.clearHandledInput();
                } else View_FLAME.keyFlags = View_FLAME.flickBits = 0;
                View_FLAME.inputPhase = 0;
            } else if ((this.frameAction == MotionEvent.ACTION_UP || (View_FLAME.keyFlags & 0x0010) != 0) && View_FLAME.flickBits == 0
                    && ((this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 0 && this.frameX >= 0 && this.frameX < this.baseX
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 8)
                            || (this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 2 && this.frameX >= 0
                            && this.frameX < View_FLAME.widthPixels / 5
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 11)
                            || (this.baseY != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                            && this.frameX >= 0 && this.frameX < View_FLAME.widthPixels / 3
                            && this.frameY >= View_FLAME.screenHeight - this.baseY / 2))) {
				// 左側のソフトキー
                this.logMemory("SOFT_KEY0");
                // Holding 0x10 over the left soft key opens its child menu when codeCg[0] is not
                // -1. Otherwise the press acts as key 0x80.
                if ((View_FLAME.keyFlags & 0x0010) != 0 && View_FLAME.codeCg[0] != -1) {
					// 子メニュー表示に移行
                    View_FLAME.menuPressed[0] |= 0x1;
                    View_FLAME.keyFlags = View_FLAME.flickBits = 0;
                    View_FLAME.inputPhase = 0;
                } else {
                    View_FLAME.keyFlags |= 0x0080;
                    AppUtil.vibrate(View_FLAME.appContext, 50);
                    this.clearHandledInput();
                    View_FLAME.inputPhase = 0;
                    View_FLAME.menuHover[0] = 1;
                }
            } else if (this.baseY != 0 && this.frameAction == MotionEvent.ACTION_UP && View_FLAME.flickBits == 0 && this.baseY != 0
                    && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                    && this.frameX >= View_FLAME.widthPixels / 3
                    && this.frameX < View_FLAME.widthPixels - View_FLAME.widthPixels / 3
                    && this.frameY >= View_FLAME.screenHeight - this.baseY / 2) {
				// 中央のソフトキー
                View_FLAME.keyFlags |= 0x0100;
                AppUtil.vibrate(View_FLAME.appContext, 50);
                this.clearHandledInput();
                View_FLAME.inputPhase = 0;
            } else if ((this.frameAction == MotionEvent.ACTION_UP || (View_FLAME.keyFlags & 0x0010) != 0) && View_FLAME.flickBits == 0
                    && ((this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 0
                            && this.frameX >= View_FLAME.widthPixels - this.baseX
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 8)
                            || (this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 2
                            && this.frameX >= View_FLAME.widthPixels - View_FLAME.widthPixels / 5
                            && this.frameX < View_FLAME.widthPixels
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 11)
                            || (this.baseY != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                            && this.frameX >= View_FLAME.widthPixels - View_FLAME.widthPixels / 3
                            && this.frameY >= View_FLAME.screenHeight - this.baseY / 2))) {
				// 右側のソフトキー
                if ((View_FLAME.keyFlags & 0x0010) != 0 && View_FLAME.codeCg[2] != -1) {
					// 子メニュー表示に移行
                    View_FLAME.menuPressed[2] |= 0x1;
                    View_FLAME.keyFlags = View_FLAME.flickBits = 0;
                    View_FLAME.inputPhase = 0;
                } else {
                    View_FLAME.keyFlags |= 0x0200;
                    AppUtil.vibrate(View_FLAME.appContext, 50);
                    this.clearHandledInput();
                    View_FLAME.inputPhase = 0;
                    View_FLAME.menuHover[2] = 1;
                }
            } else {
                // Lifting the finger sets 0x2000. If a flick was seen, its direction goes to
                // cursorBits and the cursor keeps its -32767 "no point" value. Otherwise the point
                // is mapped into the virtual screen.
                if (this.frameAction == MotionEvent.ACTION_UP) {
                    View_FLAME.keyFlags |= 0x2000;
                    if ((View_FLAME.flickBits & 0x000f) != 0) {
						// フリック方向を保持
                        this.cursorBits = View_FLAME.flickBits;
                        this.cursorX = -32767;
                        this.cursorY = -32767;
                    } else {
                        // クリック位置を仮想画面座標に変換
                        this.cursorX = ((this.frameX - this.baseX) * this.virtualWidth) / this.baseSize;
                        if (((ADV_SYSTEM) View_FLAME.appContext).orientation == 0)
                            this.cursorY = ((this.frameY - (this.baseY - this.baseY / 4)) * this.virtualHeight)
                            / this.baseSize;
                        else this.cursorY = ((this.frameY - this.baseY) * this.virtualHeight)
                            / this.baseSize;
                    }
                    View_FLAME.flickBits = 0;
                    this.clearHandledInput();
                    View_FLAME.inputPhase = 0;
                } else if (this.trackballAction == MotionEvent.ACTION_MOVE) {
					// トラックボールの移動を方向キーに変換
                    if (this.trackballX > 0) View_FLAME.keyFlags |= 0x0008;
                    if (this.trackballX < 0) View_FLAME.keyFlags |= 0x0004;
                    if (this.trackballY > 0) View_FLAME.keyFlags |= 0x0002;
                    if (this.trackballY < 0) View_FLAME.keyFlags |= 0x0001;
                    this.trackballAction = -1;
                    View_FLAME.inputPhase = 1;
                } else if (this.trackballAction == MotionEvent.ACTION_DOWN) {
                    View_FLAME.keyFlags |= 0x0020;
                    this.trackballAction = -1;
                    View_FLAME.inputPhase = 1;
                }
            }
            // Vibrates only for presses that are not physical keys (inputPhase 0), when the bits
            // changed and one of the low six bits is set.
            if (View_FLAME.inputPhase == 0 && View_FLAME.keyFlags != View_FLAME.previousKeyFlags
                    && (View_FLAME.keyFlags & 0x003f) != 0) {
                AppUtil.vibrate(View_FLAME.appContext, 50);
            }
            View_FLAME.highlightFlag = View_FLAME.flickBits;
            this.eventCount = View_FLAME.keyFlags;
            this.updateFrame();
            // The click point and flick bits are reset after updateFrame, so each is seen for
            // exactly one frame.
            this.cursorX = -32767;
            this.cursorY = -32767;
            this.cursorBits = 0;
            this.statusText = "";
            // Soft-key actions run after updateFrame has seen this frame's bits.
            if ((View_FLAME.keyFlags & 0x0080) != 0) {
                this.triggerAction(0);
            }
            if ((View_FLAME.keyFlags & 0x0100) != 0) {
                this.triggerAction(1);
            }
            if ((View_FLAME.keyFlags & 0x0200) != 0) {
                this.triggerAction(2);
            }
            if (View_FLAME.exitRequest != 0) {
                break;
            }
        }
        this.pointerState = 0;
        // pointerState is cleared before this check, so stopEngine called from this same thread
        // skips its wait loop. drawThread is still set only when the loop ended through exitRequest, so
        // the engine stops itself and ends the process.
        if (this.drawThread != null) {
			// 自スレッドからの終了時はアプリを終了する
            this.stopEngine();
            System.exit(0);
        }
    }
/**
     * 画面サイズ変更時の処理
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        this.logMemory("surfaceChanged");
    }
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.logMemory("sCreated");
        this.setupFrame(this.bufferWidth, this.bufferHeight);
        // Setting hasSurface releases run's wait, so setupFrame has finished before the first
        // frame.
        this.hasSurface = 1;
    }
@Override
public void surfaceDestroyed(SurfaceHolder h) {
        this.logMemory("sDestroy");
        this.releaseBitmaps(0, 0);
        // The 144 here must match the size of bitmapCache.
        for (int i = 0; i < 144; i++) {
            if (View_FLAME.bitmapCache[i] != null) {
                View_FLAME.bitmapCache[i].recycle();
                View_FLAME.bitmapCache[i] = null;
            }
        }
        System.gc();
        // Cleared so requestMenu and run treat the surface as gone.
        this.hasSurface = 0;
    }
}
