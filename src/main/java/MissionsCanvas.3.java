import java.io.IOException;
import java.util.Random;

import com.capcomeuro.midp.SpriteLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Game screen and main loop. screenId selects the screen and subState the step within it. Step 0
 * sets the screen up and step 2 waits. Steps 10 and 20 mean confirm and step 21 means back, and
 * these three are set from the key handling at the top of run().
 */
public final class MissionsCanvas extends Canvas implements Runnable {
	private boolean paused = false;
	private int loadStep = 0;
	private static MissionsMIDlet midlet;
	private int screenWidth;
	private int screenHeight;
	private int offsetX;
	private int offsetY;
	private int lineHeight;
	private String message;
	private int textColor;
	private static Random random;
	private int frameCount;
	private long frameStart;
	private long elapsedTime;
	private long elapsedTime2;
	private long idleTime;
	private int frameSkip;
	private static String saveStoreName = "re2d2";
	private static String langStoreName = "lang";
	private String[] textLines;
	public byte difficulty2 = 2;
	private boolean soundOn = true;
	private boolean dirty2;
	private byte startMode;
	private byte startStage;
	private boolean needsSetup = true;
	private long frameStartTime;
	private byte[] settings = new byte[13];
	private Image backgroundImage;
	private Image hudImage;
	private Image crosshairImage;
	private Image overlayImage;
	private Image buttonImage;
	private Image bannerImage;
	private byte screenId;
	private byte subState;
	private byte returnState;
	private byte nextState;
	private int[][] units;
	private boolean targetReached;
	private boolean exitRequested;
	private byte spawnInterval = 15;
	private byte combo;
	private int actionState;
	private int fireSpread = 3;
	private int lastAction = -1;
	private int currentSlot = 2;
	private int targetX;
	private int targetY;
	private int maxAmmo = 10;
	private boolean active;
	private int ammoCount;
	private long accumTime;
	private int moveDirection = 0;
	/**
	 * Slot sequence swept at mission start, one entry every second frame. It ends on slot 2, where
	 * currentSlot starts.
	 */
	private byte[] pattern = {2, 3, 4, 3, 2, 1, 0, 1, 2};
	private byte patternIndex = 0;
	private boolean introShown;
	/**
	 * Full clip for each characterIndex, doubled at difficulty 8.
	 */
	private byte[] clipSizes = {8, 2, 30, 12};
	private int displaySlot;
	private int characterIndex;
	private int animStage;
	private int attackCount;
	private boolean animating;
	private byte animFrame;
	private byte anim;
	private int flashMode;
	private byte ammo;
	private byte healthPacks;
	private byte medKits;
	private byte bombs;
	private byte savedHealthPacks;
	private byte savedMedKits;
	private byte savedBombs;
	private int health;
	private byte itemFlag;
	private byte difficulty;
	private boolean flashOnDamage;
	private boolean[] cellFlags;
	private byte altIndex;
	private byte mode;
	private long elapsedMillis;
	private byte coinsPicked;
	private byte bonusTimer;
	private byte extraLives;
	private boolean hasBonus;
	private int hits;
	private static int requiredHits;
	private byte[] flagSlots = new byte[3];
	private byte[] cellKinds;
	private int scrollOffset;
	private boolean saveDirty;
	private byte menuSelection;
	private byte itemCount;
	private byte alignX;
	private byte alignY;
	private boolean pausedFlag;
	private byte cursorCol;
	private byte columnCount;
	private byte cursorRow;
	private byte rowCount;
	private byte buttonCount;
	private int elapsedTicks;
	private int stateTimer;
	private boolean clearOnStart;
	private int iconCount;
	private Image[] icons;
	private int[] cursor;
	private boolean iconsLoaded;
	private Image[] hudImages;
	private boolean flickerOn;
	private boolean flickerPeriodSet;
	private int flickerPeriod;
	private int flickerCounter;
	private int animStep;
	private byte highestMission;
	private int creditsOffset;
	private byte phase;
	private boolean musicOn;
	private String[] dialogLines;
	private int dialogIndex;
	private boolean movedUp;
	private boolean movedDown;
	private boolean hasSave;
	private byte scrollTarget;
	private byte upTarget;
	private byte downTarget;
	private boolean hasHelp;
	private String pendingKey;
	private boolean hasScroll;
	private static SpriteLoader textRenderer;
	private static int fontId;
	private static int fontSize;
	private String[] strings;
	private byte lastMenu;
	private String aboutText;
	private AudioPlayer audioPlayer;
	private int cooldownCounter;
	private int keyCode;
	private int keyReleasedCode;
	private static int delayTicks;
	private static long highlightTimer;
	private static byte gameMode;
	private boolean failed;
	private boolean reloadStarted;
	private boolean paused2;
	private byte blinkCount;
	private static boolean bombActive;
	private String playerName;

