package com.allevel.ADV_DR_01;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.nio.Buffer;
import java.nio.IntBuffer;

public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	// 2 selects the wide layout
	public static int layoutMode;
	public static ScriptInterpreter settings;
	static int sceneState;
	static int[] frameBuffer;
	private static Context appContext;
	static int displayState;
	private static int altSprite;
	private static int controlFlags;
	private static int menuSelection;
	private static int menuScrollA;
	private static int menuScrollB;
	private static int blinkCounter;
	public static int touchState;
	static String[] labels = new String[32];
	private static int optionFlags = 1;
	public static String statusText = "";
	private static Bitmap[] bitmapCache = new Bitmap[144];
	private static int[] bitmapWidths = new int[144];
	private static int[] bitmapHeights = new int[144];
	private static long[] imageTimes = new long[144];
	private static int resourceMode = 0;
	private static String[] imageNames;
	private static int[] bankParams;
	static int[] workTable;
	private static int itemCount;
	private static int[] slotUsedBits;
	private static int[][][] layerSlots;
	private static int[][][] actorParams;
	private static int[] cacheFlags;
	private static int[] cacheSlots;
	private static String[] fragmentText;
	private static int[] charWidths;
	private int currentSprite;
	private int lastCommandSlot;
	private int commandCount;
	private int touchedChoice;
	public Thread thread = null;
	private int touchX;
	private int touchY;
	private int screenOffset;
	private int[][] drawParams;
	private short[] cellIds;
	private int[] spriteIds;
	public Bitmap backBuffer;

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
		return drawLayer(index, type, option, x + x + (x >> 1), y + y + (y >> 1), depth);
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
		return drawShape(layer, shape, option, x + x + (x >> 1), y + y + (y >> 1), depth, sizeX, shape == 4 ? sizeY + sizeY + (sizeY >> 1) : sizeY, extraX,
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
		return drawShape(layer, shape, option, x + x + (x >> 1), y + y + (y >> 1), depth, sizeX,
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
			layerSlots[layer][slot][0] = (byte) (index + 8);
			layerSlots[layer][slot][1] = (byte) (flags & 0xf);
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
			cacheSlots[sprite] = (byte) (index + 72);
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
		long currentTimeMillis = System.currentTimeMillis();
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
			// A null bitmap makes getConfig throw here. The catch then leaves the entry null and
			// keeps the old width, height and load time.
			logMessage("LOAD_IMAGE:" + bitmapCache[index].getConfig());
			bitmapWidths[index] = bitmapCache[index].getWidth();
			bitmapHeights[index] = bitmapCache[index].getHeight();
			imageTimes[index] = System.currentTimeMillis();
			logMessage("LOAD_IMAGE:" + index + " time:" + (System.currentTimeMillis() - currentTimeMillis));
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
		if (x - 30 <= touchX && touchX < x + 30 && y - 16 <= touchY && touchY < y + 16 && (touchState & 0xf) == 0) {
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
					if (altSprite != 0) {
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
		if (x + -100.0F * scale <= touchX && touchX < x + 108.0F * scale && y + -18.0F * scale <= touchY && touchY < y + 18.0F * scale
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
		if (fragmentText[textIndex].indexOf("$") == -1 && charWidths[textIndex] <= 15) {
			drawTextScaled(textIndex, 256, x, y + (int) (6.0F * scale), 15, 1, 30, scale);
		} else {
			// The text block is raised 6 units per extra line: y - 2 for two lines, y - 8 for
			// three.
			drawTextScaled(textIndex, 2, x + (int) (-90.0F * scale), y + (int) ((-2 - (lines - 2) * 6) * scale), 15, lines, 60, scale);
		}
	}
}
