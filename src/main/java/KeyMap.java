/**
 * The device profile: the key codes of the soft keys and fire key, and the switches a build or a
 * device sets. Cheat and debug are read from the application descriptor ("Missions-Cheat: true",
 * "Missions-Debug: true"); the shipped descriptor leaves both off.
 */
final class KeyMap {

    private KeyMap() {
    }

    /** Right soft key. */
    static int backKey() {
        // The soft-key codes here, -7 and -6, are the values Game uses as SOFT_RIGHT and
        // SOFT_LEFT.
        return -7;
    }

    /** Left soft key. */
    static int selectKey() {
        return -6;
    }

    /** -1: the device has no key of its own for fire; '5' and the select key fire. */
    static int getFireKeyCode() {
        return -1;
    }

    /** This device queues no key presses of its own beyond the canvas's, so none are left to drop. */
    static void clearKeys() {
    }

    /**
     * Sleeps the calling thread. An interrupt ends the wait early and is swallowed, so callers
     * cannot tell a short sleep from a full one.
     */
    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /** This device needs no key lock while the record store is written. */
    static void setStorageBusy(boolean busy) {
    }

    /** MicroEmulator's canvas is double-buffered already. */
    static boolean useBackBuffer() {
        return false;
    }

    static boolean hasVibration() {
        // Always reports vibration as present; no device check is made.
        return true;
    }

    /** Splash length in the canvas's timer units (100 a frame). */
    static int splashDuration() {
        return 3000;
    }

    static boolean isCheatMode() {
        return isSet("Missions-Cheat");
    }

    static boolean isDebug() {
        return isSet("Missions-Debug");
    }

    /** The more-games entry shows whenever the descriptor gives its link. */
    static boolean isMoreGamesEnabled() {
        return true;
    }

    /** A debug build keeps its overlay switches at the end of the save record. */
    static boolean hasExtraSaveData() {
        return isDebug();
    }

    /**
     * Reads a descriptor property through the MIDlet the canvas holds. Before a MIDlet exists, or
     * for any value other than exactly "true", the switch is off.
     */
    private static boolean isSet(String property) {
        MissionsMIDlet midlet = MissionsCanvas.getMidlet();
        return midlet != null && "true".equals(midlet.getAppProperty(property));
    }
}
