package com.allevel.ADV_DR_01;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Most of the state restored here is held in static fields, so a restore changes values shared by
 * every instance of this view.
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    /**
     * Restores engine and interpreter state from the private preferences file named after
     * codeName. Reads follow a fixed order that must match the order the values were written in.
     * Each masked int uses the next mask value, so inserting, removing or reordering one read
     * shifts every later key in the same block. Returns the stored f_boot value, or 0 if there is
     * none.
     */
    private int checkSaveSlot() {
        //保存変数をロード
        logMessage("Load_Status");
        // Each codeName has its own preferences file, so saves under different codeName values
        // never share keys.
        SharedPreferences prefs = appContext.getSharedPreferences("ADV_SYSTEM_" + codeName, Context.MODE_PRIVATE);
        int versionCode = prefs.getInt("f_boot", 0);
        logMessage("f_boot:" + versionCode);
        // The restore runs only when f_boot is exactly the current version code plus one. A
        // missing f_boot reads as 0, and any other stored value leaves every field untouched.
        if (versionCode == getVersionCode(appContext) + 1) {
            // Each block starts with a stored key; every int after it is XOR-masked with
            // that key minus one, and the mask drops by one for each int read.
            int key = prefs.getInt("data" + 0, 0) - 1;
            // Each default is the field's current value pre-masked, so a missing entry decodes
            // back to what the field already holds. Example: data0 = 100 gives mask 99 here, 98
            // for data2 and 97 for data3. A stored 102 here decodes to 102 ^ 99 = 5.
            layoutMode = prefs.getInt("data" + 1, layoutMode ^ key) ^ key;
            key--;
            exitFlag = prefs.getInt("data" + 2, exitFlag ^ key) ^ key;
            key--;
            cursorMode = prefs.getInt("data" + 3, cursorMode ^ key) ^ key;
            key--;
            cursorVisible = prefs.getInt("data" + 4, cursorVisible ^ key) ^ key;
            key--;
            int index = 5;
            for (int i = 0; i < 3; i++) {
                codeCg[i] = prefs.getInt("data" + index, codeCg[i] ^ key) ^ key;
                key--;
                index++;
            }
            for (int i = 0; i < 144; i++) {
                // Strings are stored unmasked and take no mask step. In this loop index advances
                // by two per pair while key drops by one.
                imageNames[i] = prefs.getString("data" + index, imageNames[i]);
                index++;
                bankParams[i] = prefs.getInt("data" + index, bankParams[i] ^ key) ^ key;
                key--;
                index++;
            }
            bgmLoops[0] = prefs.getInt("data" + index, bgmLoops[0] ^ key) ^ key;
            key--;
            index++;
            bgmLoops[1] = prefs.getInt("data" + index, bgmLoops[1] ^ key) ^ key;
            key--;
            index++;
            bgmNames[0] = prefs.getString("data" + index, bgmNames[0]);
            index++;
            bgmNames[1] = prefs.getString("data" + index, bgmNames[1]);
            index++;
            animFlags = prefs.getInt("data" + index, animFlags ^ key) ^ key;
            key--;
            index++;
            animProgress = prefs.getInt("data" + index, animProgress ^ key) ^ key;
            key--;
            index++;
            livesBV = prefs.getInt("data" + index, livesBV ^ key) ^ key;
            key--;
            index++;
            bgmStates[0] = prefs.getInt("data" + index, bgmStates[0] ^ key) ^ key;
            key--;
            index++;
            bgmStates[1] = prefs.getInt("data" + index, bgmStates[1] ^ key) ^ key;
            key--;
            index++;
            bgmFlags[0] = prefs.getInt("data" + index, bgmFlags[0] ^ key) ^ key;
            key--;
            index++;
            bgmFlags[1] = prefs.getInt("data" + index, bgmFlags[1] ^ key) ^ key;
            key--;
            index++;
            bgmMode = prefs.getInt("data" + index, bgmMode ^ key) ^ key;
            key--;
            index++;
            frameCounter = prefs.getInt("data" + index, frameCounter ^ key) ^ key;
            key--;
            index++;
            resourceName = prefs.getString("data" + index, resourceName);
            index++;
            logMessage("BLOCK0:" + index);

            // Every block restarts from its own stored key and a fixed base index (10000, 20000 up
            // to 60000), so a field added inside one block does not move the keys of later blocks.
            // Each block must end below the next base: block 0 ends at index 310 and this one at
            // 10468, each cell taking 14 entries.
            key = prefs.getInt("data" + 10000, 0) - 1;
            index = 10001;
            for (int i = 0; i < 32; i++) {
                cellFlags[i] = prefs.getInt("data" + index, cellFlags[i] ^ key) ^ key;
                key--;
                index++;
                cellX[i] = prefs.getInt("data" + index, cellX[i] ^ key) ^ key;
                key--;
                index++;
                cellY[i] = prefs.getInt("data" + index, cellY[i] ^ key) ^ key;
                key--;
                index++;
                cellWidth[i] = prefs.getInt("data" + index, cellWidth[i] ^ key) ^ key;
                key--;
                index++;
                cellHeight[i] = prefs.getInt("data" + index, cellHeight[i] ^ key) ^ key;
                key--;
                index++;
                itemTexts[i] = prefs.getString("data" + index, itemTexts[i]);
                index++;
                drawOrder[i] = prefs.getInt("data" + index, drawOrder[i] ^ key) ^ key;
                key--;
                index++;
                slotXs[i] = prefs.getInt("data" + index, slotXs[i] ^ key) ^ key;
                key--;
                index++;
                slotYs[i] = prefs.getInt("data" + index, slotYs[i] ^ key) ^ key;
                key--;
                index++;
                slotWidths[i] = prefs.getInt("data" + index, slotWidths[i] ^ key) ^ key;
                key--;
                index++;
                slotHeights[i] = prefs.getInt("data" + index, slotHeights[i] ^ key) ^ key;
                key--;
                index++;
                slotStates[i] = prefs.getInt("data" + index, slotStates[i] ^ key) ^ key;
                key--;
                index++;
                slotTexts[i] = prefs.getString("data" + index, slotTexts[i]);
                index++;
                slotColors[i] = prefs.getInt("data" + index, slotColors[i] ^ key) ^ key;
                key--;
                index++;
            }
            selectedIndex = prefs.getInt("data" + index, selectedIndex ^ key) ^ key;
            key--;
            index++;
            drawCount = prefs.getInt("data" + index, drawCount ^ key) ^ key;
            key--;
            index++;
            hoverIndex = prefs.getInt("data" + index, hoverIndex ^ key) ^ key;
            key--;
            index++;
            lastIndex = prefs.getInt("data" + index, lastIndex ^ key) ^ key;
            key--;
            index++;
            lastOffset = prefs.getInt("data" + index, lastOffset ^ key) ^ key;
            key--;
            index++;
            pageStart = prefs.getInt("data" + index, pageStart ^ key) ^ key;
            key--;
            index++;
            offsetY = prefs.getInt("data" + index, offsetY ^ key) ^ key;
            key--;
            index++;
            gaugeLevel = prefs.getInt("data" + index, gaugeLevel ^ key) ^ key;
            key--;
            index++;
            cursorX = prefs.getInt("data" + index, cursorX ^ key) ^ key;
            key--;
            index++;
            cursorY = prefs.getInt("data" + index, cursorY ^ key) ^ key;
            key--;
            index++;
            cursorWidth = prefs.getInt("data" + index, cursorWidth ^ key) ^ key;
            key--;
            index++;
            cursorHeight = prefs.getInt("data" + index, cursorHeight ^ key) ^ key;
            key--;
            index++;
            cursorAlpha = prefs.getInt("data" + index, cursorAlpha ^ key) ^ key;
            key--;
            index++;
            textStart = prefs.getInt("data" + index, textStart ^ key) ^ key;
            key--;
            index++;
            textEnd = prefs.getInt("data" + index, textEnd ^ key) ^ key;
            key--;
            index++;
            lineSpacing = prefs.getInt("data" + index, lineSpacing ^ key) ^ key;
            key--;
            index++;
            rowIndex = prefs.getInt("data" + index, rowIndex ^ key) ^ key;
            key--;
            index++;
            screenId = prefs.getInt("data" + index, screenId ^ key) ^ key;
            key--;
            index++;
            scrollTarget = prefs.getInt("data" + index, scrollTarget ^ key) ^ key;
            key--;
            index++;
            logMessage("BLOCK1:" + index);

            key = prefs.getInt("data" + 20000, 0) - 1;
            // The first three values of block 2 use fixed indices. The running index only starts
            // at 20004, and block 2 ends at 20082.
            softKeys[0] = prefs.getInt("data" + 20001, softKeys[0] ^ key) ^ key;
            key--;
            softKeys[1] = prefs.getInt("data" + 20002, softKeys[1] ^ key) ^ key;
            key--;
            menuFlags = prefs.getInt("data" + 20003, menuFlags ^ key) ^ key;
            key--;
            index = 20004;
            for (int i = 0; i < 16; i++) {
                frameNames[i] = prefs.getString("data" + index, frameNames[i]);
                index++;
            }
            iconCount = prefs.getInt("data" + index, iconCount ^ key) ^ key;
            key--;
            index++;
            bgmVolume = prefs.getInt("data" + index, bgmVolume ^ key) ^ key;
            key--;
            index++;
            seVolume = prefs.getInt("data" + index, seVolume ^ key) ^ key;
            key--;
            index++;
            voiceVolume = prefs.getInt("data" + index, voiceVolume ^ key) ^ key;
            key--;
            index++;
            pendingFlags = prefs.getInt("data" + index, pendingFlags ^ key) ^ key;
            key--;
            index++;
            pageCount = prefs.getInt("data" + index, pageCount ^ key) ^ key;
            key--;
            index++;
            volume = prefs.getInt("data" + index, volume ^ key) ^ key;
            key--;
            index++;
            flagDM = prefs.getInt("data" + index, flagDM ^ key) ^ key;
            key--;
            index++;
            flagDO = prefs.getInt("data" + index, flagDO ^ key) ^ key;
            key--;
            index++;
            flagDP = prefs.getInt("data" + index, flagDP ^ key) ^ key;
            key--;
            index++;
            flagDN = prefs.getInt("data" + index, flagDN ^ key) ^ key;
            key--;
            index++;
            flagDQ = prefs.getInt("data" + index, flagDQ ^ key) ^ key;
            key--;
            index++;
            flagDR = prefs.getInt("data" + index, flagDR ^ key) ^ key;
            key--;
            index++;
            flagDU = prefs.getInt("data" + index, flagDU ^ key) ^ key;
            key--;
            index++;
            charIndex = prefs.getInt("data" + index, charIndex ^ key) ^ key;
            key--;
            index++;
            flagDT = prefs.getInt("data" + index, flagDT ^ key) ^ key;
            key--;
            index++;
            flagDY = prefs.getInt("data" + index, flagDY ^ key) ^ key;
            key--;
            index++;
            flagDZ = prefs.getInt("data" + index, flagDZ ^ key) ^ key;
            key--;
            index++;
            controlFlags = prefs.getInt("data" + index, controlFlags ^ key) ^ key;
            key--;
            index++;
            menuStep = prefs.getInt("data" + index, menuStep ^ key) ^ key;
            key--;
            index++;
            itemCount = prefs.getInt("data" + index, itemCount ^ key) ^ key;
            key--;
            index++;
            menuSelection = prefs.getInt("data" + index, menuSelection ^ key) ^ key;
            key--;
            index++;
            menuScrollA = prefs.getInt("data" + index, menuScrollA ^ key) ^ key;
            key--;
            index++;
            menuScrollB = prefs.getInt("data" + index, menuScrollB ^ key) ^ key;
            key--;
            index++;
            swayAmount = prefs.getInt("data" + index, swayAmount ^ key) ^ key;
            key--;
            index++;
            scrollOffset2 = prefs.getInt("data" + index, scrollOffset2 ^ key) ^ key;
            key--;
            index++;
            valueEI = prefs.getInt("data" + index, valueEI ^ key) ^ key;
            key--;
            index++;
            menuAnimA = prefs.getInt("data" + index, menuAnimA ^ key) ^ key;
            key--;
            index++;
            animTick2 = prefs.getInt("data" + index, animTick2 ^ key) ^ key;
            key--;
            index++;
            iconBase = prefs.getInt("data" + index, iconBase ^ key) ^ key;
            key--;
            index++;
            for (int i = 0; i < 24; i++) {
                choiceOffsets[i] = prefs.getInt("data" + index, choiceOffsets[i] ^ key) ^ key;
                key--;
                index++;
            }
            choiceCount = prefs.getInt("data" + index, choiceCount ^ key) ^ key;
            key--;
            index++;
            choiceCursor = prefs.getInt("data" + index, choiceCursor ^ key) ^ key;
            key--;
            index++;
            choiceTop = prefs.getInt("data" + index, choiceTop ^ key) ^ key;
            key--;
            index++;
            choiceLeft = prefs.getInt("data" + index, choiceLeft ^ key) ^ key;
            key--;
            index++;
            choiceWidth = prefs.getInt("data" + index, choiceWidth ^ key) ^ key;
            key--;
            index++;
            choiceHeight = prefs.getInt("data" + index, choiceHeight ^ key) ^ key;
            key--;
            index++;
            choiceResult = prefs.getInt("data" + index, choiceResult ^ key) ^ key;
            key--;
            index++;
            choiceTimer = prefs.getInt("data" + index, choiceTimer ^ key) ^ key;
            key--;
            index++;
            logMessage("BLOCK2:" + index);

            key = prefs.getInt("data" + 30000, 0) - 1;
            index = 30001;
            for (int i = 0; i < 64; i++) {
                // The decoded int is narrowed to byte before it is stored, so values outside
                // -128..127 wrap; for example, 200 comes back as -56.
                slotUsedBits[i] = (byte) (prefs.getInt("data" + index, slotUsedBits[i] ^ key) ^ key);
                key--;
                index++;
            }
            for (int i = 0; i < 16; i++) {
                for (int j = 0; j < 24; j++) {
                    for (int k = 0; k < 2; k++) {
                        // Positions and params alternate for each k, so the stored sequence
                        // interleaves the two arrays rather than storing one array after the
                        // other.
                        layerSlots[i][j][k] = prefs.getInt("data" + index, layerSlots[i][j][k] ^ key)
                                ^ key;
                        key--;
                        index++;
                        actorParams[i][j][k] = prefs.getInt("data" + index, actorParams[i][j][k] ^ key)
                                ^ key;
                        key--;
                        index++;
                    }
                }
            }
            // Block 3 has a fixed part that ends at 32433: 64 bit entries, 1536 actor values and
            // 26 entries per item. The frame ints of all 32 items together must therefore stay
            // under 7567, or they run into the keys of block 4.
            for (int i = 0; i < 32; i++) {
                entryFlags[i] = prefs.getInt("data" + index, entryFlags[i] ^ key) ^ key;
                key--;
                index++;
                entryTypes[i] = prefs.getInt("data" + index, entryTypes[i] ^ key) ^ key;
                key--;
                index++;
                entryPos[i] = prefs.getInt("data" + index, entryPos[i] ^ key) ^ key;
                key--;
                index++;
                for (int j = 0; j < 3; j++) {
                    entryX[i][j] = prefs.getInt("data" + index, entryX[i][j] ^ key) ^ key;
                    key--;
                    index++;
                    entryY[i][j] = prefs.getInt("data" + index, entryY[i][j] ^ key) ^ key;
                    key--;
                    index++;
                    entryLift[i][j] = prefs.getInt("data" + index, entryLift[i][j] ^ key) ^ key;
                    key--;
                    index++;
                }
                for (int j = 0; j < 8; j++) {
                    entryParams[i][j] = prefs.getInt("data" + index, entryParams[i][j] ^ key) ^ key;
                    key--;
                    index++;
                }
                // A missing count falls back to key itself, so it decodes to 0 (key ^ key). A zero
                // count still consumes one mask step. Elements also default to key, so an absent
                // element decodes to 0 rather than to its old value.
                int frameCount = prefs.getInt("data" + index, key) ^ key;
                key--;
                index++;
                // Only a nonzero count replaces the row. With 0 the previous entryFrame[i] stays
                // in place instead of being emptied.
                if (frameCount != 0) {
                    entryFrame[i] = new int[frameCount];
                    for (int j = 0; j < frameCount; j++) {
                        entryFrame[i][j] = prefs.getInt("data" + index, key) ^ key;
                        key--;
                        index++;
                    }
                }
                linkFlags[i] = prefs.getInt("data" + index, linkFlags[i] ^ key) ^ key;
                key--;
                index++;
                linkGroupX[i] = prefs.getInt("data" + index, linkGroupX[i] ^ key) ^ key;
                key--;
                index++;
                linkGroupY[i] = prefs.getInt("data" + index, linkGroupY[i] ^ key) ^ key;
                key--;
                index++;
                linkX[i] = prefs.getInt("data" + index, linkX[i] ^ key) ^ key;
                key--;
                index++;
                linkY[i] = prefs.getInt("data" + index, linkY[i] ^ key) ^ key;
                key--;
                index++;
            }
            logMessage("BLOCK3:" + index);

            key = prefs.getInt("data" + 40000, 0) - 1;
            index = 40001;
            for (int i = 0; i < 8; i++) {
                cacheFlags[i] = prefs.getInt("data" + index, cacheFlags[i] ^ key) ^ key;
                key--;
                index++;
                cacheSlots[i] = prefs.getInt("data" + index, cacheSlots[i] ^ key) ^ key;
                key--;
                index++;
            }
            bgFlags = prefs.getInt("data" + index, bgFlags ^ key) ^ key;
            key--;
            index++;
            bgTransition = prefs.getInt("data" + index, bgTransition ^ key) ^ key;
            key--;
            index++;
            currentBg = prefs.getInt("data" + index, currentBg ^ key) ^ key;
            key--;
            index++;
            nextBg = prefs.getInt("data" + index, nextBg ^ key) ^ key;
            key--;
            index++;
            backgroundX = prefs.getInt("data" + index, backgroundX ^ key) ^ key;
            key--;
            index++;
            backgroundY = prefs.getInt("data" + index, backgroundY ^ key) ^ key;
            key--;
            index++;
            bgEffectTimer = prefs.getInt("data" + index, bgEffectTimer ^ key) ^ key;
            key--;
            index++;
            bgEffectStep = prefs.getInt("data" + index, bgEffectStep ^ key) ^ key;
            key--;
            index++;
            bgmCurrentNames[0] = prefs.getString("data" + index, bgmCurrentNames[0]);
            index++;
            bgmCurrentNames[1] = prefs.getString("data" + index, bgmCurrentNames[1]);
            index++;
            bgmPreviousNames[0] = prefs.getString("data" + index, bgmPreviousNames[0]);
            index++;
            bgmPreviousNames[1] = prefs.getString("data" + index, bgmPreviousNames[1]);
            index++;
            bgmLocked[0] = prefs.getInt("data" + index, bgmLocked[0] ^ key) ^ key;
            key--;
            index++;
            bgmLocked[1] = prefs.getInt("data" + index, bgmLocked[1] ^ key) ^ key;
            key--;
            index++;
            bankVolumes[0] = prefs.getInt("data" + index, bankVolumes[0] ^ key) ^ key;
            key--;
            index++;
            bankVolumes[1] = prefs.getInt("data" + index, bankVolumes[1] ^ key) ^ key;
            key--;
            index++;
            fadeInTime = prefs.getInt("data" + index, fadeInTime ^ key) ^ key;
            key--;
            index++;
            fadeOutTime = prefs.getInt("data" + index, fadeOutTime ^ key) ^ key;
            key--;
            index++;
            fadeStep = prefs.getInt("data" + index, fadeStep ^ key) ^ key;
            key--;
            index++;
            angle = prefs.getInt("data" + index, angle ^ key) ^ key;
            key--;
            index++;
            zoom = prefs.getInt("data" + index, zoom ^ key) ^ key;
            key--;
            index++;
            errorCode = prefs.getInt("data" + index, errorCode ^ key) ^ key;
            key--;
            index++;
            currentText = prefs.getString("data" + index, currentText);
            index++;
            logMessage("BLOCK4a:" + index);
            // A missing line count decodes to 0 and keeps the current textLines. Lines themselves
            // are unmasked and take no mask step, and an absent line becomes the empty string.
            int lineCount = prefs.getInt("data" + index, key) ^ key;
            key--;
            index++;
            if (lineCount != 0) {
                textLines = new String[lineCount];
                for (int i = 0; i < lineCount; i++) {
                    textLines[i] = prefs.getString("data" + index, "");
                    index++;
                }
            }
            for (int i = 0; i < 8; i++) {
                // Each of the 8 groups carries its own masked length. A zero length leaves that
                // group's previous array unchanged.
                int groupSize = prefs.getInt("data" + index, key) ^ key;
                key--;
                index++;
                if (groupSize != 0) {
                    textGroups[i] = new String[groupSize];
                    for (int j = 0; j < groupSize; j++) {
                        textGroups[i][j] = prefs.getString("data" + index, "");
                        index++;
                    }
                }
            }
            textSpeed = prefs.getInt("data" + index, textSpeed ^ key) ^ key;
            key--;
            index++;
            textColor = prefs.getInt("data" + index, textColor ^ key) ^ key;
            key--;
            index++;
            textSize = prefs.getInt("data" + index, textSize ^ key) ^ key;
            key--;
            index++;
            textLeft = prefs.getInt("data" + index, textLeft ^ key) ^ key;
            key--;
            index++;
            textTop = prefs.getInt("data" + index, textTop ^ key) ^ key;
            key--;
            index++;
            textWidth = prefs.getInt("data" + index, textWidth ^ key) ^ key;
            key--;
            index++;
            textHeight = prefs.getInt("data" + index, textHeight ^ key) ^ key;
            key--;
            index++;
            extraFS = prefs.getInt("data" + index, extraFS ^ key) ^ key;
            key--;
            index++;
            charSpacing = prefs.getInt("data" + index, charSpacing ^ key) ^ key;
            key--;
            index++;
            nameColor = prefs.getInt("data" + index, nameColor ^ key) ^ key;
            key--;
            index++;
            shadowColor = prefs.getInt("data" + index, shadowColor ^ key) ^ key;
            key--;
            index++;
            currentSegment = prefs.getInt("data" + index, currentSegment ^ key) ^ key;
            key--;
            index++;
            segmentCount = prefs.getInt("data" + index, segmentCount ^ key) ^ key;
            key--;
            index++;
            segmentStart = prefs.getInt("data" + index, segmentStart ^ key) ^ key;
            key--;
            index++;
            segmentEnd = prefs.getInt("data" + index, segmentEnd ^ key) ^ key;
            key--;
            index++;
            wrapMode = prefs.getInt("data" + index, wrapMode ^ key) ^ key;
            key--;
            index++;
            alignMode = prefs.getInt("data" + index, alignMode ^ key) ^ key;
            key--;
            index++;
            logMessage("BLOCK4:" + index);

            key = prefs.getInt("data" + 50000, 0) - 1;
            index = 50001;
            // The loop bound is the current slotCount, which this method does not restore. It
            // must equal the count used when the data was written; otherwise every later key in
            // this block is off by some entries and decodes with the wrong mask.
            for (int i = 0; i < slotCount; i++) {
                fragmentText[i] = prefs.getString("data" + index, "");
                index++;
                int dataCount = prefs.getInt("data" + index, key) ^ key;
                key--;
                index++;
                if (dataCount != 0) {
                    // The fragment row is reallocated only for a nonzero count, so a zero keeps
                    // whatever array was there before.
                    charDelays[i] = new int[dataCount];
                    for (int j = 0; j < dataCount; j++) {
                        charDelays[i][j] = prefs.getInt("data" + index, key) ^ key;
                        key--;
                        index++;
                    }
                }
                fragmentActive[i] = prefs.getInt("data" + index, fragmentActive[i] ^ key) ^ key;
                key--;
                index++;
                colorTable[i] = prefs.getInt("data" + index, colorTable[i] ^ key) ^ key;
                key--;
                index++;
                defaultColors[i] = prefs.getInt("data" + index, defaultColors[i] ^ key) ^ key;
                key--;
                index++;
                charWidths[i] = prefs.getInt("data" + index, charWidths[i] ^ key) ^ key;
                key--;
                index++;
                fragmentPos[i] = prefs.getInt("data" + index, fragmentPos[i] ^ key) ^ key;
                key--;
                index++;
                fragmentCounter[i] = prefs.getInt("data" + index, fragmentCounter[i] ^ key) ^ key;
                key--;
                index++;
                flags[i] = prefs.getInt("data" + index, flags[i] ^ key) ^ key;
                key--;
                index++;
                int linkCount = prefs.getInt("data" + index, key) ^ key;
                key--;
                index++;
                if (linkCount != 0) {
                    for (int j = 0; j < linkCount; j++) {
                        // arraysFM[i] is written in place and never reallocated. The stored
                        // linkCount must not exceed the current row length, or this throws
                        // ArrayIndexOutOfBoundsException and the rest of the restore is skipped.
                        arraysFM[i][j] = prefs.getInt("data" + index, key) ^ key;
                        key--;
                        index++;
                    }
                }
            }
            logEnabled = prefs.getInt("data" + index, logEnabled ^ key) ^ key;
            key--;
            index++;
            // logLineCapacity is likewise taken from the current value, not from storage, so it has
            // to match what was saved.
            for (int i = 0; i < logLineCapacity; i++) {
                logLines[i] = prefs.getString("data" + index, logLines[i]);
                index++;
            }
            footerText = prefs.getString("data" + index, footerText);
            index++;
            // There is no decrement after logCount because it is the last masked value of block 5;
            // key is reloaded from data60000 next.
            logCount = prefs.getInt("data" + index, logCount ^ key) ^ key;
            index++;
            logMessage("BLOCK5:" + index);

            // The interpreter block uses fixed indices 60001 to 60004 for pos, sp, flags and the
            // first count before the running index takes over.
            key = prefs.getInt("data" + 60000, 0) - 1;
            settings.pos = prefs.getInt("data" + 60001, settings.pos ^ key) ^ key;
            key--;
            settings.sp = prefs.getInt("data" + 60002, settings.sp ^ key) ^ key;
            key--;
            settings.flags = prefs.getInt("data" + 60003, settings.flags ^ key) ^ key;
            key--;
            int count = prefs.getInt("data" + 60004, key) ^ key;
            key--;
            index = 60005;
            // Each of the four interpreter arrays is prefixed by its own masked length. A zero
            // length leaves the existing array instead of clearing it.
            if (count != 0) {
                settings.labelAddrs = new int[count];
                for (int i = 0; i < count; i++) {
                    settings.labelAddrs[i] = prefs.getInt("data" + index, key) ^ key;
                    key--;
                    index++;
                }
            }
            count = prefs.getInt("data" + index, key) ^ key;
            key--;
            index++;
            if (count != 0) {
                settings.vars = new int[count];
                for (int i = 0; i < count; i++) {
                    settings.vars[i] = prefs.getInt("data" + index, key) ^ key;
                    key--;
                    index++;
                }
            }
            count = prefs.getInt("data" + index, key) ^ key;
            key--;
            index++;
            if (count != 0) {
                settings.callStack = new int[count];
                for (int i = 0; i < count; i++) {
                    settings.callStack[i] = prefs.getInt("data" + index, key) ^ key;
                    key--;
                    index++;
                }
            }
            count = prefs.getInt("data" + index, key) ^ key;
            key--;
            index++;
            if (count != 0) {
                settings.recentLogs = new String[count];
                for (int i = 0; i < count; i++) {
                    // recentLogs has just been allocated, so the default for a missing entry is
                    // null, not an earlier log line. These strings take no mask step.
                    settings.recentLogs[i] = prefs.getString("data" + index, settings.recentLogs[i]);
                    index++;
                }
            }
            settings.labelCount = prefs.getInt("data" + index, settings.labelCount ^ key) ^ key;
            key--;
            index++;
            settings.sysVarCount = prefs.getInt("data" + index, settings.sysVarCount ^ key) ^ key;
            key--;
            index++;
            settings.varCount = prefs.getInt("data" + index, settings.varCount ^ key) ^ key;
            key--;
            index++;
            settings.globalVarCount = prefs.getInt("data" + index, settings.globalVarCount ^ key) ^ key;
            key--;
            index++;
            // stackSize is the last masked value read, so the mask is not advanced after it.
            settings.stackSize = prefs.getInt("data" + index, settings.stackSize ^ key) ^ key;
            index++;
            bankFile = prefs.getString("data" + index, bankFile);
            index++;
            logMessage("BLOCK6:" + index);
            // Both paths return the raw stored f_boot value. A caller can tell whether a restore
            // ran by comparing it with the version code plus one.
            return versionCode;
        }
        return versionCode;
    }

    public int eventCount;
    public int exitFlag;
    int frameCounter;
    public int volume;

    private static Context appContext;
    private static String codeName;
    public static int layoutMode;
    public static int cursorMode;
    public static int cursorVisible;
    private static int[] codeCg = new int[4];
    private static int[] flags;
    private static int pageCount;
    public static String resourceName;
    static String[] labels = new String[32];
    static int menuFlags;
    private static String footerText;
    private static int angle;
    public static String currentText;
    public static String[] textLines;
    public static String[][] textGroups;
    private static int logCount;
    private static String[] imageNames;
    private static int[] bankParams;
    private static int[] bgmLoops;
    private static String[] bgmNames;
    private int lastIndex;
    private static int logEnabled;
    private static String[] logLines;
    private int pageStart;
    private int animFlags;
    private int animProgress;
    private int livesBV;
    private static int[] bgmStates;
    private static int[] bgmFlags;
    private static int bgmMode;
    private int textStart;
    private int textEnd;
    private static int valueEI;
    private static int textSpeed;
    private static int textColor;
    private static int textSize;
    private static int textLeft;
    private static int textTop;
    private static int textWidth;
    private static int textHeight;
    private static int extraFS;
    private static int charSpacing;
    private static int nameColor;
    private static int shadowColor;
    private static int currentSegment;
    private static int segmentCount;
    private static int segmentStart;
    private static int segmentEnd;
    private static int wrapMode;
    private static int alignMode;
    private static int itemCount;
    private static int[] slotUsedBits;
    private static int[][][] layerSlots;
    private static int[][][] actorParams;
    private static int[] entryPos;
    private static int[][] entryX;
    private static int[][] entryY;
    private static int[][] entryLift;
    private static int[][] entryParams;
    private static int[][] entryFrame;
    private static int[] linkFlags;
    private static int[] linkGroupX;
    private static int[] linkGroupY;
    private static int[] linkX;
    private static int[] linkY;
    private static int[] cacheFlags;
    private static int[] cacheSlots;
    private static int bgFlags;
    private static int bgTransition;
    private static int currentBg;
    private static int nextBg;
    private static int backgroundX;
    private static int backgroundY;
    private static int bgEffectTimer;
    private static int bgEffectStep;
    private static String[] bgmCurrentNames;
    private static String[] bgmPreviousNames;
    private static int[] bgmLocked;
    private static int[] bankVolumes;
    private static int controlFlags;
    private static int menuStep;
    private static int menuSelection;
    private static int menuScrollA;
    private static int menuScrollB;
    private static int swayAmount;
    private static int scrollOffset2;
    private static int menuAnimA;
    private static int animTick2;
    private static int iconBase;
    private static int choiceCount;
    private static int choiceCursor;
    private static int choiceTop;
    private static int choiceLeft;
    private static int choiceWidth;
    private static int choiceHeight;
    private static int choiceResult;
    private static int choiceTimer;
    private static int fadeInTime;
    private static int fadeOutTime;
    private static int fadeStep;
    private static int zoom;
    private static int errorCode;
    private static int slotCount;
    private static String[] fragmentText;
    private static int[][] charDelays;
    private static int[] fragmentActive;
    private static int[] colorTable;
    private static int[] defaultColors;
    private static int[] charWidths;
    private static int[] fragmentPos;
    private static int[] fragmentCounter;
    private static int[][] arraysFM;
    private static int logLineCapacity;

    public static ScriptInterpreter settings;
    private String[] frameNames;
    private int iconCount;
    private int scrollTarget;
    private static String bankFile;
    static int[] softKeys;
    private static int bgmVolume;
    private static int seVolume;
    private static int voiceVolume;
    private static int pendingFlags;
    private static int flagDM;
    private static int flagDN;
    private static int flagDO;
    private static int flagDP;
    private static int flagDQ;
    private static int flagDR;
    private static int charIndex;
    private static int flagDT;
    private static int flagDU;
    private static int flagDY;
    private static int flagDZ;
    private static int[] choiceOffsets;
    private static int[] entryFlags;
    private static int[] entryTypes;

    private int selectedIndex;
    private int drawCount;
    private int hoverIndex;
    private int lastOffset;
    private int offsetY;
    private int gaugeLevel;
    private int cursorX;
    private int cursorY;
    private int cursorWidth;
    private int cursorHeight;
    private int cursorAlpha;
    private int lineSpacing;
    private int rowIndex;
    private int screenId;
    private int[] cellFlags;
    private int[] cellX;
    private int[] cellY;
    private int[] cellWidth;
    private int[] cellHeight;
    private String[] itemTexts;
    private int[] drawOrder;
    private int[] slotXs;
    private int[] slotYs;
    private int[] slotWidths;
    private int[] slotHeights;
    private int[] slotStates;
    private String[] slotTexts;
    private int[] slotColors;
}
