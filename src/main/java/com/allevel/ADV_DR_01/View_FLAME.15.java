package com.allevel.ADV_DR_01;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class View_FLAME extends SurfaceView implements SurfaceHolder.Callback, Runnable {
	public static int                layoutMode;
	public static int                displayState;
	public static String             titleText;
	public static ScriptInterpreter  settings;
	static SurfaceView               instance;
	private static Context           appContext;
	static int                       frameCount;
	private static long              lastCmTime;
	private static int               voiceFlags;
	private static int               purchaseState;
	private static int               inputMode;
	private static String            titleId;
	private static int               backX;
	private static int               backY;
	private static int               waitMode;
	private static int               waitCount;
	private static int               waitTime;
	public static int                stageIndex;
	private static String            currentLog;
	private static int               errorCode;
	public static int                stageCount;
	public static Thread             loadThread;
	public static int                tick;
	static String[]                  labels = new String[32];
	private static int               syncMode = 0;
	/**
	 * Both intervals are compared against System.currentTimeMillis(), so they are in milliseconds.
	 */
	private static int               cmInterval = 300000;
	private static int               cmIntervalShort = 180000;
	public static String             tipsText = "";
	public static int                exitRequest = 0;
	public static int                soundMode = 0;
	static MediaPlayer[]             mediaPlayers = new MediaPlayer[4];
	private static String[]          bgmQueued;
	private static int[]             bgmFlags;
	private static String            bankFile;
	private static int[][][]         charPositions;
	private static int[][][]         charParams;
	private static int[]             attachFlags;
	private static int[]             attachX;
	private static int[]             attachY;
	private static int[]             attachWidth;
	private static int[]             attachHeight;
	private static String[]          bgmCurrent;
	private static String[]          bgmPrevious;
	private static int[]             bgmLocked;
	private static int[]             bgmVolume;
	private static int[]             bgmVolumeTarget;
	private static int[]             bgmVolumeStart;
	private static int[]             bgmFadeTime;
	public static String[][]         dataTables;
	static int[][]                   sceneTable;
	private static int               logCapacity;
	private static int               logMode;
	private static String[]          logLines;
	private static int               logCount;
	int                              drawMode;
	private int                      windowIndex;
	public int                       posX;
	public int                       posY;
	public Thread                    drawThread = null;
	public int                       viewHeight;
	public int                       viewWidth;
	private int[]                    windowX;
	private int[]                    windowY;
	private int[]                    windowType;
	private int[][]                  windowParams;
	private String[][]               windowTexts;
	public int                       level;
	public SurfaceHolder             surfaceHolder;

	/**
	 * スクリプトの CMD 命令を1つ実行する
	 * @return 1: CMD 命令ではない, -1: 実行を中断する, 0: 続行
	 */
	public static int executeCommand() {
		// The result is 1 when this is not a CMD, -1 when execution should stop, and 0 to
		// continue.
		int result = 0;
		// With syncMode 1, globals 0 to 15 are mirrored into the system variables before every
		// command, so script writes to them take effect.
		if (syncMode == 1) {
			for (int idx = 0; idx < 16; idx++) {
				settings.sysVars[idx] = settings.globalVars[idx];
			}
		}
		settings.script.length();
		// "CMD" is matched without regard to case. If it is absent, the method returns 1 and the
		// position is not advanced.
		if (settings.script.regionMatches(true, settings.pos, "CMD", 0, 3)) {
			// The position of "CMD" is kept because a plain CALL pushes it as the return address,
			// so returning lands on this same CMD line and evaluates it again. N_CALL pushes the
			// position after its arguments instead, so execution resumes past the command.
			int startPos = settings.pos;
			settings.pos += 3;
			if (settings.match("SCENE")) {
				if (settings.match("PLAY")) {
					int line = settings.readInt();
					if (settings.match(",")) {
						int column = settings.readInt();
						debugLog("SCENE PLAY:" + line + ":" + column);
						if (dataTables[5].length <= line) {
							debugLog("DATA ERROR:line");
						} else {
							String[] cells = AppUtil.splitCommas(new StringBuilder(String.valueOf(dataTables[5][line])).append(",").toString());
							if (cells.length <= column) {
								debugLog("DATA ERROR:column");
							} else {
								debugLog(cells[column]);
								// The log mode is forced to 0 while the scene text is shown and
								// restored afterwards, so the script's own log mode survives. An
								// empty cell shows nothing.
								int savedLogMode = logMode;
								logMode = 0;
								if (cells[column].length() >= 1) {
									showText(0, cells[column]);
								}
								logMode = savedLogMode;
							}
						}
					}
				} else {
					// 1: CALL, 2: JMP, 3: N_CALL
					int callMode;
					if (settings.match("N_CALL")) {
						callMode = 3;
						debugLog("CMD SCENE N_CALL:");
					} else if (settings.match("CALL")) {
						debugLog("CMD SCENE CALL:");
						callMode = 1;
					} else if (settings.match("JMP")) {
						debugLog("CMD SCENE JMP:");
						callMode = 2;
					} else {
						callMode = 0;
					}
					if (callMode > 0) {
						int scene = settings.readInt();
						if (settings.match(",")) {
							int type = settings.readInt();
							if (settings.match(",")) {
								int area = settings.readInt();
								if (settings.match(",")) {
									int textNo = settings.readInt();
									// A pending load thread is joined before sceneTable is read.
									// If the join is interrupted, the reference is kept, so the
									// next SCENE command waits on the thread again.
									if (loadThread != null) {
										try {
											loadThread.join();
											loadThread = null;
										} catch (InterruptedException ex) {
											ex.printStackTrace();
										}
									}
									int done = 0;
									// Each sceneTable row is read as: [0]..[1] an inclusive scene
									// range, [2] the jump target or data row, [3] the type, [4]
									// the area, [5] a text number where -1 matches any, and [6] a
									// global variable index where -1 means none. For example, row
									// {10, 20, t, 2, 5, -1, -1} matches scene 15, type 2, area 5
									// with any text number.
									for (int row = 0; row < sceneTable.length; row++) {
										if (sceneTable[row][0] <= scene && sceneTable[row][1] >= scene && sceneTable[row][3] == type) {
											int matched;
											// Types 0 to 3 only decide whether the row matches.
											// Type 0 ignores area and text, type 1 needs the area,
											// and types 2 and 3 also need the text number unless
											// [5] is -1.
											switch (type) {
												case 0:
													matched = -1;
													break;
												case 1:
													matched = sceneTable[row][4] != area ? 0 : -1;
													break;
												case 2:
													matched = sceneTable[row][4] != area ? 0
															: sceneTable[row][5] != -1 && sceneTable[row][5] != textNo ? 0 : -1;
													break;
												case 3:
													matched = sceneTable[row][4] != area ? 0
															: sceneTable[row][5] != -1 && sceneTable[row][5] != textNo ? 0 : -1;
													break;
												// Types 4 and 5 show text instead of jumping. They
												// set done to -1 so the scan stops, but leave
												// matched at 0, so nothing is pushed and there is no
												// jump.
												case 4:
													{
														if (sceneTable[row][4] != area) {
															matched = 0;
															break;
														}
														debugLog("CMD SCENE ACTOR SCENE:" + scene + " AREA:" + area + " T_NO:" + textNo);
														if (dataTables[5].length <= sceneTable[row][2]) {
															debugLog("DATA ERROR:line");
															matched = 0;
															break;
														}
														String[] cells = AppUtil.splitCommas(new StringBuilder(String.valueOf(dataTables[5][sceneTable[row][2]]))
																.append(",").toString());
														if (cells.length <= textNo) {
															debugLog("DATA ERROR:column");
															matched = 0;
															break;
														}
														int savedLogMode = logMode;
														logMode = 0;
														if (cells[textNo].length() >= 1) {
															showText(0, cells[textNo]);
														}
														// The data row that was shown is stored into the
														// global variable named by column 6, unless that
														// column is -1.
														if (sceneTable[row][6] != -1) {
															settings.globalVars[sceneTable[row][6]] = sceneTable[row][2];
														}
														logMode = savedLogMode;
														debugLog("MATCH: WRITE:" + cells[sceneTable[row][5]]);
														done = -1;
														matched = 0;
														break;
													}
												case 5:
													{
														if (sceneTable[row][4] != area) {
															matched = 0;
															break;
														}
														debugLog("CMD SCENE LOCAL SCENE:" + scene + " AREA:" + area + " T_NO:" + textNo);
														if (dataTables[4].length <= area) {
															debugLog("DATA ERROR:line");
															matched = 0;
															break;
														}
														String[] cells = AppUtil.splitCommas(new StringBuilder(String.valueOf(dataTables[4][area]))
																.append(",").toString());
														if (cells.length <= textNo) {
															debugLog("DATA ERROR:column");
															matched = 0;
															break;
														}
														int savedLogMode = logMode;
														logMode = 0;
														if (cells[sceneTable[row][2]].length() >= 1) {
															showText(0, cells[sceneTable[row][2]]);
														}
														logMode = savedLogMode;
														debugLog("SCENE: WRITE:" + cells[sceneTable[row][2]]);
														done = -1;
														matched = 0;
														break;
													}
												default:
													matched = 0;
													break;
											}
											if (matched == -1) {
												debugLog("MATCH SCENE:" + scene + " TP:" + type + " AREA:" + area + " T_NO:" + textNo
														+ " JMP(CALL):" + sceneTable[row][2]);
												if (callMode == 1) {
													settings.callStack[settings.callDepth++] = startPos;
												}
												if (callMode == 3) {
													settings.callStack[settings.callDepth++] = settings.pos;
												}
												settings.jump(sceneTable[row][2]);
												done = -1;
											}
											// The first row that matches or shows text ends the
											// scan. Later rows in the table are never reached.
											if (done != 0) {
												break;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			// These keyword checks are separate ifs, not else-ifs, so each one is tried in turn at
			// the current parse position.
			if (settings.match("SE") && settings.match("PLAY")) {
				int number = settings.readInt();
				playSe(number);
				debugLog("ADR:" + settings.pos + " CMD SE PLAY no:" + number);
			}
			if (settings.match("VOICE") && settings.match("PLAY")) {
				int number = settings.readInt();
				playVoice(number);
				voiceFlags |= 1;
				debugLog("ADR:" + settings.pos + " CMD VOICE PLAY no:" + number);
			}
			// Track 0 is plain BGM and track 1 is BGM EX. This index selects every per-track array
			// below.
			if (settings.match("BGM")) {
				int track;
				if (settings.match("EX")) {
					track = 1;
				} else {
					track = 0;
				}
				if (settings.match("PLAY")) {
					int playType = settings.readInt();
					if (settings.match(",")) {
						String file = settings.readString();
						if (file != null && bgmLocked[track] == 0) {
							// Bit 0x100 of the play type locks the track and is removed before
							// playing, so 0x101 locks the track and plays with type 1. While a
							// track is locked, later PLAY commands are ignored.
							if ((playType & 0x100) != 0) {
								bgmLocked[track] = 1;
								playType &= ~0x100;
							}
							// The same file name, compared without case, does not restart
							// playback. It is only recorded as queued.
							if (!file.equalsIgnoreCase(bgmCurrent[track])) {
								if (bgmCurrent[track] != null) {
									bgmPrevious[track] = bgmCurrent[track];
								}
								if ((bgmFlags[track] & 1) != 0) {
									stopBgm(track);
									bgmFlags[track] &= ~1;
								}
								openBgm(track, file);
								playBgm(track, playType);
								bgmCurrent[track] = file;
								// Flag bit 0 is set only for play type 0. Only tracks with that
								// bit are stopped before another file is opened.
								if (playType == 0) {
									bgmFlags[track] |= 1;
								}
							} else {
								bgmQueued[track] = bgmCurrent[track];
							}
							debugLog("ADR:" + settings.pos + " CMD BGM PLAY tp:" + playType + " FILE:" + file);
						}
					}
				}
				// STOP resets the track fully: no file, no queue, no lock, and volume 100 with no
				// fade.
				if (settings.match("STOP")) {
					stopBgm(track);
					bgmCurrent[track] = "";
					bgmQueued[track] = "";
					bgmFlags[track] &= ~1;
					bgmLocked[track] = 0;
					bgmVolume[track] = 100;
					bgmVolumeTarget[track] = bgmVolume[track] * 100;
					bgmFadeTime[track] = 0;
				}
				if (settings.match("REP")) {
					if (bgmPrevious[track] != null) {
						String file = bgmPrevious[track];
						// REP swaps the current and previous files, so a second REP goes back
						// again. The lock is cleared even when there is no previous file.
						bgmPrevious[track] = bgmCurrent[track];
						if ((bgmFlags[track] & 1) != 0) {
							stopBgm(track);
							bgmFlags[track] &= ~1;
						}
						if (file != null) {
							openBgm(track, file);
							playBgm(track, 0);
							bgmCurrent[track] = file;
							bgmFlags[track] |= 1;
						}
					}
					bgmLocked[track] = 0;
				}
				if (settings.match("VOL")) {
					int volume = settings.readInt();
					if (settings.match(",")) {
						int fadeTime = settings.readInt();
						int force;
						// Bit 0x100 forces the volume change even on a locked track. For example,
						// 0x150 means a forced volume of 80.
						if ((volume & 0x100) != 0) {
							volume &= ~0x100;
							force = 1;
						} else {
							force = 0;
						}
						if (force == 1 || force == 0 && bgmLocked[track] == 0) {
							// A fade time of 0 applies the volume at once. Otherwise the fade
							// starts from the current volume and moves toward the target.
							if (fadeTime == 0) {
								bgmVolume[track] = volume;
								// Volumes are kept as 0..100, but targets and fade starts are
								// scaled by 100, so a volume of 80 has a target of 8000.
								bgmVolumeTarget[track] = volume * 100;
								bgmFadeTime[track] = 0;
							} else {
								bgmVolumeTarget[track] = volume * 100;
								bgmVolumeStart[track] = bgmVolume[track] * 100;
								bgmFadeTime[track] = fadeTime;
							}
							// A target of 0 clears the queued file and unlocks the track.
							if (bgmVolumeTarget[track] == 0) {
								bgmQueued[track] = "";
								bgmLocked[track] = 0;
							}
						}
					}
				}
			}
			if (settings.match("RAND")) {
				int range = settings.readInt();
				settings.results[0] = AppUtil.random(range);
			}
			if (settings.match("LOG") && settings.match("CLEAR")) {
				logMode = 0;
				logLines = new String[logCapacity];
				currentLog = null;
				logCount = 0;
			}
			if (settings.match("CLS")) {
				clearScreen();
			}
			// WAIT returns -1 so the caller stops executing the script. The soft keys depend on
			// sysVars[5] and on bits 4 and 1 of sysVars[0].
			if (settings.match("WAIT")) {
				int mode = settings.readInt();
				if (settings.match(",")) {
					int time = settings.readInt();
					debugLog("ADR:" + settings.pos + " CMD WAIT md:" + mode + "Wt:" + time);
					waitMode = mode;
					waitCount = 0;
					waitTime = time;
					settings.waitFlags |= 1;
					inputMode = 5;
					if (settings.sysVars[5] == 0) {
						setSoftKey(0, 4);
					} else {
						setSoftKey(0, 13);
					}
					if ((settings.sysVars[0] & 4) != 0) {
						setSoftKey(1, 22);
					} else if ((settings.sysVars[0] & 1) == 0) {
						setSoftKey(1, 5);
					} else {
						setSoftKey(1, 14);
					}
					setSoftMenu(0);
					return -1;
				}
			}
			// Every keyword from SAVE down to APP_END is checked only when GV_CLR did not match.
			// The GV_CLR range is inclusive: "16,20,0" sets globals 16 to 20 to 0.
			if (settings.match("GV_CLR")) {
				int from = settings.readInt();
				if (from != -1 && settings.match(",")) {
					int to = settings.readInt();
					if ((to != -1 || to >= from) && settings.match(",")) {
						int value = settings.readInt();
						if (value != -1) {
							for (; from < to + 1; from++) {
								settings.globalVars[from] = value;
							}
						}
					}
				}
			} else {
				if (settings.match("SAVE")) {
					int slot = settings.readInt();
					if (slot >= 1 && slot <= 3) {
						settings.sysVars[15] |= 1;
						// With syncMode 1, the 16 system values are copied into globals 0 to 15
						// first, so commitState stores them too.
						if (syncMode == 1) {
							for (int idx = 0; idx < 16; idx++) {
								settings.globalVars[idx] = settings.sysVars[idx];
							}
						}
						// Each of the save slots 1 to 3 is a block of 4096 values starting at
						// slot*4096+16, and the live area is globals 16 to 4111. For example, slot
						// 2 occupies indices 8208 to 12303.
						for (int idx = 0; idx < 4096; idx++) {
							settings.globalVars[slot * 4096 + 16 + idx] = settings.globalVars[idx + 16];
						}
					} else {
						// An out-of-range slot only sets errorCode 31. commitState and the
						// vibration still run.
						errorCode = 31;
					}
					commitState();
					AppUtil.vibrate(appContext, 200);
				}
				if (settings.match("S_CHG")) {
					String file = settings.readString();
					if (file != null && settings.match(",") && settings.match("l")) {
						int label = settings.readInt();
						debugLog("ADR:" + settings.pos + " CMD S_CHG FILE:" + file + "LABEL:" + label);
						// State is committed before the new script replaces the current one.
						commitState();
						loadScript(file);
						resetScript();
						// A non-zero label number is shifted up by one before seeking, so l3 seeks
						// label 4 while l0 stays 0.
						int labelNo = label != 0 ? label + 1 : label;
						settings.seekLabel(labelNo);
						settings.reloaded = true;
						settings.script.length();
					}
				}
				if (settings.match("B_CHG")) {
					debugLog("ADR:" + settings.pos);
					int bank = settings.readInt();
					if (settings.match(",")) {
						int id = settings.readInt();
						if (settings.match(",")) {
							String file = settings.readString();
							// For bank 1 the bank file is cleared first, so a missing file name
							// leaves it empty.
							if (bank == 1) {
								bankFile = "";
							}
							if (file != null) {
								if (bank == 1) {
									bankFile = file;
								} else {
									settings.sysVars[12] = id;
								}
								if (syncMode == 1) {
									for (bank = 0; bank < 16; bank++) {
										settings.globalVars[bank] = settings.sysVars[bank];
									}
								}
								debugLog("ADR:" + settings.pos + " CMD B_CHK BANK No:" + bank + "ID:" + id + " FILE:" + file);
							}
						}
					}
				}
				if (settings.match("BLOAD")) {
					int number = settings.readInt();
					if (settings.match(",")) {
						int bank = settings.readInt();
						if (settings.match(",")) {
							String file = settings.readString();
							if (file != null) {
								debugLog("ADR:" + settings.pos + " CMD BLOAD No:" + number + " BNK" + bank + " FILE:" + file);
								// Bit 0x100 of the bank skips beginLoad and endLoad, so several
								// BLOADs can run inside one bracket. The bank is passed on without
								// the bit, so 0x102 loads into bank 2.
								if ((bank & 0x100) == 0) {
									beginLoad();
								}
								loadBank(number, bank & ~0x100, file);
								if ((bank & 0x100) == 0) {
									endLoad();
								}
							}
						}
					}
				}
				if (settings.match("STR_V")) {
					int index = settings.readInt();
					if (settings.match(",")) {
						String value = settings.readString();
						settings.stringVars[index] = value;
					}
				}
				if (settings.match("AT_OBJ")) {
					int index = settings.readInt();
					if (settings.match(",")) {
						int flagA = settings.readInt();
						if (settings.match(",")) {
							int flagB = settings.readInt();
							if (settings.match(",")) {
								int x = settings.readInt();
								if (settings.match(",")) {
									int y = settings.readInt();
									if (settings.match(",")) {
										int width = settings.readInt();
										if (settings.match(",")) {
											// attachFlags packs bit 0 as "in use", bits 1-2 as
											// flagA and bits 4-5 as flagB. For example, flagA 2
											// and flagB 1 give 21. AT_CLR zeroes the whole value.
											attachFlags[index] = (flagA & 3) << 1 | 1 | (flagB & 3) << 4;
											attachX[index] = x;
											attachY[index] = y;
											attachWidth[index] = width;
											attachHeight[index] = settings.readInt();
										}
									}
								}
							}
						}
					}
				}
				if (settings.match("AT_CLR")) {
					int index = settings.readInt();
					attachFlags[index] = 0;
				}
				if (settings.match("CLOAD")) {
					int number = settings.readInt();
					if (settings.match(",")) {
						int pattern = settings.readInt();
						if (settings.match(",")) {
							int option = settings.readInt();
							if (settings.match(",")) {
								String file = settings.readString();
								if (file != null) {
									debugLog("ADR:" + settings.pos + " CMD CLOAD CHAR No:" + number + " Pt" + pattern + " FILE:" + file);
									beginLoad();
									loadCharacter(number, pattern, option, file);
									endLoad();
								}
							}
						}
					}
				}
				if (settings.match("A_PRM")) {
					int mode = settings.readInt();
					if (settings.match(",")) {
						int arg1 = settings.readInt();
						if (settings.match(",")) {
							int arg2 = settings.readInt();
							if (settings.match(",")) {
								int arg3 = settings.readInt();
								if (settings.match(",")) {
									int arg4 = settings.readInt();
									switch (mode) {
										case 0:
											charParams[arg1][arg2][0] = arg3;
											charParams[arg1][arg2][1] = arg4;
											break;
										case 1:
											charPositions[arg3][arg4][0] = charPositions[arg1][arg2][0];
											charPositions[arg3][arg4][1] = charPositions[arg1][arg2][1];
											break;
										case 2:
											backX = arg1;
											backY = arg2;
											debugLog("ADR:" + settings.pos + " CMD A_PRM Bk_x:" + backX + " Bk_y:" + backY);
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
				if (settings.match("LOAD")) {
					int slot = settings.readInt();
					if (slot >= 1 && slot <= 3) {
						// LOAD is the reverse of SAVE. An out-of-range slot is ignored without
						// setting an error.
						for (int idx = 0; idx < 4096; idx++) {
							settings.globalVars[idx + 16] = settings.globalVars[slot * 4096 + 16 + idx];
						}
						if (syncMode == 1) {
							for (int idx = 0; idx < 16; idx++) {
								settings.sysVars[idx] = settings.globalVars[idx];
							}
						}
					}
				}
				if (settings.match("VIB")) {
					int duration = settings.readInt();
					AppUtil.vibrate(appContext, duration);
				}
				if (settings.match("CHK_CM")) {
					int index = settings.readInt();
					// Both intervals are in milliseconds. The gap is 300000 ms, or 5 minutes,
					// normally and 180000 ms, or 3 minutes, in layout mode 2. The result slot gets
					// 1 once the gap has passed since lastCmTime.
					if (layoutMode != 2 && System.currentTimeMillis() - lastCmTime > cmInterval || layoutMode == 2 && System.currentTimeMillis() - lastCmTime > cmIntervalShort) {
						settings.results[index] = 1;
					} else {
						settings.results[index] = 0;
					}
				}
				if (settings.match("CM")) {
					// CM 0 and 2 always send their message, while CM 1 sends only after the
					// interval has passed. Each send restarts the interval.
					switch (settings.readInt()) {
						case 0:
							{
								Message message = new Message();
								message.what = 102;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								lastCmTime = System.currentTimeMillis();
								// Any fade in progress is snapped to its target. A track that ends
								// at volume 0 is also marked as stopped, with no current file and
								// no lock.
								for (int track = 0; track < 2; track++) {
									bgmVolume[track] = bgmVolumeTarget[track] / 100;
									bgmFadeTime[track] = 0;
									if (bgmVolume[track] == 0) {
										bgmCurrent[track] = "";
										bgmFlags[track] &= ~1;
										bgmLocked[track] = 0;
									}
								}
								break;
							}
						case 1:
							if (layoutMode != 2 && System.currentTimeMillis() - lastCmTime > cmInterval
									|| layoutMode == 2 && System.currentTimeMillis() - lastCmTime > cmIntervalShort) {
								Message message = new Message();
								message.what = 102;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								lastCmTime = System.currentTimeMillis();
								for (int track = 0; track < 2; track++) {
									bgmVolume[track] = bgmVolumeTarget[track] / 100;
									bgmFadeTime[track] = 0;
									if (bgmVolume[track] == 0) {
										bgmCurrent[track] = "";
										bgmFlags[track] &= ~1;
										bgmLocked[track] = 0;
									}
								}
							}
							break;
						case 2:
							{
								Message message = new Message();
								message.what = 103;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								lastCmTime = System.currentTimeMillis();
								for (int track = 0; track < 2; track++) {
									bgmVolume[track] = bgmVolumeTarget[track] / 100;
									bgmFadeTime[track] = 0;
									if (bgmVolume[track] == 0) {
										bgmCurrent[track] = "";
										bgmFlags[track] &= ~1;
										bgmLocked[track] = 0;
									}
								}
								break;
							}
						default:
							break;
					}
				}
				if (settings.match("TIPS")) {
					int number = settings.readInt();
					if (settings.match(",")) {
						View_FLAME.tipsText = settings.readString();
						// "\n" の2文字を改行に置き換える
						for (int idx = 0; idx < View_FLAME.tipsText.length(); idx++) {
							if (View_FLAME.tipsText.charAt(idx) == '\\' && View_FLAME.tipsText.charAt(idx + 1) == 'n') {
								StringBuffer buffer = new StringBuffer(View_FLAME.tipsText);
								buffer.delete(idx, idx + 2);
								buffer.insert(idx, "\n");
								View_FLAME.tipsText = buffer.toString();
							}
						}
						traceLog("CMD TIPS:" + number + ":" + View_FLAME.tipsText);
					}
				}
				if (settings.match("ITEM_CHK")) {
					String item = settings.readString();
					if (item != null) {
						// With this bit pattern in sysVars 38 and 39, ITEM_UL04 takes the same
						// jump(-2) as an owned item, without asking ADV_SYSTEM.
						if (item.equals("ITEM_UL04") && (settings.sysVars[38] >> 9 & 1) == 0 && (settings.sysVars[38] >> 11 & 1) != 0
								&& (settings.sysVars[39] >> 8 & 1) != 0 && (settings.sysVars[39] >> 10 & 1) == 0) {
							traceLog("CMD ITEM_CHK:BYPASS");
							settings.jump(-2);
						} else {
							boolean owned = ((ADV_SYSTEM) appContext).hasItem(item);
							boolean pending;
							// Only the exact string "True" counts as not pending. A missing entry
							// counts as pending, so no jump is taken.
							if ("True".equals(((ADV_SYSTEM) appContext).itemStates.get(item))) {
								pending = false;
							} else {
								pending = true;
							}
							if (owned && !pending) {
								settings.jump(-2);
							}
							traceLog("CMD ITEM_CHK:" + item + ":" + owned + ":" + pending);
						}
					}
				}
				if (settings.match("BUY_ITEM")) {
					String item = settings.readString();
					if (item != null) {
						((ADV_SYSTEM) appContext).buyItem(item);
						purchaseState = -1;
					}
					traceLog("CMD BUY_ITEM:" + item);
				}
				if (settings.match("APP_EXT")) {
					Exception error;
					// A failure to start the link activity is swallowed. APP_EXT returns -1
					// whatever the case number.
					switch (settings.readInt()) {
						case 0:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://maker.example/howto/wg_" + titleId + "/index.html"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 1:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://partner.example/index.html"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 2:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://twitter.com/studio_account"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 3:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://maker.example/special/s" + titleId + "_sp_s" + titleId + ".html"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 4:
							try {
								if (settings.match(",")) {
									int param2 = settings.readInt();
									if (settings.match(",")) {
										int param1 = settings.readInt();
										if (settings.match(",")) {
											String text = settings.readString();
											if (layoutMode == 2) {
												((View_FLAME) instance).openWindow((short) 0, (short) 1);
												((View_FLAME) instance).windowX[((View_FLAME) instance).windowIndex] = 220;
												((View_FLAME) instance).windowY[((View_FLAME) instance).windowIndex] = 184;
												((View_FLAME) instance).windowType[((View_FLAME) instance).windowIndex] = 9;
												((View_FLAME) instance).windowParams[((View_FLAME) instance).windowIndex][4] = 280;
												((View_FLAME) instance).windowParams[((View_FLAME) instance).windowIndex][5] = 216;
												((View_FLAME) instance).windowParams[((View_FLAME) instance).windowIndex][6] = 360;
												((View_FLAME) instance).windowParams[((View_FLAME) instance).windowIndex][7] = 216;
											} else {
												((View_FLAME) instance).openWindow((short) 0, (short) 2);
												((View_FLAME) instance).windowX[((View_FLAME) instance).windowIndex] = 120;
												((View_FLAME) instance).windowY[((View_FLAME) instance).windowIndex] = 210;
												((View_FLAME) instance).windowType[((View_FLAME) instance).windowIndex] = 9;
											}
											((View_FLAME) instance).windowParams[((View_FLAME) instance).windowIndex][2] = param2;
											((View_FLAME) instance).windowParams[((View_FLAME) instance).windowIndex][1] = param1;
											((View_FLAME) instance).windowTexts[((View_FLAME) instance).windowIndex][0] = text;
										}
									}
								}
								break;
							} catch (Exception ex) {
								error = ex;
								break;
							}
						case 5:
							try {
								if (settings.match(",")) {
									int x = settings.readInt();
									if (settings.match(",")) {
										int y = settings.readInt();
										if (settings.match(",")) {
											int param2 = settings.readInt();
											if (settings.match(",")) {
												int param1 = settings.readInt();
												if (settings.match(",")) {
													String text = settings.readString();
													((View_FLAME) instance).openWindow((short) 0, (short) 2);
													if (layoutMode == 2) {
														((View_FLAME) instance).windowX[((View_FLAME) instance).windowIndex] = x * 180 / 1000 + 180;
														((View_FLAME) instance).windowY[((View_FLAME) instance).windowIndex] = y * 120 / 1000 + 120;
														((View_FLAME) instance).windowType[((View_FLAME) instance).windowIndex] = 9;
													} else {
														((View_FLAME) instance).windowX[((View_FLAME) instance).windowIndex] = x * 120 / 1000 + 120;
														((View_FLAME) instance).windowY[((View_FLAME) instance).windowIndex] = y * 120 / 1000 + 120;
														((View_FLAME) instance).windowType[((View_FLAME) instance).windowIndex] = 9;
													}
													((View_FLAME) instance).windowParams[((View_FLAME) instance).windowIndex][2] = param2;
													((View_FLAME) instance).windowParams[((View_FLAME) instance).windowIndex][1] = param1;
													((View_FLAME) instance).windowTexts[((View_FLAME) instance).windowIndex][0] = text;
												}
											}
										}
									}
								}
								break;
							} catch (Exception ex) {
								error = ex;
								break;
							}
						case 6:
							try {
								Message message = new Message();
								message.what = 500;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								break;
							} catch (Exception ex) {
								error = ex;
								break;
							}
						case 7:
							try {
								Message message = new Message();
								message.what = 501;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								break;
							} catch (Exception ex) {
								error = ex;
								break;
							}
						case 8:
							try {
								Message message = new Message();
								message.what = 502;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								break;
							} catch (Exception ex) {
								error = ex;
								break;
							}
						case 9:
							try {
								Message message = new Message();
								message.what = 503;
								((ADV_SYSTEM) appContext).mainHandler.sendMessage(message);
								break;
							} catch (Exception ex) {
								error = ex;
								break;
							}
						default:
							break;
					}
					result = -1;
				} else if (settings.match("APP_END")) {
					exitRequest = 1;
					result = -1;
				}
			}
		} else {
			result = 1;
		}
		return result;
	}
}
