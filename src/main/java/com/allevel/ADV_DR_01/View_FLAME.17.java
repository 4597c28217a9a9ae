package com.allevel.ADV_DR_01;

import android.content.Context;
import android.content.res.Resources;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import java.io.InputStream;

/**
 * Surface view that also serves as its own holder callback and Runnable. Most of the script and
 * display state is static, so it is shared by every instance.
 */
public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable{
    public static int cursorMode;
    public static int cursorVisible;
    public static String resourceName;
    public static ScriptInterpreter settings;
    public static String currentText;
    public static String[] textLines;
    static int logIndex;
    private static Context appContext;
    static int tickCount;
    private static int lineCount;
    private static int currentLine;
    private static int displayMode;
    private static int textDrawOffset;
    private static int lineCursor;
    private static int charIndex;
    private static int infoScrollTick;
    private static int textWaitCount;
    private static int infoScroll;
    private static int controlFlags;
    private static int menuStep;
    private static int menuSelection;
    private static int menuScrollA;
    private static int menuScrollB;
    private static int menuAnimA;
    private static int animTick2;
    private static int iconBase;
    public static int drawState;
    private static int speakerIndex;
    private static int requestedSegment;
    private static int currentSegment;
    public static Thread scriptThread;
    public static int keyState;
    static String[] labels = new String[32];
    private static int autoSaveFlag = 0;
    public static int scrollX = 0;
    public static int scrollY = 0;
    private static int pageTimer;
    private static int itemCount;
    /**
     * Maps a shown #list/#grand position to the item's index in the body; it holds up to 28
     * entries.
     */
    private static int[] choiceOffsets;
    private static String savedLabelA;
    private static String savedLabelB;
    /**
     * Group 2 holds keywords highlighted in #txt, filling group 3 starts FlameInitRunnable, and
     * group 7 holds the body of the latest #sel, #dlog, #list, #grand or #menu.
     */
    public static String[][] textGroups;
    private static int[] colorTable;
    /**
     * Per-slot limit: parseFragment stores the position of the end mark, and #info stores the
     * line count it measured in entry 0.
     */
    private static int[] flags;
    private static int logEnabled;
    private int drawCount;
    public Thread mainThread = null;
    private int spriteCount;
    private int[] cellFlags;
    private int[] cellX;
    private int[] cellY;
    private int[] cellWidth;
    private int[] cellHeight;
    private String[] itemTexts;
    private int[] drawOrder;
    public SurfaceHolder holder;

    /**
     * Runs the display directive at settings.pos: #txt, #em, #sel, #dlog, #list, #grand, #menu or
     * #info. Returns -1 after a directive that sets up a text or menu screen, 0 after #em, and 1
     * when nothing at pos matches. Each directive's body runs up to a closing tag that must end in
     * CRLF, and matching ignores case.
     */
    public static int nextId() {
        int lineLimit = 1;
        int ret = 0;
        int i, k, m, len;
        String tstr;
        StringBuffer sb;

        // 自動セーブ
        if (autoSaveFlag == 1) {
            // With autoSaveFlag set, every call copies globalVars[0..15] into sysVars[0..15]
            // before anything else runs.
            for (i = 0; i < 16; i++) {
                settings.sysVars[i] = settings.globalVars[i];
            }
        }

        len = settings.script.length();

        // テキストモード
        if (settings.script.regionMatches(true, settings.pos, "#txt\r\n", 0, 6)) {
            logMemory("ADR:" + settings.pos + ":#TXT");
            k = settings.pos + 6;

            while (k < len && !settings.script.regionMatches(true, k, "#/txt\r\n", 0, 7))
                k++;
            if (k != len) {
                currentText = settings.script.substring(settings.pos + 6, k);

                String tXt_W = currentText;
                if (textGroups[2] != null) {
                    for (int i3 = 0; i3 < tXt_W.length(); i3++) {
                        for (int i4 = 0; i4 < textGroups[2].length; i4++) {
                            int stxt = textGroups[2][i4].length();
                            // Only the first keyword in textGroups[2] that matches at a position
                            // is wrapped; the break means earlier entries win over later ones that
                            // start at the same character.
                            if (tXt_W.regionMatches(true, i3, textGroups[2][i4], 0, stxt)) {
                                sb = new StringBuffer(tXt_W);
                                sb.delete(i3, i3 + stxt);
                                sb.insert(i3, "%x%cffff00" + //
                                        textGroups[2][i4] + //
                                        "%v");
                                tXt_W = sb.toString();
                                sb.setLength(0);

                                logMemory("ADR:" + i3 + "置き換え:" + //
                                        textGroups[2][i4]);
                                // The inserted prefix "%x%cffff00" is 10 characters and the suffix
                                // "%v" is 2, so the keyword grows by 12. Adding length + 11 plus
                                // the loop's own i3++ lands just past "%v". For example, a
                                // 3-letter keyword at 5 becomes 15 characters at 5..19, and
                                // scanning resumes at 20, so the new markup is never matched
                                // again.
                                i3 = i3 + textGroups[2][i4].length() + 11; // 挿入した色指定を飛ばす
                                break;
                            }
                        }
                    }
                }

                currentText = tXt_W;

                // 変数置き換え(%tTIII: T=種類, III=番号 いずれも16進)
                for (i = 0; i < currentText.length(); i++) {
                    if (//
                            i <= currentText.length() - 6 && //
                            currentText.charAt(i) == '%' && //
                            currentText.charAt(i + 1) == 't') {
                        tstr = "0";
                        final int tmpNum_TD = Integer.parseInt(currentText.substring(i + 2, i + 3), 16);
                        final int tmpNumHe_TD = Integer.parseInt(currentText.substring(i + 3, i + 6), 16);
                        switch (tmpNum_TD) {
                            case 0:
                                tstr = Integer.toString(settings.vars[tmpNumHe_TD], 10);
                                break;
                            case 1:
                                tstr = Integer.toString(settings.sysVars[tmpNumHe_TD], 10);
                                break;
                            case 2:
                                tstr = settings.recentLogs[tmpNumHe_TD];
                                break;
                            default:
                                break;
                        }
                        sb = new StringBuffer(currentText);
                        sb.delete(i, i + 6);
                        sb.insert(i, tstr);
                        currentText = sb.toString();
                        sb.setLength(0);
                    }

                    // %r を $ に置き換え
                    if (//
                            i <= //
                            currentText.length() - 2 && //
                            currentText.charAt(i) == '%' && //
                            currentText.charAt(i + 1) == 'r') {
                        sb = new StringBuffer(currentText);
                        sb.delete(i, i + 2);
                        sb.insert(i, "$");
                        currentText = sb.toString();
                        sb.setLength(0);
                    }
                }

                // Lines are split only after all substitutions, so expanded values and the "$"
                // from %r affect the line layout.
                textLines = AppUtil.splitLines(currentText);

                settings.flags |= 0x01;

                logEnabled = 1;

                colorTable[0] = 0x00ffffff;
                displayMode = 1;
                currentLine = 0;
                charIndex = 0;
                lineCursor = 0;
                textWaitCount = 0;
                textDrawOffset = 0;
                pageTimer = 0;
                parseFragment(0, textLines[currentLine]);

                // flags[0] was just set by parseFragment: the position of the end mark in the
                // first line, so a line with an end mark after its first character starts in
                // cursor mode 2.
                if (flags[0] != 0) {
                    cursorMode = 2;
                    cursorVisible = 0;
                } else {
                    cursorVisible = 1;
                }

                // Bit 0x01 of sysVars[6] chooses between message 200 and message 201 for the main
                // handler. appContext must be an ADV_SYSTEM, or the cast throws.
                if ((settings.sysVars[6] & 0x01) == 0) {
                    Message _msgTXT = new Message();
                    _msgTXT.what = 201;
                    ((ADV_SYSTEM) appContext).mainHandler.sendMessage(_msgTXT);

                    // sysVars[5] picks the track for slot 0. In slot 1, bit 0x04 of sysVars[0]
                    // takes precedence over bit 0x01. The menu directives below repeat this same
                    // selection.
                    if (settings.sysVars[5] == 0) {
                        switchTrack(0, 4);
                    } else {
                        switchTrack(0, 13);
                    }

                    if ((settings.sysVars[0] & 0x04) != 0) {
                        switchTrack(1, 22);
                    } else {
                        if ((settings.sysVars[0] & 0x01) == 0) {
                            switchTrack(1, 5);
                        } else {
                            switchTrack(1, 14);
                        }
                    }

                } else {
                    final Message _msgTXT = new Message();
                    _msgTXT.what = 200;
                    ((ADV_SYSTEM) appContext).mainHandler.sendMessage(_msgTXT);
                    switchTrack(0, 13);
                    switchTrack(1, 14);

                    // Both bits 0x01 and 0x40 must be set. These calls run after the 13/14 calls
                    // above, so slots 0 and 1 receive 24 and 7 last.
                    if ((settings.sysVars[6] & 0x41) == 0x41) {
                        switchTrack(0, 24);
                        switchTrack(1, 7);
                    }

                    if (// メニュー
                            (settings.sysVars[6] & 0x11) == 0x11) {
                        cursorMode = 0;
                        cursorVisible = 0;
                    }
                }

                setSoftMenu(0);
                logMemory("ADR:" + k + ":#/TXT");
                System.gc();
            }

            // pos moves only when the closing tag was found. Otherwise it stays on "#txt", the
            // directive is matched again on the next call, and -1 is still returned.
            if (k != len) {
                settings.pos = k + 7;
            }
            return -1;
        }

        if (settings.script.regionMatches(true, settings.pos, "#em", 0, 3)) {
            logMemory("ADR:" + settings.pos + "#em");
            // One hex digit after "#em" selects textGroups 0..15, and the body is assumed to start
            // 6 characters after pos. The closing "#hg\r\n" is 5 characters long.
            i = Integer.parseInt(settings.script.substring(settings.pos + 3, settings.pos + 4), 16);
            k = settings.pos + 6;
            while (k < len && !settings.script.regionMatches(true, k, "#hg\r\n", 0, 5)) {
                k++;
            }
            if (k != len) {
                textGroups[i] = AppUtil.splitLines(settings.script.substring(settings.pos + 6, k));

                // Filling group 3 also starts FlameInitRunnable on a new thread kept in the static
                // field scriptThread.
                if (i == 3) {
                    scriptThread = new Thread(new FlameInitRunnable());
                    scriptThread.start();
                }
            }

            // #em leaves ret at 0, unlike the other directives.
            if (k != len) {
                settings.pos = k + 5;
            }
            return ret;
        }

        // 選択肢
        if (settings.script.regionMatches(true, settings.pos, "#sel", 0, 4)) {
            logMemory("ADR:" + settings.pos + "#sel");
            k = settings.pos + 6;

            while (k < len && !settings.script.regionMatches(true, k, "#/sel\r\n", 0, 7)) {
                k++;
            }
            if (k != len) {
                textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos + 6, k));
                int count = textGroups[7].length;
                // When the body splits into no lines, itemCount keeps its previous value.
                if (count != 0) {
                    for (i = 0; i < count; i++) {
                        for (m = 0; m < textGroups[7][i].length(); m++) {
                            if (m <= textGroups[7][i].length() - 6 && //
                                    textGroups[7][i].charAt(m) == '%' && //
                                    textGroups[7][i].charAt(m + 1) == 't') {
                                tstr = "0";
                                final int tmpNum_TD = Integer.parseInt(textGroups[7][i].substring(m + 2, m + 3), 16);
                                final int tmpNumHe_TD = Integer.parseInt(textGroups[7][i].substring(m + 3, m + 6), 16);
                                switch (tmpNum_TD) {
                                    case 0:
                                        tstr = Integer.toString(settings.vars[tmpNumHe_TD], 10);
                                        break;
                                    case 1:
                                        tstr = Integer.toString(settings.sysVars[tmpNumHe_TD], 10);
                                        break;
                                    case 2:
                                        tstr = settings.recentLogs[tmpNumHe_TD];
                                        break;
                                    default:
                                        break;
                                }
                                sb = new StringBuffer(textGroups[7][i]);
                                sb.delete(m, m + 6);
                                sb.insert(m, tstr);
                                textGroups[7][i] = sb.toString();
                                sb.setLength(0);
                            }
                        }

                        // Each option line gets %t substitution but not %r, and goes to slot i +
                        // 3; itemCount is one less than the number of lines.
                        clearSavedSlot(i + 3);
                        parseFragment(i + 3, textGroups[7][i]);
                    }

                    itemCount = count - 1;
                }

                clearSavedSlot(32);
                // Slot 32 is filled from recentLogs[0] before savedLabelA/B are written back, so
                // it shows the label the script set, not the restored one.
                parseFragment(32, settings.recentLogs[0]);
                // 退避していたラベルを戻す
                settings.recentLogs[0] = savedLabelA;
                settings.recentLogs[1] = savedLabelB;
                currentSegment = 0xff;
                requestedSegment = 0xff;
                startSceneB(1);
                speakerIndex = 0xff;
                startSceneA(1);
                controlFlags = 1;
                menuStep = 0;
                // -1 means no option is selected yet.
                menuSelection = -1;
                displayMode = 4;
                menuScrollA = 0;
                menuScrollB = 0;
                menuAnimA = 0;
                animTick2 = 0;

                settings.flags |= 0x01;

                logEnabled = 0;

                if (settings.sysVars[5] == 0) {
                    switchTrack(0, 4);
                } else {
                    switchTrack(0, 13);
                }

                if ((settings.sysVars[0] & 0x04) != 0) {
                    switchTrack(1, 22);
                } else {
                    if ((settings.sysVars[0] & 0x01) == 0) {
                        switchTrack(1, 5);
                    } else {
                        switchTrack(1, 14);
                    }
                }

                setSoftMenu(0);
            }

            if (k != len) {
                settings.pos = k + 7;
            }
            return -1;
        }

        if (settings.script.regionMatches(true, settings.pos, "#dlog", 0, 5)) {
            logMemory("ADR:" + settings.pos + "#dlog");
            k = settings.pos + 6;

            while (k < len && !settings.script.regionMatches(true, k, "#/dlog\r\n", 0, 8)) {
                k++;
            }
            if (k != len) {
                textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos + 7, k));
                int count = textGroups[7].length;

                if (count != 0) {
                    clearSavedSlot(32);
                    // In #dlog the first body line goes to slot 32 instead of a heading slot, and
                    // the remaining lines go to slots 3 and up.
                    parseFragment(32, textGroups[7][0]);

                    for (i = 1; i < count; i++) {
                        clearSavedSlot(i + 3 - 1);
                        parseFragment(i + 3 - 1, textGroups[7][i]);
                    }

                    // itemCount is two less than the line count. For example, 4 lines give a title
                    // plus options in slots 3, 4 and 5, with itemCount 2.
                    itemCount = count - 2;
                }

                currentSegment = 0xff;
                requestedSegment = 0xff;
                startSceneB(1);
                speakerIndex = 0xff;
                startSceneA(1);
                controlFlags = 16;
                menuStep = 0;
                menuSelection = -1;
                displayMode = 4;

                // With itemCount 1 the first entry starts selected; in every other case
                // menuSelection stays -1.
                if (itemCount == 1) {
                    menuSelection = 0;
                }

                menuScrollA = 0;
                menuScrollB = 0;
                menuAnimA = 0;
                animTick2 = 0;

                settings.flags |= 0x01;

                logEnabled = 0;

                if (settings.sysVars[5] == 0) {
                    switchTrack(0, 4);
                } else {
                    switchTrack(0, 13);
                }

                if ((settings.sysVars[0] & 0x04) != 0) {
                    switchTrack(1, 22);
                } else {
                    if ((settings.sysVars[0] & 0x01) == 0) {
                        switchTrack(1, 5);
                    } else {
                        switchTrack(1, 14);
                    }
                }

                setSoftMenu(0);
            }

            if (k != len) {
                settings.pos = k + 8;
            }
            return -1;
        }

        // リスト
        if (settings.script.regionMatches(true, settings.pos, "#list", 0, 5)) {
            logMemory("ADR:" + settings.pos + "#list");
            // Skips "#list" plus two more characters before reading the flag base with readValue.
            settings.pos += 7;
            int base = settings.readValue();

            if (base != -1) {
                settings.matchToken("\r\n");
                k = settings.pos;

                while (k < len && !settings.script.regionMatches(true, k, "#/list\r\n", 0, 8)) {
                    k++;
                }
                if (k != len) {
                    textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos, k));
                    int count = textGroups[7].length;

                    if (count != 0) {
                        for (i = 0; i < count; i++) {
                            for (m = 0; m < textGroups[7][i].length(); m++) {
                                if (m <= textGroups[7][i].length() - 6 && //
                                        textGroups[7][i].charAt(m) == '%' && //
                                        textGroups[7][i].charAt(m + 1) == 't') {
                                    tstr = "0";
                                    final int tmpNum_TD = Integer.parseInt(textGroups[7][i].substring(m + 2, m + 3), 16);
                                    final int tmpNumHe_TD = Integer//
                                            .parseInt(textGroups[7][i].substring(m + 3, m + 6), 16);
                                    switch (tmpNum_TD) {
                                        case 0:
                                            tstr = Integer.toString(settings.vars[tmpNumHe_TD], 10);
                                            break;
                                        case 1:
                                            tstr = Integer.toString(settings.sysVars[tmpNumHe_TD], 10);
                                            break;
                                        case 2:
                                            tstr = settings.recentLogs[tmpNumHe_TD];
                                            break;
                                        default:
                                            break;
                                    }
                                    sb = new StringBuffer(textGroups[7][i]);
                                    sb.delete(m, m + 6);
                                    sb.insert(m, tstr);
                                    textGroups[7][i] = sb.toString();
                                    sb.setLength(0);
                                }
                            }
                        }

                        clearSavedSlot(3);
                        parseFragment(3, textGroups[7][0]);

                        int viewCmpnt = count > 29 ? 29 : count;
                        int shownNum = 0;

                        // 有効な項目だけを表示
                        for (m = 0; m < viewCmpnt - 1; m++) {
                            // Only items whose flag vars[base + m] is non-zero are shown, packed
                            // into slots 4 and up. choiceOffsets maps the shown position to the
                            // item's index in the body. For example, flags 1,0,1 give slots 4 and
                            // 5 with choiceOffsets {0, 2} and itemCount 2.
                            if (settings.vars[base + m] != 0) {
                                clearSavedSlot(shownNum + 4);
                                parseFragment(shownNum + 4, textGroups[7][m + 1]);
                                choiceOffsets[shownNum] = m;
                                shownNum++;
                            }
                        }
                        itemCount = shownNum;
                    }

                    clearSavedSlot(32);

                    // More than four shown items selects the label from recentLogs[1] instead of
                    // recentLogs[0] for slot 32.
                    if (itemCount > 4) {
                        parseFragment(32, settings.recentLogs[1]);
                    } else {

                        parseFragment(32, settings.recentLogs[0]);
                    }
                    // 退避していたラベルを戻す
                    settings.recentLogs[0] = savedLabelA;
                    settings.recentLogs[1] = savedLabelB;

                    currentSegment = 0xff;
                    requestedSegment = 0xff;
                    startSceneB(1);
                    speakerIndex = 0xff;
                    startSceneA(1);

                    int n;
                    // vars[0] holds an item index in the body, not a shown position. If it names a
                    // shown item, that item is preselected. Otherwise vars[0] is reset to the
                    // first shown item. With no shown items, n and itemCount are both 0, and
                    // vars[0] takes whatever choiceOffsets[0] still holds.
                    for (n = 0; n < itemCount; n++) {
                        if (choiceOffsets[n] == settings.vars[0]) {
                            menuSelection = n;
                            break;
                        }
                    }

                    if (n == itemCount) {
                        settings.vars[0] = choiceOffsets[0];
                        menuSelection = 0;
                    }

                    controlFlags = 4;
                    menuStep = 0;
                    displayMode = 4;
                    menuScrollA = 0;
                    menuScrollB = 0;
                    menuAnimA = 0;
                    animTick2 = 0;
                    iconBase = base;

                    settings.flags |= 0x01;

                    logEnabled = 0;

                    if (settings.sysVars[5] == 0) {
                        switchTrack(0, 4);
                    } else {
                        switchTrack(0, 13);
                    }

                    if ((settings.sysVars[0] & 0x04) != 0) {
                        switchTrack(1, 22);
                    } else {
                        if ((settings.sysVars[0] & 0x01) == 0) {
                            switchTrack(1, 5);
                        } else {
                            switchTrack(1, 14);
                        }
                    }

                    setSoftMenu(0);
                }
            } else {
                // When readValue returns -1, k = len leaves pos on "#list", and -1 is still
                // returned.
                k = len;
            }

            if (k != len) {
                settings.pos = k + 8;
            }
            ret = -1;
        }

        else if (settings.script.regionMatches(true, settings.pos, "#grand", 0, 6)) {
            logMemory("ADR:" + settings.pos + "#grand");
            // "#grand" works like #list, with a longer header, controlFlags 32 and a 9-character
            // closing tag.
            settings.pos += 8;
            int base = settings.readValue();

            if (base != -1) {
                settings.matchToken("\r\n");
                k = settings.pos;

                while (k < len && !settings.script.regionMatches(true, k, "#/grand\r\n", 0, 9)) {
                    k++;
                }
                if (k != len) {
                    textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos, k));
                    int count = textGroups[7].length;

                    if (count != 0) {
                        for (i = 0; i < count; i++) {
                            for (m = 0; m < textGroups[7][i].length(); m++) {
                                if (m <= textGroups[7][i].length() - 6 && //
                                        textGroups[7][i].charAt(m) == '%' && //
                                        textGroups[7][i].charAt(m + 1) == 't') {
                                    tstr = "0";
                                    final int tmpNum_TD = Integer.parseInt(textGroups[7][i].substring(m + 2, m + 3), 16);
                                    final int tmpNumHe_TD = Integer.parseInt(textGroups[7][i].substring(m + 3, m + 6), 16);
                                    switch (tmpNum_TD) {
                                        case 0:
                                            tstr = Integer.toString(settings.vars[tmpNumHe_TD], 10);
                                            break;
                                        case 1:
                                            tstr = Integer.toString(settings.sysVars[tmpNumHe_TD], 10);
                                            break;
                                        case 2:
                                            tstr = settings.recentLogs[tmpNumHe_TD];
                                            break;
                                        default:
                                            break;
                                    }
                                    sb = new StringBuffer(textGroups[7][i]);
                                    sb.delete(m, m + 6);
                                    sb.insert(m, tstr);
                                    textGroups[7][i] = sb.toString();
                                    sb.setLength(0);
                                }
                            }
                        }

                        clearSavedSlot(3);
                        parseFragment(3, textGroups[7][0]);

                        int viewCmpnt = count > 29 ? 29 : count;
                        int shownNum = 0;

                        // 有効な項目だけを表示
                        for (m = 0; m < viewCmpnt - 1; m++) {
                            if ((settings.vars[base + m] != 0)) {
                                clearSavedSlot(shownNum + 4);
                                parseFragment(shownNum + 4, textGroups[7][m + 1]);
                                choiceOffsets[shownNum] = m;
                                shownNum++;
                            }
                        }
                        itemCount = shownNum;
                    }

                    clearSavedSlot(32);

                    if (itemCount > 4) {
                        parseFragment(32, settings.recentLogs[1]);
                    } else {

                        parseFragment(32, settings.recentLogs[0]);
                    }
                    // 退避していたラベルを戻す
                    settings.recentLogs[0] = savedLabelA;
                    settings.recentLogs[1] = savedLabelB;

                    currentSegment = 0xff;
                    requestedSegment = 0xff;
                    startSceneB(1);
                    speakerIndex = 0xff;
                    startSceneA(1);

                    int n;
                    for (n = 0; n < itemCount; n++) {
                        if (choiceOffsets[n] == settings.vars[0]) {
                            menuSelection = n;
                            break;
                        }
                    }

                    if (n == itemCount) {
                        settings.vars[0] = choiceOffsets[0];
                        menuSelection = 0;
                    }

                    controlFlags = 32;
                    menuStep = 0;
                    displayMode = 4;
                    menuScrollA = 0;
                    menuScrollB = 0;
                    menuAnimA = 0;
                    animTick2 = 0;
                    iconBase = base;

                    settings.flags |= 0x01;

                    logEnabled = 0;

                    if (settings.sysVars[5] == 0) {
                        switchTrack(0, 4);
                    } else {
                        switchTrack(0, 13);
                    }

                    if ((settings.sysVars[0] & 0x04) != 0) {
                        switchTrack(1, 22);
                    } else {
                        if ((settings.sysVars[0] & 0x01) == 0) {
                            switchTrack(1, 5);
                        } else {
                            switchTrack(1, 14);
                        }
                    }

                    setSoftMenu(0);
                }
            } else {
                k = len;
            }

            if (k != len) {
                settings.pos = k + 9;
            }
            ret = -1;
        }

        else {
            // メニュー
            if (settings.script.regionMatches(true, settings.pos, "#menu", 0, 5)) {
                logMemory("ADR:" + settings.pos + "#menu");
                k = settings.pos + 7;

                while (k < len && !settings.script.regionMatches(true, k, "#/menu\r\n", 0, 8)) {
                    k++;
                }
                if (k != len) {
                    textGroups[7] = AppUtil.splitLines(settings.script.substring(settings.pos + 7, k));
                    int count = textGroups[7].length;
                    if (count != 0) {
                        clearSavedSlot(3);
                        parseFragment(3, textGroups[7][0]);

                        // #menu has no %t substitution and no flag filtering. Lines beyond 29 are
                        // dropped, so there are at most 28 items after the heading.
                        if (count > 29) {
                            count = 29;
                        }
                        for (i = 0; i < count - 1; i++) {
                            clearSavedSlot(i + 4);
                            parseFragment(i + 4, textGroups[7][i + 1]);
                        }

                        count--;
                        itemCount = count;
                    }

                    controlFlags = 8;
                    menuStep = 0;
                    menuSelection = -1;
                    displayMode = 4;
                    menuScrollA = 0;
                    menuScrollB = 0;
                    menuAnimA = 0;
                    animTick2 = 0;

                    settings.flags |= 0x01;

                    logEnabled = 0;

                    if (settings.sysVars[5] == 0) {
                        switchTrack(0, 4);
                    } else {
                        switchTrack(0, 13);
                    }

                    if ((settings.sysVars[0] & 0x04) != 0) {
                        switchTrack(1, 22);
                    } else {
                        if ((settings.sysVars[0] & 0x01) == 0) {
                            switchTrack(1, 5);
                        } else {
                            switchTrack(1, 14);
                        }
                    }

                    setSoftMenu(0);
                }

                if (k != len) {
                    settings.pos = k + 8;
                }
                return -1;
            }

            // Requires CRLF right after "#info". The body starts at pos + 7, and the closing tag
            // is 8 characters.
            if (settings.script.regionMatches(true, settings.pos, "#info\r\n", 0, 7)) // 情報
            {
                logMemory("ADR:" + settings.pos + ":#INFO");
                k = settings.pos + 7;

                while (k < len && !settings.script.regionMatches(true, k, "#/info\r\n", 0, 8)) {
                    k++;
                }
                if (k != len) {
                    currentText = settings.script.substring(settings.pos + 7, k);
                    String tXt_W = currentText;
                    for (int i3 = 0; i3 < tXt_W.length(); i3++) {
                        // Each CRLF becomes a single "$". The text shrinks by one per pair, and i3
                        // then points at the character that followed the pair, so consecutive
                        // pairs are all converted.
                        if (tXt_W.regionMatches(true, i3, "\r\n", 0, 2)) {
                            sb = new StringBuffer(tXt_W);
                            sb.delete(i3, i3 + 2);
                            sb.insert(i3, "$");
                            tXt_W = sb.toString();
                            sb.setLength(0);
                        }
                    }

                    currentText = tXt_W;

                    textLines = AppUtil.splitLines(currentText);

                    settings.flags |= 0x01;

                    logEnabled = 0;

                    switchTrack(1, 8);
                    setSoftMenu(0);
                    colorTable[0] = 0x00ffffff;
                    displayMode = 2;
                    currentLine = 0;
                    charIndex = 0;
                    lineCursor = 0;
                    textWaitCount = 0;
                    textDrawOffset = 0;
                    pageTimer = 0;
                    parseFragment(0, textLines[currentLine]);

                    // 枠に収まる行数を数える
                    for (; fitsInBox(0, lineCount, lineLimit); lineLimit++) {
                    }

                    flags[0] = lineLimit;
                    infoScroll = 0;
                    infoScrollTick = 0;

                    logMemory("ADR:" + k + ":#/INFO");
                }

                if (k != len) {
                    settings.pos = k + 8;
                }
                return -1;
            }

            // No directive matched at pos. pos is left unchanged and 1 is returned.
            ret = 1;
        }

        return ret;
    }

    // スロット削除
    private void clearSlot(int id) {
        // A cell is counted in drawCount only when bit 1 is set and bit 2 is clear. Clearing such
        // a cell drops the count by one and zeroes the top entry of drawOrder.
        if ((cellFlags[id] & 1) != 0 && (cellFlags[id] & 2) == 0) {
            drawCount--;
            drawOrder[drawCount] = 0;
        }

        // Every per-cell array is reset for id, so id must be a valid index into all of them.
        cellFlags[id] = 0;
        cellX[id] = 0;
        cellY[id] = 0;
        cellWidth[id] = 0;
        cellHeight[id] = 0;
        itemTexts[id] = null;
    }

    // スクリプトリソースの読み込み
    private static void loadScriptResource(String name) {
        logMessage("RES_name(C):" + name);
        resourceName = name;
        Resources r = appContext.getResources();
        byte data[] = null;

        try {
            InputStream fis = r.openRawResource(RawResourceLookup.resourceIdFor(name));
            // The buffer is sized from available(), and the data is read with a single read call.
            data = new byte[fis.available()];
            fis.read(data);
            fis.close();
        } catch (Exception e) {
        }
        // The key depends only on the file length, for example 1000 bytes gives 1000 & 0xFF =
        // 0xE8. Data must therefore hold the whole file before decoding.
        int key = data.length & 0xFF;// 解析キー

        DecodeFilter(data, data.length, key); // 簡易暗号

        // The old script is dropped before decoding so it can be collected while the new string is
        // built.
        settings.script = "";// フラッシュ
        System.gc();// GC動作
        try {
            // Decoded as Shift_JIS. If decoding throws, script stays "".
            settings.script = new String(data, "SJIS");
        } catch (Exception e) {
        }
    }
}
