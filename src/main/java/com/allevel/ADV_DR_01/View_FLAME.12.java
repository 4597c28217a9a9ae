package com.allevel.ADV_DR_01;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class View_FLAME  extends SurfaceView implements
SurfaceHolder.Callback, Runnable {
    public static int layoutMode;
    public static String resourceName;
    public static ScriptInterpreter settings;
    static int menuFlags;
    static int debugEnabled;
    static int logIndex;
    private static Context appContext;
    static int activeSlot;
    private static int systemMode;
    // ring buffer of the last 32 log messages
    static String[] labels = new String[32];
    private static float drawScale = 1.0f;
    public static int exitRequest = 0;
    public static int pressedFlags = 0;
    public static int displayFlag = 0;
    private static Bitmap[] bitmapCache = new Bitmap[144];
    private static int[] bitmapWidths = new int[144];
    private static int[] bitmapHeights = new int[144];
    private static int[] bankParams;
    private static int[] bgmFlags;
    // resource files already scanned, and the entry names found in them
    private static String loadedFiles;
    private static String zipEntryList;
    static int[] pendingEvents;
    static String[] logBuffer;
    private int currentSprite;
    public int counter;
    private int[][] frameTable;
    private int[] frameIndexes;
    private short[] frameIds;
    private byte[] frameFlags;
    private int[] frameXs;
    private int[] frameYs;
    private int[] frameDelays;
    private int[][] drawParams;
    private float cornerRadius;
    public SurfaceHolder holder;
    
    /**
     * Draws every listed object of layers 0 to 9 onto gameCanvas; nothing is drawn while currentSprite
     * is -1. frameYs holds an object's x, frameDelays its y and frameFlags its draw type.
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
                    int blendBits = (this.frameIds[obj] >>> 5 & 0x3);
                    // bits 3-4 of the object flags select a blend mode
                    if ((this.frameIds[obj] >>> 3 & 0x3) != 0x0) {
                        // This blend stays in force for the plain draw paths below and is only
                        // cleared after the switch, so objects with a nonzero mode are never drawn
                        // unblended.
                        gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                    }
                    switch (this.frameFlags[obj]) {
                        case 11: {
                            // The plain path is used unless mode is 3, or mode is 1 with
                            // drawParams[4] + drawParams[5] above 255 and a colour of exactly
                            // black or white. Those cases draw black or white with an explicit
                            // blend instead.
                            if ((this.frameIds[obj] >>> 3 & 0x3) != 0x3 && ((this.frameIds[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                // Rectangles are centred on (x, y) with the half size rounded up:
                                // x 100 and width 5 give left 97.
                                gameCanvas.fillRectAlpha(this.frameYs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.frameDelays[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1]);
                                break;
                            }
                            if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1) {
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
                            gameCanvas.fillRectAlpha(this.frameYs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.frameDelays[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1]);
                            // Clear the blend at once so the next object starts from the unblended
                            // state.
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 0: {
                            float drawScale = View_FLAME.drawScale;
                            // Parsed as (layoutMode != 2 and bank bit 0x10000) or object bit
                            // 0x100. Either one draws the image unscaled.
                            if (layoutMode != 2 && (View_FLAME.bankParams[this.frameXs[obj]] & 0x10000) != 0x0 || (this.frameIds[obj] & 0x100) != 0x0) {
                                drawScale = 1.0f;
                            }
                            final int x = this.frameYs[obj] + offset;
                            final int y = this.frameDelays[obj] + offset;
                            // Without bit 0x4 the whole bitmap is drawn. With it, drawParams[0..3]
                            // give the source x, y, width and height.
                            if ((this.frameIds[obj] & 0x4) == 0x0) {
                                // The scaled size is truncated before halving: width 41 at scale
                                // 1.5 gives 61, so left is x - 31.
                                final int left = x - ((int)(View_FLAME.bitmapWidths[this.frameXs[obj]] * drawScale) + 1 >> 1);
                                final int top = y - ((int)(View_FLAME.bitmapHeights[this.frameXs[obj]] * drawScale) + 1 >> 1);
                                final Bitmap bitmap = View_FLAME.bitmapCache[this.frameXs[obj]];
                                gameCanvas.drawImage(bitmap, left, top, 1, drawScale);
                                break;
                            }
                            final int left = x - ((int)(this.drawParams[obj][2] * drawScale) + 1 >> 1);
                            final int top = y - ((int)(this.drawParams[obj][3] * drawScale) + 1 >> 1);
                            gameCanvas.drawRegion(View_FLAME.bitmapCache[this.frameXs[obj]], this.drawParams[obj][0], this.drawParams[obj][1], this.drawParams[obj][2], this.drawParams[obj][3], 0, left, top, 1, drawScale);
                            break;
                        }
                        case 1: {
                            if ((this.frameIds[obj] >>> 3 & 0x3) != 0x3 && ((this.frameIds[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                // The corner radius is truncated to whole pixels for both axes.
                                gameCanvas.fillRoundRect(this.frameYs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.frameDelays[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1], (int)this.cornerRadius, (int)this.cornerRadius);
                                break;
                            }
                            if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.fillRoundRect(this.frameYs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.frameDelays[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1], (int)this.cornerRadius, (int)this.cornerRadius);
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 2: {
                            // Unlike the image cases, this size always follows the global
                            // drawScale and is never forced back to 1.
                            float drawScale = View_FLAME.drawScale;
                            if ((this.frameIds[obj] >>> 3 & 0x3) != 0x3 && ((this.frameIds[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.fillRectAlpha(this.frameYs[obj] + offset - ((int)(this.drawParams[obj][0] * drawScale) + 1 >> 1), this.frameDelays[obj] + offset - ((int)(this.drawParams[obj][1] * drawScale) + 1 >> 1), (int)(this.drawParams[obj][0] * drawScale), (int)(drawScale * this.drawParams[obj][1]));
                                break;
                            }
                            if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.fillRectAlpha(this.frameYs[obj] + offset - ((int)(this.drawParams[obj][0] * drawScale) + 1 >> 1), this.frameDelays[obj] + offset - ((int)(this.drawParams[obj][1] * drawScale) + 1 >> 1), (int)(this.drawParams[obj][0] * drawScale), (int)(drawScale * this.drawParams[obj][1]));
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 12: {
                            if ((this.frameIds[obj] >>> 3 & 0x3) != 0x3 && ((this.frameIds[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.drawLine(this.frameYs[obj] + offset, this.frameDelays[obj] + offset, this.drawParams[obj][0] + offset, this.drawParams[obj][1] + offset);
                                break;
                            }
                            if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.drawLine(this.frameYs[obj] + offset, this.frameDelays[obj] + offset, this.drawParams[obj][0] + offset, this.drawParams[obj][1] + offset);
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 4: {
                            if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1) {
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
                                    final int textX = this.frameYs[obj] + offset - (gameCanvas.stringWidth(text) >> 1);
                                    // The baseline is lifted by a sixteenth of the text size: size
                                    // 32 lifts it 2 pixels.
                                    final int textY = this.frameDelays[obj] + offset - (gameCanvas.textSize >> 4);
                                    gameCanvas.drawAlignedText(text, textX, textY, 0);
                                    break;
                                }
                                case 1: {
                                    // text with a slightly darker shadow one pixel to the right
                                    final int textX = this.frameYs[obj] + offset - (gameCanvas.stringWidth(text) >> 1);
                                    final int textY = this.frameDelays[obj] + offset - (gameCanvas.textSize >> 4);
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
                            if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1) {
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
                            float drawScale2 = View_FLAME.drawScale;
                            if (layoutMode != 2 && (View_FLAME.bankParams[this.frameXs[obj]] & 0x10000) != 0x0 || (this.frameIds[obj] & 0x100) != 0x0) {
                                drawScale2 = 1.0f;
                            }
                            final int x = this.frameYs[obj] + offset;
                            final int y = this.frameDelays[obj] + offset;
                            // The pixel copy works between readBitmapToBuffer and
                            // writeBufferToBitmap, so these two calls must bracket it.
                            this.readBitmapToBuffer();
                            if ((this.frameIds[obj] & 0x4) == 0x0) {
                                final int left = x - ((int)(View_FLAME.bitmapWidths[this.frameXs[obj]] * drawScale2) + 1 >> 1);
                                final int top = y - ((int)(drawScale2 * View_FLAME.bitmapHeights[this.frameXs[obj]]) + 1 >> 1);
                                // With alphaMode 0 the copy is fully opaque, and drawParams[4] is
                                // ignored.
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                // The whole-image copy receives doubled coordinates (left 40
                                // becomes 80), while the region copy below gets them as they are.
                                this.copyBitmapPixels(View_FLAME.bitmapCache[this.frameXs[obj]], left * 2, top * 2, alpha);
                            }
                            else {
                                final int left = x - ((int)(this.drawParams[obj][2] * drawScale2) + 1 >> 1);
                                final int top = y - ((int)(this.drawParams[obj][3] * drawScale2) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.copyRegionPixels(View_FLAME.bitmapCache[this.frameXs[obj]], this.drawParams[obj][0], this.drawParams[obj][1], left, top, (int)(this.drawParams[obj][2] * drawScale2), (int)(drawScale2 * this.drawParams[obj][3]), alpha);
                            }
                            this.writeBufferToBitmap();
                            break;
                        }
                        case 6: {
                            if ((this.frameIds[obj] >>> 3 & 0x3) != 0x3 && ((this.frameIds[obj] >>> 3 & 0x3) != 0x1 || this.drawParams[obj][4] + this.drawParams[obj][5] <= 255 || this.drawParams[obj][2] != 0 && this.drawParams[obj][2] != 16777215)) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.drawRoundRect(this.frameYs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.frameDelays[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1], (int)this.cornerRadius, (int)this.cornerRadius);
                                break;
                            }
                            if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1 && this.drawParams[obj][2] == 16777215) {
                                gameCanvas.setDrawColor(this.drawParams[obj][2]);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else if ((this.frameIds[obj] >>> 3 & 0x3) == 0x1) {
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, this.drawParams[obj][4], this.drawParams[obj][5]);
                            }
                            else {
                                final int level = this.drawParams[obj][2] & 0xFF;
                                gameCanvas.setDrawColor(0);
                                gameCanvas.setBlend(1, level * this.drawParams[obj][4] / 255, this.drawParams[obj][5]);
                            }
                            gameCanvas.drawRoundRect(this.frameYs[obj] + offset - (this.drawParams[obj][0] + 1 >> 1), this.frameDelays[obj] + offset - (this.drawParams[obj][1] + 1 >> 1), this.drawParams[obj][0], this.drawParams[obj][1], (int)this.cornerRadius, (int)this.cornerRadius);
                            gameCanvas.setBlend(0, 0, 0);
                            break;
                        }
                        case 7: {
                            float drawScale3 = View_FLAME.drawScale;
                            if (layoutMode != 2 && (View_FLAME.bankParams[this.frameXs[obj]] & 0x10000) != 0x0 || (this.frameIds[obj] & 0x100) != 0x0) {
                                drawScale3 = 1.0f;
                            }
                            final int x = this.frameYs[obj] + offset;
                            final int y = this.frameDelays[obj] + offset;
                            this.readBitmapToBuffer();
                            if ((this.frameIds[obj] & 0x4) == 0x0) {
                                final int left = x - ((int)(View_FLAME.bitmapWidths[this.frameXs[obj]] * drawScale3) + 1 >> 1);
                                final int top = y - ((int)(drawScale3 * View_FLAME.bitmapHeights[this.frameXs[obj]]) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.blitBitmap(View_FLAME.bitmapCache[this.frameXs[obj]], left, top, alpha);
                            }
                            else {
                                final int left = x - ((int)(this.drawParams[obj][2] * drawScale3) + 1 >> 1);
                                final int top = y - ((int)(this.drawParams[obj][3] * drawScale3) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.blitBitmapRegion(View_FLAME.bitmapCache[this.frameXs[obj]], this.drawParams[obj][0], this.drawParams[obj][1], left, top, (int)(this.drawParams[obj][2] * drawScale3), (int)(drawScale3 * this.drawParams[obj][3]), alpha);
                            }
                            this.writeBufferToBitmap();
                            break;
                        }
                        case 8: {
                            float drawScale4 = View_FLAME.drawScale;
                            if (layoutMode != 2 && (View_FLAME.bankParams[this.frameXs[obj]] & 0x10000) != 0x0 || (this.frameIds[obj] & 0x100) != 0x0) {
                                drawScale4 = 1.0f;
                            }
                            final int x = this.frameYs[obj] + offset;
                            final int y = this.frameDelays[obj] + offset;
                            this.readBitmapToBuffer();
                            if ((this.frameIds[obj] & 0x4) == 0x0) {
                                final int left = x - ((int)(View_FLAME.bitmapWidths[this.frameXs[obj]] * drawScale4) + 1 >> 1);
                                final int top = y - ((int)(drawScale4 * View_FLAME.bitmapHeights[this.frameXs[obj]]) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.copyBitmapMasked(View_FLAME.bitmapCache[this.frameXs[obj]], left * 2, top * 2, alpha);
                            }
                            else {
                                final int left = x - ((int)(this.drawParams[obj][2] * drawScale4) + 1 >> 1);
                                final int top = y - ((int)(this.drawParams[obj][3] * drawScale4) + 1 >> 1);
                                final int alpha = (gameCanvas.alphaMode == 0) ? 255 : this.drawParams[obj][4];
                                this.copyBitmapRegion(View_FLAME.bitmapCache[this.frameXs[obj]], this.drawParams[obj][0], this.drawParams[obj][1], left, top, (int)(this.drawParams[obj][2] * drawScale4), (int)(drawScale4 * this.drawParams[obj][3]), alpha);
                            }
                            this.writeBufferToBitmap();
                            break;
                        }
                        default:
                            break;
                    }
                    // Closes the blend opened before the switch for every object with a nonzero
                    // mode.
                    if ((this.frameIds[obj] >>> 3 & 0x3) != 0x0) {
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
            final String s = Environment.getExternalStorageDirectory().getPath() + File.separator + "TR_Engine_TEMP";
            final File file = new File(s);
            if (!file.exists()) {
                file.mkdirs();
            }
            final String concat = s.concat(File.separator + "bug.txt");
            final File file2 = new File(concat);
            try {
                // FileOutputStream without append truncates, so bug.txt only ever holds the latest
                // report.
                final PrintWriter printWriter = new PrintWriter(new FileOutputStream(file2));
                printWriter.println("SYS_mode:" + View_FLAME.systemMode + "e:" + ex + "\n");
                final StringBuilder sb = new StringBuilder();
                // Only the innermost stack frame is recorded, as class#method:line.
                final StackTraceElement stackTraceElement = stackTrace[0];
                sb.setLength(0);
                sb.append(stackTraceElement.getClassName()).append("#");
                sb.append(stackTraceElement.getMethodName()).append(":");
                sb.append(stackTraceElement.getLineNumber());
                printWriter.println(sb.toString());
                printWriter.println("\nアプリ側データ\n");
                // activeSlot is the next slot to be overwritten, which is the oldest entry, so the
                // 32 labels print oldest first. Empty slots are skipped.
                for (int i = 0; i < 32; ++i) {
                    if (View_FLAME.labels[View_FLAME.activeSlot + i & 0x1F] != null) {
                        printWriter.println(View_FLAME.labels[View_FLAME.activeSlot + i & 0x1F]);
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
        labels[activeSlot++] = s;
        // The index wraps after the write: a message stored at slot 31 leaves activeSlot at 0.
        activeSlot &= 0x1F;
    }
    
    // Records the entry names of a zipped raw resource; always returns false.
    private static boolean loadZipResource(final String s, final int mode) {
        logMessage("RES_file:" + s);
        final Resources resources = View_FLAME.appContext.getResources();
        ZipInputStream zipInputStream = null;
        try {
            final InputStream rawStream = resources.openRawResource(RawResourceLookup.resourceIdFor(s));
            zipInputStream = new ZipInputStream(rawStream);
        }
        catch (Exception ex) {
            logMessage("解凍エラー");
        }
        if (zipInputStream != null) {
            loadedFiles = loadedFiles.concat(" :[File]: " + s);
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
        // The file is marked as scanned even when opening it failed, so a later hasZipEntry call
        // will not try to open it again.
        loadedFiles = loadedFiles.concat(" :[File]: " + s);
        logMessage("ZIP_LIST: " + View_FLAME.zipEntryList);
        return false;
    }
    
    /**
     * Reports whether any scanned resource lists an entry name containing s2. loadedFiles and
     * zipEntryList must be non-null before the first call.
     */
    private static boolean hasArchiveEntry(final String s, final String s2, final int mode) {
        boolean found = false;
        // This test matches substrings: "bg" counts as loaded once "bg1" has been scanned, and
        // then it is not opened.
        if (View_FLAME.loadedFiles.indexOf(s) == -1) {
            loadZipResource(s, mode);
        }
        // This is also a substring match, so "a.png" is found when "data.png" is listed, and the
        // entry may come from any scanned file.
        if (View_FLAME.zipEntryList.indexOf(s2) != -1) {
            logMessage("ZIP file found at LIST:" + s2);
            found = true;
        }
        return found;
    }
}
