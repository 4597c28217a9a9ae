package com.allevel.ADV_DR_01;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;
import java.util.Timer;

import com.allevel.ADV_DR_HG_G0.R;

/**
 * Surface view that draws into a fixed design-size back buffer and maps it onto the screen. Most
 * state is static, so it carries over when the activity is rebuilt, and the constructor reassigns
 * instance each time.
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static int layoutMode;
	public static int activeSlot;
	public static int cursorVisible;
	public static String resourceName;
	public static ScriptInterpreter settings;
	static SurfaceView instance;
	public static String textLines[];
	static String openedSaves[];
	static int debugEnabled;
	private static Context appContext;
	static int slotCount;
	private static long lastMessageTime;
	private static int drawFlag;
	private static int spinnerStyle;
	private static int scrollState;
	private static int bgmMode;
	private static String codeName;
	private static int autoMode2;
	private static int autoModeSaved;
	private static int menuSelection;
	public static int frameCounter2;
	public static int screenHeight;
	public static String baseDir;
	static String labels[] = new String[32];
	private static int designWidth2 = 900;
	private static int designHeight = 600;
	private static int autoSaveFlag = 0;
	private static int compactMode = 0;
	private static float scale = 1.0f;
	private static float drawScale = 1.0f;
	public static int exitRequest = 0;
	private static int resourceMode = 0;
	private static int codeCg[] = new int[4];
	private static String imageNames[];
	private static int bankParams[];
	private static String bgmNames[];
	private static int bgmFlags[];
	private static int activityMode;
	static int depthLevel;
	static int softKeys[];
	private static int itemCount;
	private static String bgmCurrentNames[];
	private static int bgmLocked[];
	private static int bankVolumes[];
	private static int bgmVolumeScaled[];
	public static String textGroups[][];

	int drawCounter;
	Timer timer;
	public int eventCount;
	private int hoverId;
	public int pointerState;
	private int designWidth = 600;
	private int sceneHeight = 600;
	final private int modeNone = 0;
	final private int modeTitle = 0;
	final private int modeMenu = 0;
	final private int modeGame = 1;
	final private int modeSave = 2;
	final private int modePause = 3;
	private int touchX = -1;
	private int touchY = -1;
	private int downX = -1;
	private int downY = -1;
	private int dragStartX = -1;
	private int dragStartY = -1;
	private int anchorSlot = -1;
	private int scrollOffset = 0;
	private int scrollDelta = 0;
	private int clickSlot = -1;
	private int clickFlag = 0;
	private int cursorX = -32767;
	private int cursorY = -32767;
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
	private int touchHistoryX[] = new int[8];
	private int touchHistoryY[] = new int[8];
	public int dirtyFlag = 0;
	public int counter = 0;
	public int stepCount = 0;
	private int previousState = -999;
	private int bgFlagA = 0;
	private int bgFrameCount = 0;
	private int bgFlagB = 0;
	private int cellFlags[] = new int[32];
	private int cellX[] = new int[32];
	private int cellY[] = new int[32];
	private int cellWidth[] = new int[32];
	private int cellHeight[] = new int[32];
	private String itemTexts[] = new String[32];
	private int drawOrder[] = new int[32];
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
	private int currentSprite = 0;
	private int redrawPending = 0;
	int lastLayer = 0;
	private final int maxFrames = 320;
	private int frameTable[][] = new int[10][maxFrames];
	private int frameIndexes[] = new int[10];
	private short frameIds[] = new short[maxFrames];
	private byte frameFlags[] = new byte[maxFrames];
	private int frameXs[] = new int[maxFrames];
	private int frameYs[] = new int[maxFrames];
	private int frameDelays[] = new int[maxFrames];
	private int drawParams[][] = new int[maxFrames][8];
	private String frameNames[] = new String[16];
	private short cellIds[] = new short[128];
	private short cellLayers[][] = new short[128][1];
	private int cellXs[] = new int[128];
	private int cellYs[] = new int[128];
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
	private String appName;
	private String versionName;
	private String optionsText;
	private String scriptName;
	private String systemFace;
	public int suspendFlag;
	private int[] palette;
	private int[] spriteIds;
	private int arrowSpacing;
	private int scrollFlag2;
	private int offsetXBase;
	private int offsetYBase;
	private int scrollBarX;
	private int scrollBarY;
	private float scaleX;
	private float scaleY;
	private int baseSize;
	private int defaultSize;
	private float convScale;
	private int baseX;
	private int baseY;
	private float cornerRadius;
	private float cornerRadius2;
	public Bitmap backBuffer;
	public GameCanvas renderer;
	public AppUtil bridge;
	public SurfaceHolder surfaceHolder;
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
		String l = r.getString(R.string.OPT_Param1);
		if (l.indexOf("Debug") != -1) {
			debugEnabled = 1;
		} else {
			debugEnabled = 0;
		}
		l = r.getString(R.string.OPT_Param2);
		if (l.indexOf("CM_NONES") != -1) {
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
		// suspendFlag reset to 0. This happens only when checkSaveSlot() returns 0 or
		// resourceName is null; clearStatus runs in this branch either way.
		if (((ADV_SYSTEM) appContext).freshStart != 0 || suspendFlag == 1) {
			if (checkSaveSlot() == 0 || resourceName == null) {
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
			scrollState = 16;
			arrowSpacing = 4;
			scrollFlag2 = 13;
			offsetXBase = -4;
			offsetYBase = -1;
			scrollBarX = 7;
			scrollBarY = 17;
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
			scrollState = 16;
			arrowSpacing = 4;
			scrollFlag2 = 13;
			offsetXBase = -4;
			offsetYBase = 0;
			scrollBarX = 7;
			scrollBarY = 17;
			// Only this face changes the design resolution, to 480x320; every other face keeps
			// 900x600.
			designWidth2 = 480;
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
			scrollState = 16;
			arrowSpacing = 4;
			scrollFlag2 = 13;
			offsetXBase = -4;
			offsetYBase = -1;
			scrollBarX = 7;
			scrollBarY = 17;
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
			scrollState = 14;
			arrowSpacing = 3;
			scrollFlag2 = 11;
			offsetXBase = -2;
			offsetYBase = 2;
			scrollBarX = 8;
			scrollBarY = 20;
			autoSaveFlag = 1;
			bgFlagA = 0;
			break;
		}
		switch (layoutMode) {
		case 0:
			designWidth = 600;
			sceneHeight = 600;
			break;
		case 1:
			designWidth = 600;
			sceneHeight = 600;
		case 2:
			designWidth = 900;
			sceneHeight = 600;
			break;
		}
		scale = 1.5F;
		// Ratio of back-buffer width to design width, e.g. 900/900 = 1.0, 600/900 ≈ 0.667, 600/480
		// = 1.25.
		drawScale = ((float) designWidth / (designWidth2 * 1.0f));
		logMessage("HF_CON_SCL:" + scale);
		logMessage("IMG_CON_SCL:" + drawScale);

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display display = wm.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		display.getMetrics(metrics);
		frameCounter2 = metrics.widthPixels;
		screenHeight = metrics.heightPixels;
		// space kept free on the short side in landscape
		int inset;
		// In portrait the design axes are swapped: screen width is divided by the design height.
		if (((ADV_SYSTEM) appContext).orientation == 0) {
			scaleX = (1.0F * frameCounter2 / designHeight);
			scaleY = (1.0F * screenHeight / designWidth2);
			inset = 0;
		} else {
			scaleX = (1.0F * frameCounter2 / designWidth2);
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
		if (frameCounter2 <= screenHeight) {
			baseSize = frameCounter2 - inset;
		} else {
			baseSize = screenHeight - inset;
		}

		// The shorter side of the back buffer, e.g. 900x600 gives 600.
		if (this.designWidth <= this.sceneHeight) {
			defaultSize = this.designWidth;
		} else {
			defaultSize = this.sceneHeight;
		}

		// Worked example: 1015 / 600 ≈ 1.692. baseX = 960 - 1522/2 = 199. baseY = 540 - 1015/2 -
		// 32 = 1. Integer division truncates each half.
		convScale = (1.0F * baseSize / defaultSize);
		baseX = frameCounter2 / 2 - ((int) (this.designWidth * convScale)) / 2;
		baseY = ((screenHeight / 2) - ((int) (this.sceneHeight * convScale) / 2) - inset / 2);
		// One hundredth of the real short side, e.g. 10.15 for 1015, then multiplied by convScale
		// for drawing.
		cornerRadius = baseSize / 100.0F;
		cornerRadius2 = cornerRadius * convScale;
		logMessage("REAL_S_SIDE:" + baseSize + " DEFAULT_SIZE:" + defaultSize + " CONV_SIZE:" + convScale);
		// The buffer is design-sized rather than screen-sized, and GameCanvas draws into it.
		// baseX, baseY and convScale place it on the screen.
		backBuffer = Bitmap.createBitmap(this.designWidth, this.sceneHeight, Bitmap.Config.ARGB_8888);
		renderer = new GameCanvas(backBuffer);
		bridge = new AppUtil(appContext);
		surfaceHolder = getHolder();
		surfaceHolder.addCallback(this);
		// The surface is pinned to the full display metrics taken above, not to the view's
		// laid-out size.
		surfaceHolder.setFixedSize(frameCounter2, screenHeight);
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
		autoMode2 = 1;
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
		autoMode2 = 0;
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
}
