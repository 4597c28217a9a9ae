package com.allevel.ADV_DR_01;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.FileInputStream;

public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static int screenWidth;
	public static int screenHeight;
	public static String resourceName;
	public static ScriptInterpreter settings;
	static int menuFlags;
	static String[] tokens;
	private static Context appContext;
	static int sceneState;
	private static int sceneIndexA;
	private static int pendingFlags;
	private static int altSprite;
	private static int bgmMode;
	private static int playState;
	private static String codeName;
	private static int autoMode2;
	private static int autoModeSaved;
	private static int bgFlags;
	private static int bgTransition;
	private static int currentBg;
	private static int nextBg;
	private static int backgroundX;
	private static int backgroundY;
	private static int bgEffectTimer;
	private static int bgEffectStep;
	private static int effectCounter;
	private static int savedFlags;
	private static int savedTimer;
	private static int savedStep;
	private static int savedPlayState;
	public static int displayMode;
	private static int fadeLevel;
	private static int fadeSpeed;
	private static int fadeColor;
	private static int sceneStep;
	private static int sceneNumber;
	private static int jumpIndex;
	private static int jumpLimit;
	public static int gameMode;
	public static Thread mainThread;
	public static int keyState;
	public static int inputMode;
	public static String baseDir;
	static String[] labels = new String[32];
	private static int autoSaveFlag = 0;
	public static String statusText = "";
	public static int exitRequest = 0;
	public static int keyFlags = 0;
	public static int pressedFlags = 0;
	private static Bitmap[] bitmapCache = new Bitmap[144];
	static MediaPlayer[] mediaPlayers = new MediaPlayer[4];
	private static int soundState = 0;
	private static int[] soundIds = new int[2];
	private static int[] codeCg = new int[4];
	private static int[][] menuCommands;
	private static int[] bgmStates;
	private static int[] bgmFlags;
	private static String bankFile;
	private static int activityMode;
	private static SoundPool soundPool;
	private static int[] soundIds2;
	private static int[] soundStreams;
	static int lastKey;
	private static String[] menuLabels;
	private static int[] menuFlags2;
	private static int bgmVolume;
	private static int seVolume;
	private static int voiceVolume;
	private static int dialogStep;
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
	private static int[] cacheFlags;
	private static int[] cacheSlots;
	private static int[] bankVolumes;
	private static int[] bgmVolumeScaled;
	private static int[] bgmVolumeStart;
	private static int[] bgmFadeTime;
	public static String[][] textGroups;
	static int[][] sceneTable;
	public Canvas canvas;
	int lastAction;
	int lastTouchX;
	int drawCounter;
	private int selectedIndex;
	private int drawCount;
	private int hoverIndex;
	private int moveDelay;
	private int messageTimer;
	public int viewWidth;
	public int viewHeight;
	private int touchX;
	private int touchY;
	private int anchorSlot;
	private int keyCodeC;
	private int curTouchX;
	private int curTouchY;
	public int dirtyFlag;
	public int counter;
	public int frameState;
	private int[] cellFlags;
	private int[] cellX;
	private int[] cellY;
	private int[] cellWidth;
	private int[] cellHeight;
	private int[] drawOrder;
	private int offsetY;
	private int redrawPending;
	public int layout;
	private float scaleX;
	private float scaleY;
	private float convScale;
	private int baseX;
	private int baseY;
	public Bitmap backBuffer;
	public SurfaceHolder surfaceHolder;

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
					tokens = AppUtil.splitCommas2(textGroups[3][i] + ",");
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
							if (tokens[k].length() > 1 && ch == '0' && tokens[k].charAt(pos + 1) == 'x') {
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
	 * keyCodeC is always cleared. The anchor and touch point are cleared only when all three still
	 * equal the last recorded values.
	 */
	private void advanceScene() {
		keyCodeC = -1;
		if (anchorSlot != lastAction || touchX != lastTouchX || touchY != drawCounter) {
			return;
		}
		anchorSlot = -1;
		touchX = -1;
		touchY = -1;
	}

	private void triggerAction(int index) {
		// -1 marks a soft key with no command.
		if (codeCg[index] == -1) {
			return;
		}
		setScene(index);
		keyCodeC = -1;
	}

	private void setScene(int key) {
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
				autoMode2 = 0;
				autoModeSaved = 0;
				dialogStep = 0;
			}
			playSound(2);
			playState = 257;
			switchTrack(0, 13);
			switchTrack(1, 8);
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
		int muteFlag = bgmMode;
		// A bgmMode of 2 or more mutes sound effects, voices and BGM volume updates alike.
		if (muteFlag >= 2) {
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
					soundStreams[id] = soundPool.play(soundIds2[id], volume, volume, 0, 0, 1.0f);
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
				altSprite = 0;
			}
			// Player 3 is shared with the voice; avoid it while a voice is active.
			if (altSprite == 0 || soundState + 2 != 3) {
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
		int muteFlag = bgmMode;
		if (muteFlag >= 2) {
			return;
		}
		float volume = (float) voiceVolume / 100.0f;
		// sceneIndexA holds the last voice id + 1. The same id replays the loaded player. If that
		// throws, the voice is extracted and loaded again.
		if (sceneIndexA != 0 && sceneIndexA - 1 == id) {
			try {
				mediaPlayers[3].setLooping(false);
				mediaPlayers[3].seekTo(0);
				mediaPlayers[3].setVolume(volume, volume);
				mediaPlayers[3].start();
				altSprite = id + 1;
				return;
			} catch (Exception err) {
				logMessage("" + err);
			}
		}
		sceneIndexA = id + 1;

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
			// altSprite marks an active voice, so playSound keeps effects off player 3.
			altSprite = id + 1;
		} catch (Exception err) {
			logMessage("" + err);
		}
	}

	private static void clearCodeSlot(int index) {
		// menuFlags2 maps a menu entry to its soft key. Clearing stores -1 in both the key code
		// and the command.
		int[] array = menuCommands[menuFlags2[index]];
		codeCg[menuFlags2[index]] = -1;
		array[0] = -1;
	}

	private void paintFrame() {
		// Skips the frame when nothing is dirty or counter is 1.
		if (dirtyFlag == 0 || counter == 1) {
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
			Matrix matrix1 = new Matrix();
			matrix1.setScale(convScale, convScale, 0, 0);
			// Orientation 0 lifts the back buffer by a quarter of baseY: a baseY of 200 draws at
			// 150.
			if (((ADV_SYSTEM) appContext).orientation == 0) {
				matrix1.postTranslate(baseX, baseY - (baseY / 4));
			} else {
				matrix1.postTranslate(baseX, baseY);
			}
			Paint paint1 = new Paint();
			paint1.setFilterBitmap(true);
			canvas.drawBitmap(backBuffer, matrix1, paint1);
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
			int[] array = menuCommands[menuFlags2[index]];
			codeCg[menuFlags2[index]] = index;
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
}
