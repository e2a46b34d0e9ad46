/*
 * Runs a MIDP game on one Canvas: run() is a frame loop that queues itself again through
 * Display.callSerially, applies the key state that keyPressed and keyReleased record, advances the
 * state machine held in screenId and subState, then repaints and sleeps so that each frame lasts
 * about 100 ms. paint() draws whichever screen screenId selects, optionally through an off-screen
 * back buffer, and the mission screens combine the five unit slots in units, the frameRects and
 * animFrames sprite tables, the particle pool and a HUD. Loading happens in steps on screen 27,
 * one call of loadStateResources per frame, before the sound prompt hands over to the menus.
 * Progress, consumables and settings go into one RecordStore record through saveState and come
 * back through loadState. setState is the usual way to change screens, because it resets subState
 * to 0 so that each screen's setup step runs first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import com.capcomeuro.midp.SpriteLoader;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;


public final class MissionsCanvas extends Canvas implements Runnable {

    /**
     * Set by sizeChanged when the canvas becomes wider than it is tall. While it is true, run()
     * only repaints every 100 ms and paint() shows the turn-the-device message instead of the
     * game, so no game time passes.
     */
    private boolean paused = false;

    /**
     * Canvas size captured at the moment of pausing. While paused, paint sizes the back buffer and
     * the message area from lockWidth and lockHeight rather than from the game layout.
     */
    private int lockWidth = 0;

    private int lockHeight = 0;

    /**
     * Static so that getMidlet, getMoreGamesLink and openUrl can reach it without an instance. The
     * constructor assigns it, so the most recently constructed canvas decides which MIDlet these
     * calls use.
     */
    private static MissionsMIDlet midlet;

    /**
     * Taken in initScreen from Device while Device still reports the full canvas, before its width
     * is narrowed to panelWidth, so this keeps the whole screen width for clears and clips.
     */
    private int screenWidth;

    private int screenHeight;

    /**
     * Top edge of the play band. Loading step 1 sets it to 40 with bandHeight 180, so the band
     * covers rows 40 to 220. Unit y positions are relative to it, and paint blacks out the rows
     * above and below it.
     */
    private int bandTop;

    private int bandHeight;

    /**
     * Fixed 240-pixel layout width. Nearly every menu and HUD coordinate is measured inside it,
     * and offsetX centers it on the real screen.
     */
    private int panelWidth;

    /**
     * Left margin (screenWidth - panelWidth) / 2 that is added to x coordinates. A 320-pixel-wide
     * canvas gives 40. A canvas narrower than 240 gives a negative margin.
     */
    private int offsetX;

    private String resourceFolder;

    /**
     * Number of visible rows for the current scrollable text. paint sets it per screen and lowers
     * it by one when the screen is under 320 pixels tall.
     */
    private int lineCount;

    /**
     * Created in loading step 1. randomInt and spawnParticles both use it, so neither can run
     * before that step has completed.
     */
    private static Random random;

    /**
     * Counts frames that are not paused. Blink and alternation effects test it modulo 2, 3, 5, 6,
     * 10 or 15, and the intro sweep and automatic fire use its parity.
     */
    private int frameCount;

    /**
     * Wall-clock time at the start of the current frame. run() subtracts it from frameEnd to size
     * the sleep, and screen 12 uses the gap to the previous start as real elapsed time.
     */
    private long frameStart;

    private long lastFrameStart;

    private long frameEnd;

    /**
     * Milliseconds to sleep after the frame's work: 100 minus the time the work took, but never
     * less than 3.
     */
    private long idleTime;

    /**
     * Game time per frame. run() sets it to 100 on every frame, so mission clocks and unit timers
     * advance by a fixed step whatever the real frame length.
     */
    private int frameDelta;

    /**
     * Name of the RecordStore that holds the single save record written by saveState and read by
     * loadState.
     */
    private static String saveStoreName = "re2d2";

    /**
     * Name of the RecordStore that saveLangCode deletes and recreates with only the language
     * index.
     */
    private static String langStoreName = "lang";

    /**
     * Shared output of textRenderer.wrapText. Many setup steps and paint helpers overwrite it, so
     * a screen that needs its own lines must rebuild them in its setup step or on every paint.
     */
    private String[] textLines;

    /**
     * Saved sound setting. It starts at 2, the sound screen only moves it between 0 and 1, and the
     * sound prompt on screen 38 sets 0 for No or raises 0 to 1 for Yes.
     */
    public byte soundSetting = 2;

    private boolean vibrationOn = true;

    /**
     * True when any mission cell from 1 to 51 holds the won value. It decides which main-menu
     * entry is preselected and whether a new game asks for confirmation first.
     */
    private boolean hasSavedGame;

    /**
     * Count of pending reload hints. drawStatusBar shows the two hint lines while the clip is
     * empty and this count is positive. An empty-clip fire press adds one while hintBudget lasts,
     * and each reload takes one away.
     */
    private byte reloadHints;

    /**
     * Limits how many hints empty-clip presses can add. A first run without a save sets it to 2.
     */
    private byte hintBudget;

    private boolean pendingInit = true;

    /**
     * Long value stored in the save record as 13 text bytes. Screen 25 sets it to the launch time
     * before loadState, and a successful load overwrites it with the saved value.
     */
    private long saveValue;

    /**
     * 13-byte buffer for saveValue in text form. packSaveValue fills it before writing, and
     * unpackSaveValue parses it after reading.
     */
    private byte[] saveBytes = new byte[13];

    /**
     * Backdrop for the running mission, loaded by startLevel from the levelConfigs column 1 index.
     * paint uses its height to place the weapon sprite, so it must be loaded before a mission
     * frame is drawn.
     */
    private Image background;

    /**
     * Sprite strips indexed by unit type 0 to 8. Loading steps 4 and 5 fill them. Each frame is
     * cut out with a frameRects row.
     */
    private Image[] unitImages;

    /**
     * One weapon strip per characterIndex 0 to 3. paint cuts the frame for the current slot out of
     * it with the weaponLayout row of the same character.
     */
    private Image[] weaponImages;

    private Image titleImage;

    private Image titleWarpImage;

    private Image lightImage;

    private Image logoImage;

    private Image bannerImage;

    private Image endImage;

    private Image hitMarkerImage;

    /**
     * Sheet of 32 by 24 tiles, four per row, drawn by drawSpriteTile for HUD icons, pickups and
     * file entries.
     */
    private Image iconsImage;

    /**
     * Current screen number; run() and paint() both switch on it. Changing it through setState
     * also resets subState, returnState, elapsedTicks and the menu arrow flags.
     */
    private byte screenId;

    /**
     * Step within the current screen. 0 runs the setup once, 2 is the usual idle step, 10 and 20
     * confirm, and 21 goes back. On screen 27 it counts the loading steps instead.
     */
    private byte subState;

    /**
     * Screen to return to from options, help and confirmation screens. setState records the
     * outgoing screen here unless pausedFlag is set.
     */
    private byte returnState;

    /**
     * Deferred screen change applied at the start of the next frame. run() writes it straight into
     * screenId without setState, so subState keeps its value and a won mission keeps updating on
     * screen 28.
     */
    private byte nextState;

    /**
     * Five unit slots of 12 ints each: [0] type, [1] state (-1 empty), [2] animation frame, [3] x,
     * [4] y relative to bandTop, [5] health, [6] draw layer, [7] attack wait, [8] attack timer,
     * [9] step accumulator, [10] attack damage, [11] displayed health for the loss bar.
     */
    private int[][] units;

    /**
     * Nine entries, the same count as the rows of unitOffsets and damageTable and the entries
     * of animFrames; rows 5 and 8 stand apart in all four: 0 here, all 100 in damageTable, and
     * empty sequences at positions 1 and 3 in animFrames.
     */
    private int[] attackDamages = {16, 16, 60, 60, 72, 0, 16, 16, 0};

    /**
     * Per unit type: [0] and [1] place the attack timer bar, and [2] and [3] give the aim point
     * relative to the unit's position. Pickup icons are also placed from [2] and [3], and
     * character 3's charged aim rises toward the height in [5].
     */
    private static final byte[][] unitOffsets = {{25, 2, 39, 38, 35, 14}, {25, 8, 39, 40, 27, 19}, {67, 30, 87, 78, 26, 65},
            {49, 23, 69, 62, 26, 51}, {79, 29, 93, 71, 26, 42}, {28, 15, 55, 62, 26, 36}, {25, 2, 39, 38, 35, 14},
            {25, 8, 39, 40, 27, 19}, {28, 15, 48, 62, 26, 44}};

    // Frame rectangles referenced by index from animFrames
    private static final short[][] frameRects = {{22, 16, 42, 105, 197, 0}, {22, 16, 43, 105, 52, 97}, {22, 17, 43, 104, 95, 81},
            {22, 16, 40, 105, 280, 0}, {17, 18, 53, 102, 178, 105}, {12, 22, 48, 97, 41, 0}, {13, 19, 43, 99, 231, 108},
            {9, 91, 52, 38, 0, 107}, {15, 77, 46, 53, 274, 108}, {17, 72, 48, 51, 0, 145}, {6, 40, 56, 81, 89, 0},
            {14, 20, 52, 101, 145, 0}, {21, 12, 41, 107, 0, 0}, {21, 11, 41, 108, 239, 0}, {21, 11, 40, 108, 138, 101},
            {23, 21, 38, 95, 251, 94}, {23, 21, 39, 95, 170, 91}, {23, 22, 40, 94, 214, 0}, {24, 21, 36, 94, 254, 0},
            {20, 22, 47, 93, 121, 0}, {14, 26, 45, 87, 36, 0}, {15, 24, 40, 89, 81, 0}, {12, 88, 47, 34, 0, 96},
            {17, 75, 42, 48, 209, 94}, {19, 71, 43, 46, 0, 130}, {9, 42, 50, 74, 47, 89}, {17, 24, 46, 91, 168, 0},
            {23, 17, 37, 96, 97, 93}, {23, 17, 36, 96, 134, 93}, {23, 17, 36, 96, 0, 0}, {67, 57, 36, 58, 155, 79},
            {67, 56, 36, 59, 76, 47}, {67, 55, 36, 60, 188, 0}, {68, 39, 32, 62, 0, 49}, {67, 28, 40, 69, 122, 137},
            {71, 55, 42, 49, 0, 0}, {41, 61, 65, 48, 0, 166}, {63, 40, 40, 74, 191, 60}, {61, 37, 44, 77, 187, 137},
            {60, 36, 45, 78, 77, 135}, {61, 34, 43, 79, 112, 56}, {69, 42, 25, 75, 162, 137}, {65, 36, 31, 79, 157, 0},
            {60, 34, 44, 80, 32, 49}, {19, 78, 77, 37, 0, 129}, {25, 68, 78, 47, 42, 0}, {61, 59, 37, 56, 120, 0},
            {53, 45, 29, 47, 129, 0}, {53, 46, 29, 46, 0, 107}, {53, 45, 29, 47, 61, 101}, {54, 32, 25, 49, 0, 0},
            {53, 22, 32, 55, 90, 104}, {57, 44, 33, 39, 71, 62}, {32, 49, 52, 38, 19, 63}, {50, 33, 32, 58, 29, 101},
            {48, 31, 35, 60, 94, 0}, {47, 29, 36, 62, 122, 110}, {48, 28, 34, 62, 60, 0}, {48, 28, 35, 63, 25, 0},
            {55, 36, 19, 58, 0, 49}, {51, 29, 25, 63, 133, 47}, {16, 62, 60, 30, 0, 159}, {20, 55, 62, 37, 60, 159},
            {48, 48, 29, 44, 104, 60}, {76, 24, 62, 113, 222, 97}, {55, 42, 50, 94, 118, 185}, {36, 51, 77, 85, 50, 0},
            {70, 45, 43, 92, 72, 85}, {69, 39, 51, 97, 231, 0}, {67, 39, 54, 97, 232, 210}, {64, 39, 58, 97, 60, 185},
            {72, 117, 61, 26, 56, 282}, {68, 103, 72, 45, 0, 97}, {74, 84, 56, 75, 0, 227}, {72, 57, 60, 85, 0, 142},
            {70, 45, 56, 94, 115, 91}, {64, 46, 51, 91, 171, 91}, {66, 40, 50, 97, 0, 0}, {45, 46, 104, 91, 127, 0},
            {74, 47, 64, 94, 168, 210}, {36, 28, 46, 114, 53, 0}, {34, 33, 53, 109, 0, 0}, {24, 28, 55, 114, 99, 0},
            {13, 52, 70, 98, 115, 114}, {19, 50, 58, 95, 57, 114}, {21, 94, 53, 54, 0, 141}, {19, 130, 57, 27, 0, 114},
            {35, 34, 36, 109, 185, 110}, {35, 33, 35, 110, 154, 0}, {35, 32, 34, 110, 189, 0},
            {22, 13, 42, 108, 198, 0}, {22, 13, 43, 108, 41, 57}, {22, 15, 43, 106, 84, 98}, {22, 14, 40, 107, 240, 0},
            {17, 15, 53, 105, 167, 108}, {12, 21, 48, 98, 94, 0}, {13, 19, 43, 99, 220, 108}, {9, 88, 52, 41, 0, 165},
            {15, 73, 46, 57, 48, 0}, {17, 71, 48, 52, 0, 0}, {6, 38, 56, 83, 142, 0}, {14, 18, 52, 103, 263, 110},
            {21, 9, 41, 110, 280, 0}, {21, 8, 41, 111, 0, 52}, {21, 8, 40, 111, 127, 98}, {23, 18, 38, 98, 165, 92},
            {23, 18, 39, 98, 36, 51}, {23, 20, 40, 96, 203, 0}, {24, 19, 36, 96, 0, 51}, {20, 20, 47, 95, 243, 0},
            {14, 25, 45, 88, 203, 96}, {15, 24, 40, 89, 125, 99}, {12, 86, 47, 36, 0, 149}, {17, 72, 42, 51, 0, 0},
            {19, 70, 43, 47, 42, 0}, {9, 40, 50, 76, 75, 99}, {17, 23, 46, 92, 157, 0}, {23, 14, 37, 99, 248, 95},
            {23, 14, 36, 99, 121, 0}, {23, 14, 36, 99, 85, 0}, {30, 32, 34, 114, 149, 0}, {21, 33, 54, 113, 95, 0},
            {17, 40, 60, 106, 0, 66}, {13, 57, 67, 97, 60, 113}, {8, 82, 66, 66, 0, 0}, {9, 103, 59, 45, 0, 172},
            {12, 119, 56, 30, 59, 210}, {37, 33, 28, 112, 127, 114}, {36, 33, 29, 112, 155, 114},
            {36, 33, 29, 111, 66, 0}};

    // Per character: sequences of indices into frameRects
    private static final short[][][] animFrames = {{{12, 13, 14, 13}, {7, 8, 9, 10, 11},
            {10, 8, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7}, {0, 1, 2, 0, 1, 2, 0, 1, 2, 3}, {4, 5, 4}, {4, 5, 6, 5, 4}},
            {{27, 28, 29, 28}, {22, 23, 24, 25, 26}, {25, 23, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22, 22},
            {15, 16, 17, 15, 16, 17, 15, 16, 17, 18}, {19, 20, 19}, {19, 20, 21, 20, 19}},
            {{30, 31, 32, 31}, {44, 45, 46}, {33, 34, 35, 36, 36, 36, 36, 36, 36, 36}, {37, 38, 39, 40, 43},
            {41, 42, 41}, {41, 42, 41}},
            {{47, 48, 49, 48}, {61, 62, 63}, {50, 51, 52, 53, 53, 53, 53, 53, 53, 53, 53}, {54, 55, 56, 57, 58},
            {59, 60, 59}, {59, 60, 59}},
            {{68, 69, 70, 69}, {71, 72, 73, 74, 75}, {74, 73, 71, 71, 71, 71, 71, 71}, {64, 65, 66, 67}, {77, 77, 76},
            {77, 77, 75, 74}, {78, 79, 78}},
            {{87, 88, 89, 88}, new short[0], {80, 81, 82, 83, 84, 85, 86, 86, 86, 86, 86}, new short[0],
            {80, 81, 82, 81}, {80, 81, 80}},
            {{102, 103, 104, 103}, {97, 98, 99, 100, 101}, {100, 98, 97, 97, 97, 97, 97, 97, 97, 97, 97, 97, 97, 97},
            {90, 91, 92, 90, 91, 92, 90, 91, 92, 93}, {94, 95, 94}, {94, 95, 96, 95, 94}},
            {{117, 118, 119, 118}, {112, 113, 114, 115, 116},
            {115, 113, 112, 112, 112, 112, 112, 112, 112, 112, 112, 112, 112, 112},
            {105, 106, 107, 105, 106, 107, 105, 106, 107, 108}, {109, 110, 109}, {109, 110, 111, 110, 109}},
            {{127, 128, 129, 128}, new short[0], {120, 121, 122, 123, 124, 125, 126, 126, 126, 126, 126}, new short[0],
            {120, 121, 122, 121}, {120, 121, 120}}};

    /**
     * Set when the boss is brought to zero health for the first time; the next time it reaches
     * zero it dies. The outcome check wins the mission on this flag unless level flag 8 is set.
     */
    private boolean bossDefeated;

    /**
     * Set when bossKillRequested is handled. placeBoss then only empties the old slot and does not
     * place the boss anywhere else.
     */
    private boolean bossDying;

    /**
     * Raised when a mission is won on a boss defeat. The next updateUnits pass consumes it and
     * puts the type-4 unit into its dying state 2.
     */
    private boolean bossKillRequested;

    /**
     * spawnUnits runs only on frames whose frameCount is a multiple of this value.
     */
    private byte spawnInterval = 15;

    /**
     * Bit set filled by keyPressed: 1 left, 2 right, 4 up, 8 down and 16 fire. run() clears it
     * together with keyCode once the press has been handled.
     */
    private byte heldKeys;

    /**
     * Player weapon state: the STATE_ constants 0 to 4, 5 while reloading, and 6 while the aim
     * rests on a pickup.
     */
    private int actionState;

    /**
     * Aim steadiness counter that runs up to maxCharge. It scales the damage of characters 0 and 2
     * and shrinks crosshairGap.
     */
    private int attackCharge;

    private int maxCharge = 3;

    /**
     * Recoil countdown that starts at 2 after a shot and indexes aimOffsets. -1 means no recoil
     * offset, and the value 1 also shows the muzzle marker.
     */
    private int recoilFrame = -1;

    /**
     * Slot the player aims at, 0 to 4. displaySlot follows it by one slot per frame in
     * updateAttackState.
     */
    private int currentSlot = DEFAULT_SLOT;

    private int targetX;

    private int targetY;

    /**
     * Distance in pixels from the target point to the inner end of each crosshair tick.
     */
    private int crosshairGap;

    private int maxShotCharge = 10;

    private boolean active;

    private int shotCharge;

    /**
     * Time built up toward character 3's next round of shot charge.
     */
    private long accumTime;

    private boolean showHitMarker;

    /**
     * Remembers a glide in progress: 1 keeps moving the selection left and 2 keeps moving it right
     * on later frames. moveSelectionLeft and moveSelectionRight set 0 once they reach a slot that
     * can be aimed at.
     */
    private int moveDirection = 0;

    /**
     * Slot order for the intro sweep in a mission's step 1: from slot 2 out to 4, across to 0, and
     * back to 2.
     */
    private byte[] pattern = {2, 3, 4, 3, 2, 1, 0, 1, 2};

    /**
     * Valid values are 0..8 while it indexes pattern; 9 or more would throw
     * ArrayIndexOutOfBoundsException.
     */
    private byte patternIndex = 0;

    private boolean civilianShot;

    private boolean swingPending;

    private int[][] weaponLayout = {{0, 61, 110, 158, 202, 261, -48, -37, -32, -17, -6, 50},
            {0, 45, 88, 131, 178, 238, -63, -42, -37, -14, -4, 59},
            {0, 60, 104, 138, 179, 240, -66, -41, -29, -15, -3, 63},
            {0, 67, 116, 157, 201, 264, -60, -38, -30, -15, -9, 59}};

    /**
     * Four entries, matching the row count of weaponLayout and the entry count of hitMarkerPositions.
     */
    private byte[] clipSizes = {8, 2, 30, 12};

    private int[][][] aimOffsets = {{{1, -2}, {2, -5}, {3, -9}}, {{0, -2}, {1, -5}, {1, -9}}, {{0, -2}, {0, -3}, {0, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}};

    /**
     * Base damage for each unit type (row) and characterIndex (columns 0 to 3). Column 4 is the
     * damage a bomb does to that type.
     */
    private static final byte[][] damageTable = {{34, 50, 16, 100, 50}, {34, 50, 16, 100, 50}, {20, 34, 16, 100, 50},
            {20, 34, 16, 100, 50}, {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}, {34, 50, 16, 100, 50},
            {34, 50, 16, 100, 50}, {100, 100, 100, 100, 100}};

    private int[][][] hitMarkerPositions = {{{57, 82, 104, 137, 170}, {58, 59, 64, 61, 57}},
            {{44, 77, 103, 144, 173}, {70, 71, 77, 72, 67}}, {{40, 73, 103, 135, 171}, {71, 72, 78, 72, 70}},
            {{44, 72, 103, 141, 173}, {71, 73, 78, 73, 73}}};

    /**
     * Slot the weapon sprite is drawn at. It trails currentSlot by one slot per frame, and aiming
     * only progresses once the two match.
     */
    private int displaySlot;

    /**
     * Weapon and character 0 to 3 for the running mission. It comes from levelConfigs column 2, or
     * from chosenIndex on mission 1.
     */
    private int characterIndex;

    private int animStage;

    /**
     * Hits landed in the current burst. Character 2's automatic fire counts as heavy once it
     * passes 2, and the boss's move state resets it.
     */
    private int attackCount;

    /**
     * Character used on mission 1. grantMissionReward sets it when a mission first unlocks
     * character 1, 2 or 3.
     */
    private int chosenIndex;

    /**
     * Set when a fire press cannot shoot. Step 2 of the mission then retries performAttack on each
     * frame until animFrame reaches 5.
     */
    private boolean refusedPress;

    private byte animFrame;

    /**
     * Countdown set to 5 by a bomb. While it is positive the view shakes, and the values 4 and 3
     * whiten or blacken the band in paint.
     */
    private byte screenEffect;

    private byte ammoWarning = 5;

    /**
     * 1 while a unit's attack is hitting the player. It blocks firing and further unit attacks and
     * shakes the view, and it returns to 0 when the attack animation ends.
     */
    private int flashMode;

    private byte ammo;

    private byte healthPacks;

    private byte medKits;

    private byte bombs;

    /**
     * Consumable counts taken when a mission starts. Retry, quit and replay copy them back, so
     * items used in a failed or replayed attempt are restored.
     */
    private byte savedHealthPacks;

    private byte savedMedKits;

    private byte savedBombs;

    /**
     * Player health from 0 to 500. Health packs add 190, med kits refill it, and unit attacks
     * reduce it through damagePlayer.
     */
    private int health;

    /**
     * Saved progress bits: 1, 2 and 4 unlock characters 1 to 3, and 8 and 16 unlock file entries.
     * updateUnlockFlags mirrors them into filesUnlocked.
     */
    private byte progressBits;

    /**
     * Saved item bits: 1, 2, 4 and 8 are the four equipment items, and 16 enables the replay list.
     */
    private byte itemFlag;

    /**
     * Item in use for the mission: 1 raises damage by half, 2 cuts damage taken by a third, 4
     * lowers maxCharge and maxShotCharge, and 8 doubles the clip.
     */
    private byte equippedItem;

    private boolean blinkBonus;

    private boolean[] filesUnlocked;

    /**
     * Mission number, normally 1 to 50. It indexes cellKinds, levelConfigs and missionNames, so a
     * value outside those arrays throws.
     */
    private byte currentMission;

    private byte lastMission;

    /**
     * Mission clock in milliseconds. It counts down under level flag 1 and up otherwise, and
     * drawStatusBar raises any negative value to 0.
     */
    private long elapsedMillis;

    /**
     * Bit set copied from levelConfigs column 8 by startLevel and tested through hasLevelFlag.
     */
    private int levelFlags;

    /**
     * Wait before units attack: levelConfigs column 5 times 130. initUnit copies it into each new
     * unit, and bonus pickups cut it by a quarter for later spawns.
     */
    private int attackWait;

    /**
     * Spawn threshold from levelConfigs column 4. A spawn needs more than 5 minus this many free
     * slots.
     */
    private int unitDensity;

    private byte coinTarget;

    private byte coinsPicked;

    /**
     * Deaths in a row without a health-pack drop under level flag 128.
     */
    private byte missCount;

    /**
     * Spare rounds in lives mode (level flag 512). reloadAmmo fills the clip from it, and the
     * mission is lost once it and the clip are both empty.
     */
    private byte ammoReserve;

    /**
     * Spawns allowed before the next pause under level flag 4. scheduleSpawnDelay sets it to a
     * value from 3 to 6.
     */
    private byte nextSpawnDelay;

    private byte spawnsSincePause;

    /**
     * Set when a bonus pickup has dropped, so that each mission drops at most one bonus.
     */
    private boolean bonusDropped;

    private boolean hasBonus;

    private byte bombsPicked;

    private int spawnedCount = 0;

    private int hits;

    private int chargedShotHits;

    /**
     * Kills needed to win, or 1000 in coin missions. It is static, and startLevel sets it for
     * every mission.
     */
    private static int killQuota;

    /**
     * Bar colors from green to red. The index grows with how full a timer is or how much health is
     * missing, and the last entry is pure red.
     */
    private static final int[] colorPalette = {65280, 10551040, 13827840, 16776960, 16765440, 16752640, 16737280, 16711680,
            16711680};

    /**
     * Spawn points as x and y relative to the band. levelScripts entries refer to a row by its
     * index.
     */
    private static final short[][] spawnPoints = {{-2, 62}, {34, 50}, {74, 38}, {117, 48}, {156, 61}, {-39, 63}, {19, 55},
            {50, 55}, {81, 63}, {99, 63}, {-52, 22}, {-16, 6}, {29, 11}, {71, 6}, {111, 18}, {65, 39}, {164, 48},
            {70, 35}, {-2, 62}, {34, 50}, {74, 38}, {117, 48}, {156, 61}, {65, 39}};

    /**
     * Per script (levelConfigs column 0) and per slot 0 to 4, a list of spawn choices, each {unit
     * type, spawnPoints row, draw layer}. initUnit and placeBoss read them in that order.
     */
    private static final byte[][][][] levelScripts = {{{{0, 0, 3}}, {{1, 1, 1}}, {{1, 2, 0}}, {{1, 3, 2}}, {{0, 4, 4}}},
            {{{2, 5, 3}}, {{3, 6, 1}}, {{3, 7, 0}}, {{3, 8, 2}}, {{2, 9, 4}}},
            {{{2, 5, 3}, {0, 0, 3}}, {{3, 6, 1}, {1, 1, 1}}, {{3, 7, 0}, {1, 2, 0}}, {{3, 8, 2}, {1, 3, 2}},
            {{2, 9, 4}, {0, 4, 4}}}, {{{2, 5, 2}}, {{3, 6, 0}}, {{5, 15, 4}}, {{3, 8, 1}}, {{2, 9, 3}}},
            {{{2, 5, 3}, {0, 0, 3}}, {{3, 6, 1}, {1, 1, 1}}, {{5, 15, 4}}, {{3, 8, 2}, {1, 3, 2}},
            {{2, 9, 4}, {0, 4, 4}}}, {{{4, 10, 1}}, {{4, 11, 3}}, {{4, 12, 0}}, {{4, 13, 4}}, {{4, 14, 2}}},
            {{{4, 10, 1}, {0, 0, 3}}, {{4, 11, 3}, {1, 1, 1}}, {{4, 12, 0}, {1, 2, 0}}, {{4, 13, 4}, {1, 3, 2}},
            {{4, 14, 2}, {0, 4, 4}}}, {{{0, 0, 3}}, {{1, 1, 1}}, {{1, 2, 0}}, {{1, 3, 2}}, {{0, 16, 4}}},
            {{{2, 5, 3}}, {{3, 6, 1}}, {{3, 7, 0}}, {{3, 8, 2}}, {{2, 9, 4}}},
            {{{0, 0, 3}}, {{1, 1, 1}}, {{5, 15, 4}}, {{1, 3, 2}}, {{0, 4, 4}}},
            {{{6, 18, 3}}, {{7, 19, 1}}, {{7, 20, 0}}, {{7, 21, 2}}, {{6, 22, 4}}},
            {{{6, 18, 3}}, {{7, 19, 1}}, {{8, 23, 4}}, {{7, 21, 2}}, {{6, 22, 4}}},
            {{{6, 18, 3}}, {{7, 19, 1}}, {{5, 15, 4}}, {{7, 21, 2}}, {{6, 22, 4}}},
            {{{2, 5, 3}, {0, 0, 3}}, {{3, 6, 1}, {1, 1, 1}}, {{8, 23, 4}}, {{3, 8, 2}, {1, 3, 2}},
            {{2, 9, 4}, {0, 4, 4}}},
            {{{4, 10, 1}, {2, 5, 3}}, {{4, 11, 3}, {3, 6, 1}}, {{4, 12, 0}, {3, 7, 0}}, {{4, 13, 4}, {3, 8, 2}},
            {{4, 14, 2}, {2, 9, 4}}},
            {{{2, 5, 3}, {6, 18, 3}}, {{3, 6, 1}, {7, 19, 1}}, {{3, 7, 0}, {7, 20, 0}}, {{3, 8, 2}, {7, 21, 2}},
            {{2, 9, 4}, {6, 22, 4}}}, {{{2, 5, 2}}, {{3, 6, 0}}, {{8, 23, 4}}, {{3, 8, 1}}, {{2, 9, 3}}}};

    /**
     * One row per mission: [0] script, [1] background and map index, [2] character, [3] kill quota
     * or coin target, [4] density, [5] attack wait base, [6] starting health, [7] clock or
     * reserve, [8] level flags. Row 0 is empty, and row 52 is mission 1's first setup.
     */
    private static final int[][] levelConfigs = {new int[0], {0, 1, 0, 5, 1, 30, 500, 0, 0}, {0, 1, 0, 6, 2, 30, 500, 45000, 1},
            {0, 5, 0, 3, 3, 26, 500, 0, 196}, {10, 2, 0, 1000, 3, 25, 500, 40000, 3},
            {11, 2, 0, 8, 4, 25, 500, 0, 32800}, {0, 1, 0, 6, 3, 25, 500, 20, 772}, {1, 2, 0, 6, 2, 30, 500, 50000, 1},
            {2, 2, 0, 8, 3, 26, 500, 0, 4}, {0, 3, 0, 10, 3, 30, 500, 60000, 1}, {5, 4, 0, 1, 1, 13, 500, 0, 256},
            {0, 5, 1, 12, 4, 26, 500, 0, 256}, {12, 1, 1, 12, 4, 25, 250, 0, 32}, {10, 6, 0, 8, 2, 28, 500, 0, 16},
            {5, 6, 1, 1, 1, 21, 500, 0, 16}, {4, 2, 1, 10, 4, 25, 250, 0, 32}, {1, 4, 0, 5, 3, 28, 500, 28, 512},
            {1, 6, 0, 1000, 3, 25, 500, 45000, 7171}, {6, 4, 1, 5, 3, 23, 500, 0, 196},
            {2, 5, 1, 8, 3, 19, 500, 24, 516}, {10, 1, 0, 12, 3, 25, 500, 0, 4}, {0, 5, 2, 8, 3, 28, 500, 0, 4},
            {13, 5, 2, 8, 4, 25, 500, 0, 32800}, {1, 2, 2, 8, 3, 28, 500, 0, 4}, {5, 6, 1, 1, 1, 13, 500, 0, 256},
            {2, 6, 0, 10, 3, 28, 500, 0, 260}, {2, 4, 1, 12, 3, 25, 500, 0, 8192},
            {10, 4, 2, 1000, 4, 25, 500, 60000, 3}, {1, 5, 2, 8, 3, 25, 500, 0, 0},
            {4, 5, 0, 16, 3, 23, 500, 45000, 35}, {0, 2, 2, 10, 3, 23, 500, 60000, 3}, {5, 2, 2, 1, 1, 21, 500, 0, 0},
            {2, 3, 0, 12, 3, 25, 500, 0, 8448}, {6, 3, 3, 5, 2, 30, 500, 60000, 1}, {1, 1, 3, 14, 3, 25, 500, 0, 0},
            {0, 2, 3, 6, 2, 12, 500, 0, 0}, {1, 1, 1, 14, 3, 22, 500, 0, 260},
            {10, 1, 1, 1000, 3, 28, 500, 90000, 7171}, {0, 2, 3, 18, 3, 21, 500, 20, 768},
            {1, 1, 2, 1000, 3, 22, 500, 90000, 7}, {0, 5, 1, 1000, 4, 24, 125, 60000, 4099},
            {11, 3, 0, 18, 4, 18, 500, 0, 32800}, {14, 6, 2, 1000, 3, 21, 500, 0, 0},
            {2, 3, 3, 1000, 3, 18, 500, 50000, 3}, {0, 4, 3, 18, 3, 18, 500, 18, 512},
            {0, 1, 2, 12, 3, 20, 500, 120000, 257}, {1, 1, 0, 12, 3, 20, 500, 0, 4},
            {15, 2, 3, 22, 3, 19, 500, 70000, 8193}, {6, 4, 1, 1000, 3, 28, 500, 0, 20},
            {16, 1, 0, 10, 4, 20, 500, 0, 33056}, {6, 1, 3, 22, 3, 25, 500, 0, 8456}, {5, 2, 2, 2, 2, 22, 20, 0, 8},
            {0, 1, 0, 5, 1, 30, 500, 0, 0}};

    /**
     * Tile shown on the reward screen 30. Its numbering matches the filesUnlocked slots.
     */
    private int rewardIndex;

    /**
     * Holds three entries in step with flagSlotShown; both arrays must keep the same length.
     */
    private byte[] flagSlots = new byte[3];

    private boolean[] flagSlotShown = new boolean[3];

    /**
     * One byte per mission cell: 0 locked, CELL_UNLOCKED playable, CELL_OPENED won. Screen 25
     * allocates it, and it is saved whole.
     */
    private byte[] cellKinds;

    /**
     * Scroll position of the info panel's name text. Resetting it to -20 holds the text still for
     * ten draws before it starts to scroll.
     */
    private int marqueeOffset;

    private byte completionPercent;

    /**
     * True when a mission was started from the replay list. The result screen then skips saving
     * and restores consumables.
     */
    private boolean replaying;

    private byte menuSelection;

    /**
     * Number of entries in the current menu. The up and down wrap arithmetic depends on it being
     * at least 1.
     */
    private byte itemCount;

    /**
     * Main menu selection kept across visits to screen 3.
     */
    private byte mainMenuSelection;

    /**
     * Selection kept for screens 10 and 14, restored as menuSelection in their setup step.
     */
    private byte optionsSelection;

    /**
     * Set while the files screens are open, so setState keeps returnState pointing at the screen
     * that opened them.
     */
    private boolean pausedFlag;

    /**
     * Grid cursor for the files and item screens. The key handler wraps column within columnCount
     * and cursorRow within rowCount.
     */
    private byte column;

    private byte columnCount;

    private byte cursorRow;

    private byte rowCount;

    /**
     * Page of a scrollable list. On screen 12 it is reused as the highlight counter.
     */
    private byte pageIndex;

    /**
     * Frames since the last setState. Menus ignore fire until it exceeds 2, so a press that
     * arrives right after a screen change does not also confirm the new screen.
     */
    private int elapsedTicks = 0;

    private byte colorIndex;

    private int sceneIndex = 0;

    private boolean titleForward = true;

    /**
     * Game-time counter for splash, quit and win delays. It grows by frameDelta per frame and is
     * reset by the states that use it.
     */
    private int stateTimer;

    private String[] softKeyLabels;

    /**
     * Set to true here, so setLabel stores nothing and the two corners show cornerIcons images
     * instead of text.
     */
    private boolean softKeyIcons = true;

    private int iconCount = 6;

    private Image[] icons = new Image[iconCount];

    /**
     * Icon index for the left and right soft-key corners. -1 leaves that corner empty.
     */
    private int[] cornerIcons = new int[] { -1, -1 };

    private boolean iconsLoaded = false;

    private int hudIconCount = 6;

    private Image[] hudImages = new Image[hudIconCount];

    private int panelImageCount = 9;

    private Image[] panelImages = new Image[panelImageCount];

    /**
     * Briefing panel flicker. flickerOn toggles after a random period of 1 to 3 frames, and
     * drawBriefingPanel picks panel image 5 or 6 from it.
     */
    private boolean flickerOn;

    private boolean flickerPeriodSet;

    private int flickerPeriod;

    private int flickerCounter;

    /**
     * Counter from 0 to 2 that picks which of three panel textures drawBriefingPanel tiles.
     */
    private int animStep;

    /**
     * Last mission the list lets the cursor reach, from countReachableMissions.
     */
    private byte highestMission;

    /**
     * Frame counter for the map marker blink. Moving along the list resets it so the marker shows
     * right away.
     */
    private int listBlinkCounter = 0;

    private Image[] mapImages = new Image[2];

    /**
     * Per map marker 1 to 6, laid out like frameRects: [0] and [1] the draw offset, [2] and [3]
     * the size, [4] and [5] the source corner in mapImages[1]. Row 0 is empty because levels start
     * at 1.
     */
    private final short[][] markerRects = new short[][]{
	{},
	{ 0, 1, 62, 80, 75, 0 },
	{ 47, 1, 46, 31, 46, 104 },
	{ 17, 5, 75, 104, 0, 0 },
	{ 18, 2, 37, 30, 0, 135 },
	{ 47, 1, 46, 31, 0, 104 },
	{ 2, 2, 43, 71, 92, 80 }

    };

    /**
     * Position of each map marker's cell on the map, added to its markerRects offset.
     */
    private final short[][] markerOffsets = new short[][]{
		{},
		{ 93, 61 },
		{ 0, 142 },
		{ 0, 0 },
		{ 167, 134 },
		{ 0, 109 },
		{ 154, 61 }
    };

    /**
     * Last mission picked on the list. Later visits reopen the list on it.
     */
    private byte chosenMission;

    /**
     * When set, the next setup of the mission list jumps to the highest reachable mission and
     * stores it in chosenMission.
     */
    private boolean reopenAtHighest = true;

    private String[] menuEntries = null;

    private int menuEntryCount = 0;

    /**
     * Suppress the up or down arrow for one frame after a move, which makes the arrows blink on
     * key presses.
     */
    private boolean movedUp;

    private boolean movedDown = false;

    /**
     * Set once loadStateResources has run. Screen 35 then reloads strings and returns instead of
     * starting the loading screen again.
     */
    private boolean loadingStarted = false;

    /**
     * Direction of the main menu roll in progress: scrollUp, scrollDown or 0 for none.
     * scrollOffset holds its pixel progress.
     */
    private byte menuScroll = 0;

    private byte scrollUp = 1;

    private byte scrollDown = 2;

    private int scrollOffset = 0;

    /**
     * True when getMoreGamesLink returns a link. It adds the seventh main-menu entry.
     */
    private boolean hasMoreGames;

    private boolean displayEnabled;

    private String moreGamesUrl;

    private boolean hasScroll = false;

    private Image splashImage;

    private final int[][] sceneSprites = 
			{
				{9, 13, 41, 58, 85, 67, 0},
				{9, 12, 67, 59, 126, 67, 0},
				{9, 11, 110, 61, 0, 0, 0},
				{0, 4, 97, 67, 96, 126, 47},
				{0, 4, 85, 67, 0, 61, 88},
				{0, 4, 96, 68, 0, 128, 135},
				{0, 4, 71, 67, 110, 0, 160}
			};

    /**
     * Shared font renderer created in initScreen. It is static because the static drawColoredText
     * draws through it.
     */
    private static SpriteLoader textRenderer;

    private static int modeFull = 0;

    private static int fontId = 1;

    private static int fontSize = 150;

    /**
     * Localized strings, a block of 137 per language in the "all" resource, read for
     * languageIndex.
     */
    private String[] strings;

    private byte languageIndex = 0;

    private String[] helpLines;

    private String aboutText;

    private String footerText;

    private String[] missionNames;

    /**
     * Per language: [0] the caption above the loading bar and [1] the language screen's title.
     * They are read from the boot resource before the main strings exist.
     */
    private String[][] bootData;

    private String[] languageNames;

    private String[] unitNames;

    private AudioPlayer audioPlayer;

    private int shakeX = 0;

    private int shakeY = 0;

    /**
     * Index into hitFlashReds. damagePlayer sets 5 and the same frame's countdown brings it to 4
     * before paint, so the indexes drawn run from 4 down to 1.
     */
    private int hitFlash;

    private static final short[] hitFlashReds = {64, 164, 255, 164, 64};

    private boolean keysDown[] = new boolean[33];

    private int fadeStep = 0;

    /**
     * Last pressed key after mapKey. run() reads it and clears it when the press is handled.
     */
    private int keyCode;

    /**
     * Last released key. run() checks it once on the mission screen and then clears it.
     */
    private int keyReleasedCode;

    private int selectionPos = 0;

    /**
     * When false, idle units do not build up their attack timers.
     */
    private boolean unitsMayAttack = true;

    /**
     * Scratch count shared by spawnUnits, placeBoss and drawScanlines. Each call resets it before
     * use.
     */
    private int counter;

    /**
     * Frames left before the next stop-sounds pass. run() resets it to 1, so that pass happens
     * every second frame.
     */
    private static int delayTicks = 1;

    /**
     * Time left for the current highlight step on screen 12, counted in real milliseconds.
     */
    private static long highlightTimer = 750L;

    private static byte highlightedEntry = 0;

    /**
     * When set, the next main menu setup preselects by hasSavedGame instead of restoring
     * mainMenuSelection.
     */
    private boolean resetMenuSelection = true;

    /**
     * Set once the ending's arrival animation has started. It arms the confirm step that makes
     * every unit die.
     */
    private boolean dirty;

    /**
     * Off-screen image used when KeyMap.useBackBuffer() is true. paint drops and recreates it when
     * its size no longer matches.
     */
    private Image backBuffer = null;

    private Graphics bufferGraphics;

    /**
     * How far the weapon has sunk on the win screen 28. It grows 7 per paint up to 21, and
     * startLevel resets it.
     */
    private byte sinkOffset;

    /**
     * Set when a reload is started from the keys. Character 3's weapon is drawn lowered for the
     * one paint that consumes it.
     */
    private boolean reloadStarted;

    /**
     * Set when the boss finishes a heavy-hit reaction, so its next idle step moves it to another
     * slot.
     */
    private boolean bossReady = false;

    private int bossTargetSlot = 0;

    /**
     * True while the boss's move between slots is animating. Drawing then shifts it from anchorX
     * and anchorY by pixelStep steps.
     */
    private boolean bossMoving = false;

    private boolean flipped = false;

    /**
     * Steps taken in the current boss move. The move ends when it equals bossMoveSteps.
     */
    private int pixelStep = 0;

    private int bossMoveDx = 0;

    private int bossMoveDy = 0;

    /**
     * Screen position of the boss's last still frame, used as the start of the move animation.
     */
    private int anchorX = 0;

    private int anchorY = 0;

    private int bossMoveSteps = 0;

    /**
     * Set when a reload starts. Step 2 counts reloadPauseFrames and refills the clip when the
     * pause has run out.
     */
    private boolean reloadPaused;

    private byte reloadPauseFrames;

    /**
     * Lets the bomb's hitUnit calls pass canPlayerAct whatever the screen or health. It is static
     * and cleared after the loop.
     */
    private static boolean bombActive = false;

    private short particleSettings[][] =
	{
	{9, 218, 60},
	{5, 363, 70},
	{9, 545, 50},
	{18, 436, 35}
    };

    /**
     * MAX_PARTICLES rows of 11 ints, indexed by the PT_ constants.
     */
    private int[][] particles;

    /**
     * Number of rows filled since the last clearParticles. addParticle stops adding at
     * MAX_PARTICLES.
     */
    private int particleCount;

    private String helpText;

    private InputStream resourceStream = null;

    private int bytesRead;

    /**
     * The help text is read into this 4096-byte buffer, so a longer resource is cut off at 4096
     * bytes.
     */
    private byte[] buffer = new byte[4096];

    private int highlightY;

    private int roundMode;

    /**
     * Always true in this code, so spawnParticles uses the red palette for shots.
     */
    private boolean fastColors = true;

    private static final int STATE_IDLE = 0;

    private static final int STATE_WALKING = 1;

    private static final int STATE_ATTACK = 2;

    private static final int STATE_ATTACK_ALT = 3;

    private static final int STATE_ATTACK_CHARGED = 4;

    /**
     * Level flag 128. It turns a mission into coin collection: coinTarget comes from column 3 and
     * the mission is won once enough health packs are picked up.
     */
    private static final int FLAG_DISABLE_TIMER = 128;

    /**
     * Level flag 512, lives mode. The clip refills from ammoReserve, and the mission is lost when
     * both are empty.
     */
    private static final int FLAG_LIVES_LIMIT = 512;

    /**
     * Also tested as level flag 32768. In flag-32 missions it picks unit type 8 instead of 5 for
     * slot 2 and event 11 instead of 9.
     */
    private static final int ITEM_LASER = 32768;

    private static final int TEXT_CHARACTER_NAMES_INDEX = 54;

    private static final int DEFAULT_SLOT = 2;

    private static final int ALT_LEVEL = 1;

    /**
     * levelConfigs row used for mission 1 until mission 1 has been won. It is also the bound of
     * the cell loops, which cover cells 1 to 51.
     */
    private static final int DEMO_LEVEL = 52;

    private static final int CELL_UNLOCKED = 1;

    private static final int CELL_OPENED = 3;

    /**
     * Field indexes of a particle row: position, velocity, gravity percent, size, start and end
     * color, age, life and the active flag.
     */
    private static final int PT_X = 0;

    private static final int PT_Y = 1;

    private static final int PT_VX = 2;

    private static final int PT_VY = 3;

    private static final int PT_GRAVITY = 4;

    private static final int PT_SIZE = 5;

    private static final int PT_BASE_COLOR = 6;

    private static final int PT_FADE_COLOR = 7;

    private static final int PT_AGE = 8;

    private static final int PT_LIFE = 9;

    private static final int PT_ACTIVE = 10;

  private static final int MAX_PARTICLES = 30;

    
	
	
	/**
	 * Only portrait is playable. A landscape size pauses the game and records the size for the
	 * message, a portrait size resumes, and a square size changes neither.
	 */
	public final void sizeChanged(int w, int h)
    {
	 if (h < w){
	        paused = true;
			lockWidth = w;
			lockHeight = h;
	        // Handled as if the device had hidden the canvas, so a running mission drops to the
	        // pause menu.
	        hideNotify();
	        
	 }

	 if (w < h)
	        paused = false;
	        
	}

		
	public static MissionsMIDlet getMidlet() {
        return midlet;
    }

    /**
     * Starts on screen 25, the splash. Its first frames load the corner icons, the boot strings
     * and the save.
     */
    public MissionsCanvas(MissionsMIDlet midlet) {
        MissionsCanvas.midlet = midlet;
		setFullScreenMode(true); 
        setState((byte) 25);
    }

    /**
     * Returns Device's size, not the canvas's. After initScreen, getWidth reports panelWidth while
     * screenWidth keeps the full width.
     */
    public final int getHeight() {
        return Device.getHeight();
    }

    public final int getWidth() {
        return Device.getWidth();
    }

    /**
     * Must run before the first paint, because it sets screenWidth, screenHeight and offsetX and
     * creates the fonts. Device.setMode(8) is used when Device.getMode() reports -1.
     */
    public final void initScreen() {
        softKeyLabels = new String[2];
        Device.setWidth(super.getWidth());
        Device.setHeight(super.getHeight());
        Device.init();
        if (Device.getMode() == -1) {
            Device.setMode(8);
        }

        screenHeight = getHeight();
        screenWidth = getWidth();

        offsetX = 0;
		resourceFolder = "lg";
		panelWidth = 240;
		// Centers the 240-pixel layout. A 360-pixel-wide canvas gives offsetX 60.
		offsetX = (screenWidth-panelWidth)/2;
        // From here on Device, and so getWidth(), reports 240.
        Device.setWidth(panelWidth);
        try {
            //create TextRenderer
            textRenderer = new SpriteLoader(2);
            //add fonts
			textRenderer.loadFont(fontId, "res/" + this.resourceFolder +  "/fsfr", (byte)1, (byte)4, (byte)16, (short)0, (byte)1);
            textRenderer.loadFont(0, "res/" + this.resourceFolder +  "/title_font", (byte)1, (byte)6, (byte)16, (short)110, (byte)0);
        } catch (Exception e) {
            // font loading failures are ignored
        }
    }

    // Loads the resources of the current loading step
    private void loadStateResources() {
        // Screen 27 calls this once per frame with subState 1 to 8. A step that throws frees
        // memory and lowers subState, and since run() then raises it again, the same step is
        // retried on the next frame.
        try {
            setLabel(0, "");
            setLabel(1, "");
            // cornerIcons is reset to (-1, -1) before every step while softKeyIcons is set.
            if (softKeyIcons) {
                cornerIcons[0] = -1;
                cornerIcons[1] = -1;
            }
            switch (subState) {

			// Allocates the game state. random must exist before anything calls randomInt, and
			// particles before spawnParticles or updateParticles runs.
			case 1:
                bandHeight = 180;
                bandTop = 40;
                units = new int[5][12];
                filesUnlocked = new boolean[14];
                pendingInit = false;
                random = new Random();
                particles = new int[MAX_PARTICLES][11];
                // The display flag is true only when the application property is exactly "true". A
                // missing property leaves it false.
                this.hasMoreGames = MissionsCanvas.getMoreGamesLink() != null;
                if (this.hasMoreGames) {
                    moreGamesUrl = MissionsCanvas.getMoreGamesLink();
                }
                String prop = null;
                prop = midlet.getAppProperty("CAPCOM-GMG-Display");
                this.displayEnabled = prop != null && prop.equals("true");
                break;
            case 2:
				// Menu, HUD and map images. A missing file throws, which makes this step repeat on
				// the next frame.
				splashImage = Image.createImage("/res/" + resourceFolder + "/splash.png");
				titleImage = Image.createImage("/res/" + resourceFolder + "/title.png");
				titleWarpImage = Image.createImage("/res/" + resourceFolder + "/title_warp.png");
				lightImage = Image.createImage("/res/" + resourceFolder + "/tch.png");
				iconsImage = Image.createImage("/res/" + resourceFolder + "/icons.png");
				hitMarkerImage = Image.createImage("/res/" + resourceFolder + "/mf.png");
				hudImages[0] = Image.createImage("/res/" + resourceFolder + "/watch.png");
				hudImages[1] = Image.createImage("/res/" + resourceFolder + "/life_bar.png");
				hudImages[3] = Image.createImage("/res/" + resourceFolder + "/tbt.png");
				hudImages[4] = Image.createImage("/res/" + resourceFolder + "/tbf.png");
				hudImages[5] = Image.createImage("/res/" + resourceFolder + "/tbb.png");
				panelImages[0] = Image.createImage("/res/" + resourceFolder + "/ing0.png");
				panelImages[1] = Image.createImage("/res/" + resourceFolder + "/ing1.png");
				panelImages[2] = Image.createImage("/res/" + resourceFolder + "/ing2.png");
				panelImages[3] = Image.createImage("/res/" + resourceFolder + "/ing3.png");
				panelImages[4] = Image.createImage("/res/" + resourceFolder + "/ing4.png");
				panelImages[5] = Image.createImage("/res/" + resourceFolder + "/ing5.png");
				panelImages[6] = Image.createImage("/res/" + resourceFolder + "/ing6.png");
				panelImages[7] = Image.createImage("/res/" + resourceFolder + "/ing7.png");
				panelImages[8] = Image.createImage("/res/" + resourceFolder + "/ing8.png");
				for (int e = 0; e < 2; e++)
					mapImages[e] = Image.createImage("/res/" + resourceFolder +  "/mp" + (e) + ".png");
                break;

            case 3:
            weaponImages = new Image[4];
				weaponImages[0] = Image.createImage("/res/" + resourceFolder + "/w1.png");
				weaponImages[1] = Image.createImage("/res/" + resourceFolder + "/w2.png");
				weaponImages[2] = Image.createImage("/res/" + resourceFolder + "/w3.png");
				weaponImages[3] = Image.createImage("/res/" + resourceFolder + "/w4.png");				
                break;

            case 4:
			Device.freeMemory();
			// Allocated with 9 entries here, and the second half is filled in step 5.
			unitImages = new Image[9];
			unitImages[0] = Image.createImage("/res/" + resourceFolder + "/elz.png");
			unitImages[1] = Image.createImage("/res/" + resourceFolder + "/esz.png");
			unitImages[2] = Image.createImage("/res/" + resourceFolder + "/elh.png");
			unitImages[3] = Image.createImage("/res/" + resourceFolder + "/esh.png");				
                break;

            case 5:     
				unitImages[4] = Image.createImage("/res/" + resourceFolder + "/en.png");
				unitImages[5] = Image.createImage("/res/" + resourceFolder + "/civ.png");
				unitImages[6] = Image.createImage("/res/" + resourceFolder + "/elzp.png");
				unitImages[7] = Image.createImage("/res/" + resourceFolder + "/eszp.png");
				unitImages[8] = Image.createImage("/res/" + resourceFolder + "/fciv.png");
                break;
 
            case 6:
					Device.freeMemory();
					// Both string sets come from the block for languageIndex. missionNames is
					// indexed directly by mission number.
					strings = new String[137];
					loadStrings(strings, "all", 1, 137);
					missionNames = new String[52];
					loadStrings(missionNames, "names", 1, 52);
					this.helpLines = new String[33];
					// Lines with the [alt] prefix are drawn by drawScrollableList in the second
					// color with the prefix removed.
					this.helpLines[0] = this.strings[71];
					this.helpLines[1] = "[alt]" + this.strings[72];
					this.helpLines[2] = "[alt]" + this.strings[73];
					this.helpLines[3] = "";
					this.helpLines[4] = this.strings[74];
					this.helpLines[5] = "[alt]" + this.strings[75];
					this.helpLines[6] = "[alt]" + this.strings[76];
					this.helpLines[7] = "";
					this.helpLines[8] = this.strings[77];
					this.helpLines[9] = "[alt]" + this.strings[78];
					this.helpLines[10] = "[alt]" + this.strings[79];
					this.helpLines[11] = "";
					this.helpLines[12] = this.strings[80];
					this.helpLines[13] = "[alt]" + this.strings[81];
					this.helpLines[14] = "[alt]" + this.strings[82];
					this.helpLines[15] = "";
					this.helpLines[16] = this.strings[83];
					this.helpLines[17] = "[alt]" + this.strings[84];
					this.helpLines[18] = "";
					this.helpLines[19] = this.strings[85];
					this.helpLines[20] = "[alt]" + this.strings[86];
					this.helpLines[21] = "[alt]" + this.strings[87];
					this.helpLines[22] = "";
					this.helpLines[23] = "(If available)";
					this.helpLines[24] = "";
					this.helpLines[25] = "MENU SELECT";
					this.helpLines[26] = "[alt]SELECT";
					this.helpLines[27] = "[alt]LEFT SOFT KEY";
					this.helpLines[28] = "";
					this.helpLines[29] = "Pause/Back";
					this.helpLines[30] = "[alt]BACK/CLEAR";
					this.helpLines[31] = "[alt]RIGHT SOFT KEY";
					this.helpLines[32] = "";
					// Joins the MIDlet name and version properties with fixed strings for the
					// about screen.
					this.aboutText = midlet.getAppProperty("MIDlet-Name") + "\n\n" + this.strings[131] + " " + midlet.getAppProperty("MIDlet-Version")
							+ "\n\n" + this.strings[133] + "\n\n" + this.strings[132] + "\n" + this.strings[134];
					this.footerText = this.strings[134];
					// help.txt is read into buffer and turned into helpText, which the main menu's
					// HELP entry wraps.
					loadResource("help.txt");
					decodeResourceText();
					// Indexed by unit type. Types that share a label reuse the same string.
					unitNames = new String[9];
					unitNames[0] = strings[116];
					unitNames[1] = strings[116];
					unitNames[2] = strings[117];
					unitNames[3] = strings[117];
					unitNames[4] = strings[118];
					unitNames[5] = strings[119];
					unitNames[6] = strings[116];
					unitNames[7] = strings[116];
					unitNames[8] = strings[119];
				
				break;

            case 7:
				Device.freeMemory();				
				audioPlayer = new AudioPlayer(this);
				break;

            case 8:
                // The last step switches to the sound prompt 38. subState is set to -1 after
                // setState so that run()'s increment leaves 0 and screen 38 runs its setup step.
                setState((byte) 38);
				subState = -1;
                break;

            default:
                break;
            }

            // Runs after every step, so the language store is rewritten on each loading frame.
            saveLangCode(languageIndex);
        } catch (Exception e) {
            Device.freeMemory();
            subState--;
        }
        // Set even when a step failed, since the step will simply repeat.
        loadingStarted = true;
    }

    /**
     * Reads the boot resource once: one language name and two strings per language. They are
     * available for the loading and language screens before the main strings are loaded.
     */
    private void loadBoot() {
        if (bootData != null) {
            return;
        }
        DataInputStream is = null;
        languageNames = new String[1];
        bootData = new String[1][2];
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/boot"));
            for (int i = 0; i < 1; i++) {
                languageNames[0] = is.readUTF();
            }
            for (int i = 0; i < 1; i++) {
                for (int e = 0; e < 2; e++) {
                    bootData[0][e] = is.readUTF();
                }
            }
        } catch (Exception e) {
            // a missing or short boot file leaves the remaining entries empty
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Locks every cell and then unlocks only mission 1, which is the state of a new game.
     */
    private void resetCellKinds() {
        for (int e = 0; e < 52; e++) {
            cellKinds[e] = 0;
        }
        cellKinds[1] = CELL_UNLOCKED;

    }

    /**
     * Marks cells 0 to 49 as won and leaves cell 50 unlocked, so the final mission is playable but
     * not yet won.
     */
    private void unlockAllMissions() {
        for (int e = 0; e < 50; e++) {
            cellKinds[e] = CELL_OPENED;
        }
        cellKinds[50] = CELL_UNLOCKED;
    }

	public final void run() {
		try {
			// A change deferred from the previous frame lands here. It bypasses setState, so
			// subState and returnState keep their values.
			if (nextState != 0) {
				screenId = nextState;
				nextState = 0;
			}
			// debug toggles bound to number keys
			if (DebugOverlay.isEnabled()) {
				switch (keyCode) {
				case Canvas.UP:
				case Canvas.KEY_NUM2:
					DebugOverlay.setShowMemory(!DebugOverlay.isShowMemory());
					break;

				case Canvas.LEFT:
				case Canvas.KEY_NUM4:
					DebugOverlay.setShowBounds(!DebugOverlay.isShowBounds());
					break;

				case Canvas.FIRE:
				case Canvas.KEY_NUM5:
					DebugOverlay.setShowState(!DebugOverlay.isShowState());
					break;

				// Key 0 writes the save while the debug overlay is enabled.
				case Canvas.KEY_NUM0:
					saveState();
					break;

				case Canvas.KEY_NUM1:
					DebugOverlay.setShowFps(!DebugOverlay.isShowFps());
					break;

				case Canvas.KEY_NUM3:
					DebugOverlay.setShowKeys(!DebugOverlay.isShowKeys());
					break;

				default:
					break;
				}
			}

			// Handles at most one key press per frame. The labelled block lets the back-to-quit
			// path skip the rest.
			keyHandling: {
				if (keyCode != 0) {
					// In cheat mode key 7 jumps straight to the win screen 28 at step 2, where the
					// win timer runs.
					if (KeyMap.isCheatMode() && keyCode == Canvas.KEY_NUM7) {
						setState((byte) 28);
						subState = 2;
						stateTimer = 0;
						keyCode = 0;
					} else {
						// On ordinary screens back sets subState 21 and select sets 20, and each
						// screen's own step decides what those mean. Step 0 is left alone so that
						// setup always runs.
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
							screenId = 26;
							break keyHandling;
						}

						keyCode = mapKey(keyCode);

						// Menu screens move menuSelection directly: up wraps from the first entry
						// to the last, down from the last to the first.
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
							if ((heldKeys & 4) != 0) {
								menuSelection = menuSelection == 0 ? (byte) (itemCount - 1) : (byte) (menuSelection - 1);

								if (screenId == 3 && menuSelection == 1 && !hasSavedGame) {
									menuSelection--;
								}

								movedUp = true;
							}

							if ((heldKeys & 8) != 0) {
								menuSelection = menuSelection < (byte) (itemCount - 1) ? (byte) (menuSelection + 1) : 0;

								if (screenId == 3 && menuSelection == 1 && !hasSavedGame) {
									menuSelection++;
								}

								movedDown = true;
							}

							// Fire confirms through subState 10 only after more than two frames on
							// this screen.
							if ((heldKeys & 0x10) != 0 && elapsedTicks > 2) {
								subState = 10;
								movedUp = false;
								movedDown = false;

								if (screenId != 14 && screenId != 10) {
									if (screenId == 7) {
										resetMenuSelection = true;
									}
									break;
								}

								// Screens 14 and 10 keep the chosen entry in optionsSelection and restore it
								// as menuSelection in their setup step.
								optionsSelection = menuSelection;
							}
						}
							break;

						case 3: {
							// On the main menu, up and down only start a roll. drawMainMenu moves
							// menuSelection when the roll completes.
							if ((heldKeys & 4) != 0) {
								menuScroll = scrollUp;
								movedUp = true;
							}

							if ((heldKeys & 8) != 0) {
								menuScroll = scrollDown;
								movedDown = true;
							}

							// This screen also confirms on the raw select key. mainMenuSelection keeps the
							// selection for the next setup of screen 3.
							if ((heldKeys & 0x10) == 0 && keyCode != KeyMap.selectKey() || elapsedTicks <= 2) {
								break;
							}

							subState = 10;
							movedUp = false;
							movedDown = false;
							mainMenuSelection = menuSelection;
							optionsSelection = 0;
						}
							break;

						case 31: {
							// missions are laid out as rows that grow by two; moving down goes to the row below
							if ((heldKeys & 8) != 0) {
								// Example: mission 3 sits in the row from 2 to 4, where step is 5,
								// so it moves to 3 + 5 - 2 + 1 = 7. Missions from 37 upward pass
								// the last row and go to 1.
								byte mission = currentMission;
								int step = 1;
								int rowStart = 0;
								int rowEnd = 1;
								int row = 0;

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

									currentMission = (byte) (below + 1);
									break;
								}
							}

							// Up reverses the same layout through a table. For example 7 goes back
							// to 3, matching down from 3, and missions outside the listed ranges
							// go to 1.
							if ((heldKeys & 4) != 0) {
								byte mission = currentMission;
								byte above;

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
											: mission > 5 && mission < 9 ? (byte) (mission - 4) : 1;
									break;
								}

								currentMission = above;
							}
						}
							// falls through to the mission list handling

						case 4: {
							// Left and right step by one mission. marqueeOffset -20 restarts the
							// name scroll's pause, and the blink counter restarts so the marker
							// shows.
							if ((heldKeys & 1) != 0) {
								currentMission--;

								if (currentMission == 0) {
									currentMission = 1;
								}

								marqueeOffset = -20;
								listBlinkCounter = 0;
							}

							if ((heldKeys & 2) != 0) {
								currentMission++;
								marqueeOffset = -20;
								listBlinkCounter = 0;
							}

							// Clamped to 1..50 here. The replay list narrows this to 49, and the
							// mission list's step 2 narrows it to highestMission.
							if (currentMission < 1) {
								currentMission = 1;
							} else if (currentMission >= 50) {
								currentMission = 50;
							}

							if ((heldKeys & 0x10) != 0) {
								subState = 10;
								movedUp = false;
								movedDown = false;
								listBlinkCounter = 0;
							}
						}
							break;

						case 6:
						case 28: {
							if ((heldKeys & 8) != 0) {
								// Reloading starts only when the clip is not full. For
								// characterIndex 2 a full clip is 30, or 60 with item 8. It
								// also does not start while actionState is already 5 or 3.
								if (ammo != clipSizes[characterIndex] * (equippedItem == 8 ? 2 : 1)) {
									if (actionState != 5 && actionState != STATE_ATTACK_ALT) {
										actionState = 5;
										reloadPaused = true;
										reloadStarted = true;
									}
								}
							} else {
								if ((heldKeys & 1) != 0) {
									moveSelectionLeft();
								}

								if ((heldKeys & 2) != 0) {
									moveSelectionRight();
								}

								if ((heldKeys & 0x10) != 0) {
									performAttack();
								}
							}

							// Any direction bit fires character 3's charged shot, stops character 2's automatic fire
							// and lets characters 0 and 1 aim again.
							if ((heldKeys & 8) != 0 || (heldKeys & 1) != 0 || (heldKeys & 2) != 0 || (heldKeys & 4) != 0) {
								releaseFire();
								resetAttackState();
							}

							// Key 3 or * uses a health pack for +190 capped at 500, so 400 becomes
							// 500. Nothing is used at full health.
							if (keyCode == Canvas.KEY_NUM3 || keyCode == Canvas.KEY_STAR) {
								if (canPlayerAct() && healthPacks > 0 && health != 500) {
									health = health + 190 > 500 ? 500 : health + 190;
									healthPacks--;
								}
							}

							// Key 0 uses a med kit to refill health to 500.
							if (keyCode == Canvas.KEY_NUM0) {
								if (canPlayerAct() && medKits > 0 && health != 500) {
									health = 500;
									medKits--;
								}
							}

							// Only key 1 or # goes on to the bomb.
							if (keyCode != Canvas.KEY_NUM1 && keyCode != Canvas.KEY_POUND) {
								break;
							}

							// a bomb hits every unit on the field
							if (canPlayerAct() && flashMode != 1 && bombs > 0) {
								// bombActive stays set while every slot is hit. Slots whose
								// units[i][1] is -1 are empty and skipped. Each hit uses damage
								// from column 4 of the unit's damageTable row.
								for (int i = 0; i < units.length; i++) {
									bombActive = true;

									if (units[i][1] != -1) {
										// A unit in the move state 6 has its timer zeroed before
										// the hit.
										if (units[i][1] == 6) {
											units[i][8] = 0;
										}

										hitUnit(i, damageTable[units[i][0]][4], true, false);
									}

									screenEffect = 5;
								}

								// Cleared after the loop so that later canPlayerAct calls follow
								// the normal rules. One bomb is used even if every slot was empty.
								bombActive = false;
								bombs--;
								// Bomb burst at 120, 177 in panel coordinates. drawParticles adds
								// offsetX.
								spawnParticles(120, 177, 11, 0);
							}
						}
							break;

						case 12:
						case 20: {
							// Up and down wrap the row, left and right wrap the column, and fire
							// confirms the cell through subState 10.
							if ((heldKeys & 4) != 0) {
								cursorRow = cursorRow == 0 ? (byte) (rowCount - 1) : (byte) (cursorRow - 1);
							}

							if ((heldKeys & 8) != 0) {
								cursorRow = cursorRow < (byte) (rowCount - 1) ? (byte) (cursorRow + 1) : 0;
							}

							if ((heldKeys & 1) != 0) {
								column = column == 0 ? (byte) (columnCount - 1) : (byte) (column - 1);
							}

							if ((heldKeys & 2) != 0) {
								column = column < (byte) (columnCount - 1) ? (byte) (column + 1) : 0;
							}

							if ((heldKeys & 0x10) != 0) {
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
							// Screens 18 and 39 page only when paint found more lines than fit,
							// which it records in hasScroll.
							if (screenId != 18 && screenId != 39) {
								if ((heldKeys & 4) != 0) {
									// pageIndex is not bounded here.
									pageIndex--;
								}

								if ((heldKeys & 8) != 0) {
									pageIndex++;
								}
							} else if (hasScroll) {
								if ((heldKeys & 4) != 0) {
									pageIndex--;
								}

								if ((heldKeys & 8) != 0) {
									pageIndex++;
								}
							}

							if ((heldKeys & 0x10) != 0) {
								subState = 10;
								movedUp = false;
								movedDown = false;
							}
						}
							break;

						case 16: {
							if ((heldKeys & 2) != 0) {
								// Either direction flips soundSetting between 0 and 1, and the
								// value is applied at step 10.
								if (++soundSetting > 1) {
									soundSetting = 0;
								}

								subState = 10;
								break;
							}

							if ((heldKeys & 1) != 0) {
								if (--soundSetting < 0) {
									soundSetting = 1;
								}

								subState = 10;
								break;
							}

							if ((heldKeys & 0x10) != 0) {
								subState = 20;
								movedUp = false;
								movedDown = false;
							}
						}
							break;

						// Left or right toggles vibration and runs step 10, which gives a 100 ms
						// preview when vibration is on.
						case 17: {
							if ((heldKeys & 1) == 0 && (heldKeys & 2) == 0) {
								if ((heldKeys & 0x10) != 0) {
									subState = 20;
									movedUp = false;
									movedDown = false;
								}
								break;
							}

							vibrationOn = !vibrationOn;
							subState = 10;
						}
							break;

						case 33:
						case 34: {
							if ((heldKeys & 0x10) != 0) {
								subState = 10;
								movedUp = false;
								movedDown = false;
							}
						}
							break;

						default:
							break;
						}

						// Clears both, so the press is handled once however many frames pass
						// before the next key.
						heldKeys = 0;
						keyCode = 0;
					}
				}
			}

			// Only the mission screen reacts to a release. Letting go of fire shoots character 3's
			// charge and stops character 2's automatic fire.
			if (keyReleasedCode != 0) {
				if (screenId == 6) {
					try {
						keyReleasedCode = mapKey(keyReleasedCode);
					} catch (Exception ex) {
					}

					if (keyReleasedCode == Canvas.FIRE || keyReleasedCode == Canvas.KEY_NUM5) {
						releaseFire();
						resetAttackState();
					}
				}

				keyReleasedCode = 0;
			}

			// lastFrameStart keeps the previous frame's start, so frameStart - lastFrameStart is the
			// last frame's length.
			lastFrameStart = frameStart;
			frameStart = System.currentTimeMillis();

			// While paused no game time passes. frameCount and the timers stand still, and the
			// frame only repaints the message and queues itself again after 100 ms.
			if (paused) {
				repaint();
				serviceRepaints();
				Thread.sleep(100L);
				Display.getDisplay(midlet).callSerially(this);
				return;
			}

			frameCount++;
			elapsedTicks++;
			listBlinkCounter++;

			frameDelta = 100;
			// Every second frame, screens that are not listed stop sounds through
			// AudioPlayer.stopSounds. The mission, win, loss, sound and ending screens keep
			// theirs.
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
				// Hub screen: entry 0 opens the mission list, 1 the files and 2 the replay list.
				// Back returns to the main menu.
				case 2: {
					switch (subState) {
					case 0: {
						setLabel(0, strings[3]);
						setLabel(1, strings[1]);

						if (softKeyIcons) {
							cornerIcons[0] = 0;
							cornerIcons[1] = 1;
						}

						itemCount = 3;
						// Recomputed so that the hub's percentage shows the current cells.
						updateCompletion();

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

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = 4;
							}

							// hasSavedGame makes entry 0 go to the confirmation screen 32 instead of
							// straight to the list, and after a failure preselects entry 1.
							hasSavedGame = hasWonMission();

							// reopenAtHighest tells the mission list to open on the highest mission the
							// next time it is set up.
							reopenAtHighest = true;

							if (hasMoreGames) {
								itemCount = 7;
							} else {
								itemCount = 6;
							}

							if (resetMenuSelection) {
								menuSelection = hasSavedGame ? (byte) 1 : (byte) 0;
								optionsSelection = 0;
								resetMenuSelection = false;
							} else {
								menuSelection = mainMenuSelection;
							}

							// The array is rebuilt on each setup. The seventh entry exists only
							// when a link was configured.
							menuEntries = new String[itemCount];
							menuEntryCount = menuEntries.length;

							if (screenId == 3) {
								menuEntries[0] = strings[9];
								menuEntries[1] = strings[8];
								menuEntries[2] = strings[17];
								menuEntries[3] = "HELP";
								menuEntries[4] = strings[26];
								menuEntries[5] = strings[19];

								if (hasMoreGames) menuEntries[6] = strings[135];
							}

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							switch (menuSelection) {
								case 0: {
									if (hasSavedGame) {
										setState((byte) 32);
									} else {
										setState((byte) 4);
									}
								}
								break;

								case 1: {
									menuSelection = 0;
									setState((byte) 2);
								}
								break;

								case 2: {
									menuSelection = 0;
									setState((byte) 14);
								}
								break;

								// Help and about texts are wrapped to 206 pixels before the
								// switch, and their screens draw textLines as stored.
								case 3: {
									textLines = textRenderer.wrapText(helpText, 206, fontId, fontSize);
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

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = 1;
							}

							if (reopenAtHighest) {
								if (currentMission < 1) {
									currentMission = 1;
								} else if (currentMission >= 50) {
									currentMission = 50;
								}

								// chosenMission keeps the last chosen mission, so later visits to the list
								// reopen on it.
								currentMission = chosenMission = countReachableMissions();
								highestMission = currentMission;
								reopenAtHighest = false;
							}

							// Counts cells 0 to 50 that are unlocked or won. Since advanceLevel
							// opens cells in order from 1, this is the last mission that can be
							// reached.
							highestMission = countReachableMissions();
							currentMission = chosenMission;
							subState = 2;
						}
						break;

						case 2: {
							// Keeps the cursor from passing the last reachable mission on every
							// frame.
							if (currentMission > highestMission) {
								currentMission = highestMission;
							}
						}
						break;

						case 10:
						case 20: {
							// Confirming a locked cell does nothing and leaves the list open. A
							// playable cell goes to the briefing screen 21.
							if (cellKinds[currentMission] == CELL_UNLOCKED || cellKinds[currentMission] == CELL_OPENED) {
								replaying = false;
								chosenMission = currentMission;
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
					// screen. The listed missions go to the reward screen, and all others, mission 50
					// too, to the result screen, which saves the win (after 50 it leads to the ending).
					if ((stateTimer += frameDelta) > 3400) {
						if (replaying) {
							setState((byte) 8);
							break;
						}

						if (currentMission == 50) {
							KeyMap.clearKeys();
							setState((byte) 8);
							break;
						}

						KeyMap.clearKeys();

						// These missions first show the reward screen 30, which then leads to the
						// result screen 8.
						if (currentMission == 10 || currentMission == 12 || currentMission == 20 || currentMission == 26 || currentMission == 30
								|| currentMission == 34 || currentMission == 36 || currentMission == 40) {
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
							// Runs once when a mission starts from its briefing. Resuming from the
							// pause menu skips this step.
							audioPlayer.reset();
							civilianShot = false;

							setLabel(0, "");
							setLabel(1, strings[4]);

							if (softKeyIcons) {
								cornerIcons[0] = -1;
								cornerIcons[1] = 2;
							}

							// startLevel resets the field and loads currentMission's settings
							// before the consumables are snapshotted below.
							startLevel();

							if (screenId == 6) {
								savedHealthPacks = healthPacks;
								savedMedKits = medKits;
								savedBombs = bombs;
							}

							// Level flag 4096 takes away packs and kits for the mission. The
							// result screen later restores packs from the snapshot and adds the
							// snapshot's kits to any picked up.
							if (hasLevelFlag(4096)) {
								healthPacks = 0;
								medKits = 0;
							}

							// Item 4 lowers both charge maximums, so aiming and character 3's shot
							// fill faster.
							if (equippedItem == 4) {
								maxCharge = 2;
								maxShotCharge = 7;
							} else {
								maxCharge = 3;
								maxShotCharge = 10;
							}

							textLines = null;

							// Missions above 40 send event 17 instead of 16 to the audio player.
							if (currentMission > 40) {
								forwardEvent((byte) 17, (byte) 0);
							} else {
								forwardEvent((byte) 16, (byte) 0);
							}

							subState = 1;
						}
						break;

						// Intro sweep: on even frames the aim steps through pattern. On the third
						// even frame after the last entry, patternIndex resets and play starts in
						// step 2.
						case 1: {
							// With level flag 16 the lit area tracks the sweeping aim without
							// moving the crosshair.
							if (hasLevelFlag(16)) updateAimPosition(false);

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
							if (screenId != 28 && frameCount % spawnInterval == 0) spawnUnits();

							if (screenEffect > 0) --screenEffect;

							updateUnits(frameDelta);

							// The refill happens once reloadPauseFrames has reached 3 for
							// character 1, or 5 for the others, that is on the fourth or sixth
							// frame of the pause.
							if (reloadPaused) {
								if (characterIndex == 1) {
									if (reloadPauseFrames >= 3) {
										reloadAmmo();

										reloadPauseFrames = 0;
										reloadPaused = false;
									}
								} else if (reloadPauseFrames >= 5) {
									reloadAmmo();

									reloadPauseFrames = 0;
									reloadPaused = false;
								}

								++reloadPauseFrames;
							}

							// Character 2 fires automatically on even frames while it aims with
							// the trigger held. After more than two hits each shot counts as heavy
							// and gets a particle tail of 10.
							if (flashMode != 1 && (actionState == STATE_ATTACK || actionState == STATE_WALKING || actionState == STATE_ATTACK_ALT) && ammo > 0
									&& units[currentSlot][1] != -1 && characterIndex == 2 && active
									&& frameCount % 2 == 0) {
								int attack = computeDamage();
								int velocityX = 0;
								boolean attached;

								if (actionState != STATE_WALKING && attackCount > 2) {
									attached = hitUnit(currentSlot, attack, true, true);
									velocityX = 10;
								} else {
									attached = hitUnit(currentSlot, attack, false, true);
								}

								if (attached) {
									++attackCount;
									actionState = STATE_ATTACK_ALT;
									spawnParticles(targetX, targetY, 10, velocityX);
									--ammo;
								}

								recoilFrame = 2;
							}

							if (refusedPress) {
								if (animFrame >= 5) refusedPress = false;
								else performAttack();

								++animFrame;
							}

							if (recoilFrame > 0) --recoilFrame;


							// The reload animation lasts 4 frames for character 1 and 6 for the
							// others, then the weapon returns to idle.
							if (actionState == 5) {
								if (characterIndex == 1) {
									if (animStage++ >= 3) {
										animStage = 0;
										actionState = STATE_IDLE;
									}
								} else if (animStage++ >= 5) {
									animStage = 0;
									actionState = STATE_IDLE;
								}
							}

							// With frameDelta fixed at 100 and a strict > 100 test, the first frame
							// only builds up time. After that, one round is added per frame, up to
							// maxShotCharge.
							if (characterIndex == 3 && active && (accumTime += frameDelta) > 100L) {
								accumTime -= 100L;

								if (shotCharge < maxShotCharge) ++shotCharge;
							}

							// The selection glides one slot per frame, or every second frame under
							// level flag 16.
							if (!hasLevelFlag(16) || frameCount % 2 == 0) {
								if (moveDirection == 1) moveSelectionLeft();
								else if (moveDirection == 2) moveSelectionRight();
							}


							// The clock stops on the win and loss screens.
							if (screenId != 9 && screenId != 28) {
								if (hasLevelFlag(1)) elapsedMillis -= frameDelta;
								else
									elapsedMillis += frameDelta;
							}

							// Level flag 2048 drains health on every frame until blinkBonus is
							// collected: 1 per frame on mission 26 and 2 otherwise, so 500 health
							// lasts 250 frames.
							if (hasLevelFlag(2048) && !blinkBonus) {
								if (currentMission == 26) --health;
								else
									health -= 2;
							}

							updateAttackState();
							updateParticles();

							if (hitFlash > 0) --hitFlash;

							if (screenId == 6) {
								// 1 when the mission is won, 0 when it is lost, -1 while it goes on
								int outcome;

								// The checks run in a fixed order and the first match decides. A
								// timed mission ends when its clock reaches zero, and it is won
								// only with objective 2. Objective 128 wins once coinsPicked
								// reaches coinTarget. Otherwise health at zero loses, unless
								// objective 32 is set. After that come reaching the target, the
								// hit quota, and running out of lives and ammo.
								outcomeCheck: {
									if (hasLevelFlag(1) && elapsedMillis <= 0L) {
										outcome = hasLevelFlag(2) ? 1 : 0;
									} else if (hasLevelFlag(FLAG_DISABLE_TIMER) && coinsPicked >= coinTarget) {
										outcome = 1;
									} else {
										if (health <= 0) {
											if (!hasLevelFlag(32)) {
												outcome = 0;
												break outcomeCheck;
											}

											// With objective 32, zero health starts the death of
											// the unit in slot 2 instead of losing at once. When
											// that death animation ends, updateUnits switches to
											// the loss screen 9.
											units[2][1] = 2;
										}

										if (!hasLevelFlag(8) && bossDefeated) {
											bossKillRequested = true;
											outcome = 1;
										} else if (hits >= killQuota) {
											if (!hasLevelFlag(8192) && !hasLevelFlag(16384)) {
												outcome = 1;
											} else if (hasBonus) {
												outcome = 1;
											} else {
												outcome = hasLevelFlag(FLAG_LIVES_LIMIT) && ammoReserve == 0 && ammo == 0 ? 0 : -1;
											}
										} else {
											outcome = hasLevelFlag(FLAG_LIVES_LIMIT) && ammoReserve == 0 && ammo == 0 ? 0 : -1;
										}
									}
								}

								int result = outcome;

								// A win is withheld while health is at zero, so a frame with zero
								// health never wins.
								if (outcome == 1 && health <= 0) {
									result = -1;
								}

								if (result == 1) {
									flashMode = 0;
									screenEffect = 0;
									// The switch to 28 waits until the next frame. Screen 28 keeps
									// running this update with subState 2, apart from spawning and
									// the clock.
									nextState = 28;
									active = false;
									stateTimer = 0;
									audioPlayer.reset();
									forwardEvent((byte) 14, (byte) 1);
									break;
								}

								if (result == 0) {
									flashMode = 0;
									screenEffect = 0;
									// The loss screen 9 draws closing scanlines and then opens the
									// retry menu 7.
									nextState = 9;
									active = false;
									audioPlayer.reset();
									forwardEvent((byte) 15, (byte) 1);
								}
							}
						}
						break;

						case 20: {
							// Select during a mission only returns to step 2.
							subState = 2;
						}
						break;

						case 21: {
							// Back opens the pause menu 10 unless the mission has already been won
							// or lost.
							menuSelection = 0;

							if (screenId != 28 && screenId != 9) {
								setState((byte) 10);
							}
						}
						break;

						default:
							break;
					}

					// Vibrates on frames where a unit hits the player or a bomb effect is strong.
					if (KeyMap.hasVibration() && vibrationOn && (flashMode == 1 || screenEffect > 1)) {
						try {
							Display.getDisplay(midlet).vibrate(55);
						} catch (Exception ex) {
						}
					}
				}
				break;

				// Menu after a loss: entry 0 retries through the briefing 21, and entry 1 returns
				// to the main menu set to lastMission.
				case 7: {
					switch (subState) {
						case 0: {
							itemCount = 2;
							menuSelection = 0;

							setLabel(0, strings[3]);
							setLabel(1, "");

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = -1;
							}

							// Undoes the consumables used in the failed attempt.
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
								currentMission = lastMission;

								setState((byte) 3);
								resetMenuSelection = true;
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
							// A real win below mission 50 offers continue and retry. Replays and
							// the final mission show only continue.
							if (!replaying && currentMission <= 49) {
								itemCount = 2;
							} else {
								itemCount = 1;
							}

							menuSelection = 0;

							setLabel(0, strings[3]);
							setLabel(1, "");

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = -1;
							}

							// The first entry after a real win marks the mission as 3, records it
							// in lastMission and saves. A replay skips all of this.
							if (!replaying) {
								if (hasLevelFlag(4096)) {
									healthPacks = savedHealthPacks;
									medKits += savedMedKits;
								}

								cellKinds[currentMission] = CELL_OPENED;
								lastMission = currentMission;

								updateCompletion();

								// advanceLevel marks the cell won again, unlocks the next cell and
								// moves currentMission to it.
								if (currentMission <= 50) {
									advanceLevel(currentMission);
								}

								// The save is written here, once per real win.
								saveState();
							}

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							// Continue returns a replay to the replay list, goes to the mission
							// list below 50, and after mission 50 goes to the ending screen 29.
							if (menuSelection == 0) {
								if (replaying) {
									healthPacks = savedHealthPacks;
									medKits = savedMedKits;
									bombs = savedBombs;

									setState((byte) 31);
								} else if (lastMission < 50) {
									setState((byte) 4);

									// The list reopens on the newly unlocked mission only when the
									// player had just won the highest one.
									if (lastMission == highestMission) {
										reopenAtHighest = true;
									}
								} else {
									setState((byte) 29);
								}
							} else if (menuSelection == 1) {
								// Retry replays the mission just won with the consumables it
								// started with.
								currentMission = lastMission;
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

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = 1;
							}

							// With vibration there are five entries. Without it the vibration
							// entry is left out and later entries move up by one.
							if (KeyMap.hasVibration()) {
								itemCount = 5;
							} else {
								itemCount = 4;
							}

							menuSelection = optionsSelection;
							// The audio player is reset on entering the pause menu.
							audioPlayer.reset();

							screenEffect = 0;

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
							// continues at step 2. Step 0 would call startLevel and take a new
							// consumable snapshot.
							setState((byte) 6);
							setLabel(0, "");
							setLabel(1, strings[4]);

							if (softKeyIcons) {
								cornerIcons[0] = -1;
								cornerIcons[1] = 2;
							}

							if (currentMission > 40) {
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

									if (softKeyIcons) {
										cornerIcons[0] = 0;
										cornerIcons[1] = 1;
									}

									itemCount = 3;
									menuSelection = 0;
									// Set while the files are open, so setState keeps returnState
									// at the screen that opened them and back returns there.
									pausedFlag = true;

									updateUnlockFlags();
									subState = 2;
								}
								break;

								case 10:
								case 20: {
									column = 0;
									cursorRow = 0;

									setState((byte) 12);
								}
								break;

								case 21: {
									pausedFlag = false;

									// Returning to the hub keeps the files entry, index 1,
									// selected.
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

									if (softKeyIcons) {
										cornerIcons[0] = 0;
										cornerIcons[1] = 1;
									}

									subState = 2;
								}
								break;

								case 10:
								case 20: {
									// Column 0 of row 0 is the fixed first tile, which returns to
									// the category list.
									if (column == 0 && cursorRow == 0) {
										setState((byte) 11);
										break;
									}

									// columns is the first filesUnlocked index of the chosen
									// category: 0, 4 or 7. Example: category 2, column 2, row 1
									// gives 7 + (1 + 1 * 4) = 12.
									int columns = 0;

									if (menuSelection == 1) {
										columns = 4;
									} else if (menuSelection == 2) {
										columns = 7;
									}

									int cellIndex = columns + (column - 1 + cursorRow * columnCount);

									if (filesUnlocked[cellIndex]) {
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

									if (softKeyIcons) {
										cornerIcons[0] = -1;
										cornerIcons[1] = 1;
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
						// the fixed 100 per tick. It highlights pageIndex's entries one after
						// another, 750 ms each, then holds for 1500 ms with highlightedEntry -1 before
						// starting over.
						if ((highlightTimer -= frameStart - lastFrameStart) < 0L) {
							if (highlightedEntry == pageIndex) {
								highlightedEntry = -1;
								pageIndex = 0;
								highlightTimer = 1500L;
								break;
							}

							highlightedEntry = pageIndex;
							pageIndex++;
							highlightTimer = 750L;
						}
						break;
					}

					// The other files screens turn the highlight off.
					highlightedEntry = -1;
				}
					break;

				case 14: {
					switch (subState) {
						case 0: {
							setLabel(0, strings[3]);
							setLabel(1, strings[1]);

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = 1;
							}

							// Options has sound, vibration and reset entries. Without vibration it
							// has sound and reset only.
							if (KeyMap.hasVibration()) {
								itemCount = 3;
							} else {
								itemCount = 2;
							}

							menuSelection = optionsSelection;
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

							if (softKeyIcons) {
								cornerIcons[0] = -1;
								cornerIcons[1] = 1;
							}

							itemCount = 1;
							// Entering the sound or vibration screen sends event 62.
							forwardEvent((byte) 62, (byte) 0);

							subState = 2;
						}
						break;

						case 10: {
							// Step 10 previews the new setting: event 12 when sound is on, or a
							// 100 ms vibration when vibration is on.
							if (screenId == 16) {
								if (soundSetting != 0) {
									forwardEvent((byte) 12, (byte) 0);
								}
							} else if (vibrationOn) {
								try {
									Display.getDisplay(midlet).vibrate(100);
								} catch (Exception ex) {
								}
							}

							subState = 2;
						}
						break;

						case 21: {
							// Leaving either setting screen writes the save.
							saveState();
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

							if (softKeyIcons) {
								cornerIcons[0] = -1;
								cornerIcons[1] = 1;
							}

							itemCount = 1;
							pageIndex = 0;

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

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = 1;
							}

							if (screenId == 38) {
								setLabel(0, strings[3]);
								setLabel(1, strings[0]);

								if (softKeyIcons) {
									cornerIcons[0] = 0;
									cornerIcons[1] = 4;
								}
							}

							itemCount = 2;

							// Screens 19, 23, 24, 32, 38 and 40 preselect the second entry. Only
							// 22 starts on the first.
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
								// Per confirmation: 22 retries with restored consumables, 23
								// returns to the main menu, 24 quits through 26, 19 wipes
								// progress, 32 starts a new game, 38 keeps sound on and 40 opens
								// the link.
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
									resetProgress();
									setState((byte) 3);

									resetMenuSelection = true;
								} else if (screenId == 32) {
									menuSelection = 0;
									lastMission = 0;
									currentMission = ALT_LEVEL;

									flagSlots[0] = 1;
									flagSlots[1] = -1;
									flagSlots[2] = -1;

									resetProgress();
									saveState();

									setState((byte) 4);
								} else if (screenId == 38) {
									if (soundSetting == 0) {
										soundSetting = 1;
									}

									subState = -1;

									setState((byte) 3);
								} else if (screenId == 40) {
									// If platformRequest succeeds the dialog stays open. If it
									// throws, screen 36 is shown.
									if (openUrl(moreGamesUrl)) {
										subState = 2;
									} else {
										setLabel(0, "");
										setLabel(1, "");

										if (softKeyIcons) {
											cornerIcons[0] = -1;
											cornerIcons[1] = -1;
										}

										setState((byte) 36);
									}
								}
							} else if (screenId == 38) {
								soundSetting = 0;
								subState = -1;

								setState((byte) 3);
							} else {
								// The second entry returns to the screen that opened the dialog.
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

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = 1;
							}

							// The item values 1, 2, 4 and 8 sit in columns 1–4. Without
							// itemFlag, the picker is skipped and equippedItem is 0.
							if (itemFlag != 0) {
								itemCount = 1;
								columnCount = 5;

								if (equippedItem == 1) {
									column = 1;
								}
								if (equippedItem == 2) {
									column = 2;
								}
								if (equippedItem == 4) {
									column = 3;
								}
								if (equippedItem == 8) {
									column = 4;
								}

								cursorRow = 0;
							} else {
								column = 0;
								equippedItem = 0;

								// Without items, screen 33, the start prompt, replaces the picker,
								// and confirming it starts the mission.
								screenId = 33;

								setLabel(0, strings[2]);

								if (softKeyIcons) {
									cornerIcons[0] = 5;
								}

								subState = 2;
							}

							// Refreshes filesUnlocked so that the picker's tiles match the current
							// item bits.
							updateUnlockFlags();

							subState = 2;
						}
						break;

						case 10:
						case 20: {
							if (screenId == 20) {
								boolean flag = false;

								// An item can be equipped only when its bit is set. Column 0 means
								// no item.
								if (column == 0) {
									equippedItem = 0;
									flag = true;
								} else if (column == 1 && hasItemFlag((byte) 1)) {
									equippedItem = 1;
									flag = true;
								} else if (column == 2 && hasItemFlag((byte) 2)) {
									equippedItem = 2;
									flag = true;
								} else if (column == 3 && hasItemFlag((byte) 4)) {
									equippedItem = 4;
									flag = true;
								} else if (column == 4 && hasItemFlag((byte) 8)) {
									equippedItem = 8;
									flag = true;
								}

								if (flag) {
									screenId = 33;

									setLabel(0, strings[2]);

									if (softKeyIcons) {
										cornerIcons[0] = 5;
									}

									subState = 2;
								} else {
									subState = 2;
								}
							} else {
								// Confirming the start prompt runs the mission on screen 6 from
								// its setup step.
								setState((byte) 6);
							}
						}
						break;

						case 21: {
							// Back from the prompt returns to the picker when items exist,
							// otherwise to the mission info screen 37.
							if (itemFlag != 0 && screenId != 20) {
								screenId = 20;

								setLabel(0, strings[3]);

								if (softKeyIcons) {
									cornerIcons[0] = 0;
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

							// Missions above 50 get no back key.
							if (currentMission <= 50) {
								setLabel(1, strings[1]);

								if (softKeyIcons) {
									cornerIcons[1] = 1;
								}
							} else {
								setLabel(1, "");

								if (softKeyIcons) {
									cornerIcons[1] = -1;
								}
							}

							showBriefing(currentMission);
							setLabel(0, strings[5]);

							if (softKeyIcons) {
								cornerIcons[0] = 5;
							}

							pageIndex = 0;
							subState = 2;
						}
						break;

						case 2: {
							if (!flickerPeriodSet) {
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

						// Back returns to the replay list or the mission list.
						case 21: {
							if (currentMission <= 50) {
								if (replaying) {
									setState((byte) 31);
								} else if (currentMission <= 50) {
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
					// Tries again on every frame until all six corner icons and the banner have
					// loaded.
					if (!iconsLoaded) {
						try {
							int count = 0;

							while (count < iconCount) {
								icons[count] = Image.createImage("/res/" + resourceFolder + "/ic" + count + ".png");
								count++;
							}

							hudImages[2] = Image.createImage("/res/" + resourceFolder + "/banner.png");
							iconsLoaded = true;
						} catch (Exception ex) {
						}
					}

					loadBoot();


					switch (subState) {
						case 0: {
							if (screenId == 25) {
								try {
									logoImage = Image.createImage("/res/" + resourceFolder + "/logo.png");
									bannerImage = Image.createImage("/res/" + resourceFolder + "/glu.png");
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
								loadLanguageName();

								saveValue = System.currentTimeMillis();

								// Mission cells are indexed by currentMission up to 50, so the array has
								// 52 entries.
								cellKinds = new byte[52];

								// With no save, progress is wiped and saved, and a new player gets
								// one reload hint with a budget of two more.
								if (!loadState()) {
									resetProgress();
									flagSlots[0] = 1;
									flagSlots[1] = -1;
									flagSlots[2] = -1;
									currentMission = ALT_LEVEL;
									resetProgress();

									reloadHints = 1;
									hintBudget = 2;
								} else {
									// A saved lastMission of 0 or above 36 resets the flag slots and
									// starts from mission 1; otherwise that mission is marked done
									// and the next one unlocked.
									if (lastMission == 0) {
										flagSlots[0] = 1;
										flagSlots[1] = -1;
										flagSlots[2] = -1;
										currentMission = ALT_LEVEL;
									} else if (lastMission > 36) {
										flagSlots[0] = 1;
										flagSlots[1] = -1;
										flagSlots[2] = -1;
										currentMission = ALT_LEVEL;
									} else {
										// Marks the saved mission as won and moves currentMission
										// to the next one.
										advanceLevel(lastMission);
									}

									// Cheat mode opens every mission after loading.
									if (KeyMap.isCheatMode()) {
										unlockAllMissions();
									}
								}
							}

							subState = 2;
						}
						break;

						case 2: {
							// The splash lasts KeyMap.splashDuration() in game time, which grows
							// 100 per frame.
							stateTimer += frameDelta;

							if (screenId == 26) {
								if (stateTimer >= 2500) {
									stateTimer = 0;
									midlet.quit();
								}
							} else if (stateTimer >= KeyMap.splashDuration()) {
								stateTimer = 0;

								logoImage = null;
								bannerImage = null;

								// Screen 35 handles the language, which leads into loading.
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
					loadStateResources();
					// loadStateResources runs once per frame, with subState counting the calls.
					subState++;
				}
				break;

				case 29: {
					switch (subState) {
						case 0: {
							itemCount = 0;
							menuSelection = 0;
							pageIndex = 0;

							setLabel(0, strings[5]);
							setLabel(1, "");

							if (softKeyIcons) {
								cornerIcons[0] = 5;
								cornerIcons[1] = -1;
							}

							loadEndScreen();
							subState = 2;
						}
						break;

						case 10:
						case 20: {
							// Confirming the ending image goes to the animated ending 34.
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

							if (softKeyIcons) {
								cornerIcons[0] = 5;
								cornerIcons[1] = -1;
							}

							// Applies the mission's reward and builds its text in textLines.
							grantMissionReward();

							pageIndex = 0;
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

							if (softKeyIcons) {
								cornerIcons[0] = 0;
								cornerIcons[1] = 1;
							}

							if (currentMission < 1) {
								currentMission = 1;
							} else if (currentMission > 49) {
								currentMission = 49;
							}

							subState = 2;
						}
						break;

						case 2: {
							if (currentMission < 1) {
								currentMission = 1;
							} else if (currentMission > 49) {
								currentMission = 49;
							}
						}
						break;

						case 10:
						case 20: {
							// Replay needs item bit 16 and a won cell, unless cheat mode is on.
							if ((hasItemFlag((byte) 16) && cellKinds[currentMission] == CELL_OPENED) || KeyMap.isCheatMode()) {
								replaying = true;
								setState((byte) 21);
							} else {
								subState = 2;
							}
						}
						break;

						case 21: {
							// Back returns to the hub with the replay entry selected.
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
					updateEndingScene();
				}
					break;

				// languageNames holds one entry, so the selection is fixed to 0. The screen does
				// not wait for input: it either starts loading or reloads strings and returns.
				case 35: {
					if (softKeyIcons) {
						if (loadingStarted) {
							cornerIcons[0] = 0;
							cornerIcons[1] = 1;
						} else {
							cornerIcons[0] = 0;
							cornerIcons[1] = 4;
						}
					}

					itemCount = 1;

					subState = 10;
					menuSelection = 0;
					languageIndex = menuSelection;

					if (!loadingStarted) setState((byte) 27);
					else {
						loadStrings(strings, "all", 1, 137);
						saveLangCode(languageIndex);
						setState(returnState);
					}
				}
					break;

				case 36: {
					switch (subState) {
						case 0: {
							setLabel(0, "");
							setLabel(1, strings[1]);

							if (softKeyIcons) {
								cornerIcons[0] = -1;
								cornerIcons[1] = 1;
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
							// Mission info screen: confirm goes on to the item picker 20, and back
							// returns to the briefing 21.
							animStep = 0;

							setLabel(0, strings[5]);
							setLabel(1, strings[1]);

							if (softKeyIcons) {
								cornerIcons[0] = 5;
								cornerIcons[1] = 1;
							}

							showBriefing(currentMission);

							pageIndex = 0;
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

							if (softKeyIcons) {
								cornerIcons[0] = -1;
								cornerIcons[1] = 1;
							}

							itemCount = 1;
							pageIndex = 0;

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

			// Draws this frame's state at once, so the sleep below starts after painting.
			repaint();
			serviceRepaints();
			Thread.sleep(1L);

			if (audioPlayer != null) {
				audioPlayer.run();
			}

			frameEnd = System.currentTimeMillis();

			// The loading screen sleeps only 3 ms, so the loading steps follow each other quickly.
			if (screenId == 27) {
				idleTime = 3L;
			} else {
				// A frame that took 30 ms sleeps 70. One that took 120 ms sleeps the 3 ms minimum.
				idleTime = 100L - (frameEnd - frameStart);
			}

			try {
				if (idleTime >= 3L) {
					Thread.sleep(idleTime);
				} else {
					Thread.sleep(3L);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
			// The next frame is queued only here and in the paused branch, so an exception thrown
			// earlier in the frame stops the loop.
			Display.getDisplay(midlet).callSerially(this);
		} catch (Exception ex) {
			return;
		} catch (OutOfMemoryError ex) {
		}
	}

    /**
     * Ending animation: a type-4 unit in slot 1 plays its move, then arrives in slot 2 and loops
     * its attack. Confirming makes every unit die, and the end of a death returns to the main
     * menu.
     */
    private void updateEndingScene() {
        switch (subState) {
        case 0:
        itemCount = 0;
        menuSelection = 0;
        setLabel(0, "");
        setLabel(1, "");
        if (softKeyIcons) {
            cornerIcons[0] = -1;
            cornerIcons[1] = -1;
        }
        // currentMission 10 is set so that placeBoss's levelScripts lookups read that mission's
        // script.
        currentMission = 10;
        resetUnits();
        initBoss(1, 4, 6, 0, spawnPoints[12][0], spawnPoints[12][1], 100, 0, 99999999, 0, 0, 0);
        subState = 2;
        break;
        case 2:
        for (int i = 0; i < units.length; i ++) {
            if (units[i][1] == 6) {
                if (++ units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                    units[i][2] = 0;
                    placeBoss(i);
                }
                // While the move plays, the loop stops at the moving unit and later slots wait.
                return;
            } else if (units[i][1] == 3) {
                dirty = true;
                // The arrival animation advances on frames not divisible by 3 and loops from frame
                // 0.
                if ((frameCount % 3 == 0) || ++ units[i][2] < animFrames[units[i][0]][units[i][1]].length) {
                    continue;
                }
                units[i][2] = 0;
            } else if (units[i][1] != 2) {
                continue;
            } else if (frameCount % 5 != 0 && ++ units[i][2] >= animFrames[units[i][0]][units[i][1]].length) {
                currentMission = 1;
                setState((byte) 3);
                resetMenuSelection = true;
            }
        }
        break;
        case 10:
        if (dirty) {
            for (int i = 0; i < units.length; i ++) {
                if (units[i][1] != -1) {
                    units[i][2] = 0;
                    units[i][1] = 2;
                }
            }
            // Sets the same in-memory values as a new game so that the menu restarts from mission
            // 1. Nothing is saved here.
            menuSelection = 0;
            lastMission = 0;
            currentMission = ALT_LEVEL;
            flagSlots[0] = 1;
            flagSlots[1] = - 1;
            flagSlots[2] = - 1;
        }
        subState = 2;
        if (audioPlayer != null) {
            AudioPlayer.reset();
        }
        }
    }

    /**
     * Only ids above 11 reach audioPlayer.handleEvent. Lower ids, such as the attack ids from
     * updateUnits, end here.
     */
    private void forwardEvent(byte eventId, byte value) {
        if (eventId > 11) {
            audioPlayer.handleEvent(eventId, value);
        }
    }

    /**
     * Resetting subState to 0 makes the new screen run its setup step on the next frame, and
     * resetting elapsedTicks blocks a fire confirm for two frames. marqueeOffset -20 restarts text
     * scrolling.
     */
    private void setState(byte screenIndex) {
        // While paused, returnState keeps the screen from before the pause.
        if (!this.pausedFlag) {
            this.returnState = this.screenId;
        }
        this.screenId = screenIndex;
        this.subState = 0;
        this.elapsedTicks = 0;
        marqueeOffset = -20;
        this.movedUp = false;
        this.movedDown = false;
    }

    /**
     * Draws a rolling list centered on menuSelection: 5 rows with 2 above the selection when there
     * are at least five entries, otherwise 3 rows with 1 above, shifted down 20 px. scrollOffset
     * animates the roll.
     */
    private void drawMainMenu(Graphics g) {
        int rowsAbove = menuEntryCount >= 5 ? 2 : 1;
        int visibleRows = menuEntryCount >= 5 ? 5 : 3;
        int rowShift = (visibleRows == 3) ? 20 : 0;

        g.setClip(0 + offsetX, rowShift + 180, panelWidth, visibleRows * 19);
        drawSelectionBar(g, 200 + 19);

        for (int i = -rowsAbove; i <= visibleRows; i ++) {
            // wrap the index around the item list
            int entry = i + (menuSelection - rowsAbove);
            // One add or subtract of itemCount wraps entry. With itemCount 4, menuSelection 0 and rowsAbove 1,
            // i = -1 gives entry = -2, which becomes 2.
            if (entry >= 0) {
                entry = entry >= itemCount ? (entry - itemCount) : entry;
            } else {
                entry += itemCount;
            }
            // Only the centered entry gets color mode 0, and only when no roll is in progress.
            drawColoredText(g, menuEntries[entry], 0 + offsetX, scrollOffset + 180 + rowShift + i * 20, panelWidth, 1, fontId, (entry == menuSelection && menuScroll == 0) ? 0 : 3);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
        if (menuScroll == scrollDown) {
            // Each frame moves 10px, so a 20px row scrolls in two frames before the selection
            // steps. On screen 3, item 1 is skipped while hasSavedGame is false by keeping the scroll
            // going.
            scrollOffset -= 10;
            if (scrollOffset <= -20) {
                scrollOffset = 0;
                menuScroll = 0;
                menuSelection = (menuSelection < (byte) (itemCount - 1)) ? ((byte) (menuSelection + 1)) : 0;
                if ((screenId == 3) && (menuSelection == 1) && !hasSavedGame) {
                    menuScroll = scrollDown;
                }
            }
        } else if (menuScroll == scrollUp) {
            scrollOffset += 10;
            if (scrollOffset >= 20) {
                scrollOffset = 0;
                menuScroll = 0;
                menuSelection = (menuSelection == 0) ? ((byte) (itemCount - 1)) : ((byte) (menuSelection - 1));
                if ((screenId == 3) && (menuSelection == 1) && !hasSavedGame) {
                    menuScroll = scrollUp;
                }
            }
        }

        if (!movedUp) {
            drawArrow(g, offsetX + panelWidth / 2 - 3, (200 - 25) + rowShift, 0);
        } else {
            movedUp = false;
        }

        if (!movedDown) {
            drawArrow(g, offsetX + panelWidth / 2 - 3, (200 - 20) + rowShift + 20 * visibleRows - visibleRows, 1);
        } else {
            movedDown = false;
        }
    }

    /**
     * With softKeyIcons true, no text label is ever stored.
     */
    private void setLabel(int index, String text) {
        if (softKeyIcons) {
            return;
        }
        this.softKeyLabels[index] = text;
    }

   protected final void paint(Graphics screen) {
      try {
         if (KeyMap.useBackBuffer()) {
            // The buffer is dropped when its size no longer matches the current target. That
            // target is lockWidth by lockHeight while paused, and the canvas size otherwise. It is
            // rebuilt below on the same frame.
            if (this.backBuffer != null) {
               boolean resize = false;
               if (this.paused) {
                  if (this.backBuffer.getWidth() != this.lockWidth || this.backBuffer.getHeight() != this.lockHeight) {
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
                  this.backBuffer = Image.createImage(this.lockWidth, this.lockHeight);
               }
            }

            // bufferGraphics keeps the real screen's Graphics. Everything below draws into the
            // back buffer, and the last step copies it across.
            this.bufferGraphics = screen;
            screen = this.backBuffer.getGraphics();
         }

         Graphics graphics = screen;
         graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
         if (this.paused) {
            // the device was turned away from the supported orientation
            graphics.setClip(0, 0, this.lockWidth, this.lockHeight);
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.lockWidth, this.lockHeight);
            graphics.setColor(16777215);
            // The three lines are 20 pixels apart around half of lockHeight. Example: lockHeight 320 gives y
            // 140, 160 and 180.
            graphics.drawString("Turn the device to restart.", 10, (this.lockHeight >> 1) - 20, 20);
            graphics.drawString("Vire su celular para reiniciar.", 10, this.lockHeight >> 1, 20);
            graphics.drawString("Vire o celular para reiniciar.", 10, (this.lockHeight >> 1) + 20, 20);
         } else if (this.subState == 0 && !this.pausedFlag) {
            this.clearScreen(graphics);
         } else {
            if (this.screenId != 9 && !this.pausedFlag) {
               graphics.setColor(0);
               // These are black bands above bandTop and below bandTop plus bandHeight. Example:
               // height 320, bandTop 40 and band 240 fill 0 to 40 and 280 to 320. Screen 9 skips
               // them.
               graphics.fillRect(0, 0, this.screenWidth, this.bandTop);
               graphics.fillRect(0, this.bandTop + this.bandHeight, this.screenWidth, this.screenHeight - this.bandTop - this.bandHeight);
            }

            if (this.subState != 0) {
               switch (this.screenId) {
                  case 2:
                     this.drawHub(graphics);
                     break;
                  // Main menu: splash and title images, then one cell of the title animation, then
                  // the rolling menu.
                  case 3:
                     graphics.setColor(0);
                     graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
                     if (this.splashImage != null) {
                        graphics.drawImage(this.splashImage, 0 + this.offsetX, 0, 20);
                     }

                     if (this.titleImage != null) {
                        graphics.drawImage(this.titleImage, 2 + this.offsetX, 4, 20);
                     }

                     if (this.titleWarpImage != null && this.sceneIndex >= 0 && this.sceneIndex < this.sceneSprites.length) {
                        // The first call restores the area of splashImage under the sprite. The
                        // second call draws the sprite cell from titleWarpImage at the same place. In
                        // a sceneSprites row, columns 0 and 1 give the position, 2 and 3 the size,
                        // 4 and 5 the source in titleWarpImage, and 6 an extra x shift.
                        graphics.drawRegion(this.splashImage, 2 + this.sceneSprites[this.sceneIndex][0] + this.sceneSprites[this.sceneIndex][6], 4 + this.sceneSprites[this.sceneIndex][1], this.sceneSprites[this.sceneIndex][2], this.sceneSprites[this.sceneIndex][3], 0, 2 + this.sceneSprites[this.sceneIndex][0] + this.sceneSprites[this.sceneIndex][6] + this.offsetX, 4 + this.sceneSprites[this.sceneIndex][1], 20);
                        graphics.drawRegion(this.titleWarpImage, this.sceneSprites[this.sceneIndex][4], this.sceneSprites[this.sceneIndex][5], this.sceneSprites[this.sceneIndex][2], this.sceneSprites[this.sceneIndex][3], 0, 2 + this.sceneSprites[this.sceneIndex][0] + this.sceneSprites[this.sceneIndex][6] + this.offsetX, 4 + this.sceneSprites[this.sceneIndex][1], 20);
                     }

                     // sceneIndex runs forward through the seven cells and back to below -10, so
                     // each sweep is followed by a pause of about ten frames with no cell drawn.
                     if (this.titleForward) {
                        ++this.sceneIndex;
                     } else {
                        --this.sceneIndex;
                     }

                     // When titleForward is false, the out-of-range index skips drawing for that
                     // frame.
                     if (this.sceneIndex >= this.sceneSprites.length) {
                        this.titleForward = false;
                     }

                     if (this.sceneIndex < -10) {
                        this.titleForward = true;
                     }

                     graphics.setColor(16777215);
                     this.drawMainMenu(graphics);
                     break;
                  case 4:
                  case 31: {
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[11]);
                     int x = 0 + this.offsetX;
                     // The level comes from column 1 of the entry for this currentMission. Only values 1
                     // to 6 are drawn. It blinks, visible for 10 out of every 12 counts of
                     // listBlinkCounter.
                     int level = levelConfigs[this.currentMission][1];
                     // The map is drawn at y 67, and the mission's level marker is cut from
                     // mapImages[1].
                     graphics.drawImage(this.mapImages[0], x, 67, 20);
                     if (level > 0 && level <= 6 && this.listBlinkCounter % 12 < 10) {
                        graphics.drawRegion(this.mapImages[1], this.markerRects[level][4], this.markerRects[level][5], this.markerRects[level][2], this.markerRects[level][3], 0, x + this.markerOffsets[level][0] + this.markerRects[level][0], 67 + this.markerOffsets[level][1] + this.markerRects[level][1], 20);
                     }

                     // Screens under 320 pixels tall narrow the selection bar by 26 px on each
                     // side.
                     if (this.screenHeight < 320) {
                        graphics.setClip(0 + this.offsetX + 21 + 5, 0, this.panelWidth - 42 - 10, this.screenHeight);
                     } else {
                        graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     }

                     this.drawSelectionBar(graphics, 269);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     // The arrows show only when a neighbour page exists, so currentMission is kept
                     // between 1 and highestMission.
                     if (this.currentMission > 1) {
                        // Left and right arrows flank the mission number at y 274.
                        drawArrow(graphics, 70 + this.offsetX, 274, 2);
                     }

                     if (this.currentMission < this.highestMission) {
                        drawArrow(graphics, this.panelWidth - 70 + this.offsetX, 274, 3);
                     }

                     drawColoredText(graphics, this.strings[24] + " " + this.currentMission, 0 + this.offsetX, 270, this.panelWidth, 1, fontId, 0);
                     break;
                  }
                  case 6:
                  case 28: {
                     // screenEffect 4 fills the band white and skips all scene drawing. screenEffect 3 blacks the
                     // band first and then still draws the scene.
                     if (this.screenEffect == 4) {
                        graphics.setColor(16777215);
                        graphics.fillRect(0 + this.offsetX, this.bandTop, this.panelWidth, this.bandHeight);
                     } else {
                        if (this.screenEffect == 3) {
                           graphics.setColor(0);
                           graphics.fillRect(0 + this.offsetX, this.bandTop, this.panelWidth, this.bandHeight);
                        }

                        if (this.screenEffect > 0) {
                           // Every frame of an effect draws new shake offsets from -2 to 2, and
                           // the scene is translated by half of them.
                           this.shakeX = randomInt(5) - 2;
                           this.shakeY = randomInt(5) - 2;
                        }

                        if (this.flashMode == 1 || this.screenEffect > 0) {
                           graphics.translate(this.shakeX / 2, this.shakeY / 2);
                        }

                        // With level flag 16, everything outside an 80 by 80 square around the
                        // target is drawn dark. The same square is covered by lightImage
                        // further down. Its top is 8 pixels above the target's own offset.
                        if (this.hasLevelFlag(16)) {
                           graphics.setColor(0);
                           graphics.fillRect(0 + this.offsetX, 0, this.panelWidth, this.bandTop);
                           graphics.fillRect(0 + this.offsetX, this.bandTop + this.bandHeight, this.panelWidth, this.screenHeight - this.bandTop - this.bandHeight);
                           graphics.setColor(12, 12, 12);
                           graphics.fillRect(0 + this.offsetX, this.bandTop, this.panelWidth, this.bandHeight);
                           this.updateAimPosition(false);
                           graphics.clipRect(this.targetX - 40 + this.offsetX, this.targetY - 40 - 8, 80, 80);
                        }

                        if (this.background != null) {
                           graphics.drawImage(this.background, 0 + this.offsetX, this.bandTop, 20);
                        }

                        this.drawSprites(graphics);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight - 1);
                        graphics.setColor(0);
                        // Side margins outside the panel are blacked after the sprites so that
                        // nothing drawn past the panel shows.
                        graphics.fillRect(0, 0, this.offsetX, this.screenHeight);
                        graphics.fillRect(this.offsetX + this.panelWidth, 0, this.screenWidth - this.offsetX - this.panelWidth, this.screenHeight);
                        this.drawAttackTimerBars(graphics);
                        // Recomputes the target and advances the crosshair once per paint. In
                        // aiming state 3, attackCharge grows here, once per paint.
                        this.updateAimPosition(true);
                        // No crosshair for empty, dying or moving units, or on the win screen.
                        if (this.units[this.currentSlot][1] != -1 && this.units[this.currentSlot][1] != 2 && this.units[this.currentSlot][1] != 6 && this.screenId != 28) {
                           // State 6, a pickup under the aim, draws a green crosshair whose gap
                           // pulses between 3 and 9.
                           if (this.actionState == 6) {
                              graphics.setColor(65280);
                              // Each tick is 4 pixels long and starts crosshairGap pixels from the
                              // target. Example: target x 100 and crosshairGap 3 give a left tick from 93
                              // to 97.
                              graphics.drawLine(this.targetX - this.crosshairGap - 4 + this.offsetX, this.targetY, this.targetX - this.crosshairGap + this.offsetX, this.targetY);
                              graphics.drawLine(this.targetX + this.crosshairGap + this.offsetX, this.targetY, this.targetX + this.crosshairGap + 4 + this.offsetX, this.targetY);
                              graphics.drawLine(this.targetX + this.offsetX, this.targetY - this.crosshairGap - 4, this.targetX + this.offsetX, this.targetY - this.crosshairGap);
                              graphics.drawLine(this.targetX + this.offsetX, this.targetY + this.crosshairGap, this.targetX + this.offsetX, this.targetY + this.crosshairGap + 4);
                           } else if (this.actionState != STATE_IDLE && (this.actionState != STATE_ATTACK_ALT || this.characterIndex == 2) && this.actionState != 5 && this.ammo != 0) {
                              graphics.setColor(16711680);
                              graphics.drawLine(this.targetX - this.crosshairGap - 4 + this.offsetX, this.targetY, this.targetX - this.crosshairGap + this.offsetX, this.targetY);
                              graphics.drawLine(this.targetX + this.crosshairGap + this.offsetX, this.targetY, this.targetX + this.crosshairGap + 4 + this.offsetX, this.targetY);
                              graphics.drawLine(this.targetX + this.offsetX, this.targetY - this.crosshairGap - 4, this.targetX + this.offsetX, this.targetY - this.crosshairGap);
                              graphics.drawLine(this.targetX + this.offsetX, this.targetY + this.crosshairGap, this.targetX + this.offsetX, this.targetY + this.crosshairGap + 4);
                           }
                        }

                        if (this.hasLevelFlag(16)) {
                           graphics.drawImage(this.lightImage, this.targetX - 40 + this.offsetX, this.targetY - 40 - 8, 20);
                        }

                        this.drawParticles(graphics);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        // The showHitMarker flag is consumed here, so it shows the marker for one frame.
                        // Cells in hitMarkerImage are 22 by 19. The column is the slot and row 19 is
                        // used for character 2. hitMarkerPositions gives x, and height above the band
                        // bottom, for characters 0 to 3 and slots 0 to 4.
                        if (this.recoilFrame == 1 || this.showHitMarker) {
                           this.showHitMarker = false;
                           graphics.drawRegion(this.hitMarkerImage, this.displaySlot * 22, this.characterIndex == 2 ? 19 : 0, 22, 19, 0, this.hitMarkerPositions[this.characterIndex][0][this.displaySlot] + this.offsetX, this.bandTop + this.bandHeight - this.hitMarkerPositions[this.characterIndex][1][this.displaySlot], 20);
                        }

                        // top is the band's top plus the background height, the line the weapon
                        // sprite stands on.
                        int top = this.bandTop + this.background.getHeight();
                        // aimOffsets is indexed as slot (0 to 4), then recoilFrame (0 to 2), then
                        // x/y. A recoilFrame of -1 means no offset.
                        int dx = this.recoilFrame == -1 ? 0 : this.aimOffsets[this.displaySlot][this.recoilFrame][0];
                        int dy = this.recoilFrame == -1 ? 0 : this.aimOffsets[this.displaySlot][this.recoilFrame][1];
                        if (this.actionState == STATE_ATTACK_CHARGED) {
                           // While actionState is 4, the sprite sinks 1 pixel for every 4 of
                           // shotCharge.
                           dy -= this.shotCharge / 4;
                        }

                        // Character 3's weapon is lowered 36 px for the one paint after a reload
                        // starts, and reloadStarted is consumed here.
                        if (this.characterIndex == 3 && this.reloadStarted) {
                           this.reloadStarted = false;
                           dy -= 36;
                        }

                        // During a reload, character 1's weapon sinks 12, 8 and 12 px across its
                        // stages. For the others stages 1 and 5 sink it 12, stages 2 and 4 sink it
                        // 24, and the rest sink it 36.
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

                        if (this.flashMode == 1) {
                           dx += this.shakeX;
                           dy -= Math.abs(this.shakeY);
                        }

                        // On screen 28, sinkOffset replaces every earlier dy. Starting from 0 it
                        // goes 7, 14, 21 and then stops growing.
                        if (this.screenId == 28) {
                           if (this.sinkOffset < 21) {
                              this.sinkOffset += 7;
                           }

                           dy = -this.sinkOffset;
                        }

                        // The clip cuts one frame out of this character's sprite strip. In the
                        // weaponLayout row, entries 0 to 5 are frame edges, so the frame width is
                        // [slot+1] minus [slot]. Entries 6 to 10 are the x offsets per slot and
                        // entry 11 is the frame height. The clip's bottom edge always stays at
                        // top.
                        graphics.setClip(this.panelWidth / 2 + this.weaponLayout[this.characterIndex][6 + this.displaySlot] + dx + this.offsetX, top - this.weaponLayout[this.characterIndex][11] + dy, this.weaponLayout[this.characterIndex][this.displaySlot + 1] - this.weaponLayout[this.characterIndex][this.displaySlot], this.weaponLayout[this.characterIndex][11] - dy);
                        graphics.drawImage(this.weaponImages[this.characterIndex], this.panelWidth / 2 + this.weaponLayout[this.characterIndex][6 + this.displaySlot] - this.weaponLayout[this.characterIndex][this.displaySlot] + dx + this.offsetX, top - this.weaponLayout[this.characterIndex][11] - dy, 20);
                        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                        if (this.flashMode == 1 || this.screenEffect > 0) {
                           graphics.translate(-this.shakeX / 2, -this.shakeY / 2);
                        }
                     }

                     this.drawStatusBar(graphics);
                     if (this.hitFlash > 0) {
                        // Red lines mark the band edges 1 pixel outside it. Their brightness comes
                        // from hitFlashReds, so hitFlash must be a valid index into it.
                        graphics.setColor(hitFlashReds[this.hitFlash], 0, 0);
                        graphics.fillRect(0 + this.offsetX, this.bandTop - 1, this.panelWidth, 1);
                        graphics.fillRect(0 + this.offsetX, this.bandTop + this.bandHeight, this.panelWidth, 1);
                     }

                     // The win screen overlays strings[15] wrapped to 118 px and centered around
                     // the band's middle.
                     if (this.screenId == 28) {
                        int y = (this.bandTop + this.bandHeight) / 2 + 20;
                        this.textLines = textRenderer.wrapText(this.strings[15], 118, 0, fontSize);

                        for (int line = 0; line < this.textLines.length; ++line) {
                           drawColoredText(graphics, this.textLines[line], 0 + this.offsetX, y + line * 20 - (this.textLines.length > 1 ? 10 : 0), this.panelWidth, 1, 0, 0);
                        }
                     }
                     break;
                  }
                  // Retry menu after a loss: the mission panel, with retry and main menu below.
                  case 7:
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[14]);
                     if (this.screenHeight < 320) {
                        graphics.setClip(0 + this.offsetX + 21 + 5, 0, this.panelWidth - 42 - 10, this.screenHeight);
                     } else {
                        graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     }

                     this.drawSelectionBar(graphics, this.menuSelection == 0 ? 221 : 249);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     this.drawInfoPanel(graphics, this.currentMission, this.missionNames[this.currentMission], (this.panelWidth - 174) / 2 + this.offsetX, 67, 2, true);
                     drawColoredText(graphics, this.strings[20], 0 + this.offsetX, 222, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
                     drawColoredText(graphics, this.strings[19], 0 + this.offsetX, 250, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
                     break;
                  case 8:
                     this.drawMissionResult(graphics);
                     break;
                  // Loss screen: closing scanlines are drawn each frame, and once they meet the
                  // retry menu 7 opens. The loss text is drawn further down.
                  case 9:
                     if (this.drawScanlines(graphics)) {
                        this.setState((byte)7);
                     }
                     break;
                  case 10:
                     // Painting the pause menu also clears active, so automatic fire and charging
                     // stop while paused.
                     this.active = false;
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[16]);
                     graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     this.drawSelectionBar(graphics, this.menuSelection * 20 + 88 + 42);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     if (KeyMap.hasVibration()) {
                        drawColoredText(graphics, this.strings[28], 0 + this.offsetX, 130, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
                        drawColoredText(graphics, this.strings[29], 0 + this.offsetX, 150, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
                        drawColoredText(graphics, this.strings[12], 0 + this.offsetX, 170, this.panelWidth, 1, fontId, this.menuSelection == 2 ? 0 : 3);
                        drawColoredText(graphics, this.strings[20], 0 + this.offsetX, 190, this.panelWidth, 1, fontId, this.menuSelection == 3 ? 0 : 3);
                        drawColoredText(graphics, "MAIN MENU", 0 + this.offsetX, 210, this.panelWidth, 1, fontId, this.menuSelection == 4 ? 0 : 3);
                     } else {
                        drawColoredText(graphics, this.strings[28], 0 + this.offsetX, 130, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
                        drawColoredText(graphics, this.strings[12], 0 + this.offsetX, 150, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
                        drawColoredText(graphics, this.strings[20], 0 + this.offsetX, 170, this.panelWidth, 1, fontId, this.menuSelection == 2 ? 0 : 3);
                        drawColoredText(graphics, "MAIN MENU", 0 + this.offsetX, 190, this.panelWidth, 1, fontId, this.menuSelection == 3 ? 0 : 3);
                     }
                     break;
                  case 11:
                  case 12:
                  case 13:
                     this.drawFiles(graphics);
                     break;
                  case 14:
                     this.drawOptions(graphics);
                     break;
                  case 16:
                  case 17: {
                     this.clearScreen(graphics);
                     // The value row sits at half the screen height plus 21. Arrows blink off on
                     // one frame in six.
                     int y = this.screenHeight / 2 + 62 - 21 - 20;
                     graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     this.drawSelectionBar(graphics, y - 1);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     if (this.screenId == 16) {
                        this.drawTitleBar(graphics, this.strings[28]);
                        String value;
                        if (this.soundSetting == 0) {
                           value = this.strings[31];
                        } else {
                           value = "ON";
                        }

                        drawColoredText(graphics, value, 0 + this.offsetX, y, this.panelWidth, 1, fontId, 0);
                        if (this.frameCount % 6 != 1) {
                           drawArrow(graphics, 50 + this.offsetX, y + 3, 2);
                           drawArrow(graphics, this.panelWidth - 50 + this.offsetX, y + 3, 3);
                        }
                     } else {
                        this.drawTitleBar(graphics, this.strings[29]);
                        drawColoredText(graphics, this.vibrationOn ? this.strings[30] : this.strings[31], 0 + this.offsetX, y, this.panelWidth, 1, fontId, 0);
                        if (this.frameCount % 6 != 1) {
                           drawArrow(graphics, 50 + this.offsetX, y + 3, 2);
                           drawArrow(graphics, this.panelWidth - 50 + this.offsetX, y + 3, 3);
                        }
                     }
                     break;
                  }
                  case 18:
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[26]);
                     this.lineCount = 10;
                     if (this.screenHeight < 320) {
                        --this.lineCount;
                     }

                     // hasScroll is recomputed from textLines on every paint, and run() uses it to
                     // allow paging.
                     this.hasScroll = this.textLines.length > this.lineCount;
                     this.drawScrollableList(graphics, 7 + this.offsetX, 80, 226, this.lineCount, 0, this.textLines, 5921114, true, 1);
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
                           title = null;
                           break;
                        case 32:
                           title = this.strings[39];
                           text = this.strings[63] + "\n" + this.strings[64];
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
                        this.drawTitleBar(graphics, title);
                     }

                     // The text is wrapped on every paint, and textLines is overwritten with the
                     // result.
                     this.textLines = textRenderer.wrapText(text, this.panelWidth, fontId, fontSize);
                     graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
                     this.drawSelectionBar(graphics, this.menuSelection == 0 ? 163 : 185);
                     graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
                     this.drawScrollableList(graphics, 0 + this.offsetX, 68, this.panelWidth, this.textLines.length, 0, this.textLines, 0, false, 1);
                     drawColoredText(graphics, this.strings[32], 0 + this.offsetX, 163, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
                     drawColoredText(graphics, this.strings[33], 0 + this.offsetX, 185, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
                     break;
                  }
                  case 20:
                  case 33:
                     this.drawItemChoice(graphics);
                     break;
                  case 21:
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[44]);
                     this.drawBriefingPanel(graphics, 5 + this.offsetX, 72, 230, 83);
                     this.lineCount = 6;
                     if (this.screenHeight < 320) {
                        --this.lineCount;
                     }

                     // The briefing text starts at y 160 under the panel, with one static row
                     // repeated between pages.
                     this.drawScrollableList(graphics, 5 + this.offsetX, 160, 230, this.lineCount, 1, this.textLines, 5921114, true, 4);
                     break;
                  case 25:
                     // The first half of the splash time shows bannerImage. The rest shows
                     // logoImage with the version taken from the application property.
                     if (this.stateTimer < KeyMap.splashDuration() / 2) {
                        this.clearScreen(graphics);
                        int x = (this.screenWidth - this.bannerImage.getWidth()) / 2;
                        int y = (this.screenHeight - this.bannerImage.getHeight()) / 2;
                        graphics.drawImage(this.bannerImage, x, y, 20);
                     } else {
                        this.clearScreen(graphics);
                        int x = (this.screenWidth - this.logoImage.getWidth()) / 2;
                        int y = (this.screenHeight - this.logoImage.getHeight()) / 2;
                        graphics.drawImage(this.logoImage, x, y, 20);
                        drawColoredText(graphics, "v" + midlet.getAppProperty("MIDlet-Version"), 0, this.screenHeight - 20, this.screenWidth, 1, fontId, 0);
                     }
                     break;
                  case 27: {
                     this.clearScreen(graphics);
                     int y = (this.screenHeight - 14) / 2;
                     this.drawGradientFrame(graphics, (this.screenWidth - 120) / 2 - 1, y - 1, 122, 16, -1, 1);
                     graphics.setColor(5066061);
                     graphics.fillRect((this.screenWidth - 120) / 2, y, 120, 14);
                     graphics.setColor(16711680);
                     // The loading bar grows 15 px per step, so step 8 fills the full 120.
                     graphics.fillRect((this.screenWidth - 120) / 2, y, 15 * this.subState, 14);
                     graphics.setColor(16777215);
                     drawColoredText(graphics, this.bootData[this.languageIndex][0], 0, y - 20 - 4, this.screenWidth, 1, fontId, 0);
                     break;
                  }
                  case 29: {
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[37]);
                     int x = (this.panelWidth - this.endImage.getWidth()) / 2 + this.offsetX;
                     graphics.drawImage(this.endImage, x, 72, 20);
                     this.drawScrollableList(graphics, 5 + this.offsetX, 198, 230, 4, 1, this.textLines, 5921114, true, 4);
                     break;
                  }
                  case 30: {
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[38]);
                     int x = (this.panelWidth - 32) / 2 + this.offsetX;
                     this.drawPulseRect(graphics, x - 2, 70, 36, 28);
                     graphics.setColor(12428923);
                     graphics.fillRect(x, 72, 32, 24);
                     // The reward tile sits on a pulsing frame at the top of the screen, with its
                     // description below.
                     this.drawSpriteTile(graphics, this.rewardIndex, x, 72);
                     this.drawScrollableList(graphics, 5 + this.offsetX, 105, 230, 9, 1, this.textLines, 5921114, true, 4);
                     break;
                  }
                  case 34:
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[40]);
                     // The ending text goes below, and the units are drawn 10 px higher than in a
                     // mission.
                     this.textLines = textRenderer.wrapText(this.strings[65] + "! \n " + this.strings[66], this.panelWidth - 8, fontId, fontSize);
                     this.drawScrollableList(graphics, 0 + this.offsetX, 226, this.panelWidth, this.textLines.length, 0, this.textLines, 0, false, 1);
                     graphics.translate(0 + this.offsetX, -10);
                     this.drawSprites(graphics);
                     graphics.translate(0 - this.offsetX, 10);
                     break;
                  case 35:
                     this.drawLanguageScreen(graphics);
                     break;
                  case 36: {
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[135]);
                     this.textLines = textRenderer.wrapText(this.strings[136], this.panelWidth - 20, fontId, fontSize);
                     int y = (this.screenHeight - 20 * this.textLines.length) / 2;
                     this.drawScrollableList(graphics, 0 + this.offsetX, y, this.panelWidth, this.textLines.length, 0, this.textLines, 0, false, 1);
                     break;
                  }
                  case 37:
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, this.strings[53]);
                     this.drawBriefingPanel(graphics, 5 + this.offsetX, 72, 230, 83);
                     this.lineCount = 6;
                     if (this.screenHeight < 320) {
                        --this.lineCount;
                     }

                     this.drawScrollableList(graphics, 5 + this.offsetX, 160, 230, this.lineCount, 1, this.textLines, 5921114, true, 4);
                     break;
                  case 39:
                     this.clearScreen(graphics);
                     this.drawTitleBar(graphics, "HELP");
                     this.lineCount = 10;
                     if (this.screenHeight < 320) {
                        --this.lineCount;
                     }

                     this.hasScroll = this.textLines.length > this.lineCount;
                     this.drawScrollableList(graphics, 7 + this.offsetX, 80, 226, this.lineCount, 0, this.textLines, 5921114, true, 1);
                     break;
                  default:
                     break;
               }

               // The loss text is drawn over the scanlines, centered around the band's middle.
               if (this.screenId == 9) {
                  int y = (this.bandTop + this.bandHeight) / 2 + 20;
                  graphics.setClip(this.offsetX, 0, this.panelWidth, this.screenHeight);
                  this.textLines = textRenderer.wrapText(this.strings[14], this.panelWidth - 10, 0, fontSize);

                  for (int line = 0; line < this.textLines.length; ++line) {
                     drawColoredText(graphics, this.textLines[line], 0 + this.offsetX, y + line * 20 - (this.textLines.length > 1 ? 10 : 0), this.panelWidth, 1, 0, 0);
                  }
               }

               if (KeyMap.isDebug()) {
                  graphics.setColor(16711680);
                  graphics.fillRect(0, 0, 2, 2);
               }

               // soft key labels or icons
               graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
               // softKeyIcons chooses icons or text labels for the two corners. An icon index of
               // -1 leaves that corner empty. Anchor 20 pins the left icon by its top-left corner
               // and 24 pins the right one by its top-right corner.
               if (this.softKeyIcons) {
                  if (this.cornerIcons[0] != -1) {
                     graphics.drawImage(this.icons[this.cornerIcons[0]], 2, this.screenHeight - 21, 20);
                  }

                  if (this.cornerIcons[1] != -1) {
                     graphics.drawImage(this.icons[this.cornerIcons[1]], this.screenWidth - 2, this.screenHeight - 21, 24);
                  }
               } else {
                  if (this.softKeyLabels[0] != null) {
                     drawColoredText(graphics, this.softKeyLabels[0], 1, this.screenHeight - 21, 0, 4, fontId, 0);
                  }

                  if (this.softKeyLabels[1] != null) {
                     drawColoredText(graphics, this.softKeyLabels[1], 0, this.screenHeight - 21, this.screenWidth - 1, 8, fontId, 0);
                  }
               }

               if (KeyMap.isDebug()) {
                  DebugOverlay.draw(graphics, 20, 20, 100, 20);
               }
            }
         }

         // Copies the finished frame to the real screen at once.
         if (KeyMap.useBackBuffer()) {
            this.bufferGraphics.drawImage(this.backBuffer, 0, 0, 0);
         }
      } catch (Exception e) {
         // a frame that fails to draw is skipped
      }
   }

	/**
	 * Language screen: one entry, drawn in the selected color while menuSelection is 0.
	 */
	private void drawLanguageScreen(Graphics graphics) {
		graphics.setColor(0, 0, 0);
		graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
		int top = this.screenHeight / 2 + 62 - 21 - 60;
		drawTitleBar(graphics, this.bootData[this.languageIndex][1]);
		drawSelectionBar(graphics, top + 20 * this.menuSelection);

		for (int i = 0; i < 1; ++i) {
			drawColoredText(graphics, this.languageNames[0], 0, top, this.screenWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
		}

	}

	/**
	 * Hub: the title, the completion caption and percentage centered in the area right of x 80,
	 * and the three entries. At 100% the caption switches to color mode 0 and moves down 16 px.
	 */
	private void drawHub(Graphics graphics) {
		clearScreen(graphics);
		drawTitleBar(graphics, this.strings[10]);
		int y2 = 0;
		int textColor;
		int maxWidth = this.screenWidth - 80 - 5;
		if (this.completionPercent >= 100) {
			textColor = 0;
			y2 = 16;
		} else {
			textColor = 3;
		}

		this.textLines = textRenderer.wrapText(this.strings[50], maxWidth, fontId, fontSize);

		int i;
		for (i = 0; i < this.textLines.length; ++i) {
			int x2 = (maxWidth - textRenderer.stringWidth(this.textLines[i], fontId)) / 2;
			drawColoredText(graphics, this.textLines[i], x2 + 80, y2 + 107 + i * 20, this.screenWidth, 4, fontId, textColor);
		}

		int percentX = (maxWidth - textRenderer.stringWidth(this.completionPercent + "%", fontId)) / 2;
		drawColoredText(graphics, this.completionPercent + "%", percentX + 80, 107 + i * 20 + y2, this.screenWidth, 4, fontId, textColor);
		this.textLines = textRenderer.wrapText(this.strings[50] + "\n" + this.completionPercent + "%", this.screenWidth - 80 - 5, fontId, fontSize);
		drawColoredText(graphics, this.strings[11], 0, 169, this.screenWidth, 1, 0, this.menuSelection == 0 ? 0 : 3);
		drawColoredText(graphics, this.strings[12], 0, 196, this.screenWidth, 1, 0, this.menuSelection == 1 ? 0 : 3);
		drawColoredText(graphics, this.strings[13], 0, 224, this.screenWidth, 1, 0, this.menuSelection == 2 ? 0 : 3);
	}

	/**
	 * Options: entries are 20 px apart from y 130. The reset entry comes last, so its position
	 * depends on whether vibration is offered.
	 */
	private void drawOptions(Graphics graphics) {
		clearScreen(graphics);
		graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
		drawSelectionBar(graphics, this.menuSelection * 20 + 88 + 42);
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		drawTitleBar(graphics, this.strings[17]);
		if (KeyMap.hasVibration()) {
			drawColoredText(graphics, this.strings[28], 0 + this.offsetX, 130, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
			drawColoredText(graphics, this.strings[29], 0 + this.offsetX, 150, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
		} else {
			drawColoredText(graphics, this.strings[28], 0 + this.offsetX, 130, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
		}

		this.textLines = textRenderer.wrapText(this.strings[27], this.panelWidth - 2, fontId, fontSize);
		if (this.textLines != null) {
			for (int i = 0; i < this.textLines.length; ++i) {
				if (KeyMap.hasVibration()) {
					drawColoredText(graphics, this.textLines[i], 0 + this.offsetX, 170, this.panelWidth, 1, fontId, this.menuSelection == 2 ? 0 : 3);
				} else {
					drawColoredText(graphics, this.textLines[i], 0 + this.offsetX, 150, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
				}
			}
		}

	}

	private void drawFiles(Graphics graphics) {
		clearScreen(graphics);
		drawTitleBar(graphics, this.strings[12]);
		drawColoredText(graphics, this.strings[21], 0 + this.offsetX, 67, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
		drawColoredText(graphics, this.strings[22], 0 + this.offsetX, 87, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
		drawColoredText(graphics, this.strings[23], 0 + this.offsetX, 107, this.panelWidth, 1, fontId, this.menuSelection == 2 ? 0 : 3);
		// Category 0 has 5 columns, 1 has 4, and 2 has 4 columns in 2 rows. The first cell of row
		// 0 is always the fixed tile.
		if (this.menuSelection == 0) {
			this.columnCount = 5;
			this.rowCount = 1;
		} else if (this.menuSelection == 1) {
			this.columnCount = 4;
			this.rowCount = 1;
		} else if (this.menuSelection == 2) {
			this.columnCount = 4;
			this.rowCount = 2;
		}

		int startX = 0;
		int slot = 0;
		if (this.menuSelection == 0) {
			// Centers the grid: 164 and 131 are the widths of 5 and 4 tiles that are 32 wide and
			// 33 apart.
			startX = (this.panelWidth - 164) / 2 + this.offsetX;
		} else if (this.menuSelection == 1) {
			startX = (this.panelWidth - 131) / 2 + this.offsetX;
			slot = 4;
		} else if (this.menuSelection == 2) {
			startX = (this.panelWidth - 131) / 2 + this.offsetX;
			slot = 7;
		}

		if (this.screenId == 12 || this.screenId == 13) {
			drawPulseRect(graphics, startX - 1 + this.column * 33, 129 + 25 * this.cursorRow, 34, 26);
		}

		int slotX = startX;
		int slotY = 130;
		// the first cell of the first row holds the fixed tile
		int col = 1;
		drawSpriteTile(graphics, 14, startX, 130);
		slotX += 33;

		for (int row = 0; row < this.rowCount; ++row) {
			// col is not reset until a row ends, so the first row starts after the fixed tile.
			// Selection 0 fills slots 0..3, selection 1 fills slots 4..6, and selection 2 fills
			// slots 7..9 and 10..13, so filesUnlocked needs 14 entries.
			for (; col < this.columnCount; ++col) {
				graphics.setColor(12428923);
				graphics.fillRect(slotX, slotY, 32, 24);
				if (this.filesUnlocked[slot]) {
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
		this.textLines = null;
		// Row menuSelection-1 maps a cell to an item id by index column-1 + cursorRow*4. For
		// selection 2, the second row's column 0 lands on index 3.
		byte[][] itemIds = new byte[][]{{8, 7, 9}, {0, 1, 2, 3, 6, 5, 4}};
		if (this.column == 0 && this.cursorRow == 0 && this.screenId != 11) {
			this.textLines = textRenderer.wrapText(this.strings[61], 213, fontId, fontSize);
		} else if (this.screenId == 13) {
			// On the detail screen, category 0 describes a character from strings 88, 92, 96 and
			// 100 chosen by column.
			if (this.menuSelection == 0) {
				if (this.filesUnlocked[this.column - 1]) {
					weaponDesc = this.strings[88 + (this.column - 1)] + "\n" + this.strings[92 + (this.column - 1)] + "\n" + this.strings[96 + (this.column - 1)] + "\n\n" + this.strings[58] + "\n" + this.strings[100 + (this.column - 1)];
				}
			} else if (this.menuSelection == 1) {
				byte itemId = itemIds[this.menuSelection - 1][this.column - 1 + (this.cursorRow << 2)];
				byte count = 0;
				if (itemId == 8) {
					count = this.healthPacks;
				} else if (itemId == 7) {
					count = this.medKits;
				} else if (itemId == 9) {
					count = this.bombs;
				}

				// Category 1 cells map to filesUnlocked 4 plus column minus 1.
				if (this.filesUnlocked[4 + (this.column - 1)]) {
					weaponDesc = this.strings[itemId + 104] + " (" + count + ") " + "\n" + this.strings[itemId + 121];
				}
			} else {
				byte itemId = itemIds[this.menuSelection - 1][this.column - 1 + (this.cursorRow << 2)];
				if (this.filesUnlocked[7 + (this.column - 1) + (this.cursorRow << 2)]) {
					weaponDesc = this.strings[itemId + 104] + "\n" + this.strings[itemId + 121];
				}
			}

			if (weaponDesc != null) {
				this.textLines = textRenderer.wrapText(weaponDesc, 213, fontId, fontSize);
			}
		} else if (this.screenId == 12) {
			if (this.menuSelection == 0) {
				if (this.filesUnlocked[this.column - 1]) {
					weaponDesc = this.strings[88 + (this.column - 1)] + "\n" + this.strings[92 + (this.column - 1)] + "\n" + this.strings[60];
				}
			} else if (this.menuSelection == 1) {
				byte itemId = itemIds[this.menuSelection - 1][this.column - 1 + (this.cursorRow << 2)];
				byte count = 0;
				if (itemId == 8) {
					count = this.healthPacks;
				} else if (itemId == 7) {
					count = this.medKits;
				} else if (itemId == 9) {
					count = this.bombs;
				}

				if (this.filesUnlocked[4 + (this.column - 1)]) {
					weaponDesc = this.strings[itemId + 104] + " (" + count + ") " + "\n" + this.strings[60];
				}
			} else {
				byte itemId = itemIds[this.menuSelection - 1][this.column - 1 + (this.cursorRow << 2)];
				if (this.filesUnlocked[7 + (this.column - 1) + (this.cursorRow << 2)]) {
					weaponDesc = this.strings[itemId + 104] + "\n" + this.strings[60];
				}
			}

			this.textLines = textRenderer.wrapText(weaponDesc, 213, fontId, fontSize);
		} else {
			this.textLines = textRenderer.wrapText(this.strings[59], 213, fontId, fontSize);
		}

		drawScrollableList(graphics, 6 + this.offsetX, 187, 228, 5, 1, this.textLines, 5921114, true, 4);
	}

	/**
	 * Tiles 7 to 10 are the four items, matching filesUnlocked[7..10] and item bits 1, 2, 4 and 8
	 * by column.
	 */
	private void drawItemChoice(Graphics graphics) {
		clearScreen(graphics);
		drawTitleBar(graphics, this.strings[34]);
		drawGradientFrame(graphics, 5 + this.offsetX, 67, 230, 53, -1, 2);
		graphics.setColor(0);
		graphics.fillRect(37 + this.offsetX, 81, 166, 26);
		drawPulseRect(graphics, 37 + this.offsetX + this.column * 33, 81, 34, 26);
		drawSpriteTile(graphics, 15, 38 + this.offsetX, 82);

		for (int i = 1; i < 5; ++i) {
			if (this.filesUnlocked[i + 6]) {
				drawSpriteTile(graphics, i + 6, 38 + this.offsetX + i * 33, 82);
			} else {
				graphics.setColor(12428923);
				graphics.fillRect(38 + this.offsetX + i * 33, 82, 32, 24);
			}
		}

		String upgradeDesc = null;
		if (this.column != 0 && this.filesUnlocked[6 + this.column]) {
			// Column 1 reads strings 104 and 121, the same entries grantMissionReward uses for
			// item text.
			upgradeDesc = this.strings[103 + this.column] + "\n" + this.strings[120 + this.column];
		}

		this.textLines = textRenderer.wrapText(upgradeDesc, 213, fontId, fontSize);
		this.lineCount = 8;
		if (this.screenHeight < 320) {
			--this.lineCount;
		}

		drawScrollableList(graphics, 5 + this.offsetX, 125, 230, this.lineCount, 1, this.textLines, 5921114, false, 20);
	}

	/**
	 * Tiles one of three textures, chosen by animStep, ten times across, then overlays: screen 21
	 * alternates images 2 and 3 each frame and picks 5 or 6 from flickerOn, and other screens show
	 * image 2 only.
	 */
	private void drawBriefingPanel(Graphics graphics, int x, int y, int w, int h) {
		drawGradientFrame(graphics, x, 72, 230, 83, -1, 2);
		int texIndex = this.animStep == 0 ? 4 : (this.animStep == 1 ? 7 : 8);
		graphics.setClip(7 + this.offsetX, 72, 226, 81);

		for (int i = 0; i <= 9; ++i) {
			graphics.drawImage(this.panelImages[texIndex], 7 + this.offsetX + i * 23, 74, 20);
		}

		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.screenId == 21) {
			graphics.drawImage(this.panelImages[0], 16 + this.offsetX, 153, 36);
			graphics.drawImage(this.panelImages[this.frameCount % 2 == 0 ? 2 : 3], 9 + this.offsetX, 76, 20);
			graphics.drawImage(this.panelImages[this.flickerOn ? 5 : 6], 231 + this.offsetX, 151, 40);
			graphics.drawImage(this.panelImages[1], 235 - this.panelImages[5].getWidth() - 8 + this.offsetX, 151, 40);
		} else {
			graphics.drawImage(this.panelImages[2], 9 + this.offsetX, 76, 20);
		}

	}

	// Returns true once the lines have closed in on the middle of the band.
	private boolean drawScanlines(Graphics graphics) {
		// fadeStep grows 2 per frame, and each pair of lines steps 4 px in from both band edges.
		// With a 180 px band it returns true when fadeStep reaches 90, on the 45th frame.
		this.fadeStep = this.fadeStep + 2;
		graphics.setColor(40, 40, 40);
		this.counter = 0;

		for (int i = 0; i < this.bandHeight; i += 4) {
			if (this.counter++ > this.fadeStep) {
				return false;
			}

			graphics.drawLine(0 + this.offsetX, this.bandTop + i, this.panelWidth + this.offsetX, this.bandTop + i);
			graphics.drawLine(0 + this.offsetX, this.bandTop + this.bandHeight - i - 2, this.panelWidth + this.offsetX, this.bandTop + this.bandHeight - i - 2);
		}

		if (this.fadeStep >= this.bandHeight / 2) {
			return true;
		} else {
			return false;
		}
	}

	private void drawMissionResult(Graphics graphics) {
		clearScreen(graphics);
		drawTitleBar(graphics, this.strings[15]);
		if (!this.replaying) {
			this.drawInfoPanel(graphics, this.lastMission, this.missionNames[this.lastMission], (this.panelWidth - 174) / 2 + this.offsetX, 67, 3, true);
			// Missions above 49 count as complete. They show the completion figure instead of
			// the flagSlots list and leave out the second option.
			if (this.lastMission > 49) {
				drawColoredText(graphics, this.strings[50], 0 + this.offsetX, 243, this.panelWidth, 1, fontId, 3);
				drawColoredText(graphics, this.completionPercent + "%", 0 + this.offsetX, 259, this.panelWidth, 1, fontId, 3);
			} else {
				String[] info = new String[3];
				int slot = 0;

				// info has 3 slots, matching the 3 flagSlots, so every shown slot fits. slot
				// ends as the number filled.
				for (int i = 0; i < this.flagSlots.length; ++i) {
					if (this.flagSlotShown[i]) {
						info[slot] = this.strings[52] + " " + this.flagSlots[i] + " " + this.strings[51];
						++slot;
					}
				}

				if (slot > 0) {
					drawScrollableList(graphics, 3 + this.offsetX, 127, this.panelWidth - 6, slot, 0, info, 0, false, 4);
				}
			}

			graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
			drawSelectionBar(graphics, this.menuSelection == 0 ? 221 : 249);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			drawColoredText(graphics, this.strings[8], 0 + this.offsetX, 222, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
			if (this.lastMission < 50) {
				drawColoredText(graphics, this.strings[35], 0 + this.offsetX, 250, this.panelWidth, 1, fontId, this.menuSelection == 1 ? 0 : 3);
			}
		} else {
			graphics.setClip(0 + this.offsetX, 0, this.panelWidth, this.screenHeight);
			drawSelectionBar(graphics, 221);
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			drawInfoPanel(graphics, this.currentMission, this.missionNames[this.currentMission], (this.panelWidth - 174) / 2 + this.offsetX, 67, 3, true);
			drawColoredText(graphics, this.strings[8], 0 + this.offsetX, 222, this.panelWidth, 1, fontId, this.menuSelection == 0 ? 0 : 3);
		}

	}

	/**
	 * Draws the five slots once per layer 0 to 4, so lower layer numbers are drawn first and end
	 * up behind. Pickup states 7 to 10 draw a tile that jitters by one pixel, and other states
	 * draw their animFrames frame.
	 */
	private void drawSprites(Graphics graphics) {
		if (!hasLevelFlag(16)) {
			graphics.setClip(0, this.bandTop, this.screenWidth, this.bandHeight);
		}

		if (this.unitImages != null) {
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
						// Pickups blink on odd frames once their step reaches 9.
						if (this.units[unit][6] == layer && (this.units[unit][2] < 9 || this.frameCount % 2 == 0)) {
							drawSpriteTile(graphics, spriteId, this.units[unit][3] + this.offsetX + unitOffsets[this.units[unit][0]][2] + (randomInt(3) - 1) - 16, this.bandTop + this.units[unit][4] + unitOffsets[this.units[unit][0]][3] + (randomInt(3) - 1) - 12);
						}
					} else if (this.units[unit][1] != -1 && this.units[unit][6] == layer) {
						int frameIdx = animFrames[this.units[unit][0]][this.units[unit][1]][this.units[unit][2]];
						if (this.units[unit][0] != 4) {
							// frameRects row: [0],[1] are the draw offset, [2],[3] the size, and
							// [4],[5] the source corner in the strip.
							graphics.drawRegion(this.unitImages[this.units[unit][0]], frameRects[frameIdx][4], frameRects[frameIdx][5], frameRects[frameIdx][2], frameRects[frameIdx][3], 0, this.units[unit][3] + frameRects[frameIdx][0] + this.offsetX, this.bandTop + this.units[unit][4] + frameRects[frameIdx][1], 20);
						} else if (!this.bossMoving) {
							// A still boss records its position so that its move can start drawing
							// from there.
							this.anchorX = this.units[unit][3] + frameRects[frameIdx][0];
							this.anchorY = this.bandTop + this.units[unit][4] + frameRects[frameIdx][1];
							graphics.drawRegion(this.unitImages[this.units[unit][0]], frameRects[frameIdx][4], frameRects[frameIdx][5], frameRects[frameIdx][2], frameRects[frameIdx][3], 0, this.units[unit][3] + frameRects[frameIdx][0] + this.offsetX, this.bandTop + this.units[unit][4] + frameRects[frameIdx][1], 20);
						} else {
							// The per-step shift is the slot distance divided evenly by
							// bossMoveSteps. For example dx 80 over 2 steps is 40 px per step.
							int cellX = this.bossMoveDx / this.bossMoveSteps;
							int cellY = this.bossMoveDy / this.bossMoveSteps;
							if (this.frameCount % 2 == 0) {
								++frameIdx;
							}

							// Shifted by whole cells of bossMoveDx and bossMoveDy times pixelStep, it
							// alternates frameIdx and frameIdx+1. Transform 2 is TRANS_MIRROR,
							// which is used when flipped is false.
							graphics.drawRegion(this.unitImages[4], frameRects[frameIdx][4], frameRects[frameIdx][5], frameRects[frameIdx][2], frameRects[frameIdx][3], this.flipped ? 0 : 2, this.anchorX + cellX * this.pixelStep + this.offsetX, this.anchorY + cellY * this.pixelStep, 20);
						}
					}
				}
			}
		}

		if (!hasLevelFlag(16)) {
			graphics.setClip(0, this.bandTop, this.screenWidth, this.bandHeight);
		}

	}

	/**
	 * Each unit's bar fills as its attack timer approaches its wait and shifts from green to red,
	 * and it blinks during an attack. Example: timer 130 of wait 260 gives width 14 and color
	 * index 4.
	 */
	private void drawAttackTimerBars(Graphics graphics) {
		if (hasLevelFlag(16)) {
			graphics.setClip(this.targetX - 40 + this.offsetX, this.targetY - 40 - 8, 80, 80);
		}

		for (int unit = 0; unit < this.units.length; ++unit) {
			// Bars only show for living units in states below 7 other than 1, never for types 5
			// and 8, and for type 4 only while it is not moving.
			if (this.units[unit][1] < 7 && this.units[unit][1] != -1 && this.units[unit][1] != 1 && this.units[unit][0] != 5 && this.units[unit][0] != 8 && this.units[unit][5] > 0 && (this.units[unit][0] != 4 || !this.bossMoving)) {
				graphics.setColor(0, 0, 0);
				graphics.fillRect(this.units[unit][3] + unitOffsets[this.units[unit][0]][0] - 1 + this.offsetX, this.bandTop + this.units[unit][4] + unitOffsets[this.units[unit][0]][1] - 1, 30, 5);
				graphics.setColor(100, 100, 100);
				graphics.fillRect(this.units[unit][3] + unitOffsets[this.units[unit][0]][0] + this.offsetX, this.bandTop + this.units[unit][4] + unitOffsets[this.units[unit][0]][1], 28, 3);
				if (this.units[unit][1] != 3 || this.frameCount % 2 == 1) {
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

	/**
	 * Draws the HUD: the frame pieces below the band, the selected unit's name and health with a
	 * lagging loss bar, player health, ammo and consumables, warnings and the clock.
	 */
	private void drawStatusBar(Graphics graphics) {
		if (this.elapsedMillis < 0L) {
			this.elapsedMillis = 0L;
		}

		// Example: elapsedMillis 75500 gives 1 minute and 15 seconds, shown as 1:15.
		int minutes = (int)(this.elapsedMillis / 1000L / 60L);
		int seconds = (int)(this.elapsedMillis / 1000L - minutes * 60);
		String timeText;
		if (seconds >= 10) {
			timeText = "" + seconds;
		} else {
			timeText = "0" + seconds;
		}

		int selected = this.units[this.currentSlot][1] != -1 ? this.currentSlot : -1;

		// The space between the band's bottom edge plus 14 and the lower HUD piece is filled with
		// 4 px strips.
		int fillHeight = this.screenHeight - 62 - (this.bandTop + this.bandHeight + 14);
		graphics.drawImage(this.hudImages[2], 0 + this.offsetX, this.screenHeight, 36);
		graphics.drawImage(this.hudImages[3], 0 + this.offsetX, this.bandTop + this.bandHeight, 20);

		for (int row = 0; row <= fillHeight / 4; ++row) {
			graphics.drawImage(this.hudImages[4], 0 + this.offsetX, this.bandTop + this.bandHeight + 7 + (row << 2), 20);
		}

		graphics.drawImage(this.hudImages[5], 0 + this.offsetX, this.screenHeight - 62, 36);
		if (selected != -1) {
			String v;
			if (this.units[selected][1] >= 7) {
				// Pickup states 7 to 10 take their names from strings 112 to 115.
				v = this.strings[112 + (this.units[selected][1] - 7)];
			} else if (this.units[selected][0] != 5 && this.units[selected][0] != 8) {
				v = this.unitNames[this.units[selected][0]];
			} else {
				v = this.strings[68];
			}

			drawColoredText(graphics, v, 0 + this.offsetX, 230, this.panelWidth, 1, fontId, 0);
			if (this.units[selected][1] < 7 && this.units[selected][0] != 5 && this.units[selected][0] != 8) {
				graphics.setColor(100, 100, 100);
				graphics.fillRect(100 + this.offsetX, 23, 132, 14);
				// Example: health 50 gives 132 * 50 / 100 - 2 = 64. A unit with 1 health still
				// gets 1 px.
				int barW = 132 * this.units[selected][5] / 100 - 2;
				if (this.units[selected][5] > 0 && barW <= 0) {
					barW = 1;
				} else if (barW < 0) {
					barW = 0;
				}

				// recently lost health, shrinking towards the current value
				int lossW;
				if ((lossW = 132 * this.units[selected][11] / 100 - 2 - barW) > 0) {
					// A boss that has not yet been defeated shows the lost part in blue.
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
		if (hasLevelFlag(2048) && !this.blinkBonus) {
			if (this.frameCount % 10 == 0) {
				graphics.setColor(colorPalette[colorPalette.length - 1]);
			} else {
				graphics.setColor(colorPalette[4]);
			}
		} else {
			// Full health 500 gives index 0, green. 400 gives 8 - 399 * 9 / 500 = 1, and 50 gives
			// 8, red.
			graphics.setColor(colorPalette[colorPalette.length - 1 - (this.health - 1) * colorPalette.length / 500]);
		}

		if (this.flashMode != 1 || this.frameCount % 2 != 0) {
			graphics.fillRect(101 + this.offsetX, 4, 130 * this.health / 500, 12);
		}

		// The ammo count blinks while the clip is empty.
		if (this.ammo != 0 || this.frameCount % 2 != 1) {
			drawSpriteTile(graphics, this.characterIndex, 2 + this.offsetX, this.screenHeight - 62 + 17);
			drawColoredText(graphics, "" + this.ammo, 37 + this.offsetX, this.screenHeight - 62 + 17 + 6, this.screenWidth, 4, fontId, this.ammo > 1 ? 0 : 3);
		}

		if (this.ammo <= 0 && this.screenId == 6 && this.reloadHints > 0) {
			drawColoredText(graphics, this.strings[69], 0 + this.offsetX, this.bandTop + 23, this.panelWidth, 1, fontId, 0);
			drawColoredText(graphics, this.strings[70], 0 + this.offsetX, this.bandTop + 23 + 23, this.panelWidth, 1, fontId, 0);
		}

		if (this.bombs != 0) {
			drawSpriteTile(graphics, 6, 54 + this.offsetX, this.screenHeight - 62 + 17);
			drawColoredText(graphics, "" + this.bombs, 84 + this.offsetX, this.screenHeight - 62 + 17 + 6, this.panelWidth, 4, fontId, 0);
		}

		if (this.medKits != 0) {
			drawSpriteTile(graphics, 5, 107 + this.offsetX, this.screenHeight - 62 + 17);
			drawColoredText(graphics, "" + this.medKits, 134 + this.offsetX, this.screenHeight - 62 + 17 + 6, this.panelWidth, 4, fontId, 0);
		}

		if (this.healthPacks != 0) {
			drawSpriteTile(graphics, 4, 150 + this.offsetX, this.screenHeight - 62 + 17);
			drawColoredText(graphics, "" + this.healthPacks, 184 + this.offsetX, this.screenHeight - 62 + 17 + 6, this.panelWidth, 4, fontId, 0);
		}

		if (this.ammoWarning > 0 && this.ammo == 0) {
			int warnWidth = textRenderer.stringWidth(this.strings[62], fontId);
			if (this.frameCount % 2 != 1) {
				// The empty-clip warning is right-aligned in the band with blinking tiles on both
				// sides.
				drawSpriteTile(graphics, 19, this.panelWidth - warnWidth - 14 - 2 - 2 + this.offsetX, this.bandTop + 2);
				drawSpriteTile(graphics, 19, this.panelWidth - 7 - 2 + this.offsetX, this.bandTop + 2);
			}

			graphics.setColor(255, 0, 0);
			textRenderer.drawString(graphics, this.strings[62], this.panelWidth - warnWidth - 7 - 2 - 1 + this.offsetX, this.bandTop + 2, 0, 4, fontId);
		}

		// The lagging value drops 4 per HUD draw toward current health. Type 4 keeps it at 100, so
		// its whole loss shows.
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

		graphics.drawImage(this.hudImages[0], 0 + this.offsetX, 0, 20);
		graphics.drawImage(this.hudImages[1], 90 + this.offsetX, 0, 20);
		graphics.drawImage(this.hudImages[1], 90 + this.offsetX, 18, 20);
		drawColoredText(graphics, minutes + ":" + timeText, 32 + this.offsetX, 13, this.panelWidth, 4, fontId, 0);
	}

    private void drawTitleBar(Graphics graphics, String text) {
        // The text box ends 47 pixels short of the view width, and drawScrollingText gets 4 pixels less
        // than that.
        int commandPos = this.panelWidth - 47;
        graphics.drawImage(this.hudImages[2], this.offsetX, 0, 20);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        if (text != null) {
            drawScrollingText(graphics, text, 2 + this.offsetX, 20, commandPos - 4, 4, 0, this.frameCount << 1, 20, 0);
        }
    }

    /**
     * Advances every slot's states: 0 idle and building toward an attack, 1 appearing, 2 dying, 3
     * attacking, 4 and 5 hit reactions, 6 boss move, and 7 to 10 pickups. Bonus pickups 9 and 10
     * stay until collected.
     */
    private void updateUnits(int timeStep) {
        for (int slot = 0; slot < this.units.length; slot++) {
            if (this.units[slot][1] != -1) {
                if (this.units[slot][0] == 4 && this.bossKillRequested) {
                    this.bossKillRequested = false;
                    this.bossDying = true;
                    this.units[slot][2] = 0;
                    this.units[slot][1] = 2;
                }
                // State 6 counts pixelStep up to bossMoveSteps, then returns the unit to idle. The
                // return ends the whole pass, so slots after this one do not advance while a unit
                // is in state 6.
                if (this.units[slot][1] == 6) {
                    this.attackCount = 0;
                    if (this.pixelStep == this.bossMoveSteps) {
                        this.bossMoving = false;
                        this.units[slot][1] = 0;
                    }
                    this.pixelStep++;
                    return;
                }
                // timeStep piles up and 200 is taken off per step, so the remainder carries
                // over. With 70 per call, the values run 70, 140, 210; that call steps, and 10 is
                // left. A call never steps more than once.
                this.units[slot][9] = this.units[slot][9] + timeStep;
                if (this.units[slot][9] > 200) {
                    this.units[slot][9] = this.units[slot][9] - 200;
                    switch (this.units[slot][1]) {
                        case 0:
                            this.units[slot][2]++;
                            if (this.units[slot][2] >= this.animFrames[this.units[slot][0]][this.units[slot][1]].length) {
                                this.units[slot][2] = 0;
                            }
                            // Types 5 and 8 never attack, and nothing attacks during a flash, on
                            // screen 28, or while unitsMayAttack is false.
                            if (this.units[slot][0] != 5 && this.units[slot][0] != 8
                                    && this.unitsMayAttack && this.flashMode != 1 && this.screenId != 28) {
                                this.units[slot][8] += timeStep;
                                // Field 8 grows by timeStep until it passes the wait in field 7.
                                // The unit then enters state 3 and an attack event goes out for
                                // its type.
                                if (this.units[slot][8] > this.units[slot][7]) {
                                    this.units[slot][2] = 0;
                                    this.units[slot][1] = 3;
                                    if (hasLevelFlag(32)) {
                                        if (hasLevelFlag(ITEM_LASER)) {
                                            forwardEvent((byte) 11, (byte) 0);
                                            break;
                                        }
                                        forwardEvent((byte) 9, (byte) 0);
                                        break;
                                    }
                                    if (this.units[slot][0] == 1 || this.units[slot][0] == 0
                                            || this.units[slot][0] == 6 || this.units[slot][0] == 7) {
                                        forwardEvent((byte) 5, (byte) 0);
                                    } else if (this.units[slot][0] == 3 || this.units[slot][0] == 2) {
                                        forwardEvent((byte) 6, (byte) 0);
                                    } else if (this.units[slot][0] == 4) {
                                        forwardEvent((byte) 7, (byte) 0);
                                    }
                                    break;
                                }
                            }
                            // The boss changes slot at random, about one idle step in six, or
                            // right after a heavy-hit reaction has set bossReady.
                            if (this.units[slot][0] == 4 && !this.bossMoving && (randomInt(6) == 0 || this.bossReady)) {
                                placeBoss(slot);
                                this.bossMoving = true;
                                this.pixelStep = 0;
                                this.bossReady = false;
                            }
                            break;
                        // A unit whose wait is above 300 loses 50 from it when it finishes
                        // appearing.
                        case 1:
                            this.units[slot][2]++;
                            if (this.units[slot][2] >= this.animFrames[this.units[slot][0]][this.units[slot][1]].length) {
                                this.units[slot][2] = 0;
                                this.units[slot][8] = 0;
                                this.units[slot][1] = 0;
                                if (this.units[slot][7] > 300) {
                                    this.units[slot][7] = this.units[slot][7] - 50;
                                    break;
                                }
                            }
                            break;
                        case 2:
                            this.units[slot][2]++;
                            if (this.units[slot][2] >= this.animFrames[this.units[slot][0]][this.units[slot][1]].length) {
                                // A unit of type 5 or 8 finishing its death ends the mission as
                                // lost at once, on screen 9.
                                if (this.units[slot][0] == 5 || this.units[slot][0] == 8) {
                                    this.screenId = 9;
                                    this.audioPlayer.stop();
                                    forwardEvent((byte) 15, (byte) 1);
                                    break;
                                }
                                boolean dropBonus = true;
                                // A bonus drop needs flag 8192 and kills of at least half of
                                // killQuota. bonusDropped then blocks both bonus kinds for later
                                // deaths.
                                if (this.bonusDropped || !this.hasLevelFlag(8192) || (this.hits < (this.killQuota / 2))) {
                                    dropBonus = false;
                                } else {
                                    this.bonusDropped = true;
                                }
                                if (dropBonus) {
                                    this.units[slot][1] = 9;
                                    this.units[slot][2] = 0;
                                    this.units[slot][8] = 0;
                                    break;
                                }
                                boolean dropBlinkBonus = false;
                                if (!this.bonusDropped) {
                                    if (this.hasLevelFlag(16384)) {
                                        dropBlinkBonus = true;
                                    }
                                }
                                if (!dropBlinkBonus || this.hits < (this.killQuota / 2)) {
                                    dropBlinkBonus = false;
                                } else {
                                    this.bonusDropped = true;
                                }
                                if (dropBlinkBonus) {
                                    this.units[slot][1] = 10;
                                    this.units[slot][2] = 0;
                                    this.units[slot][8] = 0;
                                    break;
                                }
                                boolean dropHealthPack = false;
                                if (hasLevelFlag(1024)) {
                                    dropHealthPack = true;
                                } else if (hasLevelFlag(64)) {
                                    if (hasLevelFlag(FLAG_DISABLE_TIMER)) {
                                        // Under flag 128 a pack drops on the sixth death in a row
                                        // without one, or with a 2 in 10 chance. Without flag 128
                                        // it drops with a 2 in 10 chance while coinsPicked is at
                                        // most 2.
                                        if (this.missCount++ > 4 || randomInt(10) < 2) {
                                            this.missCount = 0;
                                            dropHealthPack = true;
                                        }
                                    } else if (this.coinsPicked > 2 || randomInt(10) >= 2) {
                                        dropHealthPack = false;
                                    } else {
                                        dropHealthPack = true;
                                    }
                                }
                                if (dropHealthPack) {
                                    this.units[slot][1] = 7;
                                    this.units[slot][2] = 0;
                                    this.units[slot][8] = 0;
                                    break;
                                }
                                // A bomb drops only until the first bomb has been picked up.
                                boolean dropBomb = hasLevelFlag(256) && this.bombsPicked < 1 && randomInt(20) < 3;
                                if (dropBomb) {
                                    this.units[slot][1] = 8;
                                    this.units[slot][2] = 0;
                                    this.units[slot][8] = 0;
                                    break;
                                } else {
                                    this.units[slot][1] = -1;
                                    break;
                                }
                            }
                            break;
                        // Damage lands on each step of the attack animation: for types 2 and 3
                        // only after frame 1, and for type 4 only after frame 0. Under flag 32 the
                        // unit in slot 2 reacts, and there is no flash.
                        case 3:
                            if (hasLevelFlag(32)) {
                                if (!(this.units[2][1] == 5 || this.units[2][1] == 2)) {
                                    this.units[2][1] = 5;
                                    this.units[2][2] = 0;
                                    this.units[2][8] = 0;
                                    resetUnitTimers();
                                }
                                if (this.units[slot][0] == 2 || this.units[slot][0] == 3) {
                                    if (this.units[slot][2] > 1) {
                                        damagePlayer(this.units[slot][10]);
                                    }
                                } else if (this.units[slot][0] != 4 || this.units[slot][2] > 0) {
                                    damagePlayer(this.units[slot][10]);
                                }
                            } else if (this.units[slot][0] == 2 || this.units[slot][0] == 3) {
                                if (this.units[slot][2] > 1) {
                                    damagePlayer(this.units[slot][10]);
                                    this.flashMode = 1;
                                    resetAttackState();
                                }
                            } else if (this.units[slot][0] != 4 || this.units[slot][2] > 0) {
                                damagePlayer(this.units[slot][10]);
                                this.flashMode = 1;
                                resetAttackState();
                            }
                            this.units[slot][2]++;
                            // At the end of an attack the flash and shake clear and every unit's
                            // timer restarts, so units do not attack right after one another.
                            if (this.units[slot][2] >= this.animFrames[this.units[slot][0]][this.units[slot][1]].length) {
                                this.units[slot][2] = 0;
                                this.units[slot][8] = 0;
                                this.units[slot][1] = 0;
                                this.flashMode = 0;
                                this.shakeY = 0;
                                this.shakeX = 0;
                                resetUnitTimers();
                                break;
                            }
                            break;
                        case 4:
                            this.units[slot][2]++;
                            if (this.units[slot][2] >= this.animFrames[this.units[slot][0]][this.units[slot][1]].length) {
                                this.units[slot][2] = 0;
                                this.units[slot][8] = 0;
                                this.units[slot][1] = 0;
                                break;
                            }
                            break;
                        case 5:
                            this.units[slot][2]++;
                            if (this.units[slot][2] >= this.animFrames[this.units[slot][0]][this.units[slot][1]].length) {
                                this.units[slot][2] = 0;
                                this.units[slot][8] = 0;
                                // After a heavy-hit reaction the boss readies a slot change,
                                // starts audio and resets the player's aim.
                                if (this.units[slot][0] == 4) {
                                    this.units[slot][1] = 0;
                                    this.bossReady = true;
                                    this.audioPlayer.play();
                                    this.active = false;
                                    this.actionState = STATE_IDLE;
                                    break;
                                } else {
                                    this.units[slot][1] = 0;
                                    break;
                                }
                            }
                            break;
                        case 7:
                        case 8:
                            this.units[slot][2]++;
                            // Health-pack and bomb pickups last 18 steps and then free the slot.
                            if (this.units[slot][2] >= 18) {
                                this.units[slot][2] = 0;
                                this.units[slot][8] = 0;
                                this.units[slot][1] = -1;
                                break;
                            }
                            break;
                        case 9:
                        case 10:
                            this.units[slot][2]++;
                            if (this.units[slot][2] >= 18) {
                                this.units[slot][2] = 0;
                                this.units[slot][8] = 0;
                                break;
                            }
                            break;
                    }
                }
            }
        }
    }

    private void spawnUnits() {
        int[] spots = new int[5];
        this.counter = 0;
        // spawnedCount caps how many units a mission ever spawns at killQuota.
        if (this.spawnedCount >= this.killQuota) {
            return;
        }
        // With flag 4, once spawnsSincePause passes nextSpawnDelay, spawning pauses until the scan below
        // lets it through. The scan then sets a new delay and restarts spawnsSincePause at 0.
        if (hasLevelFlag(4) && this.spawnsSincePause > this.nextSpawnDelay) {
            boolean liveUnit = false;
            for (int i = 0; i < this.units.length; i++) {
                // Any ordinary unit still on the field, pickups included, keeps the pause going.
                if ((this.units[i][0] != 5 && this.units[i][0] != 8) && this.units[i][0] != 4 && (this.units[i][1] != -1 || this.units[i][1] >= 7)) {
                    liveUnit = true;
                    break;
                }
            }
            if (liveUnit) {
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
        // A spawn needs more than 5 - unitDensity free slots. With unitDensity 3, that means at least
        // three free slots.
        if (this.counter > 5 - this.unitDensity) {
            int spot = spots[randomInt(this.counter)];
            int scriptEntry = 0;
            // A slot with a single entry uses it, except that script 6 skips the spawn while a
            // boss is present. A slot with two entries takes entry 1 when a boss exists, entry 0
            // on script 6, and otherwise a random one.
            if (this.levelScripts[this.levelConfigs[this.currentMission][0]][spot].length <= 1) {
                if (this.levelConfigs[this.currentMission][0] != 6 || !hasBoss()) {
                    scriptEntry = 0;
                } else {
                    return;
                }
            } else if (hasBoss()) {
                scriptEntry = 1;
            } else if (this.levelConfigs[this.currentMission][0] == 6) {
                scriptEntry = 0;
            } else {
                scriptEntry = randomInt(this.levelScripts[this.levelConfigs[this.currentMission][0]][spot].length);
            }
            initUnit(spot, this.levelScripts[this.levelConfigs[this.currentMission][0]][spot][scriptEntry][0], this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][spot][scriptEntry][1]][0], this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][spot][scriptEntry][1]][1], this.levelScripts[this.levelConfigs[this.currentMission][0]][spot][scriptEntry][2], 1);
            this.spawnedCount++;
            this.spawnsSincePause++;
        }
    }

    /**
     * Checks only the type field, so the slot a boss has just left, still type 4 but with state
     * -1, also counts.
     */
    private boolean hasBoss() {
        for (int i = 0; i < this.units.length; i++) {
            if (this.units[i][0] == 4) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes every unit field with type 4. health seeds both the current and the displayed health.
     */
    private void initBoss(int idx, int attackType, int state, int frame, int x, int y, int health, int layer, int wait, int timer, int flipMe, int damage) {
        this.units[idx][0] = 4;
        this.units[idx][1] = state;
        this.units[idx][2] = 0;
        this.units[idx][3] = x;
        this.units[idx][4] = y;
        this.units[idx][5] = health;
        this.units[idx][6] = layer;
        this.units[idx][7] = wait;
        this.units[idx][8] = timer;
        this.units[idx][9] = 0;
        this.units[idx][10] = damage;
        this.units[idx][11] = health;
    }

    /**
     * New units get 100 health, the current attackWait and their type's damage from attackDamages.
     */
    private void initUnit(int idx, int type, int x, int y, int layer, int state) {
        this.units[idx][0] = type;
        this.units[idx][1] = state;
        this.units[idx][2] = 0;
        this.units[idx][3] = x;
        this.units[idx][4] = y;
        this.units[idx][5] = 100;
        this.units[idx][6] = layer;
        this.units[idx][7] = this.attackWait;
        this.units[idx][8] = 0;
        this.units[idx][9] = 0;
        this.units[idx][10] = this.attackDamages[type];
        this.units[idx][11] = 100;
    }

    /**
     * Empties every slot and sets type 1, so type-based checks such as hasBoss find no boss.
     */
    private void resetUnits() {
        for (int i = 0; i < this.units.length; i++) {
            this.units[i][1] = -1;
            this.units[i][0] = 1;
        }
    }

    /**
     * Moves the boss to a random free slot. Its old slot is freed, and the new slot runs state 6
     * for bossMoveSteps steps, the slot distance between them.
     */
    private void placeBoss(int boss) {
        try {
            int x;
            int[] freeSlots = new int[5];
            this.counter = 0;
            for (int i = 0; i < this.units.length; i++) {
                if (this.units[i][1] == -1) {
                    freeSlots[this.counter] = i;
                    this.counter++;
                }
            }
            // Needs a free slot. With none, randomInt(0) throws and the catch leaves the boss
            // where it was.
            this.bossTargetSlot = freeSlots[randomInt(this.counter)];
            if (boss > this.bossTargetSlot) {
                this.flipped = false;
            } else {
                this.flipped = true;
            }
            // Example: moving from slot 1 to slot 3 gives flipped true and 2 steps.
            this.bossMoveSteps = this.flipped ? this.bossTargetSlot - boss : boss - this.bossTargetSlot;
            // bossMoveDx and bossMoveDy are the x and y gaps between the two slots' spawn points.
            this.bossMoveDx = this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][this.bossTargetSlot][0][1]][0] - this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][boss][0][1]][0];
            this.bossMoveDy = this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][this.bossTargetSlot][0][1]][1] - this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][boss][0][1]][1];
            // The old slot keeps type 4 and its health with state -1. The new slot gets state 6,
            // or 3 on the ending screen, at the target's spawn point and layer.
            initBoss(boss, 4, -1, 0, this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][boss][0][1]][0], this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][boss][0][1]][1], this.units[boss][5], this.levelScripts[this.levelConfigs[this.currentMission][0]][this.bossTargetSlot][0][2], this.attackWait, this.units[boss][8], 0, this.attackDamages[4]);
            if (!this.bossDying) {
                if (this.screenId == 34) {
                    this.bossTargetSlot = 2;
                    x = 3;
                } else {
                    x = 6;
                }
                initBoss(this.bossTargetSlot, 4, x, 0, this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][this.bossTargetSlot][0][1]][0], this.spawnPoints[this.levelScripts[this.levelConfigs[this.currentMission][0]][this.bossTargetSlot][0][1]][1], this.units[boss][5], this.levelScripts[this.levelConfigs[this.currentMission][0]][this.bossTargetSlot][0][2], this.attackWait, this.units[boss][8], 0, this.attackDamages[4]);
            }
        } catch (Exception e) {
            // errors are ignored
        }
    }

    /**
     * Applies one hit to a slot and reports whether it landed. It returns false when the player
     * cannot act, or when a busy unit cannot be hit at that moment.
     */
    private boolean hitUnit(int unitSlot, int amount, boolean heavyHit, boolean autoFire) {
        if (!canPlayerAct()) {
            return false;
        }
        // Item 1 adds half again, in integer steps: 10 becomes 15, and 7 becomes 10.
        if (this.equippedItem == 1) {
            amount += amount / 2;
        }
        // Under flag 32, hitting unit type 5 or 8 ends the mission by zeroing health.
        if (hasLevelFlag(32) && (this.units[unitSlot][0] == 5 || this.units[unitSlot][0] == 8)) {
            this.units[unitSlot][1] = 2;
            this.civilianShot = true;
            this.health = 0;
            return true;
        }
        // A unit that is not idle, including type 4 in state 4 unless autoFire is set, takes damage
        // only while the selected slot is past frame 2 of its rise. Types 0 and 1 then take damage
        // only while above 50 health.
        if (this.units[unitSlot][1] != 0 && (this.units[unitSlot][0] != 4 || autoFire || this.units[unitSlot][1] != 4)) {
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
        // From here the unit was idle, or it was type 4 in state 4 without autoFire.
        if (this.units[unitSlot][1] != 4 && this.units[unitSlot][1] != 5) {
            this.units[unitSlot][2] = 0;
        }
        this.units[unitSlot][8] = 0;
        if (this.units[unitSlot][0] == 5 || this.units[unitSlot][0] == 8) {
            this.units[unitSlot][1] = 2;
        } else if (this.units[unitSlot][0] == 4) {
            this.units[unitSlot][5] = this.units[unitSlot][5] - amount;
            // On currentMission 18 the boss refills and never dies. On currentMission 50 it refills unless
            // this kill is the last one, hits equal to killQuota - 1.
            if (this.currentMission == 18 && this.units[unitSlot][5] <= 0) {
                this.units[unitSlot][5] = 100;
            }
            if (!(this.hits == this.killQuota - 1 || this.currentMission != 50 || this.units[unitSlot][5] > 0)) {
                this.units[unitSlot][5] = 100;
            }
            if (this.units[unitSlot][5] <= 0) {
                // The first defeat only relocates the boss (state 6, except on currentMission 50) and
                // refills every type 4 unit to 100. Only a later defeat kills and counts.
                if (this.bossDefeated) {
                    this.units[unitSlot][1] = 2;
                    this.hits++;
                } else {
                    if (this.currentMission != 50) {
                        this.units[unitSlot][1] = 6;
                    }
                    this.bossDefeated = true;
                    for (int i = 0; i < this.units.length; i++) {
                        if (this.units[i][0] == 4) {
                            this.units[i][5] = 100;
                        }
                    }
                }
            } else if (heavyHit) {
                this.units[unitSlot][1] = 5;
            } else {
                this.units[unitSlot][1] = 4;
            }
        } else {
            // Example: a unit with 100 health hit for 34 three times goes to 66, then 32, then -2
            // and dies, counting one kill.
            this.units[unitSlot][5] -= amount;
            if (this.units[unitSlot][5] <= 0) {
                this.units[unitSlot][1] = 2;
                this.hits++;
            } else if (heavyHit) {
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

    private void updateAimPosition(boolean advanceCrosshair) {
        // Aims at the selected unit's position plus its per-type offset from unitOffsets.
        this.targetX = this.units[this.currentSlot][3] + this.unitOffsets[this.units[this.currentSlot][0]][2];
        this.targetY = this.bandTop + this.units[this.currentSlot][4] + this.unitOffsets[this.units[this.currentSlot][0]][3];
        // Over a pickup the aim switches to state 6 and the crosshair pulses between 3 and 9.
        if (this.units[this.currentSlot][1] >= 7) {
            this.crosshairGap = 9 - (this.frameCount % 7);
            this.actionState = 6;
            return;
        }
        if (advanceCrosshair) {
            // crosshairGap shrinks from 12 as attackCharge grows. With maxCharge 3, charges 0 to 3
            // give 12, 8, 4 and 0.
            this.crosshairGap = 12 - ((this.attackCharge * 12) / this.maxCharge);
        }
        // Without flag 16, aim adjustments stop for an empty or dying slot, while the weapon is
        // still gliding, or with an empty clip.
        if (!hasLevelFlag(16)) {
            if (this.units[this.currentSlot][1] == -1 || this.displaySlot != this.currentSlot || this.ammo == 0) {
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
            // Character 2's automatic fire raises the aim 1 px on even frames.
            this.targetY -= this.frameCount % 2 == 0 ? 1 : 0;
        }
        if (this.actionState != STATE_WALKING) {
            if (this.actionState == STATE_ATTACK) {
                if (this.characterIndex == 1) {
                    this.crosshairGap = 5;
                } else {
                    this.crosshairGap = 1;
                }
            } else if (this.actionState == STATE_ATTACK_ALT) {
                if (this.attackCharge < this.maxCharge && advanceCrosshair) {
                    this.attackCharge++;
                }
            } else if (this.actionState == STATE_ATTACK_CHARGED) {
                if (this.characterIndex == 3 && this.active) {
                    // Character 3 lifts the aim toward the unitOffsets field 5 offset as shotCharge
                    // fills.
                    this.targetY -= ((this.unitOffsets[this.units[this.currentSlot][0]][3] - this.unitOffsets[this.units[this.currentSlot][0]][5]) * this.shotCharge) / this.maxShotCharge;
                }
                if (advanceCrosshair) {
                    this.crosshairGap = 12 - ((this.shotCharge * 12) / this.maxShotCharge);
                }
            }
        }
        // A unit still appearing is aimed lower, by 40 px at frame 0 down to nothing at its last
        // frame; types 2 and 3 are excluded. Frame 2 of 5 gives 24.
        if (this.units[this.currentSlot][1] == 1 && this.units[this.currentSlot][0] != 2 && this.units[this.currentSlot][0] != 3) {
            this.targetY += 40 - ((this.units[this.currentSlot][2] * 40) / this.animFrames[this.units[this.currentSlot][0]][this.units[this.currentSlot][1]].length);
        }
        if (this.characterIndex == 1) {
            this.crosshairGap = 1;
        }
    }

    /**
     * The glide stops when the new slot holds an idle unit, a unit past frame 0 of appearing, or a
     * pickup. Otherwise moveDirection keeps it going in step 2 of the mission.
     */
    private void moveSelectionLeft() {
        if (this.currentSlot > 0) {
            this.currentSlot--;
            if (this.units[this.currentSlot][1] == 0 || (this.units[this.currentSlot][1] == 1 && this.units[this.currentSlot][2] > 0) || this.units[this.currentSlot][1] >= 7) {
                this.moveDirection = 0;
            } else {
                this.moveDirection = 1;
            }
            resetAttackState();
        }
    }

    private void moveSelectionRight() {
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

    /**
     * Character 3 loses its charge. The others keep a reload in state 5 running and otherwise drop
     * their aim charge.
     */
    private void resetAttackState() {
        if (this.characterIndex == 3) {
            this.shotCharge = 0;
            this.actionState = STATE_IDLE;
        } else if (this.actionState != 5) {
            this.actionState = STATE_IDLE;
            this.attackCharge = 0;
        }
        this.active = false;
    }

    /**
     * displaySlot moves one slot per frame toward currentSlot, and only when the two match does
     * aiming progress. Walking builds attackCharge until state 2; idle over an aimable unit starts
     * state 1, or state 4 for character 3.
     */
    private void updateAttackState() {
        if (this.currentSlot > this.displaySlot) {
            this.displaySlot++;
        } else if (this.currentSlot < this.displaySlot) {
            this.displaySlot--;
        } else if (this.actionState == STATE_WALKING) {
            this.attackCharge++;
            if (this.attackCharge >= this.maxCharge) {
                this.actionState = STATE_ATTACK;
            }
        } else if (this.actionState == STATE_IDLE && this.units[this.currentSlot][1] != -1 && (this.units[this.currentSlot][1] == 0 || (this.units[this.currentSlot][1] == 1 && this.units[this.currentSlot][2] > 2))) {
            if (this.characterIndex == 3) {
                this.actionState = STATE_ATTACK_CHARGED;
                this.attackCharge = 0;
            } else if (!this.active) {
                this.actionState = STATE_WALKING;
                this.attackCharge = 0;
            }
        }
        if (this.flashMode == 1) {
            this.shakeX = randomInt(7) - 3;
            this.shakeY = randomInt(7) - 3;
        }
    }

    private int computeDamage() {
        // damageTable is indexed by unit type and character.
        int dam = this.damageTable[this.units[this.currentSlot][0]][this.characterIndex];
        if (this.characterIndex == 0 || this.characterIndex == 2) {
            dam = (this.attackCharge * dam) / this.maxCharge;
            if (this.actionState == STATE_WALKING) {
                dam -= dam / 3;
            }
        }
        if (this.characterIndex == 3) {
            // Character 3 scales by shotCharge: 6 of 10 against base 30 gives 18.
            dam = (this.shotCharge * dam) / this.maxShotCharge;
        }
        // Character 2 deals nothing once shotCharge is full.
        return (this.characterIndex == 2 && this.shotCharge == this.maxShotCharge) ? 0 : dam;
    }

    /**
     * Allows 3 to 6 spawns before the next pause.
     */
    private void scheduleSpawnDelay() {
        this.nextSpawnDelay = (byte) (randomInt(4) + 3);
        this.spawnsSincePause = 0;
    }

    /**
     * Handles a fire press on the mission screen: collects a pickup under the aim, counts an
     * empty-clip press, fires the character's weapon, or records a refused press.
     */
    private void performAttack() {
        if (canPlayerAct()) {
            this.swingPending = false;
            // Ignored during the intro sweep in step 1.
            if (this.subState == 1) {
                return;
            }
            // Attacking a slot that holds a pickup collects it instead. Health-pack and bomb counts stop
            // at 99.
            if (this.units[this.currentSlot][1] == 7) {
                this.units[this.currentSlot][1] = -1;
                this.coinsPicked++;
                if (this.healthPacks < 99) {
                    this.healthPacks++;
                }
            } else if (this.units[this.currentSlot][1] == 8) {
                this.units[this.currentSlot][1] = -1;
                this.bombsPicked++;
                if (this.bombs < 99) {
                    this.bombs++;
                }
            } else if (this.units[this.currentSlot][1] == 9) {
                this.units[this.currentSlot][1] = -1;
                // Both bonus pickups shorten the wait of units spawned later by a quarter, so 3250
                // becomes 2438.
                this.attackWait -= this.attackWait / 4;
                this.hasBonus = true;
            } else if (this.units[this.currentSlot][1] == 10) {
                this.units[this.currentSlot][1] = -1;
                this.attackWait -= this.attackWait / 4;
                this.hasBonus = true;
                this.blinkBonus = true;
            } else if (this.ammo <= 0) {
                this.ammoWarning++;
                if (this.hintBudget > 0) {
                    this.reloadHints++;
                    this.hintBudget--;
                }
            } else if (this.screenId != 28 && this.flashMode != 1 && this.ammo > 0 && this.actionState != 5 && this.units[this.currentSlot][1] != -1) {
                int dam = computeDamage();
                this.targetX = this.units[this.currentSlot][3] + this.unitOffsets[this.units[this.currentSlot][0]][2];
                this.targetY = this.bandTop + this.units[this.currentSlot][4] + this.unitOffsets[this.units[this.currentSlot][0]][3];
                boolean hit = false;
                if (this.characterIndex == 2) {
                    hit = hitUnit(this.currentSlot, dam, false, false);
                    if (hit) {
                        this.attackCount++;
                        this.active = true;
                        this.actionState = STATE_ATTACK_ALT;
                        this.recoilFrame = 2;
                        this.ammo--;
                        spawnParticles(this.targetX, this.targetY, 10, 0);
                    }
                } else if (this.characterIndex == 0) {
                    int offset = 0;
                    if (this.actionState == STATE_WALKING) {
                        hit = hitUnit(this.currentSlot, dam, false, false);
                    } else {
                        hit = hitUnit(this.currentSlot, dam, true, false);
                        offset = 10;
                    }
                    if (hit) {
                        this.attackCount++;
                        this.active = true;
                        this.actionState = STATE_ATTACK_ALT;
                        this.recoilFrame = 2;
                        this.ammo--;
                        spawnParticles(this.targetX, this.targetY, 10, offset);
                    }
                } else if (this.characterIndex == 3) {
                    // Character 3 only starts charging here. releaseFire shoots the charge.
                    this.attackCount++;
                    this.shotCharge = 0;
                    this.active = true;
                    this.actionState = STATE_ATTACK_CHARGED;
                } else if (this.characterIndex == 1) {
                    hit = hitUnit(this.currentSlot, dam, true, false);
                    if (hit) {
                        this.animStage = 0;
                        this.active = true;
                        this.actionState = STATE_ATTACK_ALT;
                        this.recoilFrame = 2;
                        this.ammo--;
                        spawnParticles(this.targetX, this.targetY, 10, 10);
                    }
                }
                // A press refused earlier sets refusedPress, and the next accepted press then clears
                // the attack state.
                if (this.refusedPress) {
                    resetAttackState();
                }
                this.refusedPress = false;
            } else {
                boolean negativeBeep = this.actionState == STATE_IDLE || this.actionState == 5;
                if (negativeBeep && !this.refusedPress) {
                    this.animFrame = 0;
                }
                this.refusedPress = true;
            }
        }
    }

    /**
     * Refills the clip up to its size for the character, doubled by item 8, and takes one warning
     * and one hint away.
     */
    private void reloadAmmo() {
        byte maxAmmo = 0;
        if (this.equippedItem == 8) {
            // Item 8 doubles the ceiling. The largest cost, 30, gives 60, which still fits a
            // byte.
            maxAmmo = (byte) (this.clipSizes[this.characterIndex] << 1);
        } else {
            maxAmmo = this.clipSizes[this.characterIndex];
        }
        // In lives mode the clip fills from ammoReserve. Clip 8, ammo 3 and reserve 4 give ammo 7
        // and reserve 0; reserve 10 gives ammo 8 and reserve 5.
        if (hasLevelFlag(FLAG_LIVES_LIMIT)) {
            byte dif = (byte) (maxAmmo - this.ammo);
            if (this.ammoReserve > dif) {
                this.ammoReserve -= dif;
                this.ammo += dif;
            } else if (this.ammoReserve > 0) {
                this.ammo = (byte) (this.ammo + this.ammoReserve);
                this.ammoReserve = 0;
            } else {
                this.ammoReserve = 0;
            }
        } else {
            this.ammo = maxAmmo;
        }
        if (this.ammoWarning > 0) {
            this.ammoWarning--;
        }
        if (this.reloadHints > 0) {
            this.reloadHints--;
        }
    }

    
    /**
     * Resets the field and loads the current mission's levelConfigs row: background, limits,
     * health, clock and ammo, plus the units placed in advance under flags 16 and 32.
     */
    private void startLevel()
    {
        try {
            resetUnits();
            for(int i=0; i<this.keysDown.length; i++) {
                this.keysDown[i] = false;
            }

            this.fadeStep = 0;
            clearParticles();
            this.background = null;

            KeyMap.pause(20L);
            this.hits = 0;

            if (currentMission == ALT_LEVEL){
                this.characterIndex = this.chosenIndex; 
            } else { 
                this.characterIndex = levelConfigs[currentMission][2]; 
            }

            // Level 1 takes its settings from row DEMO_LEVEL until its cell is opened. currentMission is
            // switched here and switched back further down, so every levelConfigs lookup in
            // between reads row 52.
            if (currentMission == ALT_LEVEL && cellKinds[ALT_LEVEL] != CELL_OPENED){
                currentMission = DEMO_LEVEL;
            }
            
            this.levelFlags = levelConfigs[currentMission][8];
            
            int i = levelConfigs[currentMission][1]; 
            
            try {
                this.background = Image.createImage("/res/" + this.resourceFolder + "/bg" + i + ".png");
            } catch (Exception e) {
            }
 
            if (this.hasLevelFlag(FLAG_DISABLE_TIMER)) {
                // With the timer off, the config value becomes the coin target and killQuota is
                // parked at 1000. The byte cast wraps values above 127.
                this.coinTarget = (byte)levelConfigs[currentMission][3];
                
                killQuota = 1000;
            } else {
                killQuota = levelConfigs[currentMission][3];
                this.coinTarget = 0;
            }

            this.unitDensity = levelConfigs[currentMission][4]; 
            // Column 5 value 25 gives a wait of 3250, in the same units updateUnits adds to each
            // unit's timer.
            this.attackWait = levelConfigs[currentMission][5] * 130; 
            this.health = levelConfigs[currentMission][6];
            
            // In lives mode, column 7 is the life count and the clock starts at 0. Otherwise
            // column 7 seeds elapsedMillis and ammoReserve keeps its old value.
            if (this.hasLevelFlag(FLAG_LIVES_LIMIT)) {
                this.ammoReserve = (byte)levelConfigs[currentMission][7];
                this.elapsedMillis = 0L;
            } else {
                this.elapsedMillis = levelConfigs[currentMission][7];
            }
            
            this.coinsPicked = 0;
            // The clip starts empty so that reloadAmmo fills it, in lives mode from the reserve.
            this.ammo = 0;
            reloadAmmo();  

            if (this.hasLevelFlag(4)) {
                scheduleSpawnDelay(); 
            }

            // Writes a type, position and layer into every slot while leaving them empty (state
            // -1), then aligns the aim.
            if (this.hasLevelFlag(16)) {
                for(int unitIndex=0; unitIndex<5; unitIndex++) {
                    initUnit(unitIndex, levelScripts[levelConfigs[currentMission][0]][unitIndex][0][0], spawnPoints[levelScripts[levelConfigs[currentMission][0]][unitIndex][0][1]][0], spawnPoints[levelScripts[levelConfigs[currentMission][0]][unitIndex][0][1]][1], levelScripts[levelConfigs[currentMission][0]][unitIndex][0][2], -1);
                }
                updateAttackState();
            }

            if (this.hasLevelFlag(32)) {
                // Slot 2 gets unit type 8 under flag 32768, otherwise type 5, in the idle state.
                initUnit(2, this.hasLevelFlag(ITEM_LASER) ? 8 : 5, spawnPoints[levelScripts[levelConfigs[currentMission][0]][2][0][1]][0], spawnPoints[levelScripts[levelConfigs[currentMission][0]][2][0][1]][1], levelScripts[levelConfigs[currentMission][0]][2][0][2], 0);
            }

            
            if(currentMission == DEMO_LEVEL) {
                currentMission = ALT_LEVEL;
            }
            
            chargedShotHits = 0;
            spawnedCount = 0;
            hitFlash = 0;
            flashMode = 0;
            bonusDropped = false;
            bossDying = false;
            bossDefeated = false;
            nextState = 0;
            sinkOffset = 0;
            bombsPicked = 0;
            blinkBonus = false;
            hasBonus = false;
            patternIndex = 0;
            currentSlot = DEFAULT_SLOT;
            displaySlot = DEFAULT_SLOT;
            moveDirection = 0;
            recoilFrame = 0;
            actionState = STATE_IDLE;
            bossTargetSlot = 0;
            bossMoving = false;
            flipped = false;
            pixelStep = 0;
            bossMoveDx = 0;
            bossMoveDy = 0;
            anchorX = 0;
            anchorY = 0;
            bossMoveSteps = 0;
            resetAttackState();
        } catch (Exception e) {
        }        
    }

    private boolean hasLevelFlag(int flag) {
        return(this.levelFlags & flag) != 0;
    }

    /**
     * Counts won cells 1 to 51 against 50, so 25 won gives 50%.
     */
    private void updateCompletion() {
        int completedCount = 0;
        for(int i=1; i<DEMO_LEVEL; i++) {
            if(cellKinds[i] == CELL_OPENED) {
                completedCount++;
            }
        }
        
        completionPercent = (byte)(completedCount*100 / 50);
    }

    private byte countReachableMissions() {
        byte num = 0;
        for(int i=0; i<cellKinds.length-1; i++) {
            if((cellKinds[i] == CELL_UNLOCKED || cellKinds[i] == CELL_OPENED) && i <= 50) {
                num++;
            }
        }
        
        return num;
    }

    /**
     * Any won cell from 1 to 51 counts.
     */
    private boolean hasWonMission() {
        for(int i=1; i<DEMO_LEVEL; i++) {
            if(cellKinds[i] == CELL_OPENED) {
                return true;
            }
        }
        
        return false;
    }

    private void advanceLevel(byte level) {
        cellKinds[level] = CELL_OPENED;
        lastMission = level;
        
        // Only cells up to 50 are unlocked, and a cell already won stays won. After the last one
        // the cursor stays on 50.
        byte nextLevel = (byte)(level + 1);
        if(nextLevel <= 50) {
            if(cellKinds[nextLevel] != CELL_OPENED) {
                cellKinds[nextLevel] = CELL_UNLOCKED;
            }
            currentMission = nextLevel;
        } else {
            currentMission = 50;
        }
    }

    private void grantMissionReward() {
        try {
            String text = strings[57] + " :" + "\n";
            int textIndex = -1;

            // an already collected pickup turns into a repeat reward (index 107)
            switch(currentMission) {
                case 10: 
                    if((1 & progressBits) != 0) {
                        medKits = (byte)(medKits+1);
                        textIndex = 107;
                        // rewardIndex follows the slot numbering of filesUnlocked in
                        // updateUnlockFlags, so 5 is the medKits slot and 1 is progress bit 1.
                        rewardIndex = 5;
                        break;
                    }

                    progressBits = (byte)(progressBits | 1);
                    textIndex = 1;
                    rewardIndex = 1;
                    chosenIndex = 1;
                    break;
                case 12: 
                    if((8 & progressBits) != 0) {
                        medKits = (byte)(medKits+1);
                        textIndex = 107;
                        rewardIndex = 5;
                        break;
                    }

                    progressBits = (byte)(progressBits | 8);
                    textIndex = 105;
                    rewardIndex = 12;
                    break;
                case 20: 
                    if((2 & progressBits) != 0) {
                        medKits = (byte)(medKits+1);
                        textIndex = 107;
                        rewardIndex = 5;
                        break;
                    }

                    progressBits = (byte)(progressBits | 2);
                    textIndex = 2;
                    rewardIndex = 2;
                    chosenIndex = 2;
                    break;
                case 26: 
                    if(this.hasItemFlag((byte)2)) {
                        medKits = (byte)(medKits+1);
                        textIndex = 107;
                        rewardIndex = 5;
                        break;
                    }

                    this.setItemFlag((byte)2);
                    textIndex = 101;
                    rewardIndex = 8;
                    break;
                case 30: 
                    if((4 & progressBits) != 0) {
                        medKits = (byte)(medKits+1);
                        textIndex = 107;
                        rewardIndex = 5;
                        break;
                    }

                    progressBits = (byte)(progressBits | 4);
                    textIndex = 3;
                    rewardIndex = 3;
                    chosenIndex = 3;
                    break;
                case 34: 
                    if(this.hasItemFlag((byte)4)) {
                        medKits = (byte)(medKits+1);
                        textIndex = 107;
                        rewardIndex = 5;
                        break;
                    }

                    this.setItemFlag((byte)4);
                    textIndex = 102;
                    rewardIndex = 9;
                    break;
                case 36: 
                    if(this.hasItemFlag((byte)8)) {
                        medKits = (byte)(medKits+1);
                        textIndex = 107;
                        rewardIndex = 5;
                        break;
                    }

                    this.setItemFlag((byte)8);
                    textIndex = 103;
                    rewardIndex = 10;
                    break;
                case 40: 
                    if(this.hasItemFlag((byte)1)) {
                        medKits = (byte)(medKits+1);
                        textIndex = 107;
                        rewardIndex = 5;
                        break;
                    }

                    this.setItemFlag((byte)1);
                    textIndex = 100;
                    rewardIndex = 7;
            }

            // Text indexes from 100 up are items or the repeat reward and take their name and
            // description from strings 104 and 121 onward. Lower ones are characters, described as
            // on the files screen.
            if(textIndex >= 100) {
                text = text + strings[104+(textIndex-100)] + "\n\n" + strings[121+(textIndex-100)];
            } else if(textIndex != -1) {
                text = text + strings[textIndex+88] + "\n" + strings[textIndex+92] + "\n" + strings[textIndex+96] + "\n\n" + strings[58] + "\n" + strings[textIndex+100];
            }
            
            this.textLines = textRenderer.wrapText(text, 215, fontId, fontSize);    
        } catch (Exception e) {
        }        
    }

    private void updateUnlockFlags() {
        // Slot 0 is always available. Each other slot mirrors one progress bit, item bit or
        // counter, and its index matches the rewardIndex that grantMissionReward sets.
        this.filesUnlocked[0] = true;
        this.filesUnlocked[1] = (1 & this.progressBits) != 0;
        this.filesUnlocked[2] = (2 & this.progressBits) != 0;
        this.filesUnlocked[3] = (4 & this.progressBits) != 0;
        this.filesUnlocked[4] = this.healthPacks != 0;
        this.filesUnlocked[5] = this.medKits != 0;
        this.filesUnlocked[6] = this.bombs != 0;
        this.filesUnlocked[7] = this.hasItemFlag((byte)1);
        this.filesUnlocked[8] = this.hasItemFlag((byte)2);
        this.filesUnlocked[9] = this.hasItemFlag((byte)4);
        this.filesUnlocked[10] = this.hasItemFlag((byte)8);
        this.filesUnlocked[11] = (0x10 & this.progressBits) != 0;
        this.filesUnlocked[12] = (8 & this.progressBits) != 0;
        this.filesUnlocked[13] = this.hasItemFlag((byte)16);
    }

    /**
     * Item 2 cuts each hit by a third, so 16 becomes 11, except on flag-32 missions.
     */
    private void damagePlayer(int power) {
        if(equippedItem == 2 && !hasLevelFlag(32)) {
            power -= (power/3); 
        }
        
        this.health -= power;
        if(this.health < 0){
            this.health = 0;
        }
        
        // The flash restarts only after the previous one has finished.
        if(hitFlash == 0) { 
            hitFlash = 5;
        }
    }

    private void setItemFlag(byte item) {
        this.itemFlag |= item;
    }

    private boolean hasItemFlag(byte item) {
        return(this.itemFlag & item) != 0;
    }

    /**
     * Loads the ending image only once and wraps the ending text.
     */
    private void loadEndScreen() {
        try {
            if(this.endImage == null) {
                this.endImage = Image.createImage("/res/" + this.resourceFolder + "/end.png");
            }
        } catch (Exception e) {
        }
 
        this.textLines = textRenderer.wrapText(strings[56], 215, fontId, fontSize);
    }

    /**
     * Resource layout: one leading string, then count strings per language in order. The leading
     * string is skipped first.
     */
    private final void loadStrings(String[] out, String fileName, int idx, int count) {
        DataInputStream input = null;

        try {
            input = new DataInputStream(this.getClass().getResourceAsStream("/" + fileName));
            int i = 0;

            while(i < 1) {
                input.readUTF();
                ++i;
            }

            // Skips the earlier blocks, each count strings long, chosen by languageIndex. out must hold
            // at least count entries. If the read fails partway, the slots not reached keep their
            // old values.
            for(i = 0; i < count * this.languageIndex; ++i) {
                input.readUTF();
            }

            i = 0;
            while(i < count) {
                out[i] = input.readUTF();
                ++i;
            }
        } catch (Exception e) {
        } finally {
            if(input != null) {
                try {
                    input.close();
                }catch(Exception e) {
                }
            }
        }
    }

    private void loadLanguageName() {
        DataInputStream input = null;
        this.languageNames = new String[1];

        try {
            // Only the first string is read and uppercased. On failure languageNames[0] stays null.
            input = new DataInputStream(this.getClass().getResourceAsStream("/all"));
            int i = 0;

            while(i < 1) {
                this.languageNames[0] = input.readUTF();
                this.languageNames[0] = this.languageNames[0].toUpperCase();
                ++i;
            }
        } catch (Exception e) {
        } finally {
            if(input != null) {
                try {
                    input.close();
                }catch (Exception e) {
                }
            }
        }
    }

    /**
     * Each language block holds 102 strings. On screen 21 reading stops at entry index; on other
     * screens entry index + 51 is also read and replaces it.
     */
    private String loadBriefText(int index) {
        String briefingText = null;
        DataInputStream input = null;

        try {
            input = new DataInputStream(this.getClass().getResourceAsStream("/brief"));
            int i = 0;

            while(i < 1) {
                input.readUTF();
                ++i;
            }

            // Skips the blocks of the languages before languageIndex, for example 204 entries when
            // languageIndex is 2.
            for(i = 0; i < 102 * this.languageIndex; ++i) {
                input.readUTF();
            }

            i = 0;

            while(i < 102) {
                if(i != index && i != index + 51) {
                    input.readUTF();
                } else {
                    briefingText = input.readUTF();
                }

                if(this.screenId == 21 && i == index) {
                    break;
                }

                ++i;
            }
        } catch (Exception e) {
        } finally {
            if(input != null) {
                try {
                    input.close();
                }catch(Exception e) {
                }
            }
        }

        return briefingText;
    }

    /**
     * On screen 37 the character section is appended: chosenIndex on mission 1, otherwise the
     * mission's levelConfigs column 2.
     */
    private void showBriefing(int index) {
  
        try {
            String briefingText = this.loadBriefText(index);

            if(this.screenId == 37) {
                briefingText = briefingText + "\n\n" + this.strings[TEXT_CHARACTER_NAMES_INDEX] + "\n" + this.strings[88+(currentMission == ALT_LEVEL ? chosenIndex : this.levelConfigs[index][2])] + "\n" + this.strings[92+(currentMission == ALT_LEVEL ? chosenIndex : this.levelConfigs[index][2])] + "\n\n" + this.strings[58] + "\n" + this.strings[100+(currentMission == ALT_LEVEL ? chosenIndex : this.levelConfigs[index][2])];
            }

            this.textLines = textRenderer.wrapText(briefingText, 216, fontId, fontSize);
        } catch (Exception e) {
        }
 
    }

    /**
     * Reads the record in the same field order saveState writes it. An empty store or any read
     * error returns false, and the caller then starts a new game.
     */
    private boolean loadState() {
        RecordStore store = null;
        DataInputStream in = null;

        try {
            KeyMap.setStorageBusy(true);
            store = RecordStore.openRecordStore(saveStoreName, true);

            if(store.getNumRecords() == 0) {
                KeyMap.setStorageBusy(false);
                return false;
            }

            // Only record 1 is read. saveState replaces record 1 in place, or adds it to an empty
            // store, so the single record it writes is always record 1.
            byte[] data = store.getRecord(1);
            
            in = new DataInputStream(new ByteArrayInputStream(data));
            this.languageIndex = in.readByte();
            this.soundSetting = in.readByte();
            this.vibrationOn = in.readBoolean();
            this.progressBits = in.readByte();
            this.itemFlag = in.readByte();
            this.healthPacks = in.readByte();
            this.bombs = in.readByte();
            this.medKits = in.readByte();
            this.lastMission = in.readByte();
            // cellKinds must already hold 52 bytes, so screen 25 allocates it before calling this.
            in.read(this.cellKinds);
            in.read(this.saveBytes);
            this.unpackSaveValue();
            // Extra data is read only when KeyMap.hasExtraSaveData() is true, matching saveState.
            if(KeyMap.hasExtraSaveData()) {
                DebugOverlay.readState(in);
            }

            KeyMap.setStorageBusy(false);
        } catch (Exception e) {
            KeyMap.setStorageBusy(false);
            return false;
        } finally {
            try {
                if(in != null) {
                    in.close();
                }

                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }

    KeyMap.setStorageBusy(false);
    return true;
    }

    
    
    /**
     * Writes settings, progress, consumables, lastMission, all cells, saveValue and any extra data
     * into the single record.
     */
    private void saveState() {
        KeyMap.setStorageBusy(true);
        RecordStore store = null;
        DataOutputStream dataOut = null;

        try {
            store = RecordStore.openRecordStore(saveStoreName, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            dataOut.writeByte(this.languageIndex);
            dataOut.writeByte(this.soundSetting);
            dataOut.writeBoolean(this.vibrationOn);
            dataOut.writeByte(this.progressBits);
            dataOut.writeByte(this.itemFlag);
            dataOut.writeByte(this.healthPacks);
            dataOut.writeByte(this.bombs);
            dataOut.writeByte(this.medKits);
            dataOut.writeByte(this.lastMission);
            dataOut.write(this.cellKinds);
            this.packSaveValue();
            dataOut.write(this.saveBytes);
            if(KeyMap.hasExtraSaveData()) {
                DebugOverlay.writeState(dataOut);
            }

            byte[] record = out.toByteArray();
            // The store keeps one record, which loadState reads as record 1. It is replaced in
            // place, so a write that fails leaves the previous save.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, record, 0, record.length);
            } else {
                store.addRecord(record, 0, record.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if(dataOut != null) {
                    dataOut.close();
                }

                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

        KeyMap.setStorageBusy(false);
    }

    // stores the value as 13 characters, padded with leading spaces
    private void packSaveValue() {
       // A 13-digit millisecond time fills all 13 bytes. Shorter values get leading spaces, and
       // longer ones keep only their first 13 characters.
       String strValue = "" + this.saveValue;
        while(true) {
            if(strValue.length() < 13) {
                strValue = " " + strValue;
                continue;
            }
           
            for(int i = 0; i < 13; ++i) {
                this.saveBytes[i] = (byte)strValue.charAt(i);
            }

            return;
        }
    }

    
    /**
     * Spaces are trimmed before parsing, and text that does not parse sets 0.
     */
    private void unpackSaveValue() {
        String strValue = "";
        
        for(int i = 0; i < 13; ++i) {
            strValue = strValue + (char)this.saveBytes[i];
        }

        strValue = strValue.trim();
      
        try {
            this.saveValue = Long.parseLong(strValue);
          
        } catch (NumberFormatException e) {
            this.saveValue = 0L;
   
        }

    
    
}

    private void resetProgress() {
        this.progressBits = 0;
        this.itemFlag = 0;
        this.healthPacks = 0;
        this.bombs = 0;
        this.medKits = 0;
        this.lastMission = 0;
        this.characterIndex = 0;
        this.chosenIndex = 0;
        this.resetCellKinds();
        this.hasSavedGame = false;
        // The wipe is saved before currentMission and flagSlots are set, and those are not part of
        // the record.
        this.saveState();
        this.currentMission = ALT_LEVEL;
        this.flagSlots[0] = 1;
        this.flagSlots[1] = -1;
        this.flagSlots[2] = -1;
    }

    /**
     * Deletes and recreates the store so that it holds exactly one record with the language index
     * as an int.
     */
    private static void saveLangCode(int languageCode) {
        RecordStore store = null;

        try {
            RecordStore.deleteRecordStore(langStoreName);
        } catch (Exception e) {
        }

        DataOutputStream dataOut = null;

        try {
            store = RecordStore.openRecordStore(langStoreName, true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(out);
            dataOut.writeInt(languageCode);
            byte[] record = out.toByteArray();
            store.addRecord(record, 0, record.length);
        } catch (Exception e) {
        } finally {
            try {
                if(store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }

        }

    }

     /**
      * colorMode 0 draws white and any other value the grey 9868950. SpriteLoader.colorMode is
      * static, so it is set before every call.
      */
     private static void drawColoredText(Graphics g, String str, int x, int y, int width, int anchor, int font, int colorMode) {
        if(colorMode == 0) {
            g.setColor(16777215);
            SpriteLoader.colorMode = colorMode;
        } else {
            g.setColor(9868950);
            SpriteLoader.colorMode = colorMode;
        }

        textRenderer.drawText(g, str, x, y, width, anchor, font);
    }

    /**
     * The scroll offset goes to SpriteLoader.drawTextBox, and the clip is reset afterward.
     */
    private void drawScrollingText(Graphics g, String str, int x, int y, int width, int anchor, int font, int scroll, int spread, int offset) {
        textRenderer.drawTextBox(g, str, x, y, width, anchor, font, scroll, 0x14, 0);
 
        g.setClip(0, 0, this.screenWidth, this.screenHeight);
    }

    /**
     * Records the mapped key and ORs its direction bit into heldKeys. Arrow keys and digits 2, 4,
     * 6, 8 and 5 share the same bits. Any other key only sets keyCode.
     */
    protected final void keyPressed(int key) {
        this.keyCode = this.mapKey(key);
        if(this.keyCode != Canvas.LEFT && this.keyCode != Canvas.KEY_NUM4) {
            if(this.keyCode != Canvas.RIGHT && this.keyCode != Canvas.KEY_NUM6) {
                if(this.keyCode != Canvas.UP && this.keyCode != Canvas.KEY_NUM2) {
                    if(this.keyCode != Canvas.DOWN && this.keyCode != Canvas.KEY_NUM8) {
                        if(this.keyCode == Canvas.FIRE || this.keyCode == Canvas.KEY_NUM5) {
                            this.heldKeys = (byte)(heldKeys | 0x10);
                        }

                        return;
                    }

                    this.heldKeys = (byte)(heldKeys | 8);
                    return;
                }

                this.heldKeys = (byte)(heldKeys | 4);
                return;
            }

            this.heldKeys = (byte)(heldKeys | 2);
            return;
        }

        this.heldKeys = (byte)(heldKeys | 1);
    }

    /**
     * Returns KEY_NUM5 for the key KeyMap names as fire. Game-action codes, and keys whose
     * getGameAction is a direction or fire, map to those Canvas constants, and anything else
     * passes through unchanged.
     */
    private int mapKey(int key) {
        if(KeyMap.getFireKeyCode() != -1 && KeyMap.getFireKeyCode() == key) {
            return Canvas.KEY_NUM5;
        } else {
            int ret = 0;

            switch(key) {
                case 0:
                    ret = 0;
                    break;
                case Canvas.UP:
                    ret = Canvas.UP;
                    break;
                case Canvas.LEFT:
                    ret = Canvas.LEFT;
                    break;
                case Canvas.RIGHT:
                    ret = Canvas.RIGHT;
                    break;
                case Canvas.DOWN:
                    ret = Canvas.DOWN;
                    break;
                case Canvas.FIRE:
                    ret = Canvas.FIRE;
                    break;
                default:
                    try {
                        switch(this.getGameAction(key)) {
                            case Canvas.UP:
                                ret = Canvas.UP;
                                break;
                            case Canvas.LEFT:
                                ret = Canvas.LEFT;
                                break;
                            case Canvas.RIGHT:
                                ret = Canvas.RIGHT;
                                break;
                            case Canvas.DOWN:
                                ret = Canvas.DOWN;
                                break;
                            case Canvas.FIRE:
                                ret = Canvas.FIRE;
                        }
                    } catch (Exception e) {
                    }
            }

            // A result of 0 means no mapping was found, so the raw key is returned.
            if(ret == 0) {
                ret = key;
            }

            return ret;
        }
    }

    protected final void keyReleased(int key) {
        this.keyReleasedCode = this.mapKey(key);
    }

    private boolean canPlayerAct() {
        // bombActive is a one-shot flag and is cleared as it is read. Without it, this is true only on
        // screen 6 while health is above 0.
        if(MissionsCanvas.bombActive) {
            MissionsCanvas.bombActive = false;
            return true;
        } else {
            return this.screenId == 6 && this.health > 0;
        }
    }

    
    private int alignedTextX(int anchor, int x) {
        // For anchor 1 this is offsetX minus 4. Otherwise it is x plus 4, so 3 gives 7.
        return anchor != 1 ? x + 4 : this.offsetX - 4;
    }

    
    /**
     * Runs when fire is released or a direction key is pressed. It shoots character 3's charge and
     * ends character 2's automatic fire, and does nothing during a flash or outside states 1 to 4.
     */
    private void releaseFire()
    { 
            if (this.flashMode == 1 || this.actionState != STATE_ATTACK && this.actionState != STATE_WALKING && this.actionState != STATE_ATTACK_ALT && this.actionState != STATE_ATTACK_CHARGED) {
                return;
            }

            if(this.ammo > 0) {
                boolean hit;
                int tail;
                int dmg;

                if(this.characterIndex == 3) {
                    if(!this.active) {
                        return;
                    }

                    dmg = this.computeDamage();
                    
                    tail = 0;
                    // A full charge, 10 with the default maxShotCharge, hits with the strong flag and a
                    // particle tail of 10.
                    if(this.shotCharge == this.maxShotCharge) {
                        hit = this.hitUnit(this.currentSlot, dmg, true, false);
                        tail = 10;
                    } else {
                        hit = this.hitUnit(this.currentSlot, dmg, false, false);
                    }

                    if(hit) {
                        this.chargedShotHits += 1;
                        this.ammo--;
                        this.active = false;
                        this.actionState = STATE_IDLE;
                        this.shotCharge = 0;
                        this.showHitMarker = true;
                        this.spawnParticles(this.targetX, this.targetY, 10, tail);
                    }
                }

                if(this.characterIndex == 2) {
                    this.active = false;
                    this.actionState = STATE_IDLE;
                }
            }
    }

    /**
     * Draws a framed list of up to visibleItems rows 20 px apart. In paged mode a page advances by
     * visibleItems - staticRows entries, so staticRows lines repeat between pages. Example: 12
     * lines, 10 rows, no static rows and pageIndex 2 are clamped to page 1.
     */
    private void drawScrollableList(Graphics g, int x, int y, int width, int visibleItems, int staticRows, String[] items, int bgFillColor, boolean paged, int textAlign) {
        int itemCount = 0;

        // In state 12 with an entry highlighted, the list scrolls one row at a time
        if (screenId == 12 && highlightedEntry > -1) {
          staticRows = visibleItems-1;
        }

        // draw list
        drawGradientFrame(g,x,y, width, 5 + (20 * visibleItems),-1,2);

        int totalGroups = 0;

        if (items != null) {
          // if scrolling is needed
          if (paged) {
             // calculate total scrolling slots
            if (pageIndex < 0) { 
              pageIndex = 0; 
            }
            else {
                if (items.length == visibleItems) {
                  pageIndex = 0;
                }
                // minus empty rows etc
                else if (pageIndex * visibleItems >= items.length) { 

                    byte pagePos = pageIndex;

                    if (staticRows != 0) {
                        int base;
                        pageIndex = 0;
                        while (true) {
                            base = pageIndex * (visibleItems - staticRows);

                            while ((base < items.length) && (itemCount < visibleItems)) {
                                if ((itemCount != 0) || (!"".equals(items[base]) && !"\n".equals(items[base]))) {
                                    if ((base < items.length) && (items[base] != null)) {
                                        itemCount++;
                                    }
                                }
                                base++;
                            }

                            if (base >= items.length) {
                                break;
                            }

                            itemCount = 0;
                            pageIndex++;
                        }
                    }
                    else {
                        pageIndex = (byte) ((items.length - 1) / visibleItems);
                    }

                    if (pagePos < pageIndex) {
                        pageIndex = pagePos;
                    }
                }
            }
            
            int r=0, s;

            for (s = pageIndex * (visibleItems - staticRows); (s < items.length) && (r < visibleItems); s++) {
                // A page never starts with an empty line, because blank entries are skipped on the
                // first row.
                if ((r != 0) || (!"".equals(items[s]) && !"\n".equals(items[s]))) {

                    if ((s < items.length) && (items[s] != null)) {
                        if (items[s].startsWith("[alt]")) {
                            drawColoredText(g, items[s].substring(5), alignedTextX(textAlign,x), 4 + y + (r * 20), panelWidth, textAlign, fontId, 3);
                        }
                        else { 
                          // In state 18 the last entry of textLines is replaced by the scrolling
                          // footerText.
                          if (screenId == 18) {
                            if (s != textLines.length-1) {
                              drawColoredText(g, items[s], alignedTextX(textAlign,x), 4 + y + (r * 20), panelWidth, textAlign, fontId, 0);
                            }
                            else{
                              g.setColor(0xffffff);
                              drawScrollingText(g, footerText, 8 + offsetX, 4 + y + (r * 20), panelWidth - 16 - 9, 1, fontId, (frameCount)<<1, 20, 0);
                            }
                          } else {
                            // On screen 21 a line starting with one of two speaker prefixes gets
                            // that prefix drawn 1 px lower right in the second color, then the
                            // whole line on top, as a shadow.
                            if (screenId == 21) {
                              if (items[s].startsWith("LEON:")) {
                                g.setColor(0x787878);
                                drawColoredText(g, "LEON:", alignedTextX(textAlign,x)+1, 4 + y + (r * 20)+1, panelWidth, textAlign, fontId, 3);
                                g.setColor(0xffffff);
                              } else if (items[s].startsWith("INGRID:")) {
                                g.setColor(0x787878);
                                drawColoredText(g, "INGRID:", alignedTextX(textAlign,x)+1, 4 + y + (r * 20)+1, panelWidth, textAlign, fontId, 3);
                                g.setColor(0xffffff);
                              } 
                            }
                            drawColoredText(g, items[s], alignedTextX(textAlign,x), 4 + y + (r * 20), panelWidth, textAlign, fontId, 0);
                          }
                        }
                        r++;
                    }
                }
            }

            // Bit 1 marks earlier pages and bit 2 more entries below. Each shows a blinking arrow
            // on the right edge.
            byte b = (byte) ((pageIndex != 0) ? 1 : 0);
  

            if (s < items.length) {
                b = (byte) (b | 2);
            }

            if (b != 0) {

                if (paged) {
                    g.setColor(bgFillColor);
                    g.fillRect((x + width) - 9, y + 2, 9, (visibleItems * 20) + 2);
                }
                if (((b & 1) != 0) && (frameCount % 15 != 1)) {
                    drawArrow(g, x + width - 9 + 1, y + 3, 0);
                }
                if (((b & 2) != 0) && (frameCount % 15 != 1)) {
                    drawArrow(g, x + width - 9 + 1, y + (visibleItems * 20) - 2, 1);
                }
            }
          } else {

            // Without scrolling, the first visibleItems non-null items are drawn at x + 4 and
            // mainMenuSelection is not applied to the main text.
            for (int m = 0; (m < items.length) && (totalGroups < visibleItems); m++) {

                if ((m < items.length) && (items[m] != null)) {
                  if (items[m].startsWith("[alt]")) {
                    drawColoredText(g, items[m].substring(5), 4 + x, 4 + y + (totalGroups * 20), panelWidth, textAlign, fontId, 3);
                  } else{
                    if (screenId == 21) {
                      if (items[m].startsWith("LEON:")) {
                        g.setColor(0x787878);
                        drawColoredText(g, "LEON:", alignedTextX(textAlign,x)+1, 4 + y + (totalGroups * 20)+1, panelWidth, textAlign, fontId, 3);
                        g.setColor(0xffffff);
                      } else if (items[m].startsWith("INGRID:")) {
                        g.setColor(0x787878);
                        drawColoredText(g, "INGRID:", alignedTextX(textAlign,x)+1, 4 + y + (totalGroups * 20)+1, panelWidth, textAlign, fontId, 3);
                        g.setColor(0xffffff);
                      } 
                    }
                    drawColoredText(g, items[m], 4 + x, 4 + y + (totalGroups * 20), panelWidth, textAlign, fontId, 0);
                  }
                  totalGroups++;
                }
            }
          }
        }
    }

    /**
     * direction picks the point: 0 up, 1 down, 2 left, 3 right; each is a four-step triangle 7 px across.
     * Any other value draws nothing.
     */
    private static void drawArrow(Graphics g, int x, int y, int direction) {
        int c = 1;
        int d = 3;

        g.setColor(0xffffff);
        if (direction == 0) {

            c = 1;
            d = 3;
            for (int v = 0; v < 4; v++) {
                g.fillRect(x + d, y + v, c, 1);
                c += 2;
                d--;
            }
        } else if (direction == 1) {

            c = 1;
            d = 3;
            for (int v = 4; v > 0; v--) {
                g.fillRect(x + d, y + v, c, 1);
                c += 2;
                d--;
            }
        } else if (direction == 2) {
            c = 1;
            d = 3;

            for (int v = 0; v < 4; v++) {
                g.fillRect(x + v, y + d, 1, c);
                c += 2;
                d--;
            }
        } else if (direction == 3) {

            c = 1;
            d = 3;
            for (int v = 4; v > 0; v--) {
                g.fillRect(x + v, y + d, 1, c);
                c += 2;
                d--;
            }
        }
    }

    /**
     * Each call advances colorIndex, so the 15-color pulse repeats every 15 draws. Screen 33 uses
     * solid green instead.
     */
    private void drawPulseRect(Graphics g, int x, int y, int width, int height) {
        int[] c = {0xD80000, 0xE01818, 0xE03030, 0xE84848, 0xE86060, 0xF07878, 0xF89090, 0xFFA8A8, 0xF89090, 0xF07878, 0xE86060, 0xE84848, 0xE03030, 0xE01818, 0xD80000};

        colorIndex = (byte) ((colorIndex + 1) % c.length);

        if (screenId == 33) {
            g.setColor(0x00FF00);
        } else {
            g.setColor(c[colorIndex]);
        }
        g.fillRect(x, y, width, height);
    }

    /**
     * Draws a 174 by 39 panel with the mission number and a name that scrolls when wider than 150
     * px. style 0 adds tile 16 and the second text color.
     */
    private void drawInfoPanel(Graphics g, int number, String text, int x, int y, int style, boolean active) {
        marqueeOffset += 2;

        g.setColor(0x000000);
        g.fillRect(x, 67, 174, 39);

        g.setColor(90, 90, 90);
        g.fillRect(x, 67, 20, 39);
        drawGradientFrame(g, x, 67, 174, 39,-1,2);

        if (style == 0) {
            drawSpriteTile(g, 16, x - 5, 75);
        }
        drawColoredText(g, strings[24] + " " + number, x + 20 + 3, 68, 0, 4, fontId, (style != 0) ? 0 : 3);
        int textWidth = textRenderer.stringWidth(text, fontId);
        g.setClip(x + 20 + 1, 89, 150, 20);

        // scroll text that is wider than the panel
        if ((marqueeOffset > 0) && (textWidth > 150)) {
            int loopWidth = textWidth + 33;
            // Two copies spaced by the text width plus a 33 px gap make the scroll wrap without a
            // jump; e.g. width 200 gives a 233 px period, so at marqueeOffset 250 the copies start 17
            // px left and 216 px right of the text origin.
            drawColoredText(g, text, x + 20 + 3 - (marqueeOffset % loopWidth), 89, 0, 4, fontId, (style != 0) ? 0 : 3);
            drawColoredText(g, text, x + 20 + 3 + loopWidth - (marqueeOffset % loopWidth), 89, 0, 4, fontId, (style != 0) ? 0 : 3);
        } else {
            drawColoredText(g, text, x + 20 + 3, 89, 0, 4, fontId, (style != 0) ? 0 : 3);
        }

        g.setClip(0, 0, screenWidth, screenHeight);
    }

    private void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Tile n sits at column n % 4 and row n / 4 of the 32 by 24 grid, so tile 6 is read from x 64,
     * y 24.
     */
    private void drawSpriteTile(Graphics g, int tile, int x, int y) {
        g.drawRegion(iconsImage, (tile % 4) << 5, (tile / 4) * 24, 32, 24, 0, x, y, 20);
    }

    private void addParticle(int[] particle) {
        if (particleCount < MAX_PARTICLES) {
            particles[particleCount++] = particle;
        }
    }

    private void spawnParticles(int x, int y, int effect, int extra) {
        // Every burst replaces the previous one, since the pool is cleared first.
        clearParticles();

        switch (effect) {
            case 10: {
                // addParticle caps the total at MAX_PARTICLES however large extra is.
                int count = randomInt(10) + extra;

                for (int i = 0; i < count; i++) {
                    int[] p = new int[11];
                    p[PT_X] = x - 1;
                    p[PT_Y] = y;
                    // particleSettings row per character: [0] life, [1] speed range, [2] gravity percent.
                    // The remainder keeps the sign of nextInt, so speeds spread both ways within
                    // plus or minus range - 1.
                    p[PT_VX] = random.nextInt() % particleSettings[characterIndex][1];
                    p[PT_VY] = random.nextInt() % particleSettings[characterIndex][1];
                    p[PT_GRAVITY] = particleSettings[characterIndex][2];
                    if (characterIndex == 1) {
                        p[PT_SIZE] = ((randomInt(10) < 4) ? 2 : 1);
                    } else {
                        p[PT_SIZE] = ((randomInt(10) < 1) ? 2 : 1);
                    }
                    if (fastColors) {
                        // Shot particles start with red 150 to 249 and a little blue, and fade
                        // toward 0xFFFFAA.
                        p[PT_BASE_COLOR] = (randomInt(100) + 150 << 16) | randomInt(20);
                    } else {
                        p[PT_BASE_COLOR] = (randomInt(30) + 220 << 16) | (randomInt(30) + 220 << 8) | randomInt(20);
                    }
                    p[PT_FADE_COLOR] = 0xFFFFAA;
                    p[PT_AGE] = 0;
                    p[PT_LIFE] = particleSettings[characterIndex][0];
                    p[PT_ACTIVE] = 1;

                    addParticle(p);
                }
                return;
            }
            case 11: {
                // The bomb burst is always 30 particles with life 19 and a wider spread.
                for (int i = 0; i < 30; i++) {
                    int[] p = new int[11];
                    p[PT_X] = x - 1;
                    p[PT_Y] = y;
                    p[PT_VX] = random.nextInt() % 800;
                    p[PT_VY] = random.nextInt() % 800;
                    p[PT_GRAVITY] = 85;
                    p[PT_SIZE] = ((randomInt(10) < 5) ? 2 : 1);
                    p[PT_BASE_COLOR] = randomInt(155) + 100 << 16 | randomInt(155) << 8 | randomInt(100);
                    p[PT_FADE_COLOR] = 0xffffff;
                    p[PT_AGE] = 0;
                    p[PT_LIFE] = 19;
                    p[PT_ACTIVE] = 1;

                    addParticle(p);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Position moves by velocity times age / 100, and gravity percent damps the velocity each
     * step, with vertical velocity getting +5 first. Age rises 2 per frame, so life 9 ends on the
     * sixth update.
     */
    private void updateParticles() {
        int[] p;

        for (int i = 0; i < MAX_PARTICLES; i++) {
            p = particles[i];
            if (p[PT_ACTIVE] == 1) {
                p[PT_X] += (p[PT_VX] * p[PT_AGE]) / 100;
                p[PT_Y] += (p[PT_VY] * p[PT_AGE]) / 100;
                p[PT_VY] = ((p[PT_VY] + 5) * p[PT_GRAVITY]) / 100;
                p[PT_VX] = (p[PT_VX] * p[PT_GRAVITY]) / 100;

                if (++p[PT_AGE] > p[PT_LIFE]) {
                    p[PT_ACTIVE] = 0;
                }
                p[PT_AGE]++;
            }
        }

    }

    private void clearParticles() {
        for (int i = 0; i < MAX_PARTICLES; i++) {
            particles[i][PT_ACTIVE] = 0;
        }
        particleCount = 0;
    }

    /**
     * Color moves in a straight line from base to fade over PT_LIFE, with the per-age step divided
     * first. Red 200 toward 255 over life 9 steps by -6 and gives 224 at age 4.
     */
    private void drawParticles(Graphics g) {
        int[] p;

        for (int i = 0; i < MAX_PARTICLES; i++) {
            p = particles[i];
            if (p[PT_ACTIVE] == 1) {
                if ((p[PT_FADE_COLOR] < 0) || (p[PT_AGE] == 0)) {
                    g.setColor(p[PT_BASE_COLOR]);
                } else if (p[PT_AGE] >= p[PT_LIFE]) {
                    g.setColor(p[PT_FADE_COLOR]);
                } else {
                    int rgbBase_r = (p[PT_BASE_COLOR] >> 16) & 0xFF;
                    int rgbBase_g = (p[PT_BASE_COLOR] >> 8) & 0xFF;
                    int rgbBase_b = p[PT_BASE_COLOR] & 0xFF;

                    int rgbFade_r = (p[PT_FADE_COLOR] >> 16) & 0xFF;
                    int rgbFade_g = (p[PT_FADE_COLOR] >> 8) & 0xFF;
                    int rgbFade_b = p[PT_FADE_COLOR] & 0xFF;

                    g.setColor(
                      rgbBase_r - ((rgbBase_r - rgbFade_r) / p[PT_LIFE]) * (p[PT_AGE]),
                      rgbBase_g - ((rgbBase_g - rgbFade_g) / p[PT_LIFE]) * (p[PT_AGE]),
                      rgbBase_b - ((rgbBase_b - rgbFade_b) / p[PT_LIFE]) * (p[PT_AGE]));
                }
                g.fillRect(offsetX + p[PT_X], p[PT_Y], p[PT_SIZE], p[PT_SIZE]);
            }
        }
    }

    /**
     * Returns 0 to i - 1. An i of 0 throws ArithmeticException.
     */
    private static int randomInt(int i) {
        return Math.abs(random.nextInt() % i);
    }

    /**
     * Hiding the canvas stops audio and sends a running mission to the pause menu 10 and the loss
     * screen to its menu 7.
     */
    protected final void hideNotify() {

        if (audioPlayer != null) {
            this.audioPlayer.stop();
        }
        if (this.screenId == 6) {
            this.setState((byte) 10);
        } else if (this.screenId == 9) {
            this.setState((byte) 7);
        }
    }

    protected final void showNotify() {
    }

    public static void log(String s) {
        System.out.println(s);
    }

    /**
     * Pulses with wall time: cycle rises from 0 to 16 and back over 32 steps of 50 ms. Eight 15-px
     * bands on each side mirror toward the center and grow brighter toward it, at least 16.
     */
    private void drawSelectionBar(Graphics g, int startY) {
        int cycle = (int) (System.currentTimeMillis() / 50 % 32);
        if (cycle > 16) {
            cycle = 32 - cycle;
        }
        
        for (int i = 0; i < 8; i++) {
            int intensity = (cycle * 7) + 95 - (16 - i) * 5;
            if (intensity < 16) {
                intensity = 16;
            }
            g.setColor((intensity << 16) | ((intensity * 95 / 110) << 8) | (intensity * 81 / 110));
            g.fillRect(i * (15) + offsetX, startY - 1, (15), (3 + 15));
            g.fillRect((15 - i) * (15) + offsetX, startY - 1, (15), (3 + 15));
        }
    }

    private static String getMoreGamesLink() {
        if (!KeyMap.isMoreGamesEnabled()) {
            return null;
        } else {
            return midlet.getAppProperty("GetMoreGames-Link");
        }
    }

    private static boolean openUrl(String url) {
        try {
            midlet.platformRequest(url);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Confirmation screens and the ending draw no frame. Otherwise sides are drawn solid, and the
     * top and bottom lines in segments of frameWidth / 30 that brighten 11 per segment toward the
     * middle and darken after it, between 90 and 255.
     */
    private void drawGradientFrame(Graphics g, int x, int y, int frameWidth, int frameHeight, int frameColor, int lineWidth) {

        switch (screenId) {
            case 19:
            case 22:
            case 23:
            case 24:
            case 32:
            case 34:
                return;
            default:
                int width = frameWidth / 2 / 15;
                int color = 0x5a;

                g.setColor(90, 90, 90);

                g.fillRect(x, y, lineWidth, frameHeight);
                g.fillRect(x + frameWidth - lineWidth, y, lineWidth, frameHeight);

                for (int i = lineWidth; i < frameWidth; i += width) {
                    if (i + width > frameWidth) {
                        width = frameWidth - i;
                    }

                    if (i < frameWidth / 2) {
                        color += 11;
                    } else {
                        color -= 11;
                    }

                    if (color < 0x5a) {
                        color = 0x5a;
                    }
                    if (color > 0xff) {
                        color = 0xff;
                    }
                    g.setColor(color, color, color);

                    g.fillRect(x + i, y, width, lineWidth);
                    g.fillRect(x + i, y + frameHeight - lineWidth, width, lineWidth);
                }
                return;
        }
    }

    /**
     * A missing resource makes read throw, so bytesRead stays 0 and decodeResourceText clears
     * helpText.
     */
    private void loadResource(String name) {
        try {
            resourceStream = getClass().getResourceAsStream(name);
        } catch (Exception e) {
        }

        try {
            // fill the buffer until the stream ends or the buffer is full
            bytesRead = 0;
            int b;
            // When the buffer is full the requested length is 0, read returns 0 and the loop ends.
            while ((b = resourceStream.read(buffer, bytesRead, buffer.length - bytesRead)) > 0) {
                bytesRead += b;
            }
        } catch (Exception e) {
        }

        try {
            resourceStream.close();
            resourceStream = null;
        } catch (Exception e) {
        }
    }

    /**
     * Each byte becomes one char. Bytes above 127 become chars 0xFF80 to 0xFFFF through sign
     * extension.
     */
    private void decodeResourceText() {
        if (buffer != null && bytesRead > 0) {
            char[] tmp = new char[bytesRead];

            for (int i = 0; i < bytesRead; i++) {
                tmp[i] = (char) buffer[i];
            }
            helpText = new String(tmp);
        } else {
            // Nothing read clears helpText.
            helpText = null;
        }
    }

    /**
     * Releases audio through the static AudioPlayer.release.
     */
    public final void releaseResources() {
        AudioPlayer.release();
    }
}
