/**
 * The size and mode of the screen the game runs on. The canvas stores its real size here, then
 * narrows the width to its 240-pixel panel; its getWidth and getHeight report these values.
 */
final class Device {

    /**
     * Pixel width as last stored. It is 0 until setWidth runs, and getWidth returns whatever was
     * stored last.
     */
    private static int width;

    /**
     * Pixel height, 0 until setHeight runs.
     */
    private static int height;

    /** -1: no mode set. */
    private static int mode = -1;

    private Device() {
    }

    static void setWidth(int w) {
        width = w;
    }

    static int getWidth() {
        return width;
    }

    static void setHeight(int h) {
        height = h;
    }

    static int getHeight() {
        return height;
    }

    /** Starts the profile of the size just set: no mode is chosen for it yet. */
    static void init() {
        mode = -1;
    }

    static int getMode() {
        return mode;
    }

    /**
     * No range check is made: any int is kept, and DebugOverlay shows it as it is.
     */
    static void setMode(int m) {
        mode = m;
    }

    /** Called before large loads so the garbage of earlier steps is reclaimed first. */
    static void freeMemory() {
        System.gc();
    }
}
