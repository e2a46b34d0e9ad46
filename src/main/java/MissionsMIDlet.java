/*
 * Creates the canvas once and reuses it when the host resumes the MIDlet, so a later startApp only
 * shows it again. The first start waits until the canvas is shown before calling initScreen and
 * callSerially. destroyApp and quit release the canvas's resources, and quit then tells the host
 * the MIDlet has ended.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start the host calls: it shows one MissionsCanvas, sets it up once it is on screen and hands
 * it to the display's serial queue, where the canvas's run() queues itself again every frame.
 */
public final class MissionsMIDlet extends MIDlet {

    private MissionsCanvas canvas;

    protected void startApp() {
        Display display = Display.getDisplay(this);
        if (canvas != null) {
            display.setCurrent(canvas);
            return;
        }
        canvas = new MissionsCanvas(this);
        display.setCurrent(canvas);
        // initScreen reads the canvas's full-screen size, which is known once it is shown.
        while (!canvas.isShown()) {
            // Polls every 10 ms with no time limit.
            KeyMap.pause(10L);
        }
        canvas.initScreen();
        display.callSerially(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.releaseResources();
        }
    }

    /** Ends the game (screen 26). */
    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
