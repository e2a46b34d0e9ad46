import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Full-screen canvas that loads its resources in numbered steps and lays out a fixed-width panel
 * centred on the real screen. It keeps its MIDlet in a static field, so the last instance
 * constructed wins.
 */
public final class MissionsCanvas
        extends Canvas
        implements Runnable {
    private boolean paused = false;
    private int lockWidth = 0;
	private int frame = 0;
    private static MissionsMIDlet midlet;
    /**
     * Screen width
     */
    private int screenWidth;
    /**
     * Screen height
     */
    private int screenHeight;
    private int cameraX;
	
	private int bandHeight;
    /**
     * Width of the panel
     */
    private int panelWidth;
    /**
     * X position to start drawing the panel
     */
    private int offsetX;

    private String message;
	
    private static Random random;
	
    private boolean pendingInit = true;
	private Image[] elementImages;
	
	private Image[] iconImages;
    private Image backdropImage;
	
    private Image warpImage;
    private Image backgroundImage;
    private Image bannerImage;
    private Image bannerImage2;
	
    private Image cursorImage;
    private Image fontImage;
	
    private byte subState;
    private int[][] units;

    private boolean[] cellFlags;
	
	private byte[] cellKinds;

    private int elapsedTicks = 0;
    private int sceneIndex = 0;

    private boolean firstVisit = true;

	private String[] labels;

	private boolean clearOnStart = true;
	private int menuButtonCount = 6;
	private Image[] icons = new Image[menuButtonCount];
	private int[] cursor = new int[] { -1, -1 };
    private boolean iconsLoaded = false;
    private int hudIconCount = 6;
	private Image[] hudImages = new Image[hudIconCount];
	private int ingredientCount = 9;
	private Image[] ingredientImages = new Image[ingredientCount];

	private boolean creditsShown = false;
    private int creditsOffset = 0;
	private Image[] creditsImages = new Image[2];
	
    private final short[][] glyphWidths = new short[][]{
	{},
	{ 0, 1, 62, 80, 75, 0 },
	{ 47, 1, 46, 31, 46, 104 },
	{ 17, 5, 75, 104, 0, 0 },
	{ 18, 2, 37, 30, 0, 135 },
	{ 47, 1, 46, 31, 0, 104 },
	{ 2, 2, 43, 71, 92, 80 }

    };

    private final short[][] pieceOffsets = new short[][]{
		{},
		{ 93, 61 },
		{ 0, 142 },
		{ 0, 0 },
		{ 167, 134 },
		{ 0, 109 },
		{ 154, 61 }
    };
	
	private byte phase;

    private boolean musicOn = true;
    private String[] dialogLines = null;
    private int dialogIndex = 0;
    private boolean canUp;
    private boolean answered = false;
    private boolean hasSave = false;
    private byte mode = 0;
    private byte nextMode = 1;
    private byte lastMode = 2;
    private int scrollOffset = 0;
    private boolean hasHelp;
    private boolean displayEnabled;
    private String pendingKey;
    private boolean hasScroll = false;
        private Image sceneImage;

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
	
    private static com.capcomeuro.midp.SpriteLoader textRenderer;
    private static int modeFull = 0;
	private static int fontId = 1;
    private static int fontSize = 150;
    private String[] strings;
    private byte lastMenu = 0;
	/**
     * Help keys shortcuts strings lines
     */
    private String[] helpLines;
	/** About text. */
    private String aboutText;

    private String footerText;
	

    private String[] itemNames;
    private String[][] bootData;
    private String[] allNames;

    private String[] menuLabels;
    private AudioPlayer audioPlayer;
	private int shakeX = 0;

    private int shakeY = 0;
    private int cooldownCounter;
    private static final short[] arrowXs = {64, 164, 255, 164, 64};

    private boolean keysDown[] = new boolean[33];
    private int fadeStep = 0;
	private int fadeMax;
    private int keyReleasedCode;

	private int selectionPos = 0;
    private boolean active2 = true;
    private int counter;
	private static int delayTicks = 1;
    private static long lastTick = 750L;
    private static byte gameMode = 0;
    private boolean failed = true;
    private boolean dirty;
    private Image backBuffer = null;
    private Graphics bufferGraphics;
    private static boolean busy = false;
    private byte direction;
    private boolean alertFlag;
	private boolean bossReady = false;
    private int pickTimer = 0;
    private boolean finished = false;
    private boolean flipped = false;
    private int pixelStep = 0;
	
    private int lives2 = 0;
    private int comboCount = 0;
    private int anchorX = 0;
	private int anchorY = 0;
    private int cellSize = 0;
    private boolean paused2;
    private byte difficulty3;
    private short levelData[][] =
	{
	{9, 218, 60},
	{5, 363, 70},
	{9, 545, 50},
	{18, 436, 35}
    };
    private int[][] particles;
    private int particleCount;
    private String playerName;

    private InputStream resourceStream = null;
    private int bytesRead;
    private byte[] buffer = new byte[4096];
    
	
	
	/**
	 * Wider-than-tall sizes pause the canvas and keep the size; taller-than-wide sizes clear the
	 * pause. A square size leaves the pause state as it was.
	 */
	public final void sizeChanged(int w, int h)
    {
	 if (h < w){
	        paused = true;
			lockWidth = w;
			frame = h;
	        hideNotify();
	        
	 }

	 if (w < h)
	        paused = false;
	        
	}
		
	public static MissionsMIDlet getMidlet() {
        return midlet;
    }

    public MissionsCanvas(MissionsMIDlet midlet2) {
        midlet = midlet2;
		setFullScreenMode(true); 
        setState((byte) 25);
    }

    /**
     * Returns the Device value, not the canvas size. After initScreen this is the panel width and
     * height.
     */
    public final int getHeight() {
        return Device.getHeight();
    }

    public final int getWidth() {
        return Device.getWidth();
    }

    /**
     * Order matters: the real canvas size is read through super, stored in Device and copied into
     * screenWidth and screenHeight. Only then is the Device width narrowed to the panel.
     */
    public final void initScreen() {
        labels = new String[2];
        Device.setWidth(super.getWidth());
        Device.setHeight(super.getHeight());
        Device.init();
        // A mode of -1 means Device has none set, so 8 is the fallback.
        if (Device.getMode() == -1) {
            Device.setMode(8);
        }

        screenHeight = getHeight();
        screenWidth = getWidth();

        offsetX = 0;
		message = "lg";
		panelWidth = 240;
		// Centres the 240-pixel panel. For example, a 320-wide screen gives (320 - 240) / 2 = 40.
		// A screen narrower than 240 gives a negative offset.
		offsetX = (screenWidth-panelWidth)/2;
        // From here on getWidth() reports 240, so only screenWidth still holds the real width.
        Device.setWidth(panelWidth);
		MissionsCanvas bubu = this;		
        try {
            //create TextRenderer
            bubu.textRenderer = new com.capcomeuro.midp.SpriteLoader(2);
            //add fonts
			bubu.textRenderer.loadFont(fontId, "res/" + bubu.message +  "/fsfr", (byte)1, (byte)4, (byte)16, (short)0, (byte)1);
            // Both fonts share one try block. If the first throws, the second is never loaded, and
            // textRenderer may be partly set up or null.
            bubu.textRenderer.loadFont(0, "res/" + bubu.message +  "/title_font", (byte)1, (byte)6, (byte)16, (short)110, (byte)0);
        } catch (Exception e) {
            // font loading failures are ignored
        }
    }

    // Loads the resources of the current loading step
    private void loadStateResources() {
        // Each call runs one loading step chosen by subState. On any exception, memory is freed
        // and subState is stepped back by one, so a caller that advances it after each call
        // repeats the failed step.
        try {
            setLabel(0, "");
            setLabel(1, "");
            // The cursor is reset to (-1, -1) before every step while clearOnStart is set.
            if (clearOnStart) {
                cursor[0] = -1;
                cursor[1] = -1;
            }
            switch (subState) {

			case 1:
                bandHeight = 180;
                cameraX = 40;
                units = new int[5][12];
                cellFlags = new boolean[14];
                pendingInit = false;
                random = new Random();
                MissionsCanvas bubu = this;
                particles = new int[30][11];
                bubu.hasHelp = MissionsCanvas.getMoreGamesLink() != null;
                // The help entry is enabled only when a link is available.
                if (bubu.hasHelp) {
                    pendingKey = MissionsCanvas.getMoreGamesLink();
                }
                String prop = null;
                prop = ((MIDlet) midlet).getAppProperty("CAPCOM-GMG-Display");
                // Only the exact property value "true" enables the display, so a missing or
                // differently cased value leaves it off.
                bubu.displayEnabled = prop != null && prop.equals("true");
                break;
            case 2:
				sceneImage = Image.createImage("/res/" + message + "/splash.png");
				backdropImage = Image.createImage("/res/" + message + "/title.png");
				warpImage = Image.createImage("/res/" + message + "/title_warp.png");
				backgroundImage = Image.createImage("/res/" + message + "/tch.png");
				fontImage = Image.createImage("/res/" + message + "/icons.png");
				cursorImage = Image.createImage("/res/" + message + "/mf.png");
				hudImages[0] = Image.createImage("/res/" + message + "/watch.png");
				hudImages[1] = Image.createImage("/res/" + message + "/life_bar.png");
				hudImages[3] = Image.createImage("/res/" + message + "/tbt.png");
				hudImages[4] = Image.createImage("/res/" + message + "/tbf.png");
				hudImages[5] = Image.createImage("/res/" + message + "/tbb.png");
				ingredientImages[0] = Image.createImage("/res/" + message + "/ing0.png");
				ingredientImages[1] = Image.createImage("/res/" + message + "/ing1.png");
				ingredientImages[2] = Image.createImage("/res/" + message + "/ing2.png");
				ingredientImages[3] = Image.createImage("/res/" + message + "/ing3.png");
				ingredientImages[4] = Image.createImage("/res/" + message + "/ing4.png");
				ingredientImages[5] = Image.createImage("/res/" + message + "/ing5.png");
				ingredientImages[6] = Image.createImage("/res/" + message + "/ing6.png");
				ingredientImages[7] = Image.createImage("/res/" + message + "/ing7.png");
				ingredientImages[8] = Image.createImage("/res/" + message + "/ing8.png");
				for (int e = 0; e < 2; e++)
					creditsImages[e] = Image.createImage("/res/" + message +  "/mp" + (e) + ".png");
                break;

            case 3:
            iconImages = new Image[4];
				iconImages[0] = Image.createImage("/res/" + message + "/w1.png");
				iconImages[1] = Image.createImage("/res/" + message + "/w2.png");
				iconImages[2] = Image.createImage("/res/" + message + "/w3.png");
				iconImages[3] = Image.createImage("/res/" + message + "/w4.png");				
                break;

            case 4:
			// Memory is freed before the larger image groups so earlier steps' garbage can be
			// reclaimed.
			Device.freeMemory();
			// The array holds 9 slots but this step fills only 0 to 3. Step 5 fills 4 to 8, so it
			// must run after this one, or it throws and is retried.
			elementImages = new Image[9];
			elementImages[0] = Image.createImage("/res/" + message + "/elz.png");
			elementImages[1] = Image.createImage("/res/" + message + "/esz.png");
			elementImages[2] = Image.createImage("/res/" + message + "/elh.png");
			elementImages[3] = Image.createImage("/res/" + message + "/esh.png");				
                break;

            case 5:     
				elementImages[4] = Image.createImage("/res/" + message + "/en.png");
				elementImages[5] = Image.createImage("/res/" + message + "/civ.png");
				elementImages[6] = Image.createImage("/res/" + message + "/elzp.png");
				elementImages[7] = Image.createImage("/res/" + message + "/eszp.png");
				elementImages[8] = Image.createImage("/res/" + message + "/fciv.png");
                break;
 
            case 6:
					Device.freeMemory();
					// The help, about and menu text below index into strings at 71 to 87 and 116
					// to 134, so this table must hold at least 135 entries.
					strings = new String[137];
					loadStrings(strings, "all", 1, 137);
					itemNames = new String[52];
					loadStrings(itemNames, "names", 1, 52);
					MissionsCanvas bubu2 = this;
					bubu2.helpLines = new String[33];
					bubu2.helpLines[0] = bubu2.strings[71];
					// Each group is a heading line, then lines prefixed with "[alt]", then an
					// empty separator line.
					bubu2.helpLines[1] = new StringBuffer().append("[alt]").append(bubu2.strings[72]).toString();
					bubu2.helpLines[2] = new StringBuffer().append("[alt]").append(bubu2.strings[73]).toString();
					bubu2.helpLines[3] = "";
					bubu2.helpLines[4] = bubu2.strings[74];
					bubu2.helpLines[5] = new StringBuffer().append("[alt]").append(bubu2.strings[75]).toString();
					bubu2.helpLines[6] = new StringBuffer().append("[alt]").append(bubu2.strings[76]).toString();
					bubu2.helpLines[7] = "";
					bubu2.helpLines[8] = bubu2.strings[77];
					bubu2.helpLines[9] = new StringBuffer().append("[alt]").append(bubu2.strings[78]).toString();
					bubu2.helpLines[10] = new StringBuffer().append("[alt]").append(bubu2.strings[79]).toString();
					bubu2.helpLines[11] = "";
					bubu2.helpLines[12] = bubu2.strings[80];
					bubu2.helpLines[13] = new StringBuffer().append("[alt]").append(bubu2.strings[81]).toString();
					bubu2.helpLines[14] = new StringBuffer().append("[alt]").append(bubu2.strings[82]).toString();
					bubu2.helpLines[15] = "";
					bubu2.helpLines[16] = bubu2.strings[83];
					bubu2.helpLines[17] = new StringBuffer().append("[alt]").append(bubu2.strings[84]).toString();
					bubu2.helpLines[18] = "";
					bubu2.helpLines[19] = bubu2.strings[85];
					bubu2.helpLines[20] = new StringBuffer().append("[alt]").append(bubu2.strings[86]).toString();
					bubu2.helpLines[21] = new StringBuffer().append("[alt]").append(bubu2.strings[87]).toString();
					bubu2.helpLines[22] = "";
					bubu2.helpLines[23] = "(If available)";
					bubu2.helpLines[24] = "";
					bubu2.helpLines[25] = "MENU SELECT";
					bubu2.helpLines[26] = "[alt]SELECT";
					bubu2.helpLines[27] = "[alt]LEFT SOFT KEY";
					bubu2.helpLines[28] = "";
					bubu2.helpLines[29] = "Pause/Back";
					bubu2.helpLines[30] = "[alt]BACK/CLEAR";
					bubu2.helpLines[31] = "[alt]RIGHT SOFT KEY";
					bubu2.helpLines[32] = "";
					MissionsCanvas bubu3 = this;
					bubu3.aboutText = new StringBuffer().append(((MIDlet) bubu3.midlet).getAppProperty("MIDlet-Name")).append("\n\n")
					.append(bubu3.strings[131]).append(" ").append(((MIDlet) bubu3.midlet).getAppProperty("MIDlet-Version"))
					.append("\n\n").append(bubu3.strings[133])
					.append("\n\n")
					.append(bubu3.strings[132])
					.append("\n")
					.append(bubu3.strings[134])
					.toString();
					bubu3.footerText = bubu3.strings[134];
					// help.txt is read and decoded only after strings, helpLines and aboutText are
					// built.
					loadResource("help.txt");
					decodeResourceText();
					menuLabels = new String[9];
					menuLabels[0] = strings[116];
					menuLabels[1] = strings[116];
					menuLabels[2] = strings[117];
					menuLabels[3] = strings[117];
					menuLabels[4] = strings[118];
					menuLabels[5] = strings[119];
					menuLabels[6] = strings[116];
					menuLabels[7] = strings[116];
					menuLabels[8] = strings[119];
				
				break;

            case 7:
				Device.freeMemory();				
				audioPlayer = new AudioPlayer(this);
				break;

            // This is the last step. It switches state and sets subState to -1, which matches no
            // case, so later calls load nothing.
            case 8:
                setState((byte) 38);
				subState = -1;
                break;

            default:
                break;
            }

            // Runs after every successful step, and is skipped when the step throws.
            applyMode(lastMenu);
        } catch (Exception e) {
            Device.freeMemory();
            subState--;
        }
        // Set after every call, even one that failed.
        hasSave = true;
    }

    /**
     * Loads only once. bootData is assigned before reading, so a failed or short read is not
     * retried, and unread entries stay null.
     */
    private void loadBoot() {
        if (bootData != null) {
            return;
        }
        DataInputStream is = null;
        allNames = new String[1];
        bootData = new String[1][2];
        try {
            is = new DataInputStream(getClass().getResourceAsStream("/boot"));
            for (int i = 0; i < 1; i++) {
                allNames[0] = is.readUTF();
            }
            for (int i = 0; i < 1; i++) {
                for (int e = 0; e < 2; e++) {
                    bootData[0][e] = is.readUTF();
                }
            }
        } catch (Exception e) {
            // a missing or short boot file leaves the remaining entries empty
        } finally {
            // The stream is closed even when reading fails, and close errors are ignored.
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Requires cellKinds to hold at least 52 entries. All are cleared, then entry 1 alone is set
     * to 1.
     */
    private void resetCellKinds() {
        for (int e = 0; e < 52; e++) {
            cellKinds[e] = 0;
        }
        cellKinds[1] = 1;

    }

    /**
     * Sets entries 0 to 49 to 3 and entry 50 to 1. Entry 51 is left as it was.
     */
    private void fillCellKinds() {
        for (int e = 0; e < 50; e++) {
            cellKinds[e] = 3;
        }
        cellKinds[50] = 1;
    }
    
}
