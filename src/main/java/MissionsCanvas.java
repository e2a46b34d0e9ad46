import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * As a Runnable, an instance can be handed to a Thread, while drawing and key input come through
 * the Canvas it extends.
 */
public final class MissionsCanvas extends Canvas implements Runnable {

    private boolean renamedIconVisible = false;

    private int backgroundLoadState = 0;

    private int pauseCountdown = 0;

    /**
     * Static, so one MIDlet reference is shared by every instance of this canvas.
     */
    private static MissionsMIDlet midlet;

    private int screenWidth;

    private int screenHeight;

    private int lootTextTimer;

    private int physicsTickPhase;

    private int screenCenterX;

    private int labelWidth;

    private String locationLabel;

    private int labelYOffset;

    /**
     * Static, so all instances draw from a single Random sequence.
     */
    private static Random rnd;

    private int framesSinceDepletion;

    private long startTicks;

    private long ticks;

    private long ticks2;

    private long ticksSinceDepletion;

    private int secondCounter;

    private static String iniFile = "re2d2";

    private static String logFile = "lang";

    private String[] rankLabels;

    /**
     * Public and non-final, so code outside this class can change it at any time; it starts at 2.
     */
    public byte gamma = 2;

    private boolean effectsFlag = true;

    private boolean healthDirty;

    private byte screensElapsed;

    private byte levelsDone;

    private boolean sfxOn = true;

    private long ticksPausedTotal;

    /**
     * Thirteen byte slots, so each stored x must lie in -128..127.
     */
    private byte[] leftXs = new byte[13];

    private Image levelOverlay;

    private Image[] imgShields;

    private Image[] watchImgs;

    private Image backdropImage;

    private Image consumeSkip;

    private Image logo;

    private Image btnImg;

    private Image introOverlay;

    private Image introImage;

    private Image cursorImage;

    private Image borderImage;

    private byte fillAlpha;

    private byte eventIndex;

    private byte scrollProgress2;

    private byte nextState;

    private int[][] dropItems;

    /**
     * Nine entries, the same count as the rows of characterBoxes and chanceTable and the entries
     * of animSequences; rows 5 and 8 stand apart in all four: 0 here, all 100 in chanceTable, and
     * empty sequences at positions 1 and 3 in animSequences.
     */
    private int[] heightOfLayer = {16, 16, 60, 60, 72, 0, 16, 16, 0};

    /**
     * Six values per row, stored as bytes, so every value must stay within -128..127; rows 6 and 7
     * repeat rows 0 and 1 exactly.
     */
    private static final byte[][] characterBoxes = {{25, 2, 39, 38, 35, 14}, {25, 8, 39, 40, 27, 19}, {67, 30, 87, 78, 26, 65},
            {49, 23, 69, 62, 26, 51}, {79, 29, 93, 71, 26, 42}, {28, 15, 55, 62, 26, 36}, {25, 2, 39, 38, 35, 14},
            {25, 8, 39, 40, 27, 19}, {28, 15, 48, 62, 26, 44}};