	/**
	 * One frame: apply any pending screen, handle input, step the current screen, repaint, then
	 * sleep and queue the next frame.
	 */
	public final void run() {
		try {
			// A screen change requested during the last frame takes effect here, before input, so
			// keys act on the new screen.
			if (nextState != 0) {
				screenId = nextState;
				nextState = 0;
			}
			// debug toggles bound to number keys
			if (DebugOverlay.isEnabled()) {
				switch (keyCode) {
				case 1:
				case 50:
					DebugOverlay.setShowMemory(!DebugOverlay.isShowMemory());
					break;

				case 2:
				case 52:
					DebugOverlay.setShowBounds(!DebugOverlay.isShowBounds());
					break;

				case 8:
				case 53:
					DebugOverlay.setShowState(!DebugOverlay.isShowState());
					break;

				case 48:
					saveGame();
					break;

				case 49:
					DebugOverlay.setShowFps(!DebugOverlay.isShowFps());
					break;

				case 51:
					DebugOverlay.setShowKeys(!DebugOverlay.isShowKeys());
					break;

				default:
					break;
				}
			}

			keyHandling: {
				if (keyCode != 0) {
					// In cheat mode this key jumps straight to the won-mission state 28 with its
					// timer restarted.
					if (KeyMap.isCheatMode() && keyCode == 55) {
						subState = 2;
						setState((byte) 28);
						stateTimer = 0;
						keyCode = 0;
					} else {
						// On normal screens back becomes step 21 and select becomes step 20. Both
						// are ignored while the screen is still in its setup step 0.
						if (screenId != 26 && screenId != 27 && screenId != 25 && screenId != 28 && screenId != 9
								&& screenId != 34) {
							if (keyCode == KeyMap.backKey()) {
								if (subState != 0) {
									subState = 21;
								}
							} else if (keyCode == KeyMap.selectKey() && screenId != 6 && screenId != 28 && subState != 0) {
								subState = 20;
							}
						} else if (keyCode == KeyMap.backKey() && screenId != 28 && screenId != 9 && screenId != 34
								&& screenId != 26) {
							// Back on screens 25 and 27 goes to 26, which quits in the screen
							// switch of this same frame.
							screenId = 26;
							break keyHandling;
						}

						keyCode = mapKey(keyCode);

						switch (screenId) {
						case 2:
						case 7:
						case 8:
						case 10:
						case 11:
						case 14:
						case 19:
						case 22:
						case 23:
						case 24:
						case 32:
						case 35:
						case 38:
						case 40: {
							if ((combo & 4) != 0) {
								// The selection wraps over itemCount entries. With 3 entries,
								// going up from 0 gives 2.
								menuSelection = menuSelection == 0 ? (byte) (itemCount - 1) : (byte) (menuSelection - 1);

								if (screenId == 3 && menuSelection == 1 && !dirty2) {
									menuSelection--;
								}

								movedUp = true;
							}

							if ((combo & 8) != 0) {
								menuSelection = menuSelection < (byte) (itemCount - 1) ? (byte) (menuSelection + 1) : (byte) 0;

								if (screenId == 3 && menuSelection == 1 && !dirty2) {
									menuSelection++;
								}

								movedDown = true;
							}

							// Confirm is accepted only after elapsedTicks has passed 2.
							if ((combo & 0x10) != 0 && elapsedTicks > 2) {
								subState = 10;
								movedUp = false;
								movedDown = false;

								if (screenId != 14 && screenId != 10) {
									if (screenId == 7) {
										failed = true;
									}
									break;
								}

								// Screens 14 and 10 keep the chosen entry in alignY and restore it
								// as menuSelection in their setup step.
								alignY = menuSelection;
							}
						}
							break;

						case 3: {
							if ((combo & 4) != 0) {
								scrollTarget = upTarget;
								movedUp = true;
							}

							if ((combo & 8) != 0) {
								scrollTarget = downTarget;
								movedDown = true;
							}

							// This screen also confirms on the raw select key. alignX keeps the
							// selection for the next setup of screen 3.
							if ((combo & 0x10) == 0 && keyCode != KeyMap.selectKey() || elapsedTicks <= 2) {
								break;
							}

							subState = 10;
							movedUp = false;
							movedDown = false;
							alignX = menuSelection;
							alignY = 0;
						}
							break;

						case 31: {
							// missions are laid out as rows that grow by two; moving down goes to the row below
							if ((combo & 2) != 0) {
								byte mission = altIndex;
								int step = 1;
								int rowStart = 0;
								int rowEnd = 1;
								int row = 0;

								// Missions sit in a centred triangle whose rows hold 1, 3, 5 … 13
								// cells (1; 2–4; 5–9; 10–16; 17–25; 26–36; 37–49). The loop finds
								// the row holding the mission, and step is then the width of the
								// next row. mission + step - 1 is the cell straight below: from 5
								// (row 5–9, step 7) it gives 11. Missions in the last row leave
								// the loop with row 7 and go back to 1.
								while (true) {
									byte below;

									if (row < 7) {
										if (mission < rowStart || mission >= rowEnd) {
											rowStart = rowEnd;
											rowEnd += step;
											step += 2;
											row++;
											continue;
										}

										below = (byte) (mission + step - 2);
									} else {
										below = 0;
									}

									altIndex = (byte) (below + 1);
									break;
								}
							}

							if ((combo & 1) != 0) {
								byte mission = altIndex;
								byte above;

								// Moving up from a mission picks the cell above it. A cell on the
								// edge of a row maps to the end of the shorter row above, so 5
								// maps to 2 and 9 maps to 4. Inner cells subtract the width of the
								// row above plus one, so 12 maps to 6. From 1 the selection wraps
								// to 43, the middle of the bottom row.
								switch (mission) {
								case 1:
									above = 43;
									break;

								case 2:
								case 3:
								case 4:
									above = 1;
									break;

								case 5:
									above = 2;
									break;

								case 9:
									above = 4;
									break;

								case 10:
									above = 5;
									break;

								case 16:
									above = 9;
									break;

								case 17:
									above = 10;
									break;

								case 25:
									above = 16;
									break;

								case 26:
									above = 17;
									break;

								case 36:
									above = 25;
									break;

								case 37:
									above = 26;
									break;

								case 49:
									above = 36;
									break;

								default:
									above = mission > 37 && mission < 49 ? (byte) (mission - 12)
											: mission > 26 && mission < 37 ? (byte) (mission - 10)
											: mission > 17 && mission < 25 ? (byte) (mission - 8)
											: mission > 10 && mission < 16 ? (byte) (mission - 6)
											: mission > 5 && mission < 9 ? (byte) (mission - 4) : (byte) 1;
									break;
								}

								altIndex = above;
							}
						}
							// falls through to the mission list handling

						case 4: {
							if ((combo & 1) != 0) {
								altIndex--;

								if (altIndex == 0) {
									altIndex = 1;
								}

								// Changing the mission restarts the scroll and credits offsets.
								scrollOffset = -20;
								creditsOffset = 0;
							}

							if ((combo & 2) != 0) {
								altIndex++;
								scrollOffset = -20;
								creditsOffset = 0;
							}

							if (altIndex < 1) {
								altIndex = 1;
							} else if (altIndex >= 50) {
								altIndex = 50;
							}

							if ((combo & 0x10) != 0) {
								subState = 10;
								movedUp = false;
								movedDown = false;
								creditsOffset = 0;
							}
						}
							break;

						case 6:
						case 28: {
							if ((combo & 8) != 0) {
								// Reloading starts only when the clip is not full. For
								// characterIndex 2 a full clip is 30, or 60 at difficulty 8. It
								// also does not start while actionState is already 5 or 3.
								if (ammo != clipSizes[characterIndex] * (difficulty == 8 ? 2 : 1)) {
									if (actionState != 5 && actionState != 3) {
										actionState = 5;
										paused2 = true;
										reloadStarted = true;
									}
								}
							} else {
								if ((combo & 1) != 0) {
									moveLeft();
								}

								if ((combo & 2) != 0) {
									moveRight();
								}

								if ((combo & 0x10) != 0) {
									performAttack();
								}
							}

							// Any direction bit re-clamps the cursor and recomputes the target.
							if ((combo & 8) != 0 || (combo & 1) != 0 || (combo & 2) != 0 || (combo & 4) != 0) {
								clampCursor();
								updateTarget();
							}

							if (keyCode == 51 || keyCode == 42) {
								if (isPlaying() && healthPacks > 0 && health != 500) {
									// A health pack adds 190, capped at 500: 400 becomes 500 and
									// 200 becomes 390.
									health = health + 190 > 500 ? 500 : health + 190;
									healthPacks--;
								}
							}

							if (keyCode == 48) {
								if (isPlaying() && medKits > 0 && health != 500) {
									health = 500;
									medKits--;
								}
							}

							if (keyCode != 49 && keyCode != 35) {
								break;
							}

							// a bomb hits every unit on the field
							if (isPlaying() && flashMode != 1 && bombs > 0) {
								// bombActive stays set while every slot is hit. Slots whose
								// units[i][1] is -1 are empty and skipped. Each hit uses damage
								// from column 4 of the unit's unitTable row.
								for (int i = 0; i < units.length; i++) {
									bombActive = true;

									if (units[i][1] != -1) {
										if (units[i][1] == 6) {
											units[i][8] = 0;
										}

										hitUnit(i, unitTable[units[i][0]][4], true, false);
									}

									anim = 5;
								}

								bombActive = false;
								bombs--;
								spawnParticles(120, 177, 11, 0);
							}
						}
							break;

						case 12:
						case 20: {
							if ((combo & 4) != 0) {
								cursorRow = cursorRow == 0 ? (byte) (rowCount - 1) : (byte) (cursorRow - 1);
							}

							if ((combo & 8) != 0) {
								cursorRow = cursorRow < (byte) (rowCount - 1) ? (byte) (cursorRow + 1) : (byte) 0;
							}

							if ((combo & 1) != 0) {
								cursorCol = cursorCol == 0 ? (byte) (columnCount - 1) : (byte) (cursorCol - 1);
							}

							if ((combo & 2) != 0) {
								cursorCol = cursorCol < (byte) (columnCount - 1) ? (byte) (cursorCol + 1) : (byte) 0;
							}

							if ((combo & 0x10) != 0) {
								subState = 10;
								movedUp = false;
								movedDown = false;
							}
						}
							break;

						case 13:
						case 18:
						case 21:
						case 29:
						case 30:
						case 37:
						case 39: {
							if (screenId != 18 && screenId != 39) {
								if ((combo & 4) != 0) {
									// buttonCount is not bounded here.
									buttonCount--;
								}

								if ((combo & 8) != 0) {
									buttonCount++;
								}
							} else if (hasScroll) {
								// Screens 18 and 39 scroll only when hasScroll is set.
								if ((combo & 4) != 0) {
									buttonCount--;
								}

								if ((combo & 8) != 0) {
									buttonCount++;
								}
							}

							if ((combo & 0x10) != 0) {
								subState = 10;
								movedUp = false;
								movedDown = false;
							}
						}
							break;

						case 16: {
							if ((combo & 2) != 0) {
								// Either direction flips difficulty2 between 0 and 1, and the
								// value is applied at step 10.
								if (++difficulty2 > 1) {
									difficulty2 = 0;
								}

								subState = 10;
								break;
							}

							if ((combo & 1) != 0) {
								if (--difficulty2 < 0) {
									difficulty2 = 1;
								}

								subState = 10;
								break;
							}

							if ((combo & 0x10) != 0) {
								subState = 20;
								movedUp = false;
								movedDown = false;
							}
						}
							break;

						case 17: {
							if ((combo & 1) == 0 && (combo & 2) == 0) {
								if ((combo & 0x10) != 0) {
									subState = 20;
									movedUp = false;
									movedDown = false;
								}
								break;
							}

							soundOn = !soundOn;
							subState = 10;
						}
							break;

						case 33:
						case 34: {
							if ((combo & 0x10) != 0) {
								subState = 10;
								movedUp = false;
								movedDown = false;
							}
						}
							break;

						default:
							break;
						}

						combo = 0;
						keyCode = 0;
					}
				}
			}

			if (keyReleasedCode != 0) {
				if (screenId == 6) {
					try {
						// If mapKey throws, the raw release code is compared instead.
						keyReleasedCode = mapKey(keyReleasedCode);
					} catch (Exception ex) {
					}

					if (keyReleasedCode == 8 || keyReleasedCode == 53) {
						clampCursor();
						updateTarget();
					}
				}

				keyReleasedCode = 0;
			}

			// elapsedTime keeps the previous frame's start, so frameStart - elapsedTime is the
			// last frame's length.
			elapsedTime = frameStart;
			frameStart = System.currentTimeMillis();

			// While paused, the screen is only redrawn, every 100 ms. No counter or state
			// advances.
			if (paused) {
				repaint();
				serviceRepaints();
				Thread.sleep(100L);
				Display.getDisplay(midlet).callSerially(this);
				return;
			}

			frameCount++;
			elapsedTicks++;
			creditsOffset++;

			// Every timer below advances a fixed 100 per frame, whatever the real frame length. A
			// 2500 threshold is therefore 25 frames.
			frameSkip = 100;
			// delayTicks counts 1, 0, 1, 0 …, so the sound check runs only every second frame. On
			// screens outside the list, playing sounds are stopped.
			if (delayTicks > 0) {
				delayTicks--;
			} else {
				if (audioPlayer != null) {
					int keepSounds;

					switch (screenId) {
					case 6:
					case 8:
					case 9:
					case 16:
					case 28:
					case 29:
					case 30:
					case 34:
						keepSounds = 1;
						break;

					default:
						keepSounds = 0;
						break;
					}

					if (keepSounds == 0) {
						AudioPlayer.stopSounds();
					}
				}

				delayTicks = 1;
			}

			switch (screenId) {
				case 2: {
					switch (subState) {
					case 0: {
						setLabel(0, strings[3]);
						setLabel(1, strings[1]);

						if (clearOnStart) {
							cursor[0] = 0;
							cursor[1] = 1;
						}

						itemCount = 3;
						refreshProgress();

						subState = 2;
					}
						break;

					case 10:
					case 20: {
						if (menuSelection == 0) {
							setState((byte) 4);
						} else if (menuSelection == 1) {
							setState((byte) 11);
						} else if (menuSelection == 2) {
							setState((byte) 31);
						}
					}
						break;

					case 21:
						setState((byte) 3);
						break;

					default:
						break;
					}
				}
					break;

				case 3: {
					switch (subState) {
						case 0: {
							setLabel(0, strings[3]);
							setLabel(1, strings[0]);

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = 4;
							}

							// dirty2 makes entry 0 go to the confirmation screen 32 instead of
							// straight to the list, and after a failure preselects entry 1.
							dirty2 = hasContinue();

							// musicOn tells the mission list to open on the highest mission the
							// next time it is set up.
							musicOn = true;

							if (hasHelp) {
								itemCount = 7;
							} else {
								itemCount = 6;
							}

							if (failed) {
								menuSelection = dirty2 ? (byte) 1 : (byte) 0;
								alignY = 0;
								failed = false;
							} else {
								menuSelection = alignX;
							}

							dialogLines = new String[itemCount];
							dialogIndex = dialogLines.length;

							if (screenId == 3) {
								dialogLines[0] = strings[9];
								dialogLines[1] = strings[8];
								dialogLines[2] = strings[17];
								dialogLines[3] = "HELP";
								dialogLines[4] = strings[26];
								dialogLines[5] = strings[19];

								if (hasHelp) dialogLines[6] = strings[135];
							}

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							switch (menuSelection) {
								case 0: {
									if (dirty2) {
										setState((byte) 32);
									} else {
										setState((byte) 4);
									}
								}
								break;

								case 1: {
									menuSelection = 0;
									setState((byte) 4);
								}
								break;

								case 2: {
									menuSelection = 0;
									setState((byte) 14);
								}
								break;

								case 3: {
									textLines = textRenderer.wrapText(playerName, 206, fontId, fontSize);
									setState((byte) 39);
								}
								break;

								case 4: {
									textLines = textRenderer.wrapText(aboutText, 206, fontId, fontSize);
									setState((byte) 18);
								}
								break;

								case 5: {
									setState((byte) 24);
								}
								break;

								case 6: {
									setState((byte) 40);
									subState = 0;
								}
								break;

								default:
									break;
							}
						}
						break;

						case 21: {
							setState((byte) 24);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 4: {
					switch (subState) {
						case 0: {
							setLabel(0, strings[3]);
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = 1;
							}

							if (musicOn) {
								if (altIndex < 1) {
									altIndex = 1;
								} else if (altIndex >= 50) {
									altIndex = 50;
								}

								// phase keeps the last chosen mission, so later visits to the list
								// reopen on it.
								altIndex = phase = findHighestMission();
								highestMission = altIndex;
								musicOn = false;
							}

							highestMission = findHighestMission();
							altIndex = phase;
							subState = 2;
						}
						break;

						case 2: {
							if (altIndex > highestMission) {
								altIndex = highestMission;
							}
						}
						break;

						case 10:
						case 20: {
							// Only missions whose cellKinds entry is 1 or 3 can be started.
							if (cellKinds[altIndex] == 1 || cellKinds[altIndex] == 3) {
								saveDirty = false;
								phase = altIndex;
								setState((byte) 21);
							} else {
								subState = 2;
							}
						}
						break;

						case 21: {
							menuSelection = 0;
							setState((byte) 3);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 28:
					// The first branch sends a replay from the mission list back to the result
					// screen. Mission 50 leads to the ending, the listed missions to the reward
					// screen, and all others to the result screen.
					if ((stateTimer += frameSkip) > 3400) {
						if (saveDirty) {
							setState((byte) 8);
							break;
						}

						if (altIndex == 50) {
							KeyMap.clearKeys();
							setState((byte) 29);
							break;
						}

						KeyMap.clearKeys();

						if (altIndex == 10 || altIndex == 12 || altIndex == 20 || altIndex == 26 || altIndex == 30
								|| altIndex == 34 || altIndex == 36 || altIndex == 40) {
							setState((byte) 30);
							break;
						}

						setState((byte) 8);
						break;
					}
					// until the timer runs out the won mission keeps running as in state 6

				case 6: {
					switch (subState) {
						case 0: {
							audioPlayer.reset();
							introShown = false;

							setLabel(0, "");
							setLabel(1, strings[4]);

							if (clearOnStart) {
								cursor[0] = -1;
								cursor[1] = 2;
							}

							resetLevel();

							if (screenId == 6) {
								// Consumables are snapshotted only on a fresh start, not on a win.
								// The retry, fail and replay paths restore this snapshot.
								savedHealthPacks = healthPacks;
								savedMedKits = medKits;
								savedBombs = bombs;
							}

							// Missions with objective 4096 are played without health packs or med
							// kits. The result screen gives them back.
							if (hasObjective(4096)) {
								healthPacks = 0;
								medKits = 0;
							}

							if (difficulty == 4) {
								fireSpread = 2;
								maxAmmo = 7;
							} else {
								fireSpread = 3;
								maxAmmo = 10;
							}

							textLines = null;

							if (altIndex > 40) {
								forwardEvent((byte) 17, (byte) 0);
							} else {
								forwardEvent((byte) 16, (byte) 0);
							}

							subState = 1;
						}
						break;

						case 1: {
							if (hasObjective(16)) updateAimPosition(false);

							// pattern has 9 entries. After it, patternIndex keeps counting to 11,
							// holding for three more even frames before play starts.
							if (frameCount % 2 == 0) {
								if (patternIndex < pattern.length) {
									displaySlot = pattern[patternIndex++];
									currentSlot = displaySlot;
									break;
								}

								if (patternIndex++ > pattern.length + 1) {
									patternIndex = 0;
									subState = 2;
								}
							}
						}
						break;

						case 2: {
							// Units spawn every spawnInterval frames, but never in the won state
							// 28.
							if (screenId != 28 && frameCount % spawnInterval == 0) spawnUnits();

							if (anim > 0) --anim;

							updateUnits(frameSkip);

							if (paused2) {
								if (characterIndex == 1) {
									// The reload pause lasts 3 blinks for characterIndex 1 and 5
									// for the others.
									if (blinkCount >= 3) {
										updateEnergy();

										blinkCount = 0;
										paused2 = false;
									}
								} else if (blinkCount >= 5) {
									updateEnergy();

									blinkCount = 0;
									paused2 = false;
								}

								++blinkCount;
							}

							// Character 2 fires on its own every second frame while the current
							// slot holds a unit. Ammo is spent only when hitUnit reports a hit.
							if (flashMode != 1 && (actionState == 2 || actionState == 1 || actionState == 3) && ammo > 0
									&& units[currentSlot][1] != -1 && characterIndex == 2 && active
									&& frameCount % 2 == 0) {
								int attack = computeDamage();
								int velocityX = 0;
								boolean attached;

								// After more than two hits outside actionState 1, the stronger hit
								// flag is used and the particles get velocity 10.
								if (actionState != 1 && attackCount > 2) {
									attached = hitUnit(currentSlot, attack, true, true);
									velocityX = 10;
								} else {
									attached = hitUnit(currentSlot, attack, false, true);
								}

								if (attached) {
									++attackCount;
									actionState = 3;
									spawnParticles(targetX, targetY, 10, velocityX);
									--ammo;
								}

								lastAction = 2;
							}

							if (animating) {
								if (animFrame >= 5) animating = false;
								else performAttack();

								++animFrame;
							}

							if (lastAction > 0) --lastAction;

							int delta = frameSkip;

							if (actionState == 5) {
								if (characterIndex == 1) {
									// The reload animation runs 4 frames for characterIndex 1 and
									// 6 for the others.
									if (animStage++ >= 3) {
										animStage = 0;
										actionState = 0;
									}
								} else if (animStage++ >= 5) {
									animStage = 0;
									actionState = 0;
								}
							}

							// With delta fixed at 100 and a strict > 100 test, the first frame
							// only builds up time. After that, one round is added per frame, up to
							// maxAmmo.
							if (characterIndex == 3 && active && (accumTime += (long) delta) > 100L) {
								accumTime -= 100L;

								if (ammoCount < maxAmmo) ++ammoCount;
							}

							if (!hasObjective(16) || frameCount % 2 == 0) {
								if (moveDirection == 1) moveLeft();
								else if (moveDirection == 2) moveRight();
							}

							int delta2 = frameSkip;

							if (screenId != 9 && screenId != 28) {
								// With objective 1, elapsedMillis counts down as a time limit;
								// otherwise it counts play time up.
								if (hasObjective(1)) elapsedMillis -= (long) delta2;
								else
									elapsedMillis += (long) delta2;
							}

							// Objective 2048 drains health every frame: 1 on mission 26 and 2
							// elsewhere.
							if (hasObjective(2048) && !flashOnDamage) {
								if (altIndex == 26) --health;
								else
									health -= 2;
							}

							updateProjectiles();
							updateEffects();

							if (cooldownCounter > 0) --cooldownCounter;

							if (screenId == 6) {
								// 1 when the mission is won, 0 when it is lost, -1 while it goes on
								int outcome;

								// The checks run in a fixed order and the first match decides. A
								// timed mission ends when its clock reaches zero, and it is won
								// only with objective 2. Objective 128 wins once bonusTimer
								// reaches coinsPicked. Otherwise health at zero loses, unless
								// objective 32 is set. After that come reaching the target, the
								// hit quota, and running out of lives and ammo.
								outcomeCheck: {
									if (hasObjective(1) && elapsedMillis <= 0L) {
										outcome = hasObjective(2) ? 1 : 0;
									} else if (hasObjective(128) && bonusTimer >= coinsPicked) {
										outcome = 1;
									} else {
										if (health <= 0) {
											if (!hasObjective(32)) {
												outcome = 0;
												break outcomeCheck;
											}

											// With objective 32, a player at zero health does not
											// lose. Unit slot 2 is set to state 2 instead.
											units[2][1] = 2;
										}

										if (!hasObjective(8) && targetReached) {
											exitRequested = true;
											outcome = 1;
										} else if (hits >= requiredHits) {
											if (!hasObjective(8192) && !hasObjective(16384)) {
												outcome = 1;
											} else if (hasBonus) {
												outcome = 1;
											} else {
												outcome = hasObjective(512) && extraLives == 0 && ammo == 0 ? 0 : -1;
											}
										} else {
											outcome = hasObjective(512) && extraLives == 0 && ammo == 0 ? 0 : -1;
										}
									}
								}

								int result = outcome;

								// A win scored on the same frame that health reached zero counts
								// as neither a win nor a loss, so the mission goes on.
								if (outcome == 1 && health <= 0) {
									result = -1;
								}

								if (result == 1) {
									flashMode = 0;
									anim = 0;
									// The outcome is written to nextState rather than set
									// directly. The screen changes at the top of the next frame,
									// after this frame has been drawn.
									nextState = 28;
									active = false;
									stateTimer = 0;
									audioPlayer.reset();
									forwardEvent((byte) 14, (byte) 1);
									break;
								}

								if (result == 0) {
									flashMode = 0;
									anim = 0;
									nextState = 9;
									active = false;
									audioPlayer.reset();
									forwardEvent((byte) 15, (byte) 1);
								}
							}
						}
						break;

						case 20: {
							subState = 2;
						}
						break;

						case 21: {
							menuSelection = 0;

							if (screenId != 28 && screenId != 9) {
								setState((byte) 10);
							}
						}
						break;

						default:
							break;
					}

					if (KeyMap.hasVibration() && soundOn && (flashMode == 1 || anim > 1)) {
						try {
							Display.getDisplay(midlet).vibrate(55);
						} catch (Exception ex) {
						}
					}
				}
				break;

				case 7: {
					switch (subState) {
						case 0: {
							itemCount = 2;
							menuSelection = 0;

							setLabel(0, strings[3]);
							setLabel(1, "");

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = -1;
							}

							healthPacks = savedHealthPacks;
							medKits = savedMedKits;
							bombs = savedBombs;

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							if (menuSelection == 0) {
								setState((byte) 21);
							} else if (menuSelection == 1) {
								altIndex = mode;

								setState((byte) 3);
								failed = true;
							}
						}
						break;

						default:
							break;
					}
				}
					break;

				case 8: {
					switch (subState) {
						case 0: {
							// A replay, or a mission past 49, offers only one entry.
							if (!saveDirty && altIndex <= 49) {
								itemCount = 2;
							} else {
								itemCount = 1;
							}

							menuSelection = 0;

							setLabel(0, strings[3]);
							setLabel(1, "");

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = -1;
							}

							// The first entry after a real win marks the mission as 3, records it
							// in mode and saves. A replay skips all of this.
							if (!saveDirty) {
								if (hasObjective(4096)) {
									healthPacks = savedHealthPacks;
									medKits += savedMedKits;
								}

								cellKinds[altIndex] = 3;
								mode = altIndex;

								refreshProgress();

								if (altIndex <= 50) {
									placeBoss(altIndex);
								}

								saveGame();
							}

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							if (menuSelection == 0) {
								if (saveDirty) {
									healthPacks = savedHealthPacks;
									medKits = savedMedKits;
									bombs = savedBombs;

									setState((byte) 31);
								} else if (mode < 50) {
									setState((byte) 4);

									// Finishing the highest mission makes the list jump to the
									// next highest one.
									if (mode == highestMission) {
										musicOn = true;
									}
								} else {
									setState((byte) 29);
								}
							} else if (menuSelection == 1) {
								altIndex = mode;
								healthPacks = savedHealthPacks;
								medKits = savedMedKits;
								bombs = savedBombs;

								setState((byte) 21);
							}
						}
						break;

						default:
							break;
					}
				}
					break;

				case 10: {
					switch (subState) {
						case 0: {
							setLabel(0, strings[3]);
							setLabel(1, strings[6]);

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = 1;
							}

							// The vibration entry is present only where vibration is supported, so
							// the later indexes shift by one.
							if (KeyMap.hasVibration()) {
								itemCount = 5;
							} else {
								itemCount = 4;
							}

							menuSelection = alignY;
							audioPlayer.reset();

							anim = 0;

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							if (KeyMap.hasVibration()) {
								if (menuSelection == 0) {
									setState((byte) 16);
								} else if (menuSelection == 1) {
									setState((byte) 17);
								} else if (menuSelection == 2) {
									setState((byte) 11);
								} else if (menuSelection == 3) {
									setState((byte) 22);
								} else if (menuSelection == 4) {
									setState((byte) 23);
								}
							} else {
								if (menuSelection == 0) {
									setState((byte) 16);
								} else if (menuSelection == 1) {
									setState((byte) 11);
								} else if (menuSelection == 2) {
									setState((byte) 22);
								} else if (menuSelection == 3) {
									setState((byte) 23);
								}
							}
						}
						break;

						case 21: {
							// subState is set after the state change, so the resumed mission
							// continues at step 2. Step 0 would call resetLevel and take a new
							// consumable snapshot.
							setState((byte) 6);
							setLabel(0, "");
							setLabel(1, strings[4]);

							if (clearOnStart) {
								cursor[0] = -1;
								cursor[1] = 2;
							}

							if (altIndex > 40) {
								forwardEvent((byte) 17, (byte) 0);
							} else {
								forwardEvent((byte) 16, (byte) 0);
							}

							subState = 2;
						}
						break;

						default:
							break;
					}
				}
					break;

				case 11:
				case 12:
				case 13: {
					switch (screenId) {
						case 11:
							switch (subState) {
								case 0: {
									setLabel(0, strings[3]);
									setLabel(1, strings[1]);

									if (clearOnStart) {
										cursor[0] = 0;
										cursor[1] = 1;
									}

									itemCount = 3;
									menuSelection = 0;
									pausedFlag = true;

									prepareGrid();
									subState = 2;
								}
								break;

								case 10:
								case 20: {
									cursorCol = 0;
									cursorRow = 0;

									setState((byte) 12);
								}
								break;

								case 21: {
									pausedFlag = false;

									if (returnState == 2) {
										menuSelection = 1;
									}

									setState(returnState);
								}
								break;

								default:
									break;
							}
							break;

						case 12:
							switch (subState) {
								case 0: {
									setLabel(0, strings[3]);
									setLabel(1, strings[1]);

									if (clearOnStart) {
										cursor[0] = 0;
										cursor[1] = 1;
									}

									subState = 2;
								}
								break;

								case 10:
								case 20: {
									if (cursorCol == 0 && cursorRow == 0) {
										setState((byte) 11);
										break;
									}

									int columns = 0;

									if (menuSelection == 1) {
										columns = 4;
									} else if (menuSelection == 2) {
										columns = 7;
									}

									// Menu entries 1 and 2 start their cells at 4 and 7. Column 0
									// of row 0 is the back cell, so columns are counted from 1.
									// With entry 1, column 2, row 1 and columnCount 3, the index
									// is 4 + 1 + 3 = 8.
									int cellIndex = columns + (cursorCol - 1 + cursorRow * columnCount);

									if (cellFlags[cellIndex]) {
										setState((byte) 13);
									} else {
										subState = 2;
									}
								}
								break;

								case 21: {
									setState((byte) 11);
								}
								break;

								default:
									break;
							}
							break;

						case 13:
							switch (subState) {
								case 0: {
									setLabel(0, "");
									setLabel(1, strings[1]);

									if (clearOnStart) {
										cursor[0] = -1;
										cursor[1] = 1;
									}

									subState = 2;
								}
								break;

								case 10:
								case 21: {
									setState((byte) 12);
								}
								break;

								default:
									break;
							}
							break;

						default:
							break;
					}

					if (screenId == 12) {
						// This uses real time, frameStart minus the previous frame's start, not
						// the fixed 100 per tick. It highlights buttonCount's entries one after
						// another, 750 ms each, then holds for 1500 ms with gameMode -1 before
						// starting over.
						if ((highlightTimer -= frameStart - elapsedTime) < 0L) {
							if (gameMode == buttonCount) {
								gameMode = -1;
								buttonCount = 0;
								highlightTimer = 1500L;
								break;
							}

							gameMode = buttonCount;
							buttonCount++;
							highlightTimer = 750L;
						}
						break;
					}

					gameMode = -1;
				}
					break;

				case 14: {
					switch (subState) {
						case 0: {
							setLabel(0, strings[3]);
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = 1;
							}

							if (KeyMap.hasVibration()) {
								itemCount = 3;
							} else {
								itemCount = 2;
							}

							menuSelection = alignY;
							subState = 2;
						}
						break;

						case 10:
						case 20: {
							if (KeyMap.hasVibration()) {
								if (menuSelection == 0) {
									setState((byte) 16);
								} else if (menuSelection == 1) {
									setState((byte) 17);
								} else if (menuSelection == 2) {
									setState((byte) 19);
								}
							} else if (menuSelection == 0) {
								setState((byte) 16);
							} else if (menuSelection == 1) {
								setState((byte) 19);
							}
						}
						break;

						case 21: {
							setState((byte) 3);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 16:
				case 17: {
					switch (subState) {
						case 0: {
							setLabel(0, "");
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = -1;
								cursor[1] = 1;
							}

							itemCount = 1;
							forwardEvent((byte) 62, (byte) 0);

							subState = 2;
						}
						break;

						case 10: {
							if (screenId == 16) {
								if (difficulty2 != 0) {
									forwardEvent((byte) 12, (byte) 0);
								}
							} else if (soundOn) {
								try {
									Display.getDisplay(midlet).vibrate(100);
								} catch (Exception ex) {
								}
							}

							subState = 2;
						}
						break;

						case 21: {
							saveGame();
							setState(returnState);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 18: {
					switch (subState) {
						case 0: {
							setLabel(0, "");
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = -1;
								cursor[1] = 1;
							}

							itemCount = 1;
							buttonCount = 0;

							subState = 2;
						}
						break;

						case 21: {
							hasScroll = false;
							setState(returnState);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 19:
				case 22:
				case 23:
				case 24:
				case 32:
				case 38:
				case 40: {
					switch (subState) {
						case 0: {
							setLabel(0, strings[3]);
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = 1;
							}

							if (screenId == 38) {
								setLabel(0, strings[3]);
								setLabel(1, strings[0]);

								if (clearOnStart) {
									cursor[0] = 0;
									cursor[1] = 4;
								}
							}

							itemCount = 2;

							// Screen 22 preselects the first entry, and the others preselect the
							// second.
							if (screenId != 19 && screenId != 32 && screenId != 23 && screenId != 24
									&& screenId != 38 && screenId != 40) {
								menuSelection = 0;
							} else {
								menuSelection = 1;
							}

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							if (menuSelection == 0) {
								if (screenId == 22) {
									healthPacks = savedHealthPacks;
									medKits = savedMedKits;
									bombs = savedBombs;

									setState((byte) 21);
								} else if (screenId == 23) {
									setState((byte) 3);
								} else if (screenId == 24) {
									setState((byte) 26);
								} else if (screenId == 19) {
									resetSave();
									setState((byte) 3);

									failed = true;
								} else if (screenId == 32) {
									menuSelection = 0;
									mode = 0;
									altIndex = 1;

									flagSlots[0] = 1;
									flagSlots[1] = -1;
									flagSlots[2] = -1;

									resetProgress();
									saveGame();

									setState((byte) 4);
								} else if (screenId == 38) {
									if (difficulty2 == 0) {
										difficulty2 = 1;
									}

									// subState -1 is set before setState.
									subState = -1;

									setState((byte) 3);
								} else if (screenId == 40) {
									// When openUrl returns true the dialog stays open; otherwise
									// it moves to screen 36.
									if (openUrl(pendingKey)) {
										subState = 2;
									} else {
										setLabel(0, "");
										setLabel(1, "");

										if (clearOnStart) {
											cursor[0] = -1;
											cursor[1] = -1;
										}

										setState((byte) 36);
									}
								}
							} else if (screenId == 38) {
								difficulty2 = 0;
								subState = -1;

								setState((byte) 3);
							} else {
								setState(returnState);
							}
						}
						break;

						case 21: {
							if (screenId == 38) {
								setState((byte) 26);
							} else {
								setState(returnState);
							}
						}
						break;

						default:
							break;
					}
				}
					break;

				case 20:
				case 33: {
					switch (subState) {
						case 0: {
							setLabel(0, strings[3]);
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = 1;
							}

							// The difficulty values 1, 2, 4 and 8 sit in columns 1–4. Without
							// itemFlag, the picker is skipped and difficulty is 0.
							if (itemFlag != 0) {
								itemCount = 1;
								columnCount = 5;

								if (difficulty == 1) {
									cursorCol = 1;
								}
								if (difficulty == 2) {
									cursorCol = 2;
								}
								if (difficulty == 4) {
									cursorCol = 3;
								}
								if (difficulty == 8) {
									cursorCol = 4;
								}

								cursorRow = 0;
							} else {
								cursorCol = 0;
								difficulty = 0;

								screenId = 33;

								setLabel(0, strings[2]);

								if (clearOnStart) {
									cursor[0] = 5;
								}

								subState = 2;
							}

							prepareGrid();

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							if (screenId == 20) {
								boolean flag = false;

								// A locked column is ignored and the cursor stays.
								if (cursorCol == 0) {
									difficulty = 0;
									flag = true;
								} else if (cursorCol == 1 && isUnlocked((byte) 1)) {
									difficulty = 1;
									flag = true;
								} else if (cursorCol == 2 && isUnlocked((byte) 2)) {
									difficulty = 2;
									flag = true;
								} else if (cursorCol == 3 && isUnlocked((byte) 4)) {
									difficulty = 4;
									flag = true;
								} else if (cursorCol == 4 && isUnlocked((byte) 8)) {
									difficulty = 8;
									flag = true;
								}

								if (flag) {
									screenId = 33;

									setLabel(0, strings[2]);

									if (clearOnStart) {
										cursor[0] = 5;
									}

									subState = 2;
								} else {
									subState = 2;
								}
							} else {
								setState((byte) 6);
							}
						}
						break;

						case 21: {
							if (itemFlag != 0 && screenId != 20) {
								screenId = 20;

								setLabel(0, strings[3]);

								if (clearOnStart) {
									cursor[0] = 0;
								}

								subState = 2;
							} else {
								setState((byte) 37);
							}
						}
						break;

						default:
							break;
					}
				}
					break;

				case 21: {
					switch (subState) {
						case 0: {
							flickerCounter = 1;
							animStep = 0;

							if (altIndex <= 50) {
								setLabel(1, strings[1]);

								if (clearOnStart) {
									cursor[1] = 1;
								}
							} else {
								setLabel(1, "");

								if (clearOnStart) {
									cursor[1] = -1;
								}
							}

							fillCellKinds(altIndex);
							setLabel(0, strings[5]);

							if (clearOnStart) {
								cursor[0] = 5;
							}

							buttonCount = 0;
							subState = 2;
						}
						break;

						case 2: {
							if (!flickerPeriodSet) {
								// The flicker toggles after a period of randomInt(3) + 1 frames,
								// drawn again after each toggle. animStep cycles 0, 1, 2.
								flickerPeriod = randomInt(3) + 1;
								flickerPeriodSet = true;
							}

							if (flickerCounter++ % flickerPeriod == 0) {
								flickerOn = !flickerOn;
								flickerPeriodSet = false;

								flickerCounter = 1;
							}

							animStep++;

							if (animStep == 3) {
								animStep = 0;
							}
						}
						break;

						case 10:
						case 20: {
							setState((byte) 37);
						}
						break;

						case 21: {
							if (altIndex <= 50) {
								if (saveDirty) {
									setState((byte) 31);
								} else if (altIndex <= 50) {
									setState((byte) 4);
								}
							}
						}
						break;

						default:
							break;
					}
				}
					break;

				case 25: {
					if (!iconsLoaded) {
						try {
							int count = 0;

							// A failed load leaves iconsLoaded false, so loading is tried again on
							// the next frame.
							while (count < iconCount) {
								icons[count] = Image.createImage("/res/" + message + "/ic" + count + ".png");
								count++;
							}

							hudImages[2] = Image.createImage("/res/" + message + "/banner.png");
							iconsLoaded = true;
						} catch (Exception ex) {
							String error = "Failed loading ui icons (InitUIIcons): " + ex;
						}
					}

					loadResources();

					int delta = frameSkip;

					switch (subState) {
						case 0: {
							if (screenId == 25) {
								try {
									buttonImage = Image.createImage("/res/" + message + "/logo.png");
									bannerImage = Image.createImage("/res/" + message + "/glu.png");
								} catch (IOException ex) {
								}

								subState = 1;
							} else {
								subState = 2;
							}
						}
						break;

						case 1: {
							if (screenId == 25) {
								loadData();

								frameStartTime = System.currentTimeMillis();

								// Mission cells are indexed by altIndex up to 50, so the array has
								// 52 entries.
								cellKinds = new byte[52];

								if (!loadSave()) {
									resetSave();
									flagSlots[0] = 1;
									flagSlots[1] = -1;
									flagSlots[2] = -1;
									altIndex = 1;
									resetProgress();

									startMode = 1;
									startStage = 2;
								} else {
									// A saved mode of 0 or above 36 resets the flag slots and
									// starts from mission 1; otherwise the boss for mode is
									// placed.
									if (mode == 0) {
										flagSlots[0] = 1;
										flagSlots[1] = -1;
										flagSlots[2] = -1;
										altIndex = 1;
									} else if (mode > 36) {
										flagSlots[0] = 1;
										flagSlots[1] = -1;
										flagSlots[2] = -1;
										altIndex = 1;
									} else {
										placeBoss(mode);
									}

									if (KeyMap.isCheatMode()) {
										unlockAll();
									}
								}
							}

							subState = 2;
						}
						break;

						case 2: {
							stateTimer += delta;

							if (screenId == 26) {
								if (stateTimer >= 2500) {
									stateTimer = 0;
									midlet.quit();
								}
							} else if (stateTimer >= KeyMap.splashDuration()) {
								stateTimer = 0;

								buttonImage = null;
								bannerImage = null;

								setState((byte) 35);
							}
						}
						break;

						default:
							break;
					}
				}
					break;

				case 26: {
					midlet.quit();
				}
				break;

				case 27: {
					initialize();
					// initialize runs once per frame, with subState counting the calls.
					subState++;
				}
				break;

				case 29: {
					switch (subState) {
						case 0: {
							itemCount = 0;
							menuSelection = 0;
							buttonCount = 0;

							setLabel(0, strings[5]);
							setLabel(1, "");

							if (clearOnStart) {
								cursor[0] = 5;
								cursor[1] = -1;
							}

							showEnding();
							subState = 2;
						}
						break;

						case 10:
						case 20: {
							setState((byte) 34);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 30: {
					switch (subState) {
						case 0: {
							itemCount = 0;
							menuSelection = 0;

							setLabel(0, strings[5]);
							setLabel(1, "");

							if (clearOnStart) {
								cursor[0] = 5;
								cursor[1] = -1;
							}

							showReward();

							buttonCount = 0;
							subState = 2;
						}
						break;

						case 10:
						case 20: {
							setState((byte) 8);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 31: {
					switch (subState) {
						case 0: {
							setLabel(0, strings[3]);
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = 0;
								cursor[1] = 1;
							}

							if (altIndex < 1) {
								altIndex = 1;
							} else if (altIndex > 49) {
								altIndex = 49;
							}

							subState = 2;
						}
						break;

						case 2: {
							if (altIndex < 1) {
								altIndex = 1;
							} else if (altIndex > 49) {
								altIndex = 49;
							}
						}
						break;

						case 10:
						case 20: {
							if ((isUnlocked((byte) 16) && cellKinds[altIndex] == 3) || KeyMap.isCheatMode()) {
								saveDirty = true;
								setState((byte) 21);
							} else {
								subState = 2;
							}
						}
						break;

						case 21: {
							menuSelection = 2;
							setState((byte) 2);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 34: {
					updateState();
				}
					break;

				case 35: {
					if (clearOnStart) {
						if (hasSave) {
							cursor[0] = 0;
							cursor[1] = 1;
						} else {
							cursor[0] = 0;
							cursor[1] = 4;
						}
					}

					itemCount = 1;

					subState = 10;
					menuSelection = 0;
					lastMenu = menuSelection;

					// Without a save, initialization on screen 27 comes first. With one, the
					// strings load and the game goes to returnState.
					if (!hasSave) setState((byte) 27);
					else {
						loadStrings(strings, "all", 1, 137);
						selectLanguage(lastMenu);
						setState(returnState);
					}
				}
					break;

				case 36: {
					switch (subState) {
						case 0: {
							setLabel(0, "");
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = -1;
								cursor[1] = 1;
							}

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							subState = 2;
						}
						break;

						case 21: {
							setState((byte) 3);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 37: {
					switch (subState) {
						case 0: {
							animStep = 0;

							setLabel(0, strings[5]);
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = 5;
								cursor[1] = 1;
							}

							fillCellKinds(altIndex);

							buttonCount = 0;
							subState = 2;
						}
						break;

						case 2: {
							animStep++;

							if (animStep == 3) {
								animStep = 0;
							}
						}
						break;

						case 10:
						case 20: {
							setState((byte) 20);
						}
						break;

						case 21: {
							setState((byte) 21);
						}
						break;

						default:
							break;
					}
				}
					break;

				case 39: {
					switch (subState) {
						case 0: {
							setLabel(0, "");
							setLabel(1, strings[1]);

							if (clearOnStart) {
								cursor[0] = -1;
								cursor[1] = 1;
							}

							itemCount = 1;
							buttonCount = 0;

							subState = 2;
						}
						break;

						case 21: {
							hasScroll = false;
							setState(returnState);
						}
						break;

						default:
							break;
					}
				}
				break;

				default:
					break;
			}

			repaint();
			serviceRepaints();
			Thread.sleep(1L);

			if (audioPlayer != null) {
				audioPlayer.run();
			}

			elapsedTime2 = System.currentTimeMillis();

			if (screenId == 27) {
				idleTime = 3L;
			} else {
				// Each frame aims for 100 ms. A frame that took 40 ms sleeps 60 ms, and never less
				// than 3 ms. Screen 27 always sleeps only 3 ms.
				idleTime = 100L - (elapsedTime2 - frameStart);
			}

			try {
				if (idleTime >= 3L) {
					Thread.sleep(idleTime);
				} else {
					Thread.sleep(3L);
				}
			} catch (InterruptedException ex2) {
				InterruptedException ex = ex2;
				ex2.printStackTrace();
			}
			// The loop keeps going by queuing itself again on the display thread. It stops only
			// when this call is skipped.
			Display.getDisplay(midlet).callSerially(this);
		} catch (Exception ex) {
			return;
		} catch (OutOfMemoryError ex) {
		}
	}
}
