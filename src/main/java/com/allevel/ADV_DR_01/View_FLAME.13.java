package com.allevel.ADV_DR_01;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A SurfaceView that builds a per-frame sprite list of up to 320 entries spread over layers. It
 * also holds the image, audio and text state as statics shared by all instances.
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
    public static int layoutMode;
    public static ScriptInterpreter settings;
    static int initialVar9;
    static int[] frameBuffer;
    static int[] bitmapPixels;
    private static Context appContext;
    static int sharedFlag;
    private static int bgmMode;
    private static int loadStep;
    private static int listScroll;
    private static int listBase;
    public static int stateFlag;
    public static Thread mainThread;
    static String[] labels = new String[32];
    public static String message = "";
    private static int bgmVolumeScale = 84;
    private static int seVolumeScale = 90;
    private static float scale = 1.0F;
    private static Bitmap[] bitmapCache = new Bitmap[144];
    private static long[] imageTimes = new long[144];
    static MediaPlayer[] mediaPlayers = new MediaPlayer[4];
    private static String[] imageNames;
    private static int[] bankParams;
    private static int[] bgmLoops;
    private static String[] bgmNames;
    private static int[] bgmStates;
    static byte[] readBuffer;
    static int[] softKeys;
    private static int bgmVolume;
    private static int seVolume;
    private static int voiceVolume;
    private static int itemCount;
    private static int[] choiceOffsets;
    private static String savedLabelA;
    private static String savedLabelB;
    private static int[] bankVolumes;
    private static String[] fragmentText;
    private static int[] fragmentActive;
    private static int[] fragmentCounter;
    private int currentSprite;
    private int scaleMode;
    private int touchedChoice;
    public int viewState;
    public int viewSubState;
    public Thread drawThread = null;
    private int drawStatus;
    public int renderFlag;
    private int[][] frameTable;
    private int[] frameIndexes;
    private short[] frameIds;
    private byte[] frameFlags;
    private int[] frameXs;
    private int[] frameYs;
    private int[] frameDelays;
    private int[][] drawParams;
    private Bitmap lastBitmap;
    private int[] spriteIds;
    private int scrollBarX;
    public Bitmap backBuffer;
    public SurfaceHolder holder;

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

    private int drawLayer(int type, int kind, int image, int x, int y, int layer) {
        long currentTimeMillis = System.currentTimeMillis();
        int result;
        // The sprite table holds indices 0 to 319. When it is full, no sprite is added and -1 is
        // returned.
        if (this.currentSprite < 319) {
            this.currentSprite++;
            frameIds[this.currentSprite] = (short) (type | 1);
            frameFlags[this.currentSprite] = (byte) kind;
            frameXs[this.currentSprite] = image;
            // Only the screen position is scaled, and the result is truncated to int.
            if (scaleMode == 1) {
                frameYs[this.currentSprite] = (int) (x * scale);
                frameDelays[this.currentSprite] = (int) (y * scale);
            } else {
                frameYs[this.currentSprite] = x;
                frameDelays[this.currentSprite] = y;
            }
            frameTable[layer][frameIndexes[layer]++] = this.currentSprite;
            // Only kinds 0, 5, 7 and 8 use a loaded image. A missing one is loaded on demand.
            if (frameFlags[this.currentSprite] == 0 || frameFlags[this.currentSprite] == 5
                    || frameFlags[this.currentSprite] == 7 || frameFlags[this.currentSprite] == 8) {
                if (bitmapCache[frameXs[this.currentSprite]] == null && imageNames[frameXs[this.currentSprite]] != null) {
                    loadImage(frameXs[this.currentSprite], imageNames[frameXs[this.currentSprite]]);
                    prepareImage(bitmapCache[frameXs[this.currentSprite]], bankParams[frameXs[this.currentSprite]],
                            frameXs[this.currentSprite]);
                } else if (imageTimes[frameXs[this.currentSprite]] != 0L) {
                    imageTimes[frameXs[this.currentSprite]] = currentTimeMillis;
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
            int size = this.scrollBarX;
            if ((mode & 0xff) == 2) {
                size = this.scrollBarX - 1;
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
                    }
                } else {
                    if (fragmentCounter[textId] <= pos) {
                        int halfWidth = 1;
                        char charAt = fragmentText[textId].charAt(pos);
                        // Space, printable ASCII and half-width katakana take one column and count
                        // as half width. Every other character takes two.
                        if (charAt != ' ' && (charAt < '!' || charAt > '~') && (charAt < '\uff61' || charAt > '\uff9f')) {
                            halfWidth = 0;
                        }
                        // 行末の句読点はぶら下げる
                        if (column % lineCols >= lineCols - 2) {
                            if (column % lineCols == lineCols - 2 && (charAt == '\u3001' || charAt == '\u3002' || charAt == '\uff01'
                                    || charAt == '\uff1f' || charAt == '\u300f')) {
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

    private int drawShape(int type, int kind, int image, int x, int y, int layer, int srcX, int srcY,
                                 int width, int height) {
        long currentTimeMillis = System.currentTimeMillis();
        int result;
        if (this.currentSprite < 319) {
            this.currentSprite++;
            // Same as addSprite, but with a different type bit and a source rectangle. srcX, srcY,
            // width and height are stored unscaled in params 0 to 3.
            frameIds[this.currentSprite] = (short) (type | 5);
            frameFlags[this.currentSprite] = (byte) kind;
            frameXs[this.currentSprite] = image;
            if (scaleMode == 1) {
                frameYs[this.currentSprite] = (int) (x * scale);
                frameDelays[this.currentSprite] = (int) (y * scale);
            } else {
                frameYs[this.currentSprite] = x;
                frameDelays[this.currentSprite] = y;
            }
            drawParams[this.currentSprite][0] = srcX;
            drawParams[this.currentSprite][1] = srcY;
            drawParams[this.currentSprite][2] = width;
            drawParams[this.currentSprite][3] = height;
            frameTable[layer][frameIndexes[layer]++] = this.currentSprite;
            if (frameFlags[this.currentSprite] == 0 || frameFlags[this.currentSprite] == 5
                    || frameFlags[this.currentSprite] == 7 || frameFlags[this.currentSprite] == 8) {
                if (bitmapCache[frameXs[this.currentSprite]] == null && imageNames[frameXs[this.currentSprite]] != null) {
                    loadImage(frameXs[this.currentSprite], imageNames[frameXs[this.currentSprite]]);
                    prepareImage(bitmapCache[frameXs[this.currentSprite]], bankParams[frameXs[this.currentSprite]],
                            frameXs[this.currentSprite]);
                } else if (imageTimes[frameXs[this.currentSprite]] != 0L) {
                    imageTimes[frameXs[this.currentSprite]] = currentTimeMillis;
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
                        settings.vars[listBase + choiceOffsets[item]], scale);
            }
        } else if (itemCount == 2) {
            drawChoiceItem(0, x + offsetX, y + (int) (-38.0F * scale), settings.vars[listBase + choiceOffsets[0]], scale);
            drawChoiceItem(1, x + offsetX, y + (int) (44.0F * scale), settings.vars[listBase + choiceOffsets[1]], scale);
        } else if (itemCount == 1) {
            drawChoiceItem(0, x + offsetX, y + (int) (3.0F * scale), settings.vars[listBase + choiceOffsets[0]], scale);
        } else {
            // With more than three items the list scrolls at a 46-pixel pitch. Only items whose
            // offset lies strictly between -46 and 184 are drawn. A count of 0 draws no items.
            for (int item = 0; item < itemCount; item++) {
                if (item * 46 - listScroll > -46 && item * 46 - listScroll < 184) {
                    drawChoiceItem(item, x + offsetX, y + (int) ((item * 46 - 66 - listScroll) * scale),
                            settings.vars[listBase + choiceOffsets[item]], scale);
                }
            }
        }
        if (touchedChoice != -1) {
            logMessage("SL_W_touch:" + touchedChoice);
        }
    }

    private void applyImageFilter(int flags, int unused, int softLevel, int level) {
        System.currentTimeMillis();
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
        char charAt = s.charAt(0);
        // The lead-in is half the size before a full-width first character and a quarter before a
        // half-width one.
        int offset = charAt != ' ' && (charAt < '!' || charAt > '~') && (charAt < '\uff61' || charAt > '\uff9f')
                ? 0 + (size >> 1) : 0 + (size >> 2);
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
        // source, so repeated copies of one bitmap skip the pixel transfer.
        if (source != this.lastBitmap) {
            IntBuffer buffer = IntBuffer.wrap(bitmapPixels);
            ((Buffer) buffer).position(0);
            source.copyPixelsToBuffer(buffer);
        }
        SubTRNCopy(bitmapPixels, frameBuffer, x, y, source.getWidth(), source.getHeight(), mode, backBuffer.getWidth(), backBuffer.getHeight());
        this.lastBitmap = source;
    }

    private void blitBitmapRegion(Bitmap source, int srcX, int srcY, int dstX, int dstY, int width, int height, int mode) {
        if (source != this.lastBitmap) {
            Bitmap bitmap = Bitmap.createBitmap(source, srcX, srcY, width, height).copy(Bitmap.Config.ARGB_8888, true);
            IntBuffer buffer = IntBuffer.wrap(bitmapPixels);
            ((Buffer) buffer).position(0);
            bitmap.copyPixelsToBuffer(buffer);
            if (source != bitmap) {
                // Frees the temporary cropped copy right away instead of leaving it to the
                // collector.
                bitmap.recycle();
            }
        }
        SubTRNCopy(bitmapPixels, frameBuffer, dstX, dstY, width, height, mode, backBuffer.getWidth(), backBuffer.getHeight());
        this.lastBitmap = source;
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
    private static boolean fitsInBox(int textId, int cols, int line) {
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
                        }
                    } else {
                        char charAt = fragmentText[textId].charAt(pos);
                        if (column % lineCols >= lineCols - 2) {
                            if (column % lineCols == lineCols - 2 && (charAt == '\u3001' || charAt == '\u3002' || charAt == '\uff01'
                                    || charAt == '\uff1f' || charAt == '\u300f')) {
                                // Hanging punctuation takes two columns here whatever its own
                                // width, which pushes the column to the line end.
                                column += 2;
                            } else {
                                column = (column / lineCols + 1) * lineCols;
                                // The wrapped character is not consumed, so it is counted again as
                                // the first character of the next line.
                                pos--;
                            }
                        } else if (charAt != ' ' && (charAt < '!' || charAt > '~')
                                && (charAt < '\uff61' || charAt > '\uff9f')) {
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
        byte[] data = new byte[1];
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

    private static void switchTrack(int slot, int image) {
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
}
