/*
 * Keeps the on/off switches of a debug overlay in static fields and draws the lines that are on in
 * yellow, stacked one lineHeight apart. draw also times the gap since its previous call to
 * estimate frames per second, so the figure only means something when draw runs once a frame.
 * readState and writeState store the five switches as booleans in one fixed order, and the two
 * must stay in step.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The debug overlay of a debug build (KeyMap.isDebug()): the number keys switch its parts on and
 * off, and draw shows those that are on, one line each.
 */
final class DebugOverlay {

    private static boolean showMemory;

    private static boolean showBounds;

    private static boolean showState;

    private static boolean showFps;

    private static boolean showKeys;

    /**
     * Time of the previous draw in milliseconds. It is 0 before the first call, so the first gap
     * is huge and the first fps line shows 0.
     */
    private static long lastDraw;

    private DebugOverlay() {
    }

    static boolean isEnabled() {
        return KeyMap.isDebug();
    }

    static boolean isShowMemory() {
        return showMemory;
    }

    static void setShowMemory(boolean on) {
        showMemory = on;
    }

    static boolean isShowBounds() {
        return showBounds;
    }

    static void setShowBounds(boolean on) {
        showBounds = on;
    }

    static boolean isShowState() {
        return showState;
    }

    static void setShowState(boolean on) {
        showState = on;
    }

    static boolean isShowFps() {
        return showFps;
    }

    static void setShowFps(boolean on) {
        showFps = on;
    }

    static boolean isShowKeys() {
        return showKeys;
    }

    static void setShowKeys(boolean on) {
        showKeys = on;
    }

    /** Draws the parts that are on in lines of lineHeight from (x, y), width pixels wide. */
    static void draw(Graphics g, int x, int y, int width, int lineHeight) {
        long now = System.currentTimeMillis();
        long frame = now - lastDraw;
        lastDraw = now;
        g.setColor(0xFFFF00);
        if (showMemory) {
            Runtime rt = Runtime.getRuntime();
            g.drawString("mem " + rt.freeMemory() / 1024 + "/" + rt.totalMemory() / 1024 + "K", x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        if (showState) {
            // The mode shows as -1 until one is set.
            g.drawString("dev " + Device.getWidth() + "x" + Device.getHeight() + " m" + Device.getMode(), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        if (showFps) {
            // For example, a 40 ms gap gives 25. A zero gap, two draws in the same millisecond,
            // shows 0 rather than dividing by zero.
            g.drawString("fps " + (frame > 0 ? 1000 / frame : 0), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        if (showKeys) {
            g.drawString("keys " + KeyMap.selectKey() + " " + KeyMap.backKey() + " " + KeyMap.getFireKeyCode(), x, y, Graphics.TOP | Graphics.LEFT);
            y += lineHeight;
        }
        if (showBounds) {
            // The bounds box goes on the line below the last text line, not around the text.
            g.drawRect(x, y, width, lineHeight);
        }
    }

    /**
     * Reads the switches in the order writeState writes them; any other order would swap them.
     */
    static void readState(DataInputStream in) throws IOException {
        showMemory = in.readBoolean();
        showBounds = in.readBoolean();
        showState = in.readBoolean();
        showFps = in.readBoolean();
        showKeys = in.readBoolean();
    }

    static void writeState(DataOutputStream out) throws IOException {
        out.writeBoolean(showMemory);
        out.writeBoolean(showBounds);
        out.writeBoolean(showState);
        out.writeBoolean(showFps);
        out.writeBoolean(showKeys);
    }
}
