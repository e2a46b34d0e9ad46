/*
 * JUnit tests that drive the game through Game: each starts a fresh MIDlet, reaches a screen by
 * key presses, and checks the canvas's private state by reflection. Two helpers reach the first
 * mission's play, and a won first mission back on the main menu. The tests cover pause and
 * restart, wiping the save, the files screens, the replay map, help, about and exit, turning the
 * device, the debug overlay, and the more-games link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.io.ConnectionNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The screens around the missions, reached and acted on from the keys. */
public class MenuTest {

    /** From a fresh game's main menu into the first mission's play. */
    private static Game toFirstMission(Game game) throws Exception {
        game.toMainMenu();
        game.open(0, 4);
        game.startMission(1);
        return game;
    }

    /** Wins the first mission with the cheat build's 7 and goes back to the main menu. */
    private static Game winFirstMission(Game game) throws Exception {
        toFirstMission(game);
        // Only a game started with Missions-Cheat: true wins on '7', as the caller here does.
        game.cheatWin();
        game.fireThrough();
        game.waitScreen(4, 3000);
        game.settle();
        // Soft right leaves the mission list for the main menu.
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(3, 3000);
        game.settle();
        return game;
    }

    @Test
    public void pauseResumesTheMissionWhereItStood() throws Exception {
        Game game = toFirstMission(Game.start());
        Thread.sleep(1500);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(10, 3000);
        // elapsedMillis is a Long field, so the value from get is cast rather than read with num.
        long clock = ((Long) game.get("elapsedMillis")).longValue();
        Thread.sleep(1000);
        assertEquals("the clock stands still while paused", clock, ((Long) game.get("elapsedMillis")).longValue());
        game.settle();
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(6, 3000);
        // Resuming returns to the play step (2), not to the aim's opening sweep.
        assertEquals(2, game.num("subState"));
        Thread.sleep(500);
        assertTrue("the clock runs on", ((Long) game.get("elapsedMillis")).longValue() > clock);
    }

    @Test
    public void pauseRestartStartsTheMissionAgain() throws Exception {
        Game game = toFirstMission(Game.start());
        Thread.sleep(1500);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(10, 3000);
        // Entry 3 of the pause menu opens screen 22, whose entry 0 leads to screen 21, the first
        // step of the mission's briefing chain.
        game.open(3, 22);
        game.open(0, 21);
    }

    @Test
    public void deletingSavedDataWipesTheProgressAndSavesIt() throws Exception {
        Game game = winFirstMission(Game.startWith("Missions-Cheat: true\n"));
        assertTrue("continue is offered", ((Boolean) game.get("hasSavedGame")).booleanValue());
        game.open(2, 14);
        game.open(2, 19);
        game.settle();
        // UP then FIRE answers the confirmation; the wipe is shown by the return to the main menu.
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitScreen(3, 3000);
        game.settle();
        assertFalse("continue is gone", ((Boolean) game.get("hasSavedGame")).booleanValue());
        // Cell 1 drops back to 1, where a win had left it at 3.
        assertEquals(1, ((byte[]) game.get("cellKinds"))[1]);
        Game again = game.restart();
        again.waitScreen(38, 30000);
        // The restarted game reads the record on its splash, so lastMission 0 shows the wiped data
        // reached storage.
        assertEquals("the wiped record was saved", 0, again.num("lastMission"));
    }

