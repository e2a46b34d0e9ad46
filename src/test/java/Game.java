/*
 * Test harness that launches MissionsMIDlet inside MicroEmulator's Headless launcher on a daemon
 * thread, then finds the canvas through the MIDlet the canvas records. Keys go in through the
 * emulator's DisplayAccess, and checks read the canvas's private fields by reflection. Tests
 * therefore wait by polling fields such as screenId, subState and elapsedTicks against timeouts. A
 * Game remembers its descriptor and record-store home, so restart runs the same build on the saved
 * data, and each start first quits any MIDlet still running from an earlier one.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Config;
import org.microemu.app.Headless;

/**
 * Starts MissionsMIDlet the way the host does, in MicroEmulator's headless launcher, and drives it
 * with key presses. The canvas's private state is read by reflection.
 */
final class Game {

    /**
     * Key codes of the emulated device's arrows, fire and soft keys; SOFT_LEFT and SOFT_RIGHT
     * match KeyMap's selectKey and backKey.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MissionsCanvas canvas;

    private final String jad;

    private final File home;

    private Game(MissionsCanvas canvas, String jad, File home) {
        this.canvas = canvas;
        this.jad = jad;
        this.home = home;
    }

    /**
     * Starts the game with the given descriptor on the record stores kept in home (MicroEmulator's
     * file record store writes home/suite-null/re2d2.rs), and waits until its canvas is shown.
     */
    static Game start(String jad, File home) throws Exception {
        // Config's private static meHome decides where the file record store lives. It is set
        // before launch so each game's saves land in its own directory.
        Field meHome = Config.class.getDeclaredField("meHome");
        meHome.setAccessible(true);
        meHome.set(null, home);
        // The MIDlet of a previous start, if any. It is quit first, and the wait below skips it so
        // an old canvas is not taken for the new one.
        final MissionsMIDlet before = MissionsCanvas.getMidlet();
        if (before != null) {
            quit(before);
        }
        // A resizable 240x320 device, file-backed record stores, classes from the test's own
        // classpath, and the given descriptor.
        final String[] args = {"--resizableDevice", "240", "320", "--rms", "file", "--appclassloader", "system",
                "--propertiesjad", jad, "MissionsMIDlet"};
        Thread host = new Thread() {
            public void run() {
                Headless.main(args);
            }
        };
        // A daemon thread, so a host left running does not keep the JVM alive after the tests.
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MissionsMIDlet midlet = MissionsCanvas.getMidlet();
            if (midlet != null && midlet != before && Display.getDisplay(midlet).getCurrent() instanceof MissionsCanvas) {
                return new Game((MissionsCanvas) Display.getDisplay(midlet).getCurrent(), jad, home);
            }
            Thread.sleep(50);
        }
        throw new AssertionError("MissionsMIDlet did not show its canvas");
    }

    /** Starts the game on new, empty record stores. */
    static Game start(String jad) throws Exception {
        // createTempFile gives a unique name. Deleting that file and making a directory in its
        // place gives an empty home.
        File home = File.createTempFile("missions", "");
        home.delete();
        home.mkdirs();
        return start(jad, home);
    }

    /** Ends this game, then starts a second one on the same record stores. */
    Game restart() throws Exception {
        return start(jad, home);
    }

    /** Ends a game the way its exit does, so an earlier test's game does not run on beside the next. */
    private static void quit(MissionsMIDlet midlet) throws Exception {
        // No context means the MIDlet has already ended, so there is nothing to quit.
        if (MIDletBridge.getMIDletContext(midlet) == null) {
            return;
        }
        midlet.quit();
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(midlet) != null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("MissionsMIDlet did not quit");
            }
            Thread.sleep(20);
        }
        Thread.sleep(300);
    }

    static Game start() throws Exception {
        return start("Missions.jad");
    }

    /** Starts the game with the shipped descriptor plus the given lines, such as a device switch. */
    static Game startWith(String lines) throws Exception {
        File jad = File.createTempFile("missions", ".jad");
        jad.deleteOnExit();
        java.io.FileOutputStream out = new java.io.FileOutputStream(jad);
        // The new descriptor is Missions.jad followed by the extra lines. Missions.jad must end
        // with a newline, or the first added line joins its last line.
        out.write(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("Missions.jad")));
        out.write(lines.getBytes("UTF-8"));
        out.close();
        return start(jad.getPath());
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MissionsCanvas.getMidlet()).getDisplayAccess();
    }

    /** One press and release, held for two frames. */
    void press(int key) throws Exception {
        DisplayAccess display = display();
        display.keyPressed(key);
        Thread.sleep(250);
        display.keyReleased(key);
        Thread.sleep(150);
    }

    void hold(int key) {
        display().keyPressed(key);
    }

    void release(int key) {
        display().keyReleased(key);
    }

    Object get(String field) throws Exception {
        Field f = MissionsCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(canvas);
    }

    int num(String field) throws Exception {
        // Reads any numeric field (byte, int or long) as an int.
        return ((Number) get(field)).intValue();
    }

    Object call(String method, Class[] types, Object[] args) throws Exception {
        Method m = MissionsCanvas.class.getDeclaredMethod(method, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    int screen() throws Exception {
        return num("screenId");
    }

    /** Waits until the canvas is on the screen, pressing nothing. */
    void waitScreen(int screen, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen() != screen) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen + " not reached; on screen " + screen() + " step " + num("subState"));
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the current screen has finished its setup step. */
    void settle() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // Settled means the screen is past its setup step (subState no longer 0) and more than
        // three ticks have passed on it.
        while (num("subState") == 0 || num("elapsedTicks") <= 3) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("screen " + screen() + " did not settle");
            }
            Thread.sleep(20);
        }
    }

    /** Presses fire until the screen changes from the current one. */
    void fireThrough() throws Exception {
        int from = screen();
        settle();
        long end = System.currentTimeMillis() + 5000;
        // Gives up silently after 5 seconds; callers then catch an unchanged screen with
        // waitScreen.
        while (screen() == from && System.currentTimeMillis() < end) {
            press(FIRE);
        }
    }

    /**
     * Plays the mission like a player: aims at the first slot with a live unit or a pickup, fires,
     * and reloads when the clip is empty, until the mission screen is left or time runs out.
     */
    void play(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (screen() == 6 && System.currentTimeMillis() < end) {
            int[][] units = (int[][]) get("units");
            int target = -1;
            for (int s = 0; s < units.length && target < 0; s++) {
                // Column 1 of a unit row is its state. Rows in states -1 and 2 are skipped, and
                // any other state makes the slot a target.
                if (units[s][1] != -1 && units[s][1] != 2) {
                    target = s;
                }
            }
            int slot = num("currentSlot");
            // An empty clip comes first: DOWN is pressed to reload before any aiming.
            if (num("ammo") == 0) {
                press(DOWN);
            } else if (target < 0) {
                // With nothing to shoot, waits 100 ms and looks again.
                Thread.sleep(100);
            } else if (target < slot) {
                press(LEFT);
            } else if (target > slot) {
                press(RIGHT);
            } else {
                press(FIRE);
            }
        }
    }

    /** Answers the sound question with no and waits for the main menu. */
    Game toMainMenu() throws Exception {
        waitScreen(38, 30000);
        fireThrough();
        waitScreen(3, 3000);
        settle();
        return this;
    }

    /** Moves the selection of the menu on screen to the entry, then confirms it. */
    void choose(int entry) throws Exception {
        settle();
        // At most ten DOWN presses; an entry that cannot be reached that way fails below.
        for (int i = 0; i < 10 && num("menuSelection") != entry; i++) {
            press(DOWN);
        }
        if (num("menuSelection") != entry) {
            throw new AssertionError("entry " + entry + " not reachable on screen " + screen());
        }
        press(FIRE);
    }

    /** Chooses the entry of the menu on screen and waits for the screen it opens. */
    Game open(int entry, int screen) throws Exception {
        choose(entry);
        waitScreen(screen, 3000);
        return this;
    }

    /** The cheat build, started a second time: it opens every mission once a save exists. */
    static Game startCheat() throws Exception {
        // The first run only has to reach screen 38; the second runs on the same record-store
        // home.
        Game first = startWith("Missions-Cheat: true\n");
        first.waitScreen(38, 30000);
        return first.restart();
    }

    /**
     * Moves the aim onto a unit standing ready to be shot (state 0) while no unit attacks or will
     * within a second and a half (field 8 counts up to field 7), and returns its slot.
     */
    int aimAtUnit(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            int[][] units = (int[][]) get("units");
            int slot = num("currentSlot");
            boolean calm = true;
            for (int s = 0; s < units.length; s++) {
                // Calm means no unit is in state 3 and every unit in state 0 has more than 1500
                // left before field 8 reaches field 7. For example, a unit with 8 at 1000 and 7 at
                // 3000 is calm (2500 < 3000), but one with 8 at 2000 is not (3500).
                calm &= units[s][1] != 3 && (units[s][1] != 0 || units[s][8] + 1500 < units[s][7]);
            }
            for (int s = 0; s < units.length && calm; s++) {
                // Units whose field 0 is 5 or 8 are passed over as targets.
                if (units[s][1] == 0 && units[s][0] != 5 && units[s][0] != 8) {
                    if (s == slot) {
                        return s;
                    }
                    // Takes one step toward the unit, then repeats the whole check, since the
                    // units may have changed meanwhile.
                    press(s < slot ? LEFT : RIGHT);
                    break;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no unit to aim at");
    }

    /** From the mission list to the mission's play, through its briefings; no item is owned. */
    void startMission(int mission) throws Exception {
        settle();
        for (int i = 0; i < 50 && num("currentMission") != mission; i++) {
            // Steps one mission at a time toward the wanted one, up to 50 presses.
            press(num("currentMission") > mission ? LEFT : RIGHT);
        }
        if (num("currentMission") != mission) {
            throw new AssertionError("mission " + mission + " not reached");
        }
        // Fire leads through screens 21, 37 and 33 to play on screen 6, waiting for each in turn.
        for (int screen : new int[] {21, 37, 33, 6}) {
            fireThrough();
            waitScreen(screen, 3000);
        }
        // Play starts after the aim's opening sweep (step 1).
        for (int i = 0; i < 100 && num("subState") != 2; i++) {
            Thread.sleep(50);
        }
    }

    /** The cheat build's 7 wins the mission at once; this goes on to the result screen. */
    void cheatWin() throws Exception {
        press('7');
        long end = System.currentTimeMillis() + 8000;
        // If screen 30 shows between the win and the result, fire passes it.
        while (screen() != 8 && System.currentTimeMillis() < end) {
            if (screen() == 30) {
                fireThrough();
            }
            Thread.sleep(50);
        }
        waitScreen(8, 1000);
        settle();
    }

    /** The cheat build's mission list, with every mission open. */
    static Game cheatMissionList() throws Exception {
        // Main-menu entry 1 opens screen 2, whose entry 0 opens the mission list on screen 4.
        return startCheat().toMainMenu().open(1, 2).open(0, 4);
    }
}
