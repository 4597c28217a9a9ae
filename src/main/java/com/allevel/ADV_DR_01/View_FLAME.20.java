package com.allevel.ADV_DR_01;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.util.Timer;

/****************************************************************************************************/
/**
 * SurfaceView利用ゲームエンジンクラス
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static int	layoutMode;
    public static String resourceName;
    static SurfaceView	instance;
    private static Context appContext;
    static int			globalMode;
    private static int	drawFlag;
    public static int	frameCounter2;
    public static int	screenHeight;
    public static Thread scriptThread;
    public static int	drawState;
    public static int	inputPhase;
    public static int	sceneW;
    public static int	highlightFlag;
    static String[]		labels			= new String[32];
    public static String pocketId		= "";
    public static int	exitRequest			= 0;
    /** 現在フレームの入力ビット */
    public static int	keyFlags		= 0;
    public static int	pressedFlags	= 0;
    /** 前フレームの入力ビット */
    public static int	displayFlag		= 0;
    /** ドラッグ方向のビット */
    public static int	pendingId		= 0;
    /**
     * surfaceDestroyed recycles exactly 144 entries.
     */
    private static Bitmap[]		bitmapCache		= new Bitmap[144];
    /**
     * stopEngine stops and releases exactly four players.
     */
    static MediaPlayer[]		mediaPlayers	= new MediaPlayer[4];
    private static int			soundState		= 0;
    private static int[]		soundIds		= new int[2];
    private static int[]		codeCg			= new int[4];
    private static int[]		menuPressed		= new int[3];
    private static int[][]		menuCommands;
    private static int[]		menuItemCount;
    private static int[]		menuHover;
    static int					globalFlag;

    int									initState;
    int									lastTouchAction;
    int									lastTouchX;
    int									lastTouchY;
//タイマクラス
    Timer								timer;
    public int							eventCount;
    private long						lastFrameTime;
    private int							animTick;
    private int							dragLock;
    private int							moveCount;
    private long						touchDownTime;
    private int							idleTicks;
    private int							currentSprite;
    public int							pointerState;
    public int							modeFlags;
    public Thread						drawThread		= null;
    /**
     * Target size for touch points mapped from screen pixels through baseX, baseY and
     * baseSize.
     */
    private int							virtualWidth	= 240;
    private int							virtualHeight	= 240;
    private int							designWidth		= 600;
    private int							sceneHeight		= 600;
    private int							touchX;
    private int							touchY;
    private int							downX;
    private int							downY;
    private int							dragStartX;
    private int							dragStartY;
    private int							touchAction;
    private int							trackballX;
    private int							trackballY;
    private int							trackballAction;
    private int							clickFlag;
    private int							cursorX;
    private int							cursorY;
    private int							cursorBits;
    private long						gestureTime;
    private int							dragDeltaX;
    private int							bitShift;
    private int							frameAction;
    private int							frameX;
    private int							frameY;
    private int							releaseX;
    private int							releaseY;
    private String						statusText;
    /**
     * Eight entries, matching the loops in startLoop and onTouchEvent.
     */
    private int[]						touchHistoryX;
    private int[]						touchHistoryY;
    public int							dirtyFlag;
    public int							flagF;
    public int							exitFlag;
    private int							keyCode;
    private int							screenId;
    private int							redrawPending;
    private int[][]						drawParams;
    public int							suspendFlag;
    private int							baseSize;
    private float						convScale;
    private int							baseX;
    private int							baseY;
    public SurfaceHolder				surfaceHolder;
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
    public int drawText(int dx, int dy, int dstw, String stri, int sx, int f, int lvl) {
        // 横方向の算出（全角は sx、半角は約 sx/2、空白は sx/4）
        int sy = 0;
        // Advances are a quarter of sx for a space, sx/2 + 1 for printable ASCII and half-width
        // katakana (0xff61 to 0xff9f), and sx for anything else. With sx = 16, "A あ" gives 9 + 4 +
        // 16 = 29, and sy becomes 14.
        for (int i = 0; i < stri.length(); i++) {
            if (stri.charAt(i) == ' ' || (stri.charAt(i) >= '!' && stri.charAt(i) <= '~')
                    || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) {
                if (stri.charAt(i) == ' ') sy += sx >> 2;
                else if ((stri.charAt(i) >= '!' && stri.charAt(i) <= '~') || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) sy += (sx >> 1) + 1;
            } else sy += sx;
        }
        sy = sy >> 1;
        int sz = 0;
        for (int i = 0; i < stri.length(); i++) {
            int ix = 0;
            if (stri.charAt(i) == ' ' || (stri.charAt(i) >= '!' && stri.charAt(i) <= '~')
                    || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) {
                if (stri.charAt(i) == ' ') ix = sz + (sx >> 3);
                else if ((stri.charAt(i) >= '!' && stri.charAt(i) <= '~') || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) ix = sz + ((sx >> 2) + 1);
            } else ix = sz + (sx >> 1);
            // Each glyph is drawn at its centre: ix is the running left edge plus half the glyph's
            // advance, and subtracting sy shifts the whole string left by half its width, so the
            // text is centred on dx. With sx = 16 and "A あ", the centres are 5, 11 and 21 and sy
            // is 14, so drawing starts near dx - 9.
            this.drawSpriteGroup(8, 4, 0xffffffff, dx + ix - sy, dy + sx, dstw, stri.charAt(i), sx, f, 1);
            // Slots 4 and 5 of the sprite entry at currentSprite are written after drawSpriteGroup,
            // so they always sum to 255.
            this.drawParams[this.currentSprite][4] = lvl;
            this.drawParams[this.currentSprite][5] = 255 - lvl;
            if (stri.charAt(i) == ' ' || (stri.charAt(i) >= '!' && stri.charAt(i) <= '~')
                    || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) {
                // The two half-steps per glyph must add up to the same advance the first loop
                // used. For half-width glyphs that is (sx>>2)+1 plus sx>>2. If either loop changes
                // on its own, the returned half-width no longer matches the drawn text.
                if (stri.charAt(i) == ' ') sz = ix + (sx >> 3);
                else if ((stri.charAt(i) >= '!' && stri.charAt(i) <= '~') || (stri.charAt(i) >= 0xff61 && stri.charAt(i) <= 0xff9f)) sz = ix + (sx >> 2);
            } else sz = ix + (sx >> 1);
        }
        return sy;
    }
