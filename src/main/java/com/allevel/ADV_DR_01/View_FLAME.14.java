package com.allevel.ADV_DR_01;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;
import java.nio.IntBuffer;

public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public Thread drawThread = null;

	public static ScriptInterpreter settings;

	public static int exitRequest = 0;
	public static int keyFlags = 0;
	public static int pressedFlags = 0;

	/** Non-zero when an offscreen bitmap and canvas are allocated by setupFrame. */
	static int useBitmap;
	public SurfaceHolder surfaceHolder;
	public int exitFlag;
	public Bitmap backBuffer;
	public Bitmap bitmap;
	public Canvas canvas2;
	/** Last debug messages (circular, 8 entries). */
	static String[] logBuffer;
	static int logIndex;
	static int debugEnabled;
	static int[] frameBuffer;
	private static Context appContext;
	static int frameWidth;
	static int frameHeight;
	public static String resourceName;
	static int[] bitmapPixels;
	private int[] actorX;
	private Bitmap lastBitmap;
	static byte[] dataBuffer;
	private int bitShift;

	private static int pageCount;
	private static int pendingFlags;
	private static int bgFlags;
	private static int bgTransition;
	private static int currentBg;
	private static int nextBg;
	private static int backgroundX;
	private static int backgroundY;
	private static int bgEffectTimer;
	private static int bgEffectStep;
	public static int frameCounter2;
	private static int speakerNameLoaded;
	private static int speakerIndex;
	private static int requestedSegment;
	private static int currentSegment;
	public static int drawState;

	static String[] labels = new String[32];

	private static Bitmap[] bitmapCache = new Bitmap[144];
	private static String[] imageNames;
	private static int[] cacheFlags;
	private static int[] cacheSlots;

	public static String[][] textGroups;
	private static String[] fragmentText;
	private static int[][] charDelays;
	private static int[] fragmentActive;
	private static int[] colorTable;
	private static int[] defaultColors;
	/** Per-slot count of parsed characters. */
	private static int[] charWidths;
	private static int[] fragmentPos;
	private static int[] fragmentCounter;
	private static int[] flags;
	private static int logLineCapacity;
	/** Non-zero while parsed text is also written to the message log. */
	private static int logEnabled;
	private static String[] logLines;
	/** Index of next log line slot (circular). */
	private static int logCount;

	private void copyBitmapMasked(Bitmap src, int destX, int destY, int maskBits) {
		// The pixel copy is skipped when src was the last bitmap drawn, which relies on
		// bitmapPixels still holding its pixels. bitmapPixels exists only when useBitmap is
		// non-zero, and it must hold width * height of src.
		if (src != lastBitmap) {
			IntBuffer buf = IntBuffer.wrap(bitmapPixels);
			buf.position(0);
			src.copyPixelsToBuffer(buf);
		}
		MaskTRNCopy(bitmapPixels, frameBuffer, dataBuffer, destX, destY, src.getWidth(), src.getHeight(), maskBits,
				backBuffer.getWidth(), backBuffer.getHeight());
		lastBitmap = src;
	}

	/**
	 * Blits a sub-rectangle of src bitmap into the frame buffer at destX,destY.
	 */
	private void copyBitmapRegion(Bitmap src, int srcX, int srcY, int destX, int destY, int regionW, int regionH,
			int maskBits) {
		if (src != lastBitmap) {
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
			pageCount = 0;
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
		// character and adds at most one entry, so charWidths stays in range. An empty
		// sourceString throws at charAt(0).
		charDelays[index] = new int[sourceString.length()];
		charWidths[index] = 0;
		fragmentPos[index] = 0;
		flags[index] = 0;
		defaultColors[index] = colorTable[index];
		fragmentCounter[index] = 0;

		String logOutput = "";
		int writePos = 0;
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
			charDelays[index][charWidths[index]] = 100; // default delay
			char ch = sourceString.charAt(writePos);

			if (ch == '$') {
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(writePos, writePos + 1));
				}
				if (savedToken == 1) {
					logOutput = logOutput.concat(savedTokenText);
				}
				if (charWidths[index] != 0) {
					// '$' adds no entry of its own. It raises the delay of the previous character
					// to 300.
					charDelays[index][charWidths[index] - 1] = 300; // extra delay
				}
				parsedCount++;
				writePos++;
			} else if (ch == '}') {
				if (charWidths[index] == 0) {
					charWidths[index]++;
				}
				// The 65535 sentinel sits on the last counted character, and flags keeps its
				// position. If no characters came first, one empty entry is counted so the
				// sentinel has a slot.
				charDelays[index][charWidths[index] - 1] = 65535; // sentinel
				flags[index] = charWidths[index] - 1;
				parsedCount++;
				writePos++;
			} else if (ch == '}') {
				writePos++;
			} else if (writePos <= sourceString.length() - 4 && ch == '@') {
				// The form is "@SSy": two hex digits for the speaker and one for the style.
				// Example: "@0a1" gives speaker 10 and style 1. Any speaker of 254 or more takes
				// the else branch. Only 254 adds log text.
				speakerIndex = Integer.parseInt(fragmentText[index].substring(writePos + 1, writePos + 3), 16);
				int style = Integer.parseInt(fragmentText[index].substring(writePos + 3, writePos + 4), 16);

				if ((style & 1) != 0) {
					// Inline name
					charDelays[index][charWidths[index]] = 66496;
					charWidths[index]++;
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
						boolean isNarrow = Integer.parseInt(savedTokenText.substring(2, 6), 16) < 4096;
						if (speakerIndex == 254) { // narrator/unnamed
							logOutput = logOutput.concat(" $%f01%cffff80\u226a\u226b%v$");
						}
						if (!isNarrow) {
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
				writePos += 4;
			} else if (writePos <= sourceString.length() - 2 && ch == '%' && sourceString.charAt(writePos + 1) == 'd') {
				// Mark end of line
				if (charWidths[index] == 0) {
					charWidths[index]++;
				}
				charDelays[index][charWidths[index] - 1] = 65535; // sentinel
				flags[index] = charWidths[index] - 1;
				parsedCount++;
				writePos += 2;
			} else if (writePos <= sourceString.length() - 4 && ch == '%' && sourceString.charAt(writePos + 1) == 'w') {
				// Wait delay
				charDelays[index][charWidths[index]] = Integer.parseInt(
						fragmentText[index].substring(writePos + 2, writePos + 4), 16) * 10 + 65536;
				charWidths[index]++;
				writePos += 4;
			} else if (writePos <= sourceString.length() - 4 && ch == '%' && sourceString.charAt(writePos + 1) == 's') {
				// Scene select
				requestedSegment = Integer.parseInt(fragmentText[index].substring(writePos + 2, writePos + 4), 16);
				charDelays[index][charWidths[index]] = 66176;
				charWidths[index]++;
				// startSceneB runs only when the segment changes, so repeating the same %s does
				// nothing.
				if (currentSegment != requestedSegment) {
					startSceneB(1);
					currentSegment = requestedSegment;
				}
				writePos += 4;
			} else if (writePos <= sourceString.length() - 5 && ch == '%' && sourceString.charAt(writePos + 1) == 'n') {
				// Speaker name
				speakerIndex = Integer.parseInt(fragmentText[index].substring(writePos + 2, writePos + 4), 16);
				int style = Integer.parseInt(fragmentText[index].substring(writePos + 4, writePos + 5), 16);

				if ((style & 1) != 0) {
					charDelays[index][charWidths[index]] = 66496;
					charWidths[index]++;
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
						boolean isNarrow = Integer.parseInt(savedTokenText.substring(2, 6), 16) < 4096;
						if (speakerIndex == 254) {
							logOutput = logOutput.concat(" $%f01%cffff80\u226a\u226b%v$");
						}
						if (!isNarrow) {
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
				writePos += 5;
			} else if (writePos <= sourceString.length() - 6 && ch == '%' && sourceString.charAt(writePos + 1) == 'k') {
				int waitDelta = Integer.parseInt(fragmentText[index].substring(writePos + 2, writePos + 6), 16);
				// logEnabled may have been cleared above by sysVars[0] bit 0, so that bit is
				// checked again to keep page and choice handling active.
				boolean logMode = (logEnabled == 0 && (settings.sysVars[0] & 1) != 0) || logEnabled != 0;

				// Bit 0 of pendingFlags blocks further %k or %l tokens once a choice has been
				// taken. It is cleared only when slot 0 starts with logging enabled.
				if (index == 0 && logMode && (pendingFlags & 1) == 0) {
					pendingFlags |= 6;
					pageCount = waitDelta + 1;
					if (logEnabled != 0) {
						savedToken = 1;
						savedTokenText = fragmentText[index].substring(writePos, writePos + 6);
						logOutput = logOutput.concat(savedTokenText);
					}
				}
				writePos += 6;
			} else if (writePos <= sourceString.length() - 6 && ch == '%' && sourceString.charAt(writePos + 1) == 'l') {
				int waitDelta = Integer.parseInt(fragmentText[index].substring(writePos + 2, writePos + 6), 16);
				boolean logMode = (logEnabled == 0 && (settings.sysVars[0] & 1) != 0) || logEnabled != 0;

				if (index == 0 && logMode && (pendingFlags & 1) == 0) {
					pendingFlags |= 10;
					pageCount = waitDelta + 1;
					if (logEnabled != 0) {
						savedToken = 1;
						savedTokenText = fragmentText[index].substring(writePos + 2, writePos + 6);
						logOutput = logOutput.concat("%k").concat(savedTokenText);
					}
				}
				writePos += 6;
			} else if (writePos <= sourceString.length() - 8 && ch == '%' && sourceString.charAt(writePos + 1) == 'b') {
				// Background effect
				bgFlags = Integer.parseInt(fragmentText[index].substring(writePos + 2, writePos + 4), 16);
				bgTransition = Integer.parseInt(fragmentText[index].substring(writePos + 4, writePos + 6), 16);
				// The high nibble is the fade type and the low nibble is the effect type. Example:
				// 0x37 gives fade 3 and effect 7.
				int fadeType = bgTransition >> 4;
				bgTransition &= 0xf;

				// Effects 1 and 3 to 7 read the last byte as a transition parameter and set flag
				// bit 2. All others store it as an effect parameter.
				if (bgTransition == 1 || (bgTransition >= 3 && bgTransition <= 7)) {
					bgFlags |= 2;
					nextBg = Integer.parseInt(fragmentText[index].substring(writePos + 6, writePos + 8), 16);
					if (bgTransition == 7) {
						buildFadeBuffer(fadeType);
					}
				} else {
					currentBg = Integer.parseInt(fragmentText[index].substring(writePos + 6, writePos + 8), 16);
				}
				backgroundX = 0;
				backgroundY = 0;
				bgEffectTimer = 0;
				bgEffectStep = 0;
				writePos += 8;
			} else if (writePos <= sourceString.length() - 8 && ch == '%' && sourceString.charAt(writePos + 1) == 'p') {
				// Image composite
				int srcY = 0;
				int srcX;

				// The seventh character picks the source row and column. The sixth digit is ORed
				// into srcX. Example: case 7 with digit 3 gives 256 | 3 = 259.
				switch (Integer.parseInt(fragmentText[index].substring(writePos + 6, writePos + 7), 16)) {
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
				initSlot(Integer.parseInt(fragmentText[index].substring(writePos + 2, writePos + 3), 16),
						Integer.parseInt(fragmentText[index].substring(writePos + 3, writePos + 4), 16),
						Integer.parseInt(fragmentText[index].substring(writePos + 4, writePos + 5), 16),
						srcX | Integer.parseInt(fragmentText[index].substring(writePos + 5, writePos + 6), 16), srcY, 80,
						Integer.parseInt(fragmentText[index].substring(writePos + 7, writePos + 8), 16));
				writePos += 8;
			} else if (writePos <= sourceString.length() - 2 && ch == '%'
					&& (sourceString.charAt(writePos + 1) == 'x' || sourceString.charAt(writePos + 1) == 'v')) {
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(writePos, writePos + 2));
				}
				writePos += 2;
			} else if (writePos <= sourceString.length() - 4 && ch == '%' && sourceString.charAt(writePos + 1) == 'f') {
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(writePos, writePos + 4));
				}
				writePos += 4;
			} else if (writePos <= sourceString.length() - 8 && ch == '%' && sourceString.charAt(writePos + 1) == 'c') {
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(writePos, writePos + 8));
				}
				writePos += 8;
			} else {
				// Regular character
				if (index == 0 && logEnabled != 0) {
					logOutput = logOutput.concat(sourceString.substring(writePos, writePos + 1));
				}
				// An ideographic space keeps delay 0 when sysVars[6] bit 0 is set, because none of
				// the punctuation tests below match it.
				if (sourceString.charAt(writePos) == '\u3000' && (settings.sysVars[6] & 1) != 0) {
					charDelays[index][charWidths[index]] = 0;
				}
				if (sourceString.charAt(writePos) == '\u3002'
						|| sourceString.charAt(writePos) == '\u3001'
						|| sourceString.charAt(writePos) == '\uff01'
						|| sourceString.charAt(writePos) == '\uff1f') {
					charDelays[index][charWidths[index]] = 200;
				} else if (sourceString.charAt(writePos) == '\u30fb') {
					charDelays[index][charWidths[index]] = 250;
				} else if (sourceString.charAt(writePos) == '\u2026') {
					charDelays[index][charWidths[index]] = 300;
				}
				writePos++;
				charWidths[index]++;
				visibleChars = 1;
			}

			// A command too short to fit before the end fails its length guard and is counted as a
			// regular character.
			if (sourceString.length() <= writePos) {
				if (visibleChars == 1 && index == 0 && logEnabled != 0) {
					String trimmed = logOutput.concat("{");
					// The previous slot 34 text is re-parsed into slot 33 before it is replaced.
					if (fragmentText[34] != null && fragmentText[34].length() > 1) {
						parseFragment(33, fragmentText[34]);
					}

					fragmentText[34] = trimmed;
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
					logLines[logCount % logLineCapacity] = logLines[logCount % logLineCapacity].concat(trimmed);
					logCount++;
				}

				logEnabled = savedLogEnabled;

				// Bit 4 is set by %k and %l. When slot 0 produced no characters, it is consumed
				// once to call playVoice(pageCount - 1), and then bit 0 is set.
				if (index == 0 && charWidths[index] == 0 && (pendingFlags & 4) != 0) {
					pendingFlags &= ~4;
					playVoice(pageCount - 1);
					pendingFlags |= 1;
				}

				fragmentPos[index] = writePos;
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
			canvas2 = new GameCanvas(bitmap);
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
}
