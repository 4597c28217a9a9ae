package com.allevel.ADV_DR_01;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class View_FLAME extends SurfaceView implements
        SurfaceHolder.Callback, Runnable {

    static int activeSlot;
    static String[] labels = new String[32];

    /* per map cell: [0] = frame id, [1] low nibble = facing/shape kind */
    private static int[][][] layerSlots;
    /**
     * Each group has four entries, at index (i << 2) + n. Bit 0x01 means active and 0x02 marks a
     * nonzero kind. Bits 0x10, 0x20, 0x40 and 0x80 mark shape kinds 1, 2, 3 and 4.
     */
    private static int[] entryFlags;
    /* low byte = kind, higher bits = per-entry metadata */
    private static int[] entryTypes;
    /* map cell this entry came from, row * 1000 + column */
    private static int[] entryPos;
    private static int[][] entryFrame;
    private static int[][] entryX;
    private static int[][] entryY;
    private static int[][] entryLift;
    /**
     * Rows need at least 8 values. Index 7 holds the type bits above the kind byte.
     */
    private static int[][] entryParams;
    private static int[] linkFlags;
    private static int[] linkGroupX;
    private static int[] linkGroupY;
    private static int[] linkX;
    private static int[] linkY;

    /* ==================== Entry lifecycle ==================== */

    private static void initSlot(int i, int f, int p, int t, int ox, int sy, int sw) {
        /* remember which other entry of the group was active, then clear them */
        int prevAction = 4;
        int prevDetail = 0;
        // This scan must run before the clear below. If several siblings are active, the last
        // match wins, so slot 3 beats 1 and 1 beats 0. A prevAction of 4 means none was active.
        if ((entryFlags[i << 2] & 0x01) != 0) {
            prevAction = 0;
            prevDetail = entryFlags[i << 2];
        }
        if ((entryFlags[(i << 2) + 1] & 0x01) != 0) {
            prevAction = 1;
            prevDetail = entryFlags[(i << 2) + 1];
        }
        if ((entryFlags[(i << 2) + 3] & 0x01) != 0) {
            prevAction = 3;
            prevDetail = entryFlags[(i << 2) + 3];
        }
        entryFlags[i << 2] = 0;
        entryFlags[(i << 2) + 1] = 0;
        entryFlags[(i << 2) + 3] = 0;
        int s = (i << 2) + 2;
        // Type 0x0b only deactivates this slot and leaves its other state untouched.
        if (t == 0x0b) {
            entryFlags[s] = 0;
        } else {
            /* keep the previous state of this slot */
            if (t == 8) {
                // This is saved before entryFrame[s] is replaced below, so params 3 to 6 hold the
                // outgoing frame, flags and cell of this slot.
                entryParams[s][3] = entryFrame[s][0];
                if (entryFrame[s].length > 1) {
                    entryParams[s][4] = entryFrame[s][1];
                }
                entryParams[s][5] = entryFlags[s];
                entryParams[s][6] = entryPos[s];
            }
            entryFlags[s] = 0x01;
            if ((layerSlots[f][p][1] & 0x0f) == 1) {
                entryFlags[s] |= 0x10;
            }
            if ((layerSlots[f][p][1] & 0x0f) == 3) {
                entryFlags[s] |= 0x40;
            }
            if ((layerSlots[f][p][1] & 0x0f) == 4) {
                entryFlags[s] |= 0x80;
            }
            if ((layerSlots[f][p][1] & 0x0f) == 2) {
                entryFlags[s] |= 0x20;
                entryFrame[s] = new int[2];
                // Shape 2 takes its second frame from the next cell. Such a cell must not be the
                // last in its row, or the read goes out of bounds.
                entryFrame[s][1] = layerSlots[f][p + 1][0];
            } else {
                entryFrame[s] = new int[1];
            }
            entryTypes[s] = t;
            // This relies on p staying below 1000 so that distinct cells get distinct values.
            entryPos[s] = ((f * 1000) + p);
            int kind = t & 0xff;
            if (kind != 0) {
                entryFlags[s] |= 0x02;
            }
            entryFrame[s][0] = layerSlots[f][p][0];
            switch (kind) {
                case 0:
                    entryX[s][0] = ox;
                    entryY[s][0] = sy;
                    break;
                case 1: {
                    /* step count to reach the midpoint with a ramping step of sw + 1 */
                    int w = sw + 1;
                    entryX[s][2] = ox;
                    entryX[s][1] = entryX[s][0];
                    entryY[s][0] = sy;
                    int drop = 0;
                    int cur = 0;
                    int pos = entryX[s][0];
                    if (entryX[s][2] > entryX[s][0]) {
                        // The start is the slot's existing x, not ox, and entryX[s][1] keeps it.
                        // Each trip grows the step by w. For example, start 0, target 100 and sw 9
                        // give w 10 and a limit of 45. Positions go 10, 30, 60, so drop is 3.
                        while (((entryX[s][0] + entryX[s][2]) >> 1) - (w >> 1) >= pos) {
                            cur = cur + w;
                            pos = pos + cur;
                            drop++;
                        }
                    } else {
                        while (((entryX[s][0] + entryX[s][2]) >> 1) + (w >> 1) <= pos) {
                            cur = cur + w;
                            pos = pos - cur;
                            drop++;
                        }
                    }
                    entryParams[s][1] = drop;
                    entryParams[s][5] = drop;
                    entryParams[s][6] = w;
                    entryParams[s][0] = 0;
                    entryParams[s][2] = 0;
                    break;
                }
                case 2:
                case 3:
                case 4:
                case 9: {
                    /* trip count from a ramping step walked up to ox */
                    if (kind == 9) {
                        entryX[s][0] = ox - 21;
                    } else {
                        entryX[s][0] = ox - 45;
                    }
                    entryX[s][2] = ox;
                    entryY[s][0] = sy;
                    int trips = 0;
                    int cur = 0;
                    int pos = entryX[s][0];
                    // After k trips, pos is start + k(k+1)/2, and the loop stops once pos passes
                    // ox. From ox - 45 this gives 10 trips with a final step of 10. From ox - 21
                    // it gives 7 trips with a final step of 7.
                    while (entryX[s][2] >= pos) {
                        cur++;
                        pos = pos + cur;
                        trips++;
                    }
                    entryParams[s][0] = cur;
                    entryParams[s][1] = trips;
                    int last = entryX[s][2];
                    // This walks back from ox by steps 10, 9, ... 1. With 10 trips, last is ox -
                    // 55, or ox + 55 for kind 4.
                    for (int g = 0; g < entryParams[s][1]; g++) {
                        if (kind == 4) {
                            last = last + cur;
                        } else {
                            last = last - cur;
                        }
                        cur--;
                    }
                    if (kind == 3 || kind == 9) {
                        entryX[s][0] = ox;
                    } else {
                        entryX[s][0] = last;
                    }
                    entryParams[s][2] = 0;
                    entryParams[s][7] = entryTypes[s] & ~0xff;
                    ensureBankLoaded(entryFrame[s][0]);
                    break;
                }
                case 5:
                case 6:
                case 7:
                case 10: {
                    /* trip count from a ramping step walked from ox */
                    entryX[s][0] = ox;
                    if (kind == 10) {
                        entryX[s][2] = ox + 21;
                    } else {
                        entryX[s][2] = ox + 45;
                    }
                    entryY[s][0] = sy;
                    int trips = 0;
                    int cur = 0;
                    int pos = entryX[s][0];
                    while (entryX[s][2] >= pos) {
                        cur++;
                        pos = pos + cur;
                        trips++;
                    }
                    entryParams[s][1] = trips;
                    if (kind == 5) {
                        // With 10 trips, pos ends at ox + 55. So kind 5 ends at ox + 12 and kind 6
                        // at ox + 55. Kind 10 ends at its own overshoot of ox + 28, and kind 7
                        // keeps ox + 45.
                        entryX[s][2] = pos - 43;
                    }
                    if (kind == 6 || kind == 10) {
                        entryX[s][2] = pos;
                    }
                    entryParams[s][0] = 0;
                    entryParams[s][2] = 0;
                    break;
                }
                case 8: {
                    /* trip count from a ramping step walked from ox-45 */
                    entryX[s][0] = ox - 45;
                    entryX[s][2] = ox;
                    entryY[s][0] = sy;
                    int trips = 0;
                    int cur = 0;
                    int pos = entryX[s][0];
                    while (entryX[s][2] >= pos) {
                        cur++;
                        pos = pos + cur;
                        trips++;
                    }
                    entryX[s][0] = ox;
                    entryParams[s][0] = cur;
                    entryParams[s][1] = trips;
                    entryParams[s][2] = 0;
                    entryParams[s][7] = entryTypes[s] & ~0xff;
                    ensureBankLoaded(entryFrame[s][0]);
                    break;
                }
                case 12:
                    entryX[s][2] = entryX[s][0] = ox;
                    entryY[s][2] = entryY[s][0] = sy;
                    entryLift[s][2] = entryLift[s][0];
                    entryParams[s][0] = sw;
                    entryParams[s][1] = 0;
                    entryParams[s][7] = entryTypes[s] & ~0xff;
                    break;
                default:
                    break;
            }
            /* copy the new state into linked entries tied to this map cell */
            for (int l = 0; l < 32; l++) {
                // Only links with bit 0 set and bits 1-2 clear that watch cell (f, p) are copied
                // to. linkFlags must hold at least 32 entries.
                if ((linkFlags[l] & 0x01) != 0 && (linkFlags[l] & 0x06) == 0
                        && linkX[l] == f && linkY[l] == p) {
                    // Bits 4-5 of the link pick a slot within the same group of four, which can be
                    // s itself.
                    int r = (((linkFlags[l] & 0x30) >> 4) & 0x03) + (s & ~0x03);
                    for (int g = 0; g < 8; g++) {
                        entryParams[r][g] = entryParams[s][g];
                    }
                    if ((entryTypes[s] & 0xff) == 0x08) {
                        if (prevAction == 4) {
                            entryTypes[r] = (entryTypes[r] & ~0xff) | 0x03;
                        } else {
                            // The sibling's frame and cell are still readable here because only
                            // its flags were zeroed above. prevDetail holds its flags from before
                            // that clear.
                            entryParams[r][3] = entryFrame[(s & ~0x03) + prevAction][0];
                            if (entryFrame[(s & ~0x03) + prevAction].length > 1) {
                                entryParams[r][4] = entryFrame[(s & ~0x03) + prevAction][1];
                            }
                            entryParams[r][5] = prevDetail;
                            entryParams[r][6] = entryPos[(s & ~0x03) + prevAction];
                        }
                    }
                    int l2 = linkGroupX[l];
                    int l3 = linkGroupY[l];
                    // Only bits 0x01 and 0x02 carry over. Shape bits, frames and cell come from
                    // the link's own cell (linkGroupX, linkGroupY).
                    entryFlags[r] = entryFlags[s] & 0x03;
                    entryTypes[r] = entryTypes[s];
                    if ((layerSlots[l2][l3][1] & 0x0f) == 1) {
                        entryFlags[r] |= 0x10;
                    }
                    if ((layerSlots[l2][l3][1] & 0x0f) == 3) {
                        entryFlags[r] |= 0x40;
                    }
                    if ((layerSlots[l2][l3][1] & 0x0f) == 4) {
                        entryFlags[r] |= 0x80;
                    }
                    if ((layerSlots[l2][l3][1] & 0x0f) == 2) {
                        entryFlags[r] |= 0x20;
                        entryFrame[r] = new int[2];
                        entryFrame[r][1] = layerSlots[l2][l3 + 1][0];
                    } else {
                        entryFrame[r] = new int[1];
                    }
                    entryPos[r] = ((l2 * 1000) + l3);
                    entryFrame[r][0] = layerSlots[l2][l3][0];
                    for (int d = 0; d < 3; d++) {
                        entryX[r][d] = entryX[s][d];
                        entryY[r][d] = entryY[s][d];
                        entryLift[r][d] = entryLift[s][d];
                    }
                }
            }
        }
    }

}
