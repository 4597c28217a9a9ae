package com.allevel.ADV_DR_01;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private static Context appContext;
    public static int layoutMode;

    static String[] labels = new String[32];
    private static int compactMode = 0;
    public static int pressedFlags = 0;
    private static Bitmap[] bitmapCache = new Bitmap[144];
    private static int[] codeCg = new int[4];
    private static int[] menuPressed = new int[3];
    private static int[][] menuCommands;
    private static int[] menuItemCount;
    private static int[] menuHover;
    private static String[] menuLabels;
    public static int frameCounter2;
    public static int screenHeight;
    public static int drawState;
    public static int highlightFlag;
    int frameCounter;
    private int selectedIndex;
    private int gaugeLevel;
    private int animFlags;
    private int animProgress;
    public int pointerState;
    private int designWidth = 600;
    private int touchX;
    private int touchY;
    private String overlayText;
    public int exitFlag;
    private int[] cellFlags;
    private int[] cellX;
    private int[] cellY;
    private int[] cellWidth;
    private int[] cellHeight;
    private String[] itemTexts;
    private int offsetY;
    private int[] palette;
    private int baseSize;
    private int defaultSize;
    private float convScale;
    private int baseX;
    private int baseY;
    private float cornerRadius2;

    private void drawScene(Canvas canvas) {
        int orientation = ((ADV_SYSTEM) appContext).orientation;
        int lineY;
        if (orientation == 0) {
            // In orientation 0 the cell window starts a quarter higher; baseY 400 gives lineY 300.
            lineY = (this.baseY - (this.baseY / 4));
        } else {
            lineY = this.baseY;
        }

        // 表示中のセルがあるか探す
        int iCell = 0;
        // iCell stops at the first cell with bit 1 set. 32 means no cell is shown, and then the
        // backdrop and all cells are skipped. cellFlags needs at least 32 entries.
        while (((iCell < 32) &&
                ((cellFlags[iCell] & 1) == 0))) {
            iCell++;
        }

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        // Label size is 24 design pixels scaled by convScale. convScale 1.5 gives 36.
        int labelSize = (int) (24 * convScale);
        int barLeft = 0;
        int barRight = 0;


        if (iCell != 32) {
            paint.setColor(Color.argb(128, 0, 0, 0));
            if (this.layoutMode == 2) {
                // In layoutMode 2 the backdrop spans the design width of 600 scaled by convScale,
                // instead of a baseSize square.
                canvas.drawRect(new Rect(this.baseX, lineY, (this.baseX + ((int) (this.designWidth * this.convScale))), (lineY + this.baseSize)), paint);
            } else {
                canvas.drawRect(new Rect(this.baseX, lineY, (this.baseX + this.baseSize), (lineY + this.baseSize)), paint);
            }
            // Cells are painted from index 31 down to 0, so lower indices end up on top where
            // cells overlap.
            for (int i = 31; i >= 0; i--) {

                if ((this.cellFlags[i] & 1) != 0) {
                    int localScrollY;
                    int alphaLocal;
                    // Bit 8 marks a cell that scrolls with offsetY and fades at the window edges.
                    // Without bit 8, bit 2 gives a fixed dimmer alpha of 128; otherwise alpha is
                    // 184.
                    if ((this.cellFlags[i] & 8) == 0) {
                        if ((this.cellFlags[i] & 2) != 0) {
                            localScrollY = 0;
                            alphaLocal = 128;
                        } else {
                            localScrollY = 0;
                            alphaLocal = 184;
                        }
                    } else {
                        localScrollY = this.offsetY;
                        // Scrolling cells fade near the top edge. The distance from the cell
                        // centre to lineY is scaled against one sixth of baseSize. With baseSize
                        // 480 the band is 80, so a centre 40 below lineY gets alpha 184*40/80 =
                        // 92. baseSize must be at least 6, since baseSize / 6 is the divisor.
                        if ((((this.cellY[i] + localScrollY) + (this.cellHeight[i] / 2)) - lineY) < (this.baseSize / 6)) {
                            barLeft = 1;
                            alphaLocal = (184 * ((this.cellY[i] + localScrollY) + (this.cellHeight[i] / 2) - lineY)) / (this.baseSize / 6);
                            if (alphaLocal < 0) {
                                alphaLocal = 0;
                            }
                        } else if (((((lineY + this.baseSize) - (this.cellY[i] + localScrollY)) - (this.cellHeight[i] / 2)) < ((this.baseSize / 6) * (5 - this.gaugeLevel)))) {
                            barRight = 1;
                            alphaLocal = (184 * (((lineY + this.baseSize) - (this.cellY[i] + localScrollY)) - (this.cellHeight[i] / 2))) / (this.baseSize / 6);
                            if (alphaLocal < 0) {
                                alphaLocal = 0;
                            }
                        } else {
                            alphaLocal = 184;
                        }

                        // This skip comes after the edge-fade step on purpose. A cell scrolled
                        // fully above or below the window has already set barLeft or barRight with
                        // alpha clamped to 0. So the arrows show exactly when content lies beyond
                        // an edge.
                        if (((this.cellY[i] + localScrollY) + this.cellHeight[i]) < lineY || (this.cellY[i] + localScrollY) >= (lineY + this.baseSize)) {
                            continue;
                        }
                    }

                    // Bit 256 suppresses the two boxes, but the text is still drawn.
                    if ((this.cellFlags[i] & 256) == 0) {
                        // (flags & 10) == 2 means bit 2 is set and bit 8 is clear. The colour
                        // priority is then bit 32, bit 16, selection, bit 64, and last the
                        // default.
                        if ((this.cellFlags[i] & 10) == 2) {
                            paint.setColor(Color.argb(alphaLocal, this.palette[0], this.palette[1], this.palette[2]));
                        } else if ((this.cellFlags[i] & 32) != 0) {
                            paint.setColor(Color.argb(alphaLocal, this.palette[27], this.palette[28], this.palette[29]));
                        } else if ((this.cellFlags[i] & 16) != 0) {
                            paint.setColor(Color.argb(alphaLocal, this.palette[3], this.palette[4], this.palette[5]));
                        } else {
                            if (this.selectedIndex == i) {
                                paint.setColor(Color.argb(alphaLocal, this.palette[6], this.palette[7], this.palette[8]));
                            } else {
                                if ((this.cellFlags[i] & 64) != 0) {
                                    paint.setColor(Color.argb(alphaLocal, this.palette[33], this.palette[34], this.palette[35]));
                                } else {
                                    paint.setColor(Color.argb(alphaLocal, this.palette[9], this.palette[10], this.palette[11]));
                                }
                            }
                        }
                        canvas.drawRoundRect(new RectF(this.cellX[i], (this.cellY[i] + localScrollY), (this.cellX[i] + this.cellWidth[i]), ((this.cellY[i] + localScrollY) + this.cellHeight[i])), this.cornerRadius2, this.cornerRadius2, paint);
                        if ((this.cellFlags[i] & 10) == 2) {
                            paint.setColor(Color.argb(alphaLocal, this.palette[12], this.palette[13], this.palette[14]));
                        } else {
                            if ((this.cellFlags[i] & 32) != 0) {
                                paint.setColor(Color.argb(alphaLocal, this.palette[30], this.palette[31], this.palette[32]));
                            } else {
                                if ((this.cellFlags[i] & 16) != 0) {
                                    paint.setColor(Color.argb(alphaLocal, this.palette[15], this.palette[16], this.palette[17]));
                                } else {
                                    if (this.selectedIndex == i) {
                                        paint.setColor(Color.argb(alphaLocal, this.palette[18], this.palette[19], this.palette[20]));
                                    } else {
                                        if ((this.cellFlags[i] & 64) != 0) {
                                            paint.setColor(Color.argb(alphaLocal, this.palette[36], this.palette[37], this.palette[38]));
                                        } else {
                                            paint.setColor(Color.argb(alphaLocal, this.palette[21], this.palette[22], this.palette[23]));
                                        }
                                    }
                                }
                            }
                        }
                        canvas.drawRoundRect(new RectF((this.cellX[i] + 2), ((this.cellY[i] + localScrollY) + 2), ((this.cellX[i] + this.cellWidth[i]) - 2), (((this.cellY[i] + localScrollY) + this.cellHeight[i]) - 2)), this.cornerRadius2, this.cornerRadius2, paint);
                    }
                    // Text alpha is 1.75 times the box alpha, capped at 255. 184 gives 322, capped
                    // to 255, and 128 gives 224, so labels stay more opaque than their boxes.
                    int alphaCombined = alphaLocal + (alphaLocal >> 1) + (alphaLocal >> 2);
                    if (alphaCombined > 255) {
                        alphaCombined = 255;
                    }
                    // Bit 4 doubles the text size. The baseline offset is 3/4 of labelSize,
                    // against 3/8 for normal text. With labelSize 24 that is +18 against +9.
                    if ((this.cellFlags[i] & 4) != 0) {
                        drawMultilineText(canvas, this.itemTexts[i], (labelSize * 2), (this.cellX[i] + (this.cellWidth[i] / 2)), ((((this.cellY[i] + (this.cellHeight[i] / 2)) + labelSize) + localScrollY) - (labelSize / 4)), alphaCombined, 255, 255, 255);
                    } else {
                        drawMultilineText(canvas, this.itemTexts[i], labelSize, (this.cellX[i] + (this.cellWidth[i] / 2)), ((((this.cellY[i] + (this.cellHeight[i] / 2)) + (labelSize / 2)) + localScrollY) - (labelSize / 8)), alphaCombined, 255, 255, 255);
                    }
                }
            }
        }
        // Arrow alpha pulses from 178 down to 122 in steps of 8, changing every two frames. The
        // same 0..7 value bobs the arrows vertically.
        paint.setAlpha((178 - (((this.frameCounter / 2) % 8) * 8)));
        int localDx = 0;
        if (this.layoutMode == 2) {
            localDx = this.baseSize / 4;
        }
        // The bitmap is drawn directly only at the default size; any other size goes through
        // drawScaled.
        if (this.baseSize == this.defaultSize) {
            if (barLeft != 0) {
                // With baseSize 320 the arrow x is baseX + 320 - 16 - 8 = baseX + 296, shifted
                // right by baseSize/4 in layoutMode 2.
                canvas.drawBitmap(bitmapCache[136], ((this.baseX + this.baseSize) - ((this.baseSize * 16) / 320) - 8) + localDx, ((((this.baseSize * 60) / 320) + lineY) - 16) - ((this.frameCounter / 2) % 8), paint);
            }
            if (barRight != 0) {
                // The down arrow sits (72 - (gaugeLevel - 4) * 53)/320 of baseSize above the
                // bottom. gaugeLevel 4 gives 72/320 and gaugeLevel 3 gives 125/320.
                canvas.drawBitmap(bitmapCache[137], ((this.baseX + this.baseSize) - ((this.baseSize * 16) / 320) - 8) + localDx, ((((lineY + this.baseSize) - (((this.baseSize * (72 - ((this.gaugeLevel - 4) * 53))) / 320))) - 16) + ((this.frameCounter / 2) % 8)), paint);
            }
        } else {
            if (barLeft != 0) {
                drawScaled(canvas, bitmapCache[136], ((this.baseX + this.baseSize) - ((this.baseSize * 16) / 320) - 8) + localDx, ((((this.baseSize * 60) / 320) + lineY) - 16) - ((this.frameCounter / 2) % 8), paint);
            }
            if (barRight != 0) {
                drawScaled(canvas, bitmapCache[137], ((this.baseX + this.baseSize) - ((this.baseSize * 16) / 320) - 8) + localDx, ((((lineY + this.baseSize) - (((this.baseSize * (72 - ((this.gaugeLevel - 4) * 53))) / 320))) - 16) + ((this.frameCounter / 2) % 8)), paint);
            }
        }
        paint.setAlpha(255);



        int halfBaseY = (this.baseY >> 1);
        if (((ADV_SYSTEM) appContext).orientation == 0) {
            // In orientation 0, baseY is moved up by a quarter only while the fade overlay is
            // drawn, and the same quarter is added back below. halfBaseY ends up as baseY/4 here,
            // so baseY 400 becomes 300 and then returns to 400. Both orientation checks must stay
            // paired, or baseY drifts on every frame.
            this.baseY = this.baseY - (halfBaseY = halfBaseY >> 1);
        }
        // Bit 1 of animFlags counts animProgress down to 0, and bit 2 counts it up to 21. Either
        // flag is cleared when its end is reached.
        if ((this.animFlags & 1) != 0) {
            this.animProgress--;
            if (this.animProgress == 0) {
                this.animFlags = 0;
            }
        }
        if ((this.animFlags & 2) != 0) {
            this.animProgress++;
            if (this.animProgress >= 21) {
                this.animFlags = 0;
            }
        }
        if (this.animProgress != 0) {
            // 21 is special-cased as opaque black because 21*12 is 252. Steps 1..20 give alpha
            // 12..240.
            if (this.animProgress == 21) {
                paint.setColor(Color.argb(255, 0, 0, 0));
            } else {
                paint.setColor(Color.argb((this.animProgress * 12), 0, 0, 0));
            }
            canvas.drawRect(new Rect(this.baseX, this.baseY, (this.baseX + this.baseSize), (this.baseY + this.baseSize)), paint);
        }
        if (((ADV_SYSTEM) appContext).orientation == 0) {
            this.baseY += halfBaseY;
        }



        int selectedFlag;
        int itemCount;
        int k;
        int lineThick;
        float bandScale;
        // This border inset scales with size; baseSize 480 gives 4 pixels.
        lineThick = this.baseSize / 120;
        if (compactMode == 1) {
            bandScale = 0.68f;
        } else {
            bandScale = 1.0f;
        }
        if (((ADV_SYSTEM) appContext).orientation == 1) {
            if (this.layoutMode == 2) {
                // These side buttons need a non-zero baseX, because the left and right margins are
                // their only room. frameCounter2 serves as the right-edge x here.
                if ((codeCg[0] != -1) &&
                        (this.baseX != 0)) {
                    // A pressed menu unfolds into menuItemCount rows stacked upward at double
                    // width. When not pressed, only row 0 shows.
                    if ((menuPressed[0] & 1) != 0) {
                        selectedFlag = 1;
                        itemCount = menuItemCount[0];
                    } else {
                        selectedFlag = 0;
                        itemCount = 1;
                    }
                    for (int j2 = 0; j2 < itemCount; j2++) {
                        // menuHover is 1-based, with 0 meaning no row is hovered. k picks the
                        // outer colour from palette[0..2] or palette[3..5]. The k += 4 below moves
                        // to the inner colour at palette[12..14] or palette[15..17].
                        if (menuHover[0] == j2 + 1) {
                            k = 1;
                        } else {
                            k = 0;
                        }
                        int m = selectedFlag;
                        // In compact mode the first row keeps single width even when the menu is
                        // open.
                        if (j2 == 0 && compactMode != 0) {
                            m = 0;
                        }
                        paint.setColor(Color.argb(128, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                        // Each row is screenHeight/11 tall. With screenHeight 1100, row 1 spans y
                        // 900..1000.
                        canvas.drawRoundRect(new RectF(0, (screenHeight - (screenHeight / 11) * (j2 + 1)), (frameCounter2 / 5) * (m + 1), (screenHeight - (screenHeight / 11) * j2)), this.cornerRadius2, this.cornerRadius2, paint);
                        k += 4;
                        paint.setColor(Color.argb(160, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                        canvas.drawRoundRect(new RectF((0 + lineThick), ((screenHeight - (screenHeight / 11) * (j2 + 1)) + lineThick), ((frameCounter2 / 5 * (m + 1)) - lineThick), ((screenHeight - (screenHeight / 11) * j2) - lineThick)), this.cornerRadius2, this.cornerRadius2, paint);
                        drawShadowedText(canvas, menuLabels[menuCommands[0][j2]], labelSize, ((m * (frameCounter2 / 20)) + (frameCounter2 / 10 * (m + 1))), (((screenHeight - (screenHeight / 11) * (j2 + 1)) + (screenHeight / 22)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                    }
                }
                if ((codeCg[2] != -1) &&
                        (this.baseX != 0)) {
                    if ((menuPressed[2] & 1) != 0) {
                        selectedFlag = 1;
                        itemCount = menuItemCount[2];
                    } else {
                        selectedFlag = 0;
                        itemCount = 1;
                    }
                    for (int j2 = 0; j2 < itemCount; j2++) {
                        if (menuHover[2] == j2 + 1) {
                            k = 1;
                        } else {
                            k = 0;
                        }
                        int m = selectedFlag;
                        if (j2 == 0 && compactMode != 0) {
                            m = 0;
                        }
                        paint.setColor(Color.argb(128, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                        canvas.drawRoundRect(new RectF((frameCounter2 - (frameCounter2 / 5 * (m + 1))), (screenHeight - (screenHeight / 11 * (j2 + 1))), (frameCounter2), (screenHeight - (screenHeight / 11 * j2))), cornerRadius2, cornerRadius2, paint);
                        k += 4;
                        paint.setColor(Color.argb(160, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                        canvas.drawRoundRect(new RectF(((frameCounter2 - (frameCounter2 / 5 * (m + 1))) + lineThick), (screenHeight - (screenHeight / 11 * (j2 + 1)) + lineThick), (frameCounter2 - lineThick), ((screenHeight - (screenHeight / 11 * j2)) - lineThick)), cornerRadius2, cornerRadius2, paint);
                        drawShadowedText(canvas, menuLabels[menuCommands[2][j2]], labelSize, ((frameCounter2 - (frameCounter2 / 10 * (m + 1))) - (m * (frameCounter2 / 20))), (((screenHeight - (screenHeight / 11) * (j2 + 1)) + (screenHeight / 22)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                    }
                }
            } else {
                if ((codeCg[0] != -1) &&
                        (this.baseX != 0)) {
                    paint.setColor(Color.argb(128, palette[0], palette[1], palette[2]));
                    canvas.drawRoundRect(new RectF(0, (screenHeight - (screenHeight / 8)), this.baseX, (screenHeight)), cornerRadius2, cornerRadius2, paint);
                    paint.setColor(Color.argb(160, palette[12], palette[13], palette[14]));
                    canvas.drawRoundRect(new RectF(lineThick, (screenHeight - (screenHeight / 8) + lineThick), this.baseX - lineThick, (screenHeight - lineThick)), cornerRadius2, cornerRadius2, paint);
                    drawShadowedText(canvas, menuLabels[codeCg[0]], labelSize, (this.baseX / 2), (((screenHeight - (screenHeight / 8) + (screenHeight / 16)) + (labelSize / 2)) - (labelSize / 8)), 255, 255, 255);
                }
                if ((codeCg[2] != -1) &&
                        (this.baseX != 0)) {
                    paint.setColor(Color.argb(128, palette[0], palette[1], palette[2]));
                    canvas.drawRoundRect(new RectF((frameCounter2 - this.baseX), (screenHeight - (screenHeight / 8)), frameCounter2, screenHeight), cornerRadius2, cornerRadius2, paint);
                    paint.setColor(Color.argb(160, palette[12], palette[13], palette[14]));
                    canvas.drawRoundRect(new RectF((frameCounter2 - this.baseX + lineThick), (screenHeight - (screenHeight / 8) + lineThick), ((frameCounter2 - lineThick)), (screenHeight - lineThick)), cornerRadius2, cornerRadius2, paint);
                    drawShadowedText(canvas, menuLabels[codeCg[2]], labelSize, (frameCounter2 - (this.baseX / 2)), (((screenHeight - (screenHeight / 8)) + (screenHeight / 16)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                }
            }
        } else {
            // In orientation 0 the buttons share a bottom strip baseY/2 tall, one third of the
            // width each. Left and right are narrowed to 0.68 in compact mode.
            if ((codeCg[0] != -1) &&
                    (this.baseY != 0)) {
                if ((menuPressed[0] & 1) != 0) {
                    selectedFlag = 1;
                    itemCount = menuItemCount[0];
                } else {
                    selectedFlag = 0;
                    itemCount = 1;
                }
                for (int j2 = 0; j2 < itemCount; j2++) {
                    if (menuHover[0] == j2 + 1) {
                        k = 1;
                    } else {
                        k = 0;
                    }
                    int m = selectedFlag;
                    if (j2 == 0 && compactMode != 0) {
                        m = 0;
                    }
                    paint.setColor(Color.argb(128, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                    canvas.drawRoundRect(new RectF(0, (screenHeight - (this.baseY / 2) * (j2 + 1)), (frameCounter2 / 3) * (m + 1) * bandScale, (screenHeight - (this.baseY / 2) * j2)), this.cornerRadius2, this.cornerRadius2, paint);
                    k += 4;
                    paint.setColor(Color.argb(160, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                    canvas.drawRoundRect(new RectF((0 + lineThick), ((screenHeight - (this.baseY / 2) * (j2 + 1)) + lineThick), ((frameCounter2 / 3 * (m + 1)) - lineThick) * bandScale, ((screenHeight - (this.baseY / 2) * j2) - lineThick)), this.cornerRadius2, this.cornerRadius2, paint);
                    drawShadowedText(canvas, menuLabels[menuCommands[0][j2]], labelSize, (int) (((m * (frameCounter2 / 12)) + (frameCounter2 / 6 * (m + 1))) * bandScale), (((screenHeight - (this.baseY / 2) * j2) - (this.baseY / 4)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                }
            }
            // The middle button never unfolds and always fills the centre third.
            if ((codeCg[1] != -1) &&
                    (this.baseY != 0)) {
                paint.setColor(Color.argb(128, palette[0], palette[1], palette[2]));
                canvas.drawRoundRect(new RectF((frameCounter2 / 3), (screenHeight - (this.baseY / 2)), ((frameCounter2 / 3) * 2), (screenHeight)), cornerRadius2, cornerRadius2, paint);
                paint.setColor(Color.argb(160, palette[12], palette[13], palette[14]));
                canvas.drawRoundRect(new RectF((frameCounter2 / 3 + lineThick), (screenHeight - (this.baseY / 2) + lineThick), (((frameCounter2 / 3) * 2 - lineThick)), (screenHeight - lineThick)), cornerRadius2, cornerRadius2, paint);
                drawShadowedText(canvas, menuLabels[codeCg[1]], labelSize, (frameCounter2 / 3) + (frameCounter2 / 6), (((screenHeight - (this.baseY / 4)) + (labelSize / 2)) - (labelSize / 8)), 255, 255, 255);
            }
            if ((codeCg[2] != -1) &&
                    (this.baseY != 0)) {
                if ((menuPressed[2] & 1) != 0) {
                    selectedFlag = 1;
                    itemCount = menuItemCount[2];
                } else {
                    selectedFlag = 0;
                    itemCount = 1;
                }
                for (int j2 = 0; j2 < itemCount; j2++) {
                    if (menuHover[2] == j2 + 1) {
                        k = 1;
                    } else {
                        k = 0;
                    }
                    int m = selectedFlag;
                    if (j2 == 0 && compactMode != 0) {
                        m = 0;
                    }
                    paint.setColor(Color.argb(128, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                    canvas.drawRoundRect(new RectF(frameCounter2 - (frameCounter2 / 3) * (m + 1) * bandScale, (screenHeight - (this.baseY / 2) * (j2 + 1)), (frameCounter2), (screenHeight - (this.baseY / 2) * j2)), cornerRadius2, cornerRadius2, paint);
                    k += 4;
                    paint.setColor(Color.argb(160, palette[k * 3 + 0], palette[k * 3 + 1], palette[k * 3 + 2]));
                    canvas.drawRoundRect(new RectF(frameCounter2 - ((frameCounter2 / 3) * (m + 1) + lineThick) * bandScale, (screenHeight - (this.baseY / 2) * (j2 + 1) + lineThick), ((frameCounter2 - lineThick)), ((screenHeight - (this.baseY / 2) * j2) - lineThick)), cornerRadius2, cornerRadius2, paint);
                    drawShadowedText(canvas, menuLabels[menuCommands[2][j2]], labelSize, (int) (frameCounter2 - ((m * (frameCounter2 / 12)) + (frameCounter2 / 6 * (m + 1))) * bandScale),
                            (((screenHeight - this.baseY / 2 * j2) - (this.baseY / 4)) + (labelSize / 2)) - (labelSize / 8), 255, 255, 255);
                }
            }
        }

        // A touch position of -1 on either axis means no pointer, and then nothing below is drawn.
        if ((this.touchX != -1) && (this.touchY != -1)) {
            paint.setColor(Color.argb(128, 0, 255, 0));
            if (highlightFlag != 0) {
                paint.setColor(Color.argb(128, 255, 255, 0));
            }
            int pointerRadius = ((ADV_SYSTEM) appContext).screenDpi / 2;
            paint.setStyle(Paint.Style.FILL);

            if (this.drawState >= 3) {
                // Above 13 the growth is over, and a fixed full-radius red disc is shown.
                if (this.drawState > 13) {
                    paint.setColor(Color.argb(64, 255, 0, 0));
                    canvas.drawCircle(this.touchX, this.touchY, pointerRadius, paint);
                } else {
                    // drawState is shifted down by 3 only for this block and restored right after.
                    // States 3..13 map to a step 0..10, and the step sets both radius and green.
                    // For example, drawState 8 gives step 5: radius 5/10 of pointerRadius and
                    // green 130. Keep the subtract and the add together.
                    this.drawState -= 3;
                    paint.setColor(Color.argb(64, 255, (255 - (this.drawState * 25)), 0));
                    canvas.drawCircle(this.touchX, this.touchY, ((pointerRadius / 10) * this.drawState), paint);
                    this.drawState += 3;
                }
            }
            paint.setStyle(Paint.Style.STROKE);
            // Three ripple rings run a 20-frame cycle, offset 7 frames apart, growing by
            // pointerRadius/20 per frame.
            canvas.drawCircle(this.touchX, this.touchY, ((pointerRadius / 20) * (this.frameCounter % 20)), paint);
            canvas.drawCircle(this.touchX, this.touchY, ((pointerRadius / 20) * ((this.frameCounter + 7) % 20)), paint);
            canvas.drawCircle(this.touchX, this.touchY, ((pointerRadius / 20) * ((this.frameCounter + 14) % 20)), paint);

            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            paint.setTextSize(((pointerRadius / 3) + 1));
            // The overlay text is drawn three times. First comes a darker layer one pixel larger,
            // then a bright layer, then the bright layer again one pixel right at higher alpha.
            // Red cycles over 32 frames: 1..63 for the dark layer and 7..255 for the bright ones.
            paint.setColor(Color.argb(128, (((this.frameCounter % 32) * 2) + 1), 64, 16));
            canvas.drawText(this.overlayText, (this.touchX - ((int) paint.measureText(this.overlayText) >> 1)), ((this.touchY - pointerRadius) + (pointerRadius / 6)), paint);
            paint.setTextSize((pointerRadius / 3));
            paint.setColor(Color.argb(128, (((this.frameCounter % 32) * 8) + 7), 255, 64));
            canvas.drawText(this.overlayText, (this.touchX - ((int) paint.measureText(this.overlayText) >> 1)), ((this.touchY - pointerRadius) + (pointerRadius / 6)), paint);
            paint.setColor(Color.argb(192, (((this.frameCounter % 32) * 8) + 7), 255, 64));
            canvas.drawText(this.overlayText, 1 + (this.touchX - ((int) paint.measureText(this.overlayText) >> 1)), ((this.touchY - pointerRadius) + (pointerRadius / 6)), paint);
        }
    }

    /**
     * Text is centred horizontally on x. A 70% colour copy one pixel to the right is drawn first,
     * as a shadow under the full colour.
     */
    private void drawShadowedText(Canvas canvas, String text, int textSize, int x, int y, int r, int g, int b) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        paint.setColor(Color.argb(255, r * 70 / 100, g * 70 / 100, b * 70 / 100));
        canvas.drawText(text, 1 + (x - ((int) paint.measureText(text) / 2)), y, paint);
        paint.setColor(Color.argb(255, r, g, b));
        canvas.drawText(text, (x - ((int) paint.measureText(text) / 2)), y, paint);
    }

    /**
     * Only the first line break is handled here; the tail recurses. Each split moves the tail down
     * and the head up by textSize*5/8, so the lines stay centred on y. With textSize 24 the step
     * is 15: two lines land at y-15 and y+15. text must not be null.
     */
    private void drawMultilineText(Canvas canvas, String text, int textSize, int x, int y, int alpha, int r, int g, int b) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTextSize(textSize);
        int lineBreak = text.indexOf("\n");
        if (lineBreak != -1) {
            drawMultilineText(canvas, text.substring(lineBreak + 1), textSize, x, (y + (textSize >> 1) + (textSize >> 3)), alpha, r, g, b);
            y -= (textSize >> 1) + (textSize >> 3);
            text = text.substring(0, lineBreak);
        }
        // The shadow uses 80% of the alpha and 70% of each colour channel.
        paint.setColor(Color.argb(alpha * 80 / 100, r * 70 / 100, g * 70 / 100, b * 70 / 100));
        canvas.drawText(text, 1 + (x - ((int) paint.measureText(text) / 2)), y, paint);
        paint.setColor(Color.argb(alpha, r, g, b));
        canvas.drawText(text, (x - ((int) paint.measureText(text) / 2)), y, paint);
    }
}
