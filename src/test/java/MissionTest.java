import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A mission played from the main menu to its result. */
public class MissionTest {

    private static Game toMissionList() throws Exception {
        Game game = Game.start();
        game.waitScreen(38, 30000);
        game.fireThrough();
        game.waitScreen(3, 3000);
        game.fireThrough();
        game.waitScreen(4, 3000);
        return game;
    }

    @Test
    public void winningTheFirstMissionUnlocksTheSecondAndSaves() throws Exception {
        Game game = toMissionList();
        game.fireThrough();
        game.waitScreen(21, 3000);
        game.fireThrough();
        game.waitScreen(37, 3000);
        game.fireThrough();
        game.waitScreen(33, 3000);
        game.fireThrough();
        game.waitScreen(6, 3000);
        long t = System.currentTimeMillis();
        game.play(240000);
        System.out.println("played " + (System.currentTimeMillis() - t));
        game.waitScreen(8, 8000);
        game.settle();
        byte[] cells = (byte[]) game.get("cellKinds");
        assertEquals(3, cells[1]);
        assertEquals(1, cells[2]);
    }
}