/**
     * ゲームエンジンの開始処理部
     */
    public void startLoop() {
        // A fresh start happens only when nothing is being restored and the engine was not
        // suspended. flagF is 1 only after stopEngine, and then this call just asks for a redraw.
        if (this.flagF == 0 && ((ADV_SYSTEM) View_FLAME.appContext).freshStart == 0 && this.suspendFlag != 1) {
			// 新規開始
            this.initGame();
            this.initState = 0;
        } else if (this.flagF == 0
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
        if (this.flagF == 0) {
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
        this.drawThread = new Thread(this);
        // pointerState is set before the thread starts, so a stopEngine that comes right away
        // still waits for the thread.
        this.pointerState = 1;
        this.drawThread.start();
        this.flagF = 0;
    }
public void processKeyFlags(int i) {
        if ((i & 0x80) != 0 || this.suspendFlag == 1) {
            this.openMenu();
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
        this.flagF = 1;
        this.exitFlag = 1;
    }

    public void requestMenu() {
        // The state is saved only while a surface exists or the draw thread is running.
        if (this.dirtyFlag != 0 || this.drawThread != null) {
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
        int pointerId = e.getAction();
        if (pointerId == MotionEvent.ACTION_CANCEL) {
            this.logMemory("ACTION_CANCEL");
            this.dragDeltaX = 0;
            this.bitShift = 0;
            this.dragStartX = -1;
            this.dragStartY = -1;
            this.clickFlag = -1;
            this.dragLock = 0;
            this.moveCount = 0;
            return super.onTouchEvent(e);
        }
		// ACTION_DOWNが取得できない場合は移動開始点を押下位置とする
        if (pointerId == MotionEvent.ACTION_MOVE && this.dragStartX == -1 && this.dragStartY == -1) {
            this.dragStartX = x;
            this.dragStartY = y;
            this.downX = x;
            this.downY = y;
            this.clickFlag = -1;
            this.dragDeltaX = 0;
            this.bitShift = 0;
            this.dragLock = 0;
            this.moveCount = 0;
            this.gestureTime = 0;
            this.touchDownTime = System.currentTimeMillis();
            View_FLAME.pendingId = 0;
        } else if (pointerId == MotionEvent.ACTION_DOWN) {
            this.dragStartX = x;
            this.dragStartY = y;
            this.downX = x;
            this.downY = y;
            this.clickFlag = -1;
            this.dragDeltaX = 0;
            this.bitShift = 0;
            this.dragLock = 0;
            this.moveCount = 0;
            this.gestureTime = 0;
            this.touchDownTime = System.currentTimeMillis();
            View_FLAME.pendingId = 0;
        }
		// カーソル移動ドラッグ処理
        if (this.dragStartX != -1 && this.dragStartY != -1) {
            if (pointerId == MotionEvent.ACTION_MOVE) {
                int screenScale = ((ADV_SYSTEM) View_FLAME.appContext).screenDpi / 20;
                // 画面サイズに応じたドラッグ判定のしきい値
                int touchSlop = (((ADV_SYSTEM) View_FLAME.appContext).screenDpi / 40 + 1) * this.slopFactor + screenScale;
                this.gestureTime = (System.currentTimeMillis() - this.touchDownTime);
                this.moveCount++;
                // Each crossed axis sets its direction bit and clears the opposite one, and
                // clickFlag records the animTick at which the flick began. dragLock suppresses
                // this after a flick times out.
                if (this.dragLock == 0) {
                    if (this.dragStartX + touchSlop < x) {
                        View_FLAME.pendingId |= 0x0008;
                        View_FLAME.pendingId &= ~0x0004;
                        this.clickFlag = this.animTick;
                    }
                    if (this.dragStartX - touchSlop > x) {
                        View_FLAME.pendingId |= 0x0004;
                        View_FLAME.pendingId &= ~0x0008;
                        this.clickFlag = this.animTick;
                    }
                    if (this.dragStartY + touchSlop < y) {
                        View_FLAME.pendingId |= 0x0002;
                        View_FLAME.pendingId &= ~0x0001;
                        this.clickFlag = this.animTick;
                    }
                    if (this.dragStartY - touchSlop > y) {
                        View_FLAME.pendingId |= 0x0001;
                        View_FLAME.pendingId &= ~0x0002;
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
            } else if (pointerId == MotionEvent.ACTION_UP) {
				// ドラッグ量を保存
                if (this.clickFlag != -1) {
                    this.dragDeltaX = this.downX - x;
                    this.bitShift = this.downY - y;
                } else {
                    this.dragDeltaX = 0;
                    this.bitShift = 0;
                }
                this.dragStartX = -1;
                this.dragStartY = -1;
                this.clickFlag = -1;
                this.dragLock = 0;
                this.moveCount = 0;
            }
        }
        if (this.touchAction != MotionEvent.ACTION_UP && this.touchAction != MotionEvent.ACTION_CANCEL) {
            for (int i = 1; i < 8; i++) {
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
            if (pointerId == MotionEvent.ACTION_MOVE) {
                for (int i = 1; i < 8; i++) {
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
            // Bit 0x20 of sceneW follows the trackball button.
            View_FLAME.sceneW |= 0x20;
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            View_FLAME.sceneW &= ~0x20;
        }
        return true;
    }
/*************************************************************************************/
    @Override
    public void run() {
		// サーフェス生成まで待機
        while (this.drawThread != null && this.dirtyFlag == 0) {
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
            View_FLAME.displayFlag = View_FLAME.keyFlags;
            View_FLAME.keyFlags = 0;
            // One key code maps to bits 0x1 up, 0x2 down, 0x4 left and 0x8 right. These are the
            // same values the touch handler writes into pendingId for flicks.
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
            if (this.frameAction != 0 && this.frameAction != 2) {
                this.dragStartX = -1;
                this.dragStartY = -1;
                this.clickFlag = -1;
            } else {
				// ドラッグ量を仮想画面座標に変換
                this.releaseX = ((this.dragDeltaX - this.baseX) * this.virtualWidth) / this.baseSize;
                if (((ADV_SYSTEM) View_FLAME.appContext).orientation == 0)
                    this.releaseY = ((this.bitShift - (this.baseY - this.baseY / 4)) * this.virtualHeight)
                    / this.baseSize;
                else this.releaseY = ((this.bitShift - this.baseY) * this.virtualHeight) / this.baseSize;
            }
            // A flick whose direction has been held for 20 or more animTick steps is dropped.
            // dragLock then stops further direction bits until the finger is lifted.
            if (this.clickFlag != -1 && this.animTick - this.clickFlag >= 20 && View_FLAME.drawState < 13) {
                View_FLAME.pendingId = 0;
                this.clickFlag = -1;
                this.dragLock = 1;
                View_FLAME.drawState = 0;
            }
			// 長押しによるキーロック制御
            if (this.dragStartX != -1 && this.dragStartY != -1
                    && (View_FLAME.pendingId == 0 || View_FLAME.drawState >= 13)) {
                View_FLAME.drawState++;
                if (View_FLAME.drawState == 13) {
                    View_FLAME.playSound(5);
                    AppUtil.vibrate2(View_FLAME.appContext, 50);
                    this.logMemory("KEY_LOCK");
                }
            } else {
                // Lifting the finger (action 1) after a lock moves the scene on once, then resets
                // the counter.
                if (this.frameAction == 1 && View_FLAME.drawState >= 13) {
                    View_FLAME.pendingId = 0;
                    this.advanceScene();
                }
                View_FLAME.drawState = 0;
            }
            if (View_FLAME.drawState >= 13) {
                View_FLAME.pendingId = 0;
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
                            && this.frameX < View_FLAME.frameCounter2 / 5 * 2
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 11 * (i + 1)
                            && this.frameY < View_FLAME.screenHeight - View_FLAME.screenHeight / 11 * i
                            || this.baseY != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                            && this.frameX >= 0
                            && this.frameX < View_FLAME.frameCounter2 / 3 * 2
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
                    View_FLAME.pendingId = 0;
                    this.advanceScene();
                } else View_FLAME.keyFlags = View_FLAME.pendingId = 0;
                View_FLAME.inputPhase = 0;
            } else if ((View_FLAME.menuPressed[2] & 0x1) != 0) {
                this.statusText = "MENU MODE";
                int i;
                for (i = 0; i < View_FLAME.menuItemCount[2]; i++) {
                    if (this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 2
                            && this.frameX >= View_FLAME.frameCounter2 - View_FLAME.frameCounter2 / 5 * 2
                            && this.frameX < View_FLAME.frameCounter2
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 11 * (i + 1)
                            && this.frameY < View_FLAME.screenHeight - View_FLAME.screenHeight / 11 * i
                            || this.baseY != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                            && this.frameX >= View_FLAME.frameCounter2 - View_FLAME.frameCounter2 / 3 * 2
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
                    View_FLAME.pendingId = 0;
                    this.advanceScene();
                } else View_FLAME.keyFlags = View_FLAME.pendingId = 0;
                View_FLAME.inputPhase = 0;
            } else if ((this.frameAction == 1 || (View_FLAME.keyFlags & 0x0010) != 0) && View_FLAME.pendingId == 0
                    && ((this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 0 && this.frameX >= 0 && this.frameX < this.baseX
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 8)
                            || (this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 2 && this.frameX >= 0
                            && this.frameX < View_FLAME.frameCounter2 / 5
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 11)
                            || (this.baseY != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                            && this.frameX >= 0 && this.frameX < View_FLAME.frameCounter2 / 3
                            && this.frameY >= View_FLAME.screenHeight - this.baseY / 2))) {
				// 左側のソフトキー
                this.logMemory("SOFT_KEY0");
                // Holding 0x10 over the left soft key opens its child menu when codeCg[0] is not
                // -1. Otherwise the press acts as key 0x80.
                if ((View_FLAME.keyFlags & 0x0010) != 0 && View_FLAME.codeCg[0] != -1) {
					// 子メニュー表示に移行
                    View_FLAME.menuPressed[0] |= 0x1;
                    View_FLAME.keyFlags = View_FLAME.pendingId = 0;
                    View_FLAME.inputPhase = 0;
                } else {
                    View_FLAME.keyFlags |= 0x0080;
                    AppUtil.vibrate2(View_FLAME.appContext, 50);
                    this.advanceScene();
                    View_FLAME.inputPhase = 0;
                    View_FLAME.menuHover[0] = 1;
                }
            } else if (this.baseY != 0 && this.frameAction == 1 && View_FLAME.pendingId == 0 && this.baseY != 0
                    && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                    && this.frameX >= View_FLAME.frameCounter2 / 3
                    && this.frameX < View_FLAME.frameCounter2 - View_FLAME.frameCounter2 / 3
                    && this.frameY >= View_FLAME.screenHeight - this.baseY / 2) {
				// 中央のソフトキー
                View_FLAME.keyFlags |= 0x0100;
                AppUtil.vibrate2(View_FLAME.appContext, 50);
                this.advanceScene();
                View_FLAME.inputPhase = 0;
            } else if ((this.frameAction == 1 || (View_FLAME.keyFlags & 0x0010) != 0) && View_FLAME.pendingId == 0
                    && ((this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 0
                            && this.frameX >= View_FLAME.frameCounter2 - this.baseX
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 8)
                            || (this.baseX != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 1
                            && View_FLAME.layoutMode == 2
                            && this.frameX >= View_FLAME.frameCounter2 - View_FLAME.frameCounter2 / 5
                            && this.frameX < View_FLAME.frameCounter2
                            && this.frameY >= View_FLAME.screenHeight - View_FLAME.screenHeight / 11)
                            || (this.baseY != 0 && ((ADV_SYSTEM) View_FLAME.appContext).orientation == 0
                            && this.frameX >= View_FLAME.frameCounter2 - View_FLAME.frameCounter2 / 3
                            && this.frameY >= View_FLAME.screenHeight - this.baseY / 2))) {
				// 右側のソフトキー
                if ((View_FLAME.keyFlags & 0x0010) != 0 && View_FLAME.codeCg[2] != -1) {
					// 子メニュー表示に移行
                    View_FLAME.menuPressed[2] |= 0x1;
                    View_FLAME.keyFlags = View_FLAME.pendingId = 0;
                    View_FLAME.inputPhase = 0;
                } else {
                    View_FLAME.keyFlags |= 0x0200;
                    AppUtil.vibrate2(View_FLAME.appContext, 50);
                    this.advanceScene();
                    View_FLAME.inputPhase = 0;
                    View_FLAME.menuHover[2] = 1;
                }
            } else {
                // Lifting the finger sets 0x2000. If a flick was seen, its direction goes to
                // cursorBits and the cursor keeps its -32767 "no point" value. Otherwise the point
                // is mapped into the virtual screen.
                if (this.frameAction == 1) {
                    View_FLAME.keyFlags |= 0x2000;
                    if ((View_FLAME.pendingId & 0x000f) != 0) {
						// フリック方向を保持
                        this.cursorBits = View_FLAME.pendingId;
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
                    View_FLAME.pendingId = 0;
                    this.advanceScene();
                    View_FLAME.inputPhase = 0;
                } else if (this.trackballAction == 2) {
					// トラックボールの移動を方向キーに変換
                    if (this.trackballX > 0) View_FLAME.keyFlags |= 0x0008;
                    if (this.trackballX < 0) View_FLAME.keyFlags |= 0x0004;
                    if (this.trackballY > 0) View_FLAME.keyFlags |= 0x0002;
                    if (this.trackballY < 0) View_FLAME.keyFlags |= 0x0001;
                    this.trackballAction = -1;
                    View_FLAME.inputPhase = 1;
                } else if (this.trackballAction == 0) {
                    View_FLAME.keyFlags |= 0x0020;
                    this.trackballAction = -1;
                    View_FLAME.inputPhase = 1;
                }
            }
            // Vibrates only for presses that are not physical keys (inputPhase 0), when the bits
            // changed and one of the low six bits is set.
            if (View_FLAME.inputPhase == 0 && View_FLAME.keyFlags != View_FLAME.displayFlag
                    && (View_FLAME.keyFlags & 0x003f) != 0) {
                AppUtil.vibrate2(View_FLAME.appContext, 50);
            }
            View_FLAME.highlightFlag = View_FLAME.pendingId;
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
        this.setupFrame(this.designWidth, this.sceneHeight);
        // Setting dirtyFlag releases run's wait, so setupFrame has finished before the first
        // frame.
        this.dirtyFlag = 1;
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
        this.dirtyFlag = 0;
    }

//--------------------------------------------------------------------------
}
