import org.junit.Test;

public class ExploreTest {
    @Test
    public void explore() throws Exception {
        Game game = Game.start();
        game.waitScreen(38, 30000);
        game.settle();
        game.press(Game.FIRE);
        game.waitScreen(3, 3000);
        game.settle();
        for (int k = 0; k < 6 && game.screen() != 6; k++) {
            game.press(Game.FIRE);
            Thread.sleep(600);
            System.out.println("screen " + game.screen() + " sub " + game.num("subState") + " alt " + game.num("altIndex") + " char " + game.num("characterIndex"));
        }
        for (int i = 0; i < 200 && game.screen() == 6; i++) {
            int[][] u = (int[][]) game.get("units");
            int target = -1;
            for (int s = 0; s < 5; s++) if (u[s][1] != -1 && u[s][1] != 2) { target = s; break; }
            int slot = game.num("currentSlot");
            if (game.num("ammo") == 0) game.press(Game.DOWN);
            else if (target >= 0 && target < slot) game.press(Game.LEFT);
            else if (target > slot) game.press(Game.RIGHT);
            else if (target == slot) game.press(Game.FIRE);
            else Thread.sleep(200);
            System.out.println("mc " + game.num("moveCount") + " fs " + game.num("frameSkip") + " screen " + game.screen() + " health " + game.num("health") + " hits " + game.num("hits") + " ammo " + game.num("ammo") + " slot " + slot + " act " + game.num("actionState") + " tgt " + target + " st " + (target >= 0 ? u[target][1] + "/" + u[target][5] : ""));
        }
        for (int i = 0; i < 20; i++) {
            System.out.println("screen " + game.screen() + " sub " + game.num("subState") + " alt " + game.num("altIndex") + " last " + game.num("lastMission") + " cells " + java.util.Arrays.toString((byte[]) game.get("cellKinds")));
            Thread.sleep(500);
        }
    }
}