    @Test
    public void filesDescribeAnOwnedCell() throws Exception {
        // Mission 10's reward is the second character, the second cell of the first row.
        Game game = Game.cheatMissionList();
        game.startMission(10);
        game.cheatWin();
        game.fireThrough();
        game.waitScreen(4, 3000);
        game.settle();
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(3, 3000);
        game.open(1, 2);
        game.open(1, 11);
        game.open(0, 12);
        game.settle();
        // One step right selects column 1, the cell that mission 10 unlocked.
        game.press(Game.RIGHT);
        assertEquals(1, game.num("column"));
        assertTrue(((boolean[]) game.get("filesUnlocked"))[1]);
        game.press(Game.FIRE);
        game.waitScreen(13, 3000);
        game.settle();
        assertNotNull(game.get("textLines"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(12, 3000);
    }

    @Test
    public void replayMovesOverTheTriangleAndReturnsAfterTheResult() throws Exception {
        Game game = Game.startCheat().toMainMenu();
        game.open(1, 2);
        game.open(2, 31);
        game.settle();
        // Each pair is the key pressed and the mission that must be selected after it, starting
        // from mission 6.
        int[][] moves = {{Game.LEFT, 5}, {Game.LEFT, 4}, {Game.DOWN, 8}, {Game.UP, 4}, {Game.UP, 1}, {Game.UP, 43},
                {Game.DOWN, 1}, {Game.RIGHT, 2}};
        while (game.num("currentMission") != 6) {
            game.press(game.num("currentMission") > 6 ? Game.LEFT : Game.RIGHT);
        }
        for (int[] move : moves) {
            game.press(move[0]);
            assertEquals(move[1], game.num("currentMission"));
        }
        for (int screen : new int[] {21, 37, 33, 6}) {
            game.fireThrough();
            game.waitScreen(screen, 3000);
        }
        game.cheatWin();
        // itemCount 1 means the result of a replay offers a single entry, which leads back to
        // screen 31.
        assertEquals("a replay offers only to go back", 1, game.num("itemCount"));
        game.press(Game.FIRE);
        game.waitScreen(31, 3000);
    }

    @Test
    public void helpAboutAndExit() throws Exception {
        Game game = Game.start().toMainMenu();
        game.open(3, 39);
        game.settle();
        String[] help = (String[]) game.get("textLines");
        assertTrue(help.length > 3);
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(3, 3000);
        game.open(4, 18);
        game.settle();
        assertTrue(((String) game.get("aboutText")).startsWith("Missions"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(3, 3000);
        // The MIDlet is taken before exiting so its context can be watched until the host drops
        // it.
        MissionsMIDlet midlet = MissionsCanvas.getMidlet();
        game.open(5, 24);
        game.settle();
        game.press(Game.UP);
        game.press(Game.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (MIDletBridge.getMIDletContext(midlet) != null && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("the MIDlet has ended", null, MIDletBridge.getMIDletContext(midlet));
    }

    @Test
    public void turningTheDeviceSidewaysPausesUntilItIsUprightAgain() throws Exception {
        Game game = toFirstMission(Game.start());
        Class[] size = {int.class, int.class};
        // A landscape 320x240 size pauses play, and the frame counter must stand still until the
        // portrait size comes back.
        game.call("sizeChanged", size, new Object[] {320, 240});
        assertTrue(((Boolean) game.get("paused")).booleanValue());
        game.waitScreen(10, 3000);
        int frames = game.num("frameCount");
        Thread.sleep(500);
        assertEquals(frames, game.num("frameCount"));
        game.call("sizeChanged", size, new Object[] {240, 320});
        Thread.sleep(500);
        assertTrue(game.num("frameCount") > frames);
    }

    @Test
    public void theDebugBuildsNumberKeysSwitchTheOverlay() throws Exception {
        Game game = Game.startWith("Missions-Debug: true\n").toMainMenu();
        // In the debug build, '1' and '3' switch on the fps and keys lines, which are read through
        // DebugOverlay's static getters.
        game.press('1');
        game.press('3');
        java.lang.reflect.Method fps = DebugOverlay.class.getDeclaredMethod("isShowFps");
        java.lang.reflect.Method keys = DebugOverlay.class.getDeclaredMethod("isShowKeys");
        fps.setAccessible(true);
        keys.setAccessible(true);
        assertTrue(((Boolean) fps.invoke(null)).booleanValue());
        assertTrue(((Boolean) keys.invoke(null)).booleanValue());
    }

    @Test
    public void getMoreGamesHandsTheLinkToThePhoneAndSaysSoWhenItIsRefused() throws Exception {
        Game game = Game.start().toMainMenu();
        // Seven main-menu entries: the six used by the other tests, plus more-games at index 6.
        assertEquals("the descriptor's link adds the entry", 7, game.num("itemCount"));
        final MicroEmulator host = MIDletBridge.getMicroEmulator();
        final String[] asked = new String[1];
        // Every emulator call goes through to the real host except platformRequest. That call
        // records its URL and fails with ConnectionNotFoundException, as a refusing phone would.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        if (method.getName().equals("platformRequest")) {
                            asked[0] = (String) args[0];
                            throw new ConnectionNotFoundException("refused");
                        }
                        return method.invoke(host, args);
                    }
                }));
        try {
            game.open(6, 40);
            game.settle();
            game.press(Game.UP);
            game.press(Game.FIRE);
            // Screen 36 is what the game shows after the refused request.
            game.waitScreen(36, 3000);
            assertEquals("http://localhost:8080/more-games.html", asked[0]);
        } finally {
            // Puts the real host back even when an assertion fails, so later tests use it.
            MIDletBridge.setMicroEmulator(host);
        }
    }
}
