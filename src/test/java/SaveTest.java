/*
 * Checks what the record store keeps across a restart. The first test starts with no record and
 * expects the new-game defaults once screen 38 appears. The second changes sound and vibration
 * with RIGHT on the screens that open reaches, returns to screen 14 with SOFT_RIGHT each time, and
 * then restarts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** Progress and settings kept in the record store across a restart of the game. */
public class SaveTest {

    @Test
    public void aStoreWithNoRecordStartsANewGame() throws Exception {
        Game game = Game.start();
        game.waitScreen(38, 30000);
        byte[] cells = (byte[]) game.get("cellKinds");
        assertEquals(1, cells[1]);
        assertEquals(0, cells[2]);
        assertEquals(0, game.num("lastMission"));
        assertEquals("new-player reload hints", 1, game.num("reloadHints"));
        assertEquals(2, game.num("hintBudget"));
    }

    @Test
    public void soundAndVibrationSurviveARestart() throws Exception {
        Game game = Game.start().toMainMenu();
        game.open(2, 14);
        game.open(0, 16);
        game.settle();
        assertEquals(0, game.num("soundSetting"));
        game.press(Game.RIGHT);
        assertEquals(1, game.num("soundSetting"));
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(14, 3000);
        game.open(1, 17);
        game.settle();
        game.press(Game.RIGHT);
        assertFalse(((Boolean) game.get("vibrationOn")).booleanValue());
        game.press(Game.SOFT_RIGHT);
        game.waitScreen(14, 3000);
        // The test relies on restart keeping the store this run wrote, so a reloadHints of 0
        // afterwards shows that a save was found.
        Game again = game.restart();
        again.waitScreen(38, 30000);
        assertEquals(1, again.num("soundSetting"));
        assertFalse(((Boolean) again.get("vibrationOn")).booleanValue());
        assertEquals("a save found gives no new-player hints", 0, again.num("reloadHints"));
    }
}
