import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A mission played from the main menu to its result. */
public class MissionTest {

    private static Game toMissionList(Game game) throws Exception {
        game.waitScreen(38, 30000);
        game.fireThrough();
        game.waitScreen(3, 3000);
        game.fireThrough();
        game.waitScreen(4, 3000);
        return game;
    }

    @Test
    public void winningTheFirstMissionUnlocksTheSecondAndSaves() throws Exception {
        Game game = toMissionList(Game.start());
        startMission(game, 1);
        game.play(240000);
        game.waitScreen(8, 8000);
        game.settle();
        byte[] cells = (byte[]) game.get("cellKinds");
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

    /** From the mission list on the chosen mission to the start of play. */
    private static void startMission(Game game, int mission) throws Exception {
        game.settle();
        for (int i = 0; i < 50 && game.num("altIndex") != mission; i++) {
            game.press(game.num("altIndex") > mission ? Game.LEFT : Game.RIGHT);
        }
        assertEquals(mission, game.num("altIndex"));
        game.fireThrough();
        game.waitScreen(21, 3000);
        game.fireThrough();
        game.waitScreen(37, 3000);
        game.fireThrough();
        game.waitScreen(33, 3000);
        game.fireThrough();
        game.waitScreen(6, 3000);
        // Play starts after the aim's opening sweep (step 1).
        for (int i = 0; i < 100 && game.num("subState") != 2; i++) {
            Thread.sleep(50);
        }
    }

    @Test
    public void losingOffersRetryWithTheStockOfTheMissionStart() throws Exception {
        // The cheat build opens every mission once a save exists (the first start writes one),
        // and its 7 wins a mission at once.
        Game first = Game.startWith("Missions-Cheat: true\n");
        first.waitScreen(38, 30000);
        Game game = first.restart();
        game.waitScreen(38, 30000);
        game.fireThrough();
        game.waitScreen(3, 3000);
        // Progress makes "continue" the first choice: it leads to the hub, whose first entry is the list.
        game.fireThrough();
        game.waitScreen(2, 3000);
        game.fireThrough();
        game.waitScreen(4, 3000);
        // Mission 10's reward, taken a second time, is a med kit.
        for (int round = 0; round < 2; round++) {
            startMission(game, 10);
            game.press('7');
            game.waitScreen(30, 8000);
            game.fireThrough();
            game.waitScreen(8, 3000);
            game.fireThrough();
            game.waitScreen(4, 3000);
        }
        assertEquals(1, game.num("coinsB"));
        // Mission 12 starts at half health with a civilian in the middle slot, where the aim is.
        startMission(game, 12);
        game.press('0');
        assertEquals(0, game.num("coinsB"));
        assertEquals(500, game.num("health"));
        game.press(Game.FIRE);
        game.waitScreen(7, 10000);
        game.settle();
        assertEquals(1, game.num("coinsB"));
        game.press(Game.FIRE);
        game.waitScreen(21, 3000);
    }
}
