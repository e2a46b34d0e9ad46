import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts MissionsMIDlet the way the host does, in MicroEmulator's headless launcher, and drives it
 * with key presses. The canvas's private state is read by reflection.
 */
final class Game {

    static final int LEFT = -3, RIGHT = -4, UP = -1, DOWN = -2, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MissionsCanvas canvas;

    private Game(MissionsCanvas canvas) {
        this.canvas = canvas;
    }

    /** Starts the game with the shipped descriptor, or another one, and waits for its first frames. */
    static Game start(String jad) throws Exception {
        final String[] args = {"--resizableDevice", "240", "320", "--appclassloader", "system", "--propertiesjad", jad, "MissionsMIDlet"};
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            MissionsMIDlet midlet = MissionsCanvas.getMidlet();
            if (midlet != null && Display.getDisplay(midlet).getCurrent() instanceof MissionsCanvas) {
                return new Game((MissionsCanvas) Display.getDisplay(midlet).getCurrent());
            }
            Thread.sleep(50);
        }
        throw new AssertionError("MissionsMIDlet did not show its canvas");
    }

    static Game start() throws Exception {
        return start("Missions.jad");
    }

    private DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MissionsCanvas.getMidlet()).getDisplayAccess();
    }

    /** One press and release, held for two frames. */
    void press(int key) throws Exception {
        display().keyPressed(key);
        Thread.sleep(250);
        display().keyReleased(key);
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
        return ((Number) get(field)).intValue();
    }

    void set(String field, Object value) throws Exception {
        Field f = MissionsCanvas.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(canvas, value);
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
                if (units[s][1] != -1 && units[s][1] != 2) {
                    target = s;
                }
            }
            int slot = num("currentSlot");
            if (num("ammo") == 0) {
                press(DOWN);
            } else if (target < 0) {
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
}
