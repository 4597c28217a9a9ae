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
	private static String            codeName;
	private static int               backX;
	private static int               backY;
	private static int               waitMode;
	private static int               waitCount;
	private static int               waitTime;
	public static int                stageIndex;
	private static String            currentLog;
	private static int               errorCode;
	public static int                stageCount;
	public static Thread             scriptThread;
	public static int                tick;
	static String[]                  labels = new String[32];
	private static int               autoSaveFlag = 0;
	/**
	 * Both intervals are compared against System.currentTimeMillis(), so they are in milliseconds.
	 */
	private static int               cmInterval = 300000;
	private static int               cmIntervalShort = 180000;
	public static String             tipsText = "";
	public static int                exitRequest = 0;
	public static int                bgmMode = 0;
	static MediaPlayer[]             mediaPlayers = new MediaPlayer[4];
	private static String[]          bgmNames;
	private static int[]             bgmFlags;
	private static String            bankFile;
	private static int[][][]         layerSlots;
	private static int[][][]         actorParams;
	private static int[]             linkFlags;
	private static int[]             linkGroupX;
	private static int[]             linkGroupY;
	private static int[]             linkX;
	private static int[]             linkY;
	private static String[]          bgmCurrentNames;
	private static String[]          bgmPreviousNames;
	private static int[]             bgmLocked;
	private static int[]             bankVolumes;
	private static int[]             bgmVolumeScaled;
	private static int[]             bgmVolumeStart;
	private static int[]             bgmFadeTime;
	public static String[][]         textGroups;
	static int[][]                   sceneTable;
	private static int               logLineCapacity;
	private static int               logEnabled;
	private static String[]          logLines;
	private static int               logCount;
	int                              drawMode;
	private int                      lastCommandSlot;
	public int                       posX;
	public int                       posY;
	public Thread                    drawThread = null;
	public int                       viewHeight;
	public int                       viewWidth;
	private int[]                    actorX;
	private int[]                    actorY;
	private int[]                    actorZ;
	private int[][]                  actorData;
	private String[][]               actorNames;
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
		// With autoSaveFlag 1, globals 0 to 15 are mirrored into the system variables before every
		// command, so script writes to them take effect.
		if (autoSaveFlag == 1) {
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
			if (settings.matchToken("SCENE")) {
				if (settings.matchToken("PLAY")) {
					int line = settings.readValue();
					if (settings.matchToken(",")) {
						int column = settings.readValue();
						logMemory("SCENE PLAY:" + line + ":" + column);
						if (textGroups[5].length <= line) {
							logMemory("DATA ERROR:line");
						} else {
							String[] cells = AppUtil.splitCommas2(new StringBuilder(String.valueOf(textGroups[5][line])).append(",").toString());
							if (cells.length <= column) {
								logMemory("DATA ERROR:column");
							} else {
								logMemory(cells[column]);
								// The log mode is forced to 0 while the scene text is shown and
								// restored afterwards, so the script's own log mode survives. An
								// empty cell shows nothing.
								int savedLogMode = logEnabled;
								logEnabled = 0;
								if (cells[column].length() >= 1) {
									parseFragment(0, cells[column]);
								}
								logEnabled = savedLogMode;
							}
						}
					}
				} else {
					// 1: CALL, 2: JMP, 3: N_CALL
					int callMode;
					if (settings.matchToken("N_CALL")) {
						callMode = 3;
						logMemory("CMD SCENE N_CALL:");
					} else if (settings.matchToken("CALL")) {
						logMemory("CMD SCENE CALL:");
						callMode = 1;
					} else if (settings.matchToken("JMP")) {
						logMemory("CMD SCENE JMP:");
						callMode = 2;
					} else {
						callMode = 0;
					}
					if (callMode > 0) {
						int scene = settings.readValue();
						if (settings.matchToken(",")) {
							int type = settings.readValue();
							if (settings.matchToken(",")) {
								int area = settings.readValue();
								if (settings.matchToken(",")) {
									int textNo = settings.readValue();
									// A pending load thread is joined before sceneTable is read.
									// If the join is interrupted, the reference is kept, so the
									// next SCENE command waits on the thread again.
									if (scriptThread != null) {
										try {
											scriptThread.join();
											scriptThread = null;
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
														logMemory("CMD SCENE ACTOR SCENE:" + scene + " AREA:" + area + " T_NO:" + textNo);
														if (textGroups[5].length <= sceneTable[row][2]) {
															logMemory("DATA ERROR:line");
															matched = 0;
															break;
														}
														String[] cells = AppUtil.splitCommas2(new StringBuilder(String.valueOf(textGroups[5][sceneTable[row][2]]))
																.append(",").toString());
														if (cells.length <= textNo) {
															logMemory("DATA ERROR:column");
															matched = 0;
															break;
														}
														int savedLogMode = logEnabled;
														logEnabled = 0;
														if (cells[textNo].length() >= 1) {
															parseFragment(0, cells[textNo]);
														}
														// The data row that was shown is stored into the
														// global variable named by column 6, unless that
														// column is -1.
														if (sceneTable[row][6] != -1) {
															settings.globalVars[sceneTable[row][6]] = sceneTable[row][2];
														}
														logEnabled = savedLogMode;
														logMemory("MATCH: WRITE:" + cells[textNo]);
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
														logMemory("CMD SCENE LOCAL SCENE:" + scene + " AREA:" + area + " T_NO:" + textNo);
														if (textGroups[4].length <= area) {
															logMemory("DATA ERROR:line");
															matched = 0;
															break;
														}
														String[] cells = AppUtil.splitCommas2(new StringBuilder(String.valueOf(textGroups[4][area]))
																.append(",").toString());
														if (cells.length <= textNo) {
															logMemory("DATA ERROR:column");
															matched = 0;
															break;
														}
														int savedLogMode = logEnabled;
														logEnabled = 0;
														if (cells[sceneTable[row][2]].length() >= 1) {
															parseFragment(0, cells[sceneTable[row][2]]);
														}
														logEnabled = savedLogMode;
														logMemory("SCENE: WRITE:" + cells[sceneTable[row][2]]);
														done = -1;
														matched = 0;
														break;
													}
												default:
													matched = 0;
													break;
											}
											if (matched == -1) {
												logMemory("MATCH SCENE:" + scene + " TP:" + type + " AREA:" + area + " T_NO:" + textNo
														+ " JMP(CALL):" + sceneTable[row][2]);
												if (callMode == 1) {
													settings.callStack[settings.sp++] = startPos;
												}
												if (callMode == 3) {
													settings.callStack[settings.sp++] = settings.pos;
												}
												settings.jumpTo(sceneTable[row][2]);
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
			if (settings.matchToken("SE") && settings.matchToken("PLAY")) {
				int number = settings.readValue();
				playSound(number);
				logMemory("ADR:" + settings.pos + " CMD SE PLAY no:" + number);
			}
			if (settings.matchToken("VOICE") && settings.matchToken("PLAY")) {
				int number = settings.readValue();
				playVoice(number);
				voiceFlags |= 1;
				logMemory("ADR:" + settings.pos + " CMD VOICE PLAY no:" + number);
			}
			// Track 0 is plain BGM and track 1 is BGM EX. This index selects every per-track array
			// below.
			if (settings.matchToken("BGM")) {
				int track;
				if (settings.matchToken("EX")) {
					track = 1;
				} else {
					track = 0;
				}
				if (settings.matchToken("PLAY")) {
					int playType = settings.readValue();
					if (settings.matchToken(",")) {
						String file = settings.readQuotedString();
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
							if (!file.equalsIgnoreCase(bgmCurrentNames[track])) {
								if (bgmCurrentNames[track] != null) {
									bgmPreviousNames[track] = bgmCurrentNames[track];
								}
								if ((bgmFlags[track] & 1) != 0) {
									stopBgm(track);
									bgmFlags[track] &= ~1;
								}
								loadBgm(track, file);
								playBgm(track, playType);
								bgmCurrentNames[track] = file;
								// Flag bit 0 is set only for play type 0. Only tracks with that
								// bit are stopped before another file is opened.
								if (playType == 0) {
									bgmFlags[track] |= 1;
								}
							} else {
								bgmNames[track] = bgmCurrentNames[track];
							}
							logMemory("ADR:" + settings.pos + " CMD BGM PLAY tp:" + playType + " FILE:" + file);
						}
					}
				}
				// STOP resets the track fully: no file, no queue, no lock, and volume 100 with no
				// fade.
				if (settings.matchToken("STOP")) {
					stopBgm(track);
					bgmCurrentNames[track] = "";
					bgmNames[track] = "";
					bgmFlags[track] &= ~1;
					bgmLocked[track] = 0;
					bankVolumes[track] = 100;
					bgmVolumeScaled[track] = bankVolumes[track] * 100;
					bgmFadeTime[track] = 0;
				}
				if (settings.matchToken("REP")) {
					if (bgmPreviousNames[track] != null) {
						String file = bgmPreviousNames[track];
						// REP swaps the current and previous files, so a second REP goes back
						// again. The lock is cleared even when there is no previous file.
						bgmPreviousNames[track] = bgmCurrentNames[track];
						if ((bgmFlags[track] & 1) != 0) {
							stopBgm(track);
							bgmFlags[track] &= ~1;
						}
						if (file != null) {
							loadBgm(track, file);
							playBgm(track, 0);
							bgmCurrentNames[track] = file;
							bgmFlags[track] |= 1;
						}
					}
					bgmLocked[track] = 0;
				}
				if (settings.matchToken("VOL")) {
					int volume = settings.readValue();
					if (settings.matchToken(",")) {
						int fadeTime = settings.readValue();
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
								bankVolumes[track] = volume;
								// Volumes are kept as 0..100, but targets and fade starts are
								// scaled by 100, so a volume of 80 has a target of 8000.
								bgmVolumeScaled[track] = volume * 100;
								bgmFadeTime[track] = 0;
							} else {
								bgmVolumeScaled[track] = volume * 100;
								bgmVolumeStart[track] = bankVolumes[track] * 100;
								bgmFadeTime[track] = fadeTime;
							}
							// A target of 0 clears the queued file and unlocks the track.
							if (bgmVolumeScaled[track] == 0) {
								bgmNames[track] = "";
								bgmLocked[track] = 0;
							}
						}
					}
				}
			}
			if (settings.matchToken("RAND")) {
				int range = settings.readValue();
				settings.vars[0] = AppUtil.randomInt(range);
			}
			if (settings.matchToken("LOG") && settings.matchToken("CLEAR")) {
				logEnabled = 0;
				logLines = new String[logLineCapacity];
				currentLog = null;
				logCount = 0;
			}
			if (settings.matchToken("CLS")) {
				clearScreen();
			}
			// WAIT returns -1 so the caller stops executing the script. The soft keys depend on
			// sysVars[5] and on bits 4 and 1 of sysVars[0].
			if (settings.matchToken("WAIT")) {
				int mode = settings.readValue();
				if (settings.matchToken(",")) {
					int time = settings.readValue();
					logMemory("ADR:" + settings.pos + " CMD WAIT md:" + mode + "Wt:" + time);
					waitMode = mode;
					waitCount = 0;
					waitTime = time;
					settings.flags |= 1;
					inputMode = 5;
					if (settings.sysVars[5] == 0) {
						switchTrack(0, 4);
					} else {
						switchTrack(0, 13);
					}
					if ((settings.sysVars[0] & 4) != 0) {
						switchTrack(1, 22);
					} else if ((settings.sysVars[0] & 1) == 0) {
						switchTrack(1, 5);
					} else {
						switchTrack(1, 14);
					}
					setSoftMenu(0);
					return -1;
				}
			}
			// Every keyword from SAVE down to APP_END is checked only when GV_CLR did not match.
			// The GV_CLR range is inclusive: "16,20,0" sets globals 16 to 20 to 0.
			if (settings.matchToken("GV_CLR")) {
				int from = settings.readValue();
				if (from != -1 && settings.matchToken(",")) {
					int to = settings.readValue();
					if ((to != -1 || to >= from) && settings.matchToken(",")) {
						int value = settings.readValue();
						if (value != -1) {
							for (; from < to + 1; from++) {
								settings.globalVars[from] = value;
							}
						}
					}
				}
			} else {
				if (settings.matchToken("SAVE")) {
					int slot = settings.readValue();
					if (slot >= 1 && slot <= 3) {
						settings.sysVars[15] |= 1;
						// With autoSaveFlag 1, the 16 system values are copied into globals 0 to 15
						// first, so saveData stores them too.
						if (autoSaveFlag == 1) {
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
						// An out-of-range slot only sets errorCode 31. saveData and the
						// vibration still run.
						errorCode = 31;
					}
					saveData();
					AppUtil.vibrate2(appContext, 200);
				}
				if (settings.matchToken("S_CHG")) {
					String file = settings.readQuotedString();
					if (file != null && settings.matchToken(",") && settings.matchToken("l")) {
						int label = settings.readValue();
						logMemory("ADR:" + settings.pos + " CMD S_CHG FILE:" + file + "LABEL:" + label);
						// State is committed before the new script replaces the current one.
						saveData();
						loadScript(file);
						settings.indexLabels(0);
						// A non-zero label number is shifted up by one before seeking, so l3 seeks
						// label 4 while l0 stays 0.
						int labelNo = label != 0 ? label + 1 : label;
						settings.indexLabels(labelNo);
						settings.running = true;
						settings.script.length();
					}
				}
				if (settings.matchToken("B_CHG")) {
					logMemory("ADR:" + settings.pos);
					int bank = settings.readValue();
					if (settings.matchToken(",")) {
						int id = settings.readValue();
						if (settings.matchToken(",")) {
							String file = settings.readQuotedString();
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
								if (autoSaveFlag == 1) {
									for (bank = 0; bank < 16; bank++) {
										settings.globalVars[bank] = settings.sysVars[bank];
									}
								}
								logMemory("ADR:" + settings.pos + " CMD B_CHK BANK No:" + bank + "ID:" + id + " FILE:" + file);
							}
						}
					}
				}
				if (settings.matchToken("BLOAD")) {
					int number = settings.readValue();
					if (settings.matchToken(",")) {
						int bank = settings.readValue();
						if (settings.matchToken(",")) {
							String file = settings.readQuotedString();
							if (file != null) {
								logMemory("ADR:" + settings.pos + " CMD BLOAD No:" + number + " BNK" + bank + " FILE:" + file);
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
				if (settings.matchToken("STR_V")) {
					int index = settings.readValue();
					if (settings.matchToken(",")) {
						String value = settings.readQuotedString();
						settings.recentLogs[index] = value;
					}
				}
				if (settings.matchToken("AT_OBJ")) {
					int index = settings.readValue();
					if (settings.matchToken(",")) {
						int flagA = settings.readValue();
						if (settings.matchToken(",")) {
							int flagB = settings.readValue();
							if (settings.matchToken(",")) {
								int x = settings.readValue();
								if (settings.matchToken(",")) {
									int y = settings.readValue();
									if (settings.matchToken(",")) {
										int width = settings.readValue();
										if (settings.matchToken(",")) {
											// linkFlags packs bit 0 as "in use", bits 1-2 as
											// flagA and bits 4-5 as flagB. For example, flagA 2
											// and flagB 1 give 21. AT_CLR zeroes the whole value.
											linkFlags[index] = (flagA & 3) << 1 | 1 | (flagB & 3) << 4;
											linkGroupX[index] = x;
											linkGroupY[index] = y;
											linkX[index] = width;
											linkY[index] = settings.readValue();
										}
									}
								}
							}
						}
					}
				}
				if (settings.matchToken("AT_CLR")) {
					int index = settings.readValue();
					linkFlags[index] = 0;
				}
				if (settings.matchToken("CLOAD")) {
					int number = settings.readValue();
					if (settings.matchToken(",")) {
						int pattern = settings.readValue();
						if (settings.matchToken(",")) {
							int option = settings.readValue();
							if (settings.matchToken(",")) {
								String file = settings.readQuotedString();
								if (file != null) {
									logMemory("ADR:" + settings.pos + " CMD CLOAD CHAR No:" + number + " Pt" + pattern + " FILE:" + file);
									beginLoad();
									loadCharacter(number, pattern, option, file);
									endLoad();
								}
							}
						}
					}
				}
				if (settings.matchToken("A_PRM")) {
					int mode = settings.readValue();
					if (settings.matchToken(",")) {
						int arg1 = settings.readValue();
						if (settings.matchToken(",")) {
							int arg2 = settings.readValue();
							if (settings.matchToken(",")) {
								int arg3 = settings.readValue();
								if (settings.matchToken(",")) {
									int arg4 = settings.readValue();
									switch (mode) {
										case 0:
											actorParams[arg1][arg2][0] = arg3;
											actorParams[arg1][arg2][1] = arg4;
											break;
										case 1:
											layerSlots[arg3][arg4][0] = layerSlots[arg1][arg2][0];
											layerSlots[arg3][arg4][1] = layerSlots[arg1][arg2][1];
											break;
										case 2:
											backX = arg1;
											backY = arg2;
											logMemory("ADR:" + settings.pos + " CMD A_PRM Bk_x:" + backX + " Bk_y:" + backY);
											break;
										default:
											break;
									}
								}
							}
						}
					}
				}
				if (settings.matchToken("LOAD")) {
					int slot = settings.readValue();
					if (slot >= 1 && slot <= 3) {
						// LOAD is the reverse of SAVE. An out-of-range slot is ignored without
						// setting an error.
						for (int idx = 0; idx < 4096; idx++) {
							settings.globalVars[idx + 16] = settings.globalVars[slot * 4096 + 16 + idx];
						}
						if (autoSaveFlag == 1) {
							for (int idx = 0; idx < 16; idx++) {
								settings.sysVars[idx] = settings.globalVars[idx];
							}
						}
					}
				}
				if (settings.matchToken("VIB")) {
					int duration = settings.readValue();
					AppUtil.vibrate2(appContext, duration);
				}
				if (settings.matchToken("CHK_CM")) {
					int index = settings.readValue();
					// Both intervals are in milliseconds. The gap is 300000 ms, or 5 minutes,
					// normally and 180000 ms, or 3 minutes, in layout mode 2. The result slot gets
					// 1 once the gap has passed since lastCmTime.
					if (layoutMode != 2 && System.currentTimeMillis() - lastCmTime > cmInterval || layoutMode == 2 && System.currentTimeMillis() - lastCmTime > cmIntervalShort) {
						settings.vars[index] = 1;
					} else {
						settings.vars[index] = 0;
					}
				}
				if (settings.matchToken("CM")) {
					// CM 0 and 2 always send their message, while CM 1 sends only after the
					// interval has passed. Each send restarts the interval.
					switch (settings.readValue()) {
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
									bankVolumes[track] = bgmVolumeScaled[track] / 100;
									bgmFadeTime[track] = 0;
									if (bankVolumes[track] == 0) {
										bgmCurrentNames[track] = "";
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
									bankVolumes[track] = bgmVolumeScaled[track] / 100;
									bgmFadeTime[track] = 0;
									if (bankVolumes[track] == 0) {
										bgmCurrentNames[track] = "";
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
									bankVolumes[track] = bgmVolumeScaled[track] / 100;
									bgmFadeTime[track] = 0;
									if (bankVolumes[track] == 0) {
										bgmCurrentNames[track] = "";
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
				if (settings.matchToken("TIPS")) {
					int number = settings.readValue();
					if (settings.matchToken(",")) {
						View_FLAME.tipsText = settings.readQuotedString();
						// "\n" の2文字を改行に置き換える
						for (int idx = 0; idx < View_FLAME.tipsText.length(); idx++) {
							if (View_FLAME.tipsText.charAt(idx) == '\\' && View_FLAME.tipsText.charAt(idx + 1) == 'n') {
								StringBuffer buffer = new StringBuffer(View_FLAME.tipsText);
								buffer.delete(idx, idx + 2);
								buffer.insert(idx, "\n");
								View_FLAME.tipsText = buffer.toString();
							}
						}
						logMessage("CMD TIPS:" + number + ":" + View_FLAME.tipsText);
					}
				}
				if (settings.matchToken("ITEM_CHK")) {
					String item = settings.readQuotedString();
					if (item != null) {
						// With this bit pattern in sysVars 38 and 39, ITEM_UL04 takes the same
						// jump(-2) as an owned item, without asking ADV_SYSTEM.
						if (item.equals("ITEM_UL04") && (settings.sysVars[38] >> 9 & 1) == 0 && (settings.sysVars[38] >> 11 & 1) != 0
								&& (settings.sysVars[39] >> 8 & 1) != 0 && (settings.sysVars[39] >> 10 & 1) == 0) {
							logMessage("CMD ITEM_CHK:BYPASS");
							settings.jumpTo(-2);
						} else {
							boolean owned = ((ADV_SYSTEM) appContext).hasItem(item);
							boolean pending;
							// Only the exact string "True" counts as not pending. A missing entry
							// counts as pending, so no jump is taken.
							if ("True".equals(((ADV_SYSTEM) appContext).flagMap.get(item))) {
								pending = false;
							} else {
								pending = true;
							}
							if (owned && !pending) {
								settings.jumpTo(-2);
							}
							logMessage("CMD ITEM_CHK:" + item + ":" + owned + ":" + pending);
						}
					}
				}
				if (settings.matchToken("BUY_ITEM")) {
					String item = settings.readQuotedString();
					if (item != null) {
						((ADV_SYSTEM) appContext).buyItem(item);
						purchaseState = -1;
					}
					logMessage("CMD BUY_ITEM:" + item);
				}
				if (settings.matchToken("APP_EXT")) {
					Exception error;
					// A failure to start the link activity is swallowed. APP_EXT returns -1
					// whatever the case number.
					switch (settings.readValue()) {
						case 0:
							try {
								Intent intent = new Intent("android.intent.action.VIEW",
										Uri.parse("http://maker.example/howto/wg_" + codeName + "/index.html"));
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
										Uri.parse("http://maker.example/special/s" + codeName + "_sp_s" + codeName + ".html"));
								appContext.startActivity(intent);
								break;
							} catch (Exception ex) {
								break;
							}
						case 4:
							try {
								if (settings.matchToken(",")) {
									int param2 = settings.readValue();
									if (settings.matchToken(",")) {
										int param1 = settings.readValue();
										if (settings.matchToken(",")) {
											String text = settings.readQuotedString();
											if (layoutMode == 2) {
												((View_FLAME) instance).allocFlagSlot((short) 0, (short) 1);
												((View_FLAME) instance).actorX[((View_FLAME) instance).lastCommandSlot] = 220;
												((View_FLAME) instance).actorY[((View_FLAME) instance).lastCommandSlot] = 184;
												((View_FLAME) instance).actorZ[((View_FLAME) instance).lastCommandSlot] = 9;
												((View_FLAME) instance).actorData[((View_FLAME) instance).lastCommandSlot][4] = 280;
												((View_FLAME) instance).actorData[((View_FLAME) instance).lastCommandSlot][5] = 216;
												((View_FLAME) instance).actorData[((View_FLAME) instance).lastCommandSlot][6] = 360;
												((View_FLAME) instance).actorData[((View_FLAME) instance).lastCommandSlot][7] = 216;
											} else {
												((View_FLAME) instance).allocFlagSlot((short) 0, (short) 2);
												((View_FLAME) instance).actorX[((View_FLAME) instance).lastCommandSlot] = 120;
												((View_FLAME) instance).actorY[((View_FLAME) instance).lastCommandSlot] = 210;
												((View_FLAME) instance).actorZ[((View_FLAME) instance).lastCommandSlot] = 9;
											}
											((View_FLAME) instance).actorData[((View_FLAME) instance).lastCommandSlot][2] = param2;
											((View_FLAME) instance).actorData[((View_FLAME) instance).lastCommandSlot][1] = param1;
											((View_FLAME) instance).actorNames[((View_FLAME) instance).lastCommandSlot][0] = text;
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
								if (settings.matchToken(",")) {
									int x = settings.readValue();
									if (settings.matchToken(",")) {
										int y = settings.readValue();
										if (settings.matchToken(",")) {
											int param2 = settings.readValue();
											if (settings.matchToken(",")) {
												int param1 = settings.readValue();
												if (settings.matchToken(",")) {
													String text = settings.readQuotedString();
													((View_FLAME) instance).allocFlagSlot((short) 0, (short) 2);
													if (layoutMode == 2) {
														((View_FLAME) instance).actorX[((View_FLAME) instance).lastCommandSlot] = x * 180 / 1000 + 180;
														((View_FLAME) instance).actorY[((View_FLAME) instance).lastCommandSlot] = y * 120 / 1000 + 120;
														((View_FLAME) instance).actorZ[((View_FLAME) instance).lastCommandSlot] = 9;
													} else {
														((View_FLAME) instance).actorX[((View_FLAME) instance).lastCommandSlot] = x * 120 / 1000 + 120;
														((View_FLAME) instance).actorY[((View_FLAME) instance).lastCommandSlot] = y * 120 / 1000 + 120;
														((View_FLAME) instance).actorZ[((View_FLAME) instance).lastCommandSlot] = 9;
													}
													((View_FLAME) instance).actorData[((View_FLAME) instance).lastCommandSlot][2] = param2;
													((View_FLAME) instance).actorData[((View_FLAME) instance).lastCommandSlot][1] = param1;
													((View_FLAME) instance).actorNames[((View_FLAME) instance).lastCommandSlot][0] = text;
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
				} else if (settings.matchToken("APP_END")) {
					exitRequest = 1;
					result = -1;
				}
			}
		} else {
			result = 1;
		}
		return result;
	}

	/**
	 * Polled by ScriptInterpreter.execute before each command.
	 * @return -1: stop (a text, menu or WAIT is being shown, or an exit is requested), 1: go on
	 */
	public static int pollState() {
		if ((settings.flags & 1) != 0 || exitRequest != 0) {
			return -1;
		}
		return 1;
	}

	/**
	 * Runs what ScriptInterpreter does not know itself: a CMD line, else a display directive.
	 * @return -1: stop, 0: go on from the new position, 1: nothing matched (skip one character)
	 */
	public static int handleOtherCommand() {
		int result = executeCommand();
		if (result != 1) {
			return result;
		}
		return nextId();
	}
}
