package com.allevel.ADV_DR_01;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.nio.IntBuffer;

/**
 * Renders text, sprites and bitmaps into frameBuffer. Buffers and caches are static and shared by
 * all instances, and static code reaches the view through instance.
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable{

    public static int				layoutMode;
    static SurfaceView				instance;
    static int[]					frameBuffer;
    static int[]					bitmapPixels;
    private static Context			appContext;
    static int						sharedState;
    private static int				pageCount;
    private static int				pendingFlags;
    private static int				altSprite;
    static String[]					labels				= new String[32];
    private static int				fontStyle			= 1;
    private static float			drawScale			= 1.0F;
    /**
     * Indexed by the drawCount passed to prepareBitmap, so only 144 slots exist.
     */
    static private Bitmap[]			bitmapCache			= new Bitmap[144];
    static private int[]			bitmapWidths		= new int[144];
    static private int[]			bitmapHeights		= new int[144];
    static private String[]			fragmentText;
    static private int[]			fragmentActive;
    static private int[]			colorTable;
    static private int[]			defaultColors;
    static private int[]			fragmentCounter;
    static private int[][]			arraysFM;
    static private int[][]			lineFlags;
    static private int[][]			lineTags;

    int								frameCounter;
    private int						drawCount;
    private int						activeSlot2;
    private int						generation;
    public int						exitFlag;
    // sprite systems
    private int[]					cellFlags;
    private int[]					cellX;
    private int[]					cellY;
    private int[]					cellWidth;
    private int[]					cellHeight;
    private String[]				itemTexts;
    private int[]					drawOrder;
    private short[]					cellIds;
    private short[][]				cellLayers;
    private int[]					cellXs;
    private int[]					cellYs;
    private int[]					actorX;
    private int[]					actorY;
    private short[]					cellFlags2;
    private short[]					cellTypes;
    private int[]					age;
    private short[]					cellOrders;
    private int[][]					actorData;
    private Bitmap					lastBitmap;
    private int						scrollBarX;
    private int						scrollBarY;
    private int						baseSize;
    private int						baseX;
    private int						baseY;
    public Bitmap					backBuffer;
    public GameCanvas				renderer;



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
        int posX = 0;
        int hangCount = 0;
        int fontSize = 14;
        int baseWidth = scrollBarX;
        int baseHeight = scrollBarY;
        // Mode 2 is a 12-pixel font on a grid 1 narrower and 3 shorter than the cursor cell.
        if ((mode & 0xff) == 2) {
            fontSize = 12;
            baseWidth = scrollBarX - 1;
            baseHeight = scrollBarY - 3;
        }
        int fontSize2 = (int) (fontSize * scaleMul);
        // In mode 2 the one-pixel narrowing is dropped when scaled. With scrollBarX 8 and scaleMul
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
            playVoice( pageCount - 1 );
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
            if (fragmentText[slot].charAt(posX) == '$') {
                if ((fragmentCounter[slot] <= posX) &&
                        (position != (position / rowCells) * rowCells)) {
                    position = (position / rowCells + 1) * rowCells;
                }
                posX++;
            } else if (fragmentText[slot].charAt(posX) == '{') {
                keyFlag = 0;
                posX++;
            } else if (fragmentText[slot].charAt(posX) == '}') {
                posX++;
            } else if (fragmentText[slot].charAt(posX) == '@') {
                // '@' takes four characters. If its last hex digit is odd, it counts as one
                // character toward charLimit.
                if ((Integer.parseInt(fragmentText[slot].substring(posX + 3, posX + 4), 16) & 1) != 0) {
                    charCount++;
                }

                posX += 4;
            } else if (fragmentText[slot].charAt(posX) == '%') {
                // Each '%' escape is checked against the remaining length before its argument is
                // parsed. The lengths include the '%' and the letter.
                if ((posX <= (fragmentText[slot].length() - 2)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'd')) {
                    posX += 2;
                } else if ((posX <= (fragmentText[slot].length() - 8)) &&
                        ((fragmentText[slot].charAt(posX + 1) == 'p') ||
                                (fragmentText[slot].charAt(posX + 1) == 'b'))) {
                    posX += 8;
                } else if ((posX <= (fragmentText[slot].length() - 6)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'k')) {
                    // Keyed rows are recorded only for boxes of ten or more lines. keyFlag stays
                    // on until the next '{'.
                    if (lineCount >= 10) {
                        keyFlag = 1;
                        keyTag = Integer.parseInt(fragmentText[slot].substring(posX + 2, posX + 6), 16);
                    }
                    posX += 6;
                } else if ((posX <= (fragmentText[slot].length() - 4)) &&
                        (fragmentText[slot].charAt(posX + 1) == 's')) {
                    charCount++;
                    posX += 4;
                } else if ((posX <= (fragmentText[slot].length() - 5)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'n')) {
                    if ((Integer.parseInt(fragmentText[slot].substring(posX + 4, posX + 5), 16) & 1) != 0) {
                        charCount++;
                    }
                    posX += 5;
                } else if ((posX <= (fragmentText[slot].length() - 4)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'f')) {
                    int sysColor = Integer.parseInt(fragmentText[slot].substring(posX + 2, posX + 4), 16);
                    // Every code except 4 first saves the current colour in arraysFM[slot][0], so
                    // %v can restore it. Code 4 switches to white without saving. Codes outside
                    // 0-6 save but keep the colour.
                    if (sysColor != 4) {
                        arraysFM[slot][0] = colorTable[slot];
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

                    posX += 4;
                } else if ((posX <= (fragmentText[slot].length() - 4)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'w')) {
                    charCount++;
                    posX += 4;
                } else if ((posX <= (fragmentText[slot].length() - 2)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'x')) {
                    arraysFM[slot][0] = colorTable[slot];
                    posX += 2;
                } else if ((posX <= (fragmentText[slot].length() - 2)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'v')) {
                    colorTable[slot] = arraysFM[slot][0];
                    posX += 2;
                } else if ((posX <= (fragmentText[slot].length() - 8)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'c')) {
                    // Six hex digits form 0xRRGGBB; "%c10FF20" gives 0x10FF20.
                    colorTable[slot] = (Integer.parseInt(fragmentText[slot].substring(posX + 2, posX + 4), 16) << 16) +
                            (Integer.parseInt(fragmentText[slot].substring(posX + 4, posX + 6), 16) << 8) +
                            Integer.parseInt(fragmentText[slot].substring(posX + 6, posX + 8), 16);
                    posX += 8;
                } else if ((posX <= (fragmentText[slot].length() - 6)) &&
                        (fragmentText[slot].charAt(posX + 1) == 'l')) {
                    // This fires at most once: bit 8 is cleared, bit 1 is set, and the check needs
                    // bit 1 clear. It applies only to slot 0, and only once the reveal has reached
                    // this mark.
                    if ((charCount < (charLimit + 1)) &&
                            ((pendingFlags & 8) != 0) &&
                            (pageCount != 0) &&
                            (slot == 0) &&
                            ((pendingFlags & 1) == 0)) {
                        pendingFlags &= ~8;
                        playVoice( pageCount - 1 );
                        pendingFlags |= 1;
                    }
                    posX += 6;
                }
            } else {
                // Characters before fragmentCounter[slot] are skipped: they take no cells and do
                // not count toward charLimit.
                if (fragmentCounter[slot] <= posX) {
                    char ch = fragmentText[slot].charAt(posX);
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
                                        (lineTags[slot][position / rowCells] == altSprite - 1)) {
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
                                            fontSize2 * 9 / 10,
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
                                            fontSize2 * 9 / 10,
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
                                            fontSize2,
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
                                            fontSize2,
                                            tempColor,
                                            1 );
                                    drawSpriteGroup( 0,
                                            4,
                                            -1,
                                            gridWidth * 2 / 3 + (dx + drawX - 1),
                                            (dy + drawY),
                                            8,
                                            0x30FB,
                                            fontSize2,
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
                                            fontSize2,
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
                posX++;
            }
        } while (fragmentText[slot].length() > posX);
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
     * Resets a sprite slot. cellXs and cellYs take the current activeSlot2 and generation, and
     * only the first 8 actorData entries are cleared.
     */
    private void setCommandSlot(int slot, short cellType, short cellValue) {
        cellIds [slot] = cellType;
        cellLayers [slot][0] = cellValue;
        cellXs [slot] = activeSlot2;
        cellYs [slot] = generation;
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
     * Scales and filters a bitmap into bitmapCache[drawCount]. The parameter drawCount shadows the
     * field and must be below 144. When scaling, the passed bitmap is recycled and must not be
     * used again.
     */
    private static void prepareImage(Bitmap bitmap, int textType, int drawCount) {
        if (bitmap == null) {
            return;
        }

        // size for the current device
        if (((textType & (0x00010000)) != 0) &&
                (layoutMode != 2)) {
            Matrix matrix = new Matrix();
            matrix.postScale( drawScale, drawScale );
            bitmapCache[( (int) drawCount )] = Bitmap.createBitmap( bitmap,
                    0,
                    0,
                    bitmap.getWidth(),
                    bitmap.getHeight(),
                    matrix,
                    true );
            // copy yields a mutable ARGB_8888 bitmap. The filters need that, since they read one
            // int per pixel and write the pixels back.
            bitmapCache[( (int) drawCount )] = bitmapCache[( (int) drawCount )].copy(
                    Bitmap.Config.ARGB_8888, true );
            bitmapWidths [( (int) drawCount )] = (int) bitmapCache [( (int) drawCount )].getWidth();
            bitmapHeights [( (int) drawCount )] =
                    (int) bitmapCache [( (int) drawCount )].getHeight();
            if ((bitmap != bitmapCache [( (int) drawCount )]) && (bitmap != null)) {
                bitmap.recycle();
            }
            bitmap = bitmapCache [( (int) drawCount )];
        }

        // filter for bitmap
        if (((textType & 0x1) != 0)) {
            switch (textType >> 1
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
     * Pixels are reloaded only when source differs from the last bitmap copied, so redrawing the
     * same object reuses bitmapPixels. backBuffer's size bounds the copy into frameBuffer.
     */
    private void copyBitmapPixels(Bitmap source, int xSrc, int ySrc, int rgbMask) {
        if (source != lastBitmap) {
            IntBuffer intBuffer = IntBuffer.wrap( bitmapPixels );
            intBuffer.position( 0 );
            source.copyPixelsToBuffer( intBuffer );
        }
        AddTRNCopy( bitmapPixels,
                frameBuffer,
                xSrc,
                ySrc,
                (int) source.getWidth(),
                (int) source.getHeight(),
                rgbMask,
                backBuffer.getWidth(),
                backBuffer.getHeight() );
        lastBitmap = source;
    }

    /**
     * Pixels pass through frameBuffer, which must hold width*height ints. indexBlur is a bit set:
     * 2 soft, then 1 sepia, then either 4 saturation or 8 monotone, never both. Monotone treats
     * the buffer as one row of frameBuffer.length pixels. The filters run through the static
     * instance, which must be a View_FLAME.
     */
    private static void applyFilters(Bitmap source, int indexBlur, int textColor, int indexColor, int value ) {
        long ruct = System.currentTimeMillis();

        IntBuffer intBuffer = IntBuffer.wrap( frameBuffer );
        intBuffer.position( 0 );
        source.copyPixelsToBuffer( intBuffer );

        if ((indexBlur & 2) != 0) {
            ((View_FLAME) instance).SoftFilter(bitmapPixels,
                    frameBuffer,
                    0,
                    0,
                    (int) source.getWidth(),
                    (int) source.getHeight(),
                    indexColor);
        }
        if ((indexBlur & 1) != 0) {
            ((View_FLAME) instance).SepiaFilter(bitmapPixels,
                    frameBuffer,
                    0,
                    0,
                    (int) source.getWidth(),
                    (int) source.getHeight(),
                    value);
        }
        if ((indexBlur & 4) != 0) {
            ((View_FLAME) instance).SaturationFilter(bitmapPixels,
                    frameBuffer,
                    0,
                    0,
                    (int) source.getWidth(),
                    (int) source.getHeight(),
                    value);
        } else if ((indexBlur & 8) != 0) {
            ((View_FLAME) instance).MonotoneFilter(bitmapPixels, frameBuffer, 0, 0, frameBuffer.length, 1, value);
        }

        // The result is written back from frameBuffer, so the source bitmap changes in place.
        intBuffer.position( 0 );
        source.copyPixelsFromBuffer( intBuffer );
        logMessage( "NDK_Filter_Bitmap:" + (System.currentTimeMillis() - ruct) );
    }

    private void copyRegionPixels( Bitmap source, int xSrc, int ySrc, int xDest, int yDest, int width, int height, int rgbMask ) {
        if ( source != lastBitmap) {
            Bitmap cutBitmap = null;
            cutBitmap = Bitmap.createBitmap( source, xSrc, ySrc, width, height );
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
    }
}
