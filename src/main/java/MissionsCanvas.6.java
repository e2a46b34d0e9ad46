import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import com.capcomeuro.midp.SpriteLoader;

public final class MissionsCanvas extends Canvas implements Runnable {
	private boolean running = false;
	private int frameCount = 0;
	private int screenWidth;
	private int screenHeight;
	private int bandTop;
	private int bandHeight;
	private int panelWidth;
	private int offsetX;
	private String statusText;
	private int lineCount;
	private int frameCount2;
	private String[] labels2;
	private byte bonusPoints;
	private Image[] packScore;
	private byte screenId;
	private int[][] units;
	private boolean bossDefeated;
	private int currentSlot = 2;
	private int targetX;
	private int targetY;
	private int characterIndex;
	private byte cooldownTicks = 5;
	private int damageState;
	private byte ammo;
	private byte coinCount;
	private byte coinsB;
	private byte armor;
	private int health;
	private boolean blinking;
	private boolean[] cellFlags;
	private byte altIndex;
	private byte lastMission;
	private long elapsedMillis;
	private static final int[] colorPalette = {65280, 10551040, 13827840, 16776960, 16765440, 16752640, 16737280, 16711680,
			16711680};
	private byte[] channelVolume = new byte[3];
	private boolean[] channelMuted = new boolean[3];
	private byte completionPercent;
	private boolean saveDirty;
	private byte menuSelection;
	private byte column;
	private byte gridCols;
	private byte gridRow;
	private byte buttonState;
	private Image[] hudImages;
	private Image[] panelImages;
	private boolean showLives;
	private int blinkPhase;
	private static SpriteLoader textRenderer;
	private static int fontId;
	private static int fontSize;
	private String[] strings;
	private byte lastMenu;
	private String[] itemNames;
	private String[][] bootData;
	private String[] allNames;
	private String[] menuLabels;
	private int fadeStep;
	private int counter;
	private boolean finished;
	private boolean flipped;
	private int pixelStep;
	private int lives2;
	private int comboCount;
	private int anchorX;
	private int anchorY;
	private int cellSize;

