import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas for the missions mode. Each slot in units is one row of fields: 0 type, 1 state, 2
 * animation frame, 3 x, 4 y, 5 health, 6 speed, 7 attack wait, 8 attack timer, 9 step accumulator,
 * 10 hit box or weapon, 11 starting health.
 */
public final class MissionsCanvas extends Canvas implements Runnable {
    private boolean initialized = false;
    private int gameState = 0;
    private int sW;
    private int sH;
    private int currentY;
    private int loadStep;
    private int viewWidth;
    private int offsetX;
    private String message;
    private int messageTimer;
    private static Random rnd;
    private int frameCount;
    private long startTime;
    private long lastTime;
    private long elapsedTime;
    private long pauseTime;
    private int tickCount;
    private byte bonusPoints;
    private byte bonusCount;
    private Image backgroundImage;
    private byte screenId;
    private byte subState;
    /**
     * State -1 marks a free slot. 0 is idle, 1 rising in, 2 dying, 3 attacking, 4 and 5 hurt, 6
     * moving between slots, and 7 to 10 are pickups left in the slot.
     */
    private int[][] units;
    /**
     * Indexed by unit type; initUnit copies the entry into field 10.
     */
    private int[] hitBoxes = {16, 16, 60, 60, 72, 0, 16, 16, 0};
    private boolean bossDefeated;
    private boolean cutsceneActive;
    private boolean exitRequested;
    private int actionState;
    private int attackCharge;
    private int maxCharge = 3;
    private int lastAction = -1;
    private int currentSlot = 2;
    private int targetX;
    private int targetY;
    private int aiming;
    private int maxAmmo = 10;
    private boolean active;
    private int ammoCount;
    private int moveDirection = 0;
    private boolean hasSwung;
    private boolean swingPending;
    /**
     * Indexed by characterIndex and read by updateEnergy as the ammo ceiling.
     */
    private byte[] baseEnergyCost = {8, 2, 30, 12};
    private int displaySlot;
    private int characterIndex;
    private int animStage;
    private int attackCount;
    private boolean animating;
    private byte animFrame;
    private byte cooldownTicks = 5;
    private int flashMode;
    private byte ammo;
    private byte coinCount;
    private byte armor;
    private int health;
    private byte difficulty;
    private boolean blinking;
    private byte altIndex;
    private int baseDamage;
    private int bgSpeed;
    private byte coinsPicked;
    private byte missCount;
    private byte ammoReserve;
    private byte nextSpawnDelay;
    private byte palette;
    private boolean isTouching;
    private boolean hasBonus;
    private byte gemsPicked;
    private int moveCount = 0;
    private int hits;
    private static int frameSkip;
    private Image[] hudImages;
    private SoundPlayer audioPlayer;
    private int shakeX;
    private int shakeY;
    private boolean active2;
    private int counter;
    private boolean bossReady;
    private int typeToUse;
    private boolean finished;
    private boolean flipped;
    private int pixelStep;
    private int lives2;
    private int comboCount;
    private int cellSize;

    private void drawMessage(Graphics graphics, String text) {
        int option = 0;
        // The text box ends 47 pixels short of the view width, and drawText gets 4 pixels less
        // than that.
        int commandPos = this.viewWidth - 47;
        graphics.drawImage(this.hudImages[2], option + this.offsetX, option, 20);
        // Restores a full-screen clip after the HUD image, before the text is drawn.
        graphics.setClip(0, 0, this.sW, this.sH);
        if (text != null) {
            drawText(graphics, text, 2 + this.offsetX, option + 20, commandPos - 4, 4, 0, this.frameCount << 1, 20, 0);
        }
    }

