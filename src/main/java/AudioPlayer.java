/*
 * Turns game events into tone sequences and plays them one note per run() call. handleEvent picks
 * a row of TUNES and resets the position, and run(), called each frame, sounds the note at that
 * position and moves on. A tune loops only when it is the mission music; any other tune clears
 * itself after its last note. The static current points at the last player built, so reset,
 * stopSounds and release can silence it without holding a reference.
 */
import javax.microedition.media.Manager;

/**
 * The game's sound, made of tones (Manager.playTone), so it needs no sound files: a looping tune
 * for the mission (events 16 and 17), a jingle when it is won (14) or lost (15), and a beep when
 * the sound is switched on (12) or a settings screen opens (62). run() plays one note a frame, and
 * nothing sounds while the canvas's sound switch, soundSetting, is 0.
 */
public final class AudioPlayer {

    /** MIDI notes, one a frame; 0 is a rest. */
    private static final byte[][] TUNES = {
            {57, 0, 57, 60, 0, 57, 0, 55, 57, 0, 57, 60, 0, 64, 62, 0},
            {50, 0, 50, 53, 0, 50, 0, 48, 50, 0, 50, 53, 0, 57, 55, 0},
            {67, 72, 76, 79, 0, 79},
            {60, 57, 53, 48, 0, 48},
            {76}};

    /**
     * Last AudioPlayer constructed; the static methods act on it, and release clears it.
     */
    private static AudioPlayer current;

    private final MissionsCanvas canvas;

    /** The mission tune that play() starts again. */
    private byte[] music;

    private byte[] tune;

    private int note;

    AudioPlayer(MissionsCanvas canvas) {
        this.canvas = canvas;
        current = this;
    }

    void handleEvent(byte event, byte value) {
        switch (event) {
            case 16:
            case 17:
                // Event 16 picks TUNES[0] and 17 picks TUNES[1]. The row is kept in music, so
                // run() loops it and play() can restart it.
                music = TUNES[event - 16];
                play();
                break;
            case 14:
            case 15:
                // Event 14 maps to TUNES[2] and 15 to TUNES[3]. A jingle replaces whatever is
                // playing, music included, and ends after its last note.
                start(TUNES[event - 12]);
                break;
            default:
                // Every other event, 12 and 62 among them, gets the single-note TUNES[4].
                start(TUNES[4]);
                break;
        }
    }

    private void start(byte[] notes) {
        tune = notes;
        note = 0;
    }

    /** Plays the next note; the mission tune loops, the others end. */
    void run() {
        // While sound is off the position does not advance, so the tune resumes where it stood
        // once soundSetting is nonzero.
        if (tune == null || canvas.soundSetting == 0) {
            return;
        }
        // At the end only the tune that is the music array itself (compared by reference) starts
        // over. A jingle sets tune to null, so later calls return at once.
        if (note == tune.length) {
            if (tune != music) {
                tune = null;
                return;
            }
            note = 0;
        }
        if (tune[note] != 0) {
            try {
                // The byte is the MIDI pitch, sounded for 90 ms at volume 60.
                Manager.playTone(tune[note], 90, 60);
            } catch (Exception e) {
                // A device without a tone generator stays silent.
            }
        }
        note++;
    }

    void play() {
        start(music);
    }

    void stop() {
        tune = null;
    }

    /** Stops all sound and forgets the mission tune. */
    static void reset() {
        if (current != null) {
            current.tune = null;
            current.music = null;
        }
    }

    static void stopSounds() {
        if (current != null) {
            current.tune = null;
        }
    }

    static void release() {
        reset();
        current = null;
    }
}
