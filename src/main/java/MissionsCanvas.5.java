import com.capcomeuro.midp.SpriteLoader;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MissionsCanvas extends Canvas implements Runnable {
   private boolean paused = false;
   private int lockWidth = 0;
   private int frame = 0;
   private static MissionsMIDlet midlet;
   private int screenWidth;
   private int screenHeight;
   private int cameraX;
   private int bandHeight;
   private int panelWidth;
   private int offsetX;
   private String message;
   private int lineCount;
   private int frameCount;
   private long lastFrameTime;
   private String[] labels2;
   public byte difficulty2 = 2;
   private boolean soundOn = true;
   private Image background;
   private Image[] iconImages;
   private Image backdropImage;
   private Image consumeSkip;
   private Image backgroundImage;
   private Image buttonImage;
   private Image bannerImage;
   private Image bannerImage2;
   private Image cursorImage;
   private byte screenId;
   private byte subState;
   private int[][] units;
   private int actionState;
   private int lastAction = -1;
   private int currentSlot = 2;
   private int targetX;
   private int targetY;
   private int bonus;
   private boolean active;
   private int ammoCount;
   private boolean dead;
   private int[][][] aimOffsets = new int[][][]{{{1, -2}, {2, -5}, {3, -9}}, {{0, -2}, {1, -5}, {1, -9}}, {{0, -2}, {0, -3}, {0, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}};
   private int[][][] scoreTable = new int[][][]{{{57, 82, 104, 137, 170}, {58, 59, 64, 61, 57}}, {{44, 77, 103, 144, 173}, {70, 71, 77, 72, 67}}, {{40, 73, 103, 135, 171}, {71, 72, 78, 72, 70}}, {{44, 72, 103, 141, 173}, {71, 73, 78, 73, 73}}};
   private int displaySlot;
   private int characterIndex;
   private int animStage;
   private byte anim;
   private int flashMode;
   private byte ammo;
   private byte altIndex;
   private int cursorIndex;
   private byte menuSelection;
   private boolean pausedFlag;
   private int sceneIndex;
   private boolean firstVisit;
   private int hintTimer;
   private String[] labels;
   private boolean clearOnStart;
   private Image[] icons;
   private int[] cursor;
   private byte creditsAlpha;
   private int creditsOffset;
   private Image[] creditsImages;
   private final short[][] glyphWidths;
   private final short[][] pieceOffsets;
   private boolean hasScroll;
   private Image sceneImage;
   private final int[][] sceneSprites;
   private static SpriteLoader textRenderer;
   private static int fontId;
   private static int fontSize;
   private String[] strings;
   private byte lastMenu;
   private String[] itemNames;
   private String[][] bootData;
   private int shakeX;
   private int shakeY;
   private int cooldownCounter;
   private static final short[] arrowXs;
   private Image backBuffer;
   private Graphics bufferGraphics;
   private byte direction;
   private boolean alertFlag;

   protected final void paint(Graphics screen) {
      try {
         if (KeyMap.useBackBuffer()) {
            // The buffer is dropped when its size no longer matches the current target. That
            // target is lockWidth by frame while paused, and the canvas size otherwise. It is
            // rebuilt below on the same frame.
            if (this.backBuffer != null) {
               boolean resize = false;
               if (this.paused) {
                  if (this.backBuffer.getWidth() != this.lockWidth || this.backBuffer.getHeight() != this.frame) {
                     resize = true;
                  }
               } else if (this.backBuffer.getWidth() != this.getWidth() || this.backBuffer.getHeight() != this.getHeight()) {
                  resize = true;
               }

               if (resize) {
                  this.backBuffer = null;
               }
            }

            if (this.backBuffer == null) {
               if (!this.paused) {
                  this.backBuffer = Image.createImage(this.screenWidth, this.screenHeight);
               } else {
                  this.backBuffer = Image.createImage(this.lockWidth, this.frame);
               }
            }

            // The real screen Graphics is kept aside and everything below draws into the buffer.
            // The buffer is copied to the screen in one step at the end.
            this.bufferGraphics = screen;
            screen = this.backBuffer.getGraphics();
         }

         Graphics graphics = screen;
         // The clip is reset because a Graphics may carry a clip from earlier drawing.
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         if (this.paused) {
            // the device was turned away from the supported orientation
            graphics.setClip(0, 0, this.lockWidth, this.frame);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.lockWidth, this.frame);
            graphics.setColor(16777215);
            // The three lines are 20 pixels apart around half of frame. Example: frame 320 gives y
            // 140, 160 and 180.
            graphics.drawString("Turn the device to restart.", 10, (this.frame >> 1) - 20, 20);
            graphics.drawString("Vire su celular para reiniciar.", 10, this.frame >> 1, 20);
            graphics.drawString("Vire o celular para reiniciar.", 10, (this.frame >> 1) + 20, 20);
         } else if (this.subState == 0 && !this.pausedFlag) {
            this.clearScreen(graphics);
         } else {
            if (this.screenId != 9 && !this.pausedFlag) {
               graphics.setColor(0);
               // These are black bands above cameraX and below cameraX plus bandHeight. Example:
               // height 320, cameraX 40 and band 240 fill 0 to 40 and 280 to 320. Screen 9 skips
               // them.
               graphics.fillRect(0, 0, this.screenWidth, this.cameraX);
               graphics.fillRect(0, this.cameraX + this.bandHeight, this.screenWidth, this.screenHeight - this.cameraX - this.bandHeight);
            }

            if (this.subState != 0) {
               switch (this.screenId) {
                  case 2:
                     this.drawLoading(graphics);
                     break;
                  case 3:
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                     if (this.sceneImage != null) {
                        graphics.drawImage(this.sceneImage, 0 + this.offsetX, 0, 20);
                     }

                     if (this.backdropImage != null) {
                        graphics.drawImage(this.backdropImage, 2 + this.offsetX, 4, 20);
                     }

                     if (this.consumeSkip != null && this.sceneIndex >= 0 && this.sceneIndex < this.sceneSprites.length) {
                        // The first call restores the area of sceneImage under the sprite. The
                        // second call draws the sprite cell from consumeSkip at the same place. In
                        // a sceneSprites row, columns 0 and 1 give the position, 2 and 3 the size,
                        // 4 and 5 the source in consumeSkip, and 6 an extra x shift.
                        graphics.drawRegion(this.sceneImage, 2 + this.sceneSprites[this.sceneIndex][0] + this.sceneSprites[this.sceneIndex][6], 4 + this.sceneSprites[this.sceneIndex][1], this.sceneSprites[this.sceneIndex][2], this.sceneSprites[this.sceneIndex][3], 0, 2 + this.sceneSprites[this.sceneIndex][0] + this.sceneSprites[this.sceneIndex][6] + this.offsetX, 4 + this.sceneSprites[this.sceneIndex][1], 20);
                        graphics.drawRegion(this.consumeSkip, this.sceneSprites[this.sceneIndex][4], this.sceneSprites[this.sceneIndex][5], this.sceneSprites[this.sceneIndex][2], this.sceneSprites[this.sceneIndex][3], 0, 2 + this.sceneSprites[this.sceneIndex][0] + this.sceneSprites[this.sceneIndex][6] + this.offsetX, 4 + this.sceneSprites[this.sceneIndex][1], 20);
                     }

                     // sceneIndex runs back and forth. It counts up until it reaches the sprite
                     // count, then counts down to -11, then turns again. Indexes from -10 to -1
                     // draw nothing and act as a pause. Each repaint moves it one step, so the
                     // speed follows the repaint rate.
                     if (this.firstVisit) {
                        ++this.sceneIndex;
                     } else {
                        --this.sceneIndex;
                     }

                     // When firstVisit is false, the out-of-range index skips drawing for that
                     // frame.
                     if (this.sceneIndex >= this.sceneSprites.length) {
                        this.firstVisit = false;
                     }

                     if (this.sceneIndex < -10) {
                        this.firstVisit = true;
                     }

                     graphics.setColor(16777215);
                     this.paintMenu(graphics);
                     break;
                  case 4: {
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[11]);
                     int x = 0 + this.offsetX;
                     // The level comes from column 1 of the entry for this altIndex. Only values 1
                     // to 6 are drawn. It blinks, visible for 10 out of every 12 counts of
                     // creditsOffset.
                     int level = levelConfigs[this.altIndex][1];
                     graphics.drawImage(this.creditsImages[0], x, 67, 20);
                     if (level > 0 && level <= 6 && this.creditsOffset % 12 < 10) {
                        graphics.drawRegion(this.creditsImages[1], this.glyphWidths[level][4], this.glyphWidths[level][5], this.glyphWidths[level][2], this.glyphWidths[level][3], 0, x + this.pieceOffsets[level][0] + this.glyphWidths[level][0], 67 + this.pieceOffsets[level][1] + this.glyphWidths[level][1], 20);
                     }

                     // On screens shorter than 320, the border is clipped 26 pixels in from each
                     // side of the panel.
                     if (this.screenHeight < 320) {
                        graphics.setClip(0 + this.offsetX + 21 + 5, 0, this.panelWidth - 42 - 10, this.screenHeight);
                     } else {
                        graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     }

                     this.drawAnimatedBorder(graphics, 269);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     // The arrows show only when a neighbour page exists, so altIndex is kept
                     // between 1 and creditsAlpha.
                     if (this.altIndex > 1) {
                        drawArrow(graphics, 70 + this.offsetX, 274, 2);
                     }

                     if (this.altIndex < this.creditsAlpha) {
                        drawArrow(graphics, this.panelWidth - 70 + this.offsetX, 274, 3);
                     }

                     drawSelectableText(graphics, new StringBuffer().append(this.strings[24]).append(" ").append(this.altIndex).toString(), 0 + this.offsetX, 270, this.panelWidth, 1, fontId, 0);
                     break;
                  }
                  case 6:
                  case 28: {
                     // anim 4 fills the band white and skips all scene drawing. anim 3 blacks the
                     // band first and then still draws the scene.
                     if (this.anim == 4) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0 + this.offsetX, this.cameraX, this.panelWidth, this.bandHeight);
                     } else {
                        if (this.anim == 3) {
                           graphics.setColor(0);
                           graphics.fillRect(0 + this.offsetX, this.cameraX, this.panelWidth, this.bandHeight);
                        }

                        if (this.anim > 0) {
                           this.shakeX = randomInt(5) - 2;
                           this.shakeY = randomInt(5) - 2;
                        }

                        // The shake is halved for the whole scene. randomInt(5)-2 gives -2 to 2,
                        // so the translate moves at most 1 pixel each way.
                        if (this.flashMode == 1 || this.anim > 0) {
                           graphics.translate(this.shakeX / 2, this.shakeY / 2);
                        }

                        // With level flag 16, everything outside an 80 by 80 square around the
                        // target is drawn dark. The same square is covered by backgroundImage
                        // further down. Its top is 8 pixels above the target's own offset.
                        if (this.hasLevelFlag(16)) {
                           graphics.setColor(0);
                           graphics.fillRect(0 + this.offsetX, 0, this.cameraX, this.panelWidth);
                           graphics.fillRect(0 + this.offsetX, this.cameraX + this.bandHeight, this.panelWidth, this.screenHeight - this.cameraX - this.bandHeight);
                           graphics.setColor(12, 12, 12);
                           graphics.fillRect(0 + this.offsetX, this.cameraX, this.panelWidth, this.bandHeight);
                           this.updateAimPosition(false);
                           graphics.clipRect(this.targetX - 40 + this.offsetX, this.targetY - 40 - 8, 80, 80);
                        }

                        if (this.background != null) {
                           graphics.drawImage(this.background, 0 + this.offsetX, this.cameraX, 20);
                        }

                        this.drawSprites(graphics);
                        // This clip leaves out the bottom pixel row. The two fills that follow
                        // black out the margins left and right of the panel.
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight - 1);
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, this.offsetX, this.screenHeight);
                        graphics.fillRect(this.offsetX + this.panelWidth, 0, this.screenWidth - this.offsetX - this.panelWidth, this.screenHeight);
                        this.drawHealthBars(graphics);
                        this.updateAimPosition(true);
                        // No crosshair is drawn when the current slot's column 1 is -1, 2 or 6, or
                        // on screen 28. Green means actionState 6. Red needs a nonzero actionState
                        // other than 5, ammo left, and, for state 3, character 2.
                        if (this.units[this.currentSlot][1] != -1 && this.units[this.currentSlot][1] != 2 && this.units[this.currentSlot][1] != 6 && this.screenId != 28) {
                           if (this.actionState == 6) {
                              graphics.setColor(65280);
                              // Each tick is 4 pixels long and starts bonus pixels from the
                              // target. Example: target x 100 and bonus 3 give a left tick from 93
                              // to 97.
                              graphics.drawLine(this.targetX - this.bonus - 4 + this.offsetX, this.targetY, this.targetX - this.bonus + this.offsetX, this.targetY);
                              graphics.drawLine(this.targetX + this.bonus + this.offsetX, this.targetY, this.targetX + this.bonus + 4 + this.offsetX, this.targetY);
                              graphics.drawLine(this.targetX + this.offsetX, this.targetY - this.bonus - 4, this.targetX + this.offsetX, this.targetY - this.bonus);
                              graphics.drawLine(this.targetX + this.offsetX, this.targetY + this.bonus, this.targetX + this.offsetX, this.targetY + this.bonus + 4);
                           } else if (this.actionState != 0 && (this.actionState != 3 || this.characterIndex == 2) && this.actionState != 5 && this.ammo != 0) {
                              graphics.setColor(16711680);
                              graphics.drawLine(this.targetX - this.bonus - 4 + this.offsetX, this.targetY, this.targetX - this.bonus + this.offsetX, this.targetY);
                              graphics.drawLine(this.targetX + this.bonus + this.offsetX, this.targetY, this.targetX + this.bonus + 4 + this.offsetX, this.targetY);
                              graphics.drawLine(this.targetX + this.offsetX, this.targetY - this.bonus - 4, this.targetX + this.offsetX, this.targetY - this.bonus);
                              graphics.drawLine(this.targetX + this.offsetX, this.targetY + this.bonus, this.targetX + this.offsetX, this.targetY + this.bonus + 4);
                           }
                        }

                        if (this.hasLevelFlag(16)) {
                           graphics.drawImage(this.backgroundImage, this.targetX - 40 + this.offsetX, this.targetY - 40 - 8, 20);
                        }

                        this.drawParticles(graphics);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        // The dead flag is consumed here, so it shows the marker for one frame.
                        // Cells in cursorImage are 22 by 19. The column is the slot and row 19 is
                        // used for character 2. scoreTable gives x, and height above the band
                        // bottom, for characters 0 to 3 and slots 0 to 4.
                        if (this.lastAction == 1 || this.dead) {
                           this.dead = false;
                           graphics.drawRegion(this.cursorImage, this.displaySlot * 22, this.characterIndex == 2 ? 19 : 0, 22, 19, 0, this.scoreTable[this.characterIndex][0][this.displaySlot] + this.offsetX, this.cameraX + this.bandHeight - this.scoreTable[this.characterIndex][1][this.displaySlot], 20);
                        }

                        int top = this.cameraX + this.background.getHeight();
                        // aimOffsets is indexed as slot (0 to 4), then lastAction (0 to 2), then
                        // x/y. A lastAction of -1 means no offset.
                        int dx = this.lastAction == -1 ? 0 : this.aimOffsets[this.displaySlot][this.lastAction][0];
                        int dy = this.lastAction == -1 ? 0 : this.aimOffsets[this.displaySlot][this.lastAction][1];
                        if (this.actionState == 4) {
                           // While actionState is 4, the sprite sinks 1 pixel for every 4 of
                           // ammoCount.
                           dy -= this.ammoCount / 4;
                        }

                        // This is a one-shot 36 pixel drop for character 3. The flag is cleared so
                        // it applies to one frame only.
                        if (this.characterIndex == 3 && this.alertFlag) {
                           this.alertFlag = false;
                           dy -= 36;
                        }

                        // These are extra sink distances while actionState is 5. Character 1 sinks
                        // 8 during stages 1 to 2 and 12 otherwise. Every other character sinks 12
                        // at stages 1 and 5, 24 at stages 2 and 4, and 36 at all other stages.
                        if (this.actionState == 5) {
                           if (this.characterIndex == 1) {
                              if (this.animStage < 1) {
                                 dy -= 12;
                              } else if (this.animStage > 2) {
                                 dy -= 12;
                              } else {
                                 dy -= 8;
                              }
                           } else if (this.animStage != 1 && this.animStage != 5) {
                              if (this.animStage != 2 && this.animStage != 4) {
                                 dy -= 36;
                              } else {
                                 dy -= 24;
                              }
                           } else {
                              dy -= 12;
                           }
                        }

                        // flashMode 1 adds the full shake to the sprite. Only a downward vertical
                        // part is used.
                        if (this.flashMode == 1) {
                           dx += this.shakeX;
                           dy -= Math.abs(this.shakeY);
                        }

                        // On screen 28, direction replaces every earlier dy. Starting from 0 it
                        // goes 7, 14, 21 and then stops growing.
                        if (this.screenId == 28) {
                           if (this.direction < 21) {
                              this.direction += 7;
                           }

                           dy = -this.direction;
                        }

                        // The clip cuts one frame out of this character's sprite strip. In the
                        // jumpTable row, entries 0 to 5 are frame edges, so the frame width is
                        // [slot+1] minus [slot]. Entries 6 to 10 are the x offsets per slot and
                        // entry 11 is the frame height. The clip's bottom edge always stays at
                        // top.
                        graphics.setClip(this.panelWidth / 2 + this.jumpTable[this.characterIndex][6 + this.displaySlot] + dx + this.offsetX, top - this.jumpTable[this.characterIndex][11] + dy, this.jumpTable[this.characterIndex][this.displaySlot + 1] - this.jumpTable[this.characterIndex][this.displaySlot], this.jumpTable[this.characterIndex][11] - dy);
                        // The strip is shifted left by its own frame edge so the chosen frame
                        // lands inside the clip. A negative dy moves the image down while the clip
                        // still ends at top, so the sprite sinks and its lower part is cut off.
                        // Example: height 60, top 300, dy -12 gives clip y 228, height 72, and
                        // image y 252, so the lowest 12 pixels are hidden.
                        graphics.drawImage(this.iconImages[this.characterIndex], this.panelWidth / 2 + this.jumpTable[this.characterIndex][6 + this.displaySlot] - this.jumpTable[this.characterIndex][this.displaySlot] + dx + this.offsetX, top - this.jumpTable[this.characterIndex][11] - dy, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        // This must use exactly the same test as the translate above. Java
                        // division truncates toward zero, so -shakeX/2 undoes shakeX/2 exactly. If
                        // the two tests differ, the status bar and text drawn below come out
                        // shifted.
                        if (this.flashMode == 1 || this.anim > 0) {
                           graphics.translate(-this.shakeX / 2, -this.shakeY / 2);
                        }
                     }

                     this.drawStatusBar(graphics);
                     if (this.cooldownCounter > 0) {
                        // Red lines mark the band edges 1 pixel outside it. Their brightness comes
                        // from arrowXs, so cooldownCounter must be a valid index into it.
                        graphics.setColor(arrowXs[this.cooldownCounter], 0, 0);
                        graphics.fillRect(0 + this.offsetX, this.cameraX - 1, this.panelWidth, 1);
                        graphics.fillRect(0 + this.offsetX, this.cameraX + this.bandHeight, this.panelWidth, 1);
                     }

                     if (this.screenId == 28) {
                        int y = (this.cameraX + this.bandHeight) / 2 + 20;
                        // The text is wrapped again on every frame to 118 pixels. Lines are 20
                        // apart and are raised 10 when there is more than one, to stay centred.
                        this.labels2 = textRenderer.wrapText(this.strings[15], 118, 0, fontSize);

                        for (int line = 0; line < this.labels2.length; ++line) {
                           drawSelectableText(graphics, this.labels2[line], 0 + this.offsetX, y + line * 20 - (this.labels2.length > 1 ? 10 : 0), this.panelWidth, 1, 0, 0);
                        }
                     }
                     break;
                  }
                  case 7:
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[14]);
                     if (this.screenHeight < 320) {
                        graphics.setClip(0 + this.offsetX + 21 + 5, 0, this.panelWidth - 42 - 10, this.screenHeight);
                     } else {
                        graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     }

                     this.drawAnimatedBorder(graphics, this.menuSelection == 0 ? 221 : 249);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     this.drawInfoPanel(graphics, this.altIndex, this.itemNames[this.altIndex], (this.panelWidth - 174) / 2 + this.offsetX, 67, 2, true);
                     drawSelectableText(graphics, this.strings[20], 0 + this.offsetX, 222, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
                     drawSelectableText(graphics, this.strings[19], 0 + this.offsetX, 250, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
                     break;
                  case 8:
                     this.drawMenu(graphics);
                     break;
                  case 9:
                     // drawScanlines returns true when it is finished, and that moves on to state
                     // 7.
                     if (this.drawScanlines(graphics)) {
                        this.setState((byte)7);
                     }
                     break;
                  case 10:
                     this.active = false;
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[16]);
                     graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     // The border follows the selected row. Rows start at y 130 and are 20 pixels
                     // apart.
                     this.drawAnimatedBorder(graphics, this.menuSelection * 20 + 88 + 42);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     // The extra option adds one row, so the selection ranges over 0 to 4 instead
                     // of 0 to 3.
                     if (KeyMap.hasExtraOption()) {
                        drawSelectableText(graphics, this.strings[28], 0 + this.offsetX, 130, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
                        drawSelectableText(graphics, this.strings[29], 0 + this.offsetX, 150, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
                        drawSelectableText(graphics, this.strings[12], 0 + this.offsetX, 170, this.panelWidth, 1, fontId, this.menuSelection == 2 ? 0 : 3);
                        drawSelectableText(graphics, this.strings[20], 0 + this.offsetX, 190, this.panelWidth, 1, fontId, this.menuSelection == 3 ? 0 : 3);
                        drawSelectableText(graphics, "MAIN MENU", 0 + this.offsetX, 210, this.panelWidth, 1, fontId, this.menuSelection == 4 ? 0 : 3);
                     } else {
                        drawSelectableText(graphics, this.strings[28], 0 + this.offsetX, 130, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
                        drawSelectableText(graphics, this.strings[12], 0 + this.offsetX, 150, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
                        drawSelectableText(graphics, this.strings[20], 0 + this.offsetX, 170, this.panelWidth, 1, fontId, this.menuSelection == 2 ? 0 : 3);
                        drawSelectableText(graphics, "MAIN MENU", 0 + this.offsetX, 190, this.panelWidth, 1, fontId, this.menuSelection == 3 ? 0 : 3);
                     }
                     break;
                  case 11:
                  case 12:
                  case 13:
                     this.drawOptions(graphics);
                     break;
                  case 14:
                     this.drawSummary(graphics);
                     break;
                  case 16:
                  case 17: {
                     this.clearScreen(graphics);
                     // This works out to half the height plus 21. Example: height 320 gives y 181.
                     int y = this.screenHeight / 2 + 62 - 21 - 20;
                     graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     this.drawAnimatedBorder(graphics, y - 1);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     if (this.screenId == 16) {
                        this.drawMessage(graphics, this.strings[28]);
                        String value;
                        if (this.difficulty2 == 0) {
                           value = this.strings[31];
                        } else {
                           value = "ON";
                        }

                        drawSelectableText(graphics, value, 0 + this.offsetX, y, this.panelWidth, 1, fontId, 0);
                        // The arrows blink, hidden on one frame out of six.
                        if (this.frameCount % 6 != 1) {
                           drawArrow(graphics, 50 + this.offsetX, y + 3, 2);
                           drawArrow(graphics, this.panelWidth - 50 + this.offsetX, y + 3, 3);
                        }
                     } else {
                        this.drawMessage(graphics, this.strings[29]);
                        drawSelectableText(graphics, this.soundOn ? this.strings[30] : this.strings[31], 0 + this.offsetX, y, this.panelWidth, 1, fontId, 0);
                        if (this.frameCount % 6 != 1) {
                           drawArrow(graphics, 50 + this.offsetX, y + 3, 2);
                           drawArrow(graphics, this.panelWidth - 50 + this.offsetX, y + 3, 3);
                        }
                     }
                     break;
                  }
                  case 18:
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[26]);
                     // The list shows 10 lines, or 9 on screens shorter than 320. Scrolling is on
                     // only when there are more lines than that.
                     this.lineCount = 10;
                     if (this.screenHeight < 320) {
                        --this.lineCount;
                     }

                     this.hasScroll = this.labels2.length > this.lineCount;
                     this.drawScrollableList(graphics, 7 + this.offsetX, 80, 226, this.lineCount, 0, this.labels2, 5921114, true, 1);
                     break;
                  case 19:
                  case 22:
                  case 23:
                  case 24:
                  case 32:
                  case 38:
                  case 40: {
                     this.clearScreen(graphics);
                     String text = null;
                     String title = null;
                     switch (this.screenId) {
                        case 19:
                           title = this.strings[27];
                           text = this.strings[45];
                           break;
                        case 22:
                           title = this.strings[16];
                           text = this.strings[46];
                           break;
                        case 23:
                           title = this.strings[16];
                           text = this.strings[47];
                           break;
                        case 24:
                           text = this.strings[48];
                           // Screen 24 has no title, so the header is skipped.
                           title = null;
                           break;
                        case 32:
                           title = this.strings[39];
                           text = new StringBuffer().append(this.strings[63]).append("\n").append(this.strings[64]).toString();
                           break;
                        case 38:
                           title = "SOUND CONFIRMATION";
                           text = "Start the game with\nSound On?";
                           break;
                        case 40:
                           title = "CONFIRMATION";
                           text = "Proceed to\nget more games?";
                           break;
                        default:
                           break;
                     }

                     if (title != null) {
                        this.drawMessage(graphics, title);
                     }

                     // The text is wrapped on every paint, and labels2 is overwritten with the
                     // result.
                     this.labels2 = textRenderer.wrapText(text, this.panelWidth, fontId, fontSize);
                     graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     // The border y values match the two choice rows at 163 and 185.
                     this.drawAnimatedBorder(graphics, this.menuSelection == 0 ? 163 : 185);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     this.drawScrollableList(graphics, 0 + this.offsetX, 68, this.panelWidth, this.labels2.length, 0, this.labels2, 0, false, 1);
                     drawSelectableText(graphics, this.strings[32], 0 + this.offsetX, 163, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
                     drawSelectableText(graphics, this.strings[33], 0 + this.offsetX, 185, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
                     break;
                  }
                  case 20:
                  case 33:
                     this.drawItemPanel(graphics);
                     break;
                  case 21:
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[44]);
                     this.drawPanelFrame(graphics, 5 + this.offsetX, 72, 230, 83);
                     this.lineCount = 6;
                     if (this.screenHeight < 320) {
                        --this.lineCount;
                     }

                     this.drawScrollableList(graphics, 5 + this.offsetX, 160, 230, this.lineCount, 1, this.labels2, 5921114, true, 4);
                     break;
                  case 25:
                     // The first half of the splash time shows bannerImage. The rest shows
                     // buttonImage with the version taken from the application property.
                     if (this.hintTimer < KeyMap.getSplashTime() / 2) {
                        this.clearScreen(graphics);
                        int x = (this.screenWidth - this.bannerImage.getWidth()) / 2;
                        int y = (this.screenHeight - this.bannerImage.getHeight()) / 2;
                        graphics.drawImage(this.bannerImage, x, y, 20);
                     } else {
                        this.clearScreen(graphics);
                        int x = (this.screenWidth - this.buttonImage.getWidth()) / 2;
                        int y = (this.screenHeight - this.buttonImage.getHeight()) / 2;
                        graphics.drawImage(this.buttonImage, x, y, 20);
                        drawSelectableText(graphics, new StringBuffer().append("v").append(((MIDlet)midlet).getAppProperty("MIDlet-Version")).toString(), 0, this.screenHeight - 20, this.screenWidth, 1, fontId, 0);
                     }
                     break;
                  case 27: {
                     this.clearScreen(graphics);
                     int y = (this.screenHeight - 14) / 2;
                     // The frame is 122 by 16 and sits 1 pixel outside the bar on every side.
                     this.drawGradientBar(graphics, (this.screenWidth - 120) / 2 - 1, y - 1, 122, 16, -1, 1);
                     graphics.setColor(5066061);
                     graphics.fillRect((this.screenWidth - 120) / 2, y, 120, 14);
                     graphics.setColor(16711680);
                     // The bar is 120 pixels wide and grows 15 per step, so it is full at subState
                     // 8. Example: subState 4 fills 60 pixels.
                     graphics.fillRect((this.screenWidth - 120) / 2, y, 15 * this.subState, 14);
                     graphics.setColor(16777215);
                     drawSelectableText(graphics, this.bootData[this.lastMenu][0], 0, y - 20 - 4, this.screenWidth, 1, fontId, 0);
                     break;
                  }
                  case 29: {
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[37]);
                     int x = (this.panelWidth - this.bannerImage2.getWidth()) / 2 + this.offsetX;
                     graphics.drawImage(this.bannerImage2, x, 72, 20);
                     this.drawScrollableList(graphics, 5 + this.offsetX, 198, 230, 4, 1, this.labels2, 5921114, true, 4);
                     break;
                  }
                  case 30: {
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[38]);
                     int x = (this.panelWidth - 32) / 2 + this.offsetX;
                     this.drawPulseRect(graphics, x - 2, 70, 36, 28);
                     graphics.setColor(12428923);
                     graphics.fillRect(x, 72, 32, 24);
                     this.drawSpriteTile(graphics, this.cursorIndex, x, 72);
                     this.drawScrollableList(graphics, 5 + this.offsetX, 105, 230, 9, 1, this.labels2, 5921114, true, 4);
                     break;
                  }
                  case 34:
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[40]);
                     this.labels2 = textRenderer.wrapText(new StringBuffer().append(this.strings[65]).append("! \n ").append(this.strings[66]).toString(), this.panelWidth - 8, fontId, fontSize);
                     this.drawScrollableList(graphics, 0 + this.offsetX, 226, this.panelWidth, this.labels2.length, 0, this.labels2, 0, false, 1);
                     // Sprites are drawn shifted by the panel offset and 10 pixels up. The
                     // translate is undone right after.
                     graphics.translate(0 + this.offsetX, -10);
                     this.drawSprites(graphics);
                     graphics.translate(0 - this.offsetX, 10);
                     break;
                  case 35:
                     this.drawHeader(graphics);
                     break;
                  case 36: {
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[135]);
                     this.labels2 = textRenderer.wrapText(this.strings[136], this.panelWidth - 20, fontId, fontSize);
                     // This centres the wrapped lines vertically at 20 pixels per line.
                     int y = (this.screenHeight - 20 * this.labels2.length) / 2;
                     this.drawScrollableList(graphics, 0 + this.offsetX, y, this.panelWidth, this.labels2.length, 0, this.labels2, 0, false, 1);
                     break;
                  }
                  case 37:
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, this.strings[53]);
                     this.drawPanelFrame(graphics, 5 + this.offsetX, 72, 230, 83);
                     this.lineCount = 6;
                     if (this.screenHeight < 320) {
                        --this.lineCount;
                     }

                     this.drawScrollableList(graphics, 5 + this.offsetX, 160, 230, this.lineCount, 1, this.labels2, 5921114, true, 4);
                     break;
                  case 39:
                     this.clearScreen(graphics);
                     this.drawMessage(graphics, "HELP");
                     this.lineCount = 10;
                     if (this.screenHeight < 320) {
                        --this.lineCount;
                     }

                     this.hasScroll = this.labels2.length > this.lineCount;
                     this.drawScrollableList(graphics, 7 + this.offsetX, 80, 226, this.lineCount, 0, this.labels2, 5921114, true, 1);
                     break;
                  default:
                     break;
               }

               // Screen 9 text is drawn after the switch. It is clipped to the panel and wrapped
               // 10 pixels narrower.
               if (this.screenId == 9) {
                  int y = (this.cameraX + this.bandHeight) / 2 + 20;
                  graphics.setClip(this.offsetX, 0, this.panelWidth, this.screenHeight);
                  this.labels2 = textRenderer.wrapText(this.strings[14], this.panelWidth - 10, 0, fontSize);

                  for (int line = 0; line < this.labels2.length; ++line) {
                     drawSelectableText(graphics, this.labels2[line], 0 + this.offsetX, y + line * 20 - (this.labels2.length > 1 ? 10 : 0), this.panelWidth, 1, 0, 0);
                  }
               }

               if (KeyMap.isDebug()) {
                  graphics.setColor(16711680);
                  graphics.fillRect(0, 0, 2, 2);
               }

               // soft key labels or icons
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               // clearOnStart chooses icons or text labels for the two corners. An icon index of
               // -1 leaves that corner empty. Anchor 20 pins the left icon by its top-left corner
               // and 24 pins the right one by its top-right corner.
               if (this.clearOnStart) {
                  if (this.cursor[0] != -1) {
                     graphics.drawImage(this.icons[this.cursor[0]], 2, this.screenHeight - 21, 20);
                  }

                  if (this.cursor[1] != -1) {
                     graphics.drawImage(this.icons[this.cursor[1]], this.screenWidth - 2, this.screenHeight - 21, 24);
                  }
               } else {
                  if (this.labels[0] != null) {
                     drawSelectableText(graphics, this.labels[0], 1, this.screenHeight - 21, 0, 4, fontId, 0);
                  }

                  if (this.labels[1] != null) {
                     drawSelectableText(graphics, this.labels[1], 0, this.screenHeight - 21, this.screenWidth - 1, 8, fontId, 0);
                  }
               }

               if (KeyMap.isDebug()) {
                  DebugOverlay.draw(graphics, 20, 20, 100, 20);
               }
            }
         }

         // This copy is inside the try. A frame that throws therefore leaves the previous screen
         // contents in place. Anchor 0 counts as top-left.
         if (KeyMap.useBackBuffer()) {
            this.bufferGraphics.drawImage(this.backBuffer, 0, 0, 0);
         }
      } catch (Exception e) {
         // a frame that fails to draw is skipped
      }
   }
}
