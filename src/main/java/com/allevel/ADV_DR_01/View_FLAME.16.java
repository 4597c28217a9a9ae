package com.allevel.ADV_DR_01;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;

// 画面を構成するクラス
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable{

	public static String statusText = "";
	public int counter;
	public static int frameCounter2;

	public Canvas canvas2;
	public Bitmap bitmap;

	static int[] frameBuffer;
	static int[] bitmapPixels;

	static byte[] dataBuffer;

	private static Context appContext;
	public static ScriptInterpreter settings;
	static String[] labels = new String[32];
	private int bitShift;
	private int gaugeLevel;
	private int hoverIndex;
	private int screenId;
	private int rowIndex;
	private int selectedIndex;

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
	            setItem(8, 24, "普通", 140, 0, 40, 24);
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
		canvas2 = null;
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

}
