/*
 * Plays missions from the main menu to their result. The first mission is played by aiming and
 * firing through Game.play, and later ones use the cheat build's instant win. The tests check the
 * unlocked cells, the last mission saved across a restart, and the retry offered after a loss.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A mission played from the main menu to its result. */
public class MissionTest {

    @Test
    public void winningTheFirstMissionUnlocksTheSecondAndSaves() throws Exception {
        Game game = Game.start().toMainMenu();
        game.open(0, 4);
        game.startMission(1);
        game.play(240000);
        game.waitScreen(8, 8000);
        game.settle();
        byte[] cells = (byte[]) game.get("cellKinds");
        // The won mission's cell becomes 3 and the next one becomes 1.
        assertEquals(3, cells[1]);
        assertEquals(1, cells[2]);
        // The result screen saved the record: a second start loads it on its splash.
        Game again = game.restart();
        again.waitScreen(38, 30000);
        cells = (byte[]) again.get("cellKinds");
        assertEquals(3, cells[1]);
        assertEquals(1, cells[2]);
        assertEquals(1, again.num("lastMission"));
    }

    @Test
    public void winsFromTheListKeepLaterWinsAndTheLastMissionIsSaved() throws Exception {
        Game game = Game.cheatMissionList();
        // The cheat build has every mission won; winning mission 3 again leaves mission 4 won.
        game.startMission(3);
        game.cheatWin();
        assertEquals(3, ((byte[]) game.get("cellKinds"))[4]);
        game.fireThrough();
        game.waitScreen(4, 3000);
        // Mission 50 goes through the result screen, which saves it, to the ending.
        game.startMission(50);
        game.cheatWin();
        // lastMission is already 50 once the result screen shows.
        assertEquals(50, game.num("lastMission"));
        game.fireThrough();
        game.waitScreen(29, 3000);
        Game again = game.restart();
        again.waitScreen(38, 30000);
        assertEquals(50, again.num("lastMission"));
    }

    @Test
    public void losingOffersRetryWithTheStockOfTheMissionStart() throws Exception {
        Game game = Game.cheatMissionList();
        // Mission 10's reward, taken a second time, is a med kit.
        for (int round = 0; round < 2; round++) {
            game.startMission(10);
            game.cheatWin();
            game.fireThrough();
            game.waitScreen(4, 3000);
        }
        assertEquals(1, game.num("medKits"));
        // Mission 12 starts at half health with a civilian in the middle slot, where the aim is.
        game.startMission(12);
        game.press('0');
        assertEquals(0, game.num("medKits"));
        assertEquals(500, game.num("health"));
        // Firing at the civilian in the aimed middle slot loses the mission, which leads to screen
        // 7.
        game.press(Game.FIRE);
        game.waitScreen(7, 10000);
        game.settle();
        // The loss restores the med kit held at the mission's start.
        assertEquals(1, game.num("medKits"));
        // Fire on the loss screen retries, leading back to the briefing's first screen, 21.
        game.press(Game.FIRE);
        game.waitScreen(21, 3000);
    }
}
