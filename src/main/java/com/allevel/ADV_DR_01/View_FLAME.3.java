package com.allevel.ADV_DR_01;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {

	public Bitmap frameBitmap;

	static SurfaceView instance;

	public GameCanvas renderer;

	public Thread drawThread = null;

	public int counter;

	public int exitFlag;

	static String[] labels = new String[32];

	public static String resourceName = null;

	private int[][] drawParams;

	private short[] cellIds;

	private short[][] cellLayers;

	private int[] palette;

	private static float scale = 1.0F; // scale factor

	private int currentSprite; // active sprite handle

	private int scaleMode;

	private int activeSlot2;

	public static int layoutMode;
	public static ScriptInterpreter settings;
	private static int optionFlags;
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
	public static String[][] textGroups;

	int frameCounter;
	private static int[] bitmapWidths = new int[144];
	private static int[] bitmapHeights = new int[144];
	static byte[] dataBuffer;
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
	int lastTouchX;

	private static int[] cacheSlots;

	public native static int DecodeFilter(byte[] input, int pos, int size);

	public native static int DecodeFilter2(byte[] input, int pos, int size, byte[] output, int outPos);

	/**
	 * Static entry point that works through instance, which must be a View_FLAME. Cells are drawn
	 * first, then either the main screen (sysVars[7] == 0) or the alternative screen, and the
	 * cells advance last.
	 */
	private static void drawFrame() {
		int offsetY = 0, offsetX = 0;
		((View_FLAME) instance).recycleOldImages();
		for (int i = 0; i < 128; i++) {
			// Slots with id 0 or an empty first layer are skipped. activeSlot2 is set before
			// drawEffect runs for the slot.
			if (((View_FLAME) instance).cellIds[i] == 0 || ((View_FLAME) instance).cellLayers[i][0] == 0)
				continue;
			((View_FLAME) instance).activeSlot2 = i;
			((View_FLAME) instance).drawEffect(i);
		}
		if (settings.sysVars[7] == 0) {
			if (layoutMode == 2) {
				offsetX = 112;
				offsetY = -20;
			}
			if ((settings.sysVars[6] & 2) == 0 || layoutMode != 2)
				((View_FLAME) instance).drawEmblem(0, offsetX + 239 - 120 + 1, offsetY + 200, 255);

			((View_FLAME) instance).drawMainScreen();

			int alpha = 0;
			int a2 = 240;
			int b = 144;
			if (layoutMode == 2) {
				((View_FLAME) instance).scaleMode = 1;
				// In layout 2 the background source size follows scale, e.g. a scale of 1.5 gives
				// 360 by 216.
				a2 = (int) (240 * scale);
				b = (int) (144 * scale);
				if ((optionFlags & 1) != 0)
					alpha = 256;
			}
			int c = 0;
			if (layoutMode == 2)
				c = -4;

			// 0x7f and 0x7e are reserved indexes. They fill a 360 by 216 group with 0 or 0xffffff
			// instead of reading cacheSlots.
			if (currentBg == 0x7f) {
				((View_FLAME) instance).drawSpriteGroup(0, 2, -1, 120, c + 80, 1, 360, 216, 0, 0);
			} else if (currentBg == 0x7e) {
				((View_FLAME) instance).drawSpriteGroup(0, 2, -1, 120, c + 80, 1, 360, 216, 0xffffff, 0);
			} else if ((bgFlags & 1) != 0) {
				((View_FLAME) instance).drawSpriteGroup(alpha, 0, cacheSlots[currentBg], 120, c + 80, 1, backgroundX + 0, backgroundY + 0, a2, b);
			}
			// The layer bits are drawn in the fixed order 32, 16, 8, 4.
			if ((bgFlags & 32) != 0) {
				((View_FLAME) instance).drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 3, 0);
			}
			if ((bgFlags & 16) != 0) {
				((View_FLAME) instance).drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
			}
			if ((bgFlags & 8) != 0) {
				((View_FLAME) instance).drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
			}
			if ((bgFlags & 4) != 0) {
				((View_FLAME) instance).drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
			}
			// scaleMode is cleared before the indicator so the indicator is drawn unscaled.
			if (layoutMode == 2)
				((View_FLAME) instance).scaleMode = 0;

			if (layoutMode == 2) {
				offsetX = 112;
				offsetY = -20;
			}
			// animated 16x16 indicator, drawn twice with different blend values
			((View_FLAME) instance).drawSpriteGroup(264, 0, 1, offsetX + 224, offsetY + 222, 9, (animationCounter % 8) * 16 + 0, 16, 16, 16);
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][4] = 224;
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][5] = 31;
			((View_FLAME) instance).drawSpriteGroup(264, 0, 1, offsetX + 224 + 1, offsetY + 222, 9, (animationCounter % 8) * 16 + 0, 16, 16, 16);
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][4] = 128;
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][5] = 127;
		} else {
			if (layoutMode == 2)
				((View_FLAME) instance).scaleMode = 1;

			((View_FLAME) instance).drawSpriteGroup(0, 2, -1, 120, 120, 8, 360, 360, 0, 0);
			if (layoutMode == 2)
				((View_FLAME) instance).scaleMode = 0;

			if (layoutMode == 2) {
				offsetX = 112;
				offsetY = -20;
			}
			((View_FLAME) instance).drawText(offsetX + 212 - 70, offsetY + 216, 9, "読み込み中", 14,
					Color.rgb(((View_FLAME) instance).palette[24], ((View_FLAME) instance).palette[25], ((View_FLAME) instance).palette[26]));

			if (layoutMode == 2) {
				offsetX = 112;
				offsetY = -20;
			}
			((View_FLAME) instance).drawSpriteGroup(8, 2, -1, offsetX + 212 - 35, offsetY + 224 + 9, 9, (animationCounter % 8) * 49 / 8, 2,
					Color.rgb(((View_FLAME) instance).palette[24], ((View_FLAME) instance).palette[25], ((View_FLAME) instance).palette[26]), 0);
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][4] = 128;
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][5] = 31;
			((View_FLAME) instance).drawSpriteGroup(8, 2, -1, offsetX + 212 - 35, offsetY + 224 + 9, 9, (animationCounter % 8) * 49 / 7, 1,
					Color.rgb(((View_FLAME) instance).palette[24], ((View_FLAME) instance).palette[25], ((View_FLAME) instance).palette[26]), 0);
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][4] = 128;
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][5] = 31;
			// animated 16x16 indicator, drawn twice with different blend values
			((View_FLAME) instance).drawSpriteGroup(264, 0, 1, offsetX + 224, offsetY + 222, 9, (animationCounter % 8) * 16 + 0, 16, 16, 16);
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][4] = 224;
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][5] = 31;
			((View_FLAME) instance).drawSpriteGroup(264, 0, 1, offsetX + 224 + 1, offsetY + 222, 9, (animationCounter % 8) * 16 + 0, 16, 16, 16);
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][4] = 128;
			((View_FLAME) instance).drawParams[((View_FLAME) instance).currentSprite][5] = 127;
		}
		// Every animated draw in the frame reads animationCounter, so it is advanced only after
		// all of them.
		animationCounter++;
		((View_FLAME) instance).advanceCells();
	}

	static void refresh() {
		((View_FLAME) instance).recycleOldImages();
	}

	private void advanceCells() {
		int i2 = 0;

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
		while (i2 < 32) {
			if ((entryFlags[i2] & 1) != 0) {
				switch (entryTypes[i2] & 0xff) {
					case 1:
						if ((entryFlags[i2] & 2) != 0) {
							if (entryParams[i2][1] != 0) {
								// The target entryX[i2][2] lying right of the start entryX[i2][1]
								// fixes the direction. The speed grows by entryParams[i2][6] for
								// entryParams[i2][1] frames.
								if (entryX[i2][2] > entryX[i2][1])
									entryX[i2][0] += entryParams[i2][0];
								else
									entryX[i2][0] -= entryParams[i2][0];
								entryParams[i2][0] += entryParams[i2][6];
								entryParams[i2][1]--;
							} else if (entryParams[i2][5] != 0) {
								if (entryX[i2][2] > entryX[i2][1]) {
									entryX[i2][0] += entryParams[i2][0];
									if (entryX[i2][2] < entryX[i2][0])
										entryX[i2][0] = entryX[i2][2];
								} else {
									entryX[i2][0] -= entryParams[i2][0];
									if (entryX[i2][2] > entryX[i2][0])
										entryX[i2][0] = entryX[i2][2];
								}
								entryParams[i2][0] -= entryParams[i2][6];
								entryParams[i2][5]--;
							} else {
								// On arrival X snaps to the target, the moving bit is cleared and
								// the type saved in entryParams[i2][7] is restored.
								entryX[i2][0] = entryX[i2][2];
								entryFlags[i2] &= ~2;
								entryTypes[i2] = entryParams[i2][7];
							}
						}
						break;
					case 2:
					case 3:
					case 4:
					case 8:
					case 9:
						if ((entryFlags[i2] & 2) != 0) {
							if (entryParams[i2][1] != 0) {
								// Only type 4 moves left and type 2 moves right. The others just
								// count their speed down, which drives the fade weights below.
								if ((entryTypes[i2] & 0xff) == 4)
									entryX[i2][0] -= entryParams[i2][0];
								else if ((entryTypes[i2] & 0xff) == 2)
									entryX[i2][0] += entryParams[i2][0];
								entryParams[i2][0]--;
								entryParams[i2][1]--;
							} else {
								entryX[i2][0] = entryX[i2][2];
								entryFlags[i2] &= ~2;
								entryTypes[i2] = entryParams[i2][7];
							}
						}
						break;
					case 5:
					case 6:
					case 7:
					case 10:
						if ((entryFlags[i2] & 2) != 0) {
							if (entryParams[i2][1] != 0) {
								if ((entryTypes[i2] & 0xff) == 5)
									entryX[i2][0] -= entryParams[i2][0];
								else if ((entryTypes[i2] & 0xff) == 7)
									entryX[i2][0] += entryParams[i2][0];
								entryParams[i2][0]++;
								entryParams[i2][1]--;
							} else
								entryFlags[i2] &= ~3;
						}
						break;
					case 12:
						if ((entryFlags[i2] & 2) != 0)
							switch (entryParams[i2][0]) {
								case 0:
									entryX[i2][0] += vibrationFrames[entryParams[i2][1]];
									entryParams[i2][1]++;
									if (entryParams[i2][1] == vibrationFrames.length) {
										// The vibration tables each sum to zero, yet X is still
										// snapped to entryX[i2][2] so any offset present at the
										// start is cleared.
										entryX[i2][0] = entryX[i2][2];
										entryFlags[i2] &= ~2;
										entryTypes[i2] = entryParams[i2][7];
									}
									break;
								case 1:
									entryX[i2][0] -= vibrationFrames[entryParams[i2][1]];
									entryParams[i2][1]++;
									if (entryParams[i2][1] == vibrationFrames.length) {
										entryX[i2][0] = entryX[i2][2];
										entryFlags[i2] &= ~2;
										entryTypes[i2] = entryParams[i2][7];
									}
									break;
								case 2:
									entryX[i2][0] += vibrationFramesSmall[entryParams[i2][1]];
									entryParams[i2][1]++;
									if (entryParams[i2][1] == vibrationFramesSmall.length) {
										entryX[i2][0] = entryX[i2][2];
										entryFlags[i2] &= ~2;
										entryTypes[i2] = entryParams[i2][7];
									}
									break;
								case 3:
									entryX[i2][0] -= vibrationFramesSmall[entryParams[i2][1]];
									entryParams[i2][1]++;
									if (entryParams[i2][1] == vibrationFramesSmall.length) {
										entryX[i2][0] = entryX[i2][2];
										entryFlags[i2] &= ~2;
										entryTypes[i2] = entryParams[i2][7];
									}
									break;
								// Mode 5 falls through into mode 4, so it uses two table entries
								// per frame. The end test runs only after the second step, so
								// entryParams[i2][1] must start even; an odd start skips past 10
								// and indexes outside the table.
								case 5:
									// advances two steps per frame by falling through
									entryY[i2][0] += vibrationFramesTiny[entryParams[i2][1]] >> 1;
									entryLift[i2][0] += -vibrationFramesTiny[entryParams[i2][1]];
									entryParams[i2][1]++;
								case 4:
									entryY[i2][0] += vibrationFramesTiny[entryParams[i2][1]] >> 1;
									entryLift[i2][0] += -vibrationFramesTiny[entryParams[i2][1]];
									entryParams[i2][1]++;
									if (entryParams[i2][1] == vibrationFramesTiny.length) {
										// The tiny table sums to zero, but its halved values (2,
										// 2, 1, 1, 0, -1, -2, -2, -1, -1) sum to -1. Y would drift
										// by one per run unless it is reset to its rest value
										// here.
										entryY[i2][0] = entryY[i2][2];
										entryFlags[i2] &= ~2;
										entryTypes[i2] = entryParams[i2][7];
										entryLift[i2][0] = entryLift[i2][2];
									}
									break;
							}
						break;
				}
				// entryPos packs group and index as group * 1000 + index, e.g. 2005 is group 2,
				// entry 5. entryParams[i2][6] uses the same packing.
				int xx = entryX[i2][0] + actorParams[entryPos[i2] / 1000][entryPos[i2] % 1000][0];
				int yy = entryY[i2][0] + actorParams[entryPos[i2] / 1000][entryPos[i2] % 1000][1];
				float f;
				int height;
				int sub3;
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
				if (bitmapHeights[entryFrame[i2][0]] < (int) (144.0F * 2.5F * f)) {
					sub3 = 0;
					height = (int) (bitmapHeights[entryFrame[i2][0]] / 2.5F);
					yy -= entryLift[i2][0];
				} else {
					if (entryLift[i2][0] < 0) {
						sub3 = 0;
						// A negative lift shrinks the window. (lift + 1) / 2 * 2 truncates toward
						// zero to an even value, e.g. -5 gives -4 and a 140 * f window. The outer
						// step rounds up to even.
						height = (((int) ((144 + (entryLift[i2][0] + 1) / 2 * 2) * f) + 1) / 2) * 2;
					} else {
						sub3 = (int) (entryLift[i2][0] * f);
						// (x + 1) / 2 * 2 rounds the height up to even, e.g. 215 becomes 216.
						height = (((int) (144 * f) + 1) / 2) * 2;
					}
				}
				int mode = 0;
				// Bit 128 overrides bit 64 because it is tested last.
				if ((entryFlags[i2] & 64) != 0)
					mode = 5;
				if ((entryFlags[i2] & 128) != 0)
					mode = 7;
				// bits 8 and 9 of the entry type select the mirroring
				int fx = 0;
				// Bit 8 wins when both bits are set.
				if (((entryTypes[i2] >> 8) & 1) != 0)
					fx = -1;
				else if (((entryTypes[i2] >> 8) & 2) != 0)
					fx = 1;
				// Flag 16 or sysVars[1] >= 1 takes the second path, which scales [4] to 80%, e.g.
				// 255 becomes 204.
				if ((entryFlags[i2] & 16) == 0 && settings.sysVars[1] < 1) {
					if ((entryTypes[i2] & 0xff) == 1) {
						drawSpriteGroup(8 | alpha, mode, entryFrame[i2][0], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[entryFrame[i2][0]] / 2.5F), height);
						// After drawSpriteGroup, fields [4] and [5] of the sprite at currentSprite
						// are set as a pair summing to 255. A speed of 3 gives 231 and 24.
						drawParams[currentSprite][4] =  255 - Math.abs(entryParams[i2][0]) * 8;
						drawParams[currentSprite][5] = Math.abs(entryParams[i2][0]) * 8;
					} else if ((entryTypes[i2] & 0xff) >= 2 && (entryTypes[i2] & 0xff) <= 4 || (entryTypes[i2] & 0xff) >= 5 && (entryTypes[i2] & 0xff) <= 7 || (entryTypes[i2] & 0xff) == 9 || (entryTypes[i2] & 0xff) == 10) {
						drawSpriteGroup(8 | alpha, mode, entryFrame[i2][0], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[entryFrame[i2][0]] / 2.5F), height);
						// Types 9 and 10 move 36 per step between the pair, so the values stay
						// within 0..255 only up to entryParams[i2][0] = 7.
						if ((entryTypes[i2] & 0xff) == 9 || (entryTypes[i2] & 0xff) == 10) {
							drawParams[currentSprite][4] =  255 - entryParams[i2][0] * 25 - entryParams[i2][0] * 11;
							drawParams[currentSprite][5] = entryParams[i2][0] * 25 + entryParams[i2][0] * 11;
						} else {
							// Each step moves 25 between the pair, e.g. 4 gives 155 and 100.
							// Values above 10 push [4] below zero.
							drawParams[currentSprite][4] =  255 - entryParams[i2][0] * 25;
							drawParams[currentSprite][5] = entryParams[i2][0] * 25;
						}
					} else if ((entryTypes[i2] & 0xff) == 8) {
						drawSpriteGroup(8 | alpha, mode, entryFrame[i2][0], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[entryFrame[i2][0]] / 2.5F), height);
						drawParams[currentSprite][4] =  255 - entryParams[i2][0] * 25;
						drawParams[currentSprite][5] = entryParams[i2][0] * 25;
						// Type 8 also draws the sprite entryParams[i2][3] at the position packed
						// in entryParams[i2][6]. Bit 16 of entryParams[i2][5] selects the 80%
						// form.
						int group = entryParams[i2][6] / 1000;
						xx = entryX[i2][0] + actorParams[group][entryParams[i2][6] % 1000][0];
						yy = entryY[i2][0] + actorParams[group][entryParams[i2][6] % 1000][1];
						if (layoutMode == 2)
							yy -= 4;
						if (bitmapHeights[layerSlots[group][entryParams[i2][6] % 1000][0]] < (int) (144.0F * 2.5F * f)) {
							sub3 = 0;
							height = bitmapHeights[layerSlots[group][entryParams[i2][6] % 1000][0]] / 3;
							yy -= entryLift[i2][0];
						}
						if ((entryParams[i2][5] & 16) != 0) {
							drawSpriteGroup(8 | alpha, mode, entryParams[i2][3], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[entryParams[i2][3]] / 2.5F), height);
							drawParams[currentSprite][4] = entryParams[i2][0] * 25;
							drawParams[currentSprite][4] = drawParams[currentSprite][4] * 8 / 10;
							drawParams[currentSprite][5] = 255;
						} else {
							drawSpriteGroup(8 | alpha, mode, entryParams[i2][3], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[entryParams[i2][3]] / 2.5F), height);
							drawParams[currentSprite][4] = entryParams[i2][0] * 25;
							drawParams[currentSprite][5] = 255 - entryParams[i2][0] * 25;
						}
					} else {
						drawSpriteGroup(alpha, mode, entryFrame[i2][0], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[entryFrame[i2][0]] / 2.5F), height);
					}
				} else {
					int savedFrame = 0;
					if (settings.sysVars[1] >= 1) {
						// The frame is replaced by the group's first frame only for this draw and
						// is restored at the end of the branch.
						savedFrame = entryFrame[i2][0];
						entryFrame[i2][0] = layerSlots[entryPos[i2] / 1000][0][0];
					}
					drawSpriteGroup(8 | alpha, mode, entryFrame[i2][0], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[entryFrame[i2][0]] / 2.5F), height);
					if ((entryTypes[i2] & 0xff) >= 2 && (entryTypes[i2] & 0xff) <= 4 || (entryTypes[i2] & 0xff) >= 5 && (entryTypes[i2] & 0xff) <= 7 || (entryTypes[i2] & 0xff) == 8) {
						drawParams[currentSprite][4] =  255 - entryParams[i2][0] * 25;
					} else if ((entryTypes[i2] & 0xff) == 9 || (entryTypes[i2] & 0xff) == 10) {
						drawParams[currentSprite][4] =  255 - entryParams[i2][0] * 25 - entryParams[i2][0] * 11;
					} else {
						drawParams[currentSprite][4] = 255;
					}
					drawParams[currentSprite][4] = drawParams[currentSprite][4] * 8 / 10;
					drawParams[currentSprite][5] = 255;
					if ((entryTypes[i2] & 0xff) == 8) {
						int group = entryParams[i2][6] / 1000;
						if ((entryParams[i2][5] & 16) == 0 && settings.sysVars[1] < 1) {
							xx = entryX[i2][0] + actorParams[group][entryParams[i2][6] % 1000][0];
							yy = entryY[i2][0] + actorParams[group][entryParams[i2][6] % 1000][1];
							if (layoutMode == 2)
								yy -= 4;
							if (bitmapHeights[layerSlots[group][entryParams[i2][6] % 1000][0]] < (int) (144.0F * 2.5F * f)) {
								sub3 = 0;
								height = bitmapHeights[layerSlots[group][entryParams[i2][6] % 1000][0]] / 3;
								yy -= entryLift[i2][0];
							}
							// alpha is only ever 0 or 256, so 8 + alpha equals the 8 | alpha used
							// elsewhere.
							drawSpriteGroup(8 + alpha, mode, entryParams[i2][3], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[entryParams[i2][3]] / 2.5F), height);
							drawParams[currentSprite][4] = entryParams[i2][0] * 25;
							drawParams[currentSprite][5] = 255 - entryParams[i2][0] * 25;
						} else {
							xx = entryX[i2][0] + actorParams[group][0][0];
							yy = entryY[i2][0] + actorParams[group][0][1];
							if (layoutMode == 2)
								yy -= 4;
							if (bitmapHeights[layerSlots[group][0][0]] < (int) (144.0F * 2.5F * f)) {
								sub3 = 0;
								height = bitmapHeights[layerSlots[group][0][0]];
								yy -= entryLift[i2][0];
							}
							drawSpriteGroup(8 + alpha, mode, layerSlots[group][0][0], xx, yy, 4 + fx, 0, sub3, (int) (bitmapWidths[layerSlots[group][0][0]] / 2.5F), height);
							drawParams[currentSprite][4] = entryParams[i2][0] * 25;
							drawParams[currentSprite][4] = drawParams[currentSprite][4] * 8 / 10;
							drawParams[currentSprite][5] = 255;
						}
					}
					if (settings.sysVars[1] >= 1)
						entryFrame[i2][0] = savedFrame;
				}
				// scaleMode must go back to 0 here, or the next entry and everything drawn after
				// it would stay scaled.
				if (layoutMode == 2)
					scaleMode = 0;
			}
			i2++;
		}
	}

	/**
	 * transitionOffset slides with a speed that grows by 20 per step until transitionStep equals
	 * transitionSteps. The step must start at or below that count, or the != test never ends.
	 */
	private void updateTransition() {
		if (transitionMode == 2) {
			if (transitionStep != transitionSteps) {
				// For example, a speed of 0 over 3 steps adds 0, 20 and 40, for a total of 60.
				transitionOffset += transitionSpeed;
				transitionSpeed += 20;
				transitionStep++;
				transitionMoving = 1;
			} else {
				transitionMoving = 0;
			}
		}
		if (transitionMode == 1) {
			transitionMoving = 0;
			if (transitionStep != transitionSteps) {
				transitionOffset -= transitionSpeed;
				transitionSpeed += 20;
				transitionStep++;
				transitionMoving = 1;
			} else {
				// When a mode 1 slide completes, an index below 254 loads
				// textGroups[1][nextSceneIndex] and starts scene 2. An index of 254 or above
				// starts scene 0 and disables transitions.
				if (nextSceneIndex < 254) {
					parseFragment(2, textGroups[1][nextSceneIndex]);
					startSceneA(2);
				} else {
					startSceneA(0);
					clearSavedSlot(2);
					transitionEnabled = 0;
				}
			}
		}
	}

}