    // Frame rectangles referenced by index from animSequences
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
    private static final short[][][] animSequences = {{{12, 13, 14, 13}, {7, 8, 9, 10, 11},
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

    private boolean bossDefeated;

    private boolean onLadder;

    private boolean onSpring;

    private byte numLives = 15;

    private byte jumpsRemaining;

    private int frameCountAlt;

    private int baseSpeed;

    private int projectileSpeed = 3;

    private int targetX = -1;

    private int targetY = 2;

    private int bonusTextTimer2;

    private int maxdurationSubtester;

    private int frameCount2;

    private int subtCursposX = 10;

    private boolean animating2;

    private int attackAnimStage;

    private long subtesterStartTime;

    private boolean subtesterFinished;

    private int attackCooldown = 0;

    /**
     * Nine byte offsets that run 2, 3, 4, 3, 2, 1, 0, 1, 2, staying within 0..4. The first and
     * last are both 2, so wrapping from index 8 back to 0 repeats that value for one step.
     */
    private byte[] waveOffsets = {2, 3, 4, 3, 2, 1, 0, 1, 2};

    /**
     * Valid values are 0..8 while it indexes waveOffsets; 9 or more would throw
     * ArrayIndexOutOfBoundsException.
     */
    private byte waveIndex = 0;

    private boolean subtesterRunning;

    private boolean allowFire;

    /**
     * Four rows of twelve offsets each. In every row the first six rise from 0, and the last six
     * run from negative values up to one positive value, so the two halves cannot be merged or
     * sorted together.
     */
    private int[][] columnOffsets = {{0, 61, 110, 158, 202, 261, -48, -37, -32, -17, -6, 50},
            {0, 45, 88, 131, 178, 238, -63, -42, -37, -14, -4, 59},
            {0, 60, 104, 138, 179, 240, -66, -41, -29, -15, -3, 63},
            {0, 67, 116, 157, 201, 264, -60, -38, -30, -15, -9, 59}};

    /**
     * Four entries, matching the row count of columnOffsets and the entry count of progress.
     */
    private byte[] stepSizes = {8, 2, 30, 12};

    /**
     * Five entries of three {dx, dy} steps each. On a Canvas, y grows downward, so dy going -2,
     * -5, -9 moves further up at each step; entry 0 drifts right, entry 2 goes straight up, and
     * entries 3 and 4 are identical and drift left.
     */
    private int[][][] trajectorySteps = {{{1, -2}, {2, -5}, {3, -9}}, {{0, -2}, {1, -5}, {1, -9}}, {{0, -2}, {0, -3}, {0, -9}},
            {{0, -2}, {-1, -5}, {-1, -9}}, {{0, -2}, {-1, -5}, {-1, -9}}};

    /**
     * Nine rows of five values each, all between 0 and 100; any value above 127 would not fit in a
     * byte. Rows 0, 1, 6 and 7 are identical, and rows 5 and 8 are 100 in every column.
     */
    private static final byte[][] chanceTable = {{34, 50, 16, 100, 50}, {34, 50, 16, 100, 50}, {20, 34, 16, 100, 50},
            {20, 34, 16, 100, 50}, {6, 12, 3, 25, 10}, {100, 100, 100, 100, 100}, {34, 50, 16, 100, 50},
            {34, 50, 16, 100, 50}, {100, 100, 100, 100, 100}};

    /**
     * Four entries, each a pair of five-value arrays; both inner arrays must keep the same length,
     * because value i of the first lines up with value i of the second.
     */
    private int[][][] progress = {{{57, 82, 104, 137, 170}, {58, 59, 64, 61, 57}},
            {{44, 77, 103, 144, 173}, {70, 71, 77, 72, 67}}, {{40, 73, 103, 135, 171}, {71, 72, 78, 72, 70}},
            {{44, 72, 103, 141, 173}, {71, 73, 78, 73, 73}}};

    private int posX;

    private int posXinLevel;

    private int posY;

    private int levelTargetX;

    private int levelTargetY;

    private boolean scrollMap;

    private byte charge;

    private byte coins;

    private byte maxHealth = 5;

    private int currentAnim;

    private byte healthLeft;

    private byte numkeys;

    private byte nextKeyFrame;

    private byte ammoInClip;

    private byte coinTotal;

    private byte doors;

    private byte lastDoorEntered;

    private int moveSpeed;

    private byte menuOpen;

    private byte acceleration;

    private byte horizontalSpeed;

    private boolean tutorialOn;

    private boolean[] bonusFlags;

    private byte tempLives;

    private byte spawnDelay;

    private long levelStartTime;

    private int scrollThreshold;

    private int verticalMoving;

    private int currentRow;

    private byte msgTimer;

    private byte phase;

    private byte topVisibleLayer;

    private byte prevHealth;

    private byte damageCountDown;

    private byte moveMode;

    private boolean justRestoredHP;

    private boolean inBossVicinity;

    private byte freezeState;

    private int horizontalMoving = 0;

    private int ghostX;

    private int ghostY;

    /**
     * Static, so the value is shared by every instance and outlives any single canvas while the
     * class stays loaded.
     */
    private static int levelNum;

    /**
     * Packed 0xRRGGBB ints: they run from 0x00FF00 (65280) through 0xFFFF00 (16776960) to 0xFF0000
     * (16711680). The last two entries are the same red, so the final step adds no new colour.
     */
    private static final int[] gradientColors = {65280, 10551040, 13827840, 16776960, 16765440, 16752640, 16737280, 16711680,
            16711680};

    /**
     * Twenty-four x/y pairs; entries 18 to 22 repeat entries 0 to 4, and entry 23 repeats entry
     * 15. Negative x values place a marker left of the origin it is measured from.
     */
    private static final short[][] markerPositions = {{-2, 62}, {34, 50}, {74, 38}, {117, 48}, {156, 61}, {-39, 63}, {19, 55},
            {50, 55}, {81, 63}, {99, 63}, {-52, 22}, {-16, 6}, {29, 11}, {71, 6}, {111, 18}, {65, 39}, {164, 48},
            {70, 35}, {-2, 62}, {34, 50}, {74, 38}, {117, 48}, {156, 61}, {65, 39}};

    /**
     * Seventeen layouts of five slots each; a slot holds one or two byte triples. Layout 8 is
     * identical to layout 1, and the third value of every triple lies in 0..4.
     */
    private static final byte[][][][] spriteLayouts = {{{{0, 0, 3}}, {{1, 1, 1}}, {{1, 2, 0}}, {{1, 3, 2}}, {{0, 4, 4}}},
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
     * Index 0 is an empty array, so reading any field of entry 0 throws
     * ArrayIndexOutOfBoundsException; entries 1 to 52 each hold nine ints, and entry 52 repeats
     * entry 1 field for field.
     */
    private static final int[][] missionData = {new int[0], {0, 1, 0, 5, 1, 30, 500, 0, 0}, {0, 1, 0, 6, 2, 30, 500, 45000, 1},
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

    private int currentMission;

    /**
     * Holds three entries in step with slotActive; both arrays must keep the same length.
     */
    private byte[] slotItems = new byte[3];

    private boolean[] slotActive = new boolean[3];

    private byte[] tileData;

    private int levelWidth;

    private byte currentPlan;

    private boolean levelPassed;

    private byte selectedItem;

    private byte selectedRow;

    private byte selectedColumn;

    private byte menuIndex;

    private boolean doorEntered;

    private byte gameMode;

    private byte difficulty;

    private byte hintIndex;

    private byte tutorialStep;

    private byte storyFrame;

    private int levelHeight;

    private byte menuSelection;

    private int timeOfHintShow;

    private boolean loadedImages;

    private int menuChoicesCount;

    private String[] rankLabelsOrange;

    private boolean g_showLevel;

    private int tutorImgNum;

    private Image[] imgMaps;

    private int[] chartime;

    private boolean g_loading;

    private int g_currentMaxMap;

    private Image[] numbers;

    private int glowPulseTimer;

    private Image[] imgMagnifed;

    private boolean g_gamePaused;

    private boolean returnToMenu;

    private int gemCount;

    private int progressPercent;

    private int animTimer;

    private byte loadingPhase;

    private int only_data_loading_state;

    private Image[] imgKit;

    /**
     * Declared final with no initializer, so every constructor must assign it exactly once before
     * returning, and nothing can reassign it afterwards.
     */
    private final short[][] frameTable;
}