    /**
     * Advances every live unit by one animation step each time its accumulator passes 200.
     */
    private void updateUnits(int frameRatio) {
        for (int frameRatioSmall = 0; frameRatioSmall < this.units.length; frameRatioSmall++) {
            if (this.units[frameRatioSmall][1] != -1) {
                if (this.units[frameRatioSmall][0] == 4 && this.exitRequested) {
                    this.exitRequested = false;
                    this.cutsceneActive = true;
                    this.units[frameRatioSmall][2] = 0;
                    this.units[frameRatioSmall][1] = 2;
                }
                // State 6 counts pixelStep up to cellSize, then returns the unit to idle. The
                // return ends the whole pass, so slots after this one do not advance while a unit
                // is in state 6.
                if (this.units[frameRatioSmall][1] == 6) {
                    this.attackCount = 0;
                    if (this.pixelStep == this.cellSize) {
                        this.finished = false;
                        this.units[frameRatioSmall][1] = 0;
                    }
                    this.pixelStep++;
                    return;
                }
                // frameRatio piles up and 200 is taken off per step, so the remainder carries
                // over. With 70 per call, the values run 70, 140, 210; that call steps, and 10 is
                // left. A call never steps more than once.
                this.units[frameRatioSmall][9] = this.units[frameRatioSmall][9] + frameRatio;
                if (this.units[frameRatioSmall][9] > 200) {
                    this.units[frameRatioSmall][9] = this.units[frameRatioSmall][9] - 200;
                    switch (this.units[frameRatioSmall][1]) {
                        case 0:
                            this.units[frameRatioSmall][2]++;
                            if (this.units[frameRatioSmall][2] >= this.animFrames[this.units[frameRatioSmall][0]][this.units[frameRatioSmall][1]].length) {
                                this.units[frameRatioSmall][2] = 0;
                            }
                            // Types 5 and 8 never attack, and nothing attacks during a flash, on
                            // screen 28, or while active2 is false.
                            if (this.units[frameRatioSmall][0] != 5 && this.units[frameRatioSmall][0] != 8
                                    && this.active2 && this.flashMode != 1 && this.screenId != 28) {
                                this.units[frameRatioSmall][8] += frameRatio;
                                // Field 8 grows by frameRatio until it passes the wait in field 7.
                                // The unit then enters state 3 and an attack event goes out for
                                // its type.
                                if (this.units[frameRatioSmall][8] > this.units[frameRatioSmall][7]) {
                                    this.units[frameRatioSmall][2] = 0;
                                    this.units[frameRatioSmall][1] = 3;
                                    // Flag 32 replaces the per-type event with event 9, or event
                                    // 11 when flag 32768 is also set.
                                    if (hasLevelFlag(32)) {
                                        if (hasLevelFlag(32768)) {
                                            forwardEvent((byte) 11, (byte) 0);
                                            break;
                                        }
                                        forwardEvent((byte) 9, (byte) 0);
                                        break;
                                    }
                                    if (this.units[frameRatioSmall][0] == 1 || this.units[frameRatioSmall][0] == 0
                                            || this.units[frameRatioSmall][0] == 6 || this.units[frameRatioSmall][0] == 7) {
                                        forwardEvent((byte) 5, (byte) 0);
                                    } else if (this.units[frameRatioSmall][0] == 3 || this.units[frameRatioSmall][0] == 2) {
                                        forwardEvent((byte) 6, (byte) 0);
                                    } else if (this.units[frameRatioSmall][0] == 4) {
                                        forwardEvent((byte) 7, (byte) 0);
                                    }
                                    break;
                                }
                            }
                            // Only an idle type 4 unit relocates, and only while it is not already
                            // moving. bossReady, set when its state 5 ends, forces the next move.
                            if (this.units[frameRatioSmall][0] == 4 && !this.finished && (randomInt(6) == 0 || this.bossReady)) {
                                placeBoss(frameRatioSmall);
                                this.finished = true;
                                this.pixelStep = 0;
                                this.bossReady = false;
                            }
                            break;
                        case 1:
                            this.units[frameRatioSmall][2]++;
                            if (this.units[frameRatioSmall][2] >= this.animFrames[this.units[frameRatioSmall][0]][this.units[frameRatioSmall][1]].length) {
                                this.units[frameRatioSmall][2] = 0;
                                this.units[frameRatioSmall][8] = 0;
                                this.units[frameRatioSmall][1] = 0;
                                // The wait shortens by 50 once per rise, and only while it is
                                // above 300. For example, 420 becomes 370, but 300 stays 300.
                                if (this.units[frameRatioSmall][7] > 300) {
                                    this.units[frameRatioSmall][7] = this.units[frameRatioSmall][7] - 50;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            this.units[frameRatioSmall][2]++;
                            if (this.units[frameRatioSmall][2] >= this.animFrames[this.units[frameRatioSmall][0]][this.units[frameRatioSmall][1]].length) {
                                // When the death animation of type 5 or 8 ends, the mission ends:
                                // screen 9, music stopped, event 15.
                                if (this.units[frameRatioSmall][0] == 5 || this.units[frameRatioSmall][0] == 8) {
                                    this.screenId = (byte) 9;
                                    this.audioPlayer.stop();
                                    forwardEvent((byte) 15, (byte) 1);
                                    break;
                                }
                                boolean dropBonus = true;
                                // A bonus drop needs flag 8192 and kills of at least half of
                                // frameSkip. isTouching then blocks both bonus kinds for later
                                // deaths.
                                if (this.isTouching || !this.hasLevelFlag(8192) || (this.hits < (this.frameSkip / 2))) {
                                    dropBonus = false;
                                } else {
                                    this.isTouching = true;
                                }
                                if (dropBonus) {
                                    this.units[frameRatioSmall][1] = 9;
                                    this.units[frameRatioSmall][2] = 0;
                                    this.units[frameRatioSmall][8] = 0;
                                    break;
                                }
                                boolean dropBlinkBonus = false;
                                if (!this.isTouching) {
                                    if (this.hasLevelFlag(16384)) {
                                        dropBlinkBonus = true;
                                    }
                                }
                                if (!dropBlinkBonus || this.hits < (this.frameSkip / 2)) {
                                    dropBlinkBonus = false;
                                } else {
                                    this.isTouching = true;
                                }
                                if (dropBlinkBonus) {
                                    this.units[frameRatioSmall][1] = 10;
                                    this.units[frameRatioSmall][2] = 0;
                                    this.units[frameRatioSmall][8] = 0;
                                    break;
                                }
                                boolean dropCoin = false;
                                if (hasLevelFlag(1024)) {
                                    dropCoin = true;
                                } else if (hasLevelFlag(64)) {
                                    if (hasLevelFlag(128)) {
                                        // missCount is compared before it is incremented, so with
                                        // flag 128 the sixth death in a row without a coin always
                                        // drops one. The count resets on any coin.
                                        if (this.missCount++ > 4 || randomInt(10) < 2) {
                                            this.missCount = (byte) 0;
                                            dropCoin = true;
                                        }
                                    } else if (this.coinsPicked > 2 || randomInt(10) >= 2) {
                                        dropCoin = false;
                                    } else {
                                        dropCoin = true;
                                    }
                                }
                                if (dropCoin) {
                                    this.units[frameRatioSmall][1] = 7;
                                    this.units[frameRatioSmall][2] = 0;
                                    this.units[frameRatioSmall][8] = 0;
                                    break;
                                }
                                // Armor drops only until the first gem has been picked up.
                                boolean dropArmor = hasLevelFlag(256) && this.gemsPicked < 1 && randomInt(20) < 3;
                                if (dropArmor) {
                                    this.units[frameRatioSmall][1] = 8;
                                    this.units[frameRatioSmall][2] = 0;
                                    this.units[frameRatioSmall][8] = 0;
                                    break;
                                } else {
                                    // Nothing dropped, so the slot is freed for spawnUnits.
                                    this.units[frameRatioSmall][1] = -1;
                                    break;
                                }
                            }
                            break;
                        case 3:
                            if (hasLevelFlag(32)) {
                                // With flag 32, any attack also pushes slot 2 into state 5, unless
                                // it is already dying or in state 5.
                                if (!(this.units[2][1] == 5 || this.units[2][1] == 2)) {
                                    this.units[2][1] = 5;
                                    this.units[2][2] = 0;
                                    this.units[2][8] = 0;
                                    resetUnitTimers();
                                }
                                // Types 2 and 3 fire from frame 2 on, and type 4 from frame 1 on.
                                // Without flag 32, firing also starts the flash, which blocks the
                                // player's attacks.
                                if (this.units[frameRatioSmall][0] == 2 || this.units[frameRatioSmall][0] == 3) {
                                    if (this.units[frameRatioSmall][2] > 1) {
                                        drawUnit(this.units[frameRatioSmall][10]);
                                    }
                                } else if (this.units[frameRatioSmall][0] != 4 || this.units[frameRatioSmall][2] > 0) {
                                    drawUnit(this.units[frameRatioSmall][10]);
                                }
                            } else if (this.units[frameRatioSmall][0] == 2 || this.units[frameRatioSmall][0] == 3) {
                                if (this.units[frameRatioSmall][2] > 1) {
                                    drawUnit(this.units[frameRatioSmall][10]);
                                    this.flashMode = 1;
                                    resetAttackState();
                                }
                            } else if (this.units[frameRatioSmall][0] != 4 || this.units[frameRatioSmall][2] > 0) {
                                drawUnit(this.units[frameRatioSmall][10]);
                                this.flashMode = 1;
                                resetAttackState();
                            }
                            this.units[frameRatioSmall][2]++;
                            // When the attack ends, the flash and shake clear and every live
                            // unit's timer restarts, so no other unit attacks at once.
                            if (this.units[frameRatioSmall][2] >= this.animFrames[this.units[frameRatioSmall][0]][this.units[frameRatioSmall][1]].length) {
                                this.units[frameRatioSmall][2] = 0;
                                this.units[frameRatioSmall][8] = 0;
                                this.units[frameRatioSmall][1] = 0;
                                this.flashMode = 0;
                                this.shakeY = 0;
                                this.shakeX = 0;
                                resetUnitTimers();
                                break;
                            }
                            break;
                        case 4:
                            this.units[frameRatioSmall][2]++;
                            if (this.units[frameRatioSmall][2] >= this.animFrames[this.units[frameRatioSmall][0]][this.units[frameRatioSmall][1]].length) {
                                this.units[frameRatioSmall][2] = 0;
                                this.units[frameRatioSmall][8] = 0;
                                this.units[frameRatioSmall][1] = 0;
                                break;
                            }
                            break;
                        case 5:
                            this.units[frameRatioSmall][2]++;
                            if (this.units[frameRatioSmall][2] >= this.animFrames[this.units[frameRatioSmall][0]][this.units[frameRatioSmall][1]].length) {
                                this.units[frameRatioSmall][2] = 0;
                                this.units[frameRatioSmall][8] = 0;
                                // A type 4 unit leaving state 5 sets bossReady, so it relocates on
                                // its next idle step, and it restarts the music.
                                if (this.units[frameRatioSmall][0] == 4) {
                                    this.units[frameRatioSmall][1] = 0;
                                    this.bossReady = true;
                                    this.audioPlayer.play();
                                    this.active = false;
                                    this.actionState = (byte) 0;
                                    break;
                                } else {
                                    this.units[frameRatioSmall][1] = 0;
                                    break;
                                }
                            }
                            break;
                        case 7:
                        case 8:
                            this.units[frameRatioSmall][2]++;
                            // Coin and armor pickups last 18 steps and then free the slot.
                            if (this.units[frameRatioSmall][2] >= 18) {
                                this.units[frameRatioSmall][2] = 0;
                                this.units[frameRatioSmall][8] = 0;
                                this.units[frameRatioSmall][1] = -1;
                                break;
                            }
                            break;
                        case 9:
                        case 10:
                            this.units[frameRatioSmall][2]++;
                            // Bonus pickups restart their 18 steps and stay until collected.
                            if (this.units[frameRatioSmall][2] >= 18) {
                                this.units[frameRatioSmall][2] = 0;
                                this.units[frameRatioSmall][8] = 0;
                                break;
                            }
                            break;
                    }
                }
            }
        }
    }

    private void spawnUnits() {
        // Sized 5, matching slots 0 to 4 that the selection moves across. More than five free
        // slots would overflow it.
        int[] spots = new int[5];
        this.counter = 0;
        // moveCount caps how many units a mission ever spawns at frameSkip.
        if (this.moveCount >= this.frameSkip) {
            return;
        }
        // With flag 4, once palette passes nextSpawnDelay, spawning pauses until the scan below
        // lets it through. The scan then sets a new delay and restarts palette at 0.
        if (hasLevelFlag(4) && this.palette > this.nextSpawnDelay) {
            boolean setatt = false;
            for (int i = 0; i < this.units.length; i++) {
                if ((this.units[i][0] != 5 || this.units[i][0] != 8) && this.units[i][0] != 4 && (this.units[i][1] != -1 || this.units[i][1] >= 7)) {
                    setatt = true;
                    break;
                }
            }
            if (setatt) {
                return;
            }
            scheduleSpawnDelay();
        }
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i][1] == -1) {
                spots[this.counter] = i;
                this.counter++;
            }
        }
        // A spawn needs more than 5 - bgSpeed free slots. With bgSpeed 3, that means at least
        // three free slots.
        if (this.counter > 5 - this.bgSpeed) {
            int spot = spots[randomInt(this.counter)];
            int sct = 0;
            // A script entry holds type, spawn point index and speed. Single-entry slots always
            // use entry 0, except that config 6 spawns nothing there while a type 4 unit exists. A
            // type 4 unit present forces entry 1, and otherwise config 6 uses entry 0.
            if (this.levelScripts[this.levelConfigs[this.altIndex][0]][spot].length <= 1) {
                if (this.levelConfigs[this.altIndex][0] != 6 || !hasBoss()) {
                    sct = 0;
                } else {
                    return;
                }
            } else if (hasBoss()) {
                sct = 1;
            } else if (this.levelConfigs[this.altIndex][0] == 6) {
                sct = 0;
            } else {
                sct = randomInt(this.levelScripts[this.levelConfigs[this.altIndex][0]][spot].length);
            }
            initUnit(spot, this.levelScripts[this.levelConfigs[this.altIndex][0]][spot][sct][0], this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][spot][sct][1]][0], this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][spot][sct][1]][1], this.levelScripts[this.levelConfigs[this.altIndex][0]][spot][sct][2], 1);
            this.moveCount++;
            this.palette++;
        }
    }

    /**
     * Checks only the type field, so a freed slot still counts until resetUnits sets its type back
     * to 1.
     */
    private boolean hasBoss() {
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i][0] == 4) {
                return true;
            }
        }
        return false;
    }

    private void initAttackUnit(int idx, int attackType, int state, int frame, int x, int y, int hitCount, int speed, int rangeDelay, int moveDelay, int flipMe, int weaponType) {
        this.units[idx][0] = 4;
        this.units[idx][1] = state;
        this.units[idx][2] = 0;
        this.units[idx][3] = x;
        this.units[idx][4] = y;
        this.units[idx][5] = hitCount;
        this.units[idx][6] = speed;
        this.units[idx][7] = rangeDelay;
        this.units[idx][8] = moveDelay;
        this.units[idx][9] = 0;
        this.units[idx][10] = weaponType;
        // Field 11 keeps the carried-over health as the starting value.
        this.units[idx][11] = hitCount;
    }

    private void initUnit(int idx, int type, int x, int y, int speed, int state) {
        this.units[idx][0] = type;
        this.units[idx][1] = state;
        this.units[idx][2] = 0;
        this.units[idx][3] = x;
        this.units[idx][4] = y;
        this.units[idx][5] = 100;
        this.units[idx][6] = speed;
        this.units[idx][7] = this.baseDamage;
        this.units[idx][8] = 0;
        this.units[idx][9] = 0;
        this.units[idx][10] = this.hitBoxes[type];
        this.units[idx][11] = 100;
    }

    private void resetUnits() {
        for (int i = 0; i < this.units.length; i++) {
            this.units[i][1] = -1;
            this.units[i][0] = 1;
        }
    }

    /**
     * Moves the boss to a random free slot. Its old slot is freed, and the new slot runs state 6
     * for cellSize steps, the slot distance between them.
     */
    private void placeBoss(int boss) {
        try {
            int x;
            int[] bossAdditionSpots = new int[5];
            this.counter = 0;
            for (int i = 0; i < this.units.length; i++) {
                if (this.units[i][1] == -1) {
                    bossAdditionSpots[this.counter] = i;
                    this.counter++;
                }
            }
            this.typeToUse = bossAdditionSpots[randomInt(this.counter)];
            // flipped is true when the destination slot index is at or above the boss's own.
            if (boss > this.typeToUse) {
                this.flipped = false;
            } else {
                this.flipped = true;
            }
            this.cellSize = this.flipped ? this.typeToUse - boss : boss - this.typeToUse;
            // lives2 and comboCount are the x and y gaps between the two slots' spawn points.
            this.lives2 = this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][this.typeToUse][0][1]][0] - this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][boss][0][1]][0];
            this.comboCount = this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][this.typeToUse][0][1]][1] - this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][boss][0][1]][1];
            initAttackUnit(boss, 4, -1, 0, this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][boss][0][1]][0], this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][boss][0][1]][1], this.units[boss][5], this.levelScripts[this.levelConfigs[this.altIndex][0]][this.typeToUse][0][2], this.baseDamage, this.units[boss][8], 0, this.hitBoxes[4]);
            // During a cutscene no destination unit is created. On screen 34 the destination is
            // always slot 2 in state 3.
            if (!this.cutsceneActive) {
                if (this.screenId == 34) {
                    this.typeToUse = 2;
                    x = 3;
                } else {
                    x = 6;
                }
                initAttackUnit(this.typeToUse, 4, x, 0, this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][this.typeToUse][0][1]][0], this.spawnPoints[this.levelScripts[this.levelConfigs[this.altIndex][0]][this.typeToUse][0][1]][1], this.units[boss][5], this.levelScripts[this.levelConfigs[this.altIndex][0]][this.typeToUse][0][2], this.baseDamage, this.units[boss][8], 0, this.hitBoxes[4]);
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }

    private boolean hitUnit(int unitSlot, int amount, boolean tint, boolean pierce) {
        if (!isReady()) {
            return false;
        }
        // Difficulty 1 adds half again, in integer steps: 10 becomes 15, and 7 becomes 10.
        if (this.difficulty == 1) {
            amount += amount / 2;
        }
        // With flag 32, any hit kills type 5 or 8 at once.
        if (hasLevelFlag(32) && (this.units[unitSlot][0] == 5 || this.units[unitSlot][0] == 8)) {
            this.units[unitSlot][1] = 2;
            this.hasSwung = true;
            this.health = 0;
            return true;
        }
        // A unit that is not idle, including type 4 in state 4 unless pierce is set, takes damage
        // only while the selected slot is past frame 2 of its rise. Types 0 and 1 then take damage
        // only while above 50 health.
        if (this.units[unitSlot][1] != 0 && (this.units[unitSlot][0] != 4 || pierce || this.units[unitSlot][1] != 4)) {
            if (this.units[this.currentSlot][1] == 1 && this.units[this.currentSlot][2] > 2) {
                if (this.units[unitSlot][0] == 1 || this.units[unitSlot][0] == 0) {
                    if (this.units[unitSlot][5] > 50) {
                        this.units[unitSlot][2] = 0;
                        this.units[unitSlot][8] = 0;
                        this.units[unitSlot][5] -= amount;
                    }
                } else {
                    this.units[unitSlot][5] -= amount;
                }
                if (this.units[unitSlot][5] <= 0) {
                    this.units[unitSlot][1] = 2;
                    this.hits++;
                }
                return true;
            }
            return false;
        }
        // A unit already hurt keeps its frame, and any other restarts its animation.
        if (this.units[unitSlot][1] != 4 && this.units[unitSlot][1] != 5) {
            this.units[unitSlot][2] = 0;
        }
        this.units[unitSlot][8] = 0;
        if (this.units[unitSlot][0] == 5 || this.units[unitSlot][0] == 8) {
            this.units[unitSlot][1] = 2;
        } else if (this.units[unitSlot][0] == 4) {
            this.units[unitSlot][5] = this.units[unitSlot][5] - amount;
            // On altIndex 18 the boss refills and never dies. On altIndex 50 it refills unless
            // this kill is the last one, hits equal to frameSkip - 1.
            if (this.altIndex == 18 && this.units[unitSlot][5] <= 0) {
                this.units[unitSlot][5] = 100;
            }
            if (!(this.hits == this.frameSkip - 1 || this.altIndex != 50 || this.units[unitSlot][5] > 0)) {
                this.units[unitSlot][5] = 100;
            }
            if (this.units[unitSlot][5] <= 0) {
                // The first defeat only relocates the boss (state 6, except on altIndex 50) and
                // refills every type 4 unit to 100. Only a later defeat kills and counts.
                if (this.bossDefeated) {
                    this.units[unitSlot][1] = 2;
                    this.hits++;
                } else {
                    if (this.altIndex != 50) {
                        this.units[unitSlot][1] = 6;
                    }
                    this.bossDefeated = true;
                    for (int i = 0; i < this.units.length; i++) {
                        if (this.units[i][0] == 4) {
                            this.units[i][5] = 100;
                        }
                    }
                }
            } else if (tint) {
                this.units[unitSlot][1] = 5;
            } else {
                this.units[unitSlot][1] = 4;
            }
        } else {
            this.units[unitSlot][5] -= amount;
            if (this.units[unitSlot][5] <= 0) {
                this.units[unitSlot][1] = 2;
                this.hits++;
            } else if (tint) {
                this.units[unitSlot][1] = 5;
            } else {
                this.units[unitSlot][1] = 4;
            }
        }
        return true;
    }

    private void resetUnitTimers() {
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i][1] != -1) {
                this.units[i][8] = 0;
            }
        }
    }

    private void updateAimPosition(boolean isPaused) {
        // Aims at the selected unit's position plus its per-type offset from enemyStats.
        this.targetX = this.units[this.currentSlot][3] + this.enemyStats[this.units[this.currentSlot][0]][2];
        this.targetY = this.currentY + this.units[this.currentSlot][4] + this.enemyStats[this.units[this.currentSlot][0]][3];
        if (this.units[this.currentSlot][1] >= 7) {
            // Over a pickup the marker pulses between 9 and 3 as frameCount % 7 runs 0 to 6.
            this.aiming = 9 - (this.frameCount % 7);
            this.actionState = (byte) 6;
            return;
        }
        if (isPaused) {
            // The marker shrinks as charge grows: charge 2 of 3 gives 12 - 8 = 4.
            this.aiming = 12 - ((this.attackCharge * 12) / this.maxCharge);
        }
        if (!hasLevelFlag(16)) {
            // Without flag 16, the aim stops early on a free or dying slot, when the view is still
            // sliding, or with no ammo left.
            if (this.units[this.currentSlot][1] == -1 || this.displaySlot != this.currentSlot || this.ammo == (byte) 0) {
                return;
            }
            if (this.units[this.currentSlot][1] != -1 && this.units[this.currentSlot][1] == 2) {
                return;
            }
        }
        if (this.flashMode == 1) {
            this.targetX += this.shakeX << 1;
            this.targetY += this.shakeY << 1;
        }
        if (this.characterIndex == 2 && this.active) {
            this.targetY -= this.frameCount % 2 == 0 ? 1 : 0;
        }
        if (this.actionState != 1) {
            if (this.actionState == 2) {
                if (this.characterIndex == 1) {
                    this.aiming = 5;
                } else {
                    this.aiming = 1;
                }
            } else if (this.actionState == 3) {
                if (this.attackCharge < this.maxCharge && isPaused) {
                    this.attackCharge++;
                }
            } else if (this.actionState == 4) {
                if (this.characterIndex == 3 && this.active) {
                    // Character 3 lifts the aim toward the enemyStats field 5 offset as ammoCount
                    // fills.
                    this.targetY -= ((this.enemyStats[this.units[this.currentSlot][0]][3] - this.enemyStats[this.units[this.currentSlot][0]][5]) * this.ammoCount) / this.maxAmmo;
                }
                if (isPaused) {
                    this.aiming = 12 - ((this.ammoCount * 12) / this.maxAmmo);
                }
            }
        }
        if (this.units[this.currentSlot][1] == 1 && this.units[this.currentSlot][0] != 2 && this.units[this.currentSlot][0] != 3) {
            // A rising unit sits lower by a share of 40 that shrinks with each frame. Frame 2 of 8
            // gives 40 - 10 = 30.
            this.targetY += 40 - ((this.units[this.currentSlot][2] * 40) / this.animFrames[this.units[this.currentSlot][0]][this.units[this.currentSlot][1]].length);
        }
        if (this.characterIndex == 1) {
            this.aiming = 1;
        }
    }

    private void moveSelectionLeft() {
        if (this.currentSlot > 0) {
            this.currentSlot--;
            // moveDirection stays 0 when the new slot is idle, rising, or holds a pickup, and is 1
            // for left or 2 for right otherwise.
            if (this.units[this.currentSlot][1] == 0 || (this.units[this.currentSlot][1] == 1 && this.units[this.currentSlot][2] > 0) || this.units[this.currentSlot][1] >= 7) {
                this.moveDirection = 0;
            } else {
                this.moveDirection = 1;
            }
            resetAttackState();
        }
    }

    private void moveSelectionRight() {
        // Slots run 0 to 4.
        if (this.currentSlot < 4) {
            this.currentSlot++;
            if (this.units[this.currentSlot][1] == 0 || (this.units[this.currentSlot][1] == 1 && this.units[this.currentSlot][2] > 0) || this.units[this.currentSlot][1] >= 7) {
                this.moveDirection = 0;
            } else {
                this.moveDirection = 2;
            }
            resetAttackState();
        }
    }

    private void resetAttackState() {
        if (this.characterIndex == 3) {
            this.ammoCount = 0;
            this.actionState = (byte) 0;
        } else if (this.actionState != (byte) 5) {
            this.actionState = (byte) 0;
            this.attackCharge = 0;
        }
        this.active = false;
    }

    private void updateAttackState() {
        // displaySlot moves one slot per call toward currentSlot. Charging starts only once the
        // two match.
        if (this.currentSlot > this.displaySlot) {
            this.displaySlot++;
        } else if (this.currentSlot < this.displaySlot) {
            this.displaySlot--;
        } else if (this.actionState == 1) {
            this.attackCharge++;
            if (this.attackCharge >= this.maxCharge) {
                this.actionState = 2;
            }
        } else if (this.actionState == (byte) 0 && this.units[this.currentSlot][1] != -1 && (this.units[this.currentSlot][1] == 0 || (this.units[this.currentSlot][1] == 1 && this.units[this.currentSlot][2] > 2))) {
            if (this.characterIndex == 3) {
                this.actionState = 4;
                this.attackCharge = 0;
            } else if (!this.active) {
                this.actionState = 1;
                this.attackCharge = 0;
            }
        }
        if (this.flashMode == 1) {
            this.shakeX = randomInt(7) - 3;
            this.shakeY = randomInt(7) - 3;
        }
    }

    private int computeDamage() {
        // cooldownTable is indexed by unit type and character.
        int dam = this.cooldownTable[this.units[this.currentSlot][0]][this.characterIndex];
        if (this.characterIndex == 0 || this.characterIndex == 2) {
            // Characters 0 and 2 scale damage by charge, and releasing in state 1 loses a third.
            // Base 30 at charge 2 of 3 gives 20, or 14 in state 1.
            dam = (this.attackCharge * dam) / this.maxCharge;
            if (this.actionState == 1) {
                dam -= dam / 3;
            }
        }
        if (this.characterIndex == 3) {
            // Character 3 scales by ammoCount: 6 of 10 against base 30 gives 18.
            dam = (this.ammoCount * dam) / this.maxAmmo;
        }
        // Character 2 deals nothing once ammoCount is full.
        return (this.characterIndex == 2 && this.ammoCount == this.maxAmmo) ? 0 : dam;
    }

    private void scheduleSpawnDelay() {
        this.nextSpawnDelay = (byte) (randomInt(4) + 3);
        this.palette = (byte) 0;
    }

    private void performAttack() {
        if (isReady()) {
            this.swingPending = false;
            if (this.subState == (byte) 1) {
                return;
            }
            // Attacking a slot that holds a pickup collects it instead. Coin and armor counts stop
            // at 99.
            if (this.units[this.currentSlot][1] == 7) {
                this.units[this.currentSlot][1] = -1;
                this.coinsPicked = (byte) (this.coinsPicked + 1);
                if (this.coinCount < (byte) 99) {
                    this.coinCount = (byte) (this.coinCount + 1);
                }
            } else if (this.units[this.currentSlot][1] == 8) {
                this.units[this.currentSlot][1] = -1;
                this.gemsPicked = (byte) (this.gemsPicked + 1);
                if (this.armor < (byte) 99) {
                    this.armor = (byte) (this.armor + 1);
                }
            } else if (this.units[this.currentSlot][1] == 9) {
                this.units[this.currentSlot][1] = -1;
                // Lowers the wait new units get in field 7 by a quarter: 400 becomes 300.
                this.baseDamage -= this.baseDamage / 4;
                this.hasBonus = true;
            } else if (this.units[this.currentSlot][1] == 10) {
                this.units[this.currentSlot][1] = -1;
                this.baseDamage -= this.baseDamage / 4;
                this.hasBonus = true;
                this.blinking = true;
            } else if (this.ammo <= (byte) 0) {
                this.cooldownTicks = (byte) (this.cooldownTicks + 1);
                if (this.bonusCount > (byte) 0) {
                    this.bonusPoints = (byte) (this.bonusPoints + 1);
                    this.bonusCount = (byte) (this.bonusCount - 1);
                }
            } else if (this.screenId != 28 && this.flashMode != 1 && this.ammo > (byte) 0 && this.actionState != 5 && this.units[this.currentSlot][1] != -1) {
                int dam = computeDamage();
                this.targetX = this.units[this.currentSlot][3] + this.enemyStats[this.units[this.currentSlot][0]][2];
                this.targetY = this.currentY + this.units[this.currentSlot][4] + this.enemyStats[this.units[this.currentSlot][0]][3];
                boolean hit = false;
                if (this.characterIndex == 2) {
                    hit = hitUnit(this.currentSlot, dam, false, false);
                    if (hit) {
                        this.attackCount++;
                        this.active = true;
                        this.actionState = 3;
                        this.lastAction = 2;
                        this.ammo = (byte) (this.ammo - 1);
                        spawnParticles(this.targetX, this.targetY, 10, 0);
                    }
                } else if (this.characterIndex == 0) {
                    int offset = 0;
                    if (this.actionState == 1) {
                        hit = hitUnit(this.currentSlot, dam, false, false);
                    } else {
                        hit = hitUnit(this.currentSlot, dam, true, false);
                        offset = 10;
                    }
                    if (hit) {
                        this.attackCount++;
                        this.active = true;
                        this.actionState = 3;
                        this.lastAction = 2;
                        this.ammo = (byte) (this.ammo - 1);
                        spawnParticles(this.targetX, this.targetY, 10, offset);
                    }
                } else if (this.characterIndex == 3) {
                    this.attackCount++;
                    this.ammoCount = 0;
                    this.active = true;
                    this.actionState = 4;
                } else if (this.characterIndex == 1) {
                    hit = hitUnit(this.currentSlot, dam, true, false);
                    if (hit) {
                        this.animStage = 0;
                        this.active = true;
                        this.actionState = 3;
                        this.lastAction = 2;
                        this.ammo = (byte) (this.ammo - 1);
                        spawnParticles(this.targetX, this.targetY, 10, 10);
                    }
                }
                // A press refused earlier sets animating, and the next accepted press then clears
                // the attack state.
                boolean shouldReset = this.animating;
                if (shouldReset) {
                    resetAttackState();
                }
                this.animating = false;
            } else {
                // A refused press restarts animFrame only on the first refusal while idle or in
                // state 5.
                boolean negativeBeep = this.actionState == 0 || this.actionState == 5;
                if (negativeBeep && !this.animating) {
                    this.animFrame = (byte) 0;
                }
                this.animating = true;
            }
        }
    }

    private void updateEnergy() {
        byte maxAmmo = (byte) 0;
        if (this.difficulty == (byte) 8) {
            // Difficulty 8 doubles the ceiling. The largest cost, 30, gives 60, which still fits a
            // byte.
            maxAmmo = (byte) (this.baseEnergyCost[this.characterIndex] << 1);
        } else {
            maxAmmo = this.baseEnergyCost[this.characterIndex];
        }
        if (hasLevelFlag(512)) {
            // With flag 512, ammo refills from the reserve. Ceiling 8, ammo 3, reserve 10 leaves
            // ammo 8 and reserve 5, while a reserve of 4 gives ammo 7 and reserve 0. If ammo is
            // above the ceiling, dif is negative and the excess goes back into the reserve.
            byte dif = (byte) (maxAmmo - this.ammo);
            if (this.ammoReserve > dif) {
                this.ammoReserve -= dif;
                this.ammo = (byte) (this.ammo + dif);
            } else if (this.ammoReserve > 0) {
                this.ammo = (byte) (this.ammo + this.ammoReserve);
                this.ammoReserve = 0;
            } else {
                this.ammoReserve = 0;
            }
        } else {
            this.ammo = maxAmmo;
        }
        if (this.cooldownTicks > (byte) 0) {
            this.cooldownTicks = (byte) (this.cooldownTicks - 1);
        }
        if (this.bonusPoints > (byte) 0) {
            this.bonusPoints = (byte) (this.bonusPoints - 1);
        }
    }
}
