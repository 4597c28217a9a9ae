package com.allevel.ADV_DR_01;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Most state is static, so it is shared by every instance of this view.
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    public GameCanvas renderer;
    public AppUtil bridge;
    public int counter;
    public Canvas canvas;
    public Thread thread = null;

    private static int altSprite;
    private static int backgroundX;
    private static int backgroundY;
    private static int bgFlags;
    private static int bgTransition;
    private static int currentBg;
    private static int nextBg;
    /**
     * This stays in 0..254 between frames, because every fade resets it to 0 once it reaches 255.
     */
    private static int fadeLevel;
    private static int slideSteps;
    private static int slideStep;
    private static int lowerPanelShown;
    private static int lowerPanelX;
    private static int upperPanelShown;
    private static int slideMode;
    /**
     * 255 marks that no script follows when the mode 1 slide ends.
     */
    private static int pendingScript;
    private static int sliding;
    private static int slideOffset;
    private static int slideSpeed;
    private static int gameState;
    private int idleTicks;
    public static String[][] textGroups;
    static int activeSlot;
    private static int[] cacheSlots;
    private static int[] charWidths;
    static String[] labels = new String[32];
    public static int layoutMode;
    public static int sceneMode;
    public static int sceneStep = 0;
    private int[][] drawParams;
    private static float scale = 1.0F;
    private int currentSprite;
    private int[] spriteIds;

    /**
     * Moves slideOffset by a speed that grows by 20 each step until slideStep equals slideSteps.
     * Mode 2 adds to the offset and mode 1 subtracts from it. From speed 0, five steps move it
     * 0+20+40+60+80 = 200, which drawPanels shows as 20 pixels.
     */
    private void updateSlide() {
        if (slideMode == 2) {
            if (slideStep != slideSteps) {
                slideOffset += slideSpeed;
                slideSpeed += 20;
                slideStep++;
                sliding = 1;
            } else {
                sliding = 0;
            }
        }
        if (slideMode == 1) {
            // sliding is cleared first, so it reads 0 on the call where the step count is reached.
            // It is set back to 1 below while steps remain.
            sliding = 0;
            if (slideStep != slideSteps) {
                slideOffset -= slideSpeed;
                slideSpeed += 20;
                slideStep++;
                sliding = 1;
            } else {
                // 255 means no follow-up script. Otherwise entry pendingScript of textGroups[0]
                // is parsed into slot 1 before startSceneB(2) runs. Nothing here changes slideMode
                // or slideStep, so this branch runs again on every later call while slideMode
                // stays 1.
                if (pendingScript != 255) {
                    parseFragment(1, textGroups[0][pendingScript]);
                    startSceneB(2);
                } else {
                    startSceneB(0);
                    clearSavedSlot(1);
                    upperPanelShown = 0;
                }
            }
        }
    }

    /**
     * Draws each panel as three stacked sprites (index 4 set to 192, 160 and 128), each layer 2
     * pixels wider and taller than the one before, plus a text item. Both panels are skipped while
     * idleTicks is nonzero or gameState is 2, 3, or 255 and above.
     */
    private void drawPanels() {
        // lowerPanelX is divided by 10 with truncation toward zero, so 25 gives 2 and -25 gives
        // -2. Layout 2 anchors the panel at x 48, y 152; the other layout uses 40, 150.
        if (idleTicks == 0 && lowerPanelShown != 0 && gameState != 2 && gameState != 3 && gameState < 255) {
            if (layoutMode == 2) {
                // altSprite only swaps the image of the bottom layer, using spriteIds[16] instead
                // of spriteIds[3].
                if (altSprite != 0) {
                    drawSpriteGroup(16, 1, -1, 48 + (lowerPanelX / 10), 152, 6, 72, 20, spriteIds[16], 0);
                    // Index 4 and 5 are written to whatever entry currentSprite names after the
                    // call, so these writes must stay right after the draw they adjust.
                    drawParams[currentSprite][4] = 192;
                    drawParams[currentSprite][5] = 255;
                } else {
                    drawSpriteGroup(16, 1, -1, 48 + (lowerPanelX / 10), 152, 6, 72, 20, spriteIds[3], 0);
                    drawParams[currentSprite][4] = 192;
                    drawParams[currentSprite][5] = 255;
                }
                drawSpriteGroup(16, 6, -1, 48 + (lowerPanelX / 10), 152, 6, 74, 22, spriteIds[4], 0);
                drawParams[currentSprite][4] = 160;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 48 + (lowerPanelX / 10), 152, 6, 76, 24, spriteIds[5], 0);
                drawParams[currentSprite][4] = 128;
                drawParams[currentSprite][5] = 255;
                // The text starts left of the panel by 6 pixels per character beyond the first.
                // With charWidths[2] = 4 and lowerPanelX = 0 it sits at 48 - 18 - 1 = 29.
                addPlainItem(2, 1, ((48 + (lowerPanelX / 10)) - ((charWidths[2] - 1) * 6)) - 1, 157, 7, 1, 256);
            } else {
                if (altSprite != 0) {
                    drawSpriteGroup(16, 1, -1, 40 + (lowerPanelX / 10), 150, 6, 72, 20, spriteIds[16], 0);
                    drawParams[currentSprite][4] = 192;
                    drawParams[currentSprite][5] = 255;
                } else {
                    drawSpriteGroup(16, 1, -1, 40 + (lowerPanelX / 10), 150, 6, 72, 20, spriteIds[3], 0);
                    drawParams[currentSprite][4] = 192;
                    drawParams[currentSprite][5] = 255;
                }
                drawSpriteGroup(16, 6, -1, 40 + (lowerPanelX / 10), 150, 6, 74, 22, spriteIds[4], 0);
                drawParams[currentSprite][4] = 160;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 40 + (lowerPanelX / 10), 150, 6, 76, 24, spriteIds[5], 0);
                drawParams[currentSprite][4] = 128;
                drawParams[currentSprite][5] = 255;
                addPlainItem(2, 1, ((40 + (lowerPanelX / 10)) - ((charWidths[2] - 1) * 6)) - 1, 157, 7, 1, 256);
            }
        }

        // The upper panel moves left as slideOffset grows. In layout 2 an offset of 200 puts it at
        // 312 - 20 = 292, and its text starts 31 pixels left of that.
        if (idleTicks == 0 && upperPanelShown != 0 && gameState != 2 && gameState != 3 && gameState < 255) {
            if (layoutMode == 2) {
                drawSpriteGroup(16, 1, -1, 312 - (slideOffset / 10), 24, 6, 76, 28, spriteIds[6], 0);
                drawParams[currentSprite][4] = 192;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 312 - (slideOffset / 10), 24, 6, 78, 30, spriteIds[7], 0);
                drawParams[currentSprite][4] = 160;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 312 - (slideOffset / 10), 24, 6, 80, 32, spriteIds[8], 0);
                drawParams[currentSprite][4] = 128;
                drawParams[currentSprite][5] = 255;
                addPlainItem(1, 1, (312 - (slideOffset / 10)) - 31, 22, 7, 2, 256);
            } else {
                drawSpriteGroup(16, 1, -1, 200 - (slideOffset / 10), 20, 6, 76, 28, spriteIds[6], 0);
                drawParams[currentSprite][4] = 192;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 200 - (slideOffset / 10), 20, 6, 78, 30, spriteIds[7], 0);
                drawParams[currentSprite][4] = 160;
                drawParams[currentSprite][5] = 255;
                drawSpriteGroup(16, 6, -1, 200 - (slideOffset / 10), 20, 6, 80, 32, spriteIds[8], 0);
                drawParams[currentSprite][4] = 128;
                drawParams[currentSprite][5] = 255;
                addPlainItem(1, 1, (200 - (slideOffset / 10)) - 31, 18, 7, 2, 256);
            }
        }

        // This overlay is drawn on every call outside layout 2, whether or not a panel is shown
        // and whatever idleTicks is.
        if (layoutMode != 2) {
            drawSpriteGroup(8, 2, -1, 120, 120, 0, 360, 360, 0, 0);
            drawParams[currentSprite][4] = 64;
            drawParams[currentSprite][5] = 255;
        }
    }

    // Background index 127 fills black, 126 fills white; other indices draw the cached image.
    private void drawEffects() {
        if (layoutMode == 2) {
            // scale 1.0 gives -4, which centres the picture at y 116. scale 1.5 gives -6 (y 114).
            // The cast truncates toward zero.
            int offsetY = (int) (-4.0F * scale);
            if ((bgFlags & 1) != 0) {
                // No case handles bgTransition below 0 or above 7, so such a value draws no
                // background and never advances.
                switch (bgTransition) {
                    case 0:
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(0, 0, cacheSlots[currentBg], 180, offsetY + 120, 1, (int) ((float) backgroundX * scale) + 0, (int) ((float) backgroundY * scale) + 0, 360, 216);
                            }
                        }
                        // The bit with value 2 is cleared only in the steady states 0 and 2, never
                        // while a fade is running.
                        bgFlags &= -3;
                        if ((bgFlags & 8) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                        }
                        if ((bgFlags & 16) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 2, 0);
                            break;
                        } else {
                            break;
                        }
                    case 1:
                    case 6:
                    case 7:
                        if (bgTransition != 7) {
                            if (nextBg == 127) {
                                drawSpriteGroup(8, 2, -1, 180, offsetY + 120, 2, 360, 216, 0, 0);
                            } else {
                                if (nextBg == 126) {
                                    drawSpriteGroup(8, 2, -1, 180, offsetY + 120, 2, 360, 216, 16777215, 0);
                                } else {
                                    drawSpriteGroup(8, 0, cacheSlots[nextBg], 180, offsetY + 120, 2, (int) ((float) backgroundX * scale) + 0, (int) ((float) backgroundY * scale) + 0, 360, 216);
                                }
                            }
                            // The incoming background goes on layer 8 with weights fadeLevel and
                            // 255-fadeLevel, and the current one is drawn after it on layer 0.
                            // These writes land on whatever entry currentSprite names after the
                            // call, so they must stay right after the draw they adjust.
                            drawParams[currentSprite][4] = fadeLevel;
                            drawParams[currentSprite][5] = 255 - fadeLevel;
                        } else {
                            if (nextBg < 126) {
                                drawSpriteGroup(8, 8, cacheSlots[nextBg], 180, offsetY + 120, 2, (int) ((float) backgroundX * scale) + 0, (int) ((float) backgroundY * scale) + 0, 360, 216);
                                // In transition 7 the incoming image's value at index 4 is
                                // fadeLevel*2-248. It stays negative until fadeLevel reaches 124:
                                // 120 gives -8 and 240 gives 232. Plain fills (126 and 127) get no
                                // incoming layer at all in this transition.
                                drawParams[currentSprite][4] = (fadeLevel * 2) - 248;
                                drawParams[currentSprite][5] = 255 - fadeLevel;
                            }
                        }
                        if ((bgFlags & 8) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                        }
                        if ((bgFlags & 16) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                        }
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(0, 0, cacheSlots[currentBg], 180, offsetY + 120, 1, (int) ((float) backgroundX * scale) + 0, (int) ((float) backgroundY * scale) + 0, 360, 216);
                            }
                        }
                        // The step per frame is 32 for transition 1, 48 for 6 and 20 for 7.
                        // Starting at 0, transition 1 draws 8 frames (0 to 224), 6 draws 6 frames
                        // (0 to 240) and 7 draws 13 frames (0 to 240) before the swap.
                        fadeLevel += 32;
                        if (bgTransition == 7) {
                            fadeLevel -= 12;
                        }
                        if (bgTransition == 6) {
                            fadeLevel += 16;
                        }
                        // This check comes after the draws, so the frame that crosses 255 still
                        // shows the blend at the old level. The next call draws the steady state
                        // of the new background.
                        if (fadeLevel >= 255) {
                            fadeLevel = 0;
                            currentBg = nextBg;
                            bgTransition = 0;
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, 120, 7, 360, 240, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, 120, 7, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(256, 0, cacheSlots[currentBg], 180, 120, 7);
                            }
                        }
                        bgFlags &= -3;
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 2, 360, 216, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 2, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(0, 0, cacheSlots[currentBg], 180, offsetY + 120, 2, (int) ((float) backgroundX * scale) + 0, (int) ((float) backgroundY * scale) + 0, 360, 216);
                            }
                        }
                        if ((bgFlags & 8) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                        }
                        if ((bgFlags & 16) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                        }
                        if (nextBg == 127) {
                            drawSpriteGroup(8, 2, -1, 180, 120, 7, 360, 240, 0, 0);
                        } else {
                            if (nextBg == 126) {
                                drawSpriteGroup(8, 2, -1, 180, 120, 7, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(264, 0, cacheSlots[nextBg], 180, 120, 7);
                            }
                        }
                        drawParams[currentSprite][4] = fadeLevel;
                        drawParams[currentSprite][5] = 255 - fadeLevel;
                        // A step of 16 gives 16 frames, 0 to 240. Ending in state 2 keeps drawing
                        // the new background through drawBitmapPart in mode 7, the same path used
                        // here for nextBg.
                        fadeLevel += 16;
                        if (fadeLevel >= 255) {
                            fadeLevel = 0;
                            currentBg = nextBg;
                            bgTransition = 2;
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        if (currentBg == 127) {
                            drawSpriteGroup(8, 2, -1, 180, 120, 7, 360, 240, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(8, 2, -1, 180, 120, 7, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(264, 0, cacheSlots[currentBg], 180, 120, 7);
                            }
                        }
                        // The weights are reversed here. The current background on layer 8 starts
                        // at 255 and drops as fadeLevel rises, while the next one is drawn
                        // underneath in mode 1.
                        drawParams[currentSprite][4] = 255 - fadeLevel;
                        drawParams[currentSprite][5] = fadeLevel;
                        if (nextBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 0, 0);
                        } else {
                            if (nextBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, offsetY + 120, 1, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(0, 0, cacheSlots[nextBg], 180, offsetY + 120, 1, (int) ((float) backgroundX * scale) + 0, (int) ((float) backgroundY * scale) + 0, 360, 216);
                            }
                        }
                        if ((bgFlags & 8) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                        }
                        if ((bgFlags & 16) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                        }
                        fadeLevel += 16;
                        if (fadeLevel >= 255) {
                            fadeLevel = 0;
                            currentBg = nextBg;
                            // This ends in state 0, which draws the new background in mode 1, the
                            // path used just above for nextBg.
                            bgTransition = 0;
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                    case 5:
                        if (currentBg == 127) {
                            drawSpriteGroup(0, 2, -1, 180, 120, 7, 360, 240, 0, 0);
                        } else {
                            if (currentBg == 126) {
                                drawSpriteGroup(0, 2, -1, 180, 120, 7, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(256, 0, cacheSlots[currentBg], 180, 120, 7);
                            }
                        }
                        if (nextBg == 127) {
                            drawSpriteGroup(8, 2, -1, 180, 120, 8, 360, 240, 0, 0);
                        } else {
                            if (nextBg == 126) {
                                drawSpriteGroup(8, 2, -1, 180, 120, 8, 360, 240, 16777215, 0);
                            } else {
                                drawBitmapPart(264, 0, cacheSlots[nextBg], 180, 120, 8);
                            }
                        }
                        drawParams[currentSprite][4] = fadeLevel;
                        drawParams[currentSprite][5] = 255 - fadeLevel;
                        fadeLevel += 16;
                        if (fadeLevel >= 255) {
                            fadeLevel = 0;
                            currentBg = nextBg;
                            // This ends in state 2, which draws currentBg in mode 7 on layer 256,
                            // not the mode 8 used for the incoming image here.
                            bgTransition = 2;
                        }
                        if ((bgFlags & 4) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                        }
                        if ((bgFlags & 32) != 0) {
                            drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                            break;
                        } else {
                            break;
                        }
                }
            } else {
                // Without bit 1 of bgFlags only a flat fill on layer 256 is drawn, and fadeLevel,
                // currentBg and bgTransition stay untouched.
                drawSpriteGroup(256, 2, -1, 180, offsetY + 120, 1, 360, 216, 0, 0);
            }
        } else if ((bgFlags & 1) != 0) {
            // The narrow layout centres at 120,80, passes a 240x144 region and uses a fixed factor
            // of 1.0 instead of scale. The transition states behave as in the wide layout.
            switch (bgTransition) {
                case 0:
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 16777215, 0);
                        } else {
                            drawSpriteGroup(0, 0, cacheSlots[currentBg], 120, 80, 1, (int) ((float) backgroundX * 1.0F) + 0, (int) ((float) backgroundY * 1.0F) + 0, 240, 144);
                        }
                    }
                    bgFlags &= -3;
                    if ((bgFlags & 8) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                    }
                    if ((bgFlags & 16) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 1:
                case 6:
                case 7:
                    if (bgTransition != 7) {
                        if (nextBg == 127) {
                            drawSpriteGroup(8, 2, -1, 120, 80, 2, 360, 216, 0, 0);
                        } else {
                            if (nextBg == 126) {
                                drawSpriteGroup(8, 2, -1, 120, 80, 2, 360, 216, 16777215, 0);
                            } else {
                                drawSpriteGroup(8, 0, cacheSlots[nextBg], 120, 80, 2, (int) ((float) backgroundX * 1.0F) + 0, (int) ((float) backgroundY * 1.0F) + 0, 240, 144);
                            }
                        }
                        drawParams[currentSprite][4] = fadeLevel;
                        drawParams[currentSprite][5] = 255 - fadeLevel;
                    } else {
                        if (nextBg < 126) {
                            drawSpriteGroup(8, 8, cacheSlots[nextBg], 120, 80, 2, (int) ((float) backgroundX * 1.0F) + 0, (int) ((float) backgroundY * 1.0F) + 0, 240, 144);
                            // This is the same ramp as in the wide layout: fadeLevel 160 gives 72
                            // at index 4 and 95 at index 5.
                            drawParams[currentSprite][4] = (fadeLevel * 2) - 248;
                            drawParams[currentSprite][5] = 255 - fadeLevel;
                        }
                    }
                    if ((bgFlags & 8) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                    }
                    if ((bgFlags & 16) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                    }
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 16777215, 0);
                        } else {
                            drawSpriteGroup(0, 0, cacheSlots[currentBg], 120, 80, 1, (int) ((float) backgroundX * 1.0F) + 0, (int) ((float) backgroundY * 1.0F) + 0, 240, 144);
                        }
                    }
                    fadeLevel += 32;
                    if (bgTransition == 7) {
                        fadeLevel -= 12;
                    }
                    if (bgTransition == 6) {
                        fadeLevel += 16;
                    }
                    if (fadeLevel >= 255) {
                        fadeLevel = 0;
                        currentBg = nextBg;
                        bgTransition = 0;
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 3, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 2:
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 120, 7, 360, 360, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 120, 7, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(256, 0, cacheSlots[currentBg], 120, 120, 7);
                        }
                    }
                    bgFlags &= -3;
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 3:
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 80, 2, 360, 216, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 80, 2, 360, 216, 16777215, 0);
                        } else {
                            drawSpriteGroup(0, 0, cacheSlots[currentBg], 120, 80, 2, (int) ((float) backgroundX * 1.0F) + 0, (int) ((float) backgroundY * 1.0F) + 0, 240, 144);
                        }
                    }
                    if ((bgFlags & 8) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                    }
                    if ((bgFlags & 16) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                    }
                    if (nextBg == 127) {
                        drawSpriteGroup(8, 2, -1, 120, 120, 7, 360, 360, 0, 0);
                    } else {
                        if (nextBg == 126) {
                            drawSpriteGroup(8, 2, -1, 120, 120, 7, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(264, 0, cacheSlots[nextBg], 120, 120, 7);
                        }
                    }
                    drawParams[currentSprite][4] = fadeLevel;
                    drawParams[currentSprite][5] = 255 - fadeLevel;
                    fadeLevel += 16;
                    if (fadeLevel >= 255) {
                        fadeLevel = 0;
                        currentBg = nextBg;
                        bgTransition = 2;
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 4:
                    if (currentBg == 127) {
                        drawSpriteGroup(8, 2, -1, 120, 120, 7, 360, 360, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(8, 2, -1, 120, 120, 7, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(264, 0, cacheSlots[currentBg], 120, 120, 7);
                        }
                    }
                    drawParams[currentSprite][4] = 255 - fadeLevel;
                    drawParams[currentSprite][5] = fadeLevel;
                    if (nextBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 0, 0);
                    } else {
                        if (nextBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 80, 1, 360, 216, 16777215, 0);
                        } else {
                            drawSpriteGroup(0, 0, cacheSlots[nextBg], 120, 80, 1, (int) ((float) backgroundX * 1.0F) + 0, (int) ((float) backgroundY * 1.0F) + 0, 240, 144);
                        }
                    }
                    if ((bgFlags & 8) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 1, 3);
                    }
                    if ((bgFlags & 16) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 5, 0, 0, 2, 3);
                    }
                    fadeLevel += 16;
                    if (fadeLevel >= 255) {
                        fadeLevel = 0;
                        currentBg = nextBg;
                        bgTransition = 0;
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
                case 5:
                    if (currentBg == 127) {
                        drawSpriteGroup(0, 2, -1, 120, 120, 7, 360, 360, 0, 0);
                    } else {
                        if (currentBg == 126) {
                            drawSpriteGroup(0, 2, -1, 120, 120, 7, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(256, 0, cacheSlots[currentBg], 120, 120, 7);
                        }
                    }
                    if (nextBg == 127) {
                        drawSpriteGroup(8, 2, -1, 120, 120, 8, 360, 360, 0, 0);
                    } else {
                        if (nextBg == 126) {
                            drawSpriteGroup(8, 2, -1, 120, 120, 8, 360, 360, 16777215, 0);
                        } else {
                            drawBitmapPart(264, 0, cacheSlots[nextBg], 120, 120, 8);
                        }
                    }
                    drawParams[currentSprite][4] = fadeLevel;
                    drawParams[currentSprite][5] = 255 - fadeLevel;
                    fadeLevel += 16;
                    if (fadeLevel >= 255) {
                        fadeLevel = 0;
                        currentBg = nextBg;
                        bgTransition = 2;
                    }
                    if ((bgFlags & 4) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 0, 0);
                    }
                    if ((bgFlags & 32) != 0) {
                        drawSpriteGroup(0, 3, -1, 0, 0, 9, 0, 0, 3, 0);
                        break;
                    } else {
                        break;
                    }
            }
        } else {
            // As in the wide layout, a cleared bit 1 means only a flat fill and no transition
            // progress.
            drawSpriteGroup(256, 2, -1, 120, 80, 1, 360, 216, 0, 0);
        }
    }

}
