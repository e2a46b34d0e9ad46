/*
 * Starts the game, waits up to 30 s for screen 38, answers with UP then FIRE, and expects screen 3
 * with sound left on and New Game as the first menu entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts as the host starts it and reaches the main menu from the keys alone. */
public class StartTest {

    @Test
    public void reachesTheMainMenuThroughSplashLoadingAndSoundQuestion() throws Exception {
        Game game = Game.start();
        game.waitScreen(38, 30000);
        game.settle();
        game.press(Game.UP);
        game.press(Game.FIRE);
        game.waitScreen(3, 3000);
        assertTrue("sound left on by yes", game.num("soundSetting") != 0);
        String[] entries = (String[]) game.get("menuEntries");
        assertEquals("New Game", entries[0]);
    }
}