	private void drawHeader(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		// This works out to screenHeight/2 - 19, so a 320 px screen puts the first row at 141, and
		// each selection moves the border down 20 px.
		int top = this.screenHeight / 2 + 62 - 21 - 60;
		drawMessage(graphics, this.bootData[this.lastMenu][1]);
		drawAnimatedBorder(graphics, top + 20 * this.menuSelection);

		for (int i = 0; i < 1; ++i) {
			drawText(graphics, this.allNames[0], 0, top, this.screenWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
		}

	}

	private void drawLoading(Graphics graphics) {
		clearScreen(graphics);
		drawMessage(graphics, this.strings[10]);
		int y2 = 0;
		int textColor;
		// The text column starts at x=80 with a 5 px right margin, so a 240 px screen leaves 155
		// px.
		int maxWidth = this.screenWidth - 80 - 5;
		// When complete, the block is drawn in colour 0 and moved down 16 px.
		if (this.completionPercent >= 100) {
			textColor = 0;
			y2 = 16;
		} else {
			textColor = 3;
		}

		this.labels2 = textRenderer.wrapText(this.strings[50], maxWidth, fontId, fontSize);

		int i;
		for (i = 0; i < this.labels2.length; ++i) {
			int x2 = (maxWidth - textRenderer.stringWidth(this.labels2[i], fontId)) / 2;
			drawText(graphics, this.labels2[i], x2 + 80, y2 + 107 + i * 20, this.screenWidth, 4, fontId, textColor);
		}

		// i now equals the wrapped line count, so the percentage sits one row below the last line.
		int percentX = (maxWidth - textRenderer.stringWidth(this.completionPercent + "%", fontId)) / 2;
		drawText(graphics, this.completionPercent + "%", percentX + 80, 107 + i * 20 + y2, this.screenWidth, 4, fontId, textColor);
		this.labels2 = textRenderer.wrapText(this.strings[50] + "\n" + this.completionPercent + "%", this.screenWidth - 80 - 5, fontId, fontSize);
		drawText(graphics, this.strings[11], 0, 169, this.screenWidth, 1, 0, this.menuSelection == 0 ? 0 : 3);
		drawText(graphics, this.strings[12], 0, 196, this.screenWidth, 1, 0, this.menuSelection == 1 ? 0 : 3);
		drawText(graphics, this.strings[13], 0, 224, this.screenWidth, 1, 0, this.menuSelection == 2 ? 0 : 3);
	}

	private void drawOptions(Graphics graphics) {
		clearScreen(graphics);
		// The clip keeps the animated border inside the panel. Full-screen clipping is restored
		// before the text.
		graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
		drawAnimatedBorder(graphics, this.menuSelection * 20 + 88 + 42);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		drawMessage(graphics, this.strings[17]);
		// Without the extra option, the wrapped entry moves up to 150 and becomes selection 1.
		if (KeyMap.hasExtraOption()) {
			drawText(graphics, this.strings[28], 0 + this.offsetX, 130, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
			drawText(graphics, this.strings[29], 0 + this.offsetX, 150, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
		} else {
			drawText(graphics, this.strings[28], 0 + this.offsetX, 130, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
		}

		this.labels2 = textRenderer.wrapText(this.strings[27], this.panelWidth - 2, fontId, fontSize);
		if (this.labels2 != null) {
			for (int i = 0; i < this.labels2.length; ++i) {
				if (KeyMap.hasExtraOption()) {
					drawText(graphics, this.labels2[i], 0 + this.offsetX, 170, this.panelWidth, 1, fontId, this.menuSelection == 2 ? 0 : 3);
				} else {
					drawText(graphics, this.labels2[i], 0 + this.offsetX, 150, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
				}
			}
		}

	}

	private void drawItemPanel(Graphics graphics) {
		clearScreen(graphics);
		drawMessage(graphics, this.strings[12]);
		drawText(graphics, this.strings[21], 0 + this.offsetX, 67, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
		drawText(graphics, this.strings[22], 0 + this.offsetX, 87, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
		drawText(graphics, this.strings[23], 0 + this.offsetX, 107, this.panelWidth, 1, fontId, this.menuSelection == 2 ? 0 : 3);
		if (this.menuSelection == 0) {
			this.gridCols = 5;
			this.buttonState = 1;
		} else if (this.menuSelection == 1) {
			this.gridCols = 4;
			this.buttonState = 1;
		} else if (this.menuSelection == 2) {
			this.gridCols = 4;
			this.buttonState = 2;
		}

		int startX = 0;
		int slot = 0;
		if (this.menuSelection == 0) {
			// A row is 5 cells at a 33 px pitch less the last gap, which is 164 px, or 131 px for
			// 4 cells, centred in the panel. A 240 px panel gives a startX of 38.
			startX = (this.panelWidth - 164) / 2 + this.offsetX;
		} else if (this.menuSelection == 1) {
			startX = (this.panelWidth - 131) / 2 + this.offsetX;
			slot = 4;
		} else if (this.menuSelection == 2) {
			startX = (this.panelWidth - 131) / 2 + this.offsetX;
			slot = 7;
		}

		if (this.screenId == 12 || this.screenId == 13) {
			// The 34x26 highlight wraps a 32x24 cell with a 1 px margin, at a 33 px column pitch
			// and a 25 px row pitch.
			drawPulseRect(graphics, startX - 1 + this.column * 33, 129 + 25 * this.gridRow, 34, 26);
		}

		int slotX = startX;
		int slotY = 130;
		// the first cell of the first row holds the fixed tile
		int col = 1;
		drawSpriteTile(graphics, 14, startX, 130);
		slotX += 33;

		for (int row = 0; row < this.buttonState; ++row) {
			// col is not reset until a row ends, so the first row starts after the fixed tile.
			// Selection 0 fills slots 0..3, selection 1 fills slots 4..6, and selection 2 fills
			// slots 7..9 and 10..13, so cellFlags needs 14 entries.
			for (; col < this.gridCols; ++col) {
				graphics.setColor(12428923);
				graphics.fillRect(slotX, slotY, 32, 24);
				if (this.cellFlags[slot]) {
					drawSpriteTile(graphics, slot, slotX, slotY);
				}

				slotX += 33;
				++slot;
			}

			slotY += 25;
			slotX = startX;
			col = 0;
		}

		String weaponDesc = null;
		this.labels2 = null;
		// Row menuSelection-1 maps a cell to an item id by index column-1 + gridRow*4. For
		// selection 2, the second row's column 0 lands on index 3.
		byte[][] itemIds = new byte[][]{{8, 7, 9}, {0, 1, 2, 3, 6, 5, 4}};
		// Column 0 of row 0 is the fixed tile and gets the general text, except on screen 11.
		if (this.column == 0 && this.gridRow == 0 && this.screenId != 11) {
			this.labels2 = textRenderer.wrapText(this.strings[61], 213, fontId, fontSize);
		} else if (this.screenId == 13) {
			if (this.menuSelection == 0) {
				if (this.cellFlags[this.column - 1]) {
					// Weapon column c uses string c-1 from each block of four starting at 88, 92,
					// 96 and 100.
					weaponDesc = this.strings[88 + (this.column - 1)] + "\n" + this.strings[92 + (this.column - 1)] + "\n" + this.strings[96 + (this.column - 1)] + "\n\n" + this.strings[58] + "\n" + this.strings[100 + (this.column - 1)];
				}
			} else if (this.menuSelection == 1) {
				// Only ids 8, 7 and 9 occur in this row, so count always comes from one of the
				// three counters.
				byte itemId = itemIds[this.menuSelection - 1][this.column - 1 + (this.gridRow << 2)];
				byte count = 0;
				if (itemId == 8) {
					count = this.coinCount;
				} else if (itemId == 7) {
					count = this.coinsB;
				} else if (itemId == 9) {
					count = this.armor;
				}

				if (this.cellFlags[4 + (this.column - 1)]) {
					// Item ids 0..9 use names at 104..113 and descriptions at 121..130.
					weaponDesc = this.strings[itemId + 104] + " (" + count + ") " + "\n" + this.strings[itemId + 121];
				}
			} else {
				byte itemId = itemIds[this.menuSelection - 1][this.column - 1 + (this.gridRow << 2)];
				if (this.cellFlags[7 + (this.column - 1) + (this.gridRow << 2)]) {
					weaponDesc = this.strings[itemId + 104] + "\n" + this.strings[itemId + 121];
				}
			}

			if (weaponDesc != null) {
				this.labels2 = textRenderer.wrapText(weaponDesc, 213, fontId, fontSize);
			}
		} else if (this.screenId == 12) {
			if (this.menuSelection == 0) {
				if (this.cellFlags[this.column - 1]) {
					weaponDesc = this.strings[88 + (this.column - 1)] + "\n" + this.strings[92 + (this.column - 1)] + "\n" + this.strings[60];
				}
			} else if (this.menuSelection == 1) {
				byte itemId = itemIds[this.menuSelection - 1][this.column - 1 + (this.gridRow << 2)];
				byte count = 0;
				if (itemId == 8) {
					count = this.coinCount;
				} else if (itemId == 7) {
					count = this.coinsB;
				} else if (itemId == 9) {
					count = this.armor;
				}

				if (this.cellFlags[4 + (this.column - 1)]) {
					weaponDesc = this.strings[itemId + 104] + " (" + count + ") " + "\n" + this.strings[60];
				}
			} else {
				byte itemId = itemIds[this.menuSelection - 1][this.column - 1 + (this.gridRow << 2)];
				if (this.cellFlags[7 + (this.column - 1) + (this.gridRow << 2)]) {
					weaponDesc = this.strings[itemId + 104] + "\n" + this.strings[60];
				}
			}

			this.labels2 = textRenderer.wrapText(weaponDesc, 213, fontId, fontSize);
		} else {
			this.labels2 = textRenderer.wrapText(this.strings[59], 213, fontId, fontSize);
		}

		drawScrollableList(graphics, 6 + this.offsetX, 187, 228, 5, 1, this.labels2, 5921114, true, 4);
	}

	private void drawDetailPanel(Graphics graphics) {
		clearScreen(graphics);
		drawMessage(graphics, this.strings[34]);
		drawGradientBar(graphics, 5 + this.offsetX, 67, 230, 53, -1, 2);
		graphics.setColor(0);
		graphics.fillRect(37 + this.offsetX, 81, 166, 26);
		drawPulseRect(graphics, 37 + this.offsetX + this.column * 33, 81, 34, 26);
		drawSpriteTile(graphics, 15, 38 + this.offsetX, 82);

		for (int i = 1; i < 5; ++i) {
			if (this.cellFlags[i + 6]) {
				drawSpriteTile(graphics, i + 6, 38 + this.offsetX + i * 33, 82);
			} else {
				graphics.setColor(12428923);
				graphics.fillRect(38 + this.offsetX + i * 33, 82, 32, 24);
			}
		}

		String upgradeDesc = null;
		if (this.column != 0 && this.cellFlags[6 + this.column]) {
			// Column c is slot c+6, and it reuses the item name and description tables with item
			// id c-1.
			upgradeDesc = this.strings[103 + this.column] + "\n" + this.strings[120 + this.column];
		}

		this.labels2 = textRenderer.wrapText(upgradeDesc, 213, fontId, fontSize);
		this.lineCount = 8;
		// One fewer description line fits on screens under 320 px tall.
		if (this.screenHeight < 320) {
			--this.lineCount;
		}

		drawScrollableList(graphics, 5 + this.offsetX, 125, 230, this.lineCount, 1, this.labels2, 5921114, false, 20);
	}

	private void drawPanelFrame(Graphics graphics, int x, int y, int w, int h) {
		drawGradientBar(graphics, x, 72, 230, 83, -1, 2);
		int texIndex = this.blinkPhase == 0 ? 4 : (this.blinkPhase == 1 ? 7 : 8);
		// Ten tiles at a 23 px pitch span 230 px, so the 226 px clip trims the last one.
		graphics.setClip(7 + this.offsetX, 72, 226, 81);

		for (int i = 0; i <= 9; ++i) {
			graphics.drawImage(this.panelImages[texIndex], 7 + this.offsetX + i * 23, 74, 20);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.screenId == 21) {
			// Anchor 36 is BOTTOM|LEFT, 40 is BOTTOM|RIGHT and 20 is TOP|LEFT.
			graphics.drawImage(this.panelImages[0], 16 + this.offsetX, 153, 36);
			graphics.drawImage(this.panelImages[this.frameCount2 % 2 == 0 ? 2 : 3], 9 + this.offsetX, 76, 20);
			graphics.drawImage(this.panelImages[this.showLives ? 5 : 6], 231 + this.offsetX, 151, 40);
			// Its right edge sits 8 px left of image 5's width from the panel edge.
			graphics.drawImage(this.panelImages[1], 235 - this.panelImages[5].getWidth() - 8 + this.offsetX, 151, 40);
		} else {
			graphics.drawImage(this.panelImages[2], 9 + this.offsetX, 76, 20);
		}

	}

	// Returns true once the lines have closed in on the middle of the band.
	private boolean drawScanlines(Graphics graphics) {
		// fadeStep only grows here and is never reset, so whoever starts the effect must zero it.
		// One more pair of lines is allowed every call.
		this.fadeStep = this.fadeStep + 2;
		graphics.setColor(40, 40, 40);
		this.counter = 0;

		for (int i = 0; i < this.bandHeight; i += 4) {
			// Draws at most fadeStep+1 pairs, one from the top and one from the bottom of the
			// band, 4 px apart.
			if (this.counter++ > this.fadeStep) {
				return false;
			}

			graphics.drawLine(0 + this.offsetX, this.bandTop + i, this.panelWidth + this.offsetX, this.bandTop + i);
			graphics.drawLine(0 + this.offsetX, this.bandTop + this.bandHeight - i - 2, this.panelWidth + this.offsetX, this.bandTop + this.bandHeight - i - 2);
		}

		// With bandHeight 100, all 25 pairs are drawn from fadeStep 24 on, but true comes only
		// from fadeStep 50.
		if (this.fadeStep >= this.bandHeight / 2) {
			return true;
		} else {
			return false;
		}
	}

	private void drawMenu(Graphics graphics) {
		clearScreen(graphics);
		drawMessage(graphics, this.strings[15]);
		if (!this.saveDirty) {
			this.drawInfoPanel(graphics, this.lastMission, this.itemNames[this.lastMission], (this.panelWidth - 174) / 2 + this.offsetX, 67, 3, true);
			// Missions above 49 count as complete. They show the completion figure instead of
			// channel info and leave out the second option.
			if (this.lastMission > 49) {
				drawText(graphics, this.strings[50], 0 + this.offsetX, 243, this.panelWidth, 1, fontId, 3);
				drawText(graphics, this.completionPercent + "%", 0 + this.offsetX, 259, this.panelWidth, 1, fontId, 3);
			} else {
				String[] info = new String[3];
				int slot = 0;

				// info has 3 slots, matching the 3 channels, so every muted channel fits. slot
				// ends as the number filled.
				for (int i = 0; i < this.channelVolume.length; ++i) {
					if (this.channelMuted[i]) {
						info[slot] = this.strings[52] + " " + this.channelVolume[i] + " " + this.strings[51];
						++slot;
					}
				}

				if (slot > 0) {
					drawScrollableList(graphics, 3 + this.offsetX, 127, this.panelWidth - 6, slot, 0, info, 0, false, 4);
				}
			}

			graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
			drawAnimatedBorder(graphics, this.menuSelection == 0 ? 221 : 249);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			drawText(graphics, this.strings[8], 0 + this.offsetX, 222, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
			if (this.lastMission < 50) {
				drawText(graphics, this.strings[35], 0 + this.offsetX, 250, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
			}
		} else {
			graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
			drawAnimatedBorder(graphics, 221);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			drawInfoPanel(graphics, this.altIndex, this.itemNames[this.altIndex], (this.panelWidth - 174) / 2 + this.offsetX, 67, 3, true);
			drawText(graphics, this.strings[8], 0 + this.offsetX, 222, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
		}

	}

	private void drawSprites(Graphics graphics) {
		if (!hasLevelFlag(16)) {
			graphics.setClip(0, this.bandTop, this.screenWidth, this.bandHeight);
		}

		if (this.packScore != null) {
			// Five passes draw lower [6] values first, so they end up behind higher ones. Only the
			// first five units are drawn.
			for (int layer = 0; layer < 5; ++layer) {
				for (int unit = 0; unit < 5; ++unit) {
					int spriteId = -1;
					if (this.units[unit][1] == 7) {
						spriteId = 4;
					} else if (this.units[unit][1] == 8) {
						spriteId = 6;
					} else if (this.units[unit][1] == 9) {
						spriteId = 17;
					} else if (this.units[unit][1] == 10) {
						spriteId = 18;
					}

					if (spriteId != -1) {
						// Units with a frame value of 9 or more are drawn only on even frames, so
						// they blink.
						if (this.units[unit][6] == layer && (this.units[unit][2] < 9 || this.frameCount2 % 2 == 0)) {
							drawSpriteTile(graphics, spriteId, this.units[unit][3] + this.offsetX + unitOffsets[this.units[unit][0]][2] + (randomInt(3) - 1) - 16, this.bandTop + this.units[unit][4] + unitOffsets[this.units[unit][0]][3] + (randomInt(3) - 1) - 12);
						}
					} else if (this.units[unit][1] != -1 && this.units[unit][6] == layer) {
						int frameIdx = animFrames[this.units[unit][0]][this.units[unit][1]][this.units[unit][2]];
						if (this.units[unit][0] != 4) {
							// spawnTable row: [0],[1] are the draw offset, [2],[3] the size, and
							// [4],[5] the source corner in the strip.
							graphics.drawRegion(this.packScore[this.units[unit][0]], spawnTable[frameIdx][4], spawnTable[frameIdx][5], spawnTable[frameIdx][2], spawnTable[frameIdx][3], 0, this.units[unit][3] + spawnTable[frameIdx][0] + this.offsetX, this.bandTop + this.units[unit][4] + spawnTable[frameIdx][1], 20);
						} else if (!this.finished) {
							this.anchorX = this.units[unit][3] + spawnTable[frameIdx][0];
							this.anchorY = this.bandTop + this.units[unit][4] + spawnTable[frameIdx][1];
							graphics.drawRegion(this.packScore[this.units[unit][0]], spawnTable[frameIdx][4], spawnTable[frameIdx][5], spawnTable[frameIdx][2], spawnTable[frameIdx][3], 0, this.units[unit][3] + spawnTable[frameIdx][0] + this.offsetX, this.bandTop + this.units[unit][4] + spawnTable[frameIdx][1], 20);
						} else {
							int cellX = this.lives2 / this.cellSize;
							int cellY = this.comboCount / this.cellSize;
							if (this.frameCount2 % 2 == 0) {
								++frameIdx;
							}

							// Shifted by whole cells of lives2 and comboCount times pixelStep, it
							// alternates frameIdx and frameIdx+1. Transform 2 is TRANS_MIRROR,
							// which is used when flipped is false.
							graphics.drawRegion(this.packScore[4], spawnTable[frameIdx][4], spawnTable[frameIdx][5], spawnTable[frameIdx][2], spawnTable[frameIdx][3], this.flipped ? 0 : 2, this.anchorX + cellX * this.pixelStep + this.offsetX, this.anchorY + cellY * this.pixelStep, 20);
						}
					}
				}
			}
		}

		if (!hasLevelFlag(16)) {
			graphics.setClip(0, this.bandTop, this.screenWidth, this.bandHeight);
		}

	}

	private void drawHealthBars(Graphics graphics) {
		if (hasLevelFlag(16)) {
			graphics.setClip(this.targetX - 40 + this.offsetX, this.targetY - 40 - 8, 80, 80);
		}

		for (int unit = 0; unit < this.units.length; ++unit) {
			// Bars only show for living units in states below 7 other than 1, never for types 5
			// and 8, and for type 4 only until finished.
			if (this.units[unit][1] < 7 && this.units[unit][1] != -1 && this.units[unit][1] != 1 && this.units[unit][0] != 5 && this.units[unit][0] != 8 && this.units[unit][5] > 0 && (this.units[unit][0] != 4 || !this.finished)) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(this.units[unit][3] + unitOffsets[this.units[unit][0]][0] - 1 + this.offsetX, this.bandTop + this.units[unit][4] + unitOffsets[this.units[unit][0]][1] - 1, 30, 5);
				graphics.setColor(100, 100, 100);
				graphics.fillRect(this.units[unit][3] + unitOffsets[this.units[unit][0]][0] + this.offsetX, this.bandTop + this.units[unit][4] + unitOffsets[this.units[unit][0]][1], 28, 3);
				// In state 3 the fill is drawn only on odd frames, so it flashes.
				if (this.units[unit][1] != 3 || this.frameCount2 % 2 == 1) {
					// Index is value*9/max, capped at 8, so a fuller bar picks a later entry, from
					// 0x00FF00 towards 0xFF0000. For example, [8]=50 and [7]=100 give entry 4 and
					// a 14 px bar. [7] must not be zero.
					graphics.setColor(colorPalette[Math.min(this.units[unit][8] * colorPalette.length / this.units[unit][7], colorPalette.length - 1)]);
					int barWidth = 28 * this.units[unit][8] / this.units[unit][7];
					if (barWidth > 28) {
						barWidth = 28;
					}

					graphics.fillRect(this.units[unit][3] + unitOffsets[this.units[unit][0]][0] + this.offsetX, this.bandTop + this.units[unit][4] + unitOffsets[this.units[unit][0]][1], barWidth, 3);
				}
			}
		}

	}

	private void drawStatusBar(Graphics graphics) {
		if (this.elapsedMillis < 0L) {
			this.elapsedMillis = 0L;
		}

		// For example, 125000 ms shows as 2:05. Minutes are not padded.
		int minutes = (int)(this.elapsedMillis / 1000L / 60L);
		int seconds = (int)(this.elapsedMillis / 1000L - minutes * 60);
		String timeText;
		if (seconds >= 10) {
			timeText = "" + seconds;
		} else {
			timeText = "0" + seconds;
		}

		int selected = this.units[this.currentSlot][1] != -1 ? this.currentSlot : -1;

		int fillHeight = this.screenHeight - 62 - (this.bandTop + this.bandHeight + 14);
		graphics.drawImage(this.hudImages[2], 0 + this.offsetX, this.screenHeight, 36);
		graphics.drawImage(this.hudImages[3], 0 + this.offsetX, this.bandTop + this.bandHeight, 20);

		// Rows are 4 px apart. Using <= adds one row to cover any remainder under 4 px.
		for (int row = 0; row <= fillHeight / 4; ++row) {
			graphics.drawImage(this.hudImages[4], 0 + this.offsetX, this.bandTop + this.bandHeight + 7 + (row << 2), 20);
		}

		graphics.drawImage(this.hudImages[5], 0 + this.offsetX, this.screenHeight - 62, 36);
		if (selected != -1) {
			String v;
			if (this.units[selected][1] >= 7) {
				v = this.strings[112 + (this.units[selected][1] - 7)];
			} else if (this.units[selected][0] != 5 && this.units[selected][0] != 8) {
				v = this.menuLabels[this.units[selected][0]];
			} else {
				v = this.strings[68];
			}

			drawText(graphics, v, 0 + this.offsetX, 230, this.panelWidth, 1, fontId, 0);
			if (this.units[selected][1] < 7 && this.units[selected][0] != 5 && this.units[selected][0] != 8) {
				graphics.setColor(100, 100, 100);
				graphics.fillRect(100 + this.offsetX, 23, 132, 14);
				// The frame is 132 px wide and the inner bar is at most 130, so 100 gives 130. For
				// 1, 132/100-2 gives -1, which is raised to 1 so any health left stays visible.
				int barW = 132 * this.units[selected][5] / 100 - 2;
				if (this.units[selected][5] > 0 && barW <= 0) {
					barW = 1;
				} else if (barW < 0) {
					barW = 0;
				}

				// recently lost health, shrinking towards the current value
				int lossW;
				// [11] is the value shown on the previous frame. It drops by 4 per frame in the
				// loop below, so the gap between [11] and [5] shrinks to nothing.
				if ((lossW = 132 * this.units[selected][11] / 100 - 2 - barW) > 0) {
					if (this.units[selected][0] == 4 && !this.bossDefeated) {
						graphics.setColor(255);
					} else {
						graphics.setColor(16711680);
					}

					graphics.fillRect(barW + 101 + this.offsetX, 24, lossW, 12);
				}

				graphics.setColor(16765440);
				graphics.fillRect(101 + this.offsetX, 24, barW, 12);
			}
		}

		graphics.setColor(100, 100, 100);
		graphics.fillRect(100 + this.offsetX, 4, 132, 14);
		// Under flag 2048, the bar stays at entry 4 and shows the last entry every tenth frame.
		if (hasLevelFlag(2048) && !this.blinking) {
			if (this.frameCount2 % 10 == 0) {
				graphics.setColor(colorPalette[colorPalette.length - 1]);
			} else {
				graphics.setColor(colorPalette[4]);
			}
		} else {
			// Health runs 0..500. At 500 this picks entry 0 (green), and at 1 or 0 it picks entry
			// 8. Values above 500 would give a negative index.
			graphics.setColor(colorPalette[colorPalette.length - 1 - (this.health - 1) * colorPalette.length / 500]);
		}

		// In damage state 1 the bar is hidden on even frames.
		if (this.damageState != 1 || this.frameCount2 % 2 != 0) {
			// The inner bar is 130 px for 500 health, so 250 health fills 65 px.
			graphics.fillRect(101 + this.offsetX, 4, 130 * this.health / 500, 12);
		}

		// With no ammo, the icon and count are hidden on odd frames.
		if (this.ammo != 0 || this.frameCount2 % 2 != 1) {
			drawSpriteTile(graphics, this.characterIndex, 2 + this.offsetX, this.screenHeight - 62 + 17);
			drawText(graphics, "" + this.ammo, 37 + this.offsetX, this.screenHeight - 62 + 17 + 6, this.screenWidth, 4, fontId, this.ammo > 1 ? 0 : 3);
		}

		if (this.ammo <= 0 && this.screenId == 6 && this.bonusPoints > 0) {
			drawText(graphics, this.strings[69], 0 + this.offsetX, this.bandTop + 23, this.panelWidth, 1, fontId, 0);
			drawText(graphics, this.strings[70], 0 + this.offsetX, this.bandTop + 23 + 23, this.panelWidth, 1, fontId, 0);
		}

		if (this.armor != 0) {
			drawSpriteTile(graphics, 6, 54 + this.offsetX, this.screenHeight - 62 + 17);
			drawText(graphics, "" + this.armor, 84 + this.offsetX, this.screenHeight - 62 + 17 + 6, this.panelWidth, 4, fontId, 0);
		}

		if (this.coinsB != 0) {
			drawSpriteTile(graphics, 5, 107 + this.offsetX, this.screenHeight - 62 + 17);
			drawText(graphics, "" + this.coinsB, 134 + this.offsetX, this.screenHeight - 62 + 17 + 6, this.panelWidth, 4, fontId, 0);
		}

		if (this.coinCount != 0) {
			drawSpriteTile(graphics, 4, 150 + this.offsetX, this.screenHeight - 62 + 17);
			drawText(graphics, "" + this.coinCount, 184 + this.offsetX, this.screenHeight - 62 + 17 + 6, this.panelWidth, 4, fontId, 0);
		}

		if (this.cooldownTicks > 0 && this.ammo == 0) {
			int warnWidth = textRenderer.stringWidth(this.strings[62], fontId);
			if (this.frameCount2 % 2 != 1) {
				drawSpriteTile(graphics, 19, this.panelWidth - warnWidth - 14 - 2 - 2 + this.offsetX, this.bandTop + 2);
				drawSpriteTile(graphics, 19, this.panelWidth - 7 - 2 + this.offsetX, this.bandTop + 2);
			}

			graphics.setColor(255, 0, 0);
			textRenderer.drawString(graphics, this.strings[62], this.panelWidth - warnWidth - 7 - 2 - 1 + this.offsetX, this.bandTop + 2, 0, 4, fontId);
		}

		// This runs after the bars are drawn, so the trail drawn this frame uses last frame's
		// value. Type 4 is held at 100, so its trail always reaches the full width.
		for (int unit = 0; unit < this.units.length; ++unit) {
			if (this.units[unit][1] != -1) {
				if (this.units[unit][0] == 4) {
					this.units[unit][11] = 100;
				} else if (this.units[unit][11] > this.units[unit][5]) {
					this.units[unit][11] -= 4;
				} else {
					this.units[unit][11] = this.units[unit][5];
				}
			}
		}

		// These are drawn after the bars so the frames sit on top of the bar edges.
		graphics.drawImage(this.hudImages[0], 0 + this.offsetX, 0, 20);
		graphics.drawImage(this.hudImages[1], 90 + this.offsetX, 0, 20);
		graphics.drawImage(this.hudImages[1], 90 + this.offsetX, 18, 20);
		drawText(graphics, minutes + ":" + timeText, 32 + this.offsetX, 13, this.panelWidth, 4, fontId, 0);
	}
}
